/*
 * Turns one episode's detail JSON into a Cms.Episode that carries a play URL, an optional list of
 * qualities, request headers, subtitles and a danmaku URL. The episode method drives the flow:
 * extractPlayUrl reads the "url" field in several shapes and fills a qualities array.
 * stripInlineHeaders then lifts headers written after '|' or '@Name=' out of each URL. Header maps
 * are merged through put, which replaces an existing name whatever its case. Subtitles are
 * resolved against the play URL, and extractDanmakuUrl searches a fixed set of keys. The mime
 * helpers map type hints or file extensions to MIME strings.
 */
package com.galnelix.marcomovie;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every member is static.
 */
final class MediaOptions {
    /**
     * Builds a fresh episode from the listed entry (name, hop count, URL, headers) and the detail
     * object. The media JSON is re-parsed from object's text, so later puts leave the caller's
     * object unchanged.
     */
    static Cms.Episode episode(Cms.Site site, Cms.Episode listed, JSONObject object) throws Exception {
        Cms.Episode ep = new Cms.Episode();
        ep.name = listed.name; ep.media = new JSONObject(object.toString());
        if (listed.name != null && !listed.name.isEmpty()) ep.media.put("_episodeName", listed.name);
        // Carries the listed entry's hop count over, storing 0 when its value is not an integer.
        if (listed.media != null && listed.media.has("_lineHopCount")) ep.media.put("_lineHopCount", listed.media.optInt("_lineHopCount", 0));
        // extractPlayUrl fills qualities as a side effect and returns only the first usable URL.
        JSONArray qualities = new JSONArray(); ep.url = extractPlayUrl(object.opt("url"), qualities);
        // playUrl is used only when "url" gave nothing and playUrl passes the Cms.isMedia check.
        if (ep.url.isEmpty() && !object.optString("playUrl").isEmpty() && Cms.isMedia(object.optString("playUrl"))) ep.url = ProxyAddress.rewrite(object.optString("playUrl").trim());
        if (qualities.length() > 0) {
            for (int q=0;q<qualities.length();q++) {
                JSONObject quality=qualities.optJSONObject(q);
                if(quality!=null){
                    Map<String,String> headers=new LinkedHashMap<>();
                    // Each quality URL may carry its own inline headers. They are removed from the
                    // URL, and an empty stripped result leaves the stored URL as it was.
                    String url=stripInlineHeaders(quality.optString("url",""),headers);
                    if(!url.isEmpty()) quality.put("url",url);
                    if(!headers.isEmpty()){
                        JSONObject merged=quality.optJSONObject("headers");
                        if(merged==null) merged=new JSONObject();
                        // Headers from the URL overwrite entries in the quality's "headers" object
                        // that have exactly the same key.
                        for(Map.Entry<String,String> entry:headers.entrySet()) merged.put(entry.getKey(),entry.getValue());
                        quality.put("headers",merged);
                    }
                }
            }
            ep.media.put("qualities", qualities);
        }
        // Site headers are added first and the listed entry's are merged over them. Everything
        // added later goes through put, so the header object, the UA and Referer keys, and finally
        // the URL's inline headers win over both.
        ep.headers.putAll(Cms.inheritedHeaders(site.api, ep.url, site.headers));
        Cms.mergeHeaders(ep.headers, Cms.inheritedHeaders(listed.url, ep.url, listed.headers));
        Object h = object.opt("header");
        // A "header" string that is not valid JSON stays a String and is ignored by the instanceof
        // check below.
        if (h instanceof String) try { h = new JSONObject((String) h); } catch (JSONException ignored) { }
        if (h instanceof JSONObject) headers(ep.headers, (JSONObject) h);
        // Each alias replaces the one before it, so the last non-empty alias wins; with UA="a" and
        // ua="b", User-Agent ends up as "b".
        for (String name : new String[] {"User-Agent", "UA", "ua"}) if (!object.optString(name).isEmpty()) put(ep.headers, "User-Agent", object.optString(name));
        for (String name : new String[] {"Referer", "referer"}) if (!object.optString(name).isEmpty()) put(ep.headers, "Referer", object.optString(name));
        // The first key present with a non-null value wins, checked in this order: subtitles,
        // subs, subt, sub.
        Object subtitles = object.opt("subtitles");
        if (subtitles == null) subtitles = object.opt("subs");
        if (subtitles == null) subtitles = object.opt("subt");
        if (subtitles == null) subtitles = object.opt("sub");
        // JSON-looking text is parsed. If parsing fails, the original untrimmed string is kept;
        // plain text becomes its trimmed form.
        if (subtitles instanceof String) {
            String raw = ((String) subtitles).trim();
            try {
                if (raw.startsWith("[")) subtitles = new JSONArray(raw);
                else if (raw.startsWith("{")) subtitles = new JSONObject(raw);
                else subtitles = raw;
            } catch (JSONException ignored) { }
        }
        JSONArray normalized = new JSONArray();
        // Relative subtitle paths resolve against the play URL with its inline headers removed. A
        // throwaway map is passed so ep.headers is not touched here.
        String subtitleBase = stripInlineHeaders(ep.url, new LinkedHashMap<>());
        if (subtitles instanceof JSONArray) for (int i = 0; i < ((JSONArray) subtitles).length(); i++) subtitle(normalized, ((JSONArray) subtitles).opt(i), subtitleBase);
        else if (subtitles != null) subtitle(normalized, subtitles, subtitleBase);
        // Always written, as an empty array when no subtitles are usable, so any value copied from
        // the source is replaced.
        ep.media.put("subtitles", normalized);
        String danmaku = extractDanmakuUrl(object);
        // Removing the key keeps a raw, unusable danmaku value copied from the source from
        // surviving in media.
        if (!danmaku.isEmpty()) ep.media.put("danmaku", danmaku);
        else ep.media.remove("danmaku");
        // Done last so the main URL's inline headers override every earlier header source.
        ep.url = stripInlineHeaders(ep.url, ep.headers);
        return ep;
    }

