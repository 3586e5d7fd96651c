/*
 * Builds Media3 renderers whose video decoder choice depends on a playback mode: mode 1 turns
 * video extension decoders off, mode 2 prefers them and keeps the selector's decoder order, and
 * other modes move hardware decoders ahead of software ones. Static helpers read the Dolby Vision
 * profile and compatibility id from the codecs string or from configuration records, check whether
 * a hardware DV decoder exists, and rewrite DV formats into an H.264, H.265 or AV1 base-layer
 * format with filled-in color info. An anonymous video renderer calls these helpers in its support
 * check, decoder listing, input-format handling and codec configuration, and it replaces the
 * default video renderer in the list the parent builds.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按播放模式建立解码器优先级：
 * 1. 硬件解码器排在软件解码器之前（模式 2 除外）；
 * 2. 没有可用的 Dolby Vision 硬解时，Dolby Vision 片源改用基础层格式；
 * 3. 按片源与显示能力补充 MediaFormat 的色彩参数。
 */
final class DecoderRenderersFactory extends DefaultRenderersFactory {
    /**
     * Matches a DV codec tag and captures its profile digits, with an optional leading zero:
     * "dvhe.05.06" yields 5 and "dvh1.08.01" yields 8; find() accepts the tag anywhere in the
     * codecs string.
     */
    private static final Pattern DV_CODEC_PROFILE_PATTERN =
            Pattern.compile("(?:dvhe|dvh1|dvav|dva1|dav1)\\.0?(\\d+)", Pattern.CASE_INSENSITIVE);
    private final Context appContext;
    /**
     * Playback mode. Values 1, 2 and 3 change behaviour here, and any other value gets the default
     * path.
     */
    private final int mode;

    DecoderRenderersFactory(Context context, int mode) {
        super(context);
        // 配置扩展解码器的原生库名。
        DecoderSupport.configure();
        appContext = context.getApplicationContext();
        this.mode = mode;
        setEnableDecoderFallback(true);
        // Sets the mode used by the parent's non-video renderers. Modes 2 and 3, or the stored
        // "software_audio" flag, prefer extension renderers; otherwise they are only enabled.
        // Video ignores this value because buildVideoRenderers passes its own.
        setExtensionRendererMode(this.mode == 2
                || this.mode == 3
                || context.getSharedPreferences("movie", Context.MODE_PRIVATE).getBoolean("software_audio", false)
                ? EXTENSION_RENDERER_MODE_PREFER
                : EXTENSION_RENDERER_MODE_ON);
    }

    /**
     * Counts a decoder as software if Media3 flags it softwareOnly or if its lower-cased name has
     * one of the listed prefixes or substrings. Null info counts as hardware, and a null name is
     * checked as an empty string, which matches nothing.
     */
    static boolean isSoftwareCodec(MediaCodecInfo info) {
        if (info == null) return false;
        if (info.softwareOnly) return true;
        String name = info.name == null ? "" : info.name.toLowerCase(Locale.ROOT);
        return name.startsWith("omx.google.")
                || name.startsWith("c2.android.")
                || name.contains("ffmpeg")
                || name.contains("libvpx")
                || name.contains("dav1d");
    }

    /**
     * Treats a byte array as a DV configuration record only if it is 4 to 64 bytes long and starts
     * with bytes 1 and 0. Other initialization data, such as parameter sets, is left alone.
     */
    private static boolean isDolbyVisionConfigRecord(byte[] data) {
        return data != null && data.length >= 4 && data.length <= 64
                && data[0] == 1 && data[1] == 0;
    }

