package com.galnelix.marcomovie;

import android.app.Application;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Local HTTP proxy that serves player requests on the loopback interface. */
public final class LocalProxy implements Closeable {
    /**
     * Resolves a non-script proxy request; the result is read as a Number status, content type,
     * body and an optional header Map at index 3.
     */
    interface SourceResolver {
        Object[] resolve(Application app, Cms.Config config, Map<String, String> params) throws Exception;
    }

    /**
     * Resolves script routes (do=js or do=py) and returns the same result shape as SourceResolver.
     */
    interface ScriptResolver {
        Object[] resolve(Map<String, String> params) throws Exception;
    }

    /**
     * Receives trimmed danmaku URLs from action or proxy requests.
     */
    interface DanmakuConsumer {
        void accept(String value);
    }

    /**
     * A random 32-hex-character value, published as ProxyAddress.token and checked by
     * ProxyAddress.isAllowedRequest on every request.
     */
    final String token = UUID.randomUUID().toString().replace("-", "");
    final Application app;
    final Cms.Config config;
    private final ScriptResolver scripts;
    private final SourceResolver sources;
    /**
     * Four core threads, 32 at most, and a SynchronousQueue, so no task waits in a queue: with 32
     * threads busy, execute throws RejectedExecutionException and the acceptor drops the socket.
     */
    final ThreadPoolExecutor requests = new ThreadPoolExecutor(4, 32, 60, TimeUnit.SECONDS,
            new SynchronousQueue<>());
    /**
     * Maps each open connection to its scope so close can cancel and close them all; each worker
     * removes its own entry when it finishes.
     */
    final Map<Socket, RequestScope> activeRequests = new ConcurrentHashMap<>();
    final ServerSocket server;
    /**
     * Set once by close and read by the acceptor, the serve loop and the continuation loop to stop
     * work.
     */
    volatile boolean closed;
    /**
     * Replaceable callback; it is copied into a local before use because it is volatile and may be
     * null.
     */
    volatile DanmakuConsumer danmakuConsumer = CspEngine::onPluginDanmaku;

    static boolean loopbackHost(String host) {
        return ProxyAddress.isLoopbackHost(host);
    }

    LocalProxy(Application app, Cms.Config config, ScriptResolver scripts, SourceResolver sources) throws IOException {
        ProxyAddress.ensureLoopbackDirectProxySelector();
        this.app = app; this.config = config; this.scripts = scripts; this.sources = sources;
        // Binding happens before the acceptor starts, and the port and token are published here,
        // so addresses built later by rewrite point at this listener.
        server = bind(); ProxyAddress.port = server.getLocalPort(); ProxyAddress.token = token;
        Thread acceptor = new Thread(() -> {
            while (!closed) {
                Socket socket = null;
                RequestScope requestScope = null;
                try {
                    // Blocks until a client connects; close closes the server, which makes accept
                    // throw and ends the loop.
                    socket = server.accept();
                    requestScope = new RequestScope();
                    activeRequests.put(socket, requestScope);
                    Socket acceptedSocket = socket;
                    RequestScope acceptedScope = requestScope;
                    // Each accepted connection is served on the worker pool;
                    // the accept loop only hands sockets off.
                    try {
                        // Rechecks closed after accept so a connection that arrives during
                        // shutdown takes the same cleanup path as a full pool.
                        if (closed) throw new RejectedExecutionException();
                        requests.execute(() -> {
                            try {
                                acceptedScope.call(() -> { serve(acceptedSocket); return null; });
                            } catch (Exception ignored) {
                            } finally {
                                // Runs whether serve returned or threw, so the worker cancels the
                                // scope, drops the map entry and closes the socket.
                                acceptedScope.cancel();
                                activeRequests.remove(acceptedSocket);
                                try { acceptedSocket.close(); } catch (IOException ignored) {}
                            }
                        });
                    } catch (RejectedExecutionException accepted) {
                        // The pool is full or shut down, so the connection is dropped without any
                        // response.
                        activeRequests.remove(socket);
                        acceptedScope.cancel();
                        socket.close();
                    }
                } catch (IOException accepted) {
                    // An accept failure while still open shuts the whole proxy down; the loop then
                    // exits because close sets closed.
                    if (!closed) close();
                }
            }
        }, "movie-loopback-proxy");
        // A daemon thread, so the listener does not keep the process alive.
        acceptor.setDaemon(true); acceptor.start();
    }

    public LocalProxy(Application app, Cms.Config config) throws IOException {
        // Default wiring: script routes go to JsEngine::proxyFor, all other routes to
        // CspEngine::proxy.
        this(app, config, JsEngine::proxyFor, CspEngine::proxy);
    }

    LocalProxy(Application app, Cms.Config config, ScriptResolver scripts) throws IOException {
        this(app, config, scripts, CspEngine::proxy);
    }