    /**
     * The first top-level key with a non-null value is taken even when unwrapping it yields "". In
     * that case "extra" is not consulted, and "barrage" is only looked for at the top level.
     */
    static String extractDanmakuUrl(JSONObject object) {
        if (object == null) return "";
        Object candidate = null;
        String[] primaryKeys = {"danmaku", "dm", "danmu", "danmuku", "barrage"};
        for (String key : primaryKeys) {
            if (object.has(key) && object.opt(key) != null && object.opt(key) != JSONObject.NULL) {
                candidate = object.opt(key);
                break;
            }
        }
        if (candidate == null && object.optJSONObject("extra") != null) {
            JSONObject extra = object.optJSONObject("extra");
            String[] nestedKeys = {"danmaku", "dm", "danmu", "danmuku"};
            for (String key : nestedKeys) {
                if (extra.has(key) && extra.opt(key) != null && extra.opt(key) != JSONObject.NULL) {
                    candidate = extra.opt(key);
                    break;
                }
            }
        }
        return unwrapDanmakuCandidate(candidate);
    }

    /**
     * Strings that look like JSON are parsed and unwrapped again. Objects give url, else uri, else
     * src, but a present empty "url" stops the fallback. Arrays return the first element that
     * unwraps to a non-empty value, so [null, {"src":"a"}] yields the rewrite of "a".
     */
    private static String unwrapDanmakuCandidate(Object candidate) {
        if (candidate == null || candidate == JSONObject.NULL) return "";
        if (candidate instanceof String) {
            String text = ((String) candidate).trim();
            if (text.isEmpty()) return "";
            if (text.startsWith("[")) {
                try {
                    return unwrapDanmakuCandidate(new JSONArray(text));
                } catch (JSONException ignored) {
                }
            } else if (text.startsWith("{")) {
                try {
                    return unwrapDanmakuCandidate(new JSONObject(text));
                } catch (JSONException ignored) {
                }
            }
            return ProxyAddress.rewrite(text);
        }
        if (candidate instanceof JSONObject) {
            JSONObject object = (JSONObject) candidate;
            String url = object.optString("url", object.optString("uri", object.optString("src", ""))).trim();
            return url.isEmpty() ? "" : ProxyAddress.rewrite(url);
        }
        if (candidate instanceof JSONArray) {
            JSONArray array = (JSONArray) candidate;
            for (int index = 0; index < array.length(); index++) {
                String url = unwrapDanmakuCandidate(array.opt(index));
                if (!url.isEmpty()) return url;
            }
        }
        return "";
    }

