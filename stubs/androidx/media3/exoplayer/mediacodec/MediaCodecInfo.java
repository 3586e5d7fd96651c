// Stand-in for androidx.media3 (a player/renderer is not rebuilt): facts about one platform decoder.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;

import androidx.media3.common.Format;

public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final String codecMimeType;
    public final CodecCapabilities capabilities;
    public final boolean hardwareAccelerated;
    public final boolean softwareOnly;

    private MediaCodecInfo(String name, String mimeType, String codecMimeType, CodecCapabilities capabilities,
                           boolean hardwareAccelerated, boolean softwareOnly) {
        this.name = name;
        this.mimeType = mimeType;
        this.codecMimeType = codecMimeType;
        this.capabilities = capabilities;
        this.hardwareAccelerated = hardwareAccelerated;
        this.softwareOnly = softwareOnly;
    }

    public static MediaCodecInfo newInstance(String name, String mimeType, String codecMimeType, CodecCapabilities capabilities,
                                             boolean hardwareAccelerated, boolean softwareOnly, boolean vendor,
                                             boolean forceDisableAdaptive, boolean forceSecure) {
        // Drops vendor, forceDisableAdaptive and forceSecure, which media3 keeps or uses for its
        // adaptive and secure support.
        return new MediaCodecInfo(name, mimeType, codecMimeType, capabilities, hardwareAccelerated, softwareOnly);
    }

    public CodecProfileLevel[] getProfileLevels() {
        return capabilities == null || capabilities.profileLevels == null ? new CodecProfileLevel[0] : capabilities.profileLevels;
    }

    /** The decoder handles the format's MIME type and, when the platform reports video capabilities, its size. */
    public boolean isFormatSupported(Format format) {
        if (format.sampleMimeType == null || !(format.sampleMimeType.equals(mimeType) || format.sampleMimeType.equals(codecMimeType)))
            return false;
        // No profile, level or audio checks are made, unlike media3.
        if (capabilities == null || format.width <= 0 || format.height <= 0) return true;
        android.media.MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
        return video == null || video.isSizeSupported(format.width, format.height);
    }
}
