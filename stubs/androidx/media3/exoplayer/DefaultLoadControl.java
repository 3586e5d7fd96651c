// Stand-in for androidx.media3 (a player/renderer is not rebuilt): buffering thresholds, checked as media3 checks them.
package androidx.media3.exoplayer;

/**
 * Keeps the checked thresholds but makes no decisions from them, whereas media3 uses them to
 * decide when to load and when playback may start.
 */
public final class DefaultLoadControl implements LoadControl {
    private final int minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, targetBufferBytes;
    private final boolean prioritizeTimeOverSizeThresholds;

    private DefaultLoadControl(Builder b) {
        minBufferMs = b.minBufferMs;
        maxBufferMs = b.maxBufferMs;
        bufferForPlaybackMs = b.bufferForPlaybackMs;
        bufferForPlaybackAfterRebufferMs = b.bufferForPlaybackAfterRebufferMs;
        targetBufferBytes = b.targetBufferBytes;
        prioritizeTimeOverSizeThresholds = b.prioritizeTimeOverSizeThresholds;
    }

    public static final class Builder {
        private int minBufferMs = 50_000, maxBufferMs = 50_000, bufferForPlaybackMs = 1_000, bufferForPlaybackAfterRebufferMs = 2_000;
        private int targetBufferBytes = -1;
        private boolean prioritizeTimeOverSizeThresholds;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            atLeast(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
            atLeast(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
            atLeast(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs");
            atLeast(minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            atLeast(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public Builder setTargetBufferBytes(int targetBufferBytes) { this.targetBufferBytes = targetBufferBytes; return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { prioritizeTimeOverSizeThresholds = prioritize; return this; }
        /**
         * build() may run again here, whereas media3 throws on a second call.
         */
        public DefaultLoadControl build() { return new DefaultLoadControl(this); }

        private static void atLeast(int value, int min, String name, String minName) {
            if (value < min) throw new IllegalArgumentException(name + " cannot be less than " + minName);
        }
    }
}
