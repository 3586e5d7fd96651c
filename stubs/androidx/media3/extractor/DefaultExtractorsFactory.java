// Stand-in for androidx.media3 (a player/renderer is not rebuilt): media3's extractor order, with the type named by the response or URI first.
package androidx.media3.extractor;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    /** File types in media3's default order; MP4 contributes two extractors. */
    private static final String[] ORDER = {"flv", "flac", "wav", "mp4", "amr", "ps", "ogg", "ts", "matroska", "adts", "ac3", "ac4", "mp3", "avi"};

    private boolean constantBitrateSeekingEnabled;
    private int tsExtractorFlags;
    private int tsExtractorTimestampSearchBytes = 600 * 188;

    /**
     * These settings are stored but reach no extractor here, unlike media3, where they configure
     * constant-bitrate seeking and the TS extractor.
     */
    public synchronized DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean enabled) {
        constantBitrateSeekingEnabled = enabled; return this; }
    public synchronized DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        tsExtractorFlags = flags; return this; }
    public synchronized DefaultExtractorsFactory setTsExtractorTimestampSearchBytes(int bytes) {
        tsExtractorTimestampSearchBytes = bytes; return this; }

    @Override public synchronized Extractor[] createExtractors() {
        return createExtractors(Uri.EMPTY, null);
    }

    @Override public synchronized Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        List<Extractor> extractors = new ArrayList<>();
        String fromHeaders = fileTypeFromHeaders(responseHeaders);
        String fromUri = fileTypeFromUri(uri);
        if (fromHeaders != null) add(fromHeaders, extractors);
        if (fromUri != null && !fromUri.equals(fromHeaders)) add(fromUri, extractors);
        for (String type : ORDER) if (!type.equals(fromHeaders) && !type.equals(fromUri)) add(type, extractors);
        return extractors.toArray(new Extractor[0]);
    }

    private static void add(String type, List<Extractor> out) {
        switch (type) {
            case "flv": out.add(new FlvExtractor()); break;
            case "flac": out.add(new FlacExtractor()); break;
            case "wav": out.add(new WavExtractor()); break;
            case "mp4": out.add(new FragmentedMp4Extractor()); out.add(new Mp4Extractor()); break;
            case "amr": out.add(new AmrExtractor()); break;
            case "ps": out.add(new PsExtractor()); break;
            case "ogg": out.add(new OggExtractor()); break;
            case "ts": out.add(new TsExtractor()); break;
            case "matroska": out.add(new MatroskaExtractor()); break;
            case "adts": out.add(new AdtsExtractor()); break;
            case "ac3": out.add(new Ac3Extractor()); break;
            case "ac4": out.add(new Ac4Extractor()); break;
            case "mp3": out.add(new Mp3Extractor()); break;
            case "avi": out.add(new AviExtractor()); break;
            default: break;
        }
    }

    private static String fileTypeFromHeaders(Map<String, List<String>> headers) {
        if (headers == null) return null;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Content-Type") || e.getValue() == null || e.getValue().isEmpty()) continue;
            String mime = e.getValue().get(0).toLowerCase(Locale.ROOT);
            int semicolon = mime.indexOf(';');
            if (semicolon >= 0) mime = mime.substring(0, semicolon);
            switch (mime.trim()) {
                case "audio/ac3": case "audio/eac3": return "ac3";
                case "audio/ac4": return "ac4";
                case "audio/amr": case "audio/3gpp": case "audio/amr-wb": return "amr";
                case "audio/flac": return "flac";
                case "video/x-flv": return "flv";
                case "video/x-matroska": case "audio/x-matroska": case "video/webm": case "audio/webm": return "matroska";
                case "audio/mpeg": return "mp3";
                case "video/mp4": case "audio/mp4": case "application/mp4": return "mp4";
                case "audio/ogg": case "audio/opus": return "ogg";
                case "video/mp2p": return "ps";
                case "video/mp2t": return "ts";
                case "audio/wav": case "audio/x-wav": return "wav";
                case "video/x-msvideo": return "avi";
                default: return null;
            }
        }
        return null;
    }

    private static String fileTypeFromUri(Uri uri) {
        String segment = uri == null ? null : uri.getLastPathSegment();
        if (segment == null) return null;
        String name = segment.toLowerCase(Locale.ROOT);
        if (name.endsWith(".ac3") || name.endsWith(".ec3")) return "ac3";
        if (name.endsWith(".ac4")) return "ac4";
        if (name.endsWith(".adts") || name.endsWith(".aac")) return "adts";
        if (name.endsWith(".amr")) return "amr";
        if (name.endsWith(".flac")) return "flac";
        if (name.endsWith(".flv")) return "flv";
        if (name.startsWith(".mk", name.length() - 4) || name.endsWith(".webm")) return "matroska";
        if (name.endsWith(".mp3")) return "mp3";
        if (name.endsWith(".mp4") || name.startsWith(".m4", name.length() - 4) || name.startsWith(".mp4", name.length() - 5)
                || name.startsWith(".cmf", name.length() - 5)) return "mp4";
        if (name.startsWith(".og", name.length() - 4) || name.endsWith(".opus")) return "ogg";
        if (name.endsWith(".ps") || name.endsWith(".mpeg") || name.endsWith(".mpg") || name.endsWith(".m2p")) return "ps";
        if (name.endsWith(".ts") || name.startsWith(".ts", name.length() - 4)) return "ts";
        if (name.endsWith(".wav") || name.endsWith(".wave")) return "wav";
        if (name.endsWith(".avi")) return "avi";
        return null;
    }

    /**
     * These extractors have empty bodies and read nothing, unlike media3's.
     */
    private static final class FlvExtractor implements Extractor {}
    private static final class FlacExtractor implements Extractor {}
    private static final class WavExtractor implements Extractor {}
    private static final class FragmentedMp4Extractor implements Extractor {}
    private static final class Mp4Extractor implements Extractor {}
    private static final class AmrExtractor implements Extractor {}
    private static final class PsExtractor implements Extractor {}
    private static final class OggExtractor implements Extractor {}
    private static final class TsExtractor implements Extractor {}
    private static final class MatroskaExtractor implements Extractor {}
    private static final class AdtsExtractor implements Extractor {}
    private static final class Ac3Extractor implements Extractor {}
    private static final class Ac4Extractor implements Extractor {}
    private static final class Mp3Extractor implements Extractor {}
    private static final class AviExtractor implements Extractor {}
}
