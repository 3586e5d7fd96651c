/*
 * Runs a media source script inside an embedded QuickJS context and serves it through the
 * SourceEngine calls. The constructor checks eligibility. It then runs initialize() on a single
 * worker thread, which installs host bindings and helper scripts and loads the entry. The entry
 * may be QuickJS bytecode, a RalmeLia API script, an ES module, a CommonJS module or a Python
 * source, and its init is then run. Each later spider call goes through execute() and
 * runOperation(), which serialize work on that thread under a per-operation deadline kept in
 * deadline, activeOperation and lastHostCancellation, and close the engine on timeout or
 * cancellation. Proxy requests find the engine again by its random proxyKey through ACTIVE.
 */
package com.galnelix.marcomovie;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.whl.quickjs.android.QuickJSLoader;
import com.whl.quickjs.wrapper.JSObject;
import com.whl.quickjs.wrapper.QuickJSContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class JsEngine implements SourceEngine {
    /**
     * Holds the native deadline operation of one execute() call so another thread can cancel it.
     * operation stays null until armDeadline sets it, and cancel() then does nothing.
     */
    private static final class OperationState {
        volatile QuickJsDeadline.Operation operation;
        void cancel() {
            QuickJsDeadline.Operation current = operation;
            if (current != null) current.cancel();
        }
    }

    /**
     * Result of parsing a //bb script. It records whether the payload starts with the CATOP magic
     * and its decoded length. For other payloads it also keeps the first byte as an unsigned
     * version number, or -1 for CATOP.
     */
    static final class BytecodeProbe {
        final boolean catopMagic;
        final int rawLength;
        final int originalVersionByte;
        private final byte[] payload;

        BytecodeProbe(boolean catopMagic, int rawLength, int originalVersionByte, byte[] payload) {
            this.catopMagic = catopMagic;
            this.rawLength = rawLength;
            this.originalVersionByte = originalVersionByte;
            this.payload = payload;
        }

        /**
         * Turns the payload into bytes the runtime can load. A CATOP payload loses its five magic
         * bytes and gains defaultVersion as its first byte. A 10-byte payload therefore becomes 6
         * bytes: the version, then payload[5..9]. Any other payload is returned as a clone, so
         * callers cannot change the probe's array.
         */
        byte[] toQuickJsBytecode(byte defaultVersion) {
            if (catopMagic) {
                byte[] normalized = new byte[payload.length - 4];
                normalized[0] = defaultVersion;
                System.arraycopy(payload, 5, normalized, 1, payload.length - 5);
                return normalized;
            }
            return payload.clone();
        }
    }

    /**
     * Body of a script-callable host function; bind() wraps it with the budget check and error
     * conversion.
     */
    private interface HostCall {
        Object run(Object[] args) throws Exception;
    }

    /**
     * One daemon thread shared by every engine. It only fires connection disconnects for RalmeLia
     * call deadlines and never keeps the process alive.
     */
    private static final ScheduledThreadPoolExecutor REQUEST_TIMEOUTS =
            new ScheduledThreadPoolExecutor(1, r -> {
                Thread thread = new Thread(r, "movie-ralmelia-http-deadline");
                thread.setDaemon(true);
                return thread;
            });

    private final Application app;
    private final Cms.Site site;
    private final ExecutorService executor;
    /**
     * Source text cache keyed by module specifier and filled by module(). The imported entry
     * source is stored here under site.api before loading starts.
     */
    private final Map<String, String> modules = new HashMap<>();
    private final SharedPreferences storage;
    /**
     * Random 32-hex-digit key placed in this engine's proxy URLs; proxyFor() finds the engine by
     * it in ACTIVE.
     */
    private final String proxyKey = UUID.randomUUID().toString().replace("-", "");
    /**
     * Latest activated engine per site key; activating a newer one closes the older one.
     */
    private static final ConcurrentHashMap<String, JsEngine> CURRENT = new ConcurrentHashMap<>();
    /**
     * Activated engines keyed by proxyKey, used to route proxy requests.
     */
    private static final ConcurrentHashMap<String, JsEngine> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Per-engine cookie jar, used only by non-RalmeLia requests.
     */
    private final CookieManager cookies =
            new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * Per-operation time budget in milliseconds, from 100 to 45000.
     */
    private final long operationTimeoutMillis;

    /**
     * Touched only by tasks on the executor thread; close() destroys it there.
     */
    private QuickJSContext context;
    private QuickJsDeadline nativeDeadline;
    /**
     * True for RalmeLia API scripts, meaning a __jsEvalReturn entry or a spider that set
     * __movieCatApi. It changes the init argument and makes detail() send ids as an array.
     */
    private boolean catApi;
    private boolean pythonSource;
    private boolean ralmeliaModule;
    private volatile boolean initialized;
    private volatile boolean closed;
    /**
     * Set after a failed startup, an interrupted or overdue wait, a native timeout or
     * cancellation, or any failed call of a ralmelia-module source. Once set, it blocks the
     * script's destroy() at close.
     */
    private volatile boolean failedOperation;
    /**
     * System.nanoTime() value after which checkBudget() fails; it is reset at the start of each
     * operation.
     */
    private volatile long deadline;
    private volatile OperationState activeOperation;
    /**
     * Cancellation seen inside a host callback or module loader. QuickJS may wrap or replace that
     * error on its way out, so initialize() rethrows this one in preference.
     */
    private volatile Exception lastHostCancellation;

    /**
     * Detects the //bb marker after trimming whitespace and one leading byte-order mark. Only the
     * prefix is checked, not the payload.
     */
    public static boolean isQuickJsBytecode(String source) {
        if (source == null) return false;
        String trimmed = source.trim().replaceFirst("^\\uFEFF", "").trim();
        return trimmed.startsWith("//bb");
    }

    static BytecodeProbe probeQuickJsBytecode(String source) throws IOException {
        if (!isQuickJsBytecode(source)) {
            throw new IOException("\u4e0d\u662f\u6709\u6548\u7684 QuickJS //bb \u5b57\u8282\u7801\u811a\u672c");
        }
        // substring(4) drops the //bb prefix that isQuickJsBytecode confirmed.
        String body = source.trim().replaceFirst("^\\uFEFF", "").trim().substring(4);
        StringBuilder base64 = new StringBuilder(body.length());
        for (String line : body.split("\\r?\\n")) {
            String clean = line.trim();
            if (clean.isEmpty()) continue;
            if (clean.startsWith("//") || clean.startsWith("/*")) break;
            for (int i = 0; i < clean.length(); i++) {
                char value = clean.charAt(i);
                if (!Character.isWhitespace(value)) base64.append(value);
            }
        }
        if (base64.length() == 0) {
            throw new IOException("QuickJS //bb \u5b57\u8282\u7801\u5185\u5bb9\u4e3a\u7a7a");
        }
        byte[] decoded = decodePureBase64(base64.toString(), 4 << 20);
        // The CATOP form needs at least 6 bytes: the five magic bytes plus at least one payload
        // byte.
        boolean catop = decoded.length >= 6 && decoded[0] == 'C'
                && decoded[1] == 'A' && decoded[2] == 'T' && decoded[3] == 'O'
                && decoded[4] == 'P';
        if (catop) return new BytecodeProbe(true, decoded.length, -1, decoded);
        // A plain payload needs a version byte and at least one more byte.
        if (decoded.length < 2) {
            throw new IOException("QuickJS //bb \u5b57\u8282\u7801\u8f7d\u8377\u8fc7\u77ed\u6216\u5df2\u635f\u574f");
        }
        return new BytecodeProbe(false, decoded.length, decoded[0] & 255, decoded);
    }

    static byte[] decodeQuickJsBytecode(String source, byte defaultVersion) throws IOException {
        return probeQuickJsBytecode(source).toQuickJsBytecode(defaultVersion);
    }

    /**
     * Strict Base64 decoder that also accepts the URL-safe - and _ characters. Each character adds
     * 6 bits, and whenever 8 or more bits are pending one byte is emitted. For TWE=, T and W give
     * 12 bits, emitting 77 with 4 left. E then makes 10 bits, emitting 97 with 2 left, so the
     * output is Ma.
     */
    private static byte[] decodePureBase64(String value, int maximum) throws IOException {
        final String alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(value.length(), 64 << 10));
        int buffer = 0;
        int bits = 0;
        boolean finished = false;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            // Padding may appear only at the end; any data character after an = is rejected.
            if (current == '=') {
                finished = true;
                continue;
            }
            if (finished) {
                throw new IOException("QuickJS //bb \u5b57\u8282\u7801 Base64 \u586b\u5145\u683c\u5f0f\u65e0\u6548");
            }
            if (current == '-') current = '+';
            else if (current == '_') current = '/';
            int code = alphabet.indexOf(current);
            if (code < 0) {
                throw new IOException("QuickJS //bb \u5b57\u8282\u7801 Base64 \u5305\u542b\u975e\u6cd5\u5b57\u7b26");
            }
            // Older bits shift past the top of the int, but only the lowest pending bits are ever
            // read back, so that overflow has no effect on the output.
            buffer = (buffer << 6) | code;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                // Checked before writing, so the output never exceeds maximum bytes.
                if (output.size() + 1 > maximum) {
                    throw new IOException("QuickJS //bb \u5b57\u8282\u7801\u8d85\u8fc7\u5927\u5c0f\u9650\u5236");
                }
                output.write((buffer >> bits) & 255);
            }
        }
        // Six or more leftover bits mean a lone trailing character, and nonzero leftover bits mean
        // non-canonical input; both are rejected. In the TWE= example 2 bits remain and they are
        // zero, so it passes.
        if (bits >= 6 || (bits > 0 && ((buffer & ((1 << bits) - 1)) != 0))) {
            throw new IOException("QuickJS //bb \u5b57\u8282\u7801 Base64 \u5c3e\u5b57\u8282\u622a\u65ad");
        }
        return output.toByteArray();
    }

    // Maps well-known js/lib file names to the host's bundled replacements.
    static String resolveAssetLibTarget(String specifier) {
        if (specifier == null || !specifier.startsWith("assets://js/lib/")) return null;
        String relative = specifier.substring("assets://js/lib/".length());
        String withoutQuery = relative.split("[?#]", 2)[0];
        int slash = withoutQuery.lastIndexOf('/');
        String name = (slash >= 0 ? withoutQuery.substring(slash + 1) : withoutQuery)
                .toLowerCase(Locale.ROOT);
        switch (name) {
            case "cat.js":
            case "cat.mjs":
            case "cat.min.js":
                return "asset:js-host/cat-lib.mjs";
            case "utils.js":
            case "utils.mjs":
            case "util.js":
            case "common.js":
                return "asset:js-host/utils-lib.mjs";
            case "lodash.js":
            case "lodash.min.js":
            case "underscore.js":
            case "underscore.min.js":
                return "asset:js-host/lodash-shim.mjs";
            case "http.js":
            case "net.js":
            case "request.js":
                return "asset:js-host/http-shim.mjs";
            case "crypto-js.js":
            case "crypto-js.min.js":
            case "crypto.js":
                return "inline:export const CryptoJS = globalThis.CryptoJS; "
                        + "export const Crypto = globalThis.CryptoJS; "
                        + "export default globalThis.CryptoJS;";
            case "uri.js":
            case "uri.min.js":
                return "inline:import {Uri} from 'assets://js-host/cat-lib.mjs'; "
                        + "export {Uri}; export default Uri;";
            case "jinja.js":
            case "jinja.min.js":
            case "jinja2.js":
                return "inline:import {jinja2} from 'assets://js-host/cheerio-bridge.mjs'; "
                        + "export {jinja2}; export default jinja2;";
            case "cheerio.js":
            case "cheerio.min.js":
                return "asset:js-host/cheerio-bridge.mjs";
            case "jsonpath.js":
            case "jsonpath.min.js":
            case "jsonpath-plus.min.js":
                return "asset:js-host/jsonpath.mjs";
            default:
                return null;
        }
    }

    /**
     * Looks for module.exports, exports. or exports[ anywhere in the text, including inside
     * strings or comments; the pattern is compiled on each call.
     */
    static boolean isCommonJs(String source) {
        return java.util.regex.Pattern.compile("\\b(?:module\\s*\\.\\s*exports\\b|exports\\s*(?:\\.|\\[))")
                .matcher(source).find();
    }

    /**
     * Treats the source as an ES module when an export form appears at a line start or after a
     * semicolon. The forms are default, function, async function, class, const, let, var, { and *.
     * import also counts when followed by whitespace, a quote, { or *. import( is not matched, so
     * dynamic imports alone do not count.
     */
    static boolean isEsModule(String source) {
        return java.util.regex.Pattern.compile(
                "(?:^|[;\\n])\\s*(?:export\\s*(?:default\\b|(?:async\\s+)?function\\b|class\\b|const\\b|let\\b|var\\b|\\{|\\*)|import(?=\\s|['\"{*]))",
                java.util.regex.Pattern.MULTILINE).matcher(source).find();
    }

    public static boolean eligible(Cms.Site site) {
        if (site == null) return false;
        if (site.type == 3 && "csp_LocalPython".equals(site.api) && site.ext instanceof String) return true;
        boolean imported = site.ext instanceof JSONObject
                && !Cms.optSafeString((JSONObject) site.ext, "_mm_entrySource", "").isEmpty();
        if (site.type != 3) return false;
        if (imported) return true;
        if (site.api == null) return false;
        if (site.api.trim().toLowerCase(Locale.ROOT).startsWith("csp_")) return false;
        if (site.api.startsWith("file://")) {
            return site.api.split("[?#]", 2)[0].toLowerCase(Locale.ROOT)
                    .matches(".*\\.(m?js|py)");
        }
        if (Cms.isHttp(site.api)) {
            String value = site.api.split("[?#]", 2)[0];
            if (value.toLowerCase(Locale.ROOT).endsWith(".jar")) return false;
            try {
                String path = new URL(value).getPath();
                return path == null || !path.toLowerCase(Locale.ROOT).endsWith(".jar");
            } catch (MalformedURLException exception) {
                return false;
            }
        }
        return false;
    }

    /**
     * Compares the lowercased address without query or fragment, so a.JS?x=1 counts and a.jsx does
     * not.
     */
    static boolean hasRecognizedScriptExtension(String input) {
        if (input == null) return false;
        String value = input.trim().split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
        return value.endsWith(".js") || value.endsWith(".mjs") || value.endsWith(".py");
    }

    /**
     * Counts an interrupted current thread or a cancelled RequestScope as cancellation, even when
     * throwable itself is unrelated. Otherwise it walks at most 16 causes, stopping on a
     * self-cause. It matches interruption, cancellation and timeout types, or the messages this
     * class uses for cancelled, overdue or closed sources.
     */
    static boolean isCancellationOrTimeout(Throwable throwable) {
        if (Thread.currentThread().isInterrupted()) return true;
        RequestScope scope = RequestScope.current();
        if (scope != null && scope.cancelled) return true;
        Throwable cursor = throwable;
        for (int depth = 0; cursor != null && depth < 16; depth++) {
            if (cursor instanceof java.io.InterruptedIOException
                    || cursor instanceof InterruptedException
                    || cursor instanceof java.util.concurrent.CancellationException
                    || cursor instanceof java.util.concurrent.TimeoutException) return true;
            String message = cursor.getMessage();
            if (message != null && (message.contains("\u8bf7\u6c42\u5df2\u53d6\u6d88") // 请求已取消
                    || message.contains("\u811a\u672c\u6267\u884c\u8d85\u8fc7\u65f6\u95f4\u9650\u5236") // 脚本执行超过时间限制
                    || message.contains("\u6765\u6e90\u8bf7\u6c42\u8d85\u65f6") // 来源请求超时
                    || message.contains("\u6765\u6e90\u5df2\u5173\u95ed"))) return true; // 来源已关闭
            Throwable next = cursor.getCause();
            if (next == cursor) break;
            cursor = next;
        }
        return false;
    }

    /**
     * Chooses the IOException reported for a failed load. A cancellation keeps or finds an
     * IOException in its cause chain, or else becomes an InterruptedIOException, so callers still
     * see it as a cancellation. Local Python, imported and recognized-extension sources keep their
     * own error. Other sources are reported as an unrecognized script type, unless the error
     * already says so.
     */
    static IOException wrapScriptLoadFailure(Cms.Site site, boolean localPython, boolean imported,
                                             Exception exception) {
        if (exception != null && isCancellationOrTimeout(exception)) {
            if (exception instanceof IOException) return (IOException) exception;
            Throwable cursor = exception.getCause();
            for (int depth = 0; cursor != null && depth < 16; depth++) {
                if (cursor instanceof IOException) return (IOException) cursor;
                Throwable next = cursor.getCause();
                if (next == cursor) break;
                cursor = next;
            }
            // An InterruptedIOException keeps the failure recognizable to isCancellationOrTimeout.
            java.io.InterruptedIOException wrapped =
                    new java.io.InterruptedIOException(exception.getMessage());
            wrapped.initCause(exception);
            return wrapped;
        }
        if (localPython || imported || (site != null && hasRecognizedScriptExtension(site.api))) {
            return exception instanceof IOException ? (IOException) exception
                    : new IOException(exception != null && exception.getMessage() != null
                    ? exception.getMessage() : "\u811a\u672c\u52a0\u8f7d\u5931\u8d25", // 脚本加载失败
                    exception);
        }
        if (exception instanceof IOException && exception.getMessage() != null
                && exception.getMessage().contains("\u811a\u672c\u7c7b\u578b\u65e0\u6cd5\u8bc6\u522b")) { // 脚本类型无法识别
            return (IOException) exception;
        }
        String detail = exception == null ? "" : exception.getMessage();
        String unknownMessage = detail == null || detail.trim().isEmpty()
                ? "\u811a\u672c\u7c7b\u578b\u65e0\u6cd5\u8bc6\u522b\uff1a\u65e0\u6269\u5c55\u540d\u6765\u6e90\u6309 JavaScript \u6267\u884c\u5931\u8d25" // 脚本类型无法识别：无扩展名来源按 JavaScript 执行失败
                : "\u811a\u672c\u7c7b\u578b\u65e0\u6cd5\u8bc6\u522b\uff1a" + detail; // 脚本类型无法识别：
        return exception == null ? new IOException(unknownMessage) : new IOException(unknownMessage, exception);
    }

    /**
     * A cancellation recorded in a host callback wins over loadFailure, because the script engine
     * may have wrapped it in a generic error. Otherwise the outermost cancellation-typed cause in
     * the chain is returned. A failure that counts as cancellation only through its message or the
     * thread state is returned as it is. Ordinary failures go to wrapScriptLoadFailure.
     */
    static Exception rethrowOrWrapScriptLoadFailure(Cms.Site site, boolean localPython,
                                                    boolean imported, Exception loadFailure,
                                                    Exception recordedCancellation) {
        if (recordedCancellation != null) return recordedCancellation;
        if (loadFailure != null && isCancellationOrTimeout(loadFailure)) {
            Throwable cursor = loadFailure;
            for (int depth = 0; cursor != null && depth < 16; depth++) {
                if (cursor instanceof java.io.InterruptedIOException
                        || cursor instanceof InterruptedException
                        || cursor instanceof java.util.concurrent.CancellationException
                        || cursor instanceof java.util.concurrent.TimeoutException) {
                    return (Exception) cursor;
                }
                Throwable next = cursor.getCause();
                if (next == cursor) break;
                cursor = next;
            }
            return loadFailure;
        }
        return wrapScriptLoadFailure(site, localPython, imported, loadFailure);
    }

    public JsEngine(Application app, Cms.Config config, Cms.Site site) throws Exception {
        this(app, config, site, 45000);
    }

    JsEngine(Application app, Cms.Config config, Cms.Site site, long operationTimeoutMillis) throws Exception {
        // The upper bound keeps the budget under the 48-second wait in execute(), so the native
        // deadline normally fires first.
        if (operationTimeoutMillis < 100 || operationTimeoutMillis > 45000) {
            throw new IllegalArgumentException("Invalid source operation deadline");
        }
        this.operationTimeoutMillis = operationTimeoutMillis;
        this.app = app;
        this.site = site;
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "movie-js-source");
            thread.setDaemon(true);
            return thread;
        });
        // Each site key gets its own preferences file, named by the SHA-256 hex of the key.
        storage = this.app.getSharedPreferences("js-source-" + hash(this.site.key), Context.MODE_PRIVATE);
        if (!eligible(site)) throw new IOException("\u8fd9\u4e2a\u6765\u6e90\u4e0d\u662f\u652f\u6301\u7684 JavaScript \u6a21\u5757\u5730\u5740"); // 这个来源不是支持的 JavaScript 模块地址
        try {
            execute(() -> {
                initialize();
                return null;
            });
        } catch (Exception startupFailure) {
            // Set before close() so the script's destroy() callback is not run after a failed
            // startup.
            failedOperation = true;
            close();
            throw startupFailure;
        }
    }

    /**
     * Runs operation on the worker thread and waits up to 48 seconds, carrying the caller's
     * RequestScope onto the worker. On interruption the operation is cancelled and the interrupt
     * flag restored. On a wait timeout the engine is closed. An ExecutionException is unwrapped to
     * the original exception, and a non-Exception cause is wrapped in an IOException.
     */
    private <T> T execute(Callable<T> operation) throws Exception {
        if (closed) throw new IOException("JavaScript \u6765\u6e90\u5df2\u5173\u95ed"); // JavaScript 来源已关闭
        RequestScope requestScope = RequestScope.current();
        final OperationState state = new OperationState();
        Callable<T> guarded = () -> runOperation(operation, state);
        java.util.concurrent.Future<T> future = executor.submit(requestScope == null
                ? guarded : () -> requestScope.call(guarded));
        try {
            return future.get(48, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            failedOperation = true;
            state.cancel();
            future.cancel(true);
            // Restores the flag that throwing InterruptedException cleared, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            throw e;
        } catch (java.util.concurrent.TimeoutException e) {
            failedOperation = true;
            state.cancel();
            future.cancel(true);
            close();
            throw new IOException("JavaScript \u6765\u6e90\u8bf7\u6c42\u8d85\u65f6\uff1b\u8bf7\u5207\u6362\u6765\u6e90", e); // JavaScript 来源请求超时；请切换来源
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("JavaScript \u8fd0\u884c\u5f02\u5e38\uff1a" + cause.getClass().getSimpleName(), cause); // JavaScript 运行异常：
        }
    }

    /**
     * Starts the native deadline for the active operation with the time left, at least 1 ms. It
     * does nothing until initialize() has created nativeDeadline, which is why initialize() calls
     * it again. If the engine is already closed or the request cancelled, the new operation is
     * cancelled at once.
     */
    private void armDeadline() {
        OperationState current = activeOperation;
        if (nativeDeadline == null || current == null) return;
        long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        current.operation = nativeDeadline.begin(Math.max(1, remaining));
        RequestScope requestScope = RequestScope.current();
        if (closed || Thread.currentThread().isInterrupted()
                || (requestScope != null && requestScope.cancelled)) current.cancel();
    }

    /**
     * Sets a fresh deadline, registers the operation for cancellation and runs it. In finally, a
     * nonzero finish() result closes the engine and throws: 1 gives the timeout message, other
     * values the cancelled message. Because that throw happens in finally, it replaces both a
     * return value and any exception from the operation.
     */
    private <T> T runOperation(Callable<T> operation, OperationState state) throws Exception {
        final String timeoutMessage = "\u811a\u672c\u6267\u884c\u8d85\u8fc7\u65f6\u95f4\u9650\u5236\uff0c\u5df2\u5173\u95ed\u6b64\u6765\u6e90\uff1b\u8bf7\u91cd\u8bd5\u91cd\u65b0\u52a0\u8f7d"; // 脚本执行超过时间限制，已关闭此来源；请重试重新加载
        if (closed) throw new IOException("JavaScript \u6765\u6e90\u5df2\u5173\u95ed");
        deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(operationTimeoutMillis);
        activeOperation = state;
        lastHostCancellation = null;
        Runnable cancellation = state::cancel;
        RequestScope.onCancel(cancellation);
        boolean failed = false;
        try {
            armDeadline();
            return operation.call();
        } catch (Exception | Error e) {
            // After a failed call, a source that loaded the ralmelia module is closed rather than
            // reused.
            if (ralmeliaModule) {
                failedOperation = true;
                failed = true;
            }
            throw e;
        } finally {
            RequestScope.offCancel(cancellation);
            // When armDeadline never set an operation, result stays 0 and nothing is reported.
            int result = state.operation == null ? 0 : state.operation.finish();
            activeOperation = null;
            if (result != 0) {
                failedOperation = true;
                close();
                throw new IOException(result == 1 ? timeoutMessage
                        : "\u811a\u672c\u8bf7\u6c42\u5df2\u53d6\u6d88\uff0c\u5df2\u5173\u95ed\u6b64\u6765\u6e90\uff1b\u8bf7\u91cd\u8bd5\u91cd\u65b0\u52a0\u8f7d"); // 脚本请求已取消，已关闭此来源；请重试重新加载
            }
            if (failed) close();
        }
    }

    /**
     * Host callbacks call this before and after their work, so a cancelled, closed or overdue
     * operation stops at its next host call.
     */
    private void checkBudget() throws IOException {
        if (closed || Thread.currentThread().isInterrupted()
                || System.nanoTime() > deadline) {
            throw new IOException("JavaScript \u8bf7\u6c42\u5df2\u53d6\u6d88\u6216\u8d85\u65f6"); // JavaScript 请求已取消或超时
        }
    }

    /**
     * Creates the context and installs host bindings and helper scripts in a fixed order:
     * bootstrap, proxy helpers, the RalmeLia bridge, module interop, then crypto-js. It then loads
     * the entry source and picks Python or one of the JavaScript forms. Finally it runs init and
     * marks the engine initialized.
     */
    private void initialize() throws Exception {
        QuickJSLoader.init();
        context = QuickJSContext.create();
        nativeDeadline = new QuickJsDeadline(context);
        // Arms the deadline now that nativeDeadline exists; the earlier call from runOperation
        // returned without effect.
        armDeadline();
        // Caps the script heap at 48 MiB and the native stack at 512 KiB.
        context.setMemoryLimit(48 << 20);
        context.setMaxStackSize(512 << 10);
        JSObject global = context.getGlobalObject();
        bind(global, "__hostRequest", a -> request(string(a, 0), string(a, 1), false));
        // Bound directly rather than through bind(). A failure comes back as a JSON error string
        // for the bridge to rethrow, is not recorded as a host cancellation, and the only budget
        // check is the one inside request().
        global.setProperty("__hostRalmeliaRequest", a -> {
            try {
                return request(string(a, 0), string(a, 1), true);
            } catch (Exception error) {
                // Only the exception type is reported back to the script.
                return "{\"__movieTransportError\":"
                        + JSONObject.quote("RalmeLia request failed: "
                        + error.getClass().getSimpleName())
                        + "}";
            }
        });
        bind(global, "__hostStorage", a -> {
            // The namespace and key are joined with a newline, so ('set','ns','k','v') stores v
            // under ns\nk. get returns an empty string when the key is missing, delete removes it,
            // and any other action stores argument 3.
            String key = string(a, 1) + "\n" + string(a, 2);
            String action = string(a, 0);
            if (action.equals("get")) return storage.getString(key, "");
            if (action.equals("delete")) storage.edit().remove(key).apply();
            else storage.edit().putString(key, string(a, 3)).apply();
            return "";
        });
        bind(global, "__hostHtml", a -> html(string(a, 0), string(a, 1), string(a, 2)));
        bind(global, "__hostJoin", a -> {
            String base = string(a, 0);
            String value = string(a, 1);
            if (value.isEmpty()) return base;
            if (Cms.isHttp(value) || value.startsWith("magnet:")
                    || value.startsWith("data:")) return value;
            try {
                return new URL(new URL(base), value).toString();
            } catch (Exception e) {
                return value;
            }
        });
        // ISO-8859-1 maps characters 0 to 255 to single bytes, so script strings holding binary
        // data round-trip. A true second argument encodes without line wraps; otherwise the text
        // is decoded.
        bind(global, "__hostBase64", a -> Boolean.TRUE.equals(a[1])
                ? Base64.encodeToString(string(a, 0).getBytes("ISO-8859-1"), Base64.NO_WRAP)
                : new String(Base64.decode(string(a, 0), Base64.DEFAULT), "ISO-8859-1"));
        // Argument 1 is the charset name; an unknown name fails the call.
        bind(global, "__hostEncode", a -> URLEncoder.encode(string(a, 0), string(a, 1)));
        bind(global, "__hostDecode", a -> java.net.URLDecoder.decode(string(a, 0), string(a, 1)));
        bind(global, "__hostSleep", a -> {
            // Waits at most 5 seconds, then checks the budget so that a sleep running past the
            // deadline fails.
            long milliseconds = ((Number) a[0]).longValue();
            if (milliseconds < 0 || milliseconds > 5000) {
                throw new IOException("\u811a\u672c\u7b49\u5f85\u8d85\u8fc7\u9650\u5236"); // 脚本等待超过限制
            }
            Thread.sleep(milliseconds);
            checkBudget();
            return null;
        });
        // Set before the proxy helper script that reads __proxyAddress is evaluated.
        global.setProperty("__proxyAddress", proxyAddress(false));
        context.evaluate(asset("js-host/bootstrap.js"), "host-bootstrap.js");
        context.evaluate(proxyHelpers(), "host-proxy.js");
        // Captures __hostRalmeliaRequest in a closure and defines __movieRalmeliaBridge frozen,
        // non-writable and non-configurable, so scripts cannot replace the bridge or its request
        // function. Its proxyUrl accepts only string values and rejects the same reserved names as
        // proxyHelpers.
        context.evaluate(("(()=>{const request=__hostRalmeliaRequest,base=" + JSONObject.quote(proxyAddress(false))
                + ";const proxy=params=>{let url=base;for(const key of Object.keys(params)){"
                + "if(['do','site','sitekey','_mm_token'].includes(key.toLowerCase()))throw new TypeError('reserved proxy parameter');"
                + "if(typeof params[key]!=='string')throw new TypeError('proxy values must be strings');"
                + "url+='&'+encodeURIComponent(key)+'='+encodeURIComponent(params[key]);"
                + "}return url;};Object.defineProperty(globalThis,'__movieRalmeliaBridge',{value:Object.freeze({"
                + "siteKey:" + JSONObject.quote(proxyKey) + ",request:(url,options)=>{"
                + "const result=JSON.parse(request(url,JSON.stringify(options)));"
                + "if(result.__movieTransportError)throw new Error(result.__movieTransportError);"
                + "return result;},proxyUrl:params=>proxy(params)}),writable:false,configurable:false});})();"),
                "ralmelia-bridge.js");
        context.evaluate(asset("js-host/module-interop.js"), "module-interop.js");
        context.evaluate(asset("js-host/crypto-js.js"), "crypto-js.js");
        // Module specifiers are normalized against the importer and loaded through module(). A
        // load error is recorded if it is a cancellation, then rethrown as an
        // IllegalStateException whose message names only its type.
        context.setModuleLoader(new QuickJSContext.DefaultModuleLoader() {
            @Override public String moduleNormalizeName(String base, String name) {
                return normalizeModuleName(base, name);
            }
            @Override public String getModuleStringCode(String name) {
                try {
                    return module(name);
                } catch (Exception error) {
                    if (isCancellationOrTimeout(error)) lastHostCancellation = error;
                    throw new IllegalStateException("JS module load failed: "
                            + error.getClass().getSimpleName(), error);
                }
            }
        });
        boolean localPython = "csp_LocalPython".equals(site.api);
        boolean importedEntry = site.ext instanceof JSONObject
                && ((JSONObject) site.ext).has("_mm_entrySource");
        final String source;
        if (importedEntry) {
            // Seeds the cache so module(site.api) returns the imported text instead of reading or
            // downloading it.
            modules.put(site.api, Cms.optSafeString((JSONObject) site.ext, "_mm_entrySource", ""));
        }
        // extJson passes a string ext as rawExtension, and null for any other ext, to
        // __movieSelectSpider.
        String extJson = new JSONObject().put("rawExtension",
                site.ext instanceof String ? site.ext : JSONObject.NULL).toString();
        // A .py api other than csp_LocalPython is loaded as a local package with its modules and
        // files.
        LocalSourcePackage.PythonPackage localPythonPackage =
                !localPython && site.api.split("[?#]", 2)[0]
                .toLowerCase(Locale.ROOT).endsWith(".py")
                ? LocalSourcePackage.pythonPackage(app.getFilesDir(), site.api) : null;
        source = localPythonPackage != null
                ? localPythonPackage.source
                : (localPython ? (String) site.ext : module(site.api));
        // Bytecode cannot be scanned for DRPY rule markers.
        if (!localPython && !isQuickJsBytecode(source) && Cms.looksLikeDrpyRule(source)) {
            throw new DrpyRuleDetected(source);
        }
        // A __jsEvalReturn entry marks a RalmeLia API script, but only for plain scripts. ES
        // modules and bytecode are checked after loading through __movieCatApi.
        catApi = !isQuickJsBytecode(source) && source.contains("__jsEvalReturn") && !isEsModule(source);
        if (localPython || site.api.split("[?#]", 2)[0].toLowerCase(Locale.ROOT).endsWith(".py")) {
            catApi = false;
            pythonSource = true;
            // Python sources use the siteKey form of the proxy address.
            global.setProperty("__movieProxyBase", proxyAddress(true));
            bind(global, "__readPythonSibling", a -> {
                String name = string(a, 0);
                if (!site.api.startsWith("file://")
                        || !name.matches("(?:[A-Za-z_]\\w*/)*[A-Za-z_]\\w*\\.py")) return null;
                File root = new File(new URI(site.api)).getCanonicalFile().getParentFile();
                File child = new File(root, name).getCanonicalFile();
                if (!child.getPath().startsWith(root.getPath() + File.separator)
                        || !child.isFile()) return null;
                return module(Cms.fileUri(child));
            });
            // Defines a loader that evaluates the parser asset on first use, then replaces itself
            // with a function returning the same MoviePythonHtml object. After a successful load
            // the asset is not evaluated again.
            context.evaluate("globalThis.__moviePythonHtmlParser=function(){"
                    + "const navigator={appName:'Netscape'};\n"
                    + asset("python-host/parser.js") + "\n"
                    + "globalThis.__moviePythonHtmlParser=()=>MoviePythonHtml;"
                    + "return MoviePythonHtml;};", "python-html-loader.js");
            // The runtime files are evaluated in array order before createPythonSpider is called.
            for (String file : new String[]{
                    "skulpt.min.js", "skulpt-stdlib.js", "compiled-modules.js",
                    "html.js", "regex.js", "json.js", "io.js", "spider.js"}) {
                context.evaluate(asset("python-host/" + file), file);
            }
            JSONObject modulePayload = new JSONObject();
            JSONObject packagePayload = null;
            if (localPythonPackage != null) {
                for (Map.Entry<String, String> entry : localPythonPackage.modules.entrySet()) {
                    modulePayload.put(entry.getKey(), entry.getValue());
                }
                // Binary files are passed to the script as Base64 text.
                JSONObject encodedFiles = new JSONObject();
                for (Map.Entry<String, byte[]> entry : localPythonPackage.files.entrySet()) {
                    encodedFiles.put(entry.getKey(),
                            Base64.encodeToString(entry.getValue(), Base64.NO_WRAP));
                }
                packagePayload = new JSONObject()
                        .put("entry", localPythonPackage.entry)
                        .put("files", encodedFiles);
            }
            // Source, modules and package are embedded as quoted JSON text and parsed on the
            // script side, so no Python text is spliced into the code unescaped.
            context.evaluate("globalThis.__movieSpider=createPythonSpider("
                    + JSONObject.quote(source) + ",JSON.parse("
                    + JSONObject.quote(modulePayload.toString()) + "),"
                    + "__readPythonSibling,"
                    + (packagePayload == null ? "null" : "JSON.parse("
                    + JSONObject.quote(packagePayload.toString()) + ")")
                    + ");void 0;");
        } else {
            try {
                if (isQuickJsBytecode(source)) {
                    initializeBytecodeSpider(source, extJson);
                } else if (catApi) {
                    context.evaluate(source, site.api);
                    context.evaluate("globalThis.__movieSpider=__movieSelectSpider(__jsEvalReturn(),{preserveInit:true});");
                } else if (isEsModule(source)) {
                    // Imports the entry through the module loader, which returns the cached or
                    // fetched source for site.api.
                    context.evaluateModule("import * as spider from " + JSONObject.quote(site.api)
                            + ";globalThis.__movieSpider=__movieSelectSpider(spider," + extJson + ");",
                            site.api + ".host-entry.mjs");
                    // A selected spider may set __movieCatApi to switch on the RalmeLia API
                    // calling form.
                    if (Boolean.TRUE.equals(global.getProperty("__movieCatApi"))) catApi = true;
                } else if (isCommonJs(source)) {
                    // Bound only for CommonJS sources. Each require returns a JSON {name, source}
                    // pair that the script side parses.
                    bind(global, "__hostCommonJsModule", a -> commonJsModule(string(a, 0), string(a, 1)));
                    context.evaluate("globalThis.__movieSpider=__movieSelectSpider(__movieLoadCommonJS("
                            + JSONObject.quote(site.api)
                            + ",(name,parent)=>JSON.parse(__hostCommonJsModule(name,parent))),"
                            + extJson + ");void 0;", "commonjs-entry.js");
                } else {
                    // Imported or recognized-extension sources and sources without an extension
                    // get different messages.
                    if (importedEntry || hasRecognizedScriptExtension(site.api)) {
                        throw new IOException("\u811a\u672c\u6ca1\u6709\u517c\u5bb9\u7684 Spider \u6a21\u5757\u5165\u53e3\uff1bDRPY rule \u9700\u8981\u5bf9\u5e94\u5bbf\u4e3b\u9002\u914d");
                    }
                    throw new IOException("\u811a\u672c\u7c7b\u578b\u65e0\u6cd5\u8bc6\u522b\uff1a\u672a\u68c0\u6d4b\u5230\u6709\u6548\u7684 JavaScript Spider \u5165\u53e3"); // 脚本类型无法识别：未检测到有效的 JavaScript Spider 入口
                }
            } catch (Exception error) {
                // Only sources with no known extension go through the unrecognized-type wrapping.
                // For the others, a recorded cancellation is preferred over the script error.
                if (!importedEntry && !hasRecognizedScriptExtension(site.api)) {
                    throw rethrowOrWrapScriptLoadFailure(site, false, false, error, lastHostCancellation);
                }
                if (lastHostCancellation != null) throw lastHostCancellation;
                throw error;
            }
        }
        // Local Python, imported entries and a null ext get an empty string. Objects and arrays
        // become JSON literals and anything else a quoted string. So ext abc gives init("abc"), or
        // init({stype:3,skey:"k",ext:"abc"}) for a RalmeLia API script.
        Object init = localPython || importedEntry || site.ext == null ? "" : site.ext;
        String initArg = init instanceof JSONObject || init instanceof JSONArray
                ? init.toString() : JSONObject.quote(String.valueOf(init));
        // RalmeLia API scripts receive {stype:3,skey:...,ext:...} instead of the bare extension.
        if (catApi) initArg = "{stype:3,skey:" + JSONObject.quote(site.key) + ",ext:" + initArg + "}";
        // Runs init() and, for DRPY wrappers, checks that getRule() yields a usable rule.
        Exception initialization = null;
        try {
            evaluateSettled(context, "(async()=>{if(typeof __movieSpider.init==='function') "
                    + "await __movieSpider.init(" + initArg + ");if(typeof __movieSpider.getRule==='function')"
                    + "{const r=await __movieSpider.getRule();if(!r||(!r.host&&!r.title&&!r.class_name))throw new Error('DRPY rule failed to initialize');}})()",
                    "source-init.js");
        } catch (Exception error) {
            initialization = error;
        }
        if (initialization != null) {
            // A recorded host cancellation takes precedence over the script error.
            if (!localPython && !importedEntry && !hasRecognizedScriptExtension(site.api)) {
                throw rethrowOrWrapScriptLoadFailure(site, false, false, initialization,
                        lastHostCancellation);
            }
            if (lastHostCancellation != null) throw lastHostCancellation;
            throw initialization;
        }
        // initialized is set only after this check passes, so an init that ran past the deadline
        // leaves the engine uninitialized.
        checkBudget();
        initialized = true;
    }

    private static String normalizeModuleName(String base, String name) {
        if (name.equals("ralmelia") || name.equals("marco:ralmelia-crypto")) return name;
        if (name.startsWith("assets://") || Cms.isHttp(name)
                || name.startsWith("file://")) return name;
        try { return Cms.resolve(base, name); } catch (Exception error) { return name; }
    }

    /**
     * Loads a //bb script. The runtime's bytecode version is the first byte of compiling 0;, or 2
     * if nothing comes back, and a CATOP payload is stamped with it. The bytecode module loader
     * returns this payload for site.api, decodes other //bb modules the same way and compiles
     * plain source modules.
     */
    private void initializeBytecodeSpider(String source, String extJson) throws Exception {
        BytecodeProbe probe = probeQuickJsBytecode(source);
        final byte runtimeBcVersion;
        {
            byte[] probeBytecode = context.compile("0;", "bc-version-probe.js");
            byte version = probeBytecode != null && probeBytecode.length > 0
                    ? probeBytecode[0] : 2;
            runtimeBcVersion = version;
        }
        final byte[] bytecode = probe.toQuickJsBytecode(runtimeBcVersion);
        Exception failure = null;
        context.setModuleLoader(new QuickJSContext.BytecodeModuleLoader() {
            @Override public String moduleNormalizeName(String baseModuleName, String moduleName) {
                return normalizeModuleName(baseModuleName, moduleName);
            }
            @Override public byte[] getModuleBytecode(String name) {
                try {
                    if (name.equals(site.api)) return bytecode;
                    String moduleSource = module(name);
                    return isQuickJsBytecode(moduleSource)
                            ? decodeQuickJsBytecode(moduleSource, runtimeBcVersion)
                            : context.compileModule(moduleSource, name);
                } catch (Exception error) {
                    if (isCancellationOrTimeout(error)) lastHostCancellation = error;
                    throw new IllegalStateException("JS bytecode module load failed: "
                            + error.getClass().getSimpleName(), error);
                }
            }
        });
        // Try the bytecode as an ES module first, then as a classic script.
        try {
            // ES-module form: the entry is imported and its exports are passed to
            // __movieSelectSpider.
            context.evaluateModule("import * as spider from " + JSONObject.quote(site.api)
                    + ";globalThis.__movieSpider=__movieSelectSpider(spider," + extJson + ");",
                    site.api + ".host-entry.mjs");
        } catch (Exception moduleFailure) {
            try {
                // Classic-script form: runs the bytecode, then takes the spider from
                // __jsEvalReturn or __JS_SPIDER__. If neither exists, the module error message is
                // thrown, so the report names the first failure.
                context.execute(bytecode);
                context.evaluate("if(typeof __jsEvalReturn==='function')"
                        + "{globalThis.__movieCatApi=true;globalThis.__movieSpider=__movieSelectSpider(__jsEvalReturn(),{preserveInit:true});}"
                        + "else if(globalThis.__JS_SPIDER__){if(globalThis.__JS_SPIDER__.is_cat)"
                        + "globalThis.__movieCatApi=true;"
                        + "globalThis.__movieSpider=__movieSelectSpider(globalThis.__JS_SPIDER__," + extJson + ");}"
                        + "else{throw new Error(" + JSONObject.quote(String.valueOf(moduleFailure.getMessage())) + ");}",
                        "bytecode-global-entry.js");
            } catch (Exception globalFailure) {
                failure = globalFailure;
            }
        }
        // Reading __movieCatApi can itself fail, and that failure is then reported like a load
        // failure.
        if (failure == null) {
            try {
                if (Boolean.TRUE.equals(context.getGlobalObject().getProperty("__movieCatApi"))) catApi = true;
                return;
            } catch (Exception propertyFailure) {
                failure = propertyFailure;
            }
        }
        // A cancellation seen in the loader outranks the format error.
        if (lastHostCancellation != null) throw lastHostCancellation;
        // The message shows the payload form, CATOP or its original version byte, and the runtime
        // version, both as unsigned numbers.
        String formatLabel = probe.catopMagic ? "//bb/CATOP"
                : "//bb/v" + probe.originalVersionByte;
        throw new IOException("QuickJS \u9884\u7f16\u8bd1\u5b57\u8282\u7801 (" + formatLabel
                + ", runtime v" + (runtimeBcVersion & 255)
                + ") \u4e0e\u5f53\u524d\u5bbf\u4e3b\u5f15\u64ce\u5b57\u8282\u7801\u683c\u5f0f\u4e0d\u517c\u5bb9: "
                + failure.getMessage(), failure);
    }

    private String commonJsModule(String specifier, String parent) throws Exception {
        if (!specifier.startsWith(".") && !Cms.isHttp(specifier)
                && !specifier.startsWith("file://")) {
            throw new IOException("CommonJS \u4e0d\u63d0\u4f9b Node \u5185\u7f6e\u6a21\u5757\uff1a" + specifier);
        }
        String resolved = Cms.resolve(parent, specifier);
        String[] candidates = commonJsCandidates(resolved);
        IOException last = null;
        for (String candidate : candidates) {
            try {
                String source = module(candidate);
                return new JSONObject().put("name", candidate).put("source", source).toString();
            } catch (FileNotFoundException e) {
                last = e;
            } catch (IOException e) {
                // Only a missing local file moves on to the next candidate.
                if (!candidate.startsWith("file://") || new File(URI.create(candidate)).exists()) {
                    throw e;
                }
                last = e;
            }
        }
        throw new IOException("CommonJS \u4f9d\u8d56\u672a\u627e\u5230\uff1a" + specifier, last);
    }

    static String[] commonJsCandidates(String resolved) {
        String path = URI.create(resolved).getPath();
        if (path != null && path.toLowerCase(Locale.ROOT).matches(".*\\.(m?js|json)$")) {
            return new String[]{resolved};
        }
        int query = resolved.indexOf('?');
        int hash = resolved.indexOf('#');
        int suffixAt = resolved.length();
        if (query >= 0) suffixAt = Math.min(suffixAt, query);
        if (hash >= 0) suffixAt = Math.min(suffixAt, hash);
        String base = resolved.substring(0, suffixAt);
        String suffix = resolved.substring(suffixAt);
        return new String[]{resolved, base + ".js" + suffix,
                base + ".json" + suffix, base + "/index.js" + suffix};
    }

    /**
     * Every bound host function checks the budget first. Its errors reach the script as
     * IllegalStateException with the original message, and cancellations are also recorded for
     * initialize() to rethrow.
     */
    private void bind(JSObject global, String name, HostCall call) {
        global.setProperty(name, a -> {
            try {
                checkBudget();
                return call.run(a);
            } catch (Exception e) {
                if (isCancellationOrTimeout(e)) lastHostCancellation = e;
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /**
     * Missing or null arguments read as an empty string, never null.
     */
    private static String string(Object[] a, int i) {
        return i < a.length && a[i] != null ? String.valueOf(a[i]) : "";
    }

    /**
     * Assets are read as UTF-8 with a 1 MiB cap, or 2 MiB for catpaw/drpy-dependencies.js.
     */
    private String asset(String path) throws IOException {
        try (InputStream input = app.getAssets().open(path)) {
            int limit = "catpaw/drpy-dependencies.js".equals(path)
                    ? (2 << 20) : (1 << 20);
            return new String(read(input, limit), "UTF-8");
        }
    }

    /**
     * Returns null instead of throwing when the asset is missing or too large.
     */
    private String tryAsset(String path) {
        try { return asset(path); } catch (IOException e) { return null; }
    }

    /**
     * Returns a module's source by specifier. It checks the cache, the built-in ralmelia names,
     * mapped js/lib names, js-host assets, other js/lib files, HTTP downloads and local files, in
     * that order. Successful loads are cached. Once 64 specifiers are cached, new ones fail while
     * cached ones are still served.
     */
    private String module(String specifier) throws Exception {
        String cached = modules.get(specifier);
        if (cached != null) return cached;
        if (modules.size() >= 64) throw new IOException("JS \u6a21\u5757\u6570\u91cf\u8d85\u8fc7\u9650\u5236"); // JS 模块数量超过限制
        String source;
        String libTarget = resolveAssetLibTarget(specifier);
        // Marks this as a ralmelia-module source, which closes the engine after a failed call and
        // allows destroy() at close.
        if (specifier.equals("ralmelia")) {
            ralmeliaModule = true;
            source = asset("js-host/ralmelia.mjs");
        }
        else if (specifier.equals("marco:ralmelia-crypto")) {
            // Expose the script-visible CryptoJS object through the module's
            // default binding.
            source = "const module={exports:{}};let exports=module.exports;\n"
                    + asset("js-host/crypto-js.js")
                    + "\nexport default module.exports;";
        }
        else if (libTarget != null) {
            if (libTarget.startsWith("asset:")) {
                source = asset(libTarget.substring("asset:".length()));
            } else {
                source = libTarget.substring("inline:".length());
            }
        }
        else if (specifier.startsWith("assets://js-host/")) {
            source = asset(specifier.substring("assets://".length()));
        }
        else if (specifier.startsWith("assets://js/lib/")) {
            // The query and fragment are dropped and leading slashes removed. An empty path or any
            // .. is refused before any lookup.
            String relative = specifier.substring("assets://js/lib/".length())
                    .split("[?#]", 2)[0];
            while (relative.startsWith("/")) relative = relative.substring(1);
            if (relative.isEmpty() || relative.contains("..")) {
                throw new IOException("\u4e0d\u652f\u6301\u7684 JS \u516c\u5171\u5e93\u8def\u5f84"); // 不支持的 JS 公共库路径
            }
            // Bundled assets are tried before any file or download.
            source = tryAsset("js/lib/" + relative);
            if (source == null && site.api != null && site.api.startsWith("file://")) {
                // Local candidates count only if their canonical path starts with the app's files
                // folder.
                File root = new File(URI.create(site.api)).getCanonicalFile().getParentFile();
                String filesRoot = app.getFilesDir().getCanonicalPath() + File.separator;
                // Look in lib/ beside a local source, then next to it.
                for (String candidate : new String[]{"lib/" + relative,
                        relative.substring(relative.lastIndexOf('/') + 1)}) {
                    File file = new File(root, candidate).getCanonicalFile();
                    if (file.isFile() && file.getPath().startsWith(filesRoot)) {
                        try (InputStream input = new FileInputStream(file)) {
                            source = new String(read(input, 2 << 20), "UTF-8");
                        }
                        break;
                    }
                }
            }
            if (source == null && Cms.isHttp(site.api)) {
                // Try lib/ first, then the file beside the remote source.
                String beside = relative.substring(relative.lastIndexOf('/') + 1);
                String first = new URL(new URL(site.api), "lib/" + relative).toString();
                String second = new URL(new URL(site.api), beside).toString();
                try {
                    source = download(first);
                } catch (FileNotFoundException missingNested) {
                    if (second.equals(first)) throw missingNested;
                    source = download(second);
                }
            }
            if (source == null) throw new FileNotFoundException(
                    "\u672a\u627e\u5230 JS \u516c\u5171\u4f9d\u8d56\u5e93\uff1a" + specifier);
        } else if (Cms.isHttp(specifier)) {
            source = download(specifier);
        } else if (specifier.startsWith("file://")) {
            // The canonical path must start with the app's files folder path; otherwise the load
            // fails.
            File file = new File(URI.create(specifier));
            String root = app.getFilesDir().getCanonicalPath() + File.separator;
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root)) {
                throw new IOException("\u672c\u5730 JS \u6a21\u5757\u8def\u5f84\u4e0d\u53ef\u7528"); // 本地 JS 模块路径不可用
            }
            try (InputStream input = new FileInputStream(file)) {
                source = new String(read(input, 2 << 20), "UTF-8");
            }
        } else {
            throw new IOException("\u4e0d\u652f\u6301\u7684 JS \u6a21\u5757\u8def\u5f84"); // 不支持的 JS 模块路径
        }
        modules.put(specifier, source);
        return source;
    }

    /**
     * Downloads a module through request() and caches it under the cache folder by the SHA-256 of
     * the URL. A cached copy younger than 24 hours (86,400,000 ms) is returned without a request.
     * A 404 raises FileNotFoundException so callers can try another candidate. Other non-2xx codes
     * and HTML pages fail, and only accepted content is written to the cache.
     */
    private String download(String url) throws Exception {
        File cacheDir = new File(app.getCacheDir(), "js-modules");
        cacheDir.mkdirs();
        File cache = new File(cacheDir, hash(url) + ".js");
        if (cache.isFile() && System.currentTimeMillis() - cache.lastModified()
                < 86_400_000) {
            try (InputStream input = new FileInputStream(cache)) {
                return new String(read(input, 2 << 20), "UTF-8");
            }
        }
        // Uses the non-RalmeLia request path, so module downloads share the engine's cookies.
        JSONObject response = new JSONObject(request(url, "{}"));
        int code = response.getInt("code");
        if (code == 404) throw new FileNotFoundException("JS \u6a21\u5757\u8fd4\u56de HTTP 404"); // JS 模块返回 HTTP 404
        if (code < 200 || code >= 300) {
            throw new IOException("JS \u6a21\u5757\u8fd4\u56de HTTP " + code); // JS 模块返回 HTTP
        }
        String content = response.getString("content");
        // Content over 2 Mi characters is refused.
        if (content.length() > 2 << 20) {
            throw new IOException("JS \u6a21\u5757\u8d85\u8fc7\u5927\u5c0f\u9650\u5236"); // JS 模块超过大小限制
        }
        if (content.trim().toLowerCase(Locale.ROOT).startsWith("<!doctype html")) {
            throw new IOException("JS \u6a21\u5757\u8fd4\u56de\u7f51\u9875"); // JS 模块返回网页
        }
        try (OutputStream output = new FileOutputStream(cache)) {
            output.write(content.getBytes("UTF-8"));
        }
        return content;
    }

    /**
     * Script requests that are not RalmeLia calls use the shared cookie jar.
     */
    private String request(String url, String option) throws Exception {
        return request(url, option, false);
    }

    /**
     * RalmeLia options must match a fixed set of keys and shapes before any network use. body and
     * data are not allowed, so only bodyBase64 can carry a body.
     */
    private static void validateRalmeliaOptions(JSONObject options) throws IOException {
        Set<String> allowed = new HashSet<>(Arrays.asList("method", "headers", "buffer",
                "redirect", "timeout", "cookie", "bodyBase64", "callTimeout"));
        java.util.Iterator<String> keys = options.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) {
            throw new IOException("RalmeLia \u8bf7\u6c42\u53c2\u6570\u4e0d\u652f\u6301"); // RalmeLia 请求参数不支持
        }
        // cookie must be exactly false; RalmeLia requests never use the shared jar.
        if (!(options.opt("method") instanceof String)
                || !(options.opt("headers") instanceof JSONObject)
                || !Boolean.FALSE.equals(options.opt("cookie"))) {
            throw new IOException("RalmeLia \u8bf7\u6c42\u53c2\u6570\u683c\u5f0f\u9519\u8bef"); // RalmeLia 请求参数格式错误
        }
        // buffer must be 2 (Base64 response) and redirect 0 or 1. timeout, and callTimeout when
        // given, must be from 1 to Integer.MAX_VALUE. Each must be an integer, not a double or a
        // string.
        for (String name : new String[]{"buffer", "redirect", "timeout", "callTimeout"}) {
            if (name.equals("callTimeout") && !options.has(name)) continue;
            Object value = options.opt(name);
            if (!(value instanceof Integer) && !(value instanceof Long)) {
                throw new IOException("RalmeLia \u8bf7\u6c42\u6570\u503c\u53c2\u6570\u9519\u8bef"); // RalmeLia 请求数值参数错误
            }
            long number = ((Number) value).longValue();
            if (name.equals("buffer") ? number != 2 : name.equals("redirect")
                    ? number < 0 || number > 1 : number < 1 || number > Integer.MAX_VALUE) {
                throw new IOException("RalmeLia \u8bf7\u6c42\u6570\u503c\u53c2\u6570\u8d8a\u754c"); // RalmeLia 请求数值参数越界
            }
        }
        // Headers serialized over 32 KiB are refused. Names must be lowercase token characters and
        // values strings without CR, LF or NUL. Hop-by-hop and framing headers such as host and
        // content-length are refused.
        JSONObject headers = options.optJSONObject("headers");
        if (headers.toString().length() > 32 << 10) {
            throw new IOException("RalmeLia \u8bf7\u6c42\u5934\u8fc7\u5927"); // RalmeLia 请求头过大
        }
        java.util.Iterator<String> headerKeys = headers.keys();
        while (headerKeys.hasNext()) {
            String key = headerKeys.next();
            Object value = headers.opt(key);
            if (!key.matches("[!#$%&'*+.^_`|~0-9a-z-]+") || !(value instanceof String)
                    || ((String) value).matches("(?s).*[\\r\\n\\x00].*")
                    || Arrays.asList("host", "content-length", "connection", "transfer-encoding",
                    "upgrade", "trailer", "te", "proxy-connection").contains(key)) {
                throw new IOException("RalmeLia \u8bf7\u6c42\u5934\u683c\u5f0f\u4e0d\u652f\u6301"); // RalmeLia 请求头格式不支持
            }
        }
    }

    /**
     * Performs one script HTTP request and returns JSON with code, headers (lowercased names),
     * final url and content. option holds the script's settings. RalmeLia requests are validated
     * first, skip the cookie jar and get a hard disconnect at their deadline. Redirects are
     * followed by hand.
     */
    private String request(String address, String option, boolean ralmelia) throws Exception {
        checkBudget();
        JSONObject params = new JSONObject(option.isEmpty() ? "{}" : option);
        if (ralmelia) validateRalmeliaOptions(params);
        JSONObject headers = params.optJSONObject("headers");
        // OPTIONS is allowed only for RalmeLia requests.
        String method = params.optString("method", "GET").toUpperCase(Locale.ROOT);
        if (!Arrays.asList("GET", "POST", "HEAD", "PUT", "DELETE", "PATCH").contains(method)
                && !(ralmelia && method.equals("OPTIONS"))) {
            throw new IOException("\u4e0d\u652f\u6301\u7684\u8bf7\u6c42\u65b9\u5f0f"); // 不支持的请求方式
        }
        // callTimeout can only shorten the operation deadline: with 10 s left and callTimeout
        // 3000, the request must finish within 3 s.
        long effectiveDeadline = ralmelia && params.has("callTimeout")
                ? Math.min(deadline, System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(params.getLong("callTimeout")))
                : deadline;
        URL url = new URL(Cms.normalizeHttp(address));
        String auth = null;
        // User info becomes a Basic header and is removed from the URL. + is escaped first so
        // URLDecoder keeps it as +, and u:p%40 decodes to u:p@ before Base64 encoding.
        if (url.getUserInfo() != null) {
            auth = "Basic " + Base64.encodeToString(java.net.URLDecoder.decode(
                    url.getUserInfo().replace("+", "%2B"), "UTF-8").getBytes("UTF-8"),
                    Base64.NO_WRAP);
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
        }
        // RalmeLia requests never use the shared cookie store.
        boolean cookie = !ralmelia;
        // body wins over data when both are present.
        Object payload = params.opt("body");
        if (payload == null) payload = params.opt("data");
        byte[] outgoingBytes; // 传出数据
        // bodyBase64 excludes body and data and must be canonical padded Base64. Its 8 Mi
        // characters decode to at most 6 MiB, the limit checked below.
        if (params.has("bodyBase64")) {
            Object byteBody = params.opt("bodyBase64");
            if (params.has("data") || params.has("body") || !(byteBody instanceof String)) {
                throw new IOException("\u811a\u672c\u4e8c\u8fdb\u5236\u8bf7\u6c42\u4f53\u53c2\u6570\u65e0\u6548");
            }
            String encoded = (String) byteBody;
            if (encoded.length() > 8 << 20) {
                throw new IOException("\u811a\u672c\u8bf7\u6c42\u4f53\u8fc7\u5927"); // 脚本请求体过大
            }
            if (encoded.length() % 4 != 0
                    || java.util.regex.Pattern.compile("[^A-Za-z0-9+/=]")
                    .matcher(encoded).find()) {
                throw new IOException("\u811a\u672c\u4e8c\u8fdb\u5236\u8bf7\u6c42\u4f53 Base64 \u65e0\u6548");
            }
            try {
                outgoingBytes = Base64.decode(encoded, Base64.DEFAULT);
            } catch (IllegalArgumentException error) {
                throw new IOException("\u811a\u672c\u4e8c\u8fdb\u5236\u8bf7\u6c42\u4f53 Base64 \u65e0\u6548", error);
            }
            // Android's decoder is lenient; the round trip rejects non-canonical input.
            if (!Base64.encodeToString(outgoingBytes, Base64.NO_WRAP).equals(encoded)) {
                throw new IOException("\u811a\u672c\u4e8c\u8fdb\u5236\u8bf7\u6c42\u4f53 Base64 \u65e0\u6548");
            }
        } else if (payload instanceof JSONObject) {
            StringBuilder encoded = new StringBuilder();
            JSONObject form = (JSONObject) payload;
            java.util.Iterator<String> keys = form.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (encoded.length() > 0) encoded.append('&');
                encoded.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(form.optString(key), "UTF-8"));
            }
            outgoingBytes = encoded.toString().getBytes("UTF-8");
        } else outgoingBytes = payload == null || payload == JSONObject.NULL
                ? null : String.valueOf(payload).getBytes("UTF-8");
        if (outgoingBytes != null && outgoingBytes.length > 6 << 20) {
            throw new IOException("\u811a\u672c\u8bf7\u6c42\u4f53\u8fc7\u5927"); // 脚本请求体过大
        }
        // A RalmeLia GET or HEAD with a body is an error; for other requests such a body is simply
        // not sent.
        if (ralmelia && outgoingBytes != null && (method.equals("GET") || method.equals("HEAD"))) {
            throw new IOException("RalmeLia \u8bf7\u6c42\u65b9\u6cd5\u4e0d\u80fd\u643a\u5e26\u6b63\u6587"); // RalmeLia 请求方法不能携带正文
        }
        // Each pass opens one connection, and a followed redirect continues the loop. The first
        // request plus five redirects are allowed before the too-many-redirects error.
        for (int redirects = 0; redirects < 6; redirects++) {
            checkBudget();
            // The RalmeLia deadline is checked before every hop.
            if (ralmelia && System.nanoTime() >= effectiveDeadline) {
                throw new java.net.SocketTimeoutException("RalmeLia \u8bf7\u6c42\u8d85\u65f6"); // RalmeLia 请求超时
            }
            HttpURLConnection connection = ProxyAddress.openHttpConnection(url);
            connection.setInstanceFollowRedirects(false);
            // Both timeouts use the smallest of the time left, the timeout option (15000 when
            // missing or not positive) and 20000, with a floor of 1 ms. With 8000 ms left and
            // timeout 30000 the result is 8000.
            int remainingMillis = (int) Math.max(1,
                    TimeUnit.NANOSECONDS.toMillis(effectiveDeadline - System.nanoTime()));
            int connectTimeout = Math.max(1, Math.min(remainingMillis,
                    Math.min(params.optInt("timeout", 15000) > 0
                            ? params.optInt("timeout", 15000) : 15000, 20000)));
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(connectTimeout);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", "okhttp/3.15");
            boolean hasAuthHeader = false;
            if (headers != null) {
                java.util.Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = headers.optString(key);
                    // A header with CR or LF in its name or value is dropped here rather than
                    // failing the request.
                    if (key.contains("\r") || key.contains("\n") || value.contains("\r")
                            || value.contains("\n")) continue;
                    connection.setRequestProperty(key, value);
                    if (key.equalsIgnoreCase("Authorization")) hasAuthHeader = true;
                }
            }
            // A script's own Authorization header takes precedence over URL user info.
            if (!hasAuthHeader && auth != null) connection.setRequestProperty("Authorization", auth);
            URI uri = url.toURI();
            // Jar cookies are added only under header names the script did not set itself.
            if (cookie) {
                Map<String, List<String>> known = cookies.get(uri, new HashMap<>());
                for (Map.Entry<String, List<String>> item : known.entrySet()) {
                    if (!item.getValue().isEmpty() && connection.getRequestProperty(item.getKey()) == null) {
                        connection.setRequestProperty(item.getKey(),
                                TextUtils.join("; ", item.getValue()));
                    }
                }
            }
            ScheduledFuture<?> cancellation = null;
            try {
                // Registered with the current RequestScope for this hop and detached in finally.
                RequestScope.attach(connection);
                if (ralmelia) {
                    // Disconnect at the call deadline so a slow response cannot outlive it.
                    cancellation = REQUEST_TIMEOUTS.schedule(connection::disconnect,
                            remainingMillis, TimeUnit.MILLISECONDS);
                }
                // A body is written only for methods other than GET and HEAD.
                if (outgoingBytes != null && !method.equals("GET") && !method.equals("HEAD")) {
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(outgoingBytes);
                    }
                }
                int status = connection.getResponseCode();
                // Cookies from every hop, redirects included, are kept for later non-RalmeLia
                // requests.
                if (!ralmelia) cookies.put(uri, connection.getHeaderFields());
                // With redirect 0, a 3xx response is returned to the script instead of being
                // followed.
                if (Arrays.asList(301, 302, 303, 307, 308).contains(status)
                        && params.optInt("redirect", 1) != 0) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("JS \u91cd\u5b9a\u5411\u7f3a\u5c11\u5730\u5740"); // JS 重定向缺少地址
                    }
                    URL previousUrl = url;
                    url = new URL(previousUrl, location);
                    if (!Cms.isHttp(url.toString())) {
                        throw new IOException("JS \u91cd\u5b9a\u5411\u534f\u8bae\u4e0d\u652f\u6301"); // JS 重定向协议不支持
                    }
                    if (url.getUserInfo() != null) {
                        throw new IOException("JS \u91cd\u5b9a\u5411\u5730\u5740\u4e0d\u80fd\u5305\u542b\u7528\u6237\u540d\u5bc6\u7801");
                    }
                    int previousPort = previousUrl.getPort() < 0
                            ? previousUrl.getDefaultPort() : previousUrl.getPort();
                    int nextPort = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
                    // On a change of scheme, host or effective port, credentials are cut for the
                    // rest of the chain. Authorization, Proxy-Authorization and cookie headers are
                    // removed, URL user info is dropped and the jar is no longer read.
                    if (!previousUrl.getProtocol().equalsIgnoreCase(url.getProtocol())
                            || !previousUrl.getHost().equalsIgnoreCase(url.getHost())
                            || previousPort != nextPort) {
                        if (headers != null) {
                            JSONObject remaining = new JSONObject();
                            java.util.Iterator<String> keys = headers.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (!key.equalsIgnoreCase("Authorization")
                                        && !key.equalsIgnoreCase("Proxy-Authorization")
                                        && !key.equalsIgnoreCase("Cookie")
                                        && !key.equalsIgnoreCase("Cookie2")) {
                                    remaining.put(key, headers.opt(key));
                                }
                            }
                            headers = remaining;
                        }
                        auth = null;
                        cookie = false;
                    }
                    // 303, and 302 after POST, continue as GET without a body; 301, 307 and 308
                    // keep the method and body.
                    if (status == 303 || (status == 302 && method.equals("POST"))) {
                        method = "GET";
                        outgoingBytes = null;
                    }
                    continue;
                }
                // Repeated header values are joined with a comma and space, and the null-keyed
                // status line is skipped.
                JSONObject responseHeaders = new JSONObject();
                for (Map.Entry<String, List<String>> item
                        : connection.getHeaderFields().entrySet()) {
                    if (item.getKey() != null) {
                        responseHeaders.put(item.getKey().toLowerCase(Locale.ROOT),
                                TextUtils.join(", ", item.getValue()));
                    }
                }
                // Error statuses are read from the error stream, which may be null and then gives
                // empty content.
                try (InputStream rawInput = status >= 400
                        ? connection.getErrorStream() : connection.getInputStream()) {
                    InputStream input = rawInput;
                    String encoding = connection.getContentEncoding();
                    if (input != null && "gzip".equalsIgnoreCase(encoding)) {
                        input = new GZIPInputStream(input);
                    } else if (input != null && "deflate".equalsIgnoreCase(encoding)) {
                        input = new java.util.zip.InflaterInputStream(input);
                    }
                    // 6 MiB for RalmeLia requests, 8 MiB otherwise.
                    byte[] responseBytes = input == null ? new byte[0]
                            : read(input, ralmelia ? 6 << 20 : 8 << 20);
                    // Checked again after reading, so a response that finished late still counts
                    // as a timeout.
                    if (ralmelia && System.nanoTime() >= effectiveDeadline) {
                        throw new java.net.SocketTimeoutException("RalmeLia \u8bf7\u6c42\u8d85\u65f6");
                    }
                    JSONObject result = new JSONObject();
                    result.put("code", status);
                    result.put("headers", responseHeaders);
                    result.put("url", url.toString());
                    // buffer 2 returns Base64, buffer 1 an array of unsigned byte values, and
                    // anything else text.
                    if (params.optInt("buffer", 0) == 2) {
                        result.put("content", Base64.encodeToString(
                                responseBytes, Base64.NO_WRAP));
                    } else if (params.optInt("buffer", 0) == 1) {
                        JSONArray bytes = new JSONArray();
                        for (byte value : responseBytes) bytes.put(value & 255);
                        result.put("content", bytes);
                    } else {
                        // A charset in Content-Type overrides the encoding option, and an
                        // unsupported name falls back to UTF-8.
                        String charset = params.optString("encoding", "UTF-8");
                        Matcher matchedCharset = Pattern.compile(
                                "charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE)
                                .matcher(responseHeaders.optString("content-type"));
                        if (matchedCharset.find()) {
                            charset = matchedCharset.group(1).replace("\"", "");
                        }
                        if (!Charset.isSupported(charset)) charset = "UTF-8";
                        result.put("content", new String(responseBytes, charset));
                    }
                    return result.toString();
                }
            } finally {
                // The scheduled disconnect is cancelled and removed from the shared queue, so
                // finished requests leave no tasks behind.
                if (cancellation != null) {
                    cancellation.cancel(false);
                    if (cancellation instanceof Runnable) {
                        REQUEST_TIMEOUTS.remove((Runnable) cancellation);
                    }
                }
                // Every hop, redirects included, is detached and disconnected here.
                RequestScope.detach(connection); connection.disconnect();
            }
        }
        throw new IOException("JS \u8bf7\u6c42\u91cd\u5b9a\u5411\u8fc7\u591a"); // JS 请求重定向过多
    }

    /**
     * Reads the stream fully in 8 KiB chunks and refuses it once the total would pass limit,
     * before those bytes are stored.
     */
    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (output.size() + count > limit) {
                throw new IOException("JS \u54cd\u5e94\u8d85\u8fc7\u5927\u5c0f\u9650\u5236"); // JS 响应超过大小限制
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Lowercase hex SHA-256, 64 characters, used for file names.
     */
    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes("UTF-8"));
            StringBuilder text = new StringBuilder();
            for (byte item : digest) text.append(String.format(Locale.ROOT, "%02x", item & 255));
            return text.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Evaluates a selector chain split on &&. For many, every part is a selector and the outer
     * HTML of all matches comes back as a JSON array. Otherwise the last part names what to
     * return: Text, Html or an attribute, and each step keeps only its first match. For
     * div.item&&a&&href, the first a inside the first div.item gives its href.
     */
    private static String html(String html, String selector, String operation) throws Exception {
        String[] parts = selector.split("&&");
        Elements current = new Elements(Jsoup.parse(html));
        boolean many = operation.equals("many");
        for (int i = 0, count = many ? parts.length : Math.max(0, parts.length - 1); i < count; i++) {
            String selectorPart = parts[i].trim();
            if (selectorPart.isEmpty()) continue;
            Elements next = new Elements();
            for (Element element : current) next.addAll(element.select(selectorPart));
            // A single lookup keeps only the first match at each step.
            current = many || next.size() <= 1 ? next : new Elements(next.first());
        }
        if (many) {
            JSONArray result = new JSONArray();
            for (Element element : current) result.put(element.outerHtml());
            return result.toString();
        }
        // No match returns an empty string.
        if (current.isEmpty()) return "";
        Element found = current.first();
        String name = parts.length == 0 ? "Text" : parts[parts.length - 1].trim();
        if (name.equalsIgnoreCase("Text")) return found.text();
        if (name.equalsIgnoreCase("Html")) return found.html();
        return found.attr(name);
    }

    /**
     * Calls a spider method by name on the worker thread. Arguments are embedded as a JSON array,
     * so strings, numbers, booleans and JSON values reach the script as literals. A proxy result
     * first goes through __movieEncodeProxyResult. The call fails if the method is missing or the
     * result is not a non-empty string.
     */
    private String call(String method, Object... arguments) throws Exception {
        return execute(() -> {
            JSONArray values = new JSONArray();
            for (Object value : arguments) values.put(value);
            String expression = "(()=>{const fn=__movieSpider[" + JSONObject.quote(method)
                    + "];if(typeof fn!=='function')throw new Error('Spider API is missing: '"
                    + " + " + JSONObject.quote(method)
                    + ");return fn.apply(__movieSpider," + values.toString() + ");})()";
            if (method.equals("proxy")) {
                expression = "Promise.resolve(" + expression + ").then(__movieEncodeProxyResult)";
            }
            Object value = evaluateSettled(context, expression, "source-" + method + ".js");
            checkBudget();
            if (value instanceof String && !((String) value).isEmpty()) return (String) value;
            throw new IOException("JS \u6765\u6e90\u672a\u8fd4\u56de\u6570\u636e"); // JS 来源未返回数据
        });
    }

    /**
     * Starts the expression through the bootstrap call helpers and returns
     * its settled result.
     */
    static Object evaluateSettled(QuickJSContext context, String expression,
                                  String fileName) {
        // The first evaluation only starts the call and yields undefined; the second returns the
        // settled value.
        context.evaluate("__movieBeginCall(()=> (" + expression + "));void 0;", fileName);
        return context.evaluate("__movieFinishCall()", fileName + ".result");
    }

    /**
     * Argument order follows the spider API: home(true), category(tid, page, true, extend),
     * search(key, false, page) and play(flag, id, []).
     */
    @Override public String home() throws Exception { return call("home", true); }
    @Override public String homeVideos() throws Exception { return call("homeVod"); }
    @Override public String liveContent(String url) throws Exception { return call("liveContent", url); }

    @Override
    public String category(String tid, int page) throws Exception {
        return category(tid, page, Collections.emptyMap());
    }

    @Override public String category(String tid, int page, Map<String, String> extend) throws Exception {
        return call("category", tid, page, true, new JSONObject(extend));
    }

    /**
     * RalmeLia API scripts take detail ids as an array.
     */
    @Override public String detail(String id) throws Exception { return call("detail", catApi ? new JSONArray().put(id) : id); }
    @Override public String search(String key, int page) throws Exception { return call("search", key, false, page); }
    @Override public String player(String flag, String id) throws Exception {
        return normalizePlayerResult(call("play", flag, id, new JSONArray()));
    }

    /**
     * A parse:1 result with jx:0 and no playUrl whose HTTP(S) URL path ends in
     * a known media extension is turned into a direct result (parse:0).
     * Everything else is returned unchanged.
     */
    static String normalizePlayerResult(String json) throws org.json.JSONException {
        JSONObject result = new JSONObject(json);
        if (result.optInt("parse", 0) == 1 && result.optInt("jx", -1) == 0
                && result.optString("playUrl", "").isEmpty()) {
            String url = result.optString("url", "");
            if (!Cms.isHttp(url)) return json;
            try {
                String path = new URL(url).getPath().toLowerCase(Locale.ROOT);
                if (path.matches(".*\\.(mp4|m3u8|mpd|flv|m4a|mp3|webm)$")) {
                    result.put("parse", 0);
                    return result.toString();
                }
            } catch (MalformedURLException ignored) {
            }
        }
        return json;
    }
    @Override public boolean requiresExternalRuntime() { return true; }

    /**
     * The script's proxy result is validated and turned into status, content type, body bytes and
     * headers.
     */
    public Object[] proxy(Map<String, String> parameters) throws Exception {
        return decodeProxyResponse(call("proxy", new JSONObject(parameters)));
    }

    /**
     * JavaScript sources use do=js&site= and Python ones do=py&siteKey=, followed by proxyKey and
     * the token when ProxyAddress has one. proxyFor() reads the same names.
     */
    private String proxyAddress(boolean python) {
        return ProxyAddress.base() + "/proxy?do=" + (python ? "py&siteKey=" : "js&site=")
                + proxyKey + (ProxyAddress.token.isEmpty() ? "" :
                "&_mm_token=" + ProxyAddress.token);
    }

    /**
     * Script-side proxy helpers: getProxy, proxyUrl and the encoder that turns
     * binary proxy bodies into Base64.
     */
    static String proxyHelpers() {
        // getProxy only type-checks its argument and returns the base address. proxyUrl appends
        // scalar parameters and refuses names that clash with the routing ones. The encoder leaves
        // non-array results alone and checks the header object and flag. It Base64-encodes
        // ArrayBuffer or typed-array bodies up to 6 MiB in 4096-character chunks and sets flag 1,
        // so bytes 77,97 become TWE=.
        return "globalThis.getProxy=function(local=true){if(typeof local!=='boolean')throw new TypeError('local must be boolean');return __proxyAddress;};\n"
                + "globalThis.proxyUrl=function(params={}){if(params===null)params={};"
                + "if(typeof params!=='object'||Array.isArray(params))throw new TypeError('proxy params must be an object');"
                + "let url=__proxyAddress;for(const key of Object.keys(params)){"
                + "if(['do','site','sitekey','_mm_token'].includes(key.toLowerCase()))"
                + "throw new TypeError('reserved proxy parameter');"
                + "if(!['string','number','boolean'].includes(typeof params[key]))"
                + "throw new TypeError('proxy values must be scalar');"
                + "url+='&'+encodeURIComponent(key)+'='+encodeURIComponent(params[key]);}"
                + "return url;};\n"
                + "globalThis.__movieEncodeProxyResult=function(value){"
                + "if(!Array.isArray(value)||value.length<3||value.length>5)return value;"
                + "if(value.length===5&&value[4]!==0&&value[4]!==1)throw new TypeError('invalid proxy encoding flag');"
                + "if(value.length>3&&value[3]!=null&&(typeof value[3]!=='object'||Array.isArray(value[3])))"
                + "throw new TypeError('invalid proxy response headers');"
                + "const body=value[2];const bytes=body instanceof ArrayBuffer?new Uint8Array(body):"
                + "ArrayBuffer.isView(body)?new Uint8Array(body.buffer,body.byteOffset,body.byteLength):null;"
                + "if(!bytes)return value;if(bytes.length>6*1024*1024)throw new Error('proxy body too large');"
                + "const alphabet='ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';"
                + "const chunks=[];let part='';for(let i=0;i<bytes.length;i+=3){const a=bytes[i],b=bytes[i+1]||0,c=bytes[i+2]||0;"
                + "part+=alphabet[a>>2]+alphabet[((a&3)<<4)|(b>>4)]+(i+1<bytes.length?alphabet[((b&15)<<2)|(c>>6)]:'=')+(i+2<bytes.length?alphabet[c&63]:'=');"
                + "if(part.length>=4096){chunks.push(part);part='';}}chunks.push(part);"
                + "return [value[0],value[1],chunks.join(''),value[3]==null?{}:value[3],1];};";
    }

    /**
     * Validates a proxy result [status, type, body, headers?, encoding?]. Status must be an
     * integer from 200 to 599, and type an ASCII token/token media type with optional parameters.
     * Headers, when present, allow at most 64 names distinct ignoring case, values without control
     * characters other than tab or characters above U+00FF, and 16 KiB in total. The body is a
     * byte array, Base64 text when encoding is 1, or UTF-8 text.
     */
    static Object[] decodeProxyResponse(String json) throws IOException {
        try {
        // 25 MiB cap on the JSON text before parsing.
        if (json == null || json.length() > 25 << 20) {
            throw new IOException("\u811a\u672c\u4ee3\u7406\u54cd\u5e94\u8fc7\u5927"); // 脚本代理响应过大
        }
        JSONArray result = new JSONArray(json);
        if (result.length() < 3 || result.length() > 5) {
            throw new IOException("\u811a\u672c\u4ee3\u7406\u8fd4\u56de\u683c\u5f0f\u9519\u8bef"); // 脚本代理返回格式错误
        }
        Object rawStatus = result.get(0);
        Object type = result.get(1);
        if (!(rawStatus instanceof Integer || rawStatus instanceof Long)
                || ((Number) rawStatus).longValue() < 200 || ((Number) rawStatus).longValue() > 599
                || !(type instanceof String) || ((String) type).length() > 256
                || !((String) type).matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+\\/[!#$%&'*+.^_`|~0-9A-Za-z-]+(?: *;[^\\r\\n]*)?")
                || java.util.regex.Pattern.compile("[\\x00-\\x1f\\x7f-\\uffff]").matcher((String) type).find()) {
            throw new IOException("\u811a\u672c\u4ee3\u7406\u72b6\u6001\u6216\u7c7b\u578b\u65e0\u6548"); // 脚本代理状态或类型无效
        }
        // A missing encoding counts as 0.
        Object encoding = result.length() == 5 ? result.get(4) : 0;
        if (!(encoding instanceof Integer || encoding instanceof Long)
                || ((Number) encoding).longValue() != 0 && ((Number) encoding).longValue() != 1) {
            throw new IOException("\u811a\u672c\u4ee3\u7406\u7f16\u7801\u6807\u8bb0\u65e0\u6548"); // 脚本代理编码标记无效
        }
        java.util.Map<String, String> headers = new LinkedHashMap<>();
        Object rawHeaders = result.length() > 3 ? result.get(3) : JSONObject.NULL;
        if (rawHeaders != JSONObject.NULL) {
            if (!(rawHeaders instanceof JSONObject) || ((JSONObject) rawHeaders).length() > 64) {
                throw new IOException("\u811a\u672c\u4ee3\u7406\u54cd\u5e94\u5934\u65e0\u6548"); // 脚本代理响应头无效
            }
            JSONObject rawMap = (JSONObject) rawHeaders;
            Set<String> names = new HashSet<>();
            java.util.Iterator<String> keys = rawMap.keys();
            int headerBytes = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = rawMap.get(key);
                if (!key.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
                        || !(value instanceof String)
                        || java.util.regex.Pattern.compile("[\\x00-\\x08\\x0a-\\x1f\\x7f\\u0100-\\uffff]")
                        .matcher((String) value).find()
                        || !names.add(key.toLowerCase(Locale.ROOT))) {
                    throw new IOException("\u811a\u672c\u4ee3\u7406\u54cd\u5e94\u5934\u65e0\u6548"); // 脚本代理响应头无效
                }
                headerBytes += key.getBytes("UTF-8").length
                        + ((String) value).getBytes("UTF-8").length;
                if (headerBytes > 16 << 10) throw new IOException("\u811a\u672c\u4ee3\u7406\u54cd\u5e94\u5934\u8fc7\u5927");
                headers.put(key, (String) value);
            }
        }
        byte[] bytes;
        Object body = result.get(2);
        if (body instanceof JSONArray) {
            JSONArray array = (JSONArray) body;
            if (array.length() > 6 << 20) throw new IOException("\u811a\u672c\u4ee3\u7406\u6b63\u6587\u8fc7\u5927"); // 脚本代理正文过大
            bytes = new byte[array.length()];
            for (int i = 0; i < bytes.length; i++) {
                Object value = array.get(i);
                if (!(value instanceof Integer || value instanceof Long)
                        || ((Number) value).longValue() < 0 || ((Number) value).longValue() > 255) {
                    throw new IOException("\u811a\u672c\u4ee3\u7406\u4e8c\u8fdb\u5236\u6b63\u6587\u65e0\u6548"); // 脚本代理二进制正文无效
                }
                bytes[i] = (byte) ((Number) value).intValue();
            }
        } else if (body instanceof String) {
            String value = (String) body;
            if (((Number) encoding).intValue() == 1) {
                if (value.length() > (8 << 20) + 1280) {
                    throw new IOException("\u811a\u672c\u4ee3\u7406\u6b63\u6587\u8fc7\u5927"); // 脚本代理正文过大
                }
                // A data:...;base64, prefix whose comma falls within the first 256 characters is
                // allowed and removed.
                if (value.startsWith("data:")) {
                    int comma = value.indexOf(',');
                    if (comma < 0 || comma > 256
                            || !value.substring(0, comma).matches("data:[\\x20-\\x7e]*;base64")) {
                        throw new IOException("\u811a\u672c\u4ee3\u7406 Base64 \u6b63\u6587\u65e0\u6548"); // 脚本代理 Base64 正文无效
                    }
                    value = value.substring(comma + 1);
                }
                // Whitespace is removed before the canonical check. The decoded bytes are
                // re-encoded and compared, so non-canonical Base64 is refused.
                value = value.replaceAll("[ \\t\\r\\n]", "");
                if (value.length() > 8 << 20 || value.length() % 4 != 0
                        || !value.matches("[A-Za-z0-9+/]*={0,2}")) {
                    throw new IOException("\u811a\u672c\u4ee3\u7406 Base64 \u6b63\u6587\u65e0\u6548"); // 脚本代理 Base64 正文无效
                }
                try { bytes = Base64.decode(value, Base64.DEFAULT); }
                catch (IllegalArgumentException error) { throw new IOException("\u811a\u672c\u4ee3\u7406 Base64 \u6b63\u6587\u65e0\u6548"); } // 脚本代理 Base64 正文无效
                if (!Base64.encodeToString(bytes, Base64.NO_WRAP).equals(value)) {
                    throw new IOException("\u811a\u672c\u4ee3\u7406 Base64 \u6b63\u6587\u65e0\u6548"); // 脚本代理 Base64 正文无效
                }
            } else {
                if (value.length() > 6 << 20) throw new IOException("\u811a\u672c\u4ee3\u7406\u6b63\u6587\u8fc7\u5927"); // 脚本代理正文过大
                bytes = value.getBytes("UTF-8");
            }
        } else throw new IOException("\u811a\u672c\u4ee3\u7406\u6b63\u6587\u5fc5\u987b\u662f\u6587\u5b57\u6216\u5b57\u8282\u6570\u7ec4"); // 脚本代理正文必须是文字或字节数组
        // Decoded bodies over 6 MiB are refused whatever their form.
        if (bytes.length > 6 << 20) throw new IOException("\u811a\u672c\u4ee3\u7406\u6b63\u6587\u8fc7\u5927"); // 脚本代理正文过大
        // Returned as {status, type, bytes, headers}, with headers in the script's order.
        return new Object[]{((Number) rawStatus).intValue(), type, bytes, headers};
        } catch (org.json.JSONException error) {
            // Malformed proxy output is reported as a format error.
            throw new IOException("\u811a\u672c\u4ee3\u7406\u8fd4\u56de\u683c\u5f0f\u9519\u8bef"); // 脚本代理返回格式错误
        }
    }

    /**
     * Makes this the current engine for its site and reachable for proxy calls. It runs under the
     * same ACTIVE lock as close(), so a closed engine is not registered. An older engine for the
     * same site key is closed here, and its close() re-enters the lock on the same thread.
     */
    void activate() {
        synchronized (ACTIVE) {
            if (closed) throw new IllegalStateException("JS source closed");
            JsEngine previous = CURRENT.put(site.key, this);
            ACTIVE.put(proxyKey, this);
            if (previous != null && previous != this) previous.close();
        }
    }

    @Override public boolean isClosed() { return closed; }

    /**
     * Routes a proxy request by its site or siteKey parameter to an activated engine. The engine
     * must be open and of the same kind, JavaScript or Python, as the do value.
     */
    public static Object[] proxyFor(Map<String, String> parameters) throws Exception {
        boolean python = "py".equalsIgnoreCase(parameters.get("do"));
        String key = parameters.get(python ? "siteKey" : "site");
        JsEngine engine = key == null ? null : ACTIVE.get(key);
        if (engine == null) {
            throw new IOException("JS \u4ee3\u7406\u6765\u6e90\u5c1a\u672a\u6253\u5f00"); // JS 代理来源尚未打开
        }
        if (engine.closed || engine.pythonSource != python) {
            throw new IOException("\u811a\u672c\u4ee3\u7406\u6765\u6e90\u5df2\u5931\u6548"); // 脚本代理来源已失效
        }
        return engine.proxy(parameters);
    }

    /**
     * Marks the engine closed and unregisters it under the ACTIVE lock, deciding there whether
     * destroy() may run. The active operation is cancelled at once. Teardown is queued on the
     * worker thread behind any running task and destroys the context there. If the executor
     * already refuses work, teardown is skipped.
     */
    @Override public void close() {
        boolean destroy;
        synchronized (ACTIVE) {
            if (closed) return;
            closed = true;
            // The two-argument remove drops an entry only while it still maps to this engine.
            ACTIVE.remove(proxyKey, this);
            CURRENT.remove(site.key, this);
            // Only an initialized, healthy and idle RalmeLia runtime gets its
            // destroy() callback.
            destroy = initialized && ralmeliaModule && !failedOperation && activeOperation == null;
        }
        OperationState current = activeOperation;
        if (current != null) current.cancel();
        try {
            // Teardown runs on the worker thread that owns the context.
            executor.execute(() -> {
                try {
                    // failedOperation is read again because a task finishing after close() may
                    // have failed. destroy() gets at most 500 ms, or the operation budget if
                    // smaller.
                    if (destroy && !failedOperation && context != null && nativeDeadline != null) {
                        QuickJsDeadline.Operation handle = nativeDeadline.begin(Math.min(500, operationTimeoutMillis));
                        try {
                            evaluateSettled(context, "typeof __movieSpider.destroy==='function'?__movieSpider.destroy():undefined",
                                    "source-destroy.js");
                        } finally {
                            handle.finish();
                        }
                    }
                } catch (Exception ignored) {
                    // Cleanup continues whatever the destroy callback does.
                } finally {
                    if (nativeDeadline != null) {
                        nativeDeadline.close();
                        nativeDeadline = null;
                    }
                    if (context != null) {
                        context.destroy();
                        context = null;
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
        }
        // shutdown() still lets the queued teardown task run.
        executor.shutdown();
    }

    /** Thrown when the source is a standalone DRPY rule rather than a spider script. */
    static final class DrpyRuleDetected extends IOException {
        /**
         * Keeps the full source text for whoever catches this exception.
         */
        final String source;
        DrpyRuleDetected(String source) {
            super("\u72ec\u7acb DRPY \u89c4\u5219\u9700\u8981\u672c\u673a\u89c4\u5219\u5bbf\u4e3b"); // 独立 DRPY 规则需要本机规则宿主
            this.source = source;
        }
    }
}
