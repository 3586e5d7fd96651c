package com.galnelix.marcomovie;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live-TV sources, their playlists and the parsed channel catalog. Sources come from the config's
 * "lives" entries and the user's own live_url. A playlist is either M3U (#EXTM3U / #EXTINF) or the
 * text form of "group,#genre#" lines followed by "name,url" lines.
 */
final class LiveCatalog {
    private LiveCatalog() {
    }

    /** Reads the live directory of a plugin source, given its site and the entry's url. */
    interface Loader {
        String load(Cms.Site site, String id) throws Exception;
    }

    static final class Source {
        String name = "";
        String url = "";
        /** Set for a spider live entry (type 3 or a csp_ api); its list comes from the Loader. */
        Cms.Site plugin;
        /** playerType, ua and header (JSON object text) as the config entry gives them. */
        Map<String, String> options = new LinkedHashMap<>();

        /** Shares the plugin site; the url and options can change without touching this one. */
        Source copy() {
            Source copy = new Source();
            copy.name = name;
            copy.url = url;
            copy.plugin = plugin;
            copy.options = new LinkedHashMap<>(options);
            return copy;
        }

        /** True for a proxy:// or loopback /proxy address served by the local source proxy. */
        boolean isLocalProxy() {
            return url != null && !url.trim().isEmpty() && ProxyAddress.isSourceProxy(url.trim());
        }
    }

    static final class Catalog {
        final List<Group> groups = new ArrayList<>();

        int channelCount() {
            int count = 0;
            for (Group group : groups) count += group.channels.size();
            return count;
        }
    }

    static final class Group {
        String name = "";
        final List<Channel> channels = new ArrayList<>();
    }

    static final class Channel {
        String name = "";
        /** "" when the playlist gives no logo. */
        String logo = "";
        final List<Stream> streams = new ArrayList<>();
        final Map<String, String> options = new LinkedHashMap<>();
    }

    static final class Stream {
        String url = "";
        /** The "$label" of a text playlist line, else null. */
        String label;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> options = new LinkedHashMap<>();
    }

    private static final String DEFAULT_GROUP = "未分组";
    private static final int MAX_PLAYLIST_BYTES = 16 * 1024 * 1024;
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:.*", Pattern.DOTALL);

    /**
     * The user's live_url comes first, then the config's "lives" entries in order. Relative
     * addresses are resolved against the config origin. A config that is not JSON gives no entries;
     * this never throws.
     */
    static List<Source> sourcesFor(String configRaw, String origin, String liveUrl, String liveName) {
        List<Source> sources = new ArrayList<>();
        String base = origin == null ? "" : origin.trim();
        if (liveUrl != null && !liveUrl.trim().isEmpty()) {
            Source own = new Source();
            own.name = liveName == null || liveName.trim().isEmpty() ? "自定义直播源" : liveName.trim();
            own.url = resolve(base, liveUrl.trim());
            sources.add(own);
        }
        JSONArray lives = null;
        try {
            String text = configRaw == null ? "" : Cms.withoutComments(configRaw).trim();
            if (text.startsWith("{")) lives = new JSONObject(text).optJSONArray("lives");
        } catch (Exception ignored) {
            // Not a JSON config: only the user's own source is offered.
        }
        if (lives == null) return sources;
        for (int i = 0; i < lives.length(); i++) {
            JSONObject entry = lives.optJSONObject(i);
            if (entry == null) continue;
            JSONArray channels = entry.optJSONArray("channels");
            if (channels != null) {
                // The older form lists playlist addresses as the urls of channels in a group.
                for (int c = 0; c < channels.length(); c++) {
                    JSONObject channel = channels.optJSONObject(c);
                    JSONArray urls = channel == null ? null : channel.optJSONArray("urls");
                    for (int u = 0; urls != null && u < urls.length(); u++) {
                        String url = urls.optString(u, "").trim();
                        if (url.isEmpty()) continue;
                        Source source = new Source();
                        source.name = channel.optString("name", "").trim().isEmpty()
                                ? "直播源 " + (sources.size() + 1) : channel.optString("name").trim();
                        source.url = resolve(base, url);
                        add(sources, source);
                    }
                }
                continue;
            }
            Source source = new Source();
            source.name = entry.optString("name", "").trim();
            if (source.name.isEmpty()) source.name = "直播源 " + (sources.size() + 1);
            String api = entry.isNull("api") ? "" : entry.optString("api", "").trim();
            String url = entry.isNull("url") ? "" : entry.optString("url", "").trim();
            if (entry.optInt("type", 0) == 3 || api.startsWith("csp_")) {
                Cms.Site site = new Cms.Site();
                site.key = "live:" + source.name;
                site.originalKey = site.key;
                site.name = source.name;
                site.api = api.startsWith("csp_") ? api : resolve(base, api);
                site.type = 3;
                String jar = entry.isNull("jar") ? "" : entry.optString("jar", "").trim();
                site.jar = jar.isEmpty() ? "" : resolve(base, jar);
                Object ext = entry.opt("ext");
                site.ext = ext instanceof JSONObject ? ext : ext == null || ext == JSONObject.NULL ? "" : ext.toString();
                source.plugin = site;
                source.url = url;
            } else {
                if (url.isEmpty()) url = api;
                if (url.isEmpty()) continue;
                source.url = resolve(base, url);
            }
            if (entry.has("playerType") && !entry.isNull("playerType")) {
                source.options.put("playerType", String.valueOf(entry.opt("playerType")));
            }
            String ua = entry.isNull("ua") ? "" : entry.optString("ua", "").trim();
            if (!ua.isEmpty()) source.options.put("ua", ua);
            Object header = entry.opt("header");
            if (header instanceof JSONObject && ((JSONObject) header).length() > 0) {
                source.options.put("header", header.toString());
            }
            add(sources, source);
        }
        return sources;
    }