    /**
     * Tries three sources in order: the codecs string, then the first configuration record, then
     * the MIME type. A DV MIME with no readable profile gives 0, so profile-5 checks return false
     * for it, and any other format with no DV data gives NO_VALUE.
     */
    static int extractDolbyVisionProfile(Format format) {
        if (format == null) return Format.NO_VALUE;
        if (format.codecs != null && !format.codecs.isEmpty()) {
            Matcher matcher = DV_CODEC_PROFILE_PATTERN.matcher(format.codecs);
            if (matcher.find()) {
                try {
                    // The capture is all digits, but a value too large for an int would make
                    // parseInt throw; then the code falls through to the initialization data.
                    return Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) { }
            }
        }
        if (format.initializationData != null) {
            for (byte[] data : format.initializationData) {
                if (isDolbyVisionConfigRecord(data)) {
                    // The profile is the top seven bits of the third byte: 0x0B (00001011) masked
                    // with 0xFE is 0x0A, and shifting right by one gives 5.
                    return (data[2] & 0xFE) >> 1;
                }
            }
        }
        return MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType) ? 0 : Format.NO_VALUE;
    }

    /**
     * Reads the compatibility id only from a configuration record that is at least 5 bytes long.
     * The codecs string is not consulted, so a format that has only a codecs tag gives NO_VALUE.
     */
    static int extractDolbyVisionCompatibilityId(Format format) {
        if (format == null || format.initializationData == null) return Format.NO_VALUE;
        for (byte[] data : format.initializationData) {
            if (isDolbyVisionConfigRecord(data) && data.length >= 5) {
                // High nibble of the fifth byte, for example 0x40 gives 4 and 0x10 gives 1.
                return (data[4] & 0xF0) >> 4;
            }
        }
        return Format.NO_VALUE;
    }

    static boolean isDolbyVisionProfile5(Format format) {
        return extractDolbyVisionProfile(format) == 5;
    }

    private static Format ensureDolbyVisionMime(Format format) {
        if (format == null || MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType)) return format;
        return format.buildUpon().setSampleMimeType(MimeTypes.VIDEO_DOLBY_VISION).build();
    }

    static boolean hasNativeDolbyVisionDecoder() {
        return hasNativeDolbyVisionDecoder(null);
    }

    /**
     * Lists DV decoders and skips any that are not hardware accelerated or that count as software.
     * For a null or non-profile-5 format, the first remaining decoder is enough. A profile-5
     * format also needs format support, no declared profile list, or a DvheStn profile entry. A
     * failed decoder query returns false.
     */
    static boolean hasNativeDolbyVisionDecoder(Format format) {
        try {
            Format dvFormat = format == null ? null : ensureDolbyVisionMime(format);
            // A null format keeps dvFormat null, so requireProfileSupport is false and
            // isFormatSupported is never called with null.
            boolean requireProfileSupport = dvFormat != null && isDolbyVisionProfile5(dvFormat);
            for (MediaCodecInfo info : MediaCodecUtil.getDecoderInfos(MimeTypes.VIDEO_DOLBY_VISION, false, false)) {
                if (!info.hardwareAccelerated || isSoftwareCodec(info)) continue;
                if (!requireProfileSupport) return true;
                try {
                    // If isFormatSupported throws, the code falls back to the declared profile
                    // list for the same decoder rather than skipping that decoder.
                    if (info.isFormatSupported(dvFormat)) return true;
                } catch (Throwable ignored) { }
                android.media.MediaCodecInfo.CodecProfileLevel[] levels = info.getProfileLevels();
                // 未声明 profile 列表时视为支持。
                if (levels == null || levels.length == 0) return true;
                for (android.media.MediaCodecInfo.CodecProfileLevel level : levels) {
                    if (level != null && level.profile
                            == android.media.MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheStn) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Fills only the missing fields of the base-layer color info. Defaults are BT.2020, ST 2084
     * and limited range. Profile 4 or compatibility id 2 gives BT.709 with SDR, and id 4 gives
     * BT.2020 with HLG. For example, with colorSpace BT.709 already set, transfer missing and id
     * 4, the result keeps BT.709, uses HLG and uses limited range.
     */
    static ColorInfo normalizeBaseLayerColorInfo(@Nullable ColorInfo colorInfo,
                                                int dolbyVisionProfile,
                                                int compatibilityId) {
        int colorSpace = C.COLOR_SPACE_BT2020;
        int colorTransfer = C.COLOR_TRANSFER_ST2084;
        int colorRange = C.COLOR_RANGE_LIMITED;
        // Profile 4 is checked before the compatibility id, so it wins even when the id is 4.
        if (dolbyVisionProfile == 4) {
            colorSpace = C.COLOR_SPACE_BT709;
            colorTransfer = C.COLOR_TRANSFER_SDR;
        } else if (compatibilityId == 2) {
            colorSpace = C.COLOR_SPACE_BT709;
            colorTransfer = C.COLOR_TRANSFER_SDR;
        } else if (compatibilityId == 4) {
            colorSpace = C.COLOR_SPACE_BT2020;
            colorTransfer = C.COLOR_TRANSFER_HLG;
        }

        if (colorInfo == null) {
            return new ColorInfo.Builder()
                    .setColorSpace(colorSpace)
                    .setColorRange(colorRange)
                    .setColorTransfer(colorTransfer)
                    .build();
        }

        boolean spaceMissing = colorInfo.colorSpace == Format.NO_VALUE;
        boolean transferMissing = colorInfo.colorTransfer == Format.NO_VALUE;
        boolean rangeMissing = colorInfo.colorRange == Format.NO_VALUE;
        // When all three fields are already set, the same instance is returned without rebuilding.
        if (!spaceMissing && !transferMissing && !rangeMissing) return colorInfo;

        ColorInfo.Builder builder = colorInfo.buildUpon();
        return builder
                .setColorSpace(spaceMissing ? colorSpace : colorInfo.colorSpace)
                .setColorRange(rangeMissing ? colorRange : colorInfo.colorRange)
                .setColorTransfer(transferMissing ? colorTransfer : colorInfo.colorTransfer)
                .build();
    }

    /**
     * Profile-5 streams stay DV because they have no decodable base layer, and non-DV formats pass
     * through unchanged. Any other DV format gets a base MIME from its codecs prefix, has its DV
     * configuration records removed, loses its codecs string, and gets normalized color info.
     */
    static Format toBaseLayerFormat(@Nullable Format format) {
        if (format == null) return null;
        if (isDolbyVisionProfile5(format)) return ensureDolbyVisionMime(format);
        if (!MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType)) {
            return format;
        }

        String codecs = format.codecs == null ? "" : format.codecs.toLowerCase(Locale.ROOT);
        String baseMime;
        // The prefix chooses the base codec: "dav1" gives AV1, "dvav", "dva1" or "avc" give H.264,
        // and anything else, including a missing codecs string, gives H.265. For example,
        // "dvav.09.05" becomes H.264.
        if (codecs.startsWith("dav1")) {
            baseMime = MimeTypes.VIDEO_AV1;
        } else if (codecs.startsWith("dvav") || codecs.startsWith("dva1") || codecs.startsWith("avc")) {
            baseMime = MimeTypes.VIDEO_H264;
        } else {
            baseMime = MimeTypes.VIDEO_H265;
        }

        List<byte[]> baseInit = format.initializationData;
        if (baseInit != null && !baseInit.isEmpty()) {
            List<byte[]> filtered = new ArrayList<>(baseInit.size());
            for (byte[] data : baseInit) {
                if (!isDolbyVisionConfigRecord(data)) filtered.add(data);
            }
            // If every entry looked like a DV record, no filtered list is kept. For H.265 with
            // more than one entry, only the first entry is kept; otherwise the original list stays
            // unchanged.
            if (!filtered.isEmpty()) {
                baseInit = filtered;
            } else if (baseInit.size() > 1 && MimeTypes.VIDEO_H265.equals(baseMime)) {
                baseInit = Collections.singletonList(baseInit.get(0));
            }
        }

        int dvProfile = extractDolbyVisionProfile(format);
        int dvCompatibilityId = extractDolbyVisionCompatibilityId(format);
        ColorInfo baseColorInfo = normalizeBaseLayerColorInfo(
                format.colorInfo, dvProfile, dvCompatibilityId);

        // The codecs string is cleared so the DV tag is not paired with the base-layer MIME. A
        // null initialization list becomes an empty list.
        return format.buildUpon()
                .setSampleMimeType(baseMime)
                .setCodecs(null)
                .setColorInfo(baseColorInfo)
                .setInitializationData(baseInit == null ? Collections.emptyList() : baseInit)
                .build();
    }

    /**
     * Returns a DV format unchanged only when a hardware DV decoder can take it; otherwise it
     * returns the base-layer form. Profile-5 and non-DV formats follow the same early returns as
     * toBaseLayerFormat.
     */
    static Format fallbackVideoFormat(@Nullable Format format) {
        if (format == null) return null;
        if (isDolbyVisionProfile5(format)) return ensureDolbyVisionMime(format);
        if (!MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType)) {
            return format;
        }
        // 有硬解 DV 时保留原格式；否则改用基础层格式。
        return hasNativeDolbyVisionDecoder(format) ? format : toBaseLayerFormat(format);
    }

    /**
     * Splits the list into hardware and software decoders while keeping order within each group,
     * then puts all hardware decoders first: [sw A, hw B, sw C] becomes [B, A, C]. If the list is
     * null, has one entry, or holds only one kind, the input list itself is returned.
     */
    static List<MediaCodecInfo> prioritizeHardwareDecoders(@Nullable List<MediaCodecInfo> decoders) {
        if (decoders == null || decoders.size() <= 1) return decoders;
        List<MediaCodecInfo> hardware = new ArrayList<>(decoders.size());
        List<MediaCodecInfo> software = new ArrayList<>();
        for (MediaCodecInfo info : decoders) {
            if (isSoftwareCodec(info)) {
                software.add(info);
            } else {
                hardware.add(info);
            }
        }
        if (hardware.isEmpty() || software.isEmpty()) return decoders;
        hardware.addAll(software);
        return hardware;
    }

    /**
     * Appends source decoders whose name is not already in destination, keeping the source order
     * and skipping null entries. Names are compared by equals on the destination entry's name, so
     * destination names must be non-null.
     */
    private static void appendUnique(List<MediaCodecInfo> destination,
                                     @Nullable List<MediaCodecInfo> source) {
        if (source == null) return;
        for (MediaCodecInfo candidate : source) {
            if (candidate == null) continue;
            boolean exists = false;
            for (MediaCodecInfo existing : destination) {
                if (existing.name.equals(candidate.name)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) destination.add(candidate);
        }
    }

    /**
     * Passes the parent a video extension mode based only on the playback mode, then swaps the
     * first MediaCodecVideoRenderer it built for the renderer defined below. Extension video
     * renderers the parent added stay in their positions.
     */
    @Override
    protected void buildVideoRenderers(Context context,
                                       int extensionRendererMode,
                                       MediaCodecSelector mediaCodecSelector,
                                       boolean enableDecoderFallback,
                                       Handler eventHandler,
                                       VideoRendererEventListener eventListener,
                                       long allowedVideoJoiningTimeMs,
                                       ArrayList<Renderer> out) {
        // 视频扩展渲染器的启用方式只由播放模式决定。
        int videoExtensionMode = mode == 1
                ? EXTENSION_RENDERER_MODE_OFF
                : (mode == 2 ? EXTENSION_RENDERER_MODE_PREFER : EXTENSION_RENDERER_MODE_ON);
        super.buildVideoRenderers(context, videoExtensionMode, mediaCodecSelector, enableDecoderFallback,
                eventHandler, eventListener, allowedVideoJoiningTimeMs, out);

        // Overrides support checks, decoder lookup, reuse, configuration and input-format handling
        // so that every step sees either the DV format or its base-layer form under the same
        // rules.
        MediaCodecVideoRenderer orderAware = new MediaCodecVideoRenderer(
                context, getCodecAdapterFactory(), mediaCodecSelector,
                allowedVideoJoiningTimeMs, enableDecoderFallback, eventHandler,
                eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY) {
            @Override
            protected int supportsFormat(MediaCodecSelector selector, Format format)
                    throws MediaCodecUtil.DecoderQueryException {
                // Profile 5 has no base layer to fall back to. Outside mode 2 it is checked only
                // as DV when a hardware DV decoder exists; otherwise it is reported as an
                // unsupported subtype, which disables this renderer for that track.
                if (format != null && isDolbyVisionProfile5(format)) {
                    Format dvFormat = ensureDolbyVisionMime(format);
                    if (mode != 2 && hasNativeDolbyVisionDecoder(dvFormat)) {
                        return super.supportsFormat(selector, dvFormat);
                    }
                    return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
                }
                // For other DV streams, the DV form is tried first when a hardware DV decoder may
                // be used. In mode 2, or without such a decoder, only the base-layer form is
                // checked.
                if (format != null && MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType)) {
                    if (mode != 2 && hasNativeDolbyVisionDecoder(format)) {
                        int dvSupport = super.supportsFormat(selector, format);
                        int dvSupportLevel = dvSupport & RendererCapabilities.FORMAT_SUPPORT_MASK;
                        // DV 格式已完全支持时直接使用。
                        if (dvSupportLevel >= C.FORMAT_HANDLED) return dvSupport;
                        // 否则取 DV 与基础层中支持等级更高的一方。
                        int baseSupport = super.supportsFormat(selector, toBaseLayerFormat(format));
                        // Only the support-level bits are compared; the full flag word of the
                        // winner is returned, and a tie keeps the DV result.
                        return (baseSupport & RendererCapabilities.FORMAT_SUPPORT_MASK) > dvSupportLevel
                                ? baseSupport : dvSupport;
                    }
                    return super.supportsFormat(selector, toBaseLayerFormat(format));
                }
                return super.supportsFormat(selector, format);
            }

            @Override
            protected List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector selector, Format format,
                                                           boolean requiresSecureDecoder)
                    throws MediaCodecUtil.DecoderQueryException {
                // For profile 5, the list is limited to hardware decoders whose MIME is DV. An
                // empty list means no decoder can be used for this track.
                if (format != null && isDolbyVisionProfile5(format)) {
                    Format dvFormat = ensureDolbyVisionMime(format);
                    if (mode != 2 && hasNativeDolbyVisionDecoder(dvFormat)) {
                        List<MediaCodecInfo> dvDecoders = new ArrayList<>();
                        for (MediaCodecInfo info : super.getDecoderInfos(selector, dvFormat, requiresSecureDecoder)) {
                            if (MimeTypes.VIDEO_DOLBY_VISION.equals(info.mimeType) && !isSoftwareCodec(info)) {
                                dvDecoders.add(info);
                            }
                        }
                        return dvDecoders;
                    }
                    // 没有可用的 DV 硬解时不提供其他解码器。
                    return Collections.emptyList();
                }
                // DV decoders, if allowed, come first, and base-layer decoders are added after
                // them without duplicates. Query errors on either side are swallowed, so one
                // failing query still leaves the other's results.
                if (format != null && MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType)) {
                    List<MediaCodecInfo> decoders = new ArrayList<>();
                    if (mode != 2 && hasNativeDolbyVisionDecoder(format)) {
                        try {
                            for (MediaCodecInfo info : super.getDecoderInfos(selector, format, requiresSecureDecoder)) {
                                if (MimeTypes.VIDEO_DOLBY_VISION.equals(info.mimeType)) decoders.add(info);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    try {
                        // 追加基础层格式的解码器作为候选。
                        appendUnique(decoders, super.getDecoderInfos(selector,
                                toBaseLayerFormat(format), requiresSecureDecoder));
                    } catch (Throwable ignored) {
                    }
                    // If both queries gave nothing, control falls through to the generic path
                    // below, which uses fallbackVideoFormat and does not catch query errors.
                    if (!decoders.isEmpty()) {
                        return mode == 2
                                ? decoders : prioritizeHardwareDecoders(decoders);
                    }
                }

                Format fallbackFormat = fallbackVideoFormat(format);
                List<MediaCodecInfo> decoders = new ArrayList<>(super.getDecoderInfos(
                        selector, fallbackFormat, requiresSecureDecoder));
                // For H.264 or H.265 with a codecs string, decoders matching the same MIME without
                // that string are appended. This adds decoders that a profile or level in the
                // string had filtered out, while the exact matches stay first. Mode 2 skips this
                // step.
                if (mode != 2 && fallbackFormat != null && fallbackFormat.codecs != null
                        && (MimeTypes.VIDEO_H265.equals(fallbackFormat.sampleMimeType)
                        || MimeTypes.VIDEO_H264.equals(fallbackFormat.sampleMimeType))) {
                    try {
                        Format genericFormat = fallbackFormat.buildUpon().setCodecs(null).build();
                        appendUnique(decoders, super.getDecoderInfos(selector, genericFormat, requiresSecureDecoder));
                    } catch (Throwable ignored) { }
                }
                return mode == 2
                        ? decoders : prioritizeHardwareDecoders(decoders);
            }

            @Override
            protected DecoderReuseEvaluation canReuseCodec(MediaCodecInfo codecInfo,
                                                          Format oldFormat,
                                                          Format newFormat) {
                // Only a NO verdict is changed. Every other reuse result from the parent passes
                // through unchanged.
                DecoderReuseEvaluation evaluation = super.canReuseCodec(codecInfo, oldFormat, newFormat);
                if (evaluation.result == DecoderReuseEvaluation.REUSE_RESULT_NO
                        && (evaluation.discardReasons & ~0x800) == 0
                        && oldFormat.colorInfo != null
                        && newFormat.colorInfo != null
                        && ColorInfo.isTransferHdr(newFormat.colorInfo)
                        && oldFormat.colorInfo.colorSpace == newFormat.colorInfo.colorSpace
                        && oldFormat.colorInfo.colorTransfer == newFormat.colorInfo.colorTransfer) {
                    // 仅剩 0x800 丢弃原因且 HDR 色彩空间与传递函数不变时，直接复用解码器。
                    return new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat,
                            DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION, 0);
                }
                return evaluation;
            }

            @Override
            protected MediaCodecAdapter.Configuration getMediaCodecConfiguration(
                    MediaCodecInfo codecInfo, Format format, MediaCrypto crypto,
                    float codecOperatingRate) {
                // A decoder whose MIME is not DV gets the base-layer form, so a DV stream sent to
                // an HEVC, AVC or AV1 decoder is configured with that codec's MIME, initialization
                // data and color info.
                Format renderFormat = (codecInfo != null
                        && !MimeTypes.VIDEO_DOLBY_VISION.equals(codecInfo.mimeType))
                        ? toBaseLayerFormat(format) : format;
                MediaCodecAdapter.Configuration configuration = super.getMediaCodecConfiguration(
                        codecInfo, renderFormat, crypto, codecOperatingRate);
                MediaFormat mediaFormat = configuration.mediaFormat;
                // The color keys below are set only on API 24 and above; on older APIs the
                // parent's configuration is returned unchanged.
                if (mediaFormat == null || Build.VERSION.SDK_INT < 24) return configuration;

                boolean hdr = renderFormat != null && ColorInfo.isTransferHdr(renderFormat.colorInfo);
                if (!hdr && renderFormat != null && MimeTypes.VIDEO_H265.equals(renderFormat.sampleMimeType)) {
                    // Missing color keys on SDR H.265 are filled using size: 1920x1080 meets the
                    // threshold and gets BT.709, while 720x576 does not and gets BT.601 PAL.
                    // Transfer and range default to SDR video and limited range. Keys the parent
                    // already set are kept.
                    boolean hd = renderFormat.width >= 1280 || renderFormat.height >= 720;
                    if (!mediaFormat.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_STANDARD,
                                hd ? MediaFormat.COLOR_STANDARD_BT709 : MediaFormat.COLOR_STANDARD_BT601_PAL);
                    }
                    if (!mediaFormat.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
                    }
                    if (!mediaFormat.containsKey(MediaFormat.KEY_COLOR_RANGE)) {
                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
                    }
                }

                // A software decoder always gets the flexible YUV420 request. The
                // display-dependent SDR request in the other branch applies only to non-software
                // decoders, and KEY_COLOR_TRANSFER_REQUEST is used only on API 31 and above.
                if (codecInfo != null && isSoftwareCodec(codecInfo)) {
                    // 软解请求灵活 YUV420 输出格式。
                    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    // HDR 片源请求解码器输出 SDR。
                    if (hdr && Build.VERSION.SDK_INT >= 31) {
                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_TRANSFER_REQUEST,
                                MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
                    }
                } else if (hdr && Build.VERSION.SDK_INT >= 31
                        && !VideoOutput.displaySupportsHdr(appContext)) {
                    // 显示设备不支持 HDR 时请求硬件解码器输出 SDR。
                    mediaFormat.setInteger(MediaFormat.KEY_COLOR_TRANSFER_REQUEST,
                            MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
                }
                return configuration;
            }

            @Override
            protected DecoderReuseEvaluation onInputFormatChanged(FormatHolder formatHolder)
                    throws ExoPlaybackException {
                if (formatHolder != null && formatHolder.format != null) {
                    // Rewrites the incoming format before the parent reads it, so the input format
                    // matches the form that getDecoderInfos and getMediaCodecConfiguration choose.
                    // Profile 5 is only forced to the DV MIME.
                    if (isDolbyVisionProfile5(formatHolder.format)) {
                        formatHolder.format = ensureDolbyVisionMime(formatHolder.format);
                    } else if (mode == 2
                            || !hasNativeDolbyVisionDecoder(formatHolder.format)) {
                        // 不使用 DV 硬解时改用基础层格式；非 DV 格式原样返回。
                        formatHolder.format = toBaseLayerFormat(formatHolder.format);
                    }
                }
                return super.onInputFormatChanged(formatHolder);
            }
        };
        // Replaces only the first MediaCodecVideoRenderer. If the parent built none, the custom
        // renderer is not added.
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) instanceof MediaCodecVideoRenderer) {
                out.set(i, orderAware);
                break;
            }
        }
    }
}
