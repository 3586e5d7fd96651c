// Stand-in for androidx.media3 (a player/renderer is not rebuilt): lists the platform decoders for a MIME type.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaCodecUtil {
    private MediaCodecUtil() {}

    public static final class DecoderQueryException extends Exception {
        private DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    /** Platform decoders of the MIME type that meet the secure and tunnelling needs, in platform order. */
    public static synchronized List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
            throws DecoderQueryException {
        List<MediaCodecInfo> infos = new ArrayList<>();
        try {
            // Every call asks the platform again and lists ALL_CODECS, unlike media3, which caches
            // each query's result and lists only the regular codecs unless a secure or tunnelling
            // decoder is asked for.
            for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) continue;
                    CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                    boolean secureSupported = capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback);
                    boolean secureRequired = capabilities.isFeatureRequired(CodecCapabilities.FEATURE_SecurePlayback);
                    if (secure != secureSupported && (secure || secureRequired)) continue;
                    if (tunneling && !capabilities.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback)) continue;
                    boolean hardware = Build.VERSION.SDK_INT >= 29 ? info.isHardwareAccelerated() : !isSoftwareName(info.getName());
                    boolean softwareOnly = Build.VERSION.SDK_INT >= 29 ? info.isSoftwareOnly() : isSoftwareName(info.getName());
                    infos.add(MediaCodecInfo.newInstance(info.getName(), mimeType, type, capabilities, hardware, softwareOnly,
                            !softwareOnly, false, secure));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return Collections.unmodifiableList(infos);
    }

    private static boolean isSoftwareName(String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("omx.google.") || lower.startsWith("c2.android.") || lower.startsWith("c2.google.")
                || (!lower.startsWith("omx.") && !lower.startsWith("c2."));
    }
}