    /** A playlist address that is already listed is not offered twice. */
    private static void add(List<Source> sources, Source source) {
        if (source.plugin == null) {
            for (Source known : sources) if (known.plugin == null && known.url.equals(source.url)) return;
        }
        sources.add(source);
    }

    /**
     * Reads the source's playlist and parses it. A plugin source is read through the loader; a
     * file: address from disk; anything else must be http or https. Every failure, an empty
     * answer included, throws an IOException whose message names the source.
     */
    static Catalog load(Source source, Loader loader) throws Exception {
        Map<String, String> headers = headers(source);
        String label = source.name == null || source.name.isEmpty() ? "直播源" : "直播源「" + source.name + "」";
        String text;
        try {
            if (source.plugin != null) {
                text = loader.load(source.plugin, source.url == null ? "" : source.url);
            } else if (source.url == null || source.url.trim().isEmpty()) {
                throw new IOException("没有地址");
            } else if (source.url.trim().regionMatches(true, 0, "file:", 0, 5)) {
                try (InputStream in = new FileInputStream(new File(new URI(source.url.trim())))) {
                    text = Cms.read(in, MAX_PLAYLIST_BYTES);
                }
            } else if (Cms.isHttp(source.url.trim())) {
                text = Cms.fetch(source.url.trim(), headers);
            } else {
                throw new IOException("不支持的地址 " + source.url.trim());
            }
        } catch (Exception error) {
            String reason = error.getMessage() == null || error.getMessage().trim().isEmpty()
                    ? error.getClass().getSimpleName() : error.getMessage().trim();
            throw new IOException(label + "无法读取：" + reason, error);
        }
        if (text == null || text.trim().isEmpty()) throw new IOException(label + "没有返回内容");
        Catalog catalog = parse(text, source.plugin != null ? "" : source.url.trim(), headers);
        if (catalog.channelCount() == 0) throw new IOException(label + "中没有可识别的频道");
        return catalog;
    }

