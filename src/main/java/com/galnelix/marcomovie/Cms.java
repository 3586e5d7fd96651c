/*
 * Holds the model of a TVBox-style source configuration (sites, parsers, listings of videos with
 * play lines and episodes) and the static helpers that build it. Config text goes through
 * parseConfig, which strips comments, tells JSON from a pasted or linked script, and builds Site
 * and Parse objects whose paths are resolved against the origin. List, home, search and detail
 * payloads go through listing and categories, which read either JSON or the XML form. fetch does
 * the HTTP side: it normalizes the address, follows redirects itself while carrying cookies from
 * parseSetCookies into mergeRedirectCookies, and decodes the body by its declared charset. The
 * class keeps no mutable static state, so each call works only on its own objects.
 */
package com.galnelix.marcomovie;

import android.util.Base64;

import com.galnelix.source.Json;
import com.galnelix.source.MediaRequestHeaders;
import com.galnelix.source.Warehouse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * TVBox-style source model (config, sites, listings, play lines) plus the parsing, URL and HTTP
 * helpers the engines and screens share. Engines hand back raw JSON (or MacCMS XML) text, and
 * every caller turns it into a Listing or Category list here.
 */
public final class Cms {
    /** Bodies, configs and rules are read with at most 16 MiB, like the other readers. */
    private static final int MAX_BODY = 16 * 1024 * 1024;
    /**
     * Multiline mode lets the declaration sit on any line of a script, so a file whose third line
     * is "const rule = {" matches. Only the opening brace is required, not a balanced object.
     */
    private static final Pattern DRPY_RULE = Pattern.compile("(?m)^\\s*(?:var|let|const)\\s+rule\\s*=\\s*\\{");
    /**
     * Matches text that begins with a URI scheme and a colon, such as "https:" or "file:". DOTALL
     * lets the rest span line breaks. resolve and relative use it to leave absolute references
     * untouched.
     */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:.*", Pattern.DOTALL);
    /**
     * Anchored at the end and case-sensitive, so callers cut off the query and fragment and
     * lower-case the text before matching.
     */
    private static final Pattern MEDIA_PATH = Pattern.compile(
            ".*\\.(?:m3u8|m3u|mp4|m4v|mkv|flv|ts|mpd|mov|webm|avi|wmv|rmvb|3gp|mp3|m4a|aac|flac|ogg|wav)$");

    /**
     * Only static helpers and nested types live here, so no instance is ever made.
     */
    private Cms() {}

    /**
     * One site entry of a config. Fields start as empty strings or empty maps, so callers can test
     * isEmpty without null checks; ext is the exception and may be null.
     */
    public static final class Site {
        /**
         * After parseConfig this is unique within the config, because repeated keys get a "#n"
         * suffix.
         */
        public String key = "";
        /** The key as written in the config, before duplicates were renamed. */
        public String originalKey = "";
        public String name = "";
        public String api = "";
        /** The api as written in the config, before it was resolved against the origin. */
        public String originalApi = "";
        public String jar = "";
        public String playUrl = "";
        /**
         * Read from the config's "type" (default 0). scriptSite always sets 3, and supported
         * accepts only 0 and 1.
         */
        public int type;
        /**
         * Stays true unless the config gives a boolean, a number or a string that site() reads as
         * false.
         */
        public boolean searchable = true;
        /**
         * Set by site() when playUrl is non-empty or the "parse" or "jx" value is non-zero.
         */
        public boolean requiresParser;
        /** String, JSONObject or null, as given in the config. */
        public Object ext;
        /**
         * A LinkedHashMap keeps headers in the order the config lists them.
         */
        public Map<String, String> headers = new LinkedHashMap<>();

        /** Stable identity: the key, type and the api as written. */
        public String siteId() {
            // Prefers the api as written, so the id does not shift when the origin changes how a
            // relative api resolves. Key "a", type 1 and api "./api.php" give the text
            // ["a",1,"./api.php"].
            String source = originalApi != null && !originalApi.isEmpty() ? originalApi : api;
            // Building through JSONArray quotes and escapes each part, so a key holding a comma or
            // quote cannot run into the next field and make two sites share an id.
            return new JSONArray().put(key == null ? "" : key).put(type)
                    .put(source == null ? "" : source).toString();
        }

        /** Plain JSON/XML CMS sites (type 0 or 1 over HTTP) are handled without a plugin runtime. */
        public boolean supported() {
            // The api tested here is the resolved one, so a relative api that resolved against an
            // HTTP origin counts as supported.
            return (type == 0 || type == 1) && isHttp(api);
        }
    }

    /**
     * Filled by video() from vod_* keys or by xmlListing from XML child tags; a missing value
     * stays an empty string.
     */
    public static final class Video {
        public String id = "";
        public String title = "";
        public String poster = "";
        public String year = "";
        public String remarks = "";
        public String description = "";
        public String actor = "";
        public String director = "";
        public String area = "";
        public String tag = "";
        public String genre = "";
        public String action = "";
        public String doubanScore = "";
        /**
         * Built by lines(), one Line per "$$$" group of the play string.
         */
        public List<Line> lines = new ArrayList<>();
    }

    public static final class Line {
        public String name = "";
        public List<Episode> episodes = new ArrayList<>();
    }

    /**
     * headers and media start empty; the listing parsers here only set name and url.
     */
    public static final class Episode {
        public String name = "";
        public String url = "";
        public Map<String, String> headers = new LinkedHashMap<>();
        public JSONObject media = new JSONObject();
    }

    /**
     * Result of parseConfig; sites and parses keep the order of the config.
     */
    public static final class Config {
        /**
         * The address the config was loaded from, replaced by the root's Warehouse.ORIGIN value
         * when present. Relative api, jar, spider and ext paths resolve against it.
         */
        public String origin = "";
        /**
         * The unmodified text, BOM and comments included; lives are read from here by other code.
         */
        public String raw = "";
        /**
         * The spider address after relative resolution.
         */
        public String spider = "";
        public List<Site> sites = new ArrayList<>();
        public List<Parse> parses = new ArrayList<>();
        /** Sub-depots as {name, url}; more than one entry offers the depot switcher. */
        public JSONArray depots = new JSONArray();
    }

    /**
     * page is at least 1 when parsed; pageCount may be 0 when the payload says so.
     */
    public static final class Listing {
        public List<Video> videos = new ArrayList<>();
        /**
         * Defaults to one page so an empty payload reads as a single, last page.
         */
        public int page = 1;
        public int pageCount = 1;
    }

