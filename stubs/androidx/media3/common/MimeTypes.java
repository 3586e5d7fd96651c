// Stand-in for androidx.media3 (a player/renderer is not rebuilt): MIME type names at media3's values.
package androidx.media3.common;

import java.util.Locale;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";
    public static final String VIDEO_AV1 = "video/av01";
    public static final String VIDEO_DOLBY_VISION = "video/dolby-vision";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String AUDIO_E_AC3 = "audio/eac3";
    public static final String AUDIO_E_AC3_JOC = "audio/eac3-joc";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String APPLICATION_SS = "application/vnd.ms-sstr+xml";

    /** Track type of a sample MIME type: audio, video, text, or unknown. */
    public static int getTrackType(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) return C.TRACK_TYPE_UNKNOWN;
        String mime = mimeType.toLowerCase(Locale.ROOT);
        if (mime.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
        if (mime.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
        if (mime.startsWith("text/") || mime.equals("application/x-subrip") || mime.equals("application/ttml+xml")
                || mime.equals("application/x-quicktime-tx3g") || mime.equals("application/x-mp4-vtt")
                || mime.equals("application/x-rawcc") || mime.equals("application/vobsub")
                || mime.equals("application/pgs") || mime.equals("application/dvbsubs")
                || mime.equals("application/cea-608") || mime.equals("application/cea-708")
                || mime.equals("application/x-mp4-cea-608") || mime.equals("application/x-media3-cues"))
            return C.TRACK_TYPE_TEXT;
        // media3 maps image/ types to TRACK_TYPE_IMAGE and metadata types such as application/id3
        // to TRACK_TYPE_METADATA; this stub returns unknown for them.
        return C.TRACK_TYPE_UNKNOWN;
    }
}
