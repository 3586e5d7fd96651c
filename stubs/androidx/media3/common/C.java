// Stand-in for androidx.media3 (a player/renderer is not rebuilt): constants at media3's own values.
package androidx.media3.common;

public final class C {
    private C() {}

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1;
    public static final float RATE_UNSET = -Float.MAX_VALUE;
    public static final int RESULT_END_OF_INPUT = -1;

    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    public static final int CONTENT_TYPE_DASH = 0;
    public static final int CONTENT_TYPE_SS = 1;
    public static final int CONTENT_TYPE_HLS = 2;
    public static final int CONTENT_TYPE_RTSP = 3;
    public static final int CONTENT_TYPE_OTHER = 4;

    public static final int SELECTION_FLAG_DEFAULT = 1;

    public static final int VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF = Integer.MIN_VALUE;

    public static final int CRYPTO_TYPE_NONE = 0;

    /**
     * Only some of media3's C constants are here; media3 also defines FORMAT_UNSUPPORTED_DRM as
     * 0b010 between these.
     */
    public static final int FORMAT_HANDLED = 0b100;
    public static final int FORMAT_EXCEEDS_CAPABILITIES = 0b011;
    public static final int FORMAT_UNSUPPORTED_SUBTYPE = 0b001;
    public static final int FORMAT_UNSUPPORTED_TYPE = 0b000;

    public static final int COLOR_SPACE_BT709 = 1;
    public static final int COLOR_SPACE_BT2020 = 6;
    public static final int COLOR_TRANSFER_SDR = 3;
    public static final int COLOR_TRANSFER_ST2084 = 6;
    public static final int COLOR_TRANSFER_HLG = 7;
    public static final int COLOR_RANGE_LIMITED = 2;
}
