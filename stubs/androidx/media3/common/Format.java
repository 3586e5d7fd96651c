// Stand-in for androidx.media3 (a player/renderer is not rebuilt): the fields of a media format that the app reads.
package androidx.media3.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String label;
    public final String language;
    public final String sampleMimeType;
    public final String codecs;
    public final List<byte[]> initializationData;
    public final ColorInfo colorInfo;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;

    private Format(Builder b) {
        label = b.label;
        language = b.language;
        sampleMimeType = b.sampleMimeType;
        codecs = b.codecs;
        initializationData = b.initializationData == null ? Collections.emptyList() : b.initializationData;
        colorInfo = b.colorInfo;
        width = b.width;
        height = b.height;
        frameRate = b.frameRate;
        channelCount = b.channelCount;
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.label = label; b.language = language; b.sampleMimeType = sampleMimeType; b.codecs = codecs;
        b.initializationData = initializationData; b.colorInfo = colorInfo; b.width = width; b.height = height;
        b.frameRate = frameRate; b.channelCount = channelCount;
        return b;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Format)) return false;
        Format other = (Format) o;
        if (initializationData.size() != other.initializationData.size()) return false;
        for (int i = 0; i < initializationData.size(); i++)
            if (!Arrays.equals(initializationData.get(i), other.initializationData.get(i))) return false;
        return Objects.equals(label, other.label) && Objects.equals(language, other.language)
                && Objects.equals(sampleMimeType, other.sampleMimeType) && Objects.equals(codecs, other.codecs)
                && Objects.equals(colorInfo, other.colorInfo) && width == other.width && height == other.height
                && Float.compare(frameRate, other.frameRate) == 0 && channelCount == other.channelCount;
    }

    @Override public int hashCode() {
        return Objects.hash(label, language, sampleMimeType, codecs, colorInfo, width, height, frameRate, channelCount);
    }

    public static final class Builder {
        private String label, language, sampleMimeType, codecs;
        private List<byte[]> initializationData;
        private ColorInfo colorInfo;
        /**
         * This Builder has no setWidth, setHeight, setFrameRate or setChannelCount, unlike
         * media3's, so every Format built here keeps NO_VALUE for those four fields.
         */
        private int width = NO_VALUE, height = NO_VALUE, channelCount = NO_VALUE;
        private float frameRate = NO_VALUE;

        public Builder() {}

        public Builder setLabel(String label) { this.label = label; return this; }
        public Builder setLanguage(String language) { this.language = language; return this; }
        public Builder setSampleMimeType(String sampleMimeType) { this.sampleMimeType = sampleMimeType; return this; }
        public Builder setCodecs(String codecs) { this.codecs = codecs; return this; }
        public Builder setColorInfo(ColorInfo colorInfo) { this.colorInfo = colorInfo; return this; }
        public Builder setInitializationData(List<byte[]> initializationData) { this.initializationData = initializationData; return this; }
        public Format build() { return new Format(this); }
    }
}
