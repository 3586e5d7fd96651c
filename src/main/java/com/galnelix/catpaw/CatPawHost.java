package com.galnelix.catpaw;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatPawHost {
    public static final String DRPY_RUNTIME = "drpy2-ca23ffdb-1";
    private static final Set<String> NO_EXT_GUARD_ADAPTERS = new HashSet<>(Arrays.asList(
            "dm84-v1",
            "auete-v1",
            "bttwoo-v1",
            "appgz-v1",
            "fy-v1"
    ));
    private static final Set<String> REQUIRED_EXT_GUARD_ADAPTERS = new HashSet<>(Arrays.asList(
            "t4-v1",
            "apptt-v1"
    ));
    private static final Set<String> OPTIONAL_EXT_GUARD_ADAPTERS = new HashSet<>(Arrays.asList(
            "jpys-v1",
            "jpj-v1",
            "nmyswv-v1",
            "hmys-v1",
            "app99-v1",
            "appsx-v1",
            "newcz-v1",
            "libvio-v1",
            "ygp-v1",
            "kanqiu-v1",
            "doubao-v1",
            "livegz-v1",
            "alllive-v1",
            "tingshu275-v1",
            "yueting-v1",
            "seedhub-v1",
            "szps-v1",
            "ypanso-v1",
            "bpanso-v1",
            "kkss-v1",
            "uuss-v1",
            "jumitv-v1",
            "wexappv7-v1",
            "wexguazi-v1",
            "wexduboku-v1",
            "wexwencai-v1",
            "wexfengye-v1",
            "wexjianpian-v1",
            "wexjuxiafan-v1",
            "wexrebo-v1",
            "wexbobo-v1",
            "wexikanbot-v1",
            "wexyiys-v1",
            "wexhanxiaoquan-v1",
            "wexduoduo-v1",
            "wexhuban-v1",
            "wexkuaiying-v1",
            "wexlabi-v1",
            "wexmuou-v1",
            "wexshandian-v1",
            "wexxiaopan-v1",
            "wexzhizhen-v1",
            "wexwogg-v1",
            "wexhuajuan-v1",
            "wexjutou-v1",
            "wexzhinan-v1",
            "wexwoniu-v1",
            "wexpianku-v1",
            "wexqiwei-v1",
            "wexyidong-v1",
            "wexaipanso-v1",
            "wexhaiyin-v1",
            "wexquanpan-v1",
            "wexkaka-v1",
            "wexmodu-v1",
            "wexhaokan-v1",
            "wexqimiao-v1",
            "wexkuwoa-v1",
            "wexqingting-v1",
            "wexsportguazi-v1",
            "wexkafei-v1",
            "wexkanqiutong-v1",
            "wexkanqiu-v1",
            "wexwwe-v1"
    ));

    private static String drpyErrorMessage(String code) {
        if ("drpy_verification_required".equals(code)) return "此片源需要完成网站验证码，暂时无法加载";
        if ("drpy_action_invalid".equals(code)) return "验证码已失效或格式不正确，请刷新后重试";
        if ("drpy_verification_unavailable".equals(code)) return "暂时无法获取验证码图片，请稍后重试";
        if ("drpy_unsupported_filter".equals(code)) return "此片源不支持当前筛选条件";
        if ("drpy_invalid_id".equals(code)) return "此片源的影片标识无效，请重新打开影片";
        if ("drpy_local_proxy_not_supported".equals(code)) return "此片源需要的本地代理暂不支持";
        if ("drpy_media_protocol".equals(code)) return "此片源返回的播放地址协议暂不支持";
        if ("drpy_media_unresolved".equals(code)) return "此片源暂未解析出可播放地址";
        if ("drpy_source_origin".equals(code)) return "此片源返回了不支持的跨站目录";
        if ("drpy_source_unavailable".equals(code)) return "此片源暂时无法访问";
        if ("drpy_source_response".equals(code)) return "此片源返回了无法识别的数据";
        if ("drpy_crypto_invalid".equals(code)) return "此片源的加密响应暂不兼容";
        if ("drpy_authentication_required".equals(code)) return "此片源的访问认证尚未通过";
        if ("drpy_filter_not_supported".equals(code)) return "此片源不支持当前筛选条件";
        if ("drpy_local_module_missing".equals(code)) return "本地规则包缺少依赖文件，请导入完整的规则包";
        if ("drpy_http_timeout".equals(code)) return "连接片源服务器超时，请稍后重试或切换其他片源";
        if ("drpy_http_connection_failed".equals(code)) return "无法连接片源服务器，该站点可能暂时离线或受当前网络限制";
        if ("drpy_http_response_failed".equals(code)) return "读取片源服务器响应失败，请稍后重试";
        if ("drpy_http_response_too_large".equals(code)) return "片源返回的数据超过大小上限";
        if ("drpy_http_encoding".equals(code)) return "片源响应编码异常，暂时无法解析";
        if ("drpy_http_headers".equals(code)) return "片源请求头格式不受支持";
        if ("drpy_http_method".equals(code)) return "片源请求方式不受支持";
        if ("drpy_http_body_too_large".equals(code)) return "片源请求体超过大小上限";
        if ("drpy_http_protocol".equals(code)) return "片源请求地址协议不受支持";
        if ("drpy_redirect_credentials".equals(code)) return "片源重定向包含不安全的认证信息";
        if ("drpy_http_redirect_limit".equals(code)) return "片源服务器重定向次数过多";
        if ("drpy_http_redirect".equals(code)) return "片源服务器返回了无效的重定向地址";
        if ("drpy_http_request".equals(code)) return "片源网络请求参数无效";
        if ("drpy_http_response".equals(code)) return "片源服务器返回了异常响应";
        if ("drpy_execution_timeout".equals(code)) return "片源脚本加载超时，请重试或切换其他片源";
        if ("drpy_source_failed".equals(code)) return "片源线路暂时无法返回有效数据，请稍后重试或切换其他片源";
        if ("drpy_host_error".equals(code)) return "片源本地运行环境处理失败，请重试";
        if ("drpy_storage_key".equals(code)) return "片源本地缓存键无效";
        if ("drpy_storage_action".equals(code)) return "片源本地缓存操作不受支持";
        if ("drpy_storage_limit".equals(code)) return "片源本地缓存超出容量限制";
        if ("drpy_random_size".equals(code)) return "片源随机参数长度无效";
        if ("drpy_rule_missing".equals(code)) return "片源规则尚未初始化完成，请重试";
        if ("drpy_async_result".equals(code)) return "片源异步响应格式异常";
        if ("drpy_result".equals(code)) return "片源返回结果超过大小上限或格式无效";
        if ("drpy_proxy_result".equals(code)) return "片源代理响应格式不受支持";
        return null;
    }

    public interface ConnectionObserver {
        void opened(HttpURLConnection connection) throws IOException;
        void closed(HttpURLConnection connection);
    }

    public static final class DrpySourceException extends IOException {
        public final String code;

        public DrpySourceException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class UnsupportedGuardArtifactException
            extends IOException {
        UnsupportedGuardArtifactException() {
            super("此插件版本尚未提供本机移植适配");
        }
    }

    private static final class BootstrapBusyException extends IOException {
        BootstrapBusyException() {
            super("插件解析繁忙（bootstrap_busy）");
        }
    }

    private static void checkBootstrapInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("插件解析已取消");
        }
    }

    private final Context context;
    private final File root;
    private static String endpoint;

    public CatPawHost(Context context) {
        this.context = context.getApplicationContext();
        this.root = new File(this.context.getFilesDir(), "catpaw");
    }

    public static boolean isBundle(String text) {
        return text.contains("catServerFactory") && text.contains("catDartServerPort");
    }

    private static byte[] bytes(InputStream input, int limit) throws IOException {
        try (InputStream source = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1;) {
                if (output.size() + read > limit) throw new IOException("CatPaw 响应过大");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream output = new FileOutputStream(file);
        try {
            output.write(data);
            output.getFD().sync();
        } finally {
            output.close();
        }
    }

    private static String hash(byte[] data) throws Exception {
        StringBuilder id = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data))
            id.append(String.format(Locale.US, "%02x", value & 0xff));
        return id.toString();
    }

    private void stageDrpyAssets() throws Exception {
        JSONObject manifest = new JSONObject(new String(bytes(
                context.getAssets().open("catpaw/drpy-assets.json"), 64 * 1024),
                "UTF-8"));
        if (manifest.optInt("version") != 1
                || !DRPY_RUNTIME.equals(manifest.optString("runtime")))
            throw new IOException("DRPY 运行资源版本不匹配");
        JSONArray files = manifest.getJSONArray("files");
        if (files.length() < 5 || files.length() > 32)
            throw new IOException("DRPY 运行资源清单无效");
        LinkedHashMap<String, byte[]> payloads = new LinkedHashMap<>();
        long total = 0;
        for (int index = 0; index < files.length(); index++) {
            JSONObject descriptor = files.getJSONObject(index);
            String name = descriptor.getString("name");
            long expectedSize = descriptor.optLong("bytes", -1L);
            if (!name.matches("drpy[-A-Za-z0-9._]+")
                    || name.equals("drpy-assets.json")
                    || payloads.containsKey(name)
                    || expectedSize <= 0
                    || expectedSize > 4 * 1024 * 1024)
                throw new IOException("DRPY 运行资源路径或大小无效");
            byte[] payload = bytes(
                    context.getAssets().open("catpaw/" + name),
                    4 * 1024 * 1024);
            if (payload.length != expectedSize
                    || !hash(payload).equals(descriptor.optString("sha256")))
                throw new IOException("DRPY 运行资源校验失败");
            total += payload.length;
            if (total > 16 * 1024 * 1024)
                throw new IOException("DRPY 运行资源超过大小限制");
            payloads.put(name, payload);
        }
        for (String required : new String[] {
                "drpy-worker.cjs", "drpy-http.cjs", "drpy-schema.cjs",
                "drpy-core.js", "drpy-dependencies.js"
        }) if (!payloads.containsKey(required))
            throw new IOException("DRPY 运行资源不完整");
        for (Map.Entry<String, byte[]> item : payloads.entrySet())
            write(new File(root, item.getKey()), item.getValue());
    }

    private String start() throws Exception {
        synchronized (CatPawHost.class) {
            if (endpoint != null) {
                return endpoint;
            }
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建 CatPaw 本机目录");
            for (String name : new String[] { "host.cjs", "fetch.cjs" })
                write(new File(root, name), bytes(context.getAssets().open("catpaw/" + name), 1_048_576));
            stageDrpyAssets();
            File ready = new File(root, "ready.json");
            NodeRuntime.start(
                context,
                new File(root, "host.cjs").getAbsolutePath(),
                root.getAbsolutePath(),
                ready.getAbsolutePath()
            );
            // Wait for the host to publish its port and secret
            long deadline = System.nanoTime() + 12_000_000_000L;
            while (System.nanoTime() < deadline) {
                if (ready.isFile()) {
                    JSONObject value = new JSONObject(new String(bytes(new FileInputStream(ready), 1024), "UTF-8"));
                    int port = value.optInt("port");
                    String secret = value.optString("secret");
                    if (port > 0 && port < 65_536 && secret.matches("[a-f0-9]{64}")) {
                        endpoint = "http://127.0.0.1:" + port + "/" + secret;
                        return endpoint;
                    }
                }
                Thread.sleep(40);
            }
            throw new IOException("CatPaw 本机服务启动失败");
        }
    }

    public String resolve(String source) throws Exception {
        URI uri = new URI(source);
        String id = uri.getHost();
        if (!"catpaw".equals(uri.getScheme()) || id == null || !id.matches("[a-f0-9]{64}")
                || uri.getUserInfo() != null || uri.getPort() != -1)
            throw new IOException("CatPaw 本机地址无效");
        for (String part : uri.getPath().split("/"))
            if (part.equals("..") || part.equals("."))
                throw new IOException("CatPaw 路径无效");
        File serviceDirectory = new File(root, id);
        boolean drpy = new File(serviceDirectory, "drpy.json").isFile();
        if (!new File(serviceDirectory, "index.cjs").isFile() && !drpy)
            throw new IOException("此设备没有对应的 CatPaw 服务包，请重新导入原订阅");
        if (drpy && !uri.getPath().equals("/api/drpy")
                && !uri.getPath().equals("/_release")
                && !uri.getPath().equals("/proxy"))
            throw new IOException("DRPY 本机请求路径无效");
        return start() + "/" + id + uri.getRawPath()
            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    public String read(String source) throws Exception {
        return read(source, "GET");
    }

    public String settings(String source) throws Exception {
        String id = new URI(source).getHost();
        String manage = "catpaw://" + id + "/_manage";
        JSONObject result = new JSONObject(read(manage, "POST"));
        URI web = new URI(result.getString("url"));
        if (!"http".equals(web.getScheme()) || !"127.0.0.1".equals(web.getHost())
                || !web.getPath().startsWith("/authorize/"))
            throw new IOException("CatPaw 配置页面启动失败");
        return web.toString();
    }

    private String read(String source, String method) throws Exception {
        return read(source, method, null);
    }

    public String post(String source, JSONObject body) throws Exception {
        return read(source, "POST", body.toString().getBytes("UTF-8"));
    }

    public String post(
            String source,
            JSONObject body,
            ConnectionObserver observer
    ) throws Exception {
        return read(source, "POST", body.toString().getBytes("UTF-8"), observer);
    }

    public JSONObject bootstrapGuard(
            byte[] artifact,
            ConnectionObserver observer
    ) throws Exception {
        return bootstrapGuard(artifact, "dm84-v1", observer);
    }

    public JSONObject bootstrapGuard(
            byte[] artifact,
            String adapter,
            ConnectionObserver observer
    ) throws Exception {
        return bootstrapGuard(artifact, adapter, null, observer);
    }

    public JSONObject bootstrapGuard(
            byte[] artifact,
            String adapter,
            String extension,
            ConnectionObserver observer
    ) throws Exception {
        checkBootstrapInterrupted();
        boolean required = REQUIRED_EXT_GUARD_ADAPTERS.contains(adapter);
        boolean optional = OPTIONAL_EXT_GUARD_ADAPTERS.contains(adapter);
        if (!required
                && !optional
                && !NO_EXT_GUARD_ADAPTERS.contains(adapter))
            throw new IOException("未知插件移植适配器");
        if (required) {
            if (extension == null || extension.trim().isEmpty()
                    || extension.getBytes("UTF-8").length > 16 * 1024)
                throw new IOException("插件扩展配置无效");
        } else if (optional) {
            if (extension != null
                    && extension.getBytes("UTF-8").length > 16 * 1024)
                throw new IOException("插件扩展配置无效");
        } else if (extension != null)
            throw new IOException("插件扩展配置无效");
        if (artifact.length == 0 || artifact.length > 16 * 1024 * 1024)
            throw new IOException("移植插件包超过大小限制");
        String hash = hash(artifact);
        File imports = new File(root, "imports");
        synchronized (CatPawHost.class) {
            if (!imports.isDirectory() && !imports.mkdirs())
                throw new IOException("插件导入目录不可用");
            File storedFile = new File(imports, hash + ".jar");
            if (storedFile.isFile()) {
                if (!hash(bytes(
                        new FileInputStream(storedFile),
                        16 * 1024 * 1024
                )).equals(hash))
                    throw new IOException("已导入插件内容校验失败");
            } else {
                File temporary = File.createTempFile(
                        "import-", ".tmp", imports
                );
                try {
                    write(temporary, artifact);
                    if (!temporary.renameTo(storedFile))
                        throw new IOException("无法保存导入插件");
                    storedFile.setReadOnly();
                } finally {
                    temporary.delete();
                }
            }
        }
        byte[] payload = new JSONObject()
                .put("version", 1)
                .put("adapter", adapter)
                .put("artifactHash", hash)
                .put("extension", extension)
                .toString()
                .getBytes("UTF-8");
        String url = start() + "/_port-bootstrap";
        // Retry with growing delay while the host reports it is busy
        long deadline = System.nanoTime() + 2_000_000_000L;
        long delayMillis = 80;
        while (true) {
            checkBootstrapInterrupted();
            try {
                return requestBootstrap(url, payload, observer);
            } catch (BootstrapBusyException busy) {
                checkBootstrapInterrupted();
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) throw busy;
                try {
                    Thread.sleep(Math.min(
                            delayMillis,
                            Math.max(1, remaining / 1_000_000)
                    ));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("插件解析已取消");
                }
                delayMillis = Math.min(250, delayMillis * 2);
            }
        }
    }

    private JSONObject requestBootstrap(
            String url,
            byte[] payload,
            ConnectionObserver observer
    ) throws Exception {
        checkBootstrapInterrupted();
        HttpURLConnection connection = (HttpURLConnection) new URL(url)
                .openConnection(Proxy.NO_PROXY);
        try {
            if (observer != null) observer.opened(connection);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
            );
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream request = connection.getOutputStream()) {
                request.write(payload);
            }
            int code = connection.getResponseCode();
            InputStream stream = code == 200
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            JSONObject result;
            try {
                String response = stream == null
                        ? "{}"
                        : new String(
                        bytes(stream, code == 200 ? 8 * 1024 * 1024 : 64 * 1024),
                        "UTF-8"
                );
                checkBootstrapInterrupted();
                result = new JSONObject(response);
            } catch (JSONException invalid) {
                throw new IOException("插件移植服务响应格式无效", invalid);
            }
            if (code == 422 && result.length() == 1
                    && "guard_artifact_unsupported".equals(
                    result.optString("error")
            )) throw new UnsupportedGuardArtifactException();
            if (code == 429 && result.length() == 1
                    && "bootstrap_busy".equals(result.optString("error")))
                throw new BootstrapBusyException();
            if (code != 200)
                throw new IOException("插件移植服务拒绝处理（HTTP "
                        + code
                        + "）");
            if (result.length() != 3 || !(result.opt("version") instanceof Number)
                    || result.getDouble("version") != 1
                    || !(result.opt("rule") instanceof String)
                    || !(result.opt("origin") instanceof String)
                    || result.getString("rule").trim().isEmpty()
                    || result.getString("rule").getBytes("UTF-8").length
                    > 6 * 1024 * 1024) throw new IOException("插件移植服务响应字段无效");
            URI requestOrigin = new URI(result.getString("origin"));
            if (!(("http".equals(requestOrigin.getScheme())
                    || "https".equals(requestOrigin.getScheme()))
                    && requestOrigin.getHost() != null
                    && requestOrigin.getUserInfo() == null
                    && requestOrigin.getFragment() == null
                    && requestOrigin.toString().length() <= 8192))
                throw new IOException("插件移植服务返回无效来源");
            return result;
        } finally {
            if (observer != null) observer.closed(connection);
            connection.disconnect();
        }
    }

    public void release(String source) throws Exception {
        read("catpaw://" + new URI(source).getHost() + "/_release", "POST");
    }

    private String read(String source, String method, byte[] body) throws Exception {
        return read(source, method, body, null);
    }

    private String read(
            String source,
            String method,
            byte[] body,
            ConnectionObserver observer
    ) throws Exception {
        URI drpyUri = new URI(source);
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(source))
            .openConnection(Proxy.NO_PROXY);
        try {
            if (observer != null) observer.opened(connection);
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(
                "/api/drpy".equals(drpyUri.getPath()) ? 45000 : 35000
            );
            if (body != null) {
                if (body.length > 4 * 1024 * 1024)
                    throw new IOException("DRPY 请求超过大小限制");
                connection.setDoOutput(true);
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
                );
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int code = connection.getResponseCode();
            if ("/api/drpy".equals(drpyUri.getPath()) && code == 422) {
                InputStream errorStream = connection.getErrorStream();
                String response = errorStream == null
                        ? "{}"
                        : new String(bytes(errorStream, 16 * 1024), "UTF-8");
                String errorCode = null;
                try {
                    Object value = new JSONObject(response).opt("error");
                    if (value instanceof String) errorCode = (String) value;
                } catch (JSONException ignored) {}
                String message = drpyErrorMessage(errorCode);
                if (message != null)
                    throw new DrpySourceException(errorCode, message);
            }
            if (code != 200) throw new IOException("CatPaw 线路请求失败（HTTP " + code + "）");
            String id = new URI(source).getHost();
            // Map local endpoint addresses in the response back to catpaw:// form
            return new String(bytes(connection.getInputStream(),
                16 * 1024 * 1024), "UTF-8").replace(endpoint + "/" + id,
                    "catpaw://" + id);
        } finally {
            if (observer != null) observer.closed(connection);
            connection.disconnect();
        }
    }

    public String installDrpy(JSONObject value) throws Exception {
        String rule = value.optString("rule");
        JSONObject requestHeaders = value.optJSONObject("headers");
        String origin = value.optString("origin");
        int requestTimeout = value.optInt("requestTimeoutMs", 10000);
        if (!"drpy".equals(value.optString("kind"))
                || value.optInt("version") != 1
                || !DRPY_RUNTIME.equals(value.optString("runtime"))
                || !value.optString("sourceId").matches("[a-f0-9]{64}")
                || !(value.opt("rule") instanceof String)
                || rule.trim().isEmpty()
                || rule.getBytes("UTF-8").length > 6 * 1024 * 1024
                || !(value.opt("origin") instanceof String)
                || origin.length() > 8192
                || requestHeaders == null
                || requestTimeout < 100
                || requestTimeout > 15000)
            throw new IOException("DRPY 规则清单无效");
        URI sourceOrigin = new URI(origin);
        if (!("http".equals(sourceOrigin.getScheme())
                || "https".equals(sourceOrigin.getScheme())
                || "pkg".equals(sourceOrigin.getScheme()))
                || sourceOrigin.getHost() == null
                || sourceOrigin.getHost().isEmpty()
                || sourceOrigin.getUserInfo() != null
                || sourceOrigin.getFragment() != null)
            throw new IOException("DRPY 规则来源地址无效");
        if (requestHeaders.length() > 64) throw new IOException("DRPY 请求头过多");
        Iterator<String> names = requestHeaders.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object header = requestHeaders.opt(name);
            if (!(header instanceof String)
                || !name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
                    || name.matches("(?i:host|content-length|connection|transfer-encoding)")
                    || ((String) header).length() > 8192
                    || ((String) header).contains("\r")
                    || ((String) header).contains("\n")
                    || ((String) header).contains("\u0000"))
                throw new IOException("DRPY 请求头无效");
        }
        byte[] data = value.toString().getBytes("UTF-8");
        if (data.length > 16 * 1024 * 1024) throw new IOException("DRPY 规则清单超过大小限制");
        String id = hash(data);
        File directory = new File(root, id);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法保存 DRPY 规则");
        File file = new File(directory, "drpy.json");
        synchronized (CatPawHost.class) {
            if (file.isFile()) {
                if (!hash(bytes(new FileInputStream(file), 16 * 1024 * 1024)).equals(id))
                    throw new IOException("已保存的 DRPY 规则校验失败");
            } else {
                File temporary = new File(directory, "drpy.tmp");
                write(temporary, data);
                if (!temporary.renameTo(file)) throw new IOException("DRPY 规则保存失败");
            }
        }
        return "catpaw://" + id + "/api/drpy";
    }

    public String install(String script) throws Exception {
        if (!isBundle(script)) throw new IOException("没有 CatPaw 服务入口");
        byte[] data = script.getBytes("UTF-8");
        if (data.length > 16 * 1024 * 1024) throw new IOException("CatPaw 服务包超过大小限制");
        StringBuilder id = new StringBuilder();
        for (byte value : java.security.MessageDigest.getInstance("SHA-256").digest(data))
            id.append(String.format(Locale.US, "%02x", value & 0xff));
        File directory = new File(root, id.toString());
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法保存 CatPaw 服务包");
        File file = new File(directory, "index.cjs");
        if (!file.exists()) {
            File temporary = new File(directory, "index.tmp");
            write(temporary, data);
            if (!temporary.renameTo(file)) throw new IOException("CatPaw 服务包保存失败");
        }
        JSONObject response = new JSONObject(read("catpaw://" + id + "/t4"));
        JSONArray sites = response.getJSONArray("sites");
        JSONArray converted = new JSONArray();
        for (int index = 0; index < sites.length(); index++) {
            JSONObject site = sites.optJSONObject(index);
            if (site == null || !site.optString("api").startsWith("catpaw://" + id + "/api/")) continue;
            site.put("key", "paw_" + site.optString("key", new URI(site.getString("api")).getPath()));
            site.put("type", 4);
            converted.put(site);
        }
        if (converted.length() == 0) throw new IOException("CatPaw 没有可用的本机线路");
        return new JSONObject().put("sites", converted).toString();
    }
}
