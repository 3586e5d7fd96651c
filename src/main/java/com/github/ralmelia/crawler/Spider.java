/*
 * Provides a base spider whose content methods return empty JSON defaults for subclasses to
 * override, plus shared networking built around a DNS-over-HTTPS resolver. A lookup trims the
 * hostname and normalises it to lowercase ASCII. It sends IP literals and local or dotless names
 * to system DNS and serves unexpired answers from a bounded cache. Otherwise it races every
 * configured DoH endpoint on a daemon pool, keeps the first non-empty answer, and falls back to
 * system DNS. DoH requests use a separate client that itself resolves through system DNS, so
 * looking up an endpoint never re-enters the resolver. Both binary and JSON answers are filtered
 * for usable addresses and take their TTL from the smallest positive record TTL.
 */
package com.github.ralmelia.crawler;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 爬虫基类
 * 
 * 内置DNS解析：
 * - DoH DNS解析（并行竞速，最快的DoH结果优先）
 * - 按TTL缓存解析结果
 */
public class Spider {

    // ==================== 成员变量 ====================
    public String siteKey = "";
    /**
     * Never null: setToken maps null to an empty string, so getToken always returns a non-null
     * string.
     */
    private String token = "";

    // ==================== 爬虫接口 ====================

    public void initApi(SpiderApi spiderApi) {
    }

    /**
     * Ignores extend and forwards to init(Context); a subclass that needs the extend string must
     * override this overload.
     */
    public void init(Context context, String extend) throws Exception {
        init(context);
    }

    public void init(Context context) throws Exception {
    }

    public String homeContent(boolean filter) throws Exception {
        return "{}";
    }

    public String homeVideoContent() throws Exception {
        // List-style defaults return an object with an empty "list" array, so callers can read a
        // list field even when a subclass supplies nothing.
        return "{\"list\":[]}";
    }

    public String categoryContent(String tid, String pg, boolean filter,
            HashMap<String, String> extend) throws Exception {
        return "{\"list\":[]}";
    }

    public String detailContent(List<String> ids) throws Exception {
        return "{\"list\":[]}";
    }

    public String playerContent(String flag, String id, List<String> vipFlags) throws Exception {
        return "{}";
    }

    public String searchContent(String key, boolean quick) throws Exception {
        return "{\"list\":[]}";
    }

    /**
     * Drops pg and delegates to the two-argument form, so a subclass that overrides only
     * searchContent(key, quick) returns the same results for every page.
     */
    public String searchContent(String key, boolean quick, String pg) throws Exception {
        return searchContent(key, quick);
    }

    public String action(String action) throws Exception {
        return "";
    }

    // ==================== 生命周期 ====================

    public void destroy() {
    }

    public boolean isVideoFormat(String url) {
        return false;
    }

    public boolean manualVideoCheck() {
        return false;
    }

    // ==================== 代理系统 ====================

    public Object[] proxyLocal(Map<String, String> params) throws Exception {
        // A null result is the default for both proxy entry points, because proxy forwards here
        // unchanged; subclasses may override either one.
        return null;
    }

    public Object[] proxy(Map<String, String> params) throws Exception {
        return proxyLocal(params);
    }

    public void cancelByTag() {
    }

    public String liveContent(String url) throws Exception {
        return "";
    }

