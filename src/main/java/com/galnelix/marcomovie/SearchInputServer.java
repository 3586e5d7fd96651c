/*
 * Runs a small HTTP/1.1 server that lets a phone on the same network type a search keyword for the
 * TV and hand it to a Listener. The constructor binds a socket, makes a random 32-hex-digit path
 * and starts a daemon accept thread. That thread hands each connection to a pool of at most three
 * workers; a connection arriving while all three are busy is closed without a reply. serve reads
 * one request and checks the peer, path, expiry and Host header, plus the fetch-site, Origin and
 * body headers for POST. It then passes the cleaned keyword to the Listener and answers with JSON
 * or an HTML page. The closed flag and the expires deadline are shared by the accept thread, the
 * workers and callers.
 */
package com.galnelix.marcomovie;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After expiry the server keeps listening and answers 410, so close must still be called to free
 * the port and stop the threads.
 */
final class SearchInputServer implements Closeable {
    /**
     * Counted in code points, so a surrogate pair counts as one; the page's input also carries
     * maxlength 80.
     */
    static final int MAX_KEYWORD_CODEPOINTS = 80;
    /**
     * A POST whose Content-Length is above 8192 bytes gets a 413 reply before any of the body is
     * read.
     */
    static final int MAX_BODY_BYTES = 8 * 1024;

    /**
     * Callbacks run on worker threads, and up to three can run at once. An exception thrown here
     * is swallowed by serve, and the phone gets no reply.
     */
    interface Listener {
        /**
         * submitted is false for sync and clear; clear always passes an empty keyword.
         */
        void onKeyword(String keyword, boolean submitted) throws Exception;

        /**
         * A null result is tolerated. Only the first eight entries are used, and each is sanitized
         * before output.
         */
        default List<String> recentKeywords() {
            return Collections.emptyList();
        }

        /**
         * A null result is turned into "" by safeString.
         */
        default String currentKeyword() {
            return "";
        }
    }

