// Stand-in for androidx.media3 (a player/renderer is not rebuilt): the AV1 extension's native library is not shipped, so it is unavailable.
package androidx.media3.decoder.av1;

public final class Gav1Library {
    private Gav1Library() {}

    public static boolean isAvailable() {
        return false;
    }
}
