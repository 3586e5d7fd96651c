// Stand-in for androidx.media3 (a player/renderer is not rebuilt): decoder and first-frame events (the stand-in decodes nothing, so sends none).
package androidx.media3.exoplayer.analytics;

public interface AnalyticsListener {
    default void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
    default void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
    default void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {}

    final class EventTime {
        public final long realtimeMs;

        public EventTime(long realtimeMs) {
            this.realtimeMs = realtimeMs;
        }
    }
}