    final ServerSocket socket;
    final String path;
    final Listener listener;
    /**
     * Deadline on the System.nanoTime scale, so changes to the wall clock do not shorten or extend
     * it.
     */
    final long expires;
    /**
     * With core size 0 and a SynchronousQueue that holds nothing, a fourth concurrent connection
     * is rejected at once. Idle workers exit after 10 seconds.
     */
    final ThreadPoolExecutor requests = new ThreadPoolExecutor(
            0,
            3,
            10,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, "movie-search-qr");
                // Daemon threads so an unclosed server does not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            }
    );
    /**
     * Volatile so the accept thread and workers see a close made from another thread.
     */
    volatile boolean closed;

    SearchInputServer(Listener listener) throws IOException {
        // Defaults: a 10-minute lifetime, all interfaces, and a port picked by the system.
        this(listener, TimeUnit.MINUTES.toMillis(10), new InetSocketAddress("0.0.0.0", 0));
    }

    SearchInputServer(Listener listener, long lifetimeMillis, InetSocketAddress bindAddress)
            throws IOException {
        if (listener == null) throw new IllegalArgumentException("listener required");
        this.listener = listener;
        // For example, 600000 ms becomes 600000000000 ns added to the current nanoTime.
        expires = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(lifetimeMillis);
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        StringBuilder encoded = new StringBuilder(32);
        // Masking with 0xff turns a negative byte such as -1 into "ff" instead of a sign-extended
        // value, so the path always has exactly 32 hex digits.
        for (byte value : token) encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // The random path works as the access token; requests to any other path get 404.
        path = "/search/" + encoded;
        socket = new ServerSocket();
        socket.bind(bindAddress);
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    // Blocks until a client connects; closing the socket makes this throw, which
                    // ends the loop.
                    Socket peer = socket.accept();
                    try {
                        // The worker owns the accepted socket from here, and serve closes it in
                        // every case.
                        requests.execute(() -> serve(peer));
                    } catch (RejectedExecutionException ex) {
                        // All three workers are busy, so the connection is dropped unanswered.
                        peer.close();
                    }
                } catch (IOException ex) {
                    // A failed accept that was not caused by close shuts the whole server down, so
                    // the loop stops instead of spinning on a broken socket.
                    if (!closed) close();
                }
            }
        }, "movie-search-qr-listener");
        accept.setDaemon(true);
        accept.start();
    }

    String address(String hostAddress) {
        return "http://" + hostAddress + ":" + socket.getLocalPort() + path;
    }

    int port() {
        return socket.getLocalPort();
    }

    boolean expired() {
        return closed || System.nanoTime() >= expires;
    }

    static String sanitizeKeyword(String value) {
        if (value == null) return "";
        StringBuilder cleaned = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\r' || ch == '\n' || ch == '\t') cleaned.append(' ');
            else if (ch >= 0x20 && ch != 0x7f) cleaned.append(ch);
        }
        String trimmed = cleaned.toString().trim();
        if (trimmed.isEmpty()) return "";
        if (trimmed.codePointCount(0, trimmed.length()) > MAX_KEYWORD_CODEPOINTS) {
            // The cut is made by code point so a surrogate pair is never split.
            int end = trimmed.offsetByCodePoints(0, MAX_KEYWORD_CODEPOINTS);
            // Trimmed again because the cut can leave a trailing space.
            return trimmed.substring(0, end).trim();
        }
        return trimmed;
    }

    void serve(Socket peer) {
        // The socket is closed on every path out, including exceptions.
        try (Socket ignored = peer) {
            // A client that stalls for 15 seconds causes a timeout exception, which the final
            // catch absorbs.
            peer.setSoTimeout(15000);
            InputStream input = peer.getInputStream();
            OutputStream output = peer.getOutputStream();
            // The peer is checked before any bytes are read.
            if (!ConfigTransferServer.isAllowedLanPeer(peer.getInetAddress())) {
                reply(output, 403, "text/plain", "仅允许同一局域网设备访问");
                return;
            }
            String[] requestLine = ConfigTransferServer.line(input, 4096).split(" ");
            // A request line that does not split into exactly three parts closes the connection
            // with no reply.
            if (requestLine.length != 3) return;
            Map<String, String> headers = new HashMap<>();
            int headerBytes = 0;
            // Headers are read up to the blank line. Names are lowercased, and a repeated header
            // keeps its last value. Lines with no colon, or a colon at index 0, are skipped.
            for (String line = ConfigTransferServer.line(input, 4096); !line.isEmpty();
                 line = ConfigTransferServer.line(input, 4096)) {
                headerBytes += line.length();
                // Runs on line lengths in chars; the thrown exception ends the request silently.
                if (headerBytes > 16 * 1024) throw new IOException("Header limit");
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(
                        line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim()
                );
            }
            String requestPath = requestLine[1];
            int query = requestPath.indexOf('?');
            // The query string is dropped, so "/search/<token>?x=1" still matches the page.
            if (query >= 0) requestPath = requestPath.substring(0, query);
            boolean page = requestPath.equals(path);
            boolean push = requestPath.equals(path + "/push");
            boolean state = requestPath.equals(path + "/state");
            if (!page && !push && !state) {
                reply(output, 404, "text/plain", "页面不存在");
                return;
            }
            // Expiry is checked only for known paths, so unknown paths still get 404 after expiry.
            if (expired()) {
                reply(output, 410, "text/plain", "二维码已过期，请在电视搜索页重新扫码");
                return;
            }
            // Only accept the exact address shown on the TV as the Host header.
            String host = headers.containsKey("host") ? headers.get("host") : "";
            String acceptedOne = peer.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
            if (!host.equals(acceptedOne)) {
                reply(output, 403, "text/plain", "请使用电视屏幕上显示的扫码地址");
                return;
            }
            // A GET on state returns JSON and a GET on the page returns HTML; a GET on push gets
            // 405.
            if ("GET".equals(requestLine[0])) {
                if (state) {
                    JSONObject data = new JSONObject();
                    data.put("ok", true);
                    data.put("current", safeString(listener.currentKeyword()));
                    JSONArray historyJson = new JSONArray();
                    List<String> history = listener.recentKeywords();
                    if (history != null) {
                        // The bound is on the list index, so blank entries use up slots. With five
                        // blank entries followed by "a", "b", "c", "d", only "a", "b" and "c" are
                        // sent.
                        for (int i = 0; i < Math.min(8, history.size()); i++) {
                            String item = sanitizeKeyword(history.get(i));
                            if (!item.isEmpty()) historyJson.put(item);
                        }
                    }
                    data.put("history", historyJson);
                    reply(output, 200, "application/json", data.toString());
                    return;
                }
                if (page) {
                    reply(output, 200, "text/html", renderPage("", safeString(listener.currentKeyword())));
                    return;
                }
                reply(output, 405, "text/plain", "请求方式不支持");
                return;
            } else if (!"POST".equals(requestLine[0])) {
                reply(output, 405, "text/plain", "请求方式不支持");
                return;
            }
            String siteMode = headers.get("sec-fetch-site");
            // A missing Sec-Fetch-Site header passes; when present, only same-origin or none is
            // accepted.
            if (siteMode != null && !siteMode.equalsIgnoreCase("same-origin")
                    && !siteMode.equalsIgnoreCase("none")) {
                reply(output, 403, "text/plain", "跨站请求已拦截");
                return;
            }
            String origin = headers.get("origin");
            if (origin != null && !origin.equals("http://" + host)) {
                reply(output, 403, "text/plain", "来源校验未通过");
                return;
            }
            // Any Transfer-Encoding is refused, so the body length comes only from Content-Length.
            if (headers.containsKey("transfer-encoding")) {
                reply(output, 415, "text/plain", "不支持分块编码");
                return;
            }
            String contentType = headers.containsKey("content-type")
                    ? headers.get("content-type").toLowerCase(Locale.ROOT) : "";
            boolean json = contentType.startsWith("application/json");
            boolean form = contentType.startsWith("application/x-www-form-urlencoded");
            // Only JSON and form bodies are read; the check is a prefix match, so parameters such
            // as charset are allowed.
            if (!json && !form) {
                reply(output, 415, "text/plain", "请通过扫码页面提交关键词");
                return;
            }
            int length;
            try {
                length = Integer.parseInt(headers.containsKey("content-length")
                        ? headers.get("content-length") : "-1");
            } catch (NumberFormatException notNumber) {
                // A missing or non-numeric length becomes -1 and is answered with 413. A length of
                // 0 is allowed.
                length = -1;
            }
            if (length < 0 || length > MAX_BODY_BYTES) {
                reply(output, 413, "text/plain", "输入内容过长");
                return;
            }
            byte[] body = new byte[length];
            int offset = 0;
            // read may return fewer bytes than asked for, so the loop runs until the declared
            // length is reached.
            while (offset < length) {
                int read = input.read(body, offset, length - offset);
                if (read < 0) throw new EOFException();
                offset += read;
            }
            String keyword;
            String action = "search";
            boolean submitted;
            if (json) {
                // Malformed JSON throws, and the request ends with no reply.
                JSONObject data = new JSONObject(new String(body, "UTF-8"));
                String requestedMode = data.optString("mode", "search");
                boolean clear = "clear".equalsIgnoreCase(requestedMode);
                keyword = clear ? "" : sanitizeKeyword(data.optString("keyword", ""));
                action = requestedMode;
                // submit defaults to true unless mode is sync, and an explicit submit value wins.
                // For example, {"keyword":"x","mode":"sync"} gives false, and {"keyword":"x"}
                // gives true.
                submitted = !clear && data.optBoolean("submit", !"sync".equalsIgnoreCase(requestedMode));
            } else {
                keyword = "";
                // Fields are split on "&" and then on the first "="; URLDecoder also turns "+"
                // into a space. A later keyword or mode field overrides an earlier one.
                for (String field : new String(body, "UTF-8").split("&")) {
                    if (field.isEmpty()) continue;
                    String[] parameter = field.split("=", 2);
                    String name = URLDecoder.decode(parameter[0], "UTF-8");
                    String value = parameter.length == 2
                            ? URLDecoder.decode(parameter[1], "UTF-8") : "";
                    if ("keyword".equals(name)) keyword = sanitizeKeyword(value);
                    else if ("mode".equals(name)) action = value.trim();
                }
                // Any mode other than clear or sync, such as "foo", counts as a search.
                submitted = !"clear".equalsIgnoreCase(action) && !"sync".equalsIgnoreCase(action);
            }
            // Recomputed so both body formats treat clear the same way.
            boolean clear = "clear".equalsIgnoreCase(action);
            if (clear) keyword = "";
            // Only a submitted search needs a keyword; a sync with an empty keyword still reaches
            // the listener as "".
            if (keyword.isEmpty() && submitted) {
                // JSON bodies and calls to push get a JSON error; form posts to the page path get
                // the page re-rendered with the message.
                if (json || push) {
                    JSONObject data = new JSONObject();
                    data.put("ok", false);
                    data.put("message", "请输入片名、演员或拼音关键词");
                    reply(output, 400, "application/json", data.toString());
                } else {
                    reply(output, 400, "text/html", renderPage("请输入片名、演员或拼音关键词", ""));
                }
                return;
            }
            // Reached only after every check passes. If the listener throws, no reply is sent.
            listener.onKeyword(keyword, submitted);
            String message = clear ? "已清空电视搜索框"
                    : submitted ? "已在电视发起搜索：「" + keyword + "」"
                            : "已同步到电视搜索框：「" + keyword + "」";
            if (json || push) {
                JSONObject data = new JSONObject();
                data.put("ok", true);
                data.put("keyword", keyword);
                data.put("submitted", submitted);
                data.put("message", message);
                reply(output, 200, "application/json", data.toString());
            } else {
                reply(output, 200, "text/html", renderPage(message, keyword));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the phone page. It shows up to eight recent keywords as chips, puts the sanitized
     * current keyword in the input and hides the message box when it is empty. The script posts
     * JSON to the push path; if fetch rejects, it submits the form natively to the page path,
     * which the form branch of serve handles.
     */
    private String renderPage(String message, String keyword) {
        StringBuilder history = new StringBuilder();
        List<String> recent = listener.recentKeywords();
        if (recent != null && !recent.isEmpty()) {
            history.append("<div class='sec'><div class='lbl'>电视最近搜索</div><div class='chips'>");
            int shown = 0;
            for (String item : recent) {
                String clean = sanitizeKeyword(item);
                if (clean.isEmpty()) continue;
                String safe = escapeHtml(clean);
                // The same escaped text goes inside the double-quoted data-kw attribute and into
                // the button text, so quotes and angle brackets cannot break the markup.
                history.append("<button type='button' class='chip' data-kw=\"").append(safe)
                        .append("\">").append(safe).append("</button>");
                // Only chips that are actually shown count toward the limit of eight, unlike the
                // state endpoint.
                if (++shown >= 8) break;
            }
            history.append("</div></div>");
        }
        String postPath = escapeHtml(path);
        // Sanitized again because callers pass listener values as well as already-cleaned
        // keywords.
        String keywordText = escapeHtml(sanitizeKeyword(keyword));
        String messageText = escapeHtml(message == null ? "" : message);
        return "<!doctype html><html lang='zh-CN'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'>"
                + "<title>Marco Movie 电视搜索输入</title><style>"
                + "*{box-sizing:border-box}body{margin:0;background:#0e0f14;color:#f5f5f7;"
                + "font:16px/1.5 -apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;padding:20px}"
                + "main{max-width:480px;margin:2vh auto;background:#191b23;border:1px solid rgba(255,255,255,.09);"
                + "border-radius:20px;padding:22px;box-shadow:0 18px 48px rgba(0,0,0,.45)}"
                + ".eyebrow{font-size:12px;letter-spacing:.12em;color:#7cb8ff;font-weight:600}"
                + "h1{margin:6px 0 8px;font-size:22px}p.sub{margin:0 0 16px;color:#9ea2b0;font-size:14px}"
                + "input[type=text]{width:100%;padding:14px 16px;font-size:17px;color:#fff;background:#252834;"
                + "border:1px solid rgba(255,255,255,.14);border-radius:14px;outline:none}"
                + "input[type=text]:focus{border-color:#5ac8fa;background:#2a2e3d}"
                + ".actions{display:grid;grid-template-columns:1fr 1fr;gap:10px;margin-top:14px}"
                + "button{padding:13px 14px;font-size:15px;font-weight:600;border-radius:13px;border:0;cursor:pointer}"
                + ".primary{grid-column:1/-1;background:#f5f5f7;color:#101013;font-size:16px}"
                + ".secondary{background:#282c3a;color:#e7e9f0;border:1px solid rgba(255,255,255,.1)}"
                + ".msg{margin-top:14px;padding:11px 14px;border-radius:12px;background:rgba(90,200,250,.14);color:#b7e6ff;font-size:14px;display:"
                + (messageText.isEmpty() ? "none" : "block") + "}"
                + ".sec{margin-top:18px;padding-top:14px;border-top:1px solid rgba(255,255,255,.08)}"
                + ".lbl{font-size:12.5px;color:#9ea2b0;margin-bottom:8px}.chips{display:flex;flex-wrap:wrap;gap:8px}"
                + ".chip{padding:7px 13px;font-size:13.5px;font-weight:500;border-radius:999px;background:#262936;color:#dfe2ec;border:1px solid rgba(255,255,255,.09)}"
                + "</style></head><body><main>"
                + "<div class='eyebrow'>MARCO MOVIE · TV SEARCH</div><h1>手机输入 · 电视搜片</h1>"
                + "<p class='sub'>输入中文片名、演员或拼音，点击搜索即可同步到电视全站搜索。</p>"
                + "<form id='f' method='post' action='" + postPath + "'>"
                + "<input id='kw' name='keyword' type='text' maxlength='80' autocomplete='off' enterkeyhint='search' "
                + "placeholder='输入片名，例如：三体 / 流浪地球…' value=\"" + keywordText + "\" autofocus>"
                + "<input id='mode' name='mode' type='hidden' value='search'>"
                + "<div class='actions'>"
                + "<button type='submit' class='primary' data-mode='search'>立即在电视上搜索</button>"
                + "<button type='submit' class='secondary' data-mode='sync'>仅同步文字</button>"
                + "<button type='submit' class='secondary' data-mode='clear'>清空输入框</button>"
                + "</div></form>"
                + "<div id='msg' class='msg'>" + messageText + "</div>"
                + history + "</main>"
                + "<script>(function(){var f=document.getElementById('f'),kw=document.getElementById('kw'),"
                + "md=document.getElementById('mode'),msg=document.getElementById('msg');"
                + "function show(t,err){msg.style.display='block';msg.style.background=err?'rgba(255,99,99,.16)':'rgba(90,200,250,.14)';"
                + "msg.style.color=err?'#ffb8b8':'#b7e6ff';msg.textContent=t;}"
                + "function send(mode){md.value=mode;var val=mode==='clear'?'':kw.value;"
                + "if(mode==='clear')kw.value='';"
                + "fetch('" + postPath + "/push',{method:'POST',headers:{'Content-Type':'application/json'},"
                + "body:JSON.stringify({keyword:val,mode:mode,submit:mode==='search'})})"
                + ".then(function(r){return r.json().then(function(j){return{status:r.status,body:j};});})"
                + ".then(function(x){show(x.body.message||(x.body.ok?'已发送':'发送失败'),!x.body.ok);})"
                + ".catch(function(){f.submit();});}"
                + "var btns=f.querySelectorAll('button[data-mode]');"
                + "for(var i=0;i<btns.length;i++){(function(b){b.addEventListener('click',function(e){"
                + "if(window.fetch){e.preventDefault();send(b.getAttribute('data-mode'));}});})(btns[i]);}"
                + "f.addEventListener('submit',function(e){if(window.fetch){e.preventDefault();send(md.value||'search');}});"
                + "var chips=document.querySelectorAll('.chip');"
                + "for(var j=0;j<chips.length;j++){(function(c){c.addEventListener('click',function(){"
                + "kw.value=c.getAttribute('data-kw')||'';send('search');});})(chips[j]);}})();"
                + "</script></body></html>";
    }

    private static String safeString(String value) {
        // Keeps null listener results out of the JSON and HTML output.
        return value == null ? "" : value;
    }

    /**
     * Replaces the five HTML-significant characters; e.g. a"b<c becomes a&quot;b&lt;c. Null and
     * empty both give "".
     */
    static String escapeHtml(String value) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder safe = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    safe.append("&amp;");
                    break;
                case '<':
                    safe.append("&lt;");
                    break;
                case '>':
                    safe.append("&gt;");
                    break;
                case '"':
                    safe.append("&quot;");
                    break;
                // Single quotes are escaped too because the page uses both quote styles around
                // attributes.
                case '\'':
                    safe.append("&#39;");
                    break;
                default:
                    safe.append(ch);
                    break;
            }
        }
        return safe.toString();
    }

    private static void reply(OutputStream output, int status, String type, String body)
            throws IOException {
        byte[] data = body.getBytes("UTF-8");
        // Any status not named here, such as 415, falls through to "Unsupported Media Type".
        String text = status == 200 ? "OK" : status == 400 ? "Bad Request"
                : status == 403 ? "Forbidden" : status == 404 ? "Not Found"
                : status == 405 ? "Method Not Allowed" : status == 410 ? "Gone"
                : status == 413 ? "Payload Too Large" : "Unsupported Media Type";
        ByteArrayOutputStream header = new ByteArrayOutputStream(256);
        header.write(("HTTP/1.1 " + status + " " + text + "\r\n"
                + "Content-Type: " + type + "; charset=utf-8\r\n"
                + "Content-Length: " + data.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "X-Content-Type-Options: nosniff\r\n"
                + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
        output.write(header.toByteArray());
        output.write(data);
        output.flush();
    }

    @Override
    public void close() {
        // The flag is set first so the accept thread, when socket.close makes accept throw, sees
        // closed and does not call close again.
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // Interrupts workers that are running; the pool accepts no new tasks after this.
        requests.shutdownNow();
    }
}