    /** Request headers from the source's "header" object and "ua" option (ua wins). */
    private static Map<String, String> headers(Source source) {
        Map<String, String> headers = new LinkedHashMap<>();
        String header = source.options.get("header");
        if (header != null && !header.trim().isEmpty()) {
            try {
                JSONObject object = new JSONObject(header);
                JSONArray names = object.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    headers.put(names.getString(i), object.optString(names.getString(i)));
                }
            } catch (Exception ignored) {
                // A malformed header option is left out.
            }
        }
        String ua = source.options.get("ua");
        if (ua != null && !ua.trim().isEmpty()) headers.put("User-Agent", ua.trim());
        return headers;
    }

    /**
     * Parses an M3U or "#genre#" text playlist. Relative stream and logo addresses are resolved
     * against origin. headers, when given, are sent with every stream; a stream's own options
     * override them. Channels of the same name in the same group are merged into one with several
     * streams, and groups without channels are dropped.
     */
    static Catalog parse(String text, String origin, Map<String, String> headers) {
        Builder out = new Builder(origin == null ? "" : origin.trim(), headers);
        String body = text == null ? "" : text.startsWith("\uFEFF") ? text.substring(1) : text;
        String[] lines = body.split("\r\n|\r|\n");
        String head = body.trim();
        if (head.regionMatches(true, 0, "#EXTM3U", 0, 7) || head.contains("#EXTINF")) parseM3u(lines, out);
        else parseText(lines, out);
        return out.catalog;
    }

    private static void parseM3u(String[] lines, Builder out) {
        String name = null;
        String group = null;
        String logo = "";
        Map<String, String> own = new LinkedHashMap<>();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.regionMatches(true, 0, "#EXTINF", 0, 7)) {
                Map<String, String> attributes = new HashMap<>();
                Matcher matcher = ATTRIBUTE.matcher(line);
                while (matcher.find()) attributes.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2).trim());
                name = title(line);
                if (name.isEmpty() && attributes.containsKey("tvg-name")) name = attributes.get("tvg-name");
                group = attributes.get("group-title");
                logo = attributes.containsKey("tvg-logo") ? attributes.get("tvg-logo") : "";
                if (attributes.containsKey("http-user-agent")) own.put("User-Agent", attributes.get("http-user-agent"));
                if (attributes.containsKey("http-referrer")) own.put("Referer", attributes.get("http-referrer"));
            } else if (line.regionMatches(true, 0, "#EXTGRP:", 0, 8)) {
                group = line.substring(8).trim();
            } else if (line.regionMatches(true, 0, "#EXTVLCOPT:", 0, 11)) {
                String option = line.substring(11).trim();
                int equals = option.indexOf('=');
                if (equals <= 0) continue;
                String key = option.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                String value = option.substring(equals + 1).trim();
                if (key.equals("http-user-agent")) own.put("User-Agent", value);
                else if (key.equals("http-referrer") || key.equals("http-referer")) own.put("Referer", value);
            } else if (!line.startsWith("#")) {
                // The address line ends the entry; a bare address is named after itself.
                out.add(group, name == null || name.isEmpty() ? line : name, logo, line, null, own);
                name = null;
                group = null;
                logo = "";
                own = new LinkedHashMap<>();
            }
        }
    }

    /** The channel name follows the last comma outside quoted attribute values. */
    private static String title(String extinf) {
        boolean quoted = false;
        int comma = -1;
        for (int i = 0; i < extinf.length(); i++) {
            char c = extinf.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) comma = i;
        }
        return comma < 0 ? "" : extinf.substring(comma + 1).trim();
    }

    /**
     * "group,#genre#" starts a group; "name,url" adds a channel, where url may hold several
     * addresses joined by '#' and each may end in "$label".
     */
    private static void parseText(String[] lines, Builder out) {
        String group = null;
        for (String raw : lines) {
            String line = raw.trim();
            int comma = line.indexOf(',');
            if (line.isEmpty() || line.startsWith("#") || comma <= 0) continue;
            String name = line.substring(0, comma).trim();
            String value = line.substring(comma + 1).trim();
            if (value.toLowerCase(Locale.ROOT).startsWith("#genre#")) {
                group = name;
                continue;
            }
            for (String part : value.split("#")) {
                String url = part.trim();
                String label = null;
                int dollar = url.indexOf('$');
                if (dollar >= 0) {
                    label = url.substring(dollar + 1).trim();
                    url = url.substring(0, dollar).trim();
                }
                if (!url.isEmpty()) out.add(group, name, "", url, label == null || label.isEmpty() ? null : label, null);
            }
        }
    }

    private static final class Builder {
        final Catalog catalog = new Catalog();
        final String origin;
        final Map<String, String> headers;
        final Map<String, Group> groups = new HashMap<>();
        final Map<String, Channel> channels = new HashMap<>();

        Builder(String origin, Map<String, String> headers) {
            this.origin = origin;
            this.headers = headers;
        }

        void add(String groupName, String name, String logo, String url, String label, Map<String, String> own) {
            String groupKey = groupName == null || groupName.trim().isEmpty() ? DEFAULT_GROUP : groupName.trim();
            Group group = groups.get(groupKey);
            if (group == null) {
                group = new Group();
                group.name = groupKey;
                groups.put(groupKey, group);
                catalog.groups.add(group);
            }
            String channelKey = groupKey + "\n" + name;
            Channel channel = channels.get(channelKey);
            if (channel == null) {
                channel = new Channel();
                channel.name = name;
                channels.put(channelKey, channel);
                group.channels.add(channel);
            }
            if (channel.logo.isEmpty() && logo != null && !logo.isEmpty()) channel.logo = resolve(origin, logo);
            Stream stream = new Stream();
            stream.url = resolve(origin, url);
            stream.label = label;
            if (headers != null) stream.headers.putAll(headers);
            if (own != null) stream.headers.putAll(own);
            channel.streams.add(stream);
        }
    }

    /** An address with a scheme is kept; a relative one is resolved against base when there is one. */
    private static String resolve(String base, String reference) {
        if (base == null || base.isEmpty() || SCHEME.matcher(reference).matches()) return reference;
        try {
            return Cms.resolve(base, reference);
        } catch (Exception ignored) {
            return reference;
        }
    }
}
