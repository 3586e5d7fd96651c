// Stand-in for androidx.media3 (a player/renderer is not rebuilt): colour information of a video format.
package androidx.media3.common;

public final class ColorInfo {
    public final int colorSpace;
    public final int colorRange;
    public final int colorTransfer;
    public final int lumaBitdepth;

    private ColorInfo(Builder b) {
        colorSpace = b.colorSpace;
        colorRange = b.colorRange;
        colorTransfer = b.colorTransfer;
        lumaBitdepth = b.lumaBitdepth;
    }

    /** True for the PQ (ST 2084) and HLG transfers. */
    public static boolean isTransferHdr(ColorInfo colorInfo) {
        return colorInfo != null && (colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG
                || colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084);
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.colorSpace = colorSpace; b.colorRange = colorRange; b.colorTransfer = colorTransfer; b.lumaBitdepth = lumaBitdepth;
        return b;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ColorInfo)) return false;
        ColorInfo other = (ColorInfo) o;
        return colorSpace == other.colorSpace && colorRange == other.colorRange
                && colorTransfer == other.colorTransfer && lumaBitdepth == other.lumaBitdepth;
    }

    @Override public int hashCode() {
        return ((colorSpace * 31 + colorRange) * 31 + colorTransfer) * 31 + lumaBitdepth;
    }

    public static final class Builder {
        private int colorSpace = Format.NO_VALUE;
        private int colorRange = Format.NO_VALUE;
        private int colorTransfer = Format.NO_VALUE;
        /**
         * There is no setLumaBitdepth here, so every ColorInfo built has lumaBitdepth NO_VALUE;
         * media3's Builder has that setter, and its ColorInfo also holds HDR static info and
         * chroma bit depth.
         */
        private int lumaBitdepth = Format.NO_VALUE;

        public Builder setColorSpace(int colorSpace) { this.colorSpace = colorSpace; return this; }
        public Builder setColorRange(int colorRange) { this.colorRange = colorRange; return this; }
        public Builder setColorTransfer(int colorTransfer) { this.colorTransfer = colorTransfer; return this; }
        public ColorInfo build() { return new ColorInfo(this); }
    }
}
