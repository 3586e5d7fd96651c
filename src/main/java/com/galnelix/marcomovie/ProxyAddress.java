package com.galnelix.marcomovie;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Restricted proxy endpoint and loopback-only address predicates. */
final class ProxyAddress {
    // Port of the local source proxy listener.
    static volatile int port = 9978;
    // Secret that the source proxy accepts in the "_mm_token" query parameter.
    static volatile String token = "";

    /**
     * Loopback listener address on the current port, with no path.
     */
    static String base() {
        return "http://127.0.0.1:" + port;
    }

    /**
     * Returns true when the address, after rewriting, targets the loopback source proxy listener
     * on the current port.
     */
    static boolean isSourceProxy(String candidate) {
        return isListenerAddress(rewrite(candidate));
    }

    /**
     * Requires http, a loopback host, the current port and exactly the path "/proxy"; a parse
     * failure gives false.
     */
    private static boolean isListenerAddress(String rewritten) {
        try {
            URI uri = new URI(rewritten);
            return "http".equalsIgnoreCase(uri.getScheme())
                    && isLoopbackHost(uri.getHost())
                    && uri.getPort() == port
                    && "/proxy".equals(uri.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns a copy of the headers. For listener requests that carry exactly one matching token,
     * Origin and Host are moved into X-Movie-Origin and X-Movie-Host.
     */
    static Map<String, String> requestHeaders(String target, Map<String, String> requested) {
        // A copy is always returned; the caller's map is never modified.
        Map<String, String> result = new LinkedHashMap<String, String>(requested);
        if (!isListenerAddress(target) || token.isEmpty()) return result;
        try {
            URI uri = new URI(target);
            String query = uri.getRawQuery();
            int seen = 0;
            if (query != null) {
                for (String part : query.split("&")) {
                    String[] pair = part.split("=", 2);
                    // The parameter name is matched case-insensitively after URL decoding; the
                    // value must equal the token exactly.
                    if (!"_mm_token".equalsIgnoreCase(URLDecoder.decode(pair[0], "UTF-8"))) continue;
                    // Any _mm_token with no value or the wrong value leaves the headers untouched.
                    if (pair.length != 2 || !token.equals(URLDecoder.decode(pair[1], "UTF-8"))) {
                        return result;
                    }
                    seen++;
                }
            }
            // A missing or repeated token also leaves them untouched; "_mm_token=T&_mm_token=T"
            // gives seen 2.
            if (seen != 1) return result;
        } catch (Exception ignored) {
            return result;
        }
        String origin = null;
        String originalHost = null;
        // Caller-supplied X-Movie-* headers are dropped, so those names only ever carry the moved
        // Origin and Host. Empty values are dropped entirely.
        for (Iterator<Map.Entry<String, String>> it = result.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            if ("Origin".equalsIgnoreCase(key)) {
                origin = entry.getValue();
                it.remove();
            } else if ("Host".equalsIgnoreCase(key)) {
                originalHost = entry.getValue();
                it.remove();
            } else if ("X-Movie-Origin".equalsIgnoreCase(key)
                    || "X-Movie-Host".equalsIgnoreCase(key)) {
                it.remove();
            }
        }
        if (origin != null && !origin.isEmpty()) result.put("X-Movie-Origin", origin);
        if (originalHost != null && !originalHost.isEmpty()) result.put("X-Movie-Host", originalHost);
        return result;
    }

    // Rewrites to the current source listener, adding the current token.
    static String rewrite(String url) {
        return rewrite(url, port, token);
    }

    /** Rewrites a loopback proxy address to the given listener port without adding a token. */
    static String rewrite(String url, int endpoint) {
        return rewrite(url, endpoint, "");
    }

    static String rewrite(String url, int endpoint, String capabilityToken) {
        // The input comes back unchanged on null, an endpoint outside 1-65535, a non-listener
        // address or any parse error.
        if (url == null || endpoint < 1 || endpoint > 65535) return url;
        try {
            String value = url.trim();
            if (value.regionMatches(true, 0, "proxy://", 0, 8)) {
                String rest = value.substring(8);
                while (rest.startsWith("/") || rest.startsWith("?")) rest = rest.substring(1);
                value = "http://127.0.0.1:9978/proxy" + (rest.isEmpty() ? "" : "?" + rest);
            }
            // Placeholder ports -1 and 0 become 9978 so they pass the port check; only when a "/"
            // follows the port.
            value = value.replace("http://127.0.0.1:-1/", "http://127.0.0.1:9978/")
                    .replace("http://localhost:-1/", "http://localhost:9978/")
                    .replace("http://127.0.0.1:0/", "http://127.0.0.1:9978/")
                    .replace("http://localhost:0/", "http://localhost:9978/");
            // Encoded before parsing because URI rejects characters such as space or "|".
            value = sanitizePathAndQuery(value);
            URI uri = new URI(value);
            String host = uri.getHost();
            // getPort() is -1 when no port is given, which never passes this check.
            int valuePort = uri.getPort();
            // Accept the requested port, port 0 and the 9978-9999 range.
            boolean acceptedPort = valuePort == endpoint
                    || valuePort == 0
                    || (valuePort >= 9978 && valuePort <= 9999);
            if (!"http".equalsIgnoreCase(uri.getScheme()) || !isLoopbackHost(host)
                    || !"/proxy".equals(uri.getPath()) || !acceptedPort) return url;
            String query = uri.getRawQuery();
            // The token is added only when no "_mm_token=" exists; an existing one is kept as is.
            // Example: "a=1" becomes "a=1&_mm_token=T".
            if (capabilityToken != null && !capabilityToken.isEmpty()
                    && (query == null || !query.contains("_mm_token="))) {
                query = (query == null || query.isEmpty() ? "" : query + "&")
                        + "_mm_token=" + capabilityToken;
            }
            return "http://127.0.0.1:" + endpoint + uri.getRawPath()
                    + (query == null ? "" : "?" + query)
                    + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
        } catch (Exception ignored) {
            return url;
        }
    }

    /**
     * Percent-encodes characters that are not allowed unescaped in a URI, in the part after the
     * authority only.
     */
    static String sanitizePathAndQuery(String value) {
        // Null yields "", not null. "%" is left alone, so existing escapes survive; the scheme and
        // authority are never touched.
        if (value == null) return "";
        int scheme = value.indexOf("://");
        if (scheme < 0) return value;
        int pathStart = value.indexOf('/', scheme + 3);
        if (pathStart < 0) return value;
        String head = value.substring(0, pathStart);
        String path = value.substring(pathStart)
                .replace("[", "%5B").replace("]", "%5D").replace("|", "%7C")
                .replace("{", "%7B").replace("}", "%7D").replace("\"", "%22")
                .replace("<", "%3C").replace(">", "%3E").replace("\\", "%5C")
                .replace("^", "%5E").replace("`", "%60").replace(" ", "%20");
        return head + path;
    }

    static boolean isLoopbackHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String value = host.trim();
        if ("::1".equals(value)) return true;
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            if (end < 0) return false;
            value = value.substring(0, end + 1);
        } else {
            int separator = value.indexOf(':');
            if (separator >= 0) value = value.substring(0, separator);
        }
        return "127.0.0.1".equals(value) || "localhost".equalsIgnoreCase(value)
                || "[::1]".equals(value);
    }

    /** Returns true for gateway statuses (502, 503, 504) after which a direct retry is made. */
    static boolean shouldRetryDirectAfterStatus(int statusCode) {
        return statusCode == 502 || statusCode == 503 || statusCode == 504;
    }

    /**
     * Asks the default proxy selector, without issuing a request, whether a non-loopback URL
     * would go through a proxy.
     */
    static boolean hasActiveHttpProxy(URL url) {
        if (url == null || isLoopbackHost(url.getHost())) return false;
        try {
            ProxySelector selector = ProxySelector.getDefault();
            if (selector == null) return false;
            List<Proxy> proxies = selector.select(url.toURI());
            if (proxies == null) return false;
            for (Proxy proxy : proxies) {
                // DIRECT and null entries are skipped; any other entry means a proxy is in use.
                // Exceptions give false.
                if (proxy == null || proxy.type() == Proxy.Type.DIRECT) continue;
                return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    /** Opens a connection; loopback targets always bypass any proxy. */
    static HttpURLConnection openHttpConnection(URL url) throws IOException {
        return openHttpConnection(url, false);
    }

    static HttpURLConnection openHttpConnection(URL url, boolean preferDirect)
            throws IOException {
        // preferDirect forces a direct connection for any host, not only loopback.
        if (preferDirect || isLoopbackHost(url.getHost())) {
            return (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        }
        return (HttpURLConnection) url.openConnection();
    }

    // Installs, once, a process-wide selector that sends loopback traffic directly and forwards
    // everything else to the previous selector.
    static synchronized void ensureLoopbackDirectProxySelector() {
        ProxySelector current = ProxySelector.getDefault();
        if (current instanceof LoopbackDirectProxySelector) return;
        ProxySelector.setDefault(new LoopbackDirectProxySelector(current));
    }

    private static final class LoopbackDirectProxySelector extends ProxySelector {
        private final ProxySelector delegate;

        LoopbackDirectProxySelector(ProxySelector delegate) {
            this.delegate = delegate;
        }

        @Override public List<Proxy> select(URI uri) {
            if (uri != null && isLoopbackHost(uri.getHost())) {
                return Collections.singletonList(Proxy.NO_PROXY);
            }
            if (delegate != null) {
                List<Proxy> selected = delegate.select(uri);
                // Never return a null or empty list; fall back to a direct connection.
                if (selected != null && !selected.isEmpty()) return selected;
            }
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override public void connectFailed(URI uri, SocketAddress endpoint, IOException cause) {
            // Failures on loopback are not reported to the delegate, because it never chose a
            // route for them.
            if (delegate != null && (uri == null || !isLoopbackHost(uri.getHost()))) {
                delegate.connectFailed(uri, endpoint, cause);
            }
        }
    }

    /**
     * Checks a request to the local listener: a given host must be loopback, no fetch mode may be
     * set, the fetch site may only be "none" or "same-origin", and a supplied value must equal the
     * expected one (always when strict, otherwise only when an expected value is set).
     */
    static boolean isAllowedRequest(String host, String fetchMode, String fetchSite,
            String expected, String supplied, boolean strict) {
        // A missing host passes; a present one must be loopback.
        if (host != null && !host.isEmpty() && !isLoopbackHost(host)) return false;
        if (fetchMode != null && !fetchMode.isEmpty()) return false;
        if (fetchSite != null && !fetchSite.isEmpty()
                && !"none".equalsIgnoreCase(fetchSite.trim())
                && !"same-origin".equalsIgnoreCase(fetchSite.trim())) return false;
        // A missing supplied value passes even in strict mode. In strict mode a null expected
        // value rejects any supplied one.
        if (supplied != null && !supplied.isEmpty()) {
            if (strict) return supplied.equals(expected);
            if (expected != null && !expected.isEmpty()) return supplied.equals(expected);
        }
        return true;
    }
}
