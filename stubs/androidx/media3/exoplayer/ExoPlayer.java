// Stand-in for androidx.media3 (a player/renderer is not rebuilt): opens the media and keeps a clock-driven position; decodes and renders nothing but the side-loaded subtitles' text tracks and cues.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

/**
 * prepare() loads the media source on a loader thread (BUFFERING); when its bytes arrive the
 * player is READY, otherwise it reports onPlayerError with the I/O or parsing error code and goes
 * IDLE. Results and listener calls run on the application looper. While READY and playing, the
 * position advances with the elapsed-realtime clock times the speed; a known duration ends
 * playback (or restarts it under a repeat mode). Each side-loaded subtitle of the loaded source is
 * a one-track text group; the selected one (the override's, else the one flagged default, none
 * while text is disabled) gives onCues with its cues that hold the position, as the clock moves
 * and after seeks. Video and audio tracks, video size and formats stay empty.
 */
public class ExoPlayer implements Player {
    private final Looper applicationLooper;
    private final Handler handler;
    private final Renderer[] renderers;
    private final int audioSessionId;
    private final CopyOnWriteArraySet<Player.Listener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();
    private final ArrayDeque<Runnable> pendingEvents = new ArrayDeque<>();
    private final Runnable endCheck = this::checkEnded;
    private final Runnable cueCheck = () -> { updateCues(); flushEvents(); };
    private boolean flushingEvents, released, playWhenReady, handleAudioFocus;
    private TrackSelectionParameters trackSelectionParameters;
    private AudioAttributes audioAttributes = new AudioAttributes.Builder().build();
    private Surface videoSurface;
    private MediaSource mediaSource;
    /** The loaded source's side-loaded subtitles, and a text track group for each. */
    private List<SingleSampleMediaSource> subtitles = Collections.emptyList();
    private List<TrackGroup> subtitleGroups = Collections.emptyList();
    private List<Cue> shownCues = Collections.emptyList();
    private Thread loader;
    private int playbackState = STATE_IDLE, repeatMode = REPEAT_MODE_OFF, loadGeneration;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    /** Position at anchorRealtimeMs; the duration is C.TIME_UNSET until the source tells it. */
    private long positionMs, anchorRealtimeMs, durationMs = C.TIME_UNSET;

    private ExoPlayer(Builder builder) {
        applicationLooper = builder.looper;
        handler = new Handler(applicationLooper);
        renderers = builder.renderersFactory.createRenderers(handler, null);
        trackSelectionParameters = new DefaultTrackSelector.Parameters.Builder(builder.context).build();
        audioSessionId = generateAudioSessionId(builder.context);
        anchorRealtimeMs = SystemClock.elapsedRealtime();
    }

    private static int generateAudioSessionId(Context context) {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return audio == null ? 0 : audio.generateAudioSessionId();
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        verifyApplicationThread();
        int selected = selectedSubtitle();
        // Only onTracksChanged may follow, and only when the selected subtitle changes; media3
        // also reports the new parameters through onTrackSelectionParametersChanged, which is
        // never sent here.
        trackSelectionParameters = parameters;
        if (selectedSubtitle() != selected) {
            Tracks tracks = tracks();
            sendEvent(l -> l.onTracksChanged(tracks));
        }
        updateCues();
        flushEvents();
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        verifyApplicationThread();
        return trackSelectionParameters;
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        verifyApplicationThread();
        this.audioAttributes = audioAttributes;
        // The attributes and focus flag are only stored: no audio focus is requested, whereas
        // media3 manages audio focus when the flag is set.
        this.handleAudioFocus = handleAudioFocus;
    }

    public void setVideoSurface(Surface surface) {
        verifyApplicationThread();
        // The surface is only stored; no frame is ever drawn to it.
        videoSurface = surface;
    }

    public void setMediaSource(MediaSource source) {
        setMediaSource(source, 0);
    }

    /** Replaces the media; a player that is not idle starts loading the new source at once. */
    public void setMediaSource(MediaSource source, long startPositionMs) {
        verifyApplicationThread();
        if (released) return;
        cancelLoad();
        settlePosition();
        mediaSource = source;
        positionMs = Math.max(0, startPositionMs);
        durationMs = C.TIME_UNSET;
        setSubtitles(Collections.emptyList());
        if (playbackState != STATE_IDLE) {
            setState(STATE_BUFFERING);
            startLoad();
        }
        flushEvents();
    }