    /**
     * categories() builds these only when both id and name are non-empty.
     */
    public static final class Category {
        public String id;
        public String name;

        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * One "parses" entry of the config.
     */
    public static final class Parse {
        public String name = "";
        public String url = "";
        /** 0 web page parser, 1 JSON parser, 2/3 other JSON variants. */
        public int type;
        /**
         * Filled from ext.header first and the entry's own header second.
         */
        public Map<String, String> headers = new LinkedHashMap<>();
    }

    /** A cookie set during a hand-followed redirect, to be carried to the next hop. */
    public static final class RedirectCookie {
        /**
         * Lower-cased with leading dots removed, or the responding host itself when hostOnly is
         * set.
         */
        public String domain = "";
        /**
         * Starts with '/', either from the cookie or from the request path's directory.
         */
        public String path = "/";
        public String name = "";
        /**
         * A host-only cookie goes back only to the exact host that set it, not to its subdomains.
         */
        public boolean hostOnly;
        /**
         * Never null when built by parseSetCookies; a missing value becomes an empty string.
         */
        String value = "";
        /**
         * A secure cookie is only written into requests to https addresses.
         */
        boolean secure;
        /** An expired cookie replaces an earlier one of the same identity and is then not sent. */
        boolean expired;
    }

    /**
     * Result of imageRequest: the address with inline headers moved into the map.
     */
    public static final class ImageRequest {
        public String url = "";
        public Map<String, String> headers = new LinkedHashMap<>();
    }

    // ---------------------------------------------------------------- URL and header helpers

    public static boolean isHttp(String text) {
        // Null is simply not HTTP, so callers can pass config fields as they are.
        if (text == null) return false;
        String value = text.trim();
        return value.regionMatches(true, 0, "http://", 0, 7) && value.length() > 7
                || value.regionMatches(true, 0, "https://", 0, 8) && value.length() > 8;
    }

    /**
     * Any address a player can open itself: HTTP(S) and the streaming schemes, or a path that ends
     * in a media extension. Whether an HTTP page still needs a parser is decided by the caller.
     */
    public static boolean isMedia(String text) {
        // Null, blank and whitespace-only addresses are never playable.
        if (text == null) return false;
        String value = text.trim();
        if (value.isEmpty()) return false;
        if (isHttp(value)) return true;
        String lower = value.toLowerCase(Locale.ROOT);
        for (String scheme : new String[]{"rtmp://", "rtmps://", "rtsp://", "rtsps://", "rtp://", "udp://",
                "srt://", "mms://", "mmsh://", "file://", "content://"}) {
            if (lower.startsWith(scheme)) return true;
        }
        // Only the part before the first '?' or '#' is tested, so "clip.MP4?t=1" becomes
        // "clip.mp4" and matches; a bare file name with no scheme matches too.
        return MEDIA_PATH.matcher(lower.split("[?#]", 2)[0]).matches();
    }

    /** An HTTP(S) address whose path itself names a media file or playlist, so no parser is needed. */
    public static boolean isDirectStreamUrl(String text) {
        // Only HTTP(S) addresses qualify; other schemes are left to isMedia.
        if (!isHttp(text)) return false;
        String path = text.trim().split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
        int slash = path.indexOf('/', path.indexOf("://") + 3);
        return slash > 0 && MEDIA_PATH.matcher(path.substring(slash)).matches();
    }

    /**
     * Trims, lower-cases the scheme, converts a Unicode host to ASCII and percent-encodes the
     * characters java.net.URL would reject. Anything that is not HTTP(S) comes back trimmed.
     */
    public static String normalizeHttp(String text) {
        // Null becomes an empty string so the result can always be handed on.
        if (text == null) return "";
        String value = text.trim();
        if (!isHttp(value)) return value;
        // isHttp has already passed, so "://" is present and colon is valid.
        int colon = value.indexOf("://");
        String scheme = value.substring(0, colon).toLowerCase(Locale.ROOT);
        String rest = value.substring(colon + 3);
        int end = rest.length();
        // The authority ends at the first of '/', '?' or '#', whichever comes first.
        for (char stop : new char[]{'/', '?', '#'}) {
            int index = rest.indexOf(stop);
            if (index >= 0 && index < end) end = index;
        }
        String authority = rest.substring(0, end);
        String tail = rest.substring(end);
        // lastIndexOf keeps an '@' inside the credentials in the user part; the host starts after
        // the last one.
        int at = authority.lastIndexOf('@');
        String user = at >= 0 ? authority.substring(0, at + 1) : "";
        String hostPort = authority.substring(at + 1);
        // A bracketed IPv6 host is left alone, because its colons cannot be told from a port
        // separator.
        if (!hostPort.startsWith("[")) {
            // The last colon splits off the port, which is then kept as written, colon included.
            int portAt = hostPort.lastIndexOf(':');
            String host = portAt >= 0 ? hostPort.substring(0, portAt) : hostPort;
            String port = portAt >= 0 ? hostPort.substring(portAt) : "";
            for (int i = 0; i < host.length(); i++) {
                // IDN conversion runs only when a non-ASCII character is present, so ASCII hosts
                // are never passed through it.
                if (host.charAt(i) > 127) {
                    host = IDN.toASCII(host, IDN.ALLOW_UNASSIGNED);
                    break;
                }
            }
            hostPort = host + port;
        }
        String head = scheme + "://" + user + hostPort;
        if (tail.isEmpty() || tail.startsWith("/")) return ProxyAddress.sanitizePathAndQuery(head + tail);
        return ProxyAddress.sanitizePathAndQuery(head + "/" + tail);
    }

    /**
     * Compares scheme, host (ignoring case) and effective port. Text that java.net.URL cannot
     * parse, such as a bare path that normalizeHttp only trimmed, throws MalformedURLException.
     */
    public static boolean sameOrigin(String first, String second) throws IOException {
        URL a = new URL(normalizeHttp(first));
        URL b = new URL(normalizeHttp(second));
        return a.getProtocol().equalsIgnoreCase(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost())
                && port(a) == port(b);
    }

    private static int port(URL url) {
        return url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
    }

