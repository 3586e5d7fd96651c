// Stand-in for androidx.media3 (a player/renderer is not rebuilt): the VP9 extension's native library is not shipped, so it is unavailable.
package androidx.media3.decoder.vp9;

public final class VpxLibrary {
    private static String[] libraries = {};
    private static int cryptoType;

    private VpxLibrary() {}

    /** Names the native libraries to load; they must be set before the first availability check. */
    public static synchronized void setLibraries(int cryptoType, String... libraries) {
        VpxLibrary.cryptoType = cryptoType;
        VpxLibrary.libraries = libraries.clone();
    }

    public static boolean isAvailable() {
        return false;
    }

    /** Null while the library is unavailable. */
    public static String getVersion() {
        return null;
    }
}
