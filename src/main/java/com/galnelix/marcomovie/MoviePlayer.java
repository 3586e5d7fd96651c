/*
 * Wraps a Media3 ExoPlayer behind a MediaPlayer-style API. Callers set a URI, headers and JSON
 * options, call prepareAsync, and are then told about preparation, video size, completion, errors,
 * HDR, cues and seeks through listeners hooked onto the player. Public calls go through onMain,
 * which runs them on the main looper and makes other threads wait for the result, so player state
 * is read and changed on that one thread. prepareAsync either sniffs the media type on a
 * background thread or uses a declared or inferred type, and startExoPrepare then builds the
 * data-source and extractor chain and hands playbackSource to the player. ChunkedProxyDataSource
 * splits open-ended loopback reads into successive range requests.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.TvSubtitleSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Media3 ExoPlayer wrapper aligned with MediaPlayer's callback/lifecycle contract. */
public class MoviePlayer {
    static final int PROBE_BUDGET_MS = 3_000;
    static final int PROBE_MAX_BYTES = 512;
    /**
     * Main-looper handler: onMain posts cross-thread calls through it, and the probe thread posts
     * startExoPrepare back through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Switches the default decoder mode, buffer thresholds, HTTP timeouts, the TS timestamp search
     * range and the TS extractor flags.
     */
    private final boolean ijkMode;
    /**
     * Fixed at construction; playbackSource picks the TV subtitle source when it is set.
     */
    private final boolean televisionSubtitles;
    /**
     * Stays null only when the protected constructor is called with initialize false, which is why
     * the HDR accessors test it before posting work.
     */
    private ExoPlayer exo;
    /**
     * Null until the first startExoPrepare succeeds in building it; addExternalSubtitle and the
     * error-retry path in onPlayerError depend on it.
     */
    private DefaultMediaSourceFactory mediaSourceFactory;
    private Uri uri;
    /**
     * Replaced by an unmodifiable ordered copy in setDataSource; prepareAsync reads it to build
     * the request headers.
     */
    private Map<String,String> headers = Collections.emptyMap();
    /**
     * Holds a private copy made by setOptions; addExternalSubtitle appends to its "subtitles"
     * array so that later source rebuilds keep the new track.
     */
    private JSONObject options = new JSONObject();
    /**
     * readySent limits onPrepared to one call per prepare; unsupportedVideo blocks onPrepared once
     * all video groups are found unsupported; hlsFallbackAttempted allows at most one source
     * rebuild per prepare in onPlayerError.
     */
    private boolean readySent, unsupportedVideo, unsupportedDvProfile5, hlsFallbackAttempted, hdrVideo;
    /**
     * Volatile because release and the probe thread test it, and release can be called from any
     * thread.
     */
    private volatile boolean released;
    /**
     * prepareStarted is taken in prepareAsync; firstFrameMs holds -1 until the first frame after
     * that point is rendered, and then the elapsed milliseconds.
     */
    private long prepareStarted = 0, firstFrameMs = -1;
    /**
     * Largest duration getDuration has returned since the last prepareAsync; it is used while the
     * player reports no duration.
     */
    private int maxKnownDurationMs = 0;
    /**
     * mediaMime is the type chosen for the current source; mediaItem only puts it on the MediaItem
     * for HLS, DASH or SmoothStreaming, and onPlayerError changes it when it retries.
     */
    private String mediaMime, lastError = "", videoDecoder = "", audioDecoder = "";
    /**
     * lastErrorTrack feeds softFallbackMode; lastHttpStatus holds the first HTTP response code
     * found in the last error's cause chain, or 0.
     */
    private int lastErrorTrack, lastHttpStatus;
    /**
     * Epoch counter raised by each prepareAsync and by release; startExoPrepare ignores any
     * request whose epoch is no longer current, so a late probe result cannot replace a newer
     * source.
     */
    private int preparation;
    /**
     * Volatile because release reads and cancels it on the caller's thread before switching to the
     * main thread.
     */
    private volatile RequestScope probeScope;
    private OnSeekPositionListener seekPositionListener;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnVideoSizeChangedListener sizeListener;
    private OnErrorListener errorListener;
    private OnHdrChangedListener hdrChangedListener;
    private CueListener cueListener;
    private SubtitleListener subtitleListener;
    /**
     * Set together with mediaSourceFactory so that TV subtitle loads use the same headers, user
     * agent and timeouts as playback.
     */
    private DataSource.Factory subtitleDataSourceFactory;

    /** Registers the listener notified after user seeks. */
    void setOnSeekPositionListener(OnSeekPositionListener l) {
        // Stored on the main thread, where the discontinuity callback reads it.
        onMain(() -> { seekPositionListener = l; return null; });
    }

    /** Forwards a completed seek position to the seek-position listener. */
    protected final void observeSeekPosition(long targetMs) {
        // Called on the main thread from the position-discontinuity handler, only for seek and
        // seek-adjustment reasons and only before release.
        if (seekPositionListener != null) seekPositionListener.position(this, targetMs);
    }

    /**
     * Case-insensitive extension followed by end of text or a non-alphanumeric character, so
     * "/a.MKV", "/a.mp4?x" and "/a.ts/" match while "/a.mp4a" does not.
     */
    private static final Pattern CONTAINER_EXT_PATTERN = Pattern.compile("(?i)\\.(mkv|mp4|m4v|webm|avi|mov|flv|ts|m2ts)(?:$|[^a-z0-9])");
    /** Query-string variant; bare "ts" is not matched there. */
    private static final Pattern QUERY_CONTAINER_EXT_PATTERN = Pattern.compile("(?i)\\.(mkv|mp4|m4v|webm|avi|mov|flv|m2ts)(?:$|[^a-z0-9])");

