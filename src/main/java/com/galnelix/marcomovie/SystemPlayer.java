/*
 * Wraps the Android framework MediaPlayer behind the app's MoviePlayer interface and runs nearly
 * all player work on the main thread. Public methods go through onMain, which runs work inline on
 * the main looper or posts it there and waits up to 15 seconds, so player calls and most state
 * changes happen in one place. The constructor creates the MediaPlayer. A caller then sets a data
 * source and options and calls prepareAsync; once the prepared callback fires, the track, speed
 * and seek methods take effect and subtitles listed in the options are added. External SRT files
 * are fetched on a background thread into cache files and handed back to the main thread as
 * timed-text tracks, while captions from timed text or subtitle data go to the subtitle and cue
 * listeners. release frees the player, audio focus and caption files, after which calls that go
 * through check throw.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class SystemPlayer extends MoviePlayer {
    private final Context context;
    private final AudioManager audio;
    /**
     * Main-looper handler used by onMain to marshal calls, and as the target for delayed caption
     * clears tagged with this player as the token.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cache files that back added SRT tracks; they are kept until release because the player reads
     * them by path.
     */
    private final List<File> captionFiles = new ArrayList<>();
    /**
     * Raw indexes into getTrackInfo of tracks created from external SRT files, used only to give
     * those tracks a distinct label.
     */
    private final Set<Integer> externalTracks = new HashSet<>();
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnVideoSizeChangedListener sizeListener;
    private OnErrorListener errorListener;
    private SubtitleListener subtitleListener;
    private CueListener cueListener;
    private MediaPlayer nativePlayer;
    private Uri mediaUri;
    private boolean prepared, focusHeld;
    /**
     * Volatile because the subtitle loader thread polls it between buffer reads to stop a download
     * after release.
     */
    private volatile boolean released;
    private float speed = 1f;
    /**
     * captionVersion grows with every caption push, so a delayed clear can tell whether a newer
     * caption has replaced the one it was scheduled for.
     */
    private int width, height, captionVersion;
    /**
     * Volatile because the subtitle loader thread writes failures here while getLastError reads it
     * on the main thread.
     */
    private volatile String lastError = "";
    private Map<String, String> headers = Collections.emptyMap();
    private JSONObject options = new JSONObject();

    /**
     * Reacts to audio focus changes. A permanent loss clears focusHeld, so the next start asks for
     * focus again. Permanent and transient loss pause playback, ducking drops both channels to 20%
     * volume, and a regain restores full volume.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChange = change -> {
        if (released || nativePlayer == null) return;
        if (change == AudioManager.AUDIOFOCUS_LOSS) onMain(() -> { focusHeld = false; return null; });
        if (change == AudioManager.AUDIOFOCUS_LOSS
                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pause();
        else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) onMain(() -> {
            if (!released) nativePlayer.setVolume(.2f, .2f);
            return null;
        });
        else if (change == AudioManager.AUDIOFOCUS_GAIN) onMain(() -> {
            if (!released) nativePlayer.setVolume(1f, 1f);
            return null;
        });
    };

    /**
     * Only the application context is kept, so the player does not hold on to an activity.
     */
    public SystemPlayer(Context context) {
        super(context, false);
        this.context = context.getApplicationContext();
        audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // The MediaPlayer is built on the main looper so its callbacks arrive there as well, on
        // the same thread as every other access through onMain.
        onMain(() -> {
            nativePlayer = new MediaPlayer();
            nativePlayer.setOnSeekCompleteListener(mp -> {
                // Seek completions are reported to the base class only after prepare; before then
                // seekTo never forwards a seek anyway.
                if (!released && prepared) observeSeekPosition(mp.getCurrentPosition());
            });
            nativePlayer.setOnPreparedListener(mp -> {
                if (released) return;
                prepared = true;
                // A speed chosen before prepare is applied here. Setting a non-zero speed through
                // PlaybackParams can start playback, so the player is paused again to stay in the
                // prepared-but-idle state.
                if (speed != 1f) {
                    mp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                    if (mp.isPlaying()) mp.pause();
                }
                if (preparedListener != null) preparedListener.onPrepared(this);
                // Subtitles from the options can only be added now, because addExternalSubtitle
                // refuses to run until prepared is true.
                JSONArray subtitles = options.optJSONArray("subtitles");
                if (subtitles == null) return;
                for (int i = 0; i < subtitles.length(); i++) {
                    JSONObject item = subtitles.optJSONObject(i);
                    if (item == null || item.optString("url").isEmpty()) continue;
                    try {
                        addExternalSubtitle(Uri.parse(item.optString("url")), item.optString("name", "外挂字幕"),
                                MediaOptions.subtitleMime(item.optString("url"), item.optString("mimeType")));
                    } catch (RuntimeException ignored) {
                        lastError = "系统播放器仅支持外挂SRT字幕；其他格式请选择Media3";
                    }
                }
            });
            nativePlayer.setOnCompletionListener(mp -> {
                if (!released && completionListener != null) completionListener.onCompletion(this);
            });
            nativePlayer.setOnVideoSizeChangedListener((mp, w, h) -> {
                if (released) return;
                width = w;
                height = h;
                if (sizeListener != null) sizeListener.onVideoSizeChanged(this, w, h);
            });
            nativePlayer.setOnErrorListener((mp, what, extra) -> {
                if (released) return true;
                prepared = false;
                lastError = "SYSTEM_" + what + "_" + extra;
                // With no error listener the error counts as handled by returning true, which
                // keeps MediaPlayer from also firing the completion callback.
                return errorListener == null || errorListener.onError(this, what, extra);
            });
            nativePlayer.setOnTimedTextListener((mp, text) -> {
                if (!released) caption(text == null ? "" : text.getText());
            });
            // Kept in a nested class so the API 28 subtitle-data listener is only referenced on
            // devices at that level or above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Api28SubtitleHelper.attach(this);
            return null;
        });
    }

    /**
     * Turns subtitle-data packets into plain captions and clears each one when its duration ends.
     * Only packets from tracks whose MIME passes textMime are shown. The clear is posted with the
     * player as its token, so release can drop it, and it only fires if captionVersion is
     * unchanged. Duration is given in microseconds and floored at 100 ms: 2,500,000 µs gives a
     * 2500 ms clear, and 50,000 µs gives 50 ms, raised to 100.
     */
    private static final class Api28SubtitleHelper {
        static void attach(SystemPlayer player) {
            player.nativePlayer.setOnSubtitleDataListener((mp, data) -> {
                if (player.released || data == null) return;
                MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
                int index = data.getTrackIndex();
                if (index < 0 || index >= tracks.length || !textMime(mime(tracks[index]))) return;
                player.caption(plainCaption(new String(data.getData(), StandardCharsets.UTF_8)));
                int version = player.captionVersion;
                player.main.postDelayed(() -> {
                    if (!player.released && player.prepared && version == player.captionVersion) player.caption("");
                }, player, Math.max(100L, data.getDurationUs() / 1000L));
            }, player.main);
        }
    }

    @Override public void setAudioAttributes(AudioAttributes attrs) { onMain(() -> { check(); nativePlayer.setAudioAttributes(attrs); return null; }); }

    /**
     * The passed context is not used; the stored application context is. The header map is copied
     * into an unmodifiable map, kept for subtitle downloads, and must not be null because the copy
     * constructor dereferences it.
     */
    @Override public void setDataSource(Context c, Uri uri, Map<String, String> h) {
        onMain(() -> {
            check();
            mediaUri = uri;
            headers = Collections.unmodifiableMap(new LinkedHashMap<>(h));
            nativePlayer.setDataSource(context, uri, headers);
            return null;
        });
    }

    @Override public void setSurface(Surface surface) { onMain(() -> { check(); nativePlayer.setSurface(surface); return null; }); }

    @Override public void setOnPreparedListener(OnPreparedListener listener) { onMain(() -> { preparedListener = listener; return null; }); }

    @Override public void setOnCompletionListener(OnCompletionListener listener) { onMain(() -> { completionListener = listener; return null; }); }

    @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) { onMain(() -> { sizeListener = listener; return null; }); }

    @Override public void setOnErrorListener(OnErrorListener listener) { onMain(() -> { errorListener = listener; return null; }); }

    @Override public void setSubtitleListener(SubtitleListener listener) { onMain(() -> { subtitleListener = listener; return null; }); }

    @Override public void setCuesListener(CueListener listener) { onMain(() -> { cueListener = listener; return null; }); }

    @Override public void setOptions(JSONObject config) {
        onMain(() -> {
            check();
            // Round-tripping through a string stores a deep copy, so later changes to the caller's
            // object do not reach this player.
            options = new JSONObject(config.toString());
            JSONObject drm = options.optJSONObject("drm");
            // A DRM scheme comes from drm.scheme, else drm.type, or from the top-level drmScheme
            // when there is no drm object. Any non-empty value is rejected, since this player has
            // no DRM path.
            String scheme = drm == null ? options.optString("drmScheme") : drm.optString("scheme", drm.optString("type"));
            if (!scheme.isEmpty()) throw new IllegalArgumentException("此DRM来源请使用Media3播放器");
            return null;
        });
    }

    @Override public void prepareAsync() { onMain(() -> { check(); nativePlayer.prepareAsync(); return null; }); }

    @Override public void start() {
        onMain(() -> {
            check();
            // Focus is requested only while not held. Playback starts even if the request is
            // denied, and focusHeld then stays false, so the next start asks again.
            if (audio != null && !focusHeld)
                focusHeld = audio.requestAudioFocus(focusChange, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            nativePlayer.start();
            return null;
        });
    }

    /**
     * Unlike most methods this does not call check, so pausing after release or before prepare is
     * a silent no-op; the focus listener relies on that.
     */
    @Override public void pause() { onMain(() -> { if (!released && prepared && nativePlayer.isPlaying()) nativePlayer.pause(); return null; }); }

    /**
     * Before prepare the seek is dropped, but the caption is still cleared. Negative targets are
     * clamped to 0.
     */
    @Override public void seekTo(int ms) { onMain(() -> { check(); if (prepared) nativePlayer.seekTo(Math.max(0, ms)); caption(""); return null; }); }

    /**
     * The query methods return 0 or false while released or unprepared rather than touching the
     * native player, whose getters are not meant for those states.
     */
    @Override public boolean isPlaying() { return onMain(() -> !released && prepared && nativePlayer.isPlaying()); }

    @Override public int getCurrentPosition() { return onMain(() -> released || !prepared ? 0 : Math.max(0, nativePlayer.getCurrentPosition())); }

    @Override public int getDuration() { return onMain(() -> released || !prepared ? 0 : Math.max(0, nativePlayer.getDuration())); }

    /**
     * The resolution text comes from the size callback's stored width and height, so it shows the
     * fallback until the first size change arrives.
     */
    @Override public String videoResolution() { return onMain(() -> !released && width > 0 && height > 0 ? width + " × " + height : "分辨率未知"); }

    @Override public int getVideoWidth() { return onMain(() -> released ? 0 : width); }

    @Override public int getVideoHeight() { return onMain(() -> released ? 0 : height); }

    @Override public int getAudioSessionId() { return onMain(() -> released ? 0 : nativePlayer.getAudioSessionId()); }

    @Override public String getLastError() { return onMain(() -> lastError); }

    @Override public String getFailureMessage(int code) { return "系统播放器无法播放。可切换到 Media3 尝试内置解码扩展，或刷新线路。"; }

    @Override public String playbackInfo() {
        return "Android 系统播放器\n" + getVideoWidth() + " × " + getVideoHeight() + "\n系统管理解码器，不使用应用的 FFmpeg、AV1、VP9 扩展。";
    }

    @Override public JSONObject decoderDiagnostics() { return new JSONObject(); }

    @Override public void setSpeed(float value) {
        onMain(() -> {
            check();
            // Only 0.25x to 3x is accepted. Before prepare the value is only stored, and the
            // prepared callback applies it.
            if (value < .25f || value > 3f) throw new IllegalArgumentException("不支持的播放速度");
            if (prepared) {
                boolean wasPlaying = nativePlayer.isPlaying();
                nativePlayer.setPlaybackParams(new PlaybackParams().setSpeed(value));
                // Setting playback params can start a paused player, so a player that was paused
                // before the change is paused again.
                if (!wasPlaying && nativePlayer.isPlaying()) nativePlayer.pause();
            }
            speed = value;
            return null;
        });
    }

    @Override public float getSpeed() { return onMain(() -> speed); }

    @Override public void setRepeatOne(boolean enabled) { onMain(() -> { check(); nativePlayer.setLooping(enabled); return null; }); }

    /**
     * Returns raw track indexes of the given kind in track order: type 1 means audio, type 3 means
     * text tracks with a recognised text MIME, and any other type yields nothing. The list is
     * empty until prepare. Callers address tracks by position in this list, not by raw index.
     */
    private List<Integer> tracks(int type) {
        List<Integer> result = new ArrayList<>();
        if (!prepared) return result;
        MediaPlayer.TrackInfo[] all = nativePlayer.getTrackInfo();
        for (int i = 0; i < all.length; i++) {
            int t = all[i].getTrackType();
            if (type == 1 && t == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) result.add(i);
            else if (type == 3 && (t == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    || t == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) && textMime(mime(all[i]))) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * A missing format or any failure reading it gives an empty string, which textMime rejects.
     */
    private static String mime(MediaPlayer.TrackInfo info) {
        try {
            MediaFormat format = info.getFormat();
            return format == null ? "" : format.getString(MediaFormat.KEY_MIME);
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Accepts any text/ type plus SubRip, TTML and tx3g, which are non-text MIME names used for
     * timed text.
     */
    private static boolean textMime(String value) {
        return value != null && (value.startsWith("text/") || value.equals(MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP)
                || value.equals("application/ttml+xml")
                || value.equals("application/x-quicktime-tx3g"));
    }

    /**
     * Labels are the language plus a 1-based position in the filtered list, with a fallback word
     * for unknown or und languages. For example, audio tracks with languages eng and null give
     * "eng 1" and "<fallback> 2". Tracks added from SRT files get a distinct prefixed label, and
     * the selected track gets a check mark.
     */
    @Override public List<String> trackLabels(int type) {
        return onMain(() -> {
            check();
            List<String> labels = new ArrayList<>();
            // Read once here; tracks applies the same prepared guard, so the indexes it returns
            // always fit this array.
            MediaPlayer.TrackInfo[] all = prepared ? nativePlayer.getTrackInfo() : new MediaPlayer.TrackInfo[0];
            for (int trackIndex : tracks(type)) {
                MediaPlayer.TrackInfo info = all[trackIndex];
                String lang = info.getLanguage();
                if (lang == null || lang.equals("und")) lang = type == 1 ? "音轨" : "字幕";
                String label = lang + " " + (labels.size() + 1);
                if (externalTracks.contains(trackIndex)) label = "外挂SRT · " + lang;
                int selected = nativePlayer.getSelectedTrack(info.getTrackType());
                labels.add((selected == trackIndex ? "✓ " : "") + label);
            }
            return labels;
        });
    }

    @Override public void selectTrack(int type, int which) {
        onMain(() -> {
            check();
            List<Integer> indexes = tracks(type);
            // Position -2 on text tracks turns subtitles off by deselecting whatever is selected
            // for both timed-text and subtitle types, then clearing the caption on screen.
            if (which == -2 && type == 3) {
                for (int trackType : new int[]{
                        MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,
                        MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE}) {
                    int selected = nativePlayer.getSelectedTrack(trackType);
                    if (selected >= 0) nativePlayer.deselectTrack(selected);
                }
                caption("");
                return null;
            }
            int index = which;
            // Position -1 means default and maps to the first track of the kind; any other
            // out-of-range position is ignored.
            if (index == -1) index = 0;
            if (index >= 0 && index < indexes.size()) nativePlayer.selectTrack(indexes.get(index));
            return null;
        });
    }

    @Override
    public void addExternalSubtitle(Uri uri, String language, String mimeType) {
        // The MIME is checked on the caller's thread so a wrong format fails at once, before the
        // prepared check and before any thread is started.
        String mime = MediaOptions.subtitleMime(uri.toString(), mimeType);
        if (!MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP.equals(mime))
            throw new IllegalArgumentException("系统播放器仅支持外挂SRT字幕；请选择Media3播放其他字幕格式");
        onMain(() -> {
            check();
            if (!prepared) throw new IllegalStateException("请等待视频开始播放");
            return null;
        });
        // The download runs on a daemon thread because it may do network I/O. Failures after this
        // point are only recorded in lastError, because the caller has already returned.
        Thread thread = new Thread(() -> {
            File temp = null;
            try {
                temp = File.createTempFile("movie-subtitle-", ".srt", context.getCacheDir());
                try (InputStream input = subtitleInput(uri);
                     FileOutputStream output = new FileOutputStream(temp)) {
                    long total = 0;
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (released) throw new InterruptedIOException("Player released");
                        total += read;
                        // Caps a download at 2 MiB, that is 2,097,152 bytes, counted across all
                        // reads.
                        if (total > 2L * 1024 * 1024) throw new java.io.IOException("字幕文件超过2MiB");
                        output.write(buffer, 0, read);
                    }
                }
                File saved = temp;
                // Adding the track has to happen on the main thread. If post fails because the
                // looper is gone, the file is deleted right away, since nothing else will ever
                // reference it.
                if (!main.post(() -> {
                    if (released || !prepared) { saved.delete(); return; }
                    try {
                        // Comparing track counts before and after the add finds the new track: the
                        // first timed-text track at or past the old count is marked external and
                        // selected.
                        int oldCount = nativePlayer.getTrackInfo().length;
                        nativePlayer.addTimedTextSource(saved.getAbsolutePath(), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                        captionFiles.add(saved);
                        MediaPlayer.TrackInfo[] all = nativePlayer.getTrackInfo();
                        for (int i = oldCount; i < all.length; i++) {
                            if (all[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                externalTracks.add(i);
                                nativePlayer.selectTrack(i);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        saved.delete();
                        lastError = "外挂SRT字幕加载失败：" + e.getClass().getSimpleName();
                    }
                }) && saved != null) saved.delete();
            } catch (Exception e) {
                lastError = "外挂SRT字幕读取失败：" + e.getClass().getSimpleName();
                if (temp != null) temp.delete();
            } catch (Error e) {
                if (temp != null) temp.delete();
                throw e;
            }
        }, "system-subtitle-load");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Content and file URIs are read through the ContentResolver; only http and https are fetched
     * over the network, and every other scheme is refused.
     */
    private InputStream subtitleInput(Uri original) throws java.io.IOException {
        String scheme = original.getScheme();
        if ("content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
            InputStream input = context.getContentResolver().openInputStream(original);
            if (input == null) throw new FileNotFoundException("字幕文件无法读取");
            return input;
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))
            throw new java.io.IOException("字幕地址不受支持");
        URL url = new URL(original.toString());
        Map<String, String> requestHeaders = new LinkedHashMap<>();
        // User-Agent and Referer are always forwarded. Other playback headers, such as cookies or
        // auth, are sent only when the subtitle host equals the media URI's host.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase("User-Agent")
                    || header.getKey().equalsIgnoreCase("Referer")
                    || mediaUri != null && Objects.equals(mediaUri.getHost(), original.getHost())) {
                requestHeaders.put(header.getKey(), header.getValue());
            }
        }
        // Redirects are followed by hand so that each hop's protocol and host can be checked. Six
        // passes allow the first request plus five redirects; a sixth redirect ends the loop with
        // an error.
        for (int redirect = 0; redirect < 6; redirect++) {
            HttpURLConnection connection = ProxyAddress.openHttpConnection(url);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> header : requestHeaders.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                if (location == null) { connection.disconnect(); throw new java.io.IOException("字幕重定向缺少地址"); }
                // A relative Location is resolved against the URL that returned it.
                URL next = new URL(url, location);
                if (!next.getProtocol().equals("http") && !next.getProtocol().equals("https")) {
                    connection.disconnect();
                    throw new java.io.IOException("字幕重定向协议不受支持");
                }
                // Credentials are not forwarded to a different host.
                if (!url.getHost().equalsIgnoreCase(next.getHost())) {
                    Iterator<String> keys = requestHeaders.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equalsIgnoreCase("Cookie") || key.equalsIgnoreCase("Authorization"))
                            keys.remove();
                    }
                }
                connection.disconnect();
                url = next;
                continue;
            }
            if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new java.io.IOException("字幕返回HTTP " + code);
            }
            InputStream input = connection.getInputStream();
            // Closing the returned stream also disconnects the connection, so the caller's
            // try-with-resources releases both.
            return new FilterInputStream(input) {
                @Override public void close() throws java.io.IOException {
                    try { super.close(); } finally { connection.disconnect(); }
                }
            };
        }
        throw new java.io.IOException("字幕重定向次数过多");
    }

    /**
     * Drops blank lines, the WEBVTT header, cue-number lines, timing lines and X-TIMESTAMP-MAP,
     * then strips angle-bracket tags from what remains. For example, "1\n00:00:01.000 -->
     * 00:00:02.000\n<i>Hi</i>" becomes "Hi".
     */
    private static String plainCaption(String payload) {
        StringBuilder result = new StringBuilder();
        for (String line : payload.replace("\r", "").split("\n")) {
            String clean = line.trim();
            if (clean.isEmpty() || clean.equals("WEBVTT") || clean.matches("\\d+") || clean.contains("-->")
                    || clean.startsWith("X-TIMESTAMP-MAP")) continue;
            if (result.length() > 0) result.append('\n');
            result.append(clean.replaceAll("<[^>]+>", ""));
        }
        return result.toString();
    }

    /**
     * Every push, clears included, bumps captionVersion, which cancels any delayed clear scheduled
     * earlier. Null becomes empty, and empty text sends an empty cue list so cue renderers clear
     * too.
     */
    private void caption(CharSequence text) {
        captionVersion++;
        if (subtitleListener != null) subtitleListener.text(text == null ? "" : text);
        if (cueListener != null) {
            List<Cue> cues = text == null || text.length() == 0 ? Collections.emptyList()
                    : Collections.singletonList(new Cue.Builder().setText(text).build());
            cueListener.cues(new CueGroup(cues, 0));
        }
    }

    @Override public List<String> mediaBadges() {
        return onMain(() -> {
            List<String> values = new ArrayList<>(2);
            if (released) return values;
            int longestSide = Math.max(width, height);
            // The tier comes from the longer side, so portrait video ranks the same as landscape.
            // For example, 1920×1080 gives 1080P, and 854×480 falls below 1200 and uses its
            // height, giving 480P. Unknown size adds no size badge.
            String size = longestSide >= 3800 ? "4K" : longestSide >= 2500 ? "2K" : longestSide >= 1900 ? "1080P" : longestSide >= 1200 ? "720P" : width > 0 && height > 0 ? height + "P" : "";
            if (!size.isEmpty()) values.add(size);
            values.add("系统播放");
            return values;
        });
    }

    /**
     * Repeat calls are no-ops. released is set first so callbacks and the loader thread arriving
     * later see it.
     */
    @Override public void release() {
        onMain(() -> {
            if (released) return null;
            released = true;
            prepared = false;
            nativePlayer.release();
            if (audio != null) audio.abandonAudioFocus(focusChange);
            focusHeld = false;
            // Drops pending caption clears; queued subtitle adds see the released flag and delete their files.
            main.removeCallbacksAndMessages(this);
            // Only files already handed to the player are listed here; downloads still running
            // delete their own temp files.
            for (File file : captionFiles) file.delete();
            captionFiles.clear();
            caption("");
            return null;
        });
    }

    /**
     * Guard for calls that must not reach a released MediaPlayer.
     */
    private void check() { if (released) throw new IllegalStateException("Player released"); }

    /**
     * On the main thread the task runs inline, which avoids waiting on a post to the same thread.
     * Elsewhere it is posted and the caller blocks for up to 15 seconds. Runtime exceptions pass
     * through unchanged, checked ones are wrapped in IllegalStateException, and a timeout cancels
     * the task without interrupting it, which stops it from running if it has not started yet.
     */
    private <T> T onMain(Callable<T> task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { return task.call(); }
            catch (RuntimeException e) { throw e; }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
        FutureTask<T> future = new FutureTask<>(task);
        if (!main.post(future)) throw new IllegalStateException("Main looper unavailable");
        try {
            return future.get(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Player call interrupted", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        } catch (TimeoutException e) {
            future.cancel(false);
            throw new IllegalStateException("Player UI thread timed out", e);
        }
    }
}