    /** Only an idle player prepares; without media it ends at once. */
    public void prepare() {
        verifyApplicationThread();
        if (released || playbackState != STATE_IDLE) return;
        if (mediaSource == null) {
            setState(STATE_ENDED);
        } else {
            setState(STATE_BUFFERING);
            startLoad();
        }
        flushEvents();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        verifyApplicationThread();
        settlePosition();
        // Listeners are not told of this change, unlike media3, which sends onPlayWhenReadyChanged
        // and onIsPlayingChanged.
        this.playWhenReady = playWhenReady;
        scheduleEndCheck();
        flushEvents();
    }

    public boolean getPlayWhenReady() {
        verifyApplicationThread();
        return playWhenReady;
    }

    /** Reports a seek discontinuity; a seek to the known end ends playback, a seek back from the end makes it ready again. */
    public void seekTo(long positionMs) {
        verifyApplicationThread();
        if (released) return;
        long old = position();
        long target = Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET) target = Math.min(target, durationMs);
        this.positionMs = target;
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        long from = old, to = target;
        sendEvent(l -> l.onPositionDiscontinuity(new PositionInfo(from), new PositionInfo(to), DISCONTINUITY_REASON_SEEK));
        boolean atEnd = durationMs != C.TIME_UNSET && target >= durationMs;
        if (playbackState == STATE_ENDED && !atEnd) setState(STATE_READY);
        else if (playbackState == STATE_READY && atEnd) setState(STATE_ENDED);
        else scheduleEndCheck();
        flushEvents();
    }

    public boolean isPlaying() {
        verifyApplicationThread();
        return isPlayingNow();
    }

    public long getCurrentPosition() {
        verifyApplicationThread();
        return position();
    }

    public long getDuration() {
        verifyApplicationThread();
        return durationMs;
    }

    public long getContentDuration() {
        return getDuration();
    }

    public VideoSize getVideoSize() {
        verifyApplicationThread();
        return VideoSize.UNKNOWN;
    }

    /** Null: no video track is rendered. */
    public Format getVideoFormat() {
        verifyApplicationThread();
        return null;
    }

    /** Null: no audio track is rendered. */
    public Format getAudioFormat() {
        verifyApplicationThread();
        return null;
    }

    /** Null: no video decoder is enabled. */
    public DecoderCounters getVideoDecoderCounters() {
        verifyApplicationThread();
        return null;
    }

    /** Null: no audio decoder is enabled. */
    public DecoderCounters getAudioDecoderCounters() {
        verifyApplicationThread();
        return null;
    }

    public int getAudioSessionId() {
        verifyApplicationThread();
        return audioSessionId;
    }

    public void setPlaybackSpeed(float speed) {
        verifyApplicationThread();
        PlaybackParameters parameters = new PlaybackParameters(speed);
        settlePosition();
        // The new speed is not reported, whereas media3 calls onPlaybackParametersChanged; here
        // the speed only scales the clock-driven position and the timing of the end and cue
        // checks.
        playbackParameters = parameters;
        scheduleEndCheck();
        flushEvents();
    }

    public PlaybackParameters getPlaybackParameters() {
        verifyApplicationThread();
        return playbackParameters;
    }

    public void setRepeatMode(int repeatMode) {
        verifyApplicationThread();
        // Stored without an onRepeatModeChanged event, unlike media3; it only matters when
        // checkEnded reaches the end, where any mode but off restarts from zero.
        this.repeatMode = repeatMode;
    }

    public Tracks getCurrentTracks() {
        verifyApplicationThread();
        return tracks();
    }

    /** Stops loading and the clock; no listener is called afterwards. */
    public void release() {
        verifyApplicationThread();
        if (released) return;
        released = true;
        cancelLoad();
        handler.removeCallbacks(endCheck);
        handler.removeCallbacks(cueCheck);
        settlePosition();
        playbackState = STATE_IDLE;
        listeners.clear();
        analyticsListeners.clear();
        pendingEvents.clear();
    }

    private void startLoad() {
        int generation = ++loadGeneration;
        MediaSource source = mediaSource;
        Thread thread = new Thread(() -> {
            long durationUs = C.TIME_UNSET;
            Exception failure = null;
            try {
                durationUs = source.load();
            } catch (Exception e) {
                failure = e;
            }
            long loadedUs = durationUs;
            Exception error = failure;
            handler.post(() -> {
                if (released || generation != loadGeneration) return;
                if (error != null) onLoadError(error); else onLoaded(loadedUs);
            });
        }, "ExoPlayer:Loader");
        thread.setDaemon(true);
        loader = thread;
        thread.start();
    }

    private void cancelLoad() {
        loadGeneration++;
        if (loader != null) loader.interrupt();
        loader = null;
    }

    private void onLoaded(long durationUs) {
        loader = null;
        durationMs = durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
        if (durationMs != C.TIME_UNSET && positionMs > durationMs) positionMs = durationMs;
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        List<SingleSampleMediaSource> loaded = new ArrayList<>();
        mediaSource.collectSubtitles(loaded);
        setSubtitles(loaded);
        setState(STATE_READY);
        flushEvents();
    }

    /** Makes a text track group of each subtitle's label, language and MIME type; a change is reported. */
    private void setSubtitles(List<SingleSampleMediaSource> sources) {
        if (sources.isEmpty() && subtitles.isEmpty()) return;
        List<TrackGroup> groups = new ArrayList<>();
        for (SingleSampleMediaSource source : sources) {
            MediaItem.SubtitleConfiguration subtitle = source.subtitleConfiguration();
            groups.add(new TrackGroup(new Format.Builder().setSampleMimeType(subtitle.mimeType)
                    .setLabel(subtitle.label).setLanguage(subtitle.language).build()));
        }
        subtitles = sources;
        subtitleGroups = groups;
        Tracks tracks = tracks();
        sendEvent(l -> l.onTracksChanged(tracks));
        updateCues();
    }

    private Tracks tracks() {
        int selected = selectedSubtitle();
        List<Tracks.Group> groups = new ArrayList<>();
        for (int i = 0; i < subtitleGroups.size(); i++)
            groups.add(new Tracks.Group(subtitleGroups.get(i), false, new int[] {C.FORMAT_HANDLED}, new boolean[] {i == selected}));
        return groups.isEmpty() ? Tracks.EMPTY : new Tracks(groups);
    }

    /** The subtitle that an override names, else the first one flagged default; -1 while text is disabled or none is. */
    private int selectedSubtitle() {
        if (trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) return -1;
        for (int i = 0; i < subtitleGroups.size(); i++)
            if (trackSelectionParameters.overrides.containsKey(subtitleGroups.get(i))) return i;
        for (int i = 0; i < subtitles.size(); i++)
            if ((subtitles.get(i).subtitleConfiguration().selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) return i;
        return -1;
    }

    /**
     * Sends onCues when the selected subtitle's cues that hold the position change, and while
     * playing checks again at the next cue start or end.
     */
    private void updateCues() {
        handler.removeCallbacks(cueCheck);
        if (released) return;
        int selected = selectedSubtitle();
        long now = position(), next = Long.MAX_VALUE;
        List<Cue> active = new ArrayList<>();
        if (selected >= 0) for (SingleSampleMediaSource.TimedCue cue : subtitles.get(selected).cues()) {
            if (cue.startMs <= now && now < cue.endMs) {
                active.add(cue.cue);
                next = Math.min(next, cue.endMs);
            } else if (cue.startMs > now) {
                next = Math.min(next, cue.startMs);
            }
        }
        if (!active.equals(shownCues)) {
            shownCues = active;
            CueGroup group = new CueGroup(active, now * 1000);
            sendEvent(l -> l.onCues(group));
        }
        if (isPlayingNow() && next != Long.MAX_VALUE)
            handler.postDelayed(cueCheck, Math.max(1, (long) Math.ceil((next - now) / playbackParameters.speed)));
    }

    /** The error is reported first, then the player goes idle, as media3 orders them. */
    private void onLoadError(Exception failure) {
        loader = null;
        ExoPlaybackException error = toPlaybackException(failure);
        sendEvent(l -> l.onPlayerError(error));
        setState(STATE_IDLE);
        flushEvents();
    }

    private static ExoPlaybackException toPlaybackException(Exception e) {
        if (e instanceof PlaybackException) return new ExoPlaybackException(e.getMessage(), e, ((PlaybackException) e).errorCode, null);
        int code;
        if (e instanceof HttpDataSource.InvalidResponseCodeException) code = PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        else if (e instanceof SocketTimeoutException) code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        else if (e instanceof FileNotFoundException) code = PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
        else if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof SSLException)
            code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        else if (e instanceof SecurityException) code = PlaybackException.ERROR_CODE_IO_NO_PERMISSION;
        else if (e instanceof IOException) code = PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        else return new ExoPlaybackException("Unexpected runtime error", e, PlaybackException.ERROR_CODE_UNSPECIFIED, null);
        return new ExoPlaybackException("Source error", e, code, null);
    }

    private boolean isPlayingNow() {
        return playWhenReady && playbackState == STATE_READY;
    }

    private long position() {
        long position = positionMs;
        if (isPlayingNow())
            position += (long) ((SystemClock.elapsedRealtime() - anchorRealtimeMs) * playbackParameters.speed);
        return durationMs != C.TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    /** Folds the elapsed play time into positionMs before the state, speed or play flag changes. */
    private void settlePosition() {
        positionMs = position();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (playbackState == state) return;
        settlePosition();
        playbackState = state;
        sendEvent(l -> l.onPlaybackStateChanged(state));
        scheduleEndCheck();
    }

    /** Also brings the cues up to date, since every change of the clock passes here. */
    private void scheduleEndCheck() {
        updateCues();
        handler.removeCallbacks(endCheck);
        if (released || !isPlayingNow() || durationMs == C.TIME_UNSET) return;
        long remainingMs = durationMs - position();
        handler.postDelayed(endCheck, Math.max(0, (long) Math.ceil(remainingMs / playbackParameters.speed)));
    }

    private void checkEnded() {
        if (released || !isPlayingNow() || durationMs == C.TIME_UNSET) return;
        if (position() < durationMs) {
            scheduleEndCheck();
            return;
        }
        if (repeatMode != REPEAT_MODE_OFF) {
            long end = durationMs;
            positionMs = 0;
            anchorRealtimeMs = SystemClock.elapsedRealtime();
            sendEvent(l -> l.onPositionDiscontinuity(new PositionInfo(end), new PositionInfo(0), DISCONTINUITY_REASON_AUTO_TRANSITION));
            scheduleEndCheck();
        } else {
            setState(STATE_ENDED);
        }
        flushEvents();
    }

    private void sendEvent(Consumer<Player.Listener> event) {
        pendingEvents.add(() -> {
            for (Player.Listener listener : listeners) event.accept(listener);
        });
    }

    /** Events raised while listeners run are queued behind the current ones. */
    private void flushEvents() {
        if (flushingEvents) return;
        flushingEvents = true;
        try {
            Runnable event;
            while ((event = pendingEvents.poll()) != null) event.run();
        } finally {
            flushingEvents = false;
        }
    }

    private void verifyApplicationThread() {
        if (Looper.myLooper() != applicationLooper)
            throw new IllegalStateException("Player is accessed on the wrong thread.\nCurrent thread: '"
                    + Thread.currentThread().getName() + "'\nExpected thread: '" + applicationLooper.getThread().getName() + "'");
    }

    public static final class Builder {
        private final Context context;
        private final RenderersFactory renderersFactory;
        private Looper looper;
        /**
         * Kept but never read: the player turns ready as soon as the source's load returns,
         * whereas media3 lets the load control decide how much to buffer.
         */
        private LoadControl loadControl = new DefaultLoadControl.Builder().build();
        /**
         * Stored only; with no video rendered, the strategy has no effect.
         */
        private int videoChangeFrameRateStrategy = 0; // C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
        private boolean buildCalled;

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
            Looper current = Looper.myLooper();
            looper = current != null ? current : Looper.getMainLooper();
        }

        public Builder setVideoChangeFrameRateStrategy(int videoChangeFrameRateStrategy) {
            this.videoChangeFrameRateStrategy = videoChangeFrameRateStrategy; return this; }
        /**
         * These setters may still be called after build(), unlike media3, which throws once
         * build() has run.
         */
        public Builder setLoadControl(LoadControl loadControl) { this.loadControl = loadControl; return this; }
        public Builder setLooper(Looper looper) { this.looper = looper; return this; }

        public ExoPlayer build() {
            if (buildCalled) throw new IllegalStateException("build() already called");
            buildCalled = true;
            return new ExoPlayer(this);
        }
    }
}
