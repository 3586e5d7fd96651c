// Stand-in for androidx.media3 (a player/renderer is not rebuilt): packed renderer capability flags.
package androidx.media3.exoplayer;

public interface RendererCapabilities {
    int FORMAT_SUPPORT_MASK = 0b111;

    /** Capabilities with the given format support and no adaptive, tunnelling or hardware flags set. */
    static int create(int formatSupport) {
        return formatSupport;
    }
}
