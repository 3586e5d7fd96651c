// Stand-in for androidx.media3 (a player/renderer is not rebuilt): the decisions of a MediaCodec video renderer; it decodes nothing.
package androidx.media3.exoplayer.video;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MediaCodecVideoRenderer implements Renderer {
    private static final int DISCARD_REASON_MIME_TYPE_CHANGED = 1 << 3;
    private static final int DISCARD_REASON_INITIALIZATION_DATA_CHANGED = 1 << 5;
    private static final int DISCARD_REASON_VIDEO_COLOR_INFO_CHANGED = 1 << 11;

    private Format inputFormat;

    public MediaCodecVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
                                   MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs,
                                   boolean enableDecoderFallback, Handler eventHandler,
                                   VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        // Nothing is decoded, so the codec factory, timing and event arguments are not kept.
    }

    /** Handled when the first listed decoder supports the format, exceeded when only others are listed. */
    protected int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format) throws MediaCodecUtil.DecoderQueryException {
        if (MimeTypes.getTrackType(format.sampleMimeType) != C.TRACK_TYPE_VIDEO)
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        List<MediaCodecInfo> decoders = getDecoderInfos(mediaCodecSelector, format, false);
        if (decoders.isEmpty()) return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
        // Only the format support level is returned, unlike media3, which also packs adaptive,
        // tunnelling and hardware-acceleration support and weighs secure needs and the other
        // listed decoders.
        return RendererCapabilities.create(decoders.get(0).isFormatSupported(format) ? C.FORMAT_HANDLED : C.FORMAT_EXCEEDS_CAPABILITIES);
    }

    protected List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format,
                                                   boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
        if (format == null || format.sampleMimeType == null) return Collections.emptyList();
        // Tunnelling is always passed as false here, unlike media3, which passes whether the
        // renderer is tunnelling.
        return mediaCodecSelector.getDecoderInfos(format.sampleMimeType, requiresSecureDecoder, false);
    }

    protected DecoderReuseEvaluation canReuseCodec(MediaCodecInfo codecInfo, Format oldFormat, Format newFormat) {
        int discardReasons = 0;
        if (!Objects.equals(oldFormat.sampleMimeType, newFormat.sampleMimeType)) discardReasons |= DISCARD_REASON_MIME_TYPE_CHANGED;
        if (!Objects.equals(oldFormat.colorInfo, newFormat.colorInfo)) discardReasons |= DISCARD_REASON_VIDEO_COLOR_INFO_CHANGED;
        if (discardReasons != 0)
            return new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat, DecoderReuseEvaluation.REUSE_RESULT_NO, discardReasons);
        // A size change is never a reason to discard here, unlike media3, which also checks the
        // new resolution against adaptive support and the codec's maximum size and input size.
        boolean sameInitData = oldFormat.initializationData.size() == newFormat.initializationData.size();
        for (int i = 0; sameInitData && i < oldFormat.initializationData.size(); i++)
            sameInitData = java.util.Arrays.equals(oldFormat.initializationData.get(i), newFormat.initializationData.get(i));
        return new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat, sameInitData
                ? DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION
                : DecoderReuseEvaluation.REUSE_RESULT_YES_WITH_RECONFIGURATION, 0);
    }

    /** MediaFormat with the format's size, frame rate, codec-specific data and known colour keys. */
    protected MediaCodecAdapter.Configuration getMediaCodecConfiguration(MediaCodecInfo codecInfo, Format format,
                                                                         MediaCrypto crypto, float codecOperatingRate) {
        String mime = codecInfo != null && codecInfo.codecMimeType != null ? codecInfo.codecMimeType : format.sampleMimeType;
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, Math.max(format.width, 0), Math.max(format.height, 0));
        if (format.frameRate != Format.NO_VALUE) mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, format.frameRate);
        for (int i = 0; i < format.initializationData.size(); i++)
            mediaFormat.setByteBuffer("csd-" + i, ByteBuffer.wrap(format.initializationData.get(i)));
        ColorInfo color = format.colorInfo;
        if (color != null) {
            if (color.colorTransfer != Format.NO_VALUE) mediaFormat.setInteger(MediaFormat.KEY_COLOR_TRANSFER, color.colorTransfer);
            if (color.colorSpace != Format.NO_VALUE) mediaFormat.setInteger(MediaFormat.KEY_COLOR_STANDARD, color.colorSpace);
            if (color.colorRange != Format.NO_VALUE) mediaFormat.setInteger(MediaFormat.KEY_COLOR_RANGE, color.colorRange);
        }
        if (codecOperatingRate != -1f) mediaFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, codecOperatingRate);
        // No output surface is passed and no max-width, max-height or max-input-size keys are set,
        // unlike media3.
        return MediaCodecAdapter.Configuration.createForVideoDecoding(codecInfo, mediaFormat, format, null, crypto);
    }

    /** Records the new input format; no codec is open in the stand-in, so there is nothing to evaluate. */
    protected DecoderReuseEvaluation onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
        inputFormat = formatHolder.format;
        return null;
    }
}
