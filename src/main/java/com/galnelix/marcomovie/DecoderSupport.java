/*
 * Reports which packaged extension decoders loaded and builds user-facing status text from that
 * report. configure sets the VP9 native library name once; both the renderer factory and the
 * capability check call it, so the name is set before VpxLibrary is queried. The text is built
 * from the JSON capability object, whose missing keys read as false or empty.
 */
package com.galnelix.marcomovie;

import androidx.media3.common.C;
import androidx.media3.decoder.av1.Gav1Library;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.decoder.vp9.VpxLibrary;

import org.json.JSONObject;

/** 检测随 APK 打包的扩展解码器，并生成面向用户的说明。 */
final class DecoderSupport {
    private static boolean configured;

    /** 设置应用打包的 VP9 原生库名。 */
    static synchronized void configure() {
        // The synchronized flag makes repeated calls from several threads cheap and sets the
        // library name only once.
        if (configured) {
            return;
        }
        VpxLibrary.setLibraries(C.CRYPTO_TYPE_NONE, "vpxV2JNI");
        configured = true;
    }

    /** 返回随 APK 打包的 AV1/VP9 解码器及 FFmpeg 音频解码器的整体状态。 */
    static JSONObject capabilities() {
        configure();
        JSONObject result = new JSONObject();
        try {
            result.put("ffmpeg", FfmpegLibrary.isAvailable());
            result.put("ffmpeg_version", String.valueOf(FfmpegLibrary.getVersion()));
            result.put("av1", Gav1Library.isAvailable());
            result.put("vp9", VpxLibrary.isAvailable());
            result.put("vpx_version", String.valueOf(VpxLibrary.getVersion()));
            JSONObject audio = new JSONObject();
            for (String mime : new String[]{"audio/ac3", "audio/eac3", "audio/vnd.dts",
                    "audio/vnd.dts.hd", "audio/true-hd", "audio/flac", "audio/opus",
                    "audio/alac", "audio/mp4a-latm"}) {
                audio.put(mime, FfmpegLibrary.supportsFormat(mime));
            }
            result.put("audio", audio);
        } catch (LinkageError | Exception e) {
            try {
                result.put("error", e.getClass().getSimpleName());
            } catch (Exception ignored) { }
        }
        return result;
    }

    /** 生成面向用户的状态文字。 */
    static String description() { return description(true); }

    /**
     * optBoolean returns false for a missing key, so after a load error each extension reads as
     * not loaded. isTv changes only the scenario phrase.
     */
    static String description(boolean isTv) {
        JSONObject c = capabilities();
        String scenario = isTv ? "电视解码能力" : "设备硬件解码能力";
        return "FFmpeg 音频扩展：" + (c.optBoolean("ffmpeg") ? "已就绪 · " + c.optString("ffmpeg_version") : "未能加载")
                + "\nAV1 视频软解码：" + (c.optBoolean("av1") ? "已就绪" : "未能加载")
                + "\nVP9 视频软解码：" + (c.optBoolean("vp9") ? "已就绪 · " + c.optString("vpx_version") : "未能加载")
                + "\n\n默认优先使用" + scenario + "。扩展用于补充兼容性；高分辨率软解码可能较慢。"
                + "H.264、H.265 仍使用设备提供的解码器。系统播放器不使用这些扩展。";
    }
}
