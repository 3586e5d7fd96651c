/*
 * Runs batches of HTTP requests described as JSON, in parallel, and returns their results as a
 * JSON array string. multiReq submits each request element to a shared pool of 16 daemon threads.
 * Each worker runs executeSingleRequest, which pulls the URL, method, headers, params, body and
 * client options out of the element through the small opt and get helpers, performs the call with
 * the shared Spider client, and builds a uniform result object. multiReq then collects the futures
 * in input order against one batch deadline, so a slow or failed request becomes an error entry at
 * its own index instead of a gap. The address and port accessors report the local proxy port from
 * CspEngine.
 */
package com.github.ralmelia.crawler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galnelix.marcomovie.CspEngine;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SpiderApi {
    /**
     * Whole-batch budget. Requests still running after 45 s are reported as timeouts, however many
     * there are.
     */
    private static final long BATCH_TIMEOUT_MS = 45_000L;
    private static final int MAX_CONCURRENCY   = 16;
    /**
     * Only the first 128 elements of a batch are executed; any further ones get no entry in the
     * result.
     */
    private static final int MAX_BATCH_SIZE    = 128;
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;

    private static final Pattern CHARSET_PATTERN =
            Pattern.compile("charset\\s*=\\s*[\"']?([^;\"'\\s]+)", Pattern.CASE_INSENSITIVE);

    // ── Fixed-size daemon thread pool ──
    private static final AtomicInteger WORKER_ID = new AtomicInteger(1);
    /**
     * One pool shared by every SpiderApi instance and call. At most 16 requests run at once and
     * the rest queue. The threads are daemons, so an idle pool does not keep the JVM alive.
     */
    private static final ExecutorService MULTI_REQ_EXECUTOR =
            Executors.newFixedThreadPool(MAX_CONCURRENCY, r -> {
                Thread t = new Thread(r, "marco-spider-multireq-" + WORKER_ID.getAndIncrement());
                t.setDaemon(true);
                return t;
            });

    public void log(String msg) {}

    public String getAddress(boolean webMode) {
        return "http://127.0.0.1:" + CspEngine.proxyPort() + "/";
    }

    public String getPort() {
        return String.valueOf(CspEngine.proxyPort());
    }

    /**
     * Execute multiple HTTP requests concurrently using the shared Spider client.
     *
     * The timeout is enforced against a single deadline for the entire batch,
     * not per future.
     *
     * Input per request: { "url": "...", "method": "GET", "headers": {}, "params": {} }
     * Output per request: { "code": int, "content": ..., "headers": {}, "url": "..." }
     * (failures also carry an "error" field)
     */
    public String multiReq(JsonArray reqs) {
        if (reqs == null || reqs.size() == 0) return "[]";

        // Results are built over the same n, so the output length is min(size, 128) and index i of
        // the output matches index i of the input.
        int n = Math.min(reqs.size(), MAX_BATCH_SIZE);
        List<Future<JsonObject>> futures = new ArrayList<>(n);

        for (int i = 0; i < n; i++) {
            final com.google.gson.JsonElement req = reqs.get(i);
            futures.add(MULTI_REQ_EXECUTOR.submit(() -> executeSingleRequest(req)));
        }

        // ── Single absolute deadline for the whole batch ──────
        // Any future not finished by then is cancelled and replaced with an error stub.
        long deadlineNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(BATCH_TIMEOUT_MS);

        JsonArray results = new JsonArray();
        for (int i = 0; i < n; i++) {
            Future<JsonObject> f = futures.get(i);
            long remainingNs = deadlineNs - System.nanoTime();
            // After the deadline has passed, remainingNs is negative and this floors the wait at 1
            // ms. Each remaining future then gets a near-instant check instead of a fresh wait.
            // For example, with 3 s left, the next get waits up to 3000 ms.
            long remainingMs = Math.max(1, TimeUnit.NANOSECONDS.toMillis(remainingNs));
            try {
                results.add(f.get(remainingMs, TimeUnit.MILLISECONDS));
            } catch (TimeoutException e) {
                // Cancel so the worker thread stops quickly on interrupt.
                f.cancel(true);
                results.add(failureResult(extractUrl(reqs.get(i)), "TimeoutException: request timed out"));
            } catch (InterruptedException e) {
                // Cancel all remaining futures on interrupt.
                for (int k = i; k < n; k++) futures.get(k).cancel(true);
                Thread.currentThread().interrupt();
                results.add(failureResult(extractUrl(reqs.get(i)), "InterruptedException"));
            } catch (Exception e) {
                // Exceptions from the task arrive wrapped in ExecutionException, so the cause's
                // class and message are reported, e.g. "UnknownHostException: host".
                Throwable src = e.getCause() != null ? e.getCause() : e;
                results.add(failureResult(extractUrl(reqs.get(i)),
                        src.getClass().getSimpleName() + (src.getMessage() != null ? ": " + src.getMessage() : "")));
            }
        }
        return results.toString();
    }

    public String webParse(String url, String rule) {
        return "";
    }

    private static String extractUrl(com.google.gson.JsonElement req) {
        // Accepts a bare JSON string as the URL, or an object with "url", falling back to
        // "address" when "url" is missing or empty. Anything else yields "".
        if (req == null || req.isJsonNull()) return "";
        if (req.isJsonPrimitive()) return req.getAsString();
        if (req.isJsonObject()) {
            JsonObject o = req.getAsJsonObject();
            String u = optString(o, "url", "");
            return u.isEmpty() ? optString(o, "address", "") : u;
        }
        return "";
    }

    // ── executeSingleRequest ─────────────────────────────────────────────────

    private static JsonObject executeSingleRequest(com.google.gson.JsonElement el) {
        String url = extractUrl(el).trim();
        if (url.isEmpty() || !(url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8))) {
            return failureResult(url, "Invalid HTTP(S) URL");
        }

        JsonObject top = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        // Settings are looked up in a nested "options" object first and then on the request object
        // itself. When there is no such object, both lookups hit the same object.
        JsonObject opts = top.has("options") && top.get("options").isJsonObject()
                ? top.getAsJsonObject("options") : top;

        try {
            JsonObject params = getObject(opts, top, "params");
            String requestUrl = appendQueryParams(url, params);

            String method = optString(opts, "method", optString(top, "method", "GET")).trim().toUpperCase(Locale.ROOT);
            if (method.isEmpty()) method = "GET";
            // "HEADER" is accepted as an alias and becomes HEAD. That also makes the body builder
            // return null and skips reading the response body.
            if ("HEADER".equals(method)) method = "HEAD";

            JsonObject headers = getObject(opts, top, "headers");
            if (headers == null) headers = getObject(opts, top, "header");

            Request.Builder b = new Request.Builder().url(requestUrl);
            boolean hasUserAgent = false;
            String contentType = null;

            if (headers != null) {
                for (Map.Entry<String, com.google.gson.JsonElement> e : headers.entrySet()) {
                    String k = e.getKey();
                    com.google.gson.JsonElement val = e.getValue();
                    // Only primitive header values are sent; objects, arrays and nulls are
                    // silently dropped.
                    if (k == null || val == null || val.isJsonNull() || !val.isJsonPrimitive()) continue;
                    String v = val.getAsString();
                    // Guard against header injection
                    if (k.indexOf('\r') >= 0 || k.indexOf('\n') >= 0
                            || v.indexOf('\r') >= 0 || v.indexOf('\n') >= 0) continue;
                    if ("User-Agent".equalsIgnoreCase(k)) hasUserAgent = true;
                    // Remembered so the body builder can use the caller's Content-Type instead of
                    // its defaults.
                    if ("Content-Type".equalsIgnoreCase(k)) contentType = v;
                    b.header(k, v);
                }
            }
            if (!hasUserAgent) {
                // A default User-Agent is added only when the caller supplied none, under any
                // letter case.
                b.header("User-Agent", "okhttp/3.15");
            }

            RequestBody body = buildRequestBody(method, opts, top, contentType);
            b.method(method, body);

            // Reuse the shared client; only clone when options differ.
            OkHttpClient client = Spider.client();
            boolean redirect    = parseRedirectFlag(opts, top);
            int customTimeout   = optInt(opts, top, "timeout", -1);
            // newBuilder shares the shared client's pools, so a derived client is built only when
            // redirects are off or a timeout is given. Otherwise the shared client is used
            // unchanged.
            if (!redirect || customTimeout > 0) {
                OkHttpClient.Builder cb = client.newBuilder();
                if (!redirect) cb.followRedirects(false).followSslRedirects(false);
                if (customTimeout > 0) {
                    // Clamps the timeout to 500–30000 ms, applied to connect, read and write
                    // alike. For example, 100 becomes 500 and 60000 becomes 30000.
                    long ms = Math.max(500, Math.min(customTimeout, 30_000));
                    cb.connectTimeout(ms, TimeUnit.MILLISECONDS)
                      .readTimeout(ms, TimeUnit.MILLISECONDS)
                      .writeTimeout(ms, TimeUnit.MILLISECONDS);
                }
                client = cb.build();
            }

            int bufType           = optInt(opts, top, "buffer", 0);
            // Read only from the options level: "encoding" wins over "charset", and an empty
            // result means detect from Content-Type.
            String charsetOverride = optString(opts, "encoding", optString(opts, "charset", ""));

            try (Response resp = client.newCall(b.build()).execute()) {
                int code           = resp.code();
                Headers respHeaders = resp.headers();

                JsonObject respHeadersObj = new JsonObject();
                // Header names are lowercased, and repeated headers are merged with ", ". Two
                // Set-Cookie values "a=1" and "b=2" become "set-cookie": "a=1, b=2".
                for (String name : respHeaders.names()) {
                    List<String> values = respHeaders.values(name);
                    if (values == null || values.isEmpty()) continue;
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < values.size(); i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(values.get(i));
                    }
                    respHeadersObj.addProperty(name.toLowerCase(Locale.ROOT), sb.toString());
                }

                byte[] bytes = new byte[0];
                ResponseBody rb = resp.body();
                if (rb != null && !"HEAD".equals(method)) {
                    InputStream is = rb.byteStream();
                    // OkHttp decompresses transparently only when it added Accept-Encoding itself.
                    // If the caller sent its own, the body arrives still gzipped, so it is
                    // unwrapped here.
                    if ("gzip".equalsIgnoreCase(resp.header("Content-Encoding"))) {
                        is = new GZIPInputStream(is);
                    }
                    try (InputStream stream = is) {
                        // The read is capped at MAX_RESPONSE_BYTES (8 MiB). The try-with-resources
                        // closes the gzip wrapper as well as the underlying stream.
                        bytes = Spider.readBoundedBytes(stream, MAX_RESPONSE_BYTES);
                    }
                }

                JsonObject result = new JsonObject();
                result.addProperty("code", code);
                result.add("headers", respHeadersObj);
                // This is the final request URL, so with redirects followed it can differ from the
                // URL that was asked for.
                result.addProperty("url", resp.request().url().toString());

                // Chooses the "buffer" mode. A value of 2 gives Base64 text, and 1 gives an array
                // of unsigned byte values, e.g. bytes {0x00, 0xFF} become [0, 255]. Any other
                // value decodes the bytes as text.
                if (bufType == 2) {
                    result.addProperty("content", base64Encode(bytes));
                } else if (bufType == 1) {
                    JsonArray arr = new JsonArray();
                    for (byte by : bytes) arr.add(by & 0xff);
                    result.add("content", arr);
                } else {
                    Charset charset = resolveCharset(charsetOverride, resp.header("Content-Type"));
                    result.addProperty("content", new String(bytes, charset));
                }

                // A primitive "id" is echoed back on success and on failure, so callers can match
                // results without relying on position.
                if (top.has("id") && top.get("id").isJsonPrimitive()) {
                    result.add("id", top.get("id"));
                }
                return result;
            }
        } catch (Exception e) {
            JsonObject f = failureResult(url, e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
            if (top.has("id") && top.get("id").isJsonPrimitive()) f.add("id", top.get("id"));
            return f;
        }
    }

    // ── Helpers ─────────────────────────────────────

    private static RequestBody buildRequestBody(String method, JsonObject opts, JsonObject top, String contentType) throws Exception {
        // GET and HEAD never carry a body, even when "body" or "data" is present.
        if ("GET".equals(method) || "HEAD".equals(method)) return null;
        com.google.gson.JsonElement body = opts.has("body") ? opts.get("body") : top.get("body");
        com.google.gson.JsonElement data = opts.has("data") ? opts.get("data") : top.get("data");
        String postType = optString(opts, "postType", optString(top, "postType", "")).toLowerCase(Locale.ROOT);

        // "body" takes precedence over "data". A string body defaults to text/plain, while an
        // object or array is serialized as JSON. A caller Content-Type overrides both defaults.
        if (body != null && !body.isJsonNull()) {
            String ct = contentType != null ? contentType : "text/plain; charset=utf-8";
            if (body.isJsonPrimitive()) {
                return RequestBody.create(MediaType.parse(ct), body.getAsString().getBytes("UTF-8"));
            }
            return RequestBody.create(MediaType.parse(contentType != null ? contentType : "application/json; charset=utf-8"),
                    body.toString().getBytes("UTF-8"));
        }
        if (data != null && !data.isJsonNull()) {
            // Form encoding applies when postType is "form" or the caller's Content-Type names
            // application/x-www-form-urlencoded. It is used only for object data, and null fields
            // are skipped. For example, {"a":"x y","b":2} gives a=x+y&b=2.
            boolean form = "form".equals(postType) || (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("application/x-www-form-urlencoded"));
            if (form && data.isJsonObject()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, com.google.gson.JsonElement> e : data.getAsJsonObject().entrySet()) {
                    com.google.gson.JsonElement v = e.getValue();
                    if (v == null || v.isJsonNull()) continue;
                    if (sb.length() > 0) sb.append('&');
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(v.isJsonPrimitive() ? v.getAsString() : v.toString(), "UTF-8"));
                }
                return RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"),
                        sb.toString().getBytes("UTF-8"));
            }
            if (data.isJsonPrimitive()) {
                String ct = contentType != null ? contentType
                        : ("form".equals(postType) ? "application/x-www-form-urlencoded; charset=UTF-8" : "text/plain; charset=utf-8");
                return RequestBody.create(MediaType.parse(ct), data.getAsString().getBytes("UTF-8"));
            }
            return RequestBody.create(MediaType.parse(contentType != null ? contentType : "application/json; charset=utf-8"),
                    data.toString().getBytes("UTF-8"));
        }
        // OkHttp rejects a null body for POST, PUT and PATCH, so these get an empty body when no
        // payload was given.
        if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
            return RequestBody.create(null, new byte[0]);
        }
        return null;
    }

    private static String appendQueryParams(String url, JsonObject params) throws Exception {
        if (params == null || params.entrySet().isEmpty()) return url;
        int hashIndex  = url.indexOf('#');
        String withoutFragment = hashIndex >= 0 ? url.substring(0, hashIndex) : url;
        String fragment        = hashIndex >= 0 ? url.substring(hashIndex) : "";
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, com.google.gson.JsonElement> e : params.entrySet()) {
            com.google.gson.JsonElement v = e.getValue();
            if (v == null || v.isJsonNull()) continue;
            // An array value repeats the key once per primitive item. Nested objects and
            // non-primitive items are ignored.
            if (v.isJsonArray()) {
                for (com.google.gson.JsonElement item : v.getAsJsonArray()) {
                    if (item == null || item.isJsonNull() || !item.isJsonPrimitive()) continue;
                    if (q.length() > 0) q.append('&');
                    q.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(item.getAsString(), "UTF-8"));
                }
            } else if (v.isJsonPrimitive()) {
                if (q.length() > 0) q.append('&');
                q.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(v.getAsString(), "UTF-8"));
            }
        }
        // If every param was null or non-primitive, the URL is returned untouched rather than
        // gaining a bare "?".
        if (q.length() == 0) return url;
        return withoutFragment + (withoutFragment.contains("?") ? "&" : "?") + q + fragment;
    }

    private static Charset resolveCharset(String charsetOverride, String contentType) {
        // Precedence is an explicit override, then the charset parameter of Content-Type, then
        // UTF-8. For example, text/html; charset="GBK" matches GBK because the regex allows
        // quotes.
        String charsetName = charsetOverride != null ? charsetOverride.trim() : "";
        if (charsetName.isEmpty() && contentType != null) {
            Matcher m = CHARSET_PATTERN.matcher(contentType);
            if (m.find()) charsetName = m.group(1).trim();
        }
        if (!charsetName.isEmpty()) {
            // An illegal charset name makes isSupported throw; that case and unsupported names
            // both fall through to UTF-8.
            try {
                if (Charset.isSupported(charsetName)) return Charset.forName(charsetName);
            } catch (Exception ignored) {
            }
        }
        return Charset.forName("UTF-8");
    }

    /**
     * Shape matches a real result: code 0 marks a failure, with empty content and headers plus an
     * "error" text.
     */
    private static JsonObject failureResult(String url, String errorType) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("content", "");
        r.add("headers", new JsonObject());
        r.addProperty("url", url != null ? url : "");
        r.addProperty("error", errorType != null ? errorType : "Request failed");
        return r;
    }

    private static JsonObject getObject(JsonObject first, JsonObject second, String key) {
        // Returns the value only when it is a JSON object, and the first object wins. A non-object
        // under the key in the first object falls through to the second.
        if (first != null && first.has(key) && first.get(key).isJsonObject()) return first.getAsJsonObject(key);
        if (second != null && second.has(key) && second.get(key).isJsonObject()) return second.getAsJsonObject(key);
        return null;
    }

    private static String optString(JsonObject o, String key, String def) {
        if (o == null || !o.has(key)) return def;
        com.google.gson.JsonElement e = o.get(key);
        // Non-primitive or null values yield the default instead of throwing.
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? def : e.getAsString();
    }

    private static int optInt(JsonObject a, JsonObject b, String key, int def) {
        JsonObject[] objs = new JsonObject[] { a, b };
        for (JsonObject o : objs) {
            if (o == null || !o.has(key)) continue;
            com.google.gson.JsonElement e = o.get(key);
            if (e != null && e.isJsonPrimitive()) {
                // A value that cannot be read as an int, such as "abc", is skipped and the next
                // object is tried. String numbers such as "5000" are parsed.
                try { return e.getAsInt(); } catch (Exception ignored) {}
            }
        }
        return def;
    }

    private static boolean parseRedirectFlag(JsonObject a, JsonObject b) {
        if (a != null && a.has("redirect")) {
            com.google.gson.JsonElement e = a.get("redirect");
            if (e != null && e.isJsonPrimitive()) {
                // Accepts a boolean or a number, where any non-zero value means follow. A missing
                // or unreadable flag in both objects defaults to following redirects.
                if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
                try { return e.getAsInt() != 0; } catch (Exception ignored) {}
            }
        }
        if (b != null && b.has("redirect")) {
            com.google.gson.JsonElement e = b.get("redirect");
            if (e != null && e.isJsonPrimitive()) {
                if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
                try { return e.getAsInt() != 0; } catch (Exception ignored) {}
            }
        }
        return true;
    }

    private static String base64Encode(byte[] input) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // Standard padded Base64. Each 3 input bytes become 4 characters, so the buffer size is
        // exact. For example, 4 bytes give ((4+2)/3)*4 = 8 characters.
        StringBuilder sb = new StringBuilder(((input.length + 2) / 3) * 4);
        for (int i = 0; i < input.length; i += 3) {
            int b0 = input[i] & 0xff;
            int b1 = i + 1 < input.length ? input[i + 1] & 0xff : 0;
            int b2 = i + 2 < input.length ? input[i + 2] & 0xff : 0;
            sb.append(alphabet.charAt(b0 >> 2));
            sb.append(alphabet.charAt(((b0 & 3) << 4) | (b1 >> 4)));
            // Missing trailing bytes are treated as zero and their output slots become '='. A
            // 1-byte input such as 0x4D therefore encodes as "TQ==".
            sb.append(i + 1 < input.length ? alphabet.charAt(((b1 & 0xf) << 2) | (b2 >> 6)) : '=');
            sb.append(i + 2 < input.length ? alphabet.charAt(b2 & 0x3f) : '=');
        }
        return sb.toString();
    }
}