    /**
     * The TV check uses the context as passed in, before it is swapped for the application
     * context. With initialize false no player is built and only the flags are set.
     */
    private MoviePlayer(Context context, boolean initialize, int decoderMode, boolean ijk) {
        this.context = context.getApplicationContext();
        // TV devices route subtitles through the TV subtitle source.
        this.televisionSubtitles = context instanceof MainActivity && ((MainActivity) context).isTvDevice();
        ijkMode = ijk;
        if (!initialize) return;

        // The player is built inside onMain, so a constructor called off the main thread waits
        // until setup has finished on the main looper.
        onMain(() -> {
            int mode = decoderMode;
            SharedPreferences preferences = this.context.getSharedPreferences("movie", Context.MODE_PRIVATE);
            int saved = preferences.getInt("decoder_mode", 0);
            // A negative mode means "use the saved preference"; in IJK mode an unset saved mode
            // (0) becomes 3. Example: createIjk with saved 0 gives 3, with saved 2 gives 2; the
            // plain constructor with saved 0 gives 0.
            if (mode < 0) mode = ijkMode && saved == 0 ? 3 : saved;
            DefaultRenderersFactory factory = new DecoderRenderersFactory(this.context, mode);
            int renderMode = mode;
            // The codec selector runs for each MIME type the renderers need. Modes 0 and 3 keep
            // every decoder, mode 2 keeps software video decoders, and every other mode keeps
            // hardware-accelerated, non-software video decoders; audio decoders are never removed
            // by the filter.
            factory.setMediaCodecSelector((mimeType, noSecureDecoder, requireTunnelling) -> {
                // Copied into a new list so that E-AC3 decoders can be appended and the order
                // changed.
                List<MediaCodecInfo> decoders = new ArrayList<>(MediaCodecUtil.getDecoderInfos(mimeType, noSecureDecoder, requireTunnelling));
                // E-AC3 JOC may also be decoded by plain E-AC3 decoders; append them if not listed yet.
                if (MimeTypes.AUDIO_E_AC3_JOC.equals(mimeType)) {
                    for (MediaCodecInfo eac : MediaCodecUtil.getDecoderInfos(MimeTypes.AUDIO_E_AC3, noSecureDecoder, requireTunnelling)) {
                        // Decoders are matched by name, so a decoder already listed for JOC is not
                        // added twice.
                        boolean dup = false;
                        for (MediaCodecInfo seen : decoders) if (seen.name.equals(eac.name)) { dup = true; break; }
                        if (!dup) decoders.add(eac);
                    }
                }
                // Outside software mode, hardware video decoders are tried first; no decoder is dropped here.
                if (mimeType.startsWith("video/") && renderMode != 2) {
                    // Mode 2 keeps the library order here, so its software decoders are not pushed
                    // behind hardware ones.
                    decoders = DecoderRenderersFactory.prioritizeHardwareDecoders(decoders);
                }
                // Modes 0 and 3 return the full list, with hardware video decoders first, and skip
                // the filter below.
                if (renderMode == 0 || renderMode == 3) return decoders;
                // Software mode keeps software video decoders, other modes keep hardware ones;
                // the full list is used if nothing matches.
                List<MediaCodecInfo> filtered = new ArrayList<>();
                for (MediaCodecInfo d : decoders) {
                    // Only video lists are filtered; for audio MIME types each decoder passes
                    // straight into filtered.
                    boolean video = mimeType.startsWith("video/");
                    if (video && (renderMode == 2
                            ? !DecoderRenderersFactory.isSoftwareCodec(d)
                            : DecoderRenderersFactory.isSoftwareCodec(d) || !d.hardwareAccelerated)) continue;
                    filtered.add(d);
                }
                // When the filter removes everything, the full list is returned so playback still
                // has a decoder to try.
                return filtered.isEmpty() ? decoders : filtered;
            });
            // The saved buffer size is clamped to 15–50 seconds, default 30. Example: 30 gives
            // minBuffer 30,000, initialMin 12,000 and maxBuffer 30,000; 15 gives initialMin 12,000
            // and maxBuffer 20,000. initialMin, never more than 12 s, is the minimum buffer handed
            // to the load control.
            int bufferSeconds = Math.max(15, Math.min(50,
                    this.context.getSharedPreferences("movie", Context.MODE_PRIVATE).getInt("buffer_seconds", 30)));
            int minBuffer = bufferSeconds * 1_000;
            int initialMin = Math.min(12_000, minBuffer);
            int maxBuffer = Math.max(20_000, minBuffer);
            // IJK mode starts and resumes playback with less buffered media.
            int playbackStart = ijkMode ? 400 : 500;
            int playbackAfterRebuffer = ijkMode ? 1_000 : 1_400;
            // The player is built on the main looper, so every player and analytics callback below
            // runs on the same thread as onMain.
            exo = new ExoPlayer.Builder(this.context, factory)
                    // No frame-rate hint to the display.
                    .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
                    .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(
                                    initialMin, maxBuffer, playbackStart, playbackAfterRebuffer)
                            .setPrioritizeTimeOverSizeThresholds(true)
                            // 64 MiB target buffer.
                            .setTargetBufferBytes(64 * 1024 * 1024)
                            .build())
                    .setLooper(Looper.getMainLooper()).build();
            // The exceed flags let the selector still pick a track when none fits the renderer or
            // size limits, rather than selecting nothing.
            DefaultTrackSelector.Parameters.Builder parameters = new DefaultTrackSelector.Parameters.Builder(this.context)
                    .setExceedRendererCapabilitiesIfNecessary(true)
                    .setExceedVideoConstraintsIfNecessary(true).setExceedAudioConstraintsIfNecessary(true);
            // Optional preference for AAC audio tracks.
            if (preferences.getBoolean("prefer_aac", false)) {
                parameters.setPreferredAudioMimeTypes(MimeTypes.AUDIO_AAC);
            }
            // Tunnelling is opt-in and never used in IJK mode.
            if (!ijkMode && preferences.getBoolean("tunneled_playback", false)) {
                parameters.setTunnelingEnabled(true);
            }
            exo.setTrackSelectionParameters(parameters.build());
            // Records the decoder names and the first-frame latency reported in decoderDiagnostics
            // and mediaBadges.
            exo.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    videoDecoder = decoderName;
                }

                @Override
                public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    audioDecoder = decoderName;
                }

