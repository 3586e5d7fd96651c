// Stand-in for androidx.media3 (a player/renderer is not rebuilt): content-type and DRM-scheme helpers.
package androidx.media3.common.util;

import android.net.Uri;

import androidx.media3.common.C;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public final class Util {
    private Util() {}

    private static final UUID CLEARKEY_UUID = new UUID(0xE2719D58A985B3C9L, 0x781AB030AF78D30EL);
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final UUID PLAYREADY_UUID = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);
    private static final Pattern ISM_PATH_PATTERN = Pattern.compile("(?:.*\\.)?isml?(?:/(manifest(.*))?)?", Pattern.CASE_INSENSITIVE);

    /** DASH, HLS or SmoothStreaming from the path's extension, RTSP from the scheme, else OTHER. */
    public static int inferContentType(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null && scheme.equalsIgnoreCase("rtsp")) return C.CONTENT_TYPE_RTSP;
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment == null) return C.CONTENT_TYPE_OTHER;
        int dot = lastPathSegment.lastIndexOf('.');
        if (dot >= 0) {
            String extension = lastPathSegment.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (extension.equals("mpd")) return C.CONTENT_TYPE_DASH;
            if (extension.equals("m3u8")) return C.CONTENT_TYPE_HLS;
            if (extension.equals("ism") || extension.equals("isml")) return C.CONTENT_TYPE_SS;
        }
        String path = uri.getPath();
        // A matching Smooth Streaming path always gives SS here, while the library reads a
        // format=mpd-time-csf or format=m3u8-aapl suffix after manifest as DASH or HLS.
        return path != null && ISM_PATH_PATTERN.matcher(path).matches() ? C.CONTENT_TYPE_SS : C.CONTENT_TYPE_OTHER;
    }

    /** "widevine", "playready", "clearkey" or a UUID string; null for anything else. */
    public static UUID getDrmUuid(String drmScheme) {
        switch (drmScheme.toLowerCase(Locale.ROOT)) {
            case "widevine": return WIDEVINE_UUID;
            case "playready": return PLAYREADY_UUID;
            case "clearkey": return CLEARKEY_UUID;
            default:
                try { return UUID.fromString(drmScheme); } catch (RuntimeException e) { return null; }
        }
    }
}
