// Stand-in for androidx.media3 (a player/renderer is not rebuilt): audio attributes as plain values.
package androidx.media3.common;

public final class AudioAttributes {
    public final int usage;
    public final int contentType;

    private AudioAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public static final class Builder {
        private int usage = 1; // USAGE_MEDIA
        private int contentType = 0; // AUDIO_CONTENT_TYPE_UNKNOWN

        public Builder setUsage(int usage) { this.usage = usage; return this; }
        public Builder setContentType(int contentType) { this.contentType = contentType; return this; }
        public AudioAttributes build() { return new AudioAttributes(usage, contentType); }
    }
}