                @Override
                public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                    // Measured from prepareStarted, so it counts the probe time as well as Exo's
                    // own preparation.
                    firstFrameMs = SystemClock.elapsedRealtime() - prepareStarted;
                }
            });
            exo.addListener(new Player.Listener() {
                @Override
                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                    // Only seeks are reported, not automatic transitions.
                    if (!released && (reason == Player.DISCONTINUITY_REASON_SEEK
                            || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT))
                        observeSeekPosition(newPosition.positionMs);
                }

                // onPrepared fires on the first READY after each prepareAsync (readySent is
                // cleared there) and is held back while video is flagged unsupported; completion
                // is reported on each entry into ENDED.
                @Override public void onPlaybackStateChanged(int state) {
                    if (!released && state == Player.STATE_READY && !readySent && !unsupportedVideo) {
                        readySent = true; if (preparedListener != null) preparedListener.onPrepared(MoviePlayer.this);
                    } else if (!released && state == Player.STATE_ENDED && completionListener != null) {
                        completionListener.onCompletion(MoviePlayer.this);
                    }
                }
                // Scans every video group. Video counts as supported if any group is supported
                // when renderer limits may be exceeded, or is selected. HDR is true only when a
                // selected track has an HDR transfer or the Dolby Vision MIME type. Profile 5 is
                // noted for any track, selected or not.
                @Override public void onTracksChanged(Tracks tracks) {
                    boolean videoTrack = false, supportedVideo = false, hdr = false, unsupportedProfile5 = false;
                    for (Tracks.Group group : tracks.getGroups()) {
                        if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                        videoTrack = true; supportedVideo |= group.isSupported(true) || group.isSelected();
                        for (int index = 0; index < group.length; index++) {
                            Format format = group.getTrackFormat(index);
                            unsupportedProfile5 |= DecoderRenderersFactory.isDolbyVisionProfile5(format);
                            if (group.isTrackSelected(index) && (ColorInfo.isTransferHdr(format.colorInfo) ||
                                    MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType))) hdr = true;
                        }
                    }
                    // The HDR listener is called only when the value changes, not on every track
                    // change.
                    if (hdrVideo != hdr) {
                        hdrVideo = hdr;
                        if (hdrChangedListener != null) hdrChangedListener.onHdrChanged(hdrVideo);
                    }
                    // If video tracks exist but none can play, playback is paused and an
                    // unsupported-format error is sent once; media with no video group is never
                    // flagged.
                    if (videoTrack && !supportedVideo && !unsupportedVideo) {
                        unsupportedVideo = true;
                        unsupportedDvProfile5 = unsupportedProfile5;
                        lastError = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                        lastErrorTrack = C.TRACK_TYPE_VIDEO;
                        exo.pause(); if (errorListener != null) errorListener.onError(MoviePlayer.this, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED, 0);
                    }
                }
                // Example: a 1440×1080 frame with pixel ratio 1.333 is reported as 1920×1080.
                @Override public void onVideoSizeChanged(VideoSize size) {
                    // Width is reported with the pixel aspect ratio applied.
                    if (!released && sizeListener != null)
                        sizeListener.onVideoSizeChanged(MoviePlayer.this,
                                Math.round(size.width * size.pixelWidthHeightRatio), size.height);
                }
                // Before reporting, one rebuild per prepare is tried for HTTP(S) sources. A
                // container parse failure with no known type is retried as HLS. A malformed HLS
                // manifest or container in IJK or live mode is retried with no type, so the
                // extractors sniff it. If the rebuild throws, the error is reported as usual.
                @Override public void onPlayerError(PlaybackException error) {
                    if (released) return;
                    if (!hlsFallbackAttempted && uri != null && mediaSourceFactory != null) {
                        String scheme = uri.getScheme();
                        boolean http = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
                        if (http) {
                            if ((error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                                    || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)
                                    && mediaMime == null) {
                                hlsFallbackAttempted = true; mediaMime = MimeTypes.APPLICATION_M3U8;
                                try { exo.setMediaSource(playbackSource(uri)); exo.prepare(); return; }
                                catch (Exception ignored) {}
                            } else if ((ijkMode || options.optBoolean("live")) && MimeTypes.APPLICATION_M3U8.equalsIgnoreCase(mediaMime)
                                    && (error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                                    || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)) {
                                hlsFallbackAttempted = true; mediaMime = null;
                                try { exo.setMediaSource(playbackSource(uri)); exo.prepare(); return; }
                                catch (Exception ignored) {}
                            }
                        }
                    }
                    // lastError holds the error-code name; the track type comes from the failing
                    // renderer's format and is unknown when there is none.
                    lastError = error.getErrorCodeName();
                    lastErrorTrack = error instanceof ExoPlaybackException
                            && ((ExoPlaybackException) error).rendererFormat != null
                            ? MimeTypes.getTrackType(((ExoPlaybackException) error).rendererFormat.sampleMimeType)
                            : C.TRACK_TYPE_UNKNOWN;
                    // Remember the HTTP status of the first failing response in the cause chain.
                    lastHttpStatus = 0;
                    // Walks the cause chain, so an HTTP status nested inside a source or IO error
                    // is still found.
                    for (Throwable t = error; t != null; t = t.getCause()) {
                        if (t instanceof HttpDataSource.InvalidResponseCodeException) {
                            lastHttpStatus = ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
                            break;
                        }
                    }
                    // The extra argument is always 0; the error code is Media3's, not
                    // MediaPlayer's.
                    if (errorListener != null) errorListener.onError(MoviePlayer.this, error.errorCode, 0);
                }
                // cueListener gets the raw group. subtitleListener gets the non-null cue texts
                // joined by newlines, or an empty builder when no cue has text.
                @Override public void onCues(CueGroup group) {
                    if (cueListener != null)
                        cueListener.cues(group);
                    if (subtitleListener != null) {
                        StringBuilder filteredText = new StringBuilder();
                        for (Cue cue : group.cues) if (cue.text != null) {
                            if (filteredText.length() > 0) filteredText.append('\n');
                            filteredText.append(cue.text);
                        }
                        subtitleListener.text(filteredText);
                    }
                }
            });
            return null;
        });
    }
    /**
     * Uses the saved decoder mode, with IJK mode set.
     */
    public static MoviePlayer createIjk(Context context) { return new MoviePlayer(context, true, -1, true); }
    public MoviePlayer(Context context) { this(context, true, -1, false); }
    public MoviePlayer(Context context, int decoderMode) { this(context, true, decoderMode, false); }
    public MoviePlayer(Context context, int decoderMode, boolean ijk) { this(context, true, decoderMode, ijk); }
    /**
     * Builds no ExoPlayer, so any later call that reaches exo expects a subclass to supply its own
     * behaviour.
     */
    protected MoviePlayer(Context context, boolean initialize) { this(context, initialize, -1, false); }

    /**
     * Media usage with movie content type.
     */
    public void configureDefaultAudio() { setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()); }

    /**
     * Wires subtitle cues to a {@link SubtitleOverlayView}; optionally also passes the first
     * cue text to {@code listener}. Either argument may be null.
     */
    void bindSubtitles(SubtitleOverlayView overlay, SubtitleListener listener) {
        // Takes the one cueListener slot, so it replaces a listener set through setCuesListener
        // and is replaced by one. The listener gets only the first cue's text, or an empty string
        // when there are no cues.
        setCuesListener(group -> {
            if (overlay != null) overlay.setCues(group.cues);
            if (listener != null) listener.text(
                    group.cues.isEmpty() ? "" : String.valueOf(group.cues.get(0).text));
        });
    }

    /**
     * Copies usage and content type into Media3 attributes; passing true hands audio-focus
     * handling to the player.
     */
    public void setAudioAttributes(AudioAttributes a) { onMain(() -> { check(); exo.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                .setUsage(a.getUsage()).setContentType(a.getContentType()).build(), true); return null; }); }
    /**
     * Only stores the URI and a header copy; nothing is loaded until prepareAsync. The context
     * argument is not read.
     */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        onMain(() -> { check(); this.uri = uri; this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers)); return null; });
    }
    /**
     * Fails with IllegalStateException after release, like every method that calls check().
     */
    public void setSurface(Surface surface) { onMain(() -> { check(); exo.setVideoSurface(surface); return null; }); }
    public void setOnPreparedListener(OnPreparedListener l) { onMain(() -> { preparedListener = l; return null; }); }
    public void setOnCompletionListener(OnCompletionListener l) { onMain(() -> { completionListener = l; return null; }); }
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onMain(() -> { sizeListener = l; return null; }); }
    public void setOnErrorListener(OnErrorListener l) { onMain(() -> { errorListener = l; return null; }); }
    /**
     * With no player the listener is dropped. A listener that registers after HDR was found is
     * told at once, so it does not wait for the next track change.
     */
    public void setOnHdrChangedListener(OnHdrChangedListener listener) { if (exo == null) return; onMain(() -> {
        hdrChangedListener = listener; if (listener != null && hdrVideo) listener.onHdrChanged(true); return null; }); }
    /**
     * Combines the flag from track changes with the current video format, so HDR is reported even
     * before onTracksChanged runs.
     */
    public boolean isHdrVideo() { if (exo == null) return false; return onMain(() -> !released && (hdrVideo
            || exo.getVideoFormat() != null &&
            (ColorInfo.isTransferHdr(exo.getVideoFormat().colorInfo) ||
                    MimeTypes.VIDEO_DOLBY_VISION.equals(exo.getVideoFormat().sampleMimeType)))); }
    public boolean isUnsupportedDolbyVisionProfile5() { if (exo == null) return false;
        return onMain(() -> unsupportedDvProfile5); }
    /**
     * A JSON string round-trip makes a copy, so later changes by the caller and additions by
     * addExternalSubtitle stay separate.
     */
    public void setOptions(JSONObject options) { onMain(() -> { this.options = new JSONObject(options.toString()); return null; }); }

    /**
     * For loopback addresses, moves {@code Origin} and {@code Host} into
     * {@code X-Movie-Origin} / {@code X-Movie-Host}; other addresses keep the headers unchanged.
     */
    private static Map<String, String> sanitizeHeadersForAddress(Uri uri, Map<String, String> h) {
        // Works on a copy. For any host that is not loopback the copy is returned as is. For
        // loopback, only the first Origin and the first Host (any case) are renamed; an empty
        // value is dropped without a replacement. Example: {origin: a, Referer: r} becomes
        // {Referer: r, X-Movie-Origin: a}.
        Map<String, String> out = new LinkedHashMap<>(h);
        if (uri == null || !ProxyAddress.isLoopbackHost(uri.getHost())) return out;
        Iterator<Map.Entry<String, String>> i = out.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> e = i.next();
            if ("Origin".equalsIgnoreCase(e.getKey())) {
                String v = e.getValue();
                i.remove();
                if (v != null && !v.isEmpty()) out.put("X-Movie-Origin", v);
                // The loop ends right after put, because the map was changed behind the iterator
                // and continuing would throw.
                break;
            }
        }
        // A fresh iterator is needed because the Origin pass may have changed the map.
        i = out.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> e = i.next();
            if ("Host".equalsIgnoreCase(e.getKey())) {
                String v = e.getValue();
                i.remove();
                if (v != null && !v.isEmpty()) out.put("X-Movie-Host", v);
                break;
            }
        }
        return out;
    }

    /**
     * Requires a data source. Each call starts a new epoch, cancels any older probe, resets the
     * per-prepare state, and then either starts a probe thread or prepares straight away with a
     * declared or inferred type.
     */
    public void prepareAsync() { onMain(() -> {
        check(); if (uri == null) throw new IllegalStateException("No media item");
        int epoch = ++preparation;
        // Cancel a probe still running for a previous source.
        RequestScope oldProbe = probeScope; if (oldProbe != null) oldProbe.cancel();
        RequestScope probe = new RequestScope(); probeScope = probe;
        // The headers are made loopback-ready once here and reused by both the probe and playback;
        // the episode name is lowercased for extension matching.
        Uri uri = this.uri; Map<String, String> heads = sanitizeHeadersForAddress(uri, headers); String name = options.optString("_episodeName", "").toLowerCase(Locale.ROOT);
        boolean live = options.optBoolean("live");
        // hlsFallbackAttempted is reset, so a new prepare gets its own retry in onPlayerError.
        readySent = false; hlsFallbackAttempted = false; maxKnownDurationMs = 0; prepareStarted = SystemClock.elapsedRealtime();
        firstFrameMs = -1; String declared = MediaOptions.mime(options);
        String url = uri.toString().toLowerCase(Locale.ROOT);
        // The content type is inferred from the URI alone (path extension and similar hints),
        // without any request.
        int contentType = Util.inferContentType(uri);
        boolean hlsByContentType = contentType == C.CONTENT_TYPE_HLS;
        boolean dashByContentType = contentType == C.CONTENT_TYPE_DASH;
        boolean urlLooksDisguised = MediaContentProbe.disguisedPath(uri.getPath());
        // Extension hints are ignored for URIs already seen as HLS or DASH.
        boolean knownContainer = !hlsByContentType && !dashByContentType
                && !detectKnownContainer(name, uri).isEmpty();
        boolean proxyContainer = !live && !hlsByContentType && !dashByContentType
                && isCloudDriveOrLocalProxyContainer(uri, url);
        // Sniff the content type only for disguised paths or when nothing else identifies the media.
        if (urlLooksDisguised || (!live && declared == null && !hlsByContentType && !dashByContentType
                && !knownContainer && !proxyContainer)) {
            // The probe runs under its own RequestScope, so cancellation stops it and keeps a
            // stale result from being posted. A failed or null probe falls back to the declared
            // type. The epoch travels with the result so startExoPrepare can ignore it if a newer
            // prepare or a release came first.
            Thread probeThread = new Thread(() -> {
                String sniffed = null;
                try { sniffed = probe.call(() -> sniffMime(context, uri, heads, probe)); } catch (Exception ignored) {}
                if (probe.cancelled) return;
                String resolved = sniffed != null ? sniffed : declared;
                main.post(() -> startExoPrepare(uri, heads, probe, resolved, epoch));
            }, "media-type-probe");
            // A daemon thread, so a hanging probe does not keep the process alive.
            probeThread.setDaemon(true);
            probeThread.start();
            return null;
        }
        // Type already known: prepare directly without a probe request.
        String fallbackMime = declared != null ? declared
                : hlsByContentType ? MimeTypes.APPLICATION_M3U8
                : dashByContentType ? MimeTypes.APPLICATION_MPD : null;
        startExoPrepare(uri, heads, probe, fallbackMime, epoch);
        return null; }); }

    /**
     * Runs on the main thread. It does nothing after release, after the probe was cancelled, or
     * when the epoch is out of date, so only the newest prepare builds a source.
     */
    private void startExoPrepare(Uri uri, Map<String, String> heads, RequestScope probe,
                                 String sniffedOrDeclared, int epoch) {
        if (released || (probe != null && probe.cancelled) || epoch != preparation) return;
        try {
            boolean live = options.optBoolean("live");
            // Live streams start from a fixed agent string and other media from the app's agent; a
            // User-Agent header from the caller replaces either.
            String agent = live ? "okhttp/3.15" : defaultUserAgent(context);
            // The header name is matched in any case; if several match, the last one wins.
            for (Map.Entry<String, String> e : heads.entrySet())
                if (e.getKey().equalsIgnoreCase("User-Agent")) agent = e.getValue();
            // IJK mode allows longer connect and read timeouts.
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(agent).setDefaultRequestProperties(heads)
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(ijkMode ? 20_000 : 15_000)
                    .setReadTimeoutMs(ijkMode ? 45_000 : 30_000);
            // DefaultDataSource handles local and non-HTTP URIs; HTTP requests go through the
            // chunked wrapper around the configured HTTP factory.
            DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context,
                    new ChunkedProxyDataSource.Factory(httpFactory));
            // Set before playbackSource because mediaItem reads it to decide the MediaItem's MIME
            // type.
            mediaMime = sniffedOrDeclared;
            // IJK mode searches TS timestamps over a wider range.
            DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                    .setConstantBitrateSeekingEnabled(true)
                    .setTsExtractorTimestampSearchBytes((ijkMode ? 3_600 : 1_500) * 188);
            // IJK mode replaces the default TS extractor flags with a fixed set.
            if (ijkMode) {
                extractors.setTsExtractorFlags(89);
            }
            // MP3 is moved behind container extractors when it would be sniffed first.
            mediaSourceFactory = new DefaultMediaSourceFactory(
                    dataSourceFactory, wrapDisguisedMp3Extractors(extractors));
            // Subtitle loads share the playback data-source chain, headers included.
            subtitleDataSourceFactory = dataSourceFactory;
            // Any failure while building the source (for example a DRM setup exception from
            // mediaItem) is reported as an unspecified error, with the exception's simple class
            // name as lastError.
            exo.setMediaSource(playbackSource(uri)); exo.prepare();
            } catch (Exception e) { lastError = e.getClass().getSimpleName(); if (errorListener != null) errorListener.onError(this, PlaybackException.ERROR_CODE_UNSPECIFIED, 0); }
    }

    /**
     * True for cloud-drive hosts and local {@code /proxy} URLs that are not HLS/DASH; these are
     * handed to Exo's extractors without an HTTP content-type probe.
     */
    static boolean isCloudDriveOrLocalProxyContainer(Uri uri, String urlLower) {
        if (urlLower == null || urlLower.isEmpty()) return false;
        if (urlLower.contains("m3u8") || urlLower.contains(".mpd")) return false;
        String host = uri != null && uri.getHost() != null
                ? uri.getHost().toLowerCase(Locale.ROOT) : "";
        if (("127.0.0.1".equals(host) || "localhost".equals(host))
                && urlLower.contains("/proxy")) return true;
        // Substring match against a fixed list of cloud-drive host fragments, so any host that
        // contains a fragment also matches.
        return host.contains("quark.cn") || host.contains("uc.cn")
                || host.contains("aliyundrive") || host.contains("alipan")
                || host.contains("baidupcs") || host.contains("pcs.baidu")
                || host.contains("115.com") || host.contains("115cdn")
                || host.contains("123pan") || host.contains("189.cn")
                || host.contains("139.com") || host.contains("xunlei");
    }

    /** Wraps the extractor factory so that sniffing tries container formats before MP3. */
    static ExtractorsFactory wrapDisguisedMp3Extractors(DefaultExtractorsFactory base) {
        // Both overloads delegate to the base factory first, so its ordering by URI and response
        // headers is kept before the reorder.
        return new ExtractorsFactory() {
            @Override public Extractor[] createExtractors() {
                return reorderDisguisedMp3Extractors(base.createExtractors());
            }
            @Override public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
                return reorderDisguisedMp3Extractors(base.createExtractors(uri, responseHeaders));
            }
        };
    }

    /**
     * Changes nothing unless the first extractor's class name contains "Mp3". Container
     * extractors, found by simple-name substring, move to the front in their old order and the
     * rest follow, so the array length stays the same. Example: [Mp3, Flac, Mp4, Matroska] becomes
     * [Mp4, Matroska, Mp3, Flac].
     */
    static Extractor[] reorderDisguisedMp3Extractors(Extractor[] extractors) {
        if (extractors == null || extractors.length <= 1) return extractors;
        String first = extractors[0].getClass().getSimpleName();
        if (!first.contains("Mp3")) return extractors;
        List<Extractor> containers = new ArrayList<>(6);
        List<Extractor> others = new ArrayList<>(extractors.length);
        for (Extractor extractor : extractors) {
            String name = extractor.getClass().getSimpleName();
            if (name.contains("Mp4") || name.contains("Matroska") || name.contains("Mkv")
                    || name.contains("Flv") || name.contains("Avi")) containers.add(extractor);
            else others.add(extractor);
        }
        // With no container extractor present, the original array is returned unchanged.
        if (containers.isEmpty()) return extractors;
        Extractor[] reordered = new Extractor[extractors.length];
        int out = 0;
        for (Extractor extractor : containers) reordered[out++] = extractor;
        for (Extractor extractor : others) reordered[out++] = extractor;
        return reordered;
    }

    /**
     * Returns null when cancelled or on any failure, including a malformed URL, so prepareAsync
     * falls back to the declared type.
     */
    private static String sniffMime(Context context, Uri uri, Map<String, String> heads, RequestScope probe) {
        if (probe != null && probe.cancelled) return null;
        try {
            // The probe uses the playback headers; loopback requests are marked as chunked clients.
            LinkedHashMap<String, String> probeHeads = new LinkedHashMap<>(heads);
            // Loopback probe requests carry the same chunked-client marker as the chunk requests
            // built by buildChunkSpec.
            if (ProxyAddress.isLoopbackHost(uri.getHost())) {
                probeHeads.put(ChunkedProxyDataSource.HEADER_CHUNKED_CLIENT, "1");
            }
            return MediaContentProbe.probe(new URL(uri.toString()), probeHeads,
                    defaultUserAgent(context), probe);
        }
        catch (Exception ignored) { return null; }
    }

    /**
     * Reads open-ended loopback requests as a sequence of range requests, each continuing at the
     * current absolute offset. Other requests are passed to the inner source unchanged.
     */
    static final class ChunkedProxyDataSource implements DataSource {
        /**
         * Marker header added to every chunk request and to loopback probe requests.
         */
        static final String HEADER_CHUNKED_CLIENT = "X-Movie-Chunked-Client";
        private final DataSource inner;
        /**
         * The spec from open, reused as the template for each later chunk request.
         */
        private DataSpec baseSpec;
        /**
         * True only after a loopback open got a Content-Range that covers the requested offset;
         * otherwise every read passes straight to the inner source.
         */
        private boolean chunkMode;
        private boolean innerOpen;
        /**
         * True for a chunk with neither Content-Range nor known length; end of input there is a
         * normal end, not truncation.
         */
        private boolean unboundedChunk;
        /**
         * currentPos is the absolute offset of the next byte; chunkRemaining is what is left in
         * the open chunk; totalLength comes from Content-Range or is LENGTH_UNSET.
         */
        private long currentPos, chunkRemaining, totalLength = -1;
        /**
         * Remembered so getUri and getResponseHeaders still answer between chunks, when the inner
         * source is closed.
         */
        private Uri lastUri;
        private Map<String, List<String>> lastHeaders = Collections.emptyMap();

        ChunkedProxyDataSource(DataSource inner) { this.inner = inner; }

        @Override public void addTransferListener(TransferListener t) { inner.addTransferListener(t); }

        /**
         * Resets all chunk state. Non-loopback hosts and bounded requests open the inner source
         * once and behave as a plain passthrough.
         */
        @Override public long open(DataSpec dataSpec) throws IOException {
            closeInnerQuietly();
            baseSpec = dataSpec; chunkMode = false; totalLength = -1; unboundedChunk = false;
            // A negative position is clamped to 0 so the Range header never starts below zero.
            currentPos = Math.max(0, dataSpec.position); chunkRemaining = 0;
            lastUri = dataSpec.uri; lastHeaders = Collections.emptyMap();
            boolean loopback = dataSpec.uri != null
                    && ProxyAddress.isLoopbackHost(dataSpec.uri.getHost());
            if (!loopback || dataSpec.length != -1) {
                // Non-loopback hosts and bounded requests use the inner source directly.
                long len = inner.open(dataSpec); innerOpen = true;
                if (inner.getUri() != null) lastUri = inner.getUri();
                lastHeaders = inner.getResponseHeaders(); return len;
            }
            try {
                // The first request is open-ended from currentPos and carries the marker, so the
                // proxy may answer with a partial range.
                long len = inner.open(buildChunkSpec(dataSpec, currentPos)); innerOpen = true;
                if (inner.getUri() != null) lastUri = inner.getUri();
                lastHeaders = inner.getResponseHeaders();
                // Parsed as [start, end, total]; a total of LENGTH_UNSET means the size is
                // unknown.
                long[] cr = parseResponseContentRange(lastHeaders);
                // Without a usable Content-Range (or one whose total ends at or before the
                // current offset) the response is read as a whole of length `len`.
                if (cr == null || (cr[2] >= 0 && cr[2] <= currentPos))
                    return len;
                // A range that does not cover the current offset is rejected.
                if (cr[0] > currentPos || cr[1] < currentPos)
                    throw new IOException("Unexpected Content-Range " + cr[0] + "-" + cr[1]
                            + " at offset " + currentPos);
                // When the server starts earlier than asked, the extra leading bytes are skipped.
                // Example: offset 1,000 with "bytes 0-4999/10000" skips 1,000 bytes, leaves 4,000
                // in the chunk and returns 9,000 from open.
                if (cr[0] < currentPos) skipInnerFully(currentPos - cr[0]);
                chunkMode = true; totalLength = cr[2]; chunkRemaining = cr[1] - currentPos + 1;
                return totalLength != C.LENGTH_UNSET ? totalLength - currentPos : C.LENGTH_UNSET;
            } catch (IOException | RuntimeException e) { closeInnerQuietly(); throw e; }
        }

        /**
         * In chunk mode a read never crosses a chunk end; when a chunk runs out, the next one is
         * opened at currentPos before reading.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            // A zero-length read returns 0 without touching the inner source, as the DataSource
            // contract requires.
            if (length == 0) return 0;
            if (!chunkMode) return inner.read(buffer, offset, length);
            // A known total marks the end; with an unknown total, chunks are opened until one fails.
            if (totalLength != C.LENGTH_UNSET && currentPos >= totalLength) return C.RESULT_END_OF_INPUT;
            // A loop, because openNextChunk can return a chunk with no bytes left to read.
            while (chunkRemaining <= 0) {
                if (totalLength != C.LENGTH_UNSET && currentPos >= totalLength) return C.RESULT_END_OF_INPUT;
                if (!openNextChunk()) return C.RESULT_END_OF_INPUT;
            }
            // The cast is safe because the value is never larger than the int length.
            int bounded = (int) Math.min(length, chunkRemaining);
            int n = inner.read(buffer, offset, bounded);
            // Inner end of input is normal only for an unbounded chunk with unknown total, or once
            // currentPos has reached a known total; otherwise the stream ended too early and
            // EOFException is thrown.
            if (n == C.RESULT_END_OF_INPUT) {
                // Ending before the announced total is a truncated stream.
                if ((totalLength == C.LENGTH_UNSET && !unboundedChunk) || currentPos < totalLength)
                    throw new EOFException("Chunk stream truncated at offset " + currentPos
                            + " (missing " + chunkRemaining + " bytes)");
                return C.RESULT_END_OF_INPUT;
            }
            currentPos += n; chunkRemaining -= n; return n;
        }

        /**
         * Uses the inner URI while a chunk is open, else the last one seen, so redirects stay
         * visible between chunks.
         */
        @Override public Uri getUri() { Uri u = innerOpen ? inner.getUri() : null; return u != null ? u : lastUri; }
        @Override public Map<String, List<String>> getResponseHeaders() { return innerOpen ? inner.getResponseHeaders() : lastHeaders; }

        /**
         * Unlike closeInnerQuietly, this passes the inner close failure on to the caller.
         */
        @Override public void close() throws IOException { chunkMode = false; chunkRemaining = 0; closeInner(); }

        /**
         * A 416 at or after the known end, or with no known total, means end of input. A
         * Content-Range response sets the chunk size from the range. Without one, a zero length
         * ends input and an unknown length gives an unbounded chunk.
         */
        private boolean openNextChunk() throws IOException {
            closeInner(); long len; unboundedChunk = false;
            try { len = inner.open(buildChunkSpec(baseSpec, currentPos)); innerOpen = true; }
            catch (HttpDataSource.InvalidResponseCodeException e) {
                // 416 at or past the known end (or with an unknown total) is end of input.
                if (e.responseCode == 416 && (totalLength == C.LENGTH_UNSET || currentPos >= totalLength))
                    return false;
                throw e;
            }
            try {
                if (inner.getUri() != null) lastUri = inner.getUri(); lastHeaders = inner.getResponseHeaders();
                long[] cr = parseResponseContentRange(lastHeaders);
                if (cr != null) {
                    // The total is updated only by a positive value, so a response with unknown
                    // total keeps the earlier one.
                    if (cr[2] > 0) totalLength = cr[2];
                    if (cr[0] > currentPos || cr[1] < currentPos)
                        throw new IOException("Unexpected Content-Range " + cr[0] + "-" + cr[1]
                                + " at offset " + currentPos);
                    if (cr[0] < currentPos) skipInnerFully(currentPos - cr[0]);
                    // Example: offset 5,000 with "bytes 5000-9999/10000" leaves 5,000 bytes in the
                    // chunk.
                    chunkRemaining = cr[1] - currentPos + 1; return chunkRemaining > 0;
                }
                // Without Content-Range the reported length (or unbounded if unknown) is read.
                if (len == 0) return false;
                unboundedChunk = len == C.LENGTH_UNSET;
                chunkRemaining = unboundedChunk ? Long.MAX_VALUE : len;
                return true;
            } catch (IOException | RuntimeException e) { closeInnerQuietly(); throw e; }
        }

        /**
         * Reads and discards n bytes in up to 16 KiB steps, stops with InterruptedIOException when
         * the thread is interrupted, and fails if input ends before n bytes.
         */
        private void skipInnerFully(long n) throws IOException {
            if (n <= 0) return;
            byte[] skip = new byte[(int) Math.min(16 * 1024, n)];
            long remaining = n;
            while (remaining > 0) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                int r = inner.read(skip, 0, (int) Math.min(skip.length, remaining));
                if (r == C.RESULT_END_OF_INPUT) throw new EOFException("Unexpected EOF skipping " + n + " bytes");
                remaining -= r;
            }
        }

        /**
         * innerOpen is cleared before close, so a close that throws is not tried a second time.
         */
        private void closeInner() throws IOException { if (innerOpen) { innerOpen = false; inner.close(); } }
        /**
         * Used on error paths so that the first exception, not a close failure, reaches the
         * caller.
         */
        private void closeInnerQuietly() { if (innerOpen) { innerOpen = false; try { inner.close(); } catch (IOException ignored) {} } }

        static final class Factory implements DataSource.Factory {
            private final DataSource.Factory inner;
            Factory(DataSource.Factory inner) { this.inner = inner; }
            /**
             * Each source wraps a new inner source, so chunk state is never shared between loads.
             */
            @Override public DataSource createDataSource() { return new ChunkedProxyDataSource(inner.createDataSource()); }
        }

        /** Open-ended range request starting at {@code position}, marked as a chunked client. */
        private static DataSpec buildChunkSpec(DataSpec spec, long position) {
            // Example: position 1,000 adds "Range: bytes=1000-"; the spec length is reset to unset
            // so the request stays open-ended.
            Map<String, String> h = new LinkedHashMap<>(spec.httpRequestHeaders);
            h.put(HEADER_CHUNKED_CLIENT, "1");
            h.put("Range", "bytes=" + position + "-");
            return spec.buildUpon().setPosition(position).setLength(C.LENGTH_UNSET)
                    .setHttpRequestHeaders(h).build();
        }

        /**
         * Finds a Content-Range header in any case and parses its first value through LocalProxy.
         * An entry that does not parse is skipped and the search goes on.
         */
        private static long[] parseResponseContentRange(Map<String, List<String>> h) {
            if (h == null) return null;
            for (Map.Entry<String, List<String>> e : h.entrySet())
                if (e.getKey() != null && "Content-Range".equalsIgnoreCase(e.getKey())
                        && e.getValue() != null && !e.getValue().isEmpty()) {
                    long[] cr = LocalProxy.parseContentRange(e.getValue().get(0));
                    // A negative total is normalised to the unknown-length value.
                    if (cr != null) {
                        if (cr[2] < 0) cr[2] = C.LENGTH_UNSET;
                        return cr;
                    }
                }
            return null;
        }

    }

    /**
     * start, seekTo and the other calls that use check() throw after release; pause just does
     * nothing then.
     */
    public void start() { onMain(() -> { check(); exo.play(); return null; }); }
    public void pause() { onMain(() -> { if (!released) exo.pause(); return null; }); }
    /**
     * A negative position is clamped to 0.
     */
    public void seekTo(int mSec) { onMain(() -> { check(); exo.seekTo(Math.max(0, mSec)); return null; }); }
    public boolean isPlaying() { return onMain(() -> !released && exo.isPlaying()); }
    public int getCurrentPosition() { return onMain(() -> released ? 0 : milliseconds(exo.getCurrentPosition())); }
    /**
     * When the duration is unset or not positive, the content duration is tried. The largest value
     * seen is kept and returned while the current one is 0. Example: 7,200,000 reported, then
     * unset, still gives 7,200,000.
     */
    public int getDuration() { return onMain(() -> {
        if (released) return 0; long duration = exo.getDuration(); if (duration == C.TIME_UNSET || duration <= 0) duration = exo.getContentDuration();
        int result = milliseconds(duration); if (result > maxKnownDurationMs) maxKnownDurationMs = result; return result > 0 ? result : maxKnownDurationMs; }); }
    /**
     * Pixel-aspect-adjusted, matching the width given to the size listener.
     */
    public int getVideoWidth() { return onMain(() -> released ? 0 : Math.round(exo.getVideoSize().width * exo.getVideoSize().pixelWidthHeightRatio)); }
    /**
     * The first matching substring wins, with Dolby Vision tested before HEVC and AVC; null or
     * unknown types give an empty string.
     */
    private static String shortVideoCodec(String mime) {
        if (mime == null) return "";
        String value = mime.toLowerCase(Locale.ROOT); if (value.contains("dolby-vision") ||
                value.contains("dvhe") || value.contains("dvh1")) return "杜比视界";
        if (value.contains("hevc") || value.contains("h265")) return "HEVC";
        if (value.contains("avc") || value.contains("h264")) return "H.264";
        if (value.contains("av01") || value.contains("av1")) return "AV1";
        if (value.contains("vp9")) return "VP9"; if (value.contains("mp4v")) return "MPEG4";
        return "";
    }

    /**
     * "eac3" is tested before "ac3" because it contains it, and "mp4a" before "mpeg". Example:
     * "audio/eac3-joc" gives EAC3, "audio/mp4a-latm" gives AAC, "audio/mpeg" gives MP3.
     */
    private static String shortAudioCodec(String mime) {
        if (mime == null) return ""; String value = mime.toLowerCase(Locale.ROOT);
        if (value.contains("eac3")) return "EAC3";
        if (value.contains("ac3")) return "AC3";
        if (value.contains("truehd")) return "TrueHD";
        if (value.contains("dts")) return "DTS";
        if (value.contains("flac")) return "FLAC";
        if (value.contains("opus")) return "Opus";
        if (value.contains("mp4a") || value.contains("aac")) return "AAC";
        if (value.contains("mpeg") || value.contains("mp3")) return "MP3";
        return "";
    }

    /** Container name from a file extension in the episode name, the URL path or the query. */
    static String detectKnownContainer(String episode, Uri source) {
        String hint = matchContainerToken(episode, CONTAINER_EXT_PATTERN);
        if (!hint.isEmpty()) return hint;
        if (source != null) {
            hint = matchContainerToken(source.getPath(), CONTAINER_EXT_PATTERN);
            if (!hint.isEmpty()) return hint;
            hint = matchContainerToken(source.getQuery(), QUERY_CONTAINER_EXT_PATTERN);
            if (!hint.isEmpty()) return hint;
        }
        return "";
    }

    /**
     * Only the first match counts; mp4 and m4v both give MP4, ts and m2ts both give TS.
     */
    private static String matchContainerToken(String segment, Pattern pattern) {
        if (segment == null || segment.isEmpty()) return "";
        Matcher m = pattern.matcher(segment);
        if (!m.find()) return "";
        return switch (m.group(1).toLowerCase(Locale.ROOT)) {
            case "mkv" -> "MKV";
            case "mp4", "m4v" -> "MP4";
            case "webm" -> "WebM";
            case "avi" -> "AVI";
            case "mov" -> "MOV";
            case "flv" -> "FLV";
            case "ts", "m2ts" -> "TS";
            default -> "";
        };
    }

    /**
     * An HLS or DASH type or URL comes first, then a Matroska type, then extension hints;
     * otherwise the label is empty.
     */
    private String shortContainerFormat() {
        String episode = options != null ? options.optString("_episodeName", "").toLowerCase(Locale.ROOT) : "";
        String urlStr = uri != null ? uri.toString().toLowerCase(Locale.ROOT) : "";
        String mime = mediaMime != null ? mediaMime.toLowerCase(Locale.ROOT) : "";
        if (mime.contains("mpegurl") || urlStr.contains(".m3u8")) return "HLS";
        if (mime.contains("dash") || urlStr.contains(".mpd")) return "DASH";
        if (mime.contains("matroska")) return "MKV";
        String hinted = detectKnownContainer(episode, uri);
        if (!hinted.isEmpty()) return hinted;
        // Unknown container: no label rather than a transport name.
        return "";
    }

    /**
     * Gives the unknown-resolution label after release or when no dimensions are known. The tag
     * comes from the long edge, so 3840×2160 gives "4K 3840 × 2160" and 1920×800 still gives
     * 1080P. HDR is left out when the codec label is already Dolby Vision.
     */
    public String videoResolution() { return onMain(() -> {
        if (released) return "分辨率未知"; Format videoFormat = exo.getVideoFormat(), audioFormat = exo.getAudioFormat();
        // Format dimensions are preferred; the rendered video size is used when the format has
        // none.
        int width = videoFormat != null && videoFormat.width > 0 ? videoFormat.width : exo.getVideoSize().width,
            height = videoFormat != null && videoFormat.height > 0 ? videoFormat.height : exo.getVideoSize().height;
        if (width <= 0 || height <= 0) return "分辨率未知"; int longEdge = Math.max(width, height);
        String tag = longEdge >= 3800 ? "4K " : longEdge >= 2500 ? "2K " : longEdge >= 1900 ? "1080P " : longEdge >= 1200 ? "720P " : "";
        StringBuilder builder = new StringBuilder().append(tag).append(width).append(" × ").append(height);
        String video = videoFormat != null ? shortVideoCodec(videoFormat.sampleMimeType) : "";
        if (!video.isEmpty()) builder.append(" · ").append(video);
        if (videoFormat != null && videoFormat.colorInfo != null && ColorInfo.isTransferHdr(videoFormat.colorInfo) &&
                !"杜比视界".equals(video)) builder.append(" HDR");
        String audio = audioFormat != null ? shortAudioCodec(audioFormat.sampleMimeType) : "";
        if (!audio.isEmpty()) builder.append(" · ").append(audio);
        String container = shortContainerFormat(); if (!container.isEmpty()) builder.append(" · ").append(container);
        return builder.toString(); }); }

    /**
     * Short labels for resolution, HDR/codec, audio format and playback mode, taken from the
     * current formats and decoder name.
     */
    public List<String> mediaBadges() { return onMain(() -> {
        // Empty after release.
        List<String> out = new ArrayList<>(4);
        if (released) return out;
        Format video = exo.getVideoFormat(), audio = exo.getAudioFormat();
        int width = video != null && video.width > 0 ? video.width : exo.getVideoSize().width,
                height = video != null && video.height > 0 ? video.height : exo.getVideoSize().height;
        int edge = Math.max(width, height);
        // Below a 1200-pixel long edge the tag is the height with "P", e.g. 854×480 gives "480P";
        // it is empty when the size is unknown.
        String tag = edge >= 3800 ? "4K" : edge >= 2500 ? "2K" : edge >= 1900 ? "1080P" : edge >= 1200 ? "720P" : width > 0 && height > 0 ? height + "P" : "";
        String sampleMime = video != null && video.sampleMimeType != null ? video.sampleMimeType.toLowerCase(Locale.ROOT) : "";
        String codecs = video != null && video.codecs != null ? video.codecs.toLowerCase(Locale.ROOT) : "";
        // Dolby Vision is found from the sample MIME type or the codecs string, so the DV codec
        // tags also count.
        boolean dolby = sampleMime.contains("dolby-vision") || codecs.contains("dvhe") || codecs.contains("dvh1") || codecs.contains("dav1");
        String dvProfile = "";
        if (dolby) {
            // Dolby Vision profile number from the codecs string, e.g. "dvhe.05" -> "P5".
            Matcher prof = Pattern.compile("(?:dvhe|dvh1|dav1)\\.0*(\\d+)").matcher(codecs);
            // Without a profile number in the codecs string no profile is shown, and the
            // resolution tag stands alone.
            if (prof.find()) dvProfile = "P" + prof.group(1);
        }
        // Dolby Vision profile and resolution share one label.
        if (!dvProfile.isEmpty() && !tag.isEmpty()) out.add("DOLBY " + dvProfile + " · " + tag);
        else if (!tag.isEmpty()) out.add(tag);
        // Dolby Vision, else HDR type, else the video codec name.
        if (dolby) out.add("DOLBY VISION");
        else if (video != null && video.colorInfo != null && ColorInfo.isTransferHdr(video.colorInfo))
            out.add(video.colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG ? "HLG HDR" : "HDR10");
        else if (video != null) {
            // The codec name is added only when the video is neither Dolby Vision nor HDR.
            String codec = shortVideoCodec(video.sampleMimeType);
            if (!codec.isEmpty() && !"杜比视界".equals(codec)) out.add(codec);
        }
        // The order matters: "eac3-joc" before "eac3" before "ac3", and "vnd.dts.hd" before "dts".
        // Channel count maps to a layout, e.g. 6 gives " 5.1", 3 gives " 3CH", and 0 gives
        // nothing.
        if (audio != null && audio.sampleMimeType != null) {
            String mime = audio.sampleMimeType.toLowerCase(Locale.ROOT);
            int ch = audio.channelCount;
            // Channel layout suffix; MP3 gets none.
            String layout = ch >= 8 ? " 7.1" : ch == 6 ? " 5.1" : ch == 2 ? " 2.0"
                    : ch == 1 ? " 1.0" : ch > 0 ? " " + ch + "CH" : "";
            if (mime.contains("eac3-joc")) out.add("DD+ ATMOS" + layout);
            else if (mime.contains("eac3")) out.add("DD+" + layout);
            else if (mime.contains("ac3")) out.add("DOLBY AUDIO" + layout);
            else if (mime.contains("truehd")) out.add("TRUEHD" + layout);
            else if (mime.contains("vnd.dts.hd")) out.add("DTS-HD" + layout);
            else if (mime.contains("dts")) out.add("DTS" + layout);
            else if (mime.contains("flac")) out.add("FLAC" + layout);
            else if (mime.contains("opus")) out.add("OPUS" + layout);
            else if (mime.contains("mp4a") || mime.contains("aac")) out.add("AAC" + layout);
            else if (mime.contains("mpeg") || mime.contains("mp3")) out.add("MP3");
        }
        // Software decoding is guessed from the decoder name.
        String vDec = videoDecoder != null ? videoDecoder.toLowerCase(Locale.ROOT) : "";
        boolean sw = vDec.contains("ffmpeg") || vDec.contains("dav1d") || vDec.contains("libvpx")
                || vDec.startsWith("c2.android.") || vDec.startsWith("omx.google.");
        // The playback-mode label comes last and is added whenever the player is not released; IJK
        // mode takes priority over the decoder guess.
        out.add(ijkMode ? "IJK 播放" : sw ? "软解播放" : "原生播放");
        return out;
    }); }

    public int getVideoHeight() { return onMain(() -> released ? 0 : exo.getVideoSize().height); }

    /** Name of the last playback error. */
    public String getLastError() { return onMain(() -> lastError); }

    /** Decoder mode to retry with: 3 when the failing renderer was audio, otherwise 2. */
    public int softFallbackMode() {
        // Goes with the constructor's codec selector: 3 keeps every decoder, and 2 prefers
        // software video decoders.
        return onMain(() -> lastErrorTrack == C.TRACK_TYPE_AUDIO ? 3 : 2);
    }

    /** User-facing failure message for the given error and the last HTTP status. */
    public String getFailureMessage(int what) { return onMain(() ->
            PlaybackFailure.message(what, lastHttpStatus)); }

    /** Decoder and format snapshot as JSON for diagnostics. */
    public JSONObject decoderDiagnostics() { return onMain(() -> {
        // Decoder names are included even after release; format and counter fields only while the
        // player is live.
        JSONObject diagnosticValues = new JSONObject()
                .put("video_decoder", videoDecoder)
                .put("audio_decoder", audioDecoder);
        if (released) return diagnosticValues;
        Format v = exo.getVideoFormat(), a = exo.getAudioFormat();
        if (v != null) {
            diagnosticValues.put("video_mime", v.sampleMimeType)
                    .put("width", v.width).put("height", v.height)
                    .put("frame_rate", v.frameRate);
            if (v.colorInfo != null) diagnosticValues
                    .put("color_space", v.colorInfo.colorSpace)
                    .put("color_transfer", v.colorInfo.colorTransfer)
                    .put("color_range", v.colorInfo.colorRange)
                    .put("luma_bitdepth", v.colorInfo.lumaBitdepth)
                    .put("hdr", ColorInfo.isTransferHdr(v.colorInfo));
        }
        // Stays -1 when no frame has been rendered since the last prepare.
        diagnosticValues.put("first_frame_ms", firstFrameMs);
        if (a != null) diagnosticValues.put("audio_mime", a.sampleMimeType)
                .put("channels", a.channelCount);
        // Counters may be null before a decoder starts; ensureUpdated syncs them before they are
        // read.
        DecoderCounters vc = exo.getVideoDecoderCounters(), ac = exo.getAudioDecoderCounters();
        if (vc != null) { vc.ensureUpdated();
            diagnosticValues.put("video_rendered", vc.renderedOutputBufferCount)
                    .put("video_dropped", vc.droppedBufferCount); }
        if (ac != null) { ac.ensureUpdated();
            diagnosticValues.put("audio_rendered", ac.renderedOutputBufferCount); }
        return diagnosticValues; }); }

    /** Multi-line text summary of the player, formats, decoders and last error. */
    public String playbackInfo() {
        // Can be called from any thread because decoderDiagnostics and getLastError each go
        // through onMain; missing keys show placeholder labels, and width and height show 0.
        JSONObject d = decoderDiagnostics();
        StringBuilder sb = new StringBuilder();
        if (ijkMode) sb.append("IJK 兼容模式 (Media3 + FFmpeg)\n");
        else sb.append("Exo (Media3)\n");
        sb.append("视频：").append(d.optString("video_mime", "尚未识别"))
                .append(" · ").append(d.optString("video_decoder", "尚未启动")).append('\n');
        sb.append("音频：").append(d.optString("audio_mime", "尚未识别"))
                .append(" · ").append(d.optString("audio_decoder", "尚未启动")).append('\n');
        sb.append(d.optInt("width")).append(" × ").append(d.optInt("height"));
        String e = getLastError();
        if (!e.isEmpty()) sb.append('\n').append(e);
        return sb.toString();
    }

    /**
     * 0 after release.
     */
    public int getAudioSessionId() { return onMain(() -> released ? 0 : exo.getAudioSessionId()); }
    /**
     * The same slot that bindSubtitles uses; the last setter wins.
     */
    public void setCuesListener(CueListener listener) { onMain(() -> { cueListener = listener; return null; }); }

    /**
     * Needs mediaSourceFactory from startExoPrepare. With an HTTP extra audio URL, the two sources
     * are merged with period time offsets adjusted.
     */
    private MediaSource playbackSource(Uri url) throws Exception {
        MediaItem item = mediaItem(url);
        // TV devices use the TV subtitle source.
        MediaSource source = televisionSubtitles
                ? TvSubtitleSource.create(mediaSourceFactory, subtitleDataSourceFactory, item)
                : mediaSourceFactory.createMediaSource(item);
        // An HTTP "extra.audio" URL is merged in as a separate audio source.
        JSONObject extra = options.optJSONObject("extra");
        String audio = extra == null ? "" : extra.optString("audio");
        // A missing or non-HTTP extra audio value leaves the main source alone.
        if (!Cms.isHttp(audio)) return source;
        return new MergingMediaSource(true,
                source, mediaSourceFactory.createMediaSource(MediaItem.fromUri(audio)));
    }

    /**
     * The MIME type is set only for adaptive formats, so progressive media is left to extractor
     * sniffing. Live items aim 3.5 s behind the live edge at speeds between 0.97 and 1.04.
     */
    private MediaItem mediaItem(Uri url) throws Exception {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(url);
        if (mediaMime != null && (MimeTypes.APPLICATION_M3U8.equalsIgnoreCase(mediaMime) ||
                MimeTypes.APPLICATION_MPD.equalsIgnoreCase(mediaMime) || MimeTypes.APPLICATION_SS.equalsIgnoreCase(mediaMime)))
            builder.setMimeType(mediaMime);
        if (options.optBoolean("live"))
            builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(3_500).setMinPlaybackSpeed(.97f).setMaxPlaybackSpeed(1.04f).build());
        List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
        JSONArray subtitleArray = options.optJSONArray("subtitles");
        // Entries without a URL are skipped. The default flag goes to the entry at array index 0,
        // so if that entry is skipped, no subtitle gets it.
        if (subtitleArray != null) for (int index = 0; index < subtitleArray.length(); index++) {
            JSONObject subtitle = subtitleArray.optJSONObject(index);
            if (subtitle == null || subtitle.optString("url").isEmpty()) continue;
            subtitles.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.optString("url")))
                    .setMimeType(MediaOptions.subtitleMime(subtitle.optString("url"), subtitle.optString("mimeType")))
                    .setLabel(subtitle.optString("name", "外挂字幕")).setLanguage(subtitle.optString("language", "zh"))
                    .setSelectionFlags(index == 0 ? C.SELECTION_FLAG_DEFAULT : 0).build());
        }
        builder.setSubtitleConfigurations(subtitles);
        // A nested "drm" object is preferred ("scheme" or "type", "licenseUrl" or "licenseUri");
        // otherwise the flat drmScheme and drmLicenseUrl keys are used.
        JSONObject drm = options.optJSONObject("drm");
        String scheme = drm == null ? options.optString("drmScheme") : drm.optString("scheme", drm.optString("type"));
        String drmLicenseUrl = drm == null ? options.optString("drmLicenseUrl") : drm.optString("licenseUrl", drm.optString("licenseUri"));
        if (!scheme.isEmpty()) {
            // A scheme the library cannot map to a UUID, or a license URL that is not HTTP,
            // throws, and startExoPrepare reports it as an error.
            UUID uuid = Util.getDrmUuid(scheme); if (uuid == null || !Cms.isHttp(drmLicenseUrl)) throw new IllegalArgumentException("来源缺少有效DRM许可配置");
            LinkedHashMap<String, String> licenseHeaders = new LinkedHashMap<>();
            // License headers come only from the nested object's "headers".
            if (drm != null && drm.optJSONObject("headers") != null) MediaOptions.headers(licenseHeaders, drm.optJSONObject("headers"));
            builder.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(uuid).setLicenseUri(drmLicenseUrl)
                    .setLicenseRequestHeaders(licenseHeaders).build());
        }
        return builder.build();
    }

    /** Adds one subtitle resource to the active MediaItem while preserving its playback state. */
    public void addExternalSubtitle(Uri subtitle, String name, String mimeType) { onMain(() -> {
        // Fails until a prepare has built the factory; the subtitle is added to the options so
        // later rebuilds keep it.
        check(); if (mediaSourceFactory == null) throw new IllegalStateException("请等待视频开始播放");
        JSONArray subtitles = options.optJSONArray("subtitles"); if (subtitles == null) {
            subtitles = new JSONArray(); options.put("subtitles", subtitles); }
        subtitles.put(new JSONObject().put("url", subtitle.toString()).put("name", name).put("mimeType", mimeType));
        // Position and play-when-ready are saved before the rebuild and restored afterwards, so
        // playback continues from the same point.
        long position = exo.getCurrentPosition(); boolean playing = exo.getPlayWhenReady();
        exo.setMediaSource(playbackSource(uri), position); exo.prepare(); exo.setPlayWhenReady(playing);
        return null; }); }

    public void setSubtitleListener(SubtitleListener listener) { onMain(() -> { subtitleListener = listener; return null; }); }
    public void setSpeed(float speed) { onMain(() -> { check(); exo.setPlaybackSpeed(speed); return null; }); }
    public float getSpeed() { return onMain(() -> exo.getPlaybackParameters().speed); }
    /**
     * Repeat-one loops the current item; turning it off sets repeat mode OFF.
     */
    public void setRepeatOne(boolean enabled) { onMain(() -> { check(); exo.setRepeatMode(enabled ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF); return null; }); }

    /**
     * Lists only supported tracks of the type, in group order. The label falls back to the
     * language, then to a numbered name; the channel count is added after it, and a selected track
     * gets a check mark. The indices match what selectTrack counts.
     */
    public List<String> trackLabels(int type) { return onMain(() -> {
        List<String> labels = new ArrayList<>(); for (Tracks.Group group : exo.getCurrentTracks().getGroups()) if (group.getType() == type)
            for (int index = 0; index < group.length; index++) if (group.isTrackSupported(index)) {
                Format format = group.getTrackFormat(index);
                String name = format.label != null ? format.label : format.language != null ? format.language : "轨道 " + (labels.size() + 1);
                if (format.channelCount > 0) name += " · " + format.channelCount + " 声道";
                labels.add((group.isTrackSelected(index) ? "✓ " : "") + name); }
        return labels; }); }

    /**
     * -2 turns the type off, -1 clears the overrides so the choice is automatic again, and n ≥ 0
     * picks the nth supported track across groups. Example: group A with two supported tracks and
     * group B with one means 2 picks B's first track. An index past the end adds no override.
     */
    public void selectTrack(int type, int selected) { onMain(() -> {
        check(); TrackSelectionParameters.Builder builder = exo.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(type).setTrackTypeDisabled(type, selected == -2); int index = 0; if (selected >= 0)
            for (Tracks.Group group : exo.getCurrentTracks().getGroups()) if (group.getType() == type)
                for (int track = 0; track < group.length; track++) if (group.isTrackSupported(track))
                    if (index++ == selected) builder.addOverride(new TrackSelectionOverride(group.getMediaTrackGroup(), track)); exo.setTrackSelectionParameters(builder.build()); return null; }); }

    /**
     * The probe is cancelled on the caller's thread first, so it stops without waiting for the
     * main thread. The main-thread step runs once: it marks the player released, moves the epoch
     * on so pending startExoPrepare posts do nothing, and releases ExoPlayer.
     */
    public void release() { RequestScope probe = probeScope; if (probe != null) probe.cancel(); onMain(() -> {
        if (!released) { released = true; preparation++; RequestScope p = probeScope; if (p != null) p.cancel(); exo.release(); } return null; }); }

    /**
     * Unset or negative values give 0; large values are capped at Integer.MAX_VALUE.
     */
    private static int milliseconds(long value) { return value == C.TIME_UNSET || value < 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, value); }
    private void check() { if (released) throw new IllegalStateException("Player released"); }
    /**
     * On the main thread the call runs inline, which avoids waiting on itself. Elsewhere it is
     * posted and awaited for up to 15 s. Runtime exceptions are rethrown as they are; checked
     * ones, interrupts and timeouts become IllegalStateException, and an interrupt keeps the
     * thread's flag set.
     */
    private <T> T onMain(Callable<T> value) {
        if (Looper.myLooper() == Looper.getMainLooper()) { try { return value.call(); } catch (RuntimeException error) { throw error; }
            catch (Exception error) { throw new IllegalStateException(error); } }
        FutureTask<T> task = new FutureTask<>(value); if (!main.post(task)) throw new IllegalStateException("Main looper unavailable");
        try { return task.get(15, TimeUnit.SECONDS); } catch (InterruptedException error) { Thread.currentThread().interrupt();
            throw new IllegalStateException("Player call interrupted", error); } catch (ExecutionException error) { Throwable cause = error.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause; throw new IllegalStateException(cause); }
        catch (TimeoutException error) { task.cancel(false); throw new IllegalStateException("Player UI thread timed out", error); }
    }

    public interface OnPreparedListener { void onPrepared(MoviePlayer player); }
    public interface OnCompletionListener { void onCompletion(MoviePlayer player); }
    /**
     * The width is adjusted for pixel aspect ratio before it reaches this listener.
     */
    public interface OnVideoSizeChangedListener { void onVideoSizeChanged(MoviePlayer player,int width,int height); }
    public interface OnHdrChangedListener { void onHdrChanged(boolean hdr); }
    /**
     * what carries a Media3 PlaybackException error code and extra is always 0.
     */
    public interface OnErrorListener { boolean onError(MoviePlayer player,int what,int extra); }
    public interface CueListener { void cues(CueGroup group); }
    public interface SubtitleListener { void text(CharSequence text); }

    interface OnSeekPositionListener { void position(MoviePlayer player, long targetMs); }

    /**
     * Cached after the first build; concurrent first calls at worst build the same string twice.
     */
    private static volatile String sDefaultUserAgent = null;

    /**
     * Builds the agent from the installed package version name; a missing, empty or placeholder
     * version is replaced by a fixed fallback version, and lookup failures are ignored.
     */
    static String defaultUserAgent(Context context) {
        if (sDefaultUserAgent != null) return sDefaultUserAgent;
        String v = null;
        try { if (context != null) v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        if (v == null || v.isEmpty() || "未知".equals(v)) v = "0.5.22";
        sDefaultUserAgent = "MarcoMovie/" + v;
        return sDefaultUserAgent;
    }
}
