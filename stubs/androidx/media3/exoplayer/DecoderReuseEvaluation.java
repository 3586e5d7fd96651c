// Stand-in for androidx.media3 (a player/renderer is not rebuilt): whether a decoder can be kept across a format change.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public final class DecoderReuseEvaluation {
    public static final int REUSE_RESULT_NO = 0;
    public static final int REUSE_RESULT_YES_WITH_RECONFIGURATION = 2;
    public static final int REUSE_RESULT_YES_WITHOUT_RECONFIGURATION = 3;

    public final int result;
    public final int discardReasons;

    public DecoderReuseEvaluation(String decoderName, Format oldFormat, Format newFormat, int result, int discardReasons) {
        if (result != REUSE_RESULT_NO && discardReasons != 0) throw new IllegalArgumentException("reuse with discard reasons");
        this.result = result;
        this.discardReasons = discardReasons;
    }
}