    static boolean looksLikePlayableUrl(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return false;
        return Cms.isMedia(trimmed)
                || trimmed.startsWith("magnet:?")
                || trimmed.regionMatches(true, 0, "proxy://", 0, "proxy://".length())
                || trimmed.regionMatches(true, 0, "push://", 0, "push://".length())
                || trimmed.startsWith("http://")
                || trimmed.startsWith("https://");
    }

    /**
     * Null or blank input gives "" without calling ProxyAddress.rewrite.
     */
    static String normalizeCandidateUrl(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return "";
        return ProxyAddress.rewrite(trimmed);
    }

    /**
     * Accepts a string, a JSON object, or an array in one of three layouts. An object adds
     * qualities only through its "urls" or "values" member; its own url or playUrl is returned
     * without adding one.
     */
    static String extractPlayUrl(Object raw, JSONArray qualities) {
        if (raw == null || raw == JSONObject.NULL) return "";
        if (raw instanceof String) {
            String value = ((String) raw).trim();
            if (value.startsWith("[")) {
                try { return extractPlayUrl(new JSONArray(value), qualities); } catch (JSONException ignored) { }
            } else if (value.startsWith("{")) {
                try { return extractPlayUrl(new JSONObject(value), qualities); } catch (JSONException ignored) { }
            }
            return normalizeCandidateUrl(value);
        }
        if (raw instanceof JSONObject) {
            JSONObject object = (JSONObject) raw;
            if (object.has("urls")) return extractPlayUrl(object.opt("urls"), qualities);
            if (object.has("values")) return extractPlayUrl(object.opt("values"), qualities);
            String direct = object.optString("url", object.optString("playUrl", "")).trim();
            return normalizeCandidateUrl(direct);
        }
        if (!(raw instanceof JSONArray)) return "";
        JSONArray array = (JSONArray) raw;
        if (array.length() == 0) return "";
        Object first = array.opt(0);
        String fallback = "";
        // Chosen by the first element alone. Non-object elements are then skipped, and each object
        // with a url becomes a quality named by name, label or a numbered default.
        if (first instanceof JSONObject) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String name = item.optString("name", item.optString("label", "线路 " + (i + 1)));
                String itemUrl = normalizeCandidateUrl(item.optString("url", ""));
                if (itemUrl.isEmpty()) continue;
                if (fallback.isEmpty()) fallback = itemUrl;
                try { qualities.put(new JSONObject().put("name", name).put("url", itemUrl)); } catch (JSONException ignored) { }
            }
            return fallback;
        }
        // Alternating [name, url, name2, url2] pairs.
        if (array.length() >= 2 && !looksLikePlayableUrl(array.optString(0, "")) && looksLikePlayableUrl(array.optString(1, ""))) {
            for (int i = 0; i + 1 < array.length(); i += 2) {
                // The default label counts pairs, so the pair starting at i=2 gets number 2.
                String name = array.optString(i, "画质 " + ((i / 2) + 1)).trim();
                String itemUrl = normalizeCandidateUrl(array.optString(i + 1, ""));
                if (itemUrl.isEmpty()) continue;
                if (fallback.isEmpty()) fallback = itemUrl;
                try { qualities.put(new JSONObject().put("name", name.isEmpty() ? "画质 " + ((i / 2) + 1) : name).put("url", itemUrl)); } catch (JSONException ignored) { }
            }
            if (!fallback.isEmpty()) return fallback;
        }
        for (int i = 0; i < array.length(); i++) {
            String candidate = normalizeCandidateUrl(array.optString(i, ""));
            if (!looksLikePlayableUrl(candidate)) continue;
            if (fallback.isEmpty()) fallback = candidate;
            try { qualities.put(new JSONObject().put("name", "画质 " + (qualities.length() + 1)).put("url", candidate)); } catch (JSONException ignored) { }
        }
        return fallback;
    }

    static String stripInlineHeaders(String value, Map<String, String> headers) {
        if (value == null || value.isEmpty()) return "";
        String url = value.trim();
        int pipe = url.indexOf('|');
        // A '|' at position 0 is not treated as a separator.
        if (pipe > 0) {
            String option = url.substring(pipe + 1);
            url = url.substring(0, pipe).trim();
            for (String pair : option.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without '=' or with an empty name is skipped. Splitting at the first '='
                // lets a value contain '='.
                if (eq > 0) put(headers, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        Matcher matcher = Pattern.compile("@(?i:Referer|User-Agent|Cookie|Origin|Authorization)=").matcher(url);
        int cut = -1; String pending_name = null; int pending_start = 0;
        while (matcher.find()) {
            // The URL ends where the first marker starts; each value runs until the next marker
            // begins.
            if (cut < 0) cut = matcher.start();
            if (pending_name != null) put(headers, pending_name, url.substring(pending_start, matcher.start()));
            pending_name = url.substring(matcher.start() + 1, matcher.end() - 1);
            pending_start = matcher.end();
        }
        if (pending_name != null) {
            put(headers, pending_name, url.substring(pending_start));
            url = url.substring(0, cut).trim();
        }
        return ProxyAddress.rewrite(url);
    }
    static void put(Map<String, String> headers, String name, String value) {
        // Names outside letters, digits and '-', and values containing CR or LF, are dropped
        // silently. Otherwise any key equal ignoring case is removed first, so each name appears
        // once.
        if (name.matches("[A-Za-z0-9-]+") && !value.contains("\r") && !value.contains("\n")) {
            Iterator<String> it = headers.keySet().iterator();
            while (it.hasNext()) if (it.next().equalsIgnoreCase(name)) it.remove();
            headers.put(name, value);
        }
    }    static void headers(Map<String, String> target, JSONObject source) {
        // optString turns non-string values into their text; invalid names are dropped by put.
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) { String key = keys.next(); put(target, key, source.optString(key)); }
    }
    /**
     * Objects are copied and strings are wrapped as {"url": ...}; any other type, including JSON
     * null, is ignored.
     */
    static void subtitle(JSONArray output, Object raw, String base) throws JSONException {
        JSONObject item;
        if (raw instanceof JSONObject) item = new JSONObject(raw.toString());
        else if (raw instanceof String) item = new JSONObject().put("url", raw);
        else return;
        String url = item.optString("url", item.optString("uri"));
        // If base or url cannot be parsed, url stays as written.
        try { url = new URL(new URL(base), url).toString(); } catch (Exception ignored) { }
        if (!Cms.isHttp(url) && !url.startsWith("content://") && !url.startsWith("file://")) return;
        item.put("url", url);
        if (!item.has("name")) item.put("name", item.optString("label", "外挂字幕"));
        output.put(item);
    }
    /**
     * An explicit mime wins. Otherwise the extension is read from the lowercased path before '?'
     * or '#', so "a.VTT?x=1" gives text/vtt, and unknown extensions fall back to SubRip.
     */
    static String subtitleMime(String url, String mime) { if (mime != null && !mime.isEmpty()) return mime; String path = url.split("[?#]", 2)[0].toLowerCase(Locale.ROOT); if (path.endsWith(".vtt")) return "text/vtt"; if (path.endsWith(".ass") || path.endsWith(".ssa")) return "text/x-ssa"; if (path.endsWith(".ttml") || path.endsWith(".xml")) return "application/ttml+xml"; return "application/x-subrip"; }
    /**
     * Keys are checked in the order mimeType, type, format, with any ';' parameters dropped. HLS
     * and DASH aliases map to fixed types, and another value containing '/' is returned as-is
     * unless it is application/octet-stream. A key with no usable value is skipped, and null means
     * none matched.
     */
    static String mime(JSONObject object) { for (String key : new String[] {"mimeType", "type", "format"}) { String value = object.optString(key, "").split(";", 2)[0].trim().toLowerCase(Locale.ROOT); if (value.equals("hls") || value.equals("m3u8") || value.equals("application/x-mpegurl") || value.equals("application/vnd.apple.mpegurl") || value.equals("audio/mpegurl") || value.equals("audio/x-mpegurl")) return "application/x-mpegURL"; if (value.equals("dash") || value.equals("mpd")) return "application/dash+xml"; if (value.contains("/") && !value.equals("application/octet-stream")) return value; } return null; }
}