    /**
     * Resolves a reference against an HTTP(S) or file: base. File results keep the "file://"
     * form that the engines test for.
     */
    public static String resolve(String base, String reference) throws Exception {
        // Null gives an empty string rather than an exception.
        if (reference == null) return "";
        String value = reference.trim();
        // An empty base or an absolute reference leaves the trimmed reference unchanged.
        if (base == null || base.trim().isEmpty() || SCHEME.matcher(value).matches()) return value;
        if (isHttp(base)) return new URL(new URL(normalizeHttp(base)), value).toString();
        return fileForm(new URI(base.trim()).resolve(new URI(value)).toString());
    }

    public static String fileUri(File file) throws IOException {
        return fileForm(file.getAbsoluteFile().toURI().toString());
    }

    private static String fileForm(String uri) {
        return uri.startsWith("file:/") && !uri.startsWith("file://") ? "file://" + uri.substring(5) : uri;
    }

    /** Appends key/value pairs (k1, v1, k2, v2 …) URL-encoded, before any fragment. */
    public static String query(String base, String... pairs) throws IOException {
        // An odd count would leave a key without a value, so it is rejected before any text is
        // built.
        if (pairs.length % 2 != 0) throw new IllegalArgumentException("query needs key/value pairs");
        String url = base == null ? "" : base;
        String fragment = "";
        // The fragment is cut off here and appended again at the end, so new pairs go before it.
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        StringBuilder out = new StringBuilder(url);
        for (int i = 0; i < pairs.length; i += 2) {
            char last = out.length() == 0 ? '?' : out.charAt(out.length() - 1);
            if (out.indexOf("?") < 0) out.append('?');
            else if (last != '?' && last != '&') out.append('&');
            // URLEncoder writes spaces as '+', and null keys or values become empty.
            out.append(URLEncoder.encode(pairs[i] == null ? "" : pairs[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
        }
        return out.append(fragment).toString();
    }

    /** "Basic " + Base64 of the UTF-8 text. */
    public static String basicAuthorization(String userInfo) {
        byte[] bytes = (userInfo == null ? "" : userInfo).getBytes(StandardCharsets.UTF_8);
        // NO_WRAP keeps the Base64 text on one line, since a line break would break the header.
        return "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** The headers that may follow a request from parentUrl to url; credentials stay same-origin. */
    public static Map<String, String> inheritedHeaders(String parentUrl, String url, Map<String, String> headers) {
        return MediaRequestHeaders.forTarget(headers, parentUrl, url);
    }

    /** Copies headers in, replacing any existing header of the same name in another letter case. */
    public static void mergeHeaders(Map<String, String> into, Map<String, String> from) {
        // Null maps make this a no-op, and entries with a null name or value are skipped one by
        // one.
        if (into == null || from == null) return;
        for (Map.Entry<String, String> entry : from.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            MediaOptions.put(into, entry.getKey(), entry.getValue());
        }
    }

    /** Set-Cookie values of one response; a null list gives no cookies, malformed ones are skipped. */
    public static List<RedirectCookie> parseSetCookies(List<String> values, URL url) {
        List<RedirectCookie> out = new ArrayList<>();
        if (values == null || url == null) return out;
        // Lower-cased so domain checks below compare in one case.
        String host = url.getHost().toLowerCase(Locale.ROOT);
        for (String header : values) {
            // Blank header values are skipped before parsing.
            if (header == null || header.trim().isEmpty()) continue;
            List<HttpCookie> parsed;
            try {
                // The "Set-Cookie:" prefix tells HttpCookie.parse which syntax to use; one header
                // may yield several cookies.
                parsed = HttpCookie.parse("Set-Cookie: " + header.trim());
            } catch (IllegalArgumentException error) {
                // A malformed header is dropped on its own; the other headers of the response are
                // still read.
                continue;
            }
            for (HttpCookie cookie : parsed) {
                RedirectCookie item = new RedirectCookie();
                item.name = cookie.getName();
                item.value = cookie.getValue() == null ? "" : cookie.getValue();
                String domain = cookie.getDomain();
                if (domain == null || domain.trim().isEmpty()) {
                    // With no Domain attribute the cookie belongs to the responding host only.
                    item.domain = host;
                    item.hostOnly = true;
                } else {
                    domain = domain.trim().toLowerCase(Locale.ROOT);
                    while (domain.startsWith(".")) domain = domain.substring(1);
                    // A server may only set cookies for its own host or a parent domain of it.
                    if (domain.isEmpty() || !domainMatches(host, domain)) continue;
                    item.domain = domain;
                }
                String path = cookie.getPath();
                // A missing or relative path falls back to the directory of the request path.
                item.path = path != null && path.startsWith("/") ? path : defaultPath(url);
                item.secure = cookie.getSecure();
                // hasExpired is true for a cookie already past its lifetime, for example
                // Max-Age=0; mergeRedirectCookies uses it to delete a value.
                item.expired = cookie.hasExpired();
                out.add(item);
            }
        }
        return out;
    }

    /** Writes the cookies that apply to next into the Cookie header, replacing same-name values. */
    public static void mergeRedirectCookies(Map<String, String> headers, Collection<RedirectCookie> cookies, URL next) {
        // Any null argument leaves the headers as they are.
        if (headers == null || cookies == null || next == null) return;
        String host = next.getHost().toLowerCase(Locale.ROOT);
        // An empty path is treated as "/" for path matching.
        String path = next.getPath() == null || next.getPath().isEmpty() ? "/" : next.getPath();
        String headerName = "Cookie";
        Map<String, String> values = new LinkedHashMap<>();
        // Every Cookie header, in any letter case, is split into name/value pairs and removed; the
        // last name seen is reused when the header is written back.
        for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (!"cookie".equalsIgnoreCase(entry.getKey())) continue;
            headerName = entry.getKey();
            for (String pair : String.valueOf(entry.getValue()).split(";")) {
                int eq = pair.indexOf('=');
                // eq > 0 drops pieces with no '=' or an empty name.
                if (eq > 0) values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
            it.remove();
        }
        for (RedirectCookie cookie : cookies) {
            if (cookie == null || cookie.name == null || cookie.name.isEmpty()) continue;
            // Host-only cookies need the exact host; others accept the domain or any subdomain of
            // it.
            boolean hostMatch = cookie.hostOnly ? host.equals(cookie.domain) : domainMatches(host, cookie.domain);
            if (!hostMatch || !pathMatches(path, cookie.path)) continue;
            // Secure cookies are not written into requests to plain http addresses.
            if (cookie.secure && !"https".equalsIgnoreCase(next.getProtocol())) continue;
            // Removing first moves a reset cookie to the end of the order and lets an expired
            // cookie delete an earlier value.
            values.remove(cookie.name);
            if (!cookie.expired) values.put(cookie.name, cookie.value);
        }
        // If no pairs remain, the Cookie header stays removed rather than being sent empty.
        if (values.isEmpty()) return;
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (text.length() > 0) text.append("; ");
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // Pairs are joined as "a=1; b=2" under the name the caller used.
        headers.put(headerName, text.toString());
    }

    private static boolean domainMatches(String host, String domain) {
        // The leading dot stops a mere suffix from matching: "xb.com" does not match "b.com",
        // while "a.b.com" does.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static boolean pathMatches(String path, String cookiePath) {
        if (cookiePath == null || cookiePath.isEmpty() || path.equals(cookiePath)) return true;
        // Cookie path "/a" matches "/a/b" but not "/ab"; "/a/" matches "/a/b". charAt is in range
        // because path starts with cookiePath and differs from it, so it is longer.
        return path.startsWith(cookiePath) && (cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/');
    }

    private static String defaultPath(URL url) {
        String path = url.getPath();
        if (path == null || !path.startsWith("/")) return "/";
        int slash = path.lastIndexOf('/');
        // Keeps the directory of the request path: "/a/b/c" gives "/a/b", and "/a" gives "/".
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    /**
     * A poster or media address may carry headers after the URL ("url@Referer=…@User-Agent=…" or
     * "url|Referer=…&User-Agent=…"); they are split off into the request.
     */
    public static ImageRequest imageRequest(String spec) {
        ImageRequest request = new ImageRequest();
        // A null spec is passed on as an empty string, and request.headers is filled by the same
        // call.
        request.url = MediaOptions.stripInlineHeaders(spec == null ? "" : spec, request.headers);
        return request;
    }

    // ---------------------------------------------------------------- HTTP

    public static String fetch(String url, Map<String, String> headers) throws IOException {
        // With no form the request is a plain GET.
        return fetch(url, headers, null);
    }

    /**
     * GET, or a form POST when form is non-null. Redirects are followed by hand, at most five,
     * carrying cookies and only the headers each new origin may see.
     */
    public static String fetch(String url, Map<String, String> headers, Map<String, String> form) throws IOException {
        // Non-HTTP addresses fail before any connection is made.
        if (!isHttp(url)) throw new IOException("只支持 HTTP(S) 地址");
        URL target = new URL(normalizeHttp(url));
        Map<String, String> current = ProxyAddress.requestHeaders(target.toString(),
                headers == null ? new LinkedHashMap<>() : headers);
        // Credentials in the address become a Basic header unless one was given.
        if (target.getUserInfo() != null) {
            boolean authorized = false;
            // The header check ignores case, so an existing "authorization" header also wins.
            for (String key : current.keySet()) authorized |= "Authorization".equalsIgnoreCase(key);
            if (!authorized) {
                // '+' is escaped first so URLDecoder keeps a literal plus in the credentials
                // instead of turning it into a space.
                current.put("Authorization", basicAuthorization(java.net.URLDecoder.decode(
                        target.getUserInfo().replace("+", "%2B"), "UTF-8")));
            }
            // The URL is rebuilt without user info; getFile keeps path and query, so credentials
            // travel only in the header.
            target = new URL(target.getProtocol(), target.getHost(), target.getPort(), target.getFile());
        }
        byte[] body = null;
        if (form != null) {
            // The form is encoded once here and the same bytes are reused for every hop that keeps
            // the POST.
            StringBuilder encoded = new StringBuilder();
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (encoded.length() > 0) encoded.append('&');
                encoded.append(URLEncoder.encode(entry.getKey() == null ? "" : entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            body = encoded.toString().getBytes(StandardCharsets.UTF_8);
        }
        // Cookies are keyed by domain, hostOnly, path and name, so a later Set-Cookie with the
        // same identity replaces an earlier one, including by an expired copy.
        Map<String, RedirectCookie> cookies = new LinkedHashMap<>();
        // Five requests at most; a fifth response that is still a redirect ends the loop and
        // reaches the error below.
        for (int hop = 0; hop < 5; hop++) {
            // An interrupted thread stops before the next connection with InterruptedIOException.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            HttpURLConnection connection = ProxyAddress.openHttpConnection(target);
            // Automatic redirects are off so each hop's headers and cookies are chosen here.
            connection.setInstanceFollowRedirects(false);
            // 15 seconds to connect and 25 seconds per read, set on every hop's new connection.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            boolean agent = false;
            for (Map.Entry<String, String> header : current.entrySet()) {
                if (header.getKey() == null || header.getValue() == null) continue;
                agent |= "User-Agent".equalsIgnoreCase(header.getKey());
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A default User-Agent is added only when the caller gave none.
            if (!agent) connection.setRequestProperty("User-Agent", "okhttp/3.15");
            try {
                RequestScope.attach(connection);
                if (body != null) {
                    // The method and output flag must be set before the body is written and before
                    // getResponseCode sends the request.
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                }
                int code = connection.getResponseCode();
                List<String> setCookies = null;
                // Header names from getHeaderFields may come in any case, and the status line has
                // a null key, which equalsIgnoreCase treats as no match.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if ("set-cookie".equalsIgnoreCase(header.getKey())) {
                        setCookies = header.getValue();
                        break;
                    }
                }
                // Cookies are collected from every response, redirects and the final one alike.
                for (RedirectCookie cookie : parseSetCookies(setCookies, target)) {
                    cookies.put(cookie.domain + "|" + cookie.hostOnly + "|" + cookie.path + "|" + cookie.name, cookie);
                }
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) throw new IOException("重定向缺少地址");
                    // Location is resolved against the current target, so relative redirects work.
                    URL next = new URL(target, location.trim());
                    // Redirects to non-HTTP schemes are refused rather than followed.
                    if (!isHttp(next.toString())) throw new IOException("不支持此重定向协议: " + next.getProtocol());
                    if (next.getUserInfo() != null) throw new IOException("来源重定向不能注入登录凭据");
                    // Only 307 and 308 repeat a POST; the others continue as GET.
                    if (code != 307 && code != 308) body = null;
                    // Headers are first filtered for the new origin, and only then are the
                    // matching cookies written in.
                    current = inheritedHeaders(target.toString(), next.toString(), current);
                    mergeRedirectCookies(current, cookies.values(), next);
                    target = next;
                    continue;
                }
                // Any other non-2xx code, including 304, is an error carrying the code.
                if (code < 200 || code >= 300) throw new IOException("服务器返回 HTTP " + code);
                try (InputStream raw = connection.getInputStream()) {
                    // Decompression is applied only when the response declares gzip encoding.
                    InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                            ? new GZIPInputStream(raw) : raw;
                    // The body is capped at MAX_BODY before being decoded by its declared charset.
                    return decode(readBytes(input, MAX_BODY), connection.getContentType());
                }
            } finally {
                // The finally block runs on return, redirect and exception alike, so each hop's
                // connection is detached and closed.
                RequestScope.detach(connection);
                connection.disconnect();
            }
        }
        throw new IOException("来源重定向次数过多");
    }

    private static String decode(byte[] bytes, String contentType) {
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null) {
            // Reads the charset parameter of Content-Type: "text/html; charset=\"GBK\"" gives GBK.
            Matcher matcher = Pattern.compile("(?i)charset\\s*=\\s*\"?([\\w.:-]+)").matcher(contentType);
            if (matcher.find()) {
                try {
                    // Unknown or unsupported names throw subclasses of IllegalArgumentException
                    // and leave UTF-8 in place.
                    charset = Charset.forName(matcher.group(1));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return new String(bytes, charset);
    }

    /** Reads the stream as UTF-8; more than max bytes is an error rather than a cut-off text. */
    public static String read(InputStream in, int max) throws IOException {
        // Unlike fetch, this ignores any declared charset and always decodes UTF-8.
        return new String(readBytes(in, max), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            // The limit is checked before writing, so exactly max bytes is allowed: with max 10,
            // reads of 8 then 3 bytes throw on the second.
            if (output.size() + count > max) throw new IOException("内容超过 " + max + " 字节限制");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /** Drops line and block comments that lie outside double-quoted strings. */
    public static String withoutComments(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        // Tracks whether the scan is inside a double-quoted string; single quotes are not treated
        // as strings.
        boolean string = false;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (string) {
                out.append(c);
                // An escape copies the next character too, so \" does not end the string.
                if (c == '\\' && i + 1 < length) out.append(text.charAt(++i));
                else if (c == '"') string = false;
                continue;
            }
            char next = i + 1 < length ? text.charAt(i + 1) : 0;
            if (c == '"') {
                string = true;
                out.append(c);
            } else if (c == '/' && next == '/') {
                while (i + 1 < length && text.charAt(i + 1) != '\n' && text.charAt(i + 1) != '\r') i++;
            } else if (c == '/' && next == '*') {
                // An unterminated block comment drops the rest of the text.
                int end = text.indexOf("*/", i + 2);
                // end + 1 points at the closing '/', and the loop's i++ steps past it.
                i = end < 0 ? length : end + 1;
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- config

    /**
     * Parses a TVBox-style config: an object with sites/parses/lives/spider (and depots), a single
     * site object with "api", a bare array of sites, or the text of one JS/Python spider script.
     * Relative api, jar and spider paths resolve against the origin. Lives stay in raw.
     */
    public static Config parseConfig(String raw, String origin) throws Exception {
        Config config = new Config();
        config.raw = raw == null ? "" : raw;
        config.origin = origin == null ? "" : origin.trim();
        // A BOM after leading whitespace is removed as well, then the text is trimmed again.
        String text = config.raw.trim().replaceFirst("^\\uFEFF", "").trim();
        if (text.isEmpty()) throw new IOException("配置内容为空");
        // Comments are stripped only to detect and parse JSON; scriptSite still gets the original
        // text.
        String cleaned = withoutComments(text).trim();
        if (!cleaned.startsWith("{") && !cleaned.startsWith("[")) {
            Site script = scriptSite(text, config.origin);
            if (script == null) {
                // Text starting with '<' is taken for an HTML page, which gets its own message.
                if (cleaned.startsWith("<")) throw new IOException("地址返回的是网页，不是影视配置");
                throw new IOException("配置不是有效的 JSON，也不是可识别的脚本源");
            }
            config.sites.add(script);
            return config;
        }
        Object value;
        try {
            // nextValue reads the first JSON value of the cleaned text.
            value = new JSONTokener(cleaned).nextValue();
        } catch (JSONException error) {
            throw new IOException("配置 JSON 格式错误：" + error.getMessage(), error);
        }
        JSONObject root;
        if (value instanceof JSONArray) {
            if (!isSiteArray((JSONArray) value)) throw new IOException("配置数组不是片源列表");
            // A bare array of site objects is wrapped as the "sites" of a new root.
            root = new JSONObject().put("sites", value);
        } else if (value instanceof JSONObject) {
            root = (JSONObject) value;
        } else {
            throw new IOException("配置 JSON 格式错误");
        }
        // A config picked out of a multi-depot catalog resolves its paths against its own address.
        String child = Json.str(root, Warehouse.ORIGIN, "");
        // A non-empty Warehouse.ORIGIN value in the root replaces the loaded address as the base.
        if (!child.isEmpty()) config.origin = child;
        String base = config.origin;
        config.spider = relative(base, Json.str(root, "spider", ""), false);
        JSONArray sites = root.optJSONArray("sites");
        // A single site object with an "api" becomes a one-element sites array.
        if (sites == null && !Json.str(root, "api", "").isEmpty()) sites = new JSONArray().put(root);
        Set<String> keys = new HashSet<>();
        if (sites != null) {
            for (int i = 0; i < sites.length(); i++) {
                JSONObject item = sites.optJSONObject(i);
                if (item == null) continue;
                Site site = site(item, base);
                if (site == null) continue;
                // Later duplicates get a numbered key so prefs and history still tell them apart.
                String key = site.key;
                // Keys "a", "a", "a" become "a", "a#2" and "a#3"; the loop keeps counting until
                // the set accepts the key.
                for (int n = 2; !keys.add(key); n++) key = site.key + "#" + n;
                site.key = key;
                config.sites.add(site);
            }
        }
        JSONArray parses = root.optJSONArray("parses");
        if (parses != null) {
            for (int i = 0; i < parses.length(); i++) {
                JSONObject item = parses.optJSONObject(i);
                if (item == null) continue;
                Parse parse = new Parse();
                parse.name = Json.str(item, "name", "");
                parse.url = Json.str(item, "url", "");
                parse.type = Json.integer(item, "type", 0);
                JSONObject ext = item.optJSONObject("ext");
                // Headers under ext.header are read first, then the entry's own header.
                if (ext != null) headers(parse.headers, ext.opt("header"));
                headers(parse.headers, item.opt("header"));
                config.parses.add(parse);
            }
        }
        JSONArray depots = root.optJSONArray(Warehouse.DEPOTS);
        // A depots array in the root is used as it is; otherwise Warehouse.depots works it out
        // from the root and base.
        config.depots = depots != null ? depots : Warehouse.depots(root, base);
        JSONArray lives = root.optJSONArray("lives");
        // Fails only when there is no sites array, no non-empty lives and no depots; an empty
        // sites array still passes.
        if (sites == null && (lives == null || lives.length() == 0) && config.depots.length() == 0) {
            throw new IOException("配置中没有 sites、lives 或多仓地址");
        }
        return config;
    }

    private static Site site(JSONObject item, String base) {
        Site site = new Site();
        site.originalApi = Json.str(item, "api", "");
        // The key falls back to the name, then to the api as written.
        site.key = Json.str(item, "key", Json.str(item, "name", site.originalApi));
        // An entry with no key, name or api is dropped by the caller.
        if (site.key.isEmpty()) return null;
        site.originalKey = site.key;
        site.name = Json.str(item, "name", site.key);
        site.type = Json.integer(item, "type", 0);
        // api is resolved against the base while originalApi keeps the written form for siteId.
        site.api = relative(base, site.originalApi, false);
        site.jar = relative(base, Json.str(item, "jar", ""), false);
        site.playUrl = Json.str(item, "playUrl", "");
        Object searchable = item.opt("searchable");
        // Accepts true/false, numbers (0 is false) and the strings "0" or "false"; any other
        // string means true, and a missing value keeps the default.
        if (searchable instanceof Boolean) site.searchable = (Boolean) searchable;
        else if (searchable instanceof Number) site.searchable = ((Number) searchable).intValue() != 0;
        else if (searchable instanceof String) {
            String flag = ((String) searchable).trim();
            site.searchable = !(flag.equals("0") || flag.equalsIgnoreCase("false"));
        }
        site.requiresParser = !site.playUrl.isEmpty() || Json.integer(item, "parse", 0) != 0
                || Json.integer(item, "jx", 0) != 0;
        Object ext = item.opt("ext");
        // An ext object is kept as a JSONObject. A string is resolved with extension=true, so only
        // "./" and "../" paths change. JSON null leaves ext null, and any other type becomes its
        // text.
        if (ext instanceof JSONObject) site.ext = ext;
        else if (ext instanceof String) site.ext = relative(base, (String) ext, true);
        else if (ext != null && ext != JSONObject.NULL) site.ext = ext.toString();
        headers(site.headers, item.opt("header"));
        return site;
    }

    /** Object or JSON-text headers; anything else is ignored. */
    private static void headers(Map<String, String> target, Object header) {
        if (header instanceof String) {
            try {
                // JSON text is parsed into an object; text that does not parse adds no headers.
                header = new JSONObject((String) header);
            } catch (JSONException ignored) {
                return;
            }
        }
        if (header instanceof JSONObject) MediaOptions.headers(target, (JSONObject) header);
    }

    /**
     * Resolves ./, ../ and /-rooted paths (and, outside ext, bare script/jar/json file names)
     * against the origin; a ";md5;…" suffix is kept. Anything else is returned as written.
     */
    private static String relative(String base, String value, boolean extension) {
        // With no base, the value comes back unchanged, and null becomes an empty string.
        if (value == null || value.isEmpty() || base == null || base.isEmpty()) return value == null ? "" : value;
        String trimmed = value.trim();
        // Absolute references and class names starting with "csp_" are never resolved.
        if (SCHEME.matcher(trimmed).matches() || trimmed.startsWith("csp_")) return value;
        // The md5 marker is matched in any case and only the first one splits.
        String[] parts = trimmed.split("(?i);md5;", 2);
        boolean path = parts[0].startsWith("./") || parts[0].startsWith("../")
                || (!extension && (parts[0].startsWith("/")
                || parts[0].matches("[^\\s:{}\\[\\]\"]+\\.(?:m?js|py|jar|json|txt)(?:[?#].*)?")));
        if (!path) return value;
        try {
            String resolved = resolve(base, parts[0]);
            return parts.length == 2 ? resolved + ";md5;" + parts[1] : resolved;
        } catch (Exception error) {
            // A resolution failure returns the value as written instead of failing the whole
            // config.
            return value;
        }
    }

    /**
     * One spider script as a single type-3 site. A Python file keeps its address; pasted Python
     * runs as csp_LocalPython. JS text is carried in ext._mm_entrySource so no fetch is needed;
     * a DRPY rule without a script address runs as csp_Drpy. Null when the text is no script.
     */
    private static Site scriptSite(String text, String origin) throws Exception {
        // The origin's path without query or fragment, lower-cased, decides by extension.
        String path = origin.split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
        // A ".py" address always means Python; a ".js" or ".mjs" address rules out sniffing the
        // text as Python.
        boolean python = path.endsWith(".py") || (!path.matches(".*\\.m?js") && looksLikePython(text));
        // JavaScript is chosen by extension, a DRPY rule or a JS marker, and only when Python was
        // not chosen.
        boolean js = !python && (path.matches(".*\\.m?js") || looksLikeDrpyRule(text) || looksLikeJs(text));
        if (!python && !js) return null;
        Site site = new Site();
        site.type = 3;
        boolean fromFile = python ? path.endsWith(".py") : path.matches(".*\\.m?js");
        if (python) {
            site.api = fromFile ? origin : "csp_LocalPython";
            // Pasted Python is kept as the ext text so it can run without an address.
            if (!fromFile) site.ext = text;
        } else {
            // A linked script keeps its address; pasted text gets one of two fixed api names
            // depending on whether it is a DRPY rule.
            site.api = fromFile ? origin : looksLikeDrpyRule(text) ? "csp_Drpy" : "imported.js";
            site.ext = new JSONObject().put("_mm_entrySource", text);
        }
        site.originalApi = site.api;
        // The key comes from the address for linked scripts and from the text for pasted ones, so
        // loading the same script again gives the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((fromFile ? origin : text).getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder("script_");
        // The first 6 bytes give 12 hex characters after "script_".
        for (int i = 0; i < 6; i++) key.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
        site.key = key.toString();
        site.originalKey = site.key;
        String name = fromFile ? path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]+$", "") : "";
        // Pasted scripts, and names that come out empty, get the fixed default name.
        site.name = name.isEmpty() ? "导入脚本" : name;
        return site;
    }

    private static boolean looksLikePython(String text) {
        // A line starting "class Spider", or else both an import line and a def line, mark Python.
        return Pattern.compile("(?m)^\\s*class\\s+Spider\\b").matcher(text).find()
                || (Pattern.compile("(?m)^\\s*(?:import\\s+\\w|from\\s+\\S+\\s+import\\s)").matcher(text).find()
                && Pattern.compile("(?m)^\\s*def\\s+\\w+\\s*\\(").matcher(text).find());
    }

    private static boolean looksLikeJs(String text) {
        // Marker text at the start (after a BOM), runtime markers anywhere, or an "export default"
        // line mark JavaScript.
        String trimmed = text.trim().replaceFirst("^\\uFEFF", "").trim();
        return trimmed.startsWith("//bb") || text.contains("__jsEvalReturn") || text.contains("__JS_SPIDER__")
                || Pattern.compile("(?m)^\\s*export\\s+default\\b").matcher(text).find();
    }

    /** A non-empty array whose every entry is a site object with an api. */
    public static boolean isSiteArray(JSONArray array) {
        // An empty array is not a site list, and one entry without an api rejects the whole array.
        if (array == null || array.length() == 0) return false;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null || Json.str(item, "api", "").isEmpty()) return false;
        }
        return true;
    }

    /** A standalone DRPY rule declares "var rule = {…}"; a spider runtime script does not count. */
    public static boolean looksLikeDrpyRule(String text) {
        // Text that also carries the runtime marker is a spider script, so it is not treated as a
        // bare rule.
        return text != null && !text.contains("__jsEvalReturn") && DRPY_RULE.matcher(text).find();
    }

    /** Like optString, but JSON null and missing keys give the fallback instead of "null". */
    public static String optSafeString(JSONObject object, String key, String fallback) {
        if (object == null || key == null || !object.has(key) || object.isNull(key)) return fallback;
        Object value = object.opt(key);
        // Non-string values are turned into text: the number 5 gives "5".
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    // ---------------------------------------------------------------- listings

    /**
     * A list page, home, search or detail payload: JSON {list:[vod_*…], page, pagecount} or the
     * MacCMS XML form. Blank text is an empty page; malformed JSON throws.
     */
    public static Listing listing(String raw) throws Exception {
        Listing listing = new Listing();
        // A leading BOM is removed before choosing the format.
        String text = raw == null ? "" : raw.trim().replaceFirst("^\\uFEFF", "");
        if (text.isEmpty()) return listing;
        // Text starting with '<' is read as the XML form.
        if (text.startsWith("<")) return xmlListing(text);
        // Malformed JSON throws here, as the doc comment promises.
        JSONObject root = new JSONObject(text);
        // Page values below 1 are raised to 1.
        listing.page = Math.max(1, Json.integer(root, "page", 1));
        JSONArray list = root.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // Non-object entries in "list" are skipped.
                if (item != null) listing.videos.add(video(item));
            }
        }
        listing.pageCount = pageCount(root, listing.page);
        return listing;
    }

    /** Without pagecount (or total and limit) the current page is taken as the last one. */
    private static int pageCount(JSONObject root, int page) {
        // "pagecount" is read first, then "pageCount"; -1 marks neither as present.
        int count = Json.integer(root, "pagecount", Json.integer(root, "pageCount", -1));
        if (count < 0) {
            int total = Json.integer(root, "total", -1), limit = Json.integer(root, "limit", -1);
            // Falls back to the ceiling of total over limit: total 45, limit 20 gives 3, and total
            // 0 gives 0. Without both, the current page is taken as the last.
            count = total >= 0 && limit > 0 ? (total + limit - 1) / limit : page;
        }
        // Negative counts from the payload are clamped to 0.
        return Math.max(0, count);
    }

    private static Video video(JSONObject item) {
        Video video = new Video();
        video.id = Json.str(item, "vod_id", "");
        video.title = Json.str(item, "vod_name", "");
        video.poster = Json.str(item, "vod_pic", "");
        video.year = Json.str(item, "vod_year", "");
        video.remarks = Json.str(item, "vod_remarks", "");
        video.description = Json.str(item, "vod_content", "");
        video.actor = Json.str(item, "vod_actor", "");
        video.director = Json.str(item, "vod_director", "");
        video.area = Json.str(item, "vod_area", "");
        video.tag = Json.str(item, "vod_tag", "");
        video.genre = Json.str(item, "type_name", "");
        video.action = Json.str(item, "action", "");
        video.doubanScore = Json.str(item, "vod_douban_score", "");
        // Play sources and play URLs are split into lines and episodes by lines().
        lines(video, Json.str(item, "vod_play_from", ""), Json.str(item, "vod_play_url", ""));
        return video;
    }

    /** "$$$" separates lines, "#" episodes and "$" an episode's name from its url. */
    private static void lines(Video video, String from, String urls) {
        // With no URLs the video gets no lines at all.
        if (urls.isEmpty()) return;
        // String.split drops trailing empty groups, so names and groups may differ in length;
        // missing or blank names get a numbered default.
        String[] names = from.isEmpty() ? new String[0] : from.split("\\$\\$\\$");
        String[] groups = urls.split("\\$\\$\\$");
        for (int i = 0; i < groups.length; i++) {
            Line line = new Line();
            line.name = i < names.length && !names[i].trim().isEmpty() ? names[i].trim() : "线路 " + (i + 1);
            // Each group splits into episodes on '#'; blank entries are skipped.
            String[] items = groups[i].split("#");
            for (int j = 0; j < items.length; j++) {
                String entry = items[j].trim();
                if (entry.isEmpty()) continue;
                // Only the first '$' splits name from URL, so the URL itself may contain '$'.
                int dollar = entry.indexOf('$');
                Episode episode = new Episode();
                episode.url = (dollar >= 0 ? entry.substring(dollar + 1) : entry).trim();
                // Entries with an empty URL are skipped and leave no gap in numbering.
                if (episode.url.isEmpty()) continue;
                // A leading '$' gives an empty name, which falls back to the default below.
                String name = dollar > 0 ? entry.substring(0, dollar).trim() : "";
                // Default names number by episodes already added: in "A$u1#u2" the second entry is
                // named as episode 2.
                episode.name = name.isEmpty() ? "第" + (line.episodes.size() + 1) + "集" : name;
                line.episodes.add(episode);
            }
            // A line is added even when none of its entries produced an episode.
            video.lines.add(line);
        }
    }

    private static Listing xmlListing(String text) {
        Listing listing = new Listing();
        // The XML parser keeps tag case, which is why names are compared ignoring case below.
        Document document = Jsoup.parse(text, "", Parser.xmlParser());
        Element list = document.selectFirst("list");
        if (list == null) return listing;
        listing.page = Math.max(1, number(list.attr("page"), 1));
        for (Element item : list.children()) {
            // Only "video" children of the list are read; other elements are ignored.
            if (!"video".equalsIgnoreCase(item.tagName())) continue;
            Video video = new Video();
            video.id = child(item, "id");
            video.title = child(item, "name");
            video.poster = child(item, "pic");
            video.year = child(item, "year");
            video.remarks = child(item, "note");
            video.description = child(item, "des");
            video.actor = child(item, "actor");
            video.director = child(item, "director");
            video.area = child(item, "area");
            video.genre = child(item, "type");
            StringBuilder from = new StringBuilder(), urls = new StringBuilder();
            // Each dd is one line: its flag attribute is the line name and its text the URLs,
            // joined with "$$$" so lines() can parse them like JSON.
            for (Element dd : item.select("dl > dd")) {
                if (urls.length() > 0) {
                    from.append("$$$");
                    urls.append("$$$");
                }
                from.append(dd.attr("flag"));
                urls.append(dd.text());
            }
            lines(video, from.toString(), urls.toString());
            listing.videos.add(video);
        }
        String pages = list.attr("pagecount");
        // A missing pagecount means the current page is the last; an unparsable one also falls
        // back to the page, and negatives become 0.
        listing.pageCount = pages.isEmpty() ? listing.page : Math.max(0, number(pages, listing.page));
        return listing;
    }

    private static String child(Element parent, String tag) {
        for (Element element : parent.children()) {
            // Only direct children are checked, and the first matching tag wins.
            if (tag.equalsIgnoreCase(element.tagName())) return element.text().trim();
        }
        return "";
    }

    private static int number(String text, int fallback) {
        try {
            // Surrounding whitespace is allowed; any parse failure gives the fallback.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    /** The "class" entries (type_id, type_name) of a home payload; entries lacking either are skipped. */
    public static List<Category> categories(String raw) throws Exception {
        List<Category> out = new ArrayList<>();
        String text = raw == null ? "" : raw.trim().replaceFirst("^\\uFEFF", "");
        if (text.isEmpty()) return out;
        // The XML form lists categories as "ty" elements under "class", id in an attribute and
        // name as text.
        if (text.startsWith("<")) {
            for (Element ty : Jsoup.parse(text, "", Parser.xmlParser()).select("class > ty")) {
                String id = ty.attr("id").trim(), name = ty.text().trim();
                if (!id.isEmpty() && !name.isEmpty()) out.add(new Category(id, name));
            }
            return out;
        }
        // Malformed JSON throws, and a payload without a "class" array has no categories.
        JSONArray classes = new JSONObject(text).optJSONArray("class");
        if (classes == null) return out;
        for (int i = 0; i < classes.length(); i++) {
            JSONObject item = classes.optJSONObject(i);
            if (item == null) continue;
            String id = Json.str(item, "type_id", ""), name = Json.str(item, "type_name", "");
            if (!id.isEmpty() && !name.isEmpty()) out.add(new Category(id, name));
        }
        return out;
    }

    // ---------------------------------------------------------------- titles and scores

    /**
     * The title without bracketed notes and trailing quality, language or status words, so other
     * sources find the same work ("庆余年第二季[蓝光]" gives "庆余年第二季"). Seasons are kept.
     */
    public static String searchTitle(Video video) {
        if (video == null || video.title == null) return "";
        String title = video.title.trim();
        // Square and CJK brackets are removed whatever they hold; parentheses only when they hold
        // a quality, language, resolution or status word.
        String cleaned = title.replaceAll("[【\\[「『][^】\\]」』]*[】\\]」』]", " ")
                .replaceAll("[（(](?:[^）)]*?(?:版|语|字|清|画质|蓝光|完结|更新|HD|BD|TC|\\d{3,4}[Pp]|4K)[^）)]*)[）)]", " ");
        String previous;
        // Each pass removes at most one trailing word per pattern, so the loop repeats until
        // nothing changes: "Alive 国语 1080P" loses " 1080P" first, then " 国语", giving "Alive".
        do {
            previous = cleaned;
            cleaned = cleaned.trim()
                    .replaceAll("[\\s·|_-]*(?:高清|超清|蓝光|标清|国语|粤语|国粤双语|中字|中英字幕|双语|完结|全集|未删减|抢先版|无删减)$", "")
                    // Latin tokens only count after a separator or a Chinese character, so "Cats" stays.
                    .replaceAll("(?:[\\s·|_-]+|(?<=[\\u4e00-\\u9fff]))(?:4K|8K|HDR|\\d{3,4}[Pp]|HD|BD|TC|TS)$", "");
        } while (!cleaned.equals(previous));
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        // If nothing is left, the original title is returned: "[HD]" cleans to empty and comes
        // back as "[HD]".
        return cleaned.isEmpty() ? title : cleaned;
    }

    /** A Douban score in 0–10 ("8.5", "8.5分"); anything else is 0. */
    public static double parseValidDoubanScore(String text) {
        if (text == null) return 0;
        // A trailing "分" suffix is removed before parsing.
        String value = text.trim().replaceFirst("分$", "").trim();
        try {
            double score = Double.parseDouble(value);
            // Only values above 0 and up to 10 count: "0" and "10.5" give 0, and "NaN", which
            // parseDouble accepts, is caught by the NaN check.
            return !Double.isNaN(score) && score > 0 && score <= 10 ? score : 0;
        } catch (NumberFormatException error) {
            return 0;
        }
    }
}
