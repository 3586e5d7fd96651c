// Stand-in for androidx.media3 (a player/renderer is not rebuilt): the FFmpeg extension's native library is not shipped, so it is unavailable.
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {
    private FfmpegLibrary() {}

    public static boolean isAvailable() {
        return false;
    }

    /** Null while the library is unavailable. */
    public static String getVersion() {
        return null;
    }

    /** No format is supported while the library is unavailable. */
    public static boolean supportsFormat(String mimeType) {
        return false;
    }
}