    // ==================== Token 管理 ====================

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        // Normalising null here keeps the non-null rule that getToken depends on.
        this.token = (token == null) ? "" : token;
    }

    // ==================== 安全DNS解析（供子类使用）====================

    /**
     * 获取基于DoH的安全DNS解析器
     */
    public static Dns safeDns() {
        // Every call returns the same resolver, so all callers share one DNS cache.
        return SAFE_DNS;
    }

    /**
     * 获取共享OkHttpClient实例
     */
    public static OkHttpClient client() {
        // The holder class is initialised on first access and the JVM runs class initialisation
        // once, so every caller gets the same lazily built client.
        return SharedClientHolder.INSTANCE;
    }

    // ==================== DoH配置 ====================

    private static final long MIN_DNS_TTL_SECONDS = 60L;
    /**
     * Every cached answer lives between 60 and 600 seconds, whatever TTL the server reported; 300
     * is used when no positive TTL arrives.
     */
    private static final long MAX_DNS_TTL_SECONDS = 600L;
    private static final long DEFAULT_DNS_TTL_SECONDS = 300L;
    /**
     * One budget for the whole race across all endpoints, not a per-endpoint timeout.
     */
    private static final long DOH_RACE_TIMEOUT_MS = 3500L;
    /**
     * Read once at class load from a comma-separated system property, with a two-entry default;
     * entries are trimmed in raceDohEndpoints, so spaces after commas are tolerated.
     */
    private static final String[] DEFAULT_DOH_ENDPOINTS = System.getProperty("marcomovie.doh.servers",
            "https://223.5.5.5/dns-query,https://1.12.12.12/dns-query").split(",");

    /**
     * Volatile so a replacement from setDohEndpointsForTest is seen by resolver threads;
     * resolveSafeDns reads it once per lookup.
     */
    private static volatile String[] dohEndpoints = DEFAULT_DOH_ENDPOINTS;

    /**
     * Builds a TLS context on the platform default trust manager (a null KeyStore selects the
     * system trust store) and wraps its factory to widen the enabled protocols. Any failure leaves
     * the builder's default SSL setup untouched.
     */
    private static void configureCompatibleSsl(OkHttpClient.Builder builder) {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            for (TrustManager candidate : trustManagerFactory.getTrustManagers()) {
                if (candidate instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) candidate;
                    break;
                }
            }
            // OkHttp's sslSocketFactory takes the factory together with an X509TrustManager, so
            // without one the defaults are kept.
            if (trustManager == null) return;

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());

            SSLSocketFactory compatFactory =
                    new TlsCompatSocketFactory(sslContext.getSocketFactory());

            builder.sslSocketFactory(compatFactory, trustManager);
        } catch (Exception ignored) {
            // Keep default SSL behavior when compat setup fails.
        }
    }

    /**
     * Enables every supported protocol from TLS 1.3 down to TLS 1.0, newest first.
     */
    private static final class TlsCompatSocketFactory extends SSLSocketFactory {
        /**
         * Does the real socket creation; every createSocket overload sends its result through
         * prepareSocket before returning it.
         */
        private final SSLSocketFactory delegate;

        TlsCompatSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return prepareSocket(delegate.createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // The overload used for layering TLS over an already-connected socket; it gets the
            // same protocol setup as the others.
            return prepareSocket(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return prepareSocket(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return prepareSocket(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return prepareSocket(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return prepareSocket(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Non-SSL sockets pass through untouched. The fixed newest-first list is intersected with
         * what the socket supports, e.g. supported {TLSv1, TLSv1.2, TLSv1.3} gives [TLSv1.3,
         * TLSv1.2, TLSv1]. If nothing matches, the delegate's setting is kept rather than passing
         * an empty array to setEnabledProtocols.
         */
        private Socket prepareSocket(Socket socket) {
            if (!(socket instanceof SSLSocket)) return socket;

            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<>();
            for (String protocol : new String[] { "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1" }) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            if (!enabled.isEmpty()) {
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
            return socket;
        }
    }

    // ==================== 内部DNS解析实现 ====================

    private static final class DnsCacheEntry {
        final List<InetAddress> addresses;
        final long expiresAtNanos;

        DnsCacheEntry(List<InetAddress> addresses, long ttlSeconds) {
            // Copied and made unmodifiable; cache hits hand callers a fresh ArrayList, so they can
            // still modify what they receive.
            this.addresses = Collections.unmodifiableList(new ArrayList<InetAddress>(addresses));
            // Clamps the TTL: 5 becomes 60, 3600 becomes 600, 120 stays 120.
            long boundedTtl = Math.max(MIN_DNS_TTL_SECONDS, Math.min(MAX_DNS_TTL_SECONDS, ttlSeconds));
            this.expiresAtNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(boundedTtl);
        }

        boolean valid() {
            // Compares by subtraction instead of direct ordering, so the check stays correct if
            // System.nanoTime wraps around.
            return System.nanoTime() - expiresAtNanos < 0L;
        }
    }

    private static final class DohAnswer {
        final List<InetAddress> addresses;
        /**
         * Unclamped server TTL; clamping happens only when a DnsCacheEntry is built.
         */
        final long ttlSeconds;

        DohAnswer(List<InetAddress> addresses, long ttlSeconds) {
            this.addresses = addresses;
            this.ttlSeconds = ttlSeconds;
        }
    }

    /** 共享DNS缓存 */
    private static final ConcurrentHashMap<String, DnsCacheEntry> DNS_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Checked only before inserting, in cacheDnsAnswer.
     */
    private static final int DNS_CACHE_MAX_ENTRIES = 512;

    private static final AtomicInteger DOH_THREAD_ID = new AtomicInteger(1);
    /**
     * Daemon threads, so idle race workers never keep the JVM alive; the cached pool grows for
     * concurrent endpoint queries and reclaims idle threads.
     */
    private static final ExecutorService DOH_EXECUTOR = Executors.newCachedThreadPool(
            runnable -> {
                Thread thread = new Thread(runnable,
                        "marco-spider-doh-" + DOH_THREAD_ID.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
    );

    /**
     * 安全DNS解析器实现
     * 1. IP字面量直接走系统DNS
     * 2. 本地/内网域名跳过DoH走系统DNS
     * 3. 查缓存命中直接返回
     * 4. DoH端点并行竞速
     * 5. 兜底到系统DNS
     */
    private static final Dns SAFE_DNS = Spider::resolveSafeDns;

    /**
     * Bypass, normalise, cache, DoH race and system fallback run in that order; each early return
     * skips the remaining steps.
     */
    private static List<InetAddress> resolveSafeDns(String hostname) throws UnknownHostException {
        if (hostname == null || hostname.trim().isEmpty()) {
            // Null or blank names fail with UnknownHostException, the exception type OkHttp's Dns
            // lookup declares.
            throw new UnknownHostException("hostname == null");
        }

        String host = hostname.trim();

        if (shouldBypassDoh(host)) {
            return Dns.SYSTEM.lookup(host);
        }

        String asciiHost;
        try {
            // Stripping a trailing dot makes "example.com." and "example.com" share one cache key.
            // IDN.toASCII turns Unicode labels into ASCII so buildDnsWireQuery can encode them as
            // US-ASCII; if conversion throws, system DNS gets the original host.
            String normalized = host.endsWith(".")
                    ? host.substring(0, host.length() - 1)
                    : host;
            asciiHost = IDN.toASCII(normalized).toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return Dns.SYSTEM.lookup(host);
        }

        // Checked again on the normalised form: "localhost." only becomes "localhost" after
        // stripping, and a bare "." becomes empty.
        if (asciiHost.isEmpty() || shouldBypassDoh(asciiHost)) {
            return Dns.SYSTEM.lookup(host);
        }

        // 1. 查缓存
        DnsCacheEntry cached = DNS_CACHE.get(asciiHost);
        if (cached != null) {
            if (cached.valid()) {
                return new ArrayList<>(cached.addresses);
            }
            // The two-argument remove deletes only this stale entry, so a fresher entry stored by
            // another thread in the meantime survives.
            DNS_CACHE.remove(asciiHost, cached);
        }

        // 2. 并行竞速DoH解析
        String[] endpoints = dohEndpoints;
        if (endpoints != null && endpoints.length > 0) {
            DohAnswer answer = raceDohEndpoints(asciiHost, host, endpoints);
            if (answer != null && !answer.addresses.isEmpty()) {
                // Only non-empty answers are cached; failures are not, so the next lookup tries
                // DoH again.
                cacheDnsAnswer(asciiHost, answer);
                return new ArrayList<>(answer.addresses);
            }
        }

        // 3. 兜底系统DNS
        return Dns.SYSTEM.lookup(host);
    }

    /**
     * When at the cap, expired entries are swept first; if the map is still full, one key is
     * removed in ConcurrentHashMap iteration order, not by age. Iterators of this map tolerate
     * removal during iteration without throwing.
     */
    private static void cacheDnsAnswer(String host, DohAnswer answer) {
        if (DNS_CACHE.size() >= DNS_CACHE_MAX_ENTRIES) {
            Iterator<Map.Entry<String, DnsCacheEntry>> iterator = DNS_CACHE.entrySet().iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().getValue().valid()) {
                    iterator.remove();
                }
            }
            if (DNS_CACHE.size() >= DNS_CACHE_MAX_ENTRIES) {
                for (String key : DNS_CACHE.keySet()) {
                    DNS_CACHE.remove(key);
                    break;
                }
            }
        }
        DNS_CACHE.put(host, new DnsCacheEntry(answer.addresses, answer.ttlSeconds));
    }

    /**
     * 并行竞速多个DoH端点，最快返回的结果优先
     */
    private static DohAnswer raceDohEndpoints(String asciiHost, String originalHost,
                                               String[] endpoints) {
        byte[] wireQuery;
        try {
            // Only an A query (type 1) is built, and the URL also says type=A. An encoding failure
            // such as an empty or over-long label returns null, which sends the lookup to system
            // DNS.
            wireQuery = buildDnsWireQuery(asciiHost, 1);
        } catch (Exception ignored) {
            return null;
        }
        // The query travels as an unpadded base64url GET parameter, e.g. a 33-byte message becomes
        // 44 characters.
        String dnsParam = base64UrlEncodeNoPad(wireQuery);

        ExecutorCompletionService<DohAnswer> completion =
                new ExecutorCompletionService<>(DOH_EXECUTOR);
        List<Future<DohAnswer>> futures = new ArrayList<>(endpoints.length);
        // Null and blank entries are skipped, and a rejected submission is ignored so the
        // remaining endpoints still race.
        for (String rawEndpoint : endpoints) {
            if (rawEndpoint == null) continue;
            final String endpoint = rawEndpoint.trim();
            if (endpoint.isEmpty()) continue;
            Callable<DohAnswer> task = () -> querySingleDoh(endpoint, asciiHost, originalHost, dnsParam);
            try {
                futures.add(completion.submit(task));
            } catch (RuntimeException ignored) {
            }
        }
        if (futures.isEmpty()) return null;

        // One deadline covers all polls, so the race stays within 3.5 s even when endpoints fail
        // one after another: a failure after 1000 ms leaves 2500 ms for the next.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DOH_RACE_TIMEOUT_MS);
        try {
            // One poll per submitted task; if every task completes without a usable answer, the
            // loop ends and null is returned.
            for (int i = futures.size(); i > 0; i--) {
                long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                // toMillis truncates, so a remainder under one millisecond already counts as
                // expired.
                if (remainingMs <= 0L) return null;

                Future<DohAnswer> completed = completion.poll(remainingMs, TimeUnit.MILLISECONDS);
                if (completed == null) return null;
                try {
                    // The future is already done, so get does not block; exceptions from
                    // querySingleDoh arrive as ExecutionException and that endpoint is skipped.
                    DohAnswer candidate = completed.get();
                    if (candidate != null && !candidate.addresses.isEmpty()) {
                        return candidate;
                    }
                } catch (ExecutionException ignored) {
                    // Try the next completed endpoint.
                }
            }
            return null;
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Cancels every future, including ones that already finished, where it has no effect;
            // slower queries still in flight are interrupted.
            for (Future<DohAnswer> future : futures) {
                future.cancel(true);
            }
        }
    }

    /**
     * 查询单个DoH端点
     */
    private static DohAnswer querySingleDoh(String endpoint, String asciiHost,
                                             String originalHost, String dnsParam)
            throws Exception {
        // Only a loopback endpoint is allowed to return loopback addresses; see
        // isUsableDohAddress.
        boolean loopbackEndpoint = isLoopbackEndpoint(endpoint);
        // Appends to any existing query string. The URL carries both the binary dns= parameter and
        // name/type parameters, so one request suits servers of either style; Accept prefers the
        // binary form.
        String separator = endpoint.contains("?") ? "&" : "?";
        String url = endpoint + separator
                + "dns=" + dnsParam
                + "&name=" + asciiHost
                + "&type=A";

        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/dns-message, application/dns-json;q=0.9")
                .header("User-Agent", "okhttp/3.15")
                .get()
                .build();

        // try-with-resources closes the response and its body; any non-2xx status, including
        // redirects, yields null.
        try (Response response = DohClientHolder.INSTANCE.newCall(request).execute()) {
            if (!response.isSuccessful()) return null;

            ResponseBody body = response.body();
            if (body == null) return null;

            // Capped at 64 KiB; a larger body throws, which the race sees as an ExecutionException
            // and skips.
            byte[] payload = readBoundedBytes(body.byteStream(), 65536);
            if (payload.length == 0) return null;

            // A missing Content-Type becomes an empty string, and parseDohPayload then looks at
            // the body itself.
            String mime = response.header("Content-Type", "");
            return parseDohPayload(payload, mime, originalHost, loopbackEndpoint);
        }
    }

    /**
     * 解析DoH响应（支持 application/dns-message 和 application/dns-json）
     */
    static DohAnswer parseDohPayload(byte[] payload, String mime, String originalHost,
                                             boolean loopbackEndpoint) throws Exception {
        // JSON is chosen when the content type mentions json or the first non-whitespace byte is
        // '{'; anything else is parsed as a binary DNS message. Masking with 0xFF keeps high bytes
        // from becoming negative before the char cast.
        if (payload == null || payload.length == 0) return null;

        String contentType = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        int firstNonSpace = 0;
        while (firstNonSpace < payload.length
                && Character.isWhitespace((char) (payload[firstNonSpace] & 0xFF))) {
            firstNonSpace++;
        }

        if (contentType.contains("json")
                || (firstNonSpace < payload.length && payload[firstNonSpace] == '{')) {
            String json = new String(payload, "UTF-8");
            return parseDohJson(json, originalHost, loopbackEndpoint);
        }
        return parseDnsWireResponse(payload, originalHost, loopbackEndpoint);
    }

    /**
     * A missing Status counts as 0. Only type 1 or 28 records whose data is an IP literal are
     * kept, so records such as aliases are skipped. A missing TTL counts as 300, zero or negative
     * TTLs are ignored, and if none is positive the default 300 applies.
     */
    private static DohAnswer parseDohJson(String json, String originalHost,
                                          boolean loopbackEndpoint) throws Exception {
        JSONObject root = new JSONObject(json);
        int status = root.optInt("Status", 0);
        if (status != 0) return null;

        JSONArray answers = root.optJSONArray("Answer");
        if (answers == null || answers.length() == 0) return null;

        List<InetAddress> addresses = new ArrayList<>();
        long minTtl = Long.MAX_VALUE;

        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.optJSONObject(i);
            if (answer == null) continue;

            int recordType = answer.optInt("type", 0);
            if (recordType != 1 && recordType != 28) continue; // 只要A/AAAA记录

            String data = answer.isNull("data") ? "" : String.valueOf(answer.opt("data")).trim();
            if (data.isEmpty() || !isIpLiteral(data)) continue;

            // getByAddress attaches the queried host name to the parsed address bytes, so
            // connections keep the original hostname.
            InetAddress inet = InetAddress.getByAddress(originalHost, InetAddress.getByName(data).getAddress());
            if (isUsableDohAddress(inet, loopbackEndpoint)) {
                addresses.add(inet);
                long ttl = answer.optLong("TTL", DEFAULT_DNS_TTL_SECONDS);
                if (ttl > 0) minTtl = Math.min(minTtl, ttl);
            }
        }

        if (addresses.isEmpty()) return null;
        return new DohAnswer(addresses, minTtl == Long.MAX_VALUE
                ? DEFAULT_DNS_TTL_SECONDS : minTtl);
    }

    /**
     * 构建 DNS wire format 查询报文
     */
    static byte[] buildDnsWireQuery(String host, int queryType) throws IOException {
        String[] labels = host.split("\\.");
        if (labels.length == 0) throw new IOException("Empty DNS host");

        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        // Header
        out.write(0x00); out.write(0x00); // ID=0
        out.write(0x01); out.write(0x00); // flags: RD=1
        out.write(0x00); out.write(0x01); // QDCOUNT=1
        out.write(0x00); out.write(0x00); // ANCOUNT
        out.write(0x00); out.write(0x00); // NSCOUNT
        out.write(0x00); out.write(0x00); // ARCOUNT
        // Question
        for (String label : labels) {
            // The 63 limit is on characters, which equals bytes here because IDN output is ASCII.
            if (label.isEmpty() || label.length() > 63) {
                throw new IOException("Invalid DNS label");
            }
            byte[] bytes = label.getBytes("US-ASCII");
            out.write(bytes.length & 0xff);
            out.write(bytes);
        }
        out.write(0);
        out.write((queryType >> 8) & 0xff); out.write(queryType & 0xff); // QTYPE
        out.write(0x00); out.write(0x01); // QCLASS=IN
        return out.toByteArray();
    }

    private static DohAnswer parseDnsWireResponse(byte[] payload, String originalHost,
                                                  boolean loopbackEndpoint) throws IOException {
        // Requires the 12-byte header, the response bit 0x8000 set and a zero response code in the
        // low four bits.
        if (payload == null || payload.length < 12) return null;

        int flags = u16(payload, 2);
        if ((flags & 0x8000) == 0 || (flags & 0x000F) != 0) return null;

        int qdCount = u16(payload, 4);
        int anCount = u16(payload, 6);
        if (anCount <= 0) return null;

        // Each question is a name followed by 4 bytes of type and class.
        int offset = 12;
        for (int i = 0; i < qdCount; i++) {
            offset = skipDnsName(payload, offset);
            if (offset < 0 || offset + 4 > payload.length) return null;
            offset += 4;
        }

        List<InetAddress> addresses = new ArrayList<>();
        long minTtl = Long.MAX_VALUE;

        for (int i = 0; i < anCount; i++) {
            offset = skipDnsName(payload, offset);
            // Each answer is a name plus 10 fixed bytes: type, class, 32-bit TTL and data length.
            // Any truncation rejects the whole response rather than returning part of it.
            if (offset < 0 || offset + 10 > payload.length) return null;

            int type = u16(payload, offset);
            int cls = u16(payload, offset + 2);
            long ttl = u32(payload, offset + 4);
            int rdLength = u16(payload, offset + 8);
            int rdOffset = offset + 10;
            // Advanced past the record data before the type checks, so skipped records keep later
            // records aligned.
            offset = rdOffset + rdLength;
            if (offset > payload.length) return null;

            // Only class IN; A needs exactly 4 data bytes and AAAA 16, so other records and odd
            // lengths are skipped.
            if (cls != 1) continue;
            if (type == 1 && rdLength == 4) {
                byte[] raw = Arrays.copyOfRange(payload, rdOffset, rdOffset + 4);
                InetAddress inet = InetAddress.getByAddress(originalHost, raw);
                if (isUsableDohAddress(inet, loopbackEndpoint)) {
                    addresses.add(inet);
                    if (ttl > 0) minTtl = Math.min(minTtl, ttl);
                }
            } else if (type == 28 && rdLength == 16) {
                byte[] raw = Arrays.copyOfRange(payload, rdOffset, rdOffset + 16);
                InetAddress inet = InetAddress.getByAddress(originalHost, raw);
                if (isUsableDohAddress(inet, loopbackEndpoint)) {
                    addresses.add(inet);
                    if (ttl > 0) minTtl = Math.min(minTtl, ttl);
                }
            }
        }

        if (addresses.isEmpty()) return null;
        return new DohAnswer(addresses, minTtl == Long.MAX_VALUE
                ? DEFAULT_DNS_TTL_SECONDS : minTtl);
    }

    // ==================== DNS Wire format辅助 ====================

    private static int skipDnsName(byte[] payload, int offset) {
        // Returns the offset just past a name, or -1. A zero byte ends the name; a byte with both
        // top bits set is a 2-byte compression pointer that also ends it; the other top-bit
        // patterns are rejected. E.g. 03 w w w 00 at offset 12 returns 17, and C0 0C at 30 returns
        // 32. The 128-step cap bounds the loop.
        int index = offset;
        for (int iter = 0; iter < 128 && index < payload.length; iter++) {
            int len = payload[index] & 0xff;
            if (len == 0) return index + 1;
            if ((len & 0xC0) == 0xC0) return index + 2 <= payload.length ? index + 2 : -1;
            if ((len & 0xC0) != 0) return -1;
            index += 1 + len;
        }
        return -1;
    }

    /**
     * Big-endian unsigned read; callers check bounds first, e.g. the header length of at least 12.
     */
    private static int u16(byte[] buf, int offset) {
        return ((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff);
    }

    /**
     * Kept as a long so values with the top bit set stay positive: FF FF FF FF gives 4294967295,
     * which caching later clamps to 600.
     */
    private static long u32(byte[] buf, int offset) {
        return ((long) (buf[offset] & 0xff) << 24)
                | ((long) (buf[offset + 1] & 0xff) << 16)
                | ((long) (buf[offset + 2] & 0xff) << 8)
                | ((long) (buf[offset + 3] & 0xff));
    }

    private static boolean isUsableDohAddress(InetAddress address, boolean loopbackEndpoint) {
        if (address == null || address.isAnyLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        if (!loopbackEndpoint && address.isLoopbackAddress()) {
            return false;
        }

        byte[] raw = address.getAddress();
        if (raw.length == 4
                && (raw[0] & 0xff) == 255 && (raw[1] & 0xff) == 255
                && (raw[2] & 0xff) == 255 && (raw[3] & 0xff) == 255) {
            return false;
        }
        return true;
    }

    private static boolean isLoopbackEndpoint(String endpoint) {
        if (endpoint == null) return false;

        String normalized = endpoint.toLowerCase(Locale.ROOT);
        String rest = "";
        if (normalized.startsWith("http://")) {
            rest = normalized.substring(7);
        } else if (normalized.startsWith("https://")) {
            rest = normalized.substring(8);
        }

        return rest.startsWith("127.0.0.1")
                || rest.startsWith("localhost")
                || rest.startsWith("[::1]");
    }

    /**
     * Sends localhost, names ending in .localhost, .local or .lan, dotless names such as
     * "printer", and IP literals to system DNS.
     */
    private static boolean shouldBypassDoh(String host) {
        String normalized = host.toLowerCase(Locale.ROOT);
        if ("localhost".equals(normalized)
                || normalized.endsWith(".localhost")
                || normalized.endsWith(".local")
                || normalized.endsWith(".lan")) {
            return true;
        }
        if (!normalized.contains(".")) return true;
        return isIpLiteral(normalized);
    }

    private static boolean isIpLiteral(String host) {
        if (host.contains(":")) return true;
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;

        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) return false;
            int value = 0;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') return false;
                value = value * 10 + (c - '0');
            }
            if (value > 255) return false;
        }
        return true;
    }

    // ==================== Base64URL编码（RFC 4648 Section 5）====================

    static String base64UrlEncodeNoPad(byte[] input) {
        // The URL-safe alphabet without padding: 1 input byte gives 2 characters, 2 give 3 and 3
        // give 4. The initial capacity (n*4+2)/3 matches that length, e.g. 32 bytes give 43.
        final String alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder out = new StringBuilder((input.length * 4 + 2) / 3);
        int i = 0;
        while (i < input.length) {
            int b0 = input[i] & 0xff;
            int b1 = i + 1 < input.length ? input[i + 1] & 0xff : 0;
            int b2 = i + 2 < input.length ? input[i + 2] & 0xff : 0;

            out.append(alphabet.charAt(b0 >> 2));
            out.append(alphabet.charAt(((b0 & 0x03) << 4) | (b1 >> 4)));
            if (i + 1 < input.length) {
                out.append(alphabet.charAt(((b1 & 0x0f) << 2) | (b2 >> 6)));
            }
            if (i + 2 < input.length) {
                out.append(alphabet.charAt(b2 & 0x3f));
            }
            i += 3;
        }
        return out.toString();
    }

    // ==================== HTTP工具方法 ====================

    static byte[] readBoundedBytes(InputStream stream, int maxBytes) throws IOException {
        // Reads 8 KiB chunks and throws as soon as the total would pass maxBytes, so at most
        // maxBytes are buffered and exactly maxBytes is allowed. The stream is not closed here;
        // the caller owns it.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            if (output.size() + read > maxBytes) {
                throw new IOException("Response exceeds limit: " + maxBytes);
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    // ==================== 共享HttpClient Holder ====================

    private static final class SharedClientHolder {
        static final OkHttpClient INSTANCE = buildSharedClient();
    }

    private static OkHttpClient buildSharedClient() {
        Dispatcher dispatcher = new Dispatcher(
                Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "marco-spider-http");
                    thread.setDaemon(true);
                    return thread;
                })
        );
        // At most 64 concurrent async calls in total and 16 per host.
        dispatcher.setMaxRequests(64);
        dispatcher.setMaxRequestsPerHost(16);

        // Resolves through SAFE_DNS and accepts modern TLS, compatible TLS and cleartext HTTP
        // connection specs.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .dns(SAFE_DNS)
                .connectionPool(new ConnectionPool(16, 5, TimeUnit.MINUTES))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .connectionSpecs(Arrays.asList(
                        ConnectionSpec.MODERN_TLS,
                        ConnectionSpec.COMPATIBLE_TLS,
                        ConnectionSpec.CLEARTEXT
                ));
        // Applied after the specs; if it fails, the builder keeps OkHttp's default socket factory.
        configureCompatibleSsl(builder);
        return builder.build();
    }

    /** DoH专用HttpClient（走系统DNS，避免递归解析） */
    private static final class DohClientHolder {
        static final OkHttpClient INSTANCE = buildDohClient();
    }

    /**
     * Uses system DNS so resolving an endpoint never calls back into SAFE_DNS. The 3-second
     * timeouts fit inside the race budget, and with redirects off a 3xx comes back unsuccessful
     * and counts as no answer.
     */
    private static OkHttpClient buildDohClient() {
        Dispatcher dispatcher = new Dispatcher(
                Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "marco-doh-http");
                    thread.setDaemon(true);
                    return thread;
                })
        );
        dispatcher.setMaxRequests(32);
        dispatcher.setMaxRequestsPerHost(8);

        return new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .dns(Dns.SYSTEM)
                .connectionPool(new ConnectionPool(4, 2, TimeUnit.MINUTES))
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .followRedirects(false)
                .retryOnConnectionFailure(true)
                .build();
    }

    // ==================== 测试辅助方法 ====================

    static void setDohEndpointsForTest(String... endpoints) {
        // Null or empty restores the defaults; the clone keeps later changes to the caller's array
        // out, and clearing the cache drops answers from the old endpoints.
        dohEndpoints = (endpoints == null || endpoints.length == 0)
                ? DEFAULT_DOH_ENDPOINTS
                : endpoints.clone();
        DNS_CACHE.clear();
    }

    static void clearDnsCacheForTest() {
        DNS_CACHE.clear();
    }
}