    /**
     * Tries the fixed port 9978 first; if it is taken, binds a port chosen by the system, which
     * the constructor then publishes. Both attempts bind only 127.0.0.1.
     */
    static ServerSocket bind() throws IOException {
        ServerSocket socket = new ServerSocket();
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9978));
            return socket;
        } catch (BindException preferred) {
            // The first socket is closed before the fallback is tried, so it is not left open.
            socket.close();
            ServerSocket fallback = new ServerSocket();
            try {
                fallback.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
                return fallback;
            } catch (IOException e) { fallback.close(); throw e; }
        } catch (IOException e) { socket.close(); throw e; }
    }

    static String address() { return ProxyAddress.base(); }

    /**
     * Uses the currently published port and token, which belong to the most recently constructed
     * proxy.
     */
    static String rewrite(String url) {
        return ProxyAddress.rewrite(url, ProxyAddress.port, ProxyAddress.token);
    }

    void serve(Socket socket) {
        try (Socket owner = socket) {
            // Connections from non-loopback addresses are closed without a response.
            if (socket.getInetAddress() == null || !socket.getInetAddress().isLoopbackAddress()) return;
            try {
                socket.setTcpNoDelay(true);
            } catch (SocketException ignored) {}
            // The first request gets 30 seconds to arrive.
            owner.setSoTimeout(30000);
            BufferedInputStream in = new BufferedInputStream(owner.getInputStream(), 8192);
            OutputStream out = new BufferedOutputStream(owner.getOutputStream(), 65536);
            boolean first = true;
            int waitingLines = 0;
            while (!closed) {
                // Between keep-alive requests the idle wait drops to 15 seconds; a timeout ends
                // serve through the outer catch.
                if (!first) owner.setSoTimeout(15000);
                // Lines are capped at 8192 bytes; a longer line throws and closes the connection.
                String requestLine = lineOrNull(in, 8192);
                if (requestLine == null) break;
                if (requestLine.isEmpty()) {
                    // Tolerate up to two empty lines between requests.
                    if (++waitingLines > 2) break;
                    continue;
                }
                // Once a request line arrives, the full 30 seconds apply again while the request
                // is read and answered.
                if (!first) owner.setSoTimeout(30000);
                waitingLines = 0;
                // serveSingleRequest returns false whenever its response said Connection: close or
                // the stream cannot carry another request.
                if (!serveSingleRequest(requestLine, in, out)) break;
                first = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when the connection may be reused, and every error response sent through
     * simple closes it. Later puts into m override earlier ones without regard to case: headers
     * first, then query values, then body fields. So a query do=js overrides a header named Do.
     */
    private boolean serveSingleRequest(String requestLine, InputStream in, OutputStream out) throws Exception {
        // Splits on single spaces: "GET /proxy?x=1 HTTP/1.1" gives method GET, uri /proxy?x=1 and
        // version HTTP/1.1. A request line without a version is treated as HTTP/1.1.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return false;
        String method = parts[0]; String uri = parts[1];
        String version = parts.length >= 3 ? parts[2] : "HTTP/1.1";
        int q = uri.indexOf('?');
        String path = q >= 0 ? uri.substring(0, q) : uri;
        String qs = q >= 0 ? uri.substring(q + 1) : null;
        boolean action = "/action".equals(path) && (method.equals("GET") || method.equals("POST"));
        // Only GET or HEAD on /proxy and GET or POST on /action are served; anything else gets 404
        // and the connection closes.
        if (!(("/proxy".equals(path) && (method.equals("GET") || method.equals("HEAD"))) || action)) {
            simple(out, 404, "Not found"); return false;
        }
        // requestHeaders uses lower-cased keys, while m keeps the original header names but
        // compares them without regard to case.
        Map<String, String> requestHeaders = new LinkedHashMap<>();
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> queryValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        int headerBytes = 0;
        while (true) {
            String line = lineOrNull(in, 8192);
            if (line == null) return false;
            // The total header size counts characters without line endings and is capped at 32768;
            // going over throws, ending the connection without a response.
            headerBytes += line.length(); if (headerBytes > 32768) throw new IOException("Headers too large");
            if (line.isEmpty()) break;
            int colon = line.indexOf(':');
            if (colon > 0) {
                String key = line.substring(0, colon).trim();
                String headerKey = key.toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                // When a header repeats, both maps keep only its last value.
                requestHeaders.put(headerKey, value);
                m.put(key, value);
            }
        }
        byte[] body = null;
        // Only POST bodies are read, and a missing Content-Length means an empty body. A negative
        // length or one over 16384 bytes is refused with 400.
        if ("POST".equals(method)) {
            String rawContentLength = requestHeaders.get("content-length");
            int length = 0;
            if (rawContentLength != null && !rawContentLength.isEmpty()) {
                try {
                    length = Integer.parseInt(rawContentLength.trim());
                } catch (NumberFormatException e) {
                    simple(out, 400, "Invalid Content-Length"); return false;
                }
            }
            if (length < 0 || length > 16384) { simple(out, 400, "Payload too large"); return false; }
            body = new byte[length]; int read = 0;
            // Reads until the declared length or the end of the stream; a short body is trimmed to
            // the bytes actually received instead of failing.
            while (read < length) { int r = in.read(body, read, length - read); if (r < 0) break; read += r; }
            if (read < length) body = Arrays.copyOf(body, read);
        }
        // The internal marker header is removed from both maps so it is neither forwarded nor
        // passed on as a parameter; a value of 1 disables the range extension below.
        boolean chunkedClient = "1".equals(requestHeaders.remove("x-movie-chunked-client"));
        m.remove("x-movie-chunked-client");
        String connection = requestHeaders.get("connection");
        // HTTP/1.1 keeps the connection unless the client sends Connection: close; HTTP/1.0 closes
        // it unless the client sends Connection: keep-alive.
        boolean close = "close".equalsIgnoreCase(connection) || ("HTTP/1.0".equalsIgnoreCase(version)
                && !"keep-alive".equalsIgnoreCase(connection));
        boolean duplicateSecuredQuery = false;
        // Query values are URL-decoded into both maps. If decoding fails, for example on a
        // malformed percent escape, the raw pair is stored in m only.
        if (qs != null) for (String part : qs.split("&")) {
            if (part.isEmpty()) continue; String[] kv = part.split("=", 2);
            try {
                String key = URLDecoder.decode(kv[0], "UTF-8");
                String value = kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                // A repeat of do, site, sitekey or _mm_token, in any case, is recorded so a script
                // route can be rejected instead of quietly taking the last copy.
                if (queryValues.containsKey(key)
                        && Arrays.asList("do", "site", "sitekey", "_mm_token").contains(key.toLowerCase(Locale.ROOT))) {
                    duplicateSecuredQuery = true;
                }
                queryValues.put(key, value); m.put(key, value);
            } catch (Exception e) { m.put(kv[0], kv.length == 2 ? kv[1] : ""); }
        }
        // Body fields of /action requests go into m and override headers or query values of the
        // same name. JSON null members are skipped, and other values are stored through
        // String.valueOf.
        if (action && body != null && body.length > 0) {
            String text = new String(body, "UTF-8").trim();
            if (text.startsWith("{")) { // Action bodies may be JSON objects or form data.
                try {
                    JSONObject json = new JSONObject(text);
                    for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                        String key = keys.next();
                        if (!json.isNull(key)) m.put(key, String.valueOf(json.opt(key)));
                    }
                } catch (Exception ignored) {}
            } else for (String part : text.split("&")) {
                // Form pairs that fail to decode are dropped without error.
                if (part.isEmpty()) continue; String[] kv = part.split("=", 2);
                try { m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : ""); }
                catch (Exception ignored) {}
            }
        }
        // The token is removed from m so it is not passed to resolvers; for non-script routes it
        // may come from a header, a query value or a body field.
        String mmToken = m.remove("_mm_token");
        // The script route is detected from m, so do may come from a header or the body, but the
        // checks below accept do and its parent key only from the query string.
        boolean jsProxy = "js".equalsIgnoreCase(m.get("do")) || "py".equalsIgnoreCase(m.get("do"));
        if (jsProxy) {
            String type = queryValues.get("do");
            // The parent key is siteKey for py and site for js, looked up without regard to case.
            // Its value must be 32 lowercase hex characters.
            String parent = queryValues.get("py".equalsIgnoreCase(type) ? "siteKey" : "site");
            if (duplicateSecuredQuery || (!"js".equalsIgnoreCase(type) && !"py".equalsIgnoreCase(type))
                    || parent == null || !parent.matches("[a-f0-9]{32}")) {
                simple(out, 400, "Invalid script route"); return false;
            }
            // Script routes must carry the token in the query string.
            mmToken = queryValues.get("_mm_token");
        }
        // ProxyAddress decides access from Host, Origin, Sec-Fetch-Site and the token.
        if (!ProxyAddress.isAllowedRequest(requestHeaders.get("host"), requestHeaders.get("origin"),
                requestHeaders.get("sec-fetch-site"), mmToken, token, jsProxy)) {
            simple(out, 403, "Forbidden");
            return false;
        }
        // Action requests and do=danmaku proxy requests are handled here. The URL comes from path,
        // then url, then danmaku, skipping blank values.
        if (action || "danmaku".equalsIgnoreCase(m.get("do"))) {
            String actionName = m.get("do"); String requestType = m.get("type"); String url = m.get("path");
            if (url == null || url.trim().isEmpty()) url = m.get("url");
            if (url == null || url.trim().isEmpty()) url = m.get("danmaku");
            // A danmaku URL is taken for do=danmaku, for do=refresh with type=danmaku, or for
            // type=danmaku with no do.
            if (("danmaku".equalsIgnoreCase(actionName) || ("refresh".equalsIgnoreCase(actionName) && "danmaku".equalsIgnoreCase(requestType))
                    || (actionName == null && "danmaku".equalsIgnoreCase(requestType))) && url != null && !url.trim().isEmpty()) {
                DanmakuConsumer consumer = danmakuConsumer;
                if (consumer != null) consumer.accept(url.trim());
                // Requests handled here get 200 and the connection closes.
                simple(out, 200, "ok"); return false;
            }
            if ("refresh".equalsIgnoreCase(actionName) && "subtitle".equalsIgnoreCase(requestType)
                    && url != null && !url.trim().isEmpty()) {
                CspEngine.onPluginSubtitle(url.trim());
                simple(out, 200, "ok"); return false;
            }
            // An action that matches neither case gets 404; a proxy request with do=danmaku but no
            // URL falls through to the resolver.
            if (action) {
                simple(out, 404, "Not found"); return false;
            }
        }
        // do=ck gets 200 ok without calling any resolver.
        if ("ck".equalsIgnoreCase(m.get("do"))) { simple(out, 200, "ok"); return false; }
        // X-Movie-Origin and X-Movie-Host replace the Origin and Host the resolver sees; this runs
        // after the access check, which used the real values.
        String forwardedOrigin = requestHeaders.remove("x-movie-origin");
        m.remove("x-movie-origin");
        if (forwardedOrigin != null && !forwardedOrigin.isEmpty()) {
            requestHeaders.put("origin", forwardedOrigin);
            m.put("Origin", forwardedOrigin);
        }
        String forwardedHost = requestHeaders.remove("x-movie-host");
        m.remove("x-movie-host");
        if (forwardedHost != null && !forwardedHost.isEmpty()) {
            requestHeaders.put("host", forwardedHost);
            m.put("Host", forwardedHost);
        }
        // Adds canonical-case copies next to the lower-case keys, so the JSON passed to resolvers
        // holds both, e.g. range and Range.
        if (requestHeaders.containsKey("range")) requestHeaders.put("Range", requestHeaders.get("range"));
        if (requestHeaders.containsKey("user-agent")) requestHeaders.put("User-Agent", requestHeaders.get("user-agent"));
        if (requestHeaders.containsKey("cookie")) requestHeaders.put("Cookie", requestHeaders.get("cookie"));
        if (requestHeaders.containsKey("referer")) requestHeaders.put("Referer", requestHeaders.get("referer"));
        // Resolvers get all request headers as one JSON string under request-headers.
        m.put("request-headers", new JSONObject(requestHeaders).toString());
        if (jsProxy) {
            // Copied into an insertion-ordered map for script routes; header values then override
            // parameters of the same name, except the reserved routing keys.
            m = new LinkedHashMap<>(m);
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                String key = entry.getKey().toLowerCase(Locale.ROOT);
                if (!Arrays.asList("do", "site", "sitekey", "_mm_token").contains(key)) m.put(key, entry.getValue());
            }
            // do (lower-cased) and the parent key are reset from the query string, so headers or
            // body fields cannot change the script route. The query do is non-null because the
            // route check passed.
            m.put("do", queryValues.get("do").toLowerCase(Locale.ROOT));
            String parentName = "py".equals(m.get("do")) ? "siteKey" : "site";
            m.put(parentName, queryValues.get(parentName));
        }
        Object[] response;
        try {
            // Any exception or error thrown by a resolver is logged and answered with 502.
            response = jsProxy ? scripts.resolve(m)
                    : sources.resolve(app, config, m);
        } catch (Throwable t) {
            AppLog.w("LocalProxy", "source proxy failed", t);
            simple(out, 502, "Source proxy failed"); return false;
        }
        // A result needs at least three entries with a Number first; anything else gets 502.
        if (response == null || response.length < 3 || !(response[0] instanceof Number)) {
            simple(out, 502, "Invalid source response");
            return false;
        }
        // A status of 0 or 700, for example, becomes 502.
        int status = ((Number) response[0]).intValue();
        // Out-of-range status codes are answered as a bad gateway.
        if (status < 100 || status > 599) status = 502;
        String contentType = String.valueOf(response[1]);
        InputStream remote = null; long contentLength = -1;
        byte[] fixedBytes = null;
        // A stream body keeps an unknown length (-1) unless a header supplies one. Byte arrays,
        // ByteBuffers and other objects are held in memory as fixedBytes with a known length, and
        // a null body becomes empty.
        if (response[2] instanceof InputStream) {
            remote = (InputStream) response[2];
        } else if (response[2] instanceof byte[]) {
            fixedBytes = (byte[]) response[2]; contentLength = fixedBytes.length; remote = new ByteArrayInputStream(fixedBytes);
        } else if (response[2] instanceof ByteBuffer) {
            // slice reads from the buffer's current position without moving the caller's buffer.
            ByteBuffer buffer = ((ByteBuffer) response[2]).slice(); fixedBytes = new byte[buffer.remaining()];
            buffer.get(fixedBytes); contentLength = fixedBytes.length; remote = new ByteArrayInputStream(fixedBytes);
        } else {
            fixedBytes = response[2] == null ? new byte[0] : response[2].toString().getBytes("UTF-8");
            contentLength = fixedBytes.length; remote = new ByteArrayInputStream(fixedBytes);
        }
        String rangeHeader = null; boolean hasAcceptRanges = false;
        Map<String, String> responseHeaders = new LinkedHashMap<>();
        // For script routes, hop-by-hop headers, cookie-setting headers, Access-Control-* headers
        // and any header named in the script's own Connection header are dropped.
        if (response.length > 3 && response[3] instanceof Map) {
            Set<String> removedHeaders = new HashSet<>(Arrays.asList("connection", "keep-alive",
                    "proxy-authenticate", "proxy-authorization", "te", "trailer",
                    "transfer-encoding", "upgrade", "set-cookie", "set-cookie2"));
            if (jsProxy) for (Map.Entry<?, ?> entry : ((Map<?, ?>) response[3]).entrySet()) {
                if (String.valueOf(entry.getKey()).equalsIgnoreCase("Connection")) {
                    for (String token : String.valueOf(entry.getValue()).split(","))
                        removedHeaders.add(token.trim().toLowerCase(Locale.ROOT));
                }
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) response[3]).entrySet()) {
                String name = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());
                // A name or value containing CR or LF is skipped so it cannot split the header
                // block.
                if (!safe(name) || !safe(value)) continue;
                if (jsProxy && (removedHeaders.contains(name.toLowerCase(Locale.ROOT))
                        || name.toLowerCase(Locale.ROOT).startsWith("access-control-"))) continue;
                if (name.equalsIgnoreCase("Content-Length")) {
                    // For script routes a Content-Length counts only on HEAD, and it must lie
                    // between 0 and 2^53-1 or the request ends with 502. Otherwise the in-memory
                    // body length stands.
                    if (jsProxy) {
                        // Script responses only take a declared length for HEAD requests.
                        if (method.equals("HEAD")) try {
                            contentLength = Long.parseLong(value.trim());
                            if (contentLength < 0 || contentLength > 9007199254740991L)
                                throw new NumberFormatException();
                        } catch (NumberFormatException e) {
                            remote.close();
                            simple(out, 502, "Invalid script HEAD length");
                            return false;
                        }
                    } else try {
                        // For source routes any non-negative Content-Length replaces the known
                        // length; values that do not parse are ignored.
                        long parsed = Long.parseLong(value.trim());
                        if (parsed >= 0) contentLength = parsed;
                    } catch (NumberFormatException ignored) {}
                } else if (name.equalsIgnoreCase("Content-Range")) {
                    // Stored once under canonical case and parsed below.
                    rangeHeader = value.trim(); responseHeaders.put("Content-Range", rangeHeader);
                } else if (name.equalsIgnoreCase("Accept-Ranges")) {
                    responseHeaders.put("Accept-Ranges", value.trim()); hasAcceptRanges = true;
                } else if (!name.equalsIgnoreCase("Transfer-Encoding")
                        && !name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Content-Type")) {
                    // Other headers pass through; Transfer-Encoding, Connection and Content-Type
                    // are written by this method itself.
                    responseHeaders.put(name, value);
                }
            }
        }
        // null when there is no Content-Range or it does not parse.
        long[] parsedRange = parseContentRange(rangeHeader);
        if (jsProxy && status == 206) {
            // Script 206 responses must carry a well-formed range that matches
            // their in-memory body.
            if (parsedRange == null || fixedBytes == null
                    || !rangeHeader.matches("bytes [0-9]+-[0-9]+/([0-9]+|\\*)")
                    || (!rangeHeader.endsWith("/*")
                    && (parsedRange[2] <= 0 || parsedRange[1] >= parsedRange[2]))) {
                // The in-memory stream is closed before the early return.
                remote.close();
                simple(out, 502, "Invalid script byte range");
                return false;
            }
            // Skipped for HEAD, which sends no body; bytes 0-99/1000, for example, needs a body of
            // exactly 100 bytes.
            if (!method.equals("HEAD") && parsedRange[1] - parsedRange[0] + 1 != fixedBytes.length) {
                simple(out, 502, "Invalid script byte range");
                return false;
            }
        }
        // A script HEAD 206 advertises the size of the range: bytes 10-19/100 gives Content-Length
        // 10.
        if (jsProxy && status == 206 && method.equals("HEAD"))
            contentLength = parsedRange[1] - parsedRange[0] + 1;
        // A script 200 never advertises a Content-Range.
        if (jsProxy && status == 200) responseHeaders.remove("Content-Range");
        String requestedRange = requestHeaders.get("range");
        // -1 when the client sent no Range or an open-ended one such as bytes=100-.
        long clientRequestedEnd = parseClientRequestedEnd(requestedRange);
        boolean extendedRange = false;
        if (parsedRange != null) {
            // Without a declared length the size of the range is used: bytes 0-999/5000 gives
            // 1000.
            if (contentLength < 0) contentLength = parsedRange[1] - parsedRange[0] + 1;
            // Trim an upstream 206 that runs past the end the client asked for.
            if (!jsProxy && status == 206 && clientRequestedEnd >= parsedRange[0]
                    && parsedRange[1] > clientRequestedEnd) {
                // If the client asked for bytes=0-499 and the upstream sent bytes 0-999/5000, the
                // response becomes bytes 0-499/5000 with Content-Length 500 and the rest of the
                // stream stays unread. An in-memory body shorter than the cut is left unchanged.
                long truncatedLength = clientRequestedEnd - parsedRange[0] + 1;
                if ((fixedBytes == null || fixedBytes.length >= truncatedLength)) {
                    parsedRange[1] = clientRequestedEnd;
                    responseHeaders.put("Content-Range", "bytes " + parsedRange[0] + "-" + parsedRange[1]
                            + "/" + (parsedRange[2] > 0 ? String.valueOf(parsedRange[2]) : "*"));
                    contentLength = truncatedLength;
                }
            }
            // Only non-script 206 responses with a known total are extended
            // to the requested end.
            if (!chunkedClient && !jsProxy && status == 206 && parsedRange[2] > 0) {
                // If the client asked for bytes=0-4999 and the upstream sent bytes 0-999/5000, the
                // end becomes min(4999, 4999) = 4999. With no requested end, the last byte (total
                // minus one) is used.
                long maximumRequestedEnd = clientRequestedEnd >= parsedRange[0]
                        ? Math.min(clientRequestedEnd, parsedRange[2] - 1) : parsedRange[2] - 1;
                if (parsedRange[1] < maximumRequestedEnd) {
                    // The upstream window ends early: advertise the requested
                    // window and fetch the remainder with follow-up range requests.
                    long correctedEnd = maximumRequestedEnd;
                    responseHeaders.put("Content-Range", "bytes " + parsedRange[0] + "-" + correctedEnd
                            + "/" + parsedRange[2]);
                    // Content-Length now covers the whole advertised window, 5000 in the example,
                    // and the body loop below fetches the rest.
                    contentLength = correctedEnd - parsedRange[0] + 1;
                    extendedRange = true;
                }
            }
        }
        // The connection closes when the proxy is closing, the client asked for it, the range was
        // extended, or 24 or more workers are busy.
        boolean keepAlive = !closed && !close && !extendedRange
                && requests.getActiveCount() < 24;
        try {
            // Always answers as HTTP/1.1, even to 1.0 clients.
            StringBuilder header = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                    .append(reasonPhrase(status)).append("\r\nConnection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
            if (safe(contentType)) header.append("Content-Type: ").append(contentType).append("\r\n");
            // Adds Accept-Ranges: bytes to 200 and 206 responses that lack one, except script 200
            // responses.
            if (!hasAcceptRanges && (!jsProxy || status == 206) && (status == 200 || status == 206)) {
                header.append("Accept-Ranges: bytes\r\n");
            }
            for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                header.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            }
            // With no known length the body is sent chunked; HEAD responses get the header but no
            // body.
            boolean useChunkedOutput = contentLength < 0;
            if (!useChunkedOutput) header.append("Content-Length: ").append(contentLength).append("\r\n\r\n");
            else header.append("Transfer-Encoding: chunked\r\n\r\n");
            // ISO-8859-1 writes each header character as one byte.
            out.write(header.toString().getBytes("ISO-8859-1"));
            if (!method.equals("HEAD")) {
                byte[] buffer = new byte[65536]; int read;
                if (useChunkedOutput) {
                    while ((read = remote.read(buffer)) != -1) {
                        if (read == 0) continue;
                        // Each chunk starts with its size in hex; 65536 bytes gives "10000".
                        out.write((Integer.toHexString(read) + "\r\n").getBytes("US-ASCII"));
                        out.write(buffer, 0, read); out.write(new byte[] { '\r', '\n' });
                    }
                    // A zero-size chunk with no trailers ends the body.
                    out.write("0\r\n\r\n".getBytes("US-ASCII"));
                } else {
                    long remainingBody = contentLength;
                    // Offset of the next byte to send, used for follow-up range requests.
                    long nextOffset = parsedRange != null ? parsedRange[0] : 0;
                    // Reads never go past contentLength, so a stream longer than advertised is cut
                    // off.
                    while (remainingBody > 0 && (read = remote.read(buffer, 0,
                            (int) Math.min(buffer.length, remainingBody))) != -1) {
                        if (read == 0) continue;
                        out.write(buffer, 0, read);
                        remainingBody -= read; nextOffset += read;
                    }
                    continuation:
                    while (extendedRange && remainingBody > 0 && !closed) {
                        // After 1000 bytes from offset 0 with requested end 4999 this gives
                        // bytes=1000-4999; with no requested end it is open-ended.
                        String nextRange = "bytes=" + nextOffset + "-"
                                + (clientRequestedEnd >= nextOffset ? clientRequestedEnd : "");
                        // Both header case forms and m's Range are updated, so a resolver that
                        // reads any of them sees the new range.
                        requestHeaders.put("range", nextRange);
                        requestHeaders.put("Range", nextRange);
                        m.put("Range", nextRange);
                        m.put("request-headers", new JSONObject(requestHeaders).toString());
                        Object[] nextResponse = jsProxy ? scripts.resolve(m)
                                : sources.resolve(app, config, m);
                        if (nextResponse == null || nextResponse.length < 3
                                || !(nextResponse[0] instanceof Number)) break;
                        int nextStatus = ((Number) nextResponse[0]).intValue();
                        // Only 200 or 206 can continue; any other status closes a stream body and
                        // stops, leaving the response short.
                        if (nextStatus != 206 && nextStatus != 200) { closeBody(nextResponse[2]); break; }
                        // A 200 carries the whole content from the first byte.
                        long nextSkip = nextStatus == 200 ? nextOffset : 0;
                        if (nextResponse.length > 3) {
                            long[] nextParsedRange = parseContentRange(extractHeaderIgnoreCase(
                                    nextResponse[3], "Content-Range"));
                            if (nextParsedRange != null) {
                                // The returned range must contain nextOffset, and the bytes before
                                // it are skipped: a range starting at 800 for offset 1000 skips
                                // 200.
                                if (nextParsedRange[0] > nextOffset) { closeBody(nextResponse[2]); break; }
                                if (nextParsedRange[1] < nextOffset) { closeBody(nextResponse[2]); break; }
                                nextSkip = nextOffset - nextParsedRange[0];
                            }
                        }
                        // try-with-resources closes each round's body whether the round completes
                        // or breaks out.
                        try (InputStream nextBody = extractBody(nextResponse[2]).stream) {
                            while (nextSkip > 0) {
                                int skipped = nextBody.read(buffer, 0,
                                        (int) Math.min(buffer.length, nextSkip));
                                // If the stream ends before reaching nextOffset, all continuation
                                // stops.
                                if (skipped < 0) break continuation;
                                nextSkip -= skipped;
                            }
                            long copiedForResponse = 0;
                            while (remainingBody > 0 && (read = nextBody.read(buffer, 0,
                                    (int) Math.min(buffer.length, remainingBody))) != -1) {
                                if (read == 0) continue;
                                out.write(buffer, 0, read);
                                remainingBody -= read; nextOffset += read;
                                copiedForResponse += read;
                            }
                            // A round that copies no bytes ends the loop, so a resolver that
                            // returns empty bodies cannot keep it running.
                            if (copiedForResponse <= 0) break continuation;
                        }
                    }
                    // A short body leaves the connection unusable for another request.
                    if (remainingBody > 0) keepAlive = false;
                }
            }
            out.flush();
            return keepAlive;
        } finally {
            // The first body is closed even when writing fails; continuation bodies are closed in
            // their own try.
            if (remote != null) remote.close();
        }
    }

    /**
     * Same as lineOrNull, but returns an empty string at the end of the stream.
     */
    static String line(InputStream input, int limit) throws IOException {
        String line = lineOrNull(input, limit);
        return line == null ? "" : line;
    }

    /**
     * Reads up to LF, dropping every CR, and decodes the bytes as UTF-8. Returns null only at the
     * end of the stream with nothing read, and returns a last line without LF as is. Throws once
     * more than limit bytes are kept.
     */
    private static String lineOrNull(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1 && value != '\n' ) {
            if (value != '\r') line.write(value);
            if (line.size() > limit) throw new IOException("HTTP line too large");
        }
        if (value == -1 && line.size() == 0) return null;
        return line.toString("UTF-8");
    }

    /**
     * Turns a body into a readable stream the same way serveSingleRequest does for the first
     * response; the continuation loop reads only the stream.
     */
    private static BodyPayload extractBody(Object bodyValue) throws UnsupportedEncodingException {
        if (bodyValue instanceof InputStream) return new BodyPayload((InputStream) bodyValue, null);
        if (bodyValue instanceof byte[]) {
            byte[] bytes = (byte[]) bodyValue;
            return new BodyPayload(new ByteArrayInputStream(bytes), bytes);
        }
        if (bodyValue instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) bodyValue).slice();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return new BodyPayload(new ByteArrayInputStream(bytes), bytes);
        }
        byte[] bytes = bodyValue == null ? new byte[0]
                : bodyValue.toString().getBytes("UTF-8");
        return new BodyPayload(new ByteArrayInputStream(bytes), bytes);
    }

    /**
     * Only stream bodies hold resources; in-memory bodies need no closing.
     */
    private static void closeBody(Object bodyValue) throws IOException {
        if (bodyValue instanceof InputStream) ((InputStream) bodyValue).close();
    }

    /**
     * Returns the value of the first entry whose name matches without regard to case; a non-map
     * argument or a null value gives null.
     */
    private static String extractHeaderIgnoreCase(Object headerValue, String headerName) {
        if (!(headerValue instanceof Map<?, ?>)) return null;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) headerValue).entrySet()) {
            if (entry.getKey() != null && String.valueOf(entry.getKey()).equalsIgnoreCase(headerName)
                    && entry.getValue() != null) return String.valueOf(entry.getValue());
        }
        return null;
    }

    /**
     * Pairs a readable stream with its backing array, which is null for stream bodies.
     */
    private static final class BodyPayload {
        final InputStream stream;
        final byte[] fixedBytes;

        BodyPayload(InputStream stream, byte[] fixedBytes) {
            this.stream = stream;
            this.fixedBytes = fixedBytes;
        }
    }

    /**
     * Codes not listed get the generic "Response".
     */
    private static String reasonPhrase(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            case 502: return "Bad Gateway";
            default: return "Response";
        }
    }

    /** Parses a Content-Range value into [start, end, total]; total is -1 when unknown. */
    static long[] parseContentRange(String value) {
        if (value == null) return null;
        String text = value.trim();
        if (!text.regionMatches(true, 0, "bytes ", 0, 6)) return null;
        int slash = text.indexOf('/');
        String range = (slash > 6 ? text.substring(6, slash) : text.substring(6)).trim();
        String totalText = slash > 6 ? text.substring(slash + 1).trim() : "*";
        int dash = range.indexOf('-');
        if (dash <= 0 || dash >= range.length() - 1) return null;
        try {
            long start = Long.parseLong(range.substring(0, dash).trim());
            long end = Long.parseLong(range.substring(dash + 1).trim());
            long total = "*".equals(totalText) ? -1 : Long.parseLong(totalText);
            if (end < start || start < 0) return null;
            return new long[] { start, end, total };
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    /** Returns the inclusive end of the first requested range, or -1 when none is given. */
    private static long parseClientRequestedEnd(String value) {
        // "bytes=0-499" gives 499 and "bytes=100-" gives -1. "bytes=0-99,200-299" gives 99, since
        // only the first range is read. "bytes=-500" gives 500.
        if (value == null) return -1;
        String text = value.trim();
        if (!text.regionMatches(true, 0, "bytes=", 0, 6)) return -1;
        int dash = text.indexOf('-', 6);
        if (dash < 0 || dash >= text.length() - 1) return -1;
        text = text.substring(dash + 1).trim();
        int comma = text.indexOf(',');
        if (comma >= 0) text = text.substring(0, comma).trim();
        if (text.isEmpty()) return -1;
        try { return Long.parseLong(text); } catch (NumberFormatException invalid) { return -1; }
    }

    /**
     * Rejects null and any text with CR or LF, keeping resolver-supplied text from breaking the
     * header lines.
     */
    static boolean safe(String s) { return s != null && s.indexOf('\r') < 0 && s.indexOf('\n') < 0; }

    /**
     * Writes a complete plain-text response that always says Connection: close; callers return
     * false afterwards so the socket closes.
     */
    static void simple(OutputStream out, int s, String m) throws IOException {
        byte[] b = m.getBytes("UTF-8");
        out.write(("HTTP/1.1 " + s + " " + reasonPhrase(s) + "\r\nContent-Type: text/plain; charset=utf-8\r\nConnection: close\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes("US-ASCII"));
        out.write(b); out.flush();
    }

    @Override public void close() {
        // Set first so all loops see it before their sockets start failing.
        closed = true;
        // A closed listener's token is no longer published, so addresses rewritten before the
        // next listener starts carry none.
        if (ProxyAddress.token.equals(token)) ProxyAddress.token = "";
        // Closing the listener makes the acceptor's accept throw, which ends that thread.
        try { server.close(); } catch (IOException ignored) {}
        // Iterating a ConcurrentHashMap tolerates workers removing their entries at the same time.
        for (Map.Entry<Socket, RequestScope> entry : activeRequests.entrySet()) {
            entry.getValue().cancel();
            try { entry.getKey().close(); } catch (IOException ignored) {}
        }
        // Interrupts running workers and stops the pool from taking new tasks.
        requests.shutdownNow();
    }
}
