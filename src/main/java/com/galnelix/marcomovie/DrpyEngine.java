/*
 * Turns a DRPY rule into a SourceEngine by building a JSON manifest, installing it into a
 * CatPawHost and posting each engine call to the address that install returns. The constructor
 * must finish first: it resolves the rule text (inline, from the site extension, or read over
 * HTTP(S) or from an imported file), hashes a stable source id and installs the manifest. Every
 * call sends a versioned JSON request and ties the open connection to RequestScope while it lasts.
 * Player results get their headers rebuilt from the manifest headers plus the player's own. close
 * releases the install only once a call has set the active flag.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.util.Base64;

import com.galnelix.catpaw.CatPawHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Adapts a DRPY rule to the SourceEngine boundary by installing it into the CatPaw host
// and forwarding calls to it.
final class DrpyEngine implements SourceEngine {

    private final CatPawHost host;
    private final JSONObject description;
    private final String address;
    private boolean active;

    /**
     * Only type 3 sites qualify: either api is one of two names (case-insensitive), or ext is a
     * JSONObject whose _mm_entrySource text looks like a DRPY rule; a non-object ext returns
     * false.
     */
    static boolean eligible(Cms.Site site) {
        if (site.type != 3) return false;
        if ("csp_Drpy".equalsIgnoreCase(site.api) || "csp_LocalRule.js".equalsIgnoreCase(site.api)) {
            return true;
        }
        return site.ext instanceof JSONObject
                && Cms.looksLikeDrpyRule(((JSONObject) site.ext).optString("_mm_entrySource"));
    }

    DrpyEngine(Context context, Cms.Config config, Cms.Site site) throws Exception {
        this(context, config, site, null);
    }

    DrpyEngine(Context context, Cms.Config config, Cms.Site site, String rule) throws Exception {
        // An explicit rule that looks like DRPY admits a site that fails eligible; otherwise this
        // throws before any host is created.
        if (!eligible(site) && !Cms.looksLikeDrpyRule(rule)) {
            throw new IOException("此来源不是已识别的 DRPY 规则");
        }
        host = new CatPawHost(context);
        // The canonical files directory is passed as the runtime root, so it becomes part of the
        // hashed source id, and the reader lambda binds the context that readRule needs.
        description = manifest(config, site, rule,
                context.getFilesDir().getCanonicalPath(),
                (url, headers) -> readRule(context, url, headers));
        address = host.installDrpy(description);
    }

    interface RuleReader {
        String read(String url, Map<String, String> headers) throws Exception;
    }

    /**
     * HTTP(S) URLs are fetched with the given headers; file URLs are canonicalized first, so ".."
     * segments are resolved before the prefix check. The check appends the separator, so a sibling
     * directory whose name merely starts with the files path is refused. Cms.read is passed a
     * limit of 16 << 20, which is 16,777,216.
     */
    static String readRule(Context context, String url, Map<String, String> headers) throws Exception {
        if (Cms.isHttp(url)) return Cms.fetch(url, headers);
        if (!url.startsWith("file://")) {
            throw new IOException("DRPY 规则需要 HTTP(S) 或已导入的本地文件");
        }
        File file = new File(new URI(url)).getCanonicalFile();
        String filesRoot = context.getFilesDir().getCanonicalPath() + File.separator;
        if (!file.isFile() || !file.getPath().startsWith(filesRoot)) {
            throw new IOException("本地 DRPY 规则必须位于导入包目录内");
        }
        try (InputStream in = new FileInputStream(file)) {
            return Cms.read(in, 16 << 20);
        }
    }

    static JSONObject manifest(Cms.Config config, Cms.Site site, RuleReader reader) throws Exception {
        return manifest(config, site, null, reader);
    }

    /**
     * Both shorter overloads pass an empty runtime root, which still goes into the source id hash.
     */
    static JSONObject manifest(Cms.Config config, Cms.Site site, String inlineRule,
            RuleReader reader) throws Exception {
        return manifest(config, site, inlineRule, "", reader);
    }

    static JSONObject manifest(Cms.Config config, Cms.Site site, String inlineRule,
            String runtimeRoot, RuleReader reader) throws Exception {
        // sourceAddress starts as site.api when that is an HTTP(S) or file URL, and otherwise
        // falls back to the config origin.
        String origin = config == null || config.origin == null ? "" : config.origin;
        String reference = site.api == null ? "" : site.api;
        String sourceAddress = Cms.isHttp(reference) || reference.startsWith("file://")
                ? reference : origin;
        // An inline rule takes precedence over site.ext. Within a JSONObject, _mm_entrySource wins
        // over rule, and only the rule branch lets an origin field override the source address.
        Object spec = inlineRule != null ? inlineRule : site.ext;
        if (spec instanceof JSONObject) {
            JSONObject object = (JSONObject) spec;
            if (object.has("_mm_entrySource")) {
                spec = object.getString("_mm_entrySource");
            } else if (object.has("rule")) {
                spec = object.get("rule");
                if (object.has("origin")) {
                    sourceAddress = Cms.resolve(origin, object.getString("origin"));
                }
            }
        }
        if (spec instanceof JSONObject) spec = "var rule = " + spec.toString() + ";";
        String rule;
        // Strings are handled in order: text that already looks like a rule is used as is, JSON
        // text is wrapped as a var declaration, and anything else is resolved against the origin
        // as an address and read with the site headers. Blank or non-string specs throw.
        if (spec instanceof String && !((String) spec).trim().isEmpty()) {
            String trimmed = ((String) spec).trim();
            if (Cms.looksLikeDrpyRule(trimmed)) {
                rule = trimmed;
            } else if (trimmed.startsWith("{")) {
                rule = "var rule = " + new JSONObject(trimmed).toString() + ";";
            } else {
                reference = Cms.resolve(origin, trimmed);
                if (Cms.isHttp(reference) || reference.startsWith("file://")) {
                    sourceAddress = reference;
                    rule = reader.read(reference, site.headers);
                } else {
                    throw new IOException("DRPY 扩展没有可读取的规则地址");
                }
            }
        } else {
            throw new IOException("DRPY 来源缺少规则内容或规则地址");
        }
        // Checked again here because fetched or wrapped content may still not be a standalone
        // rule.
        if (!Cms.looksLikeDrpyRule(rule)) {
            throw new IOException("指定内容不是独立 DRPY 规则；不会替换远程 Spider 引擎");
        }
        // When the address is an HTTP(S) or file URL, the rule hash is left out of the identity,
        // so new rule text at the same address keeps its id; inline rules get a rule hash, so
        // different inline rules get different ids.
        boolean localSource = Cms.isHttp(sourceAddress) || sourceAddress.startsWith("file://");
        // The fields are hashed as a JSON array, so field boundaries are kept: ("ab","c") and
        // ("a","bc") serialize differently and get different ids.
        String identity = sourceId(new JSONArray()
                .put(runtimeRoot).put(origin)
                .put(site.key == null ? "" : site.key)
                .put(sourceAddress)
                .put(localSource ? "" : sourceId(rule))
                .toString());
        // The copy lets an added Authorization header stay out of site.headers.
        LinkedHashMap<String, String> headers = new LinkedHashMap<>(site.headers);
        String externalOrigin;
        if (Cms.isHttp(sourceAddress)) {
            URL parsed = new URL(Cms.normalizeHttp(sourceAddress));
            // Credentials in the URL become a Basic header only if no header named Authorization
            // exists in any letter case. "+" is escaped before URLDecoder runs, so a literal plus
            // survives: "user:p+w" stays "user:p+w" instead of becoming "user:p w".
            if (parsed.getUserInfo() != null) {
                boolean authorized = false;
                for (String key : headers.keySet()) authorized |= key.equalsIgnoreCase("Authorization");
                if (!authorized) headers.put("Authorization", "Basic " + Base64.encodeToString(
                        URLDecoder.decode(parsed.getUserInfo().replace("+", "%2B"), "UTF-8")
                                .getBytes("UTF-8"), Base64.NO_WRAP));
            }
            // Rebuilding from protocol, host, port and file (path plus query) drops the user info
            // and any fragment from the origin passed to the runtime.
            externalOrigin = new URL(parsed.getProtocol(), parsed.getHost(),
                    parsed.getPort(), parsed.getFile()).toString();
        } else {
            // Non-HTTP sources get a synthetic origin keyed by the identity hash.
            externalOrigin = "pkg://" + identity + "/main.js";
        }
        // requestTimeoutMs 10000 is ten seconds.
        return new JSONObject()
                .put("kind", "drpy")
                .put("version", 1)
                .put("runtime", "drpy2-ca23ffdb-1")
                .put("sourceId", identity)
                .put("origin", externalOrigin)
                .put("rule", rule)
                .put("headers", new JSONObject(headers))
                .put("requestTimeoutMs", 10000);
    }

    /**
     * Produces lowercase hex with two characters per byte, 64 for SHA-256; value & 0xff maps each
     * byte to 0–255, so -1 prints as "ff".
     */
    static String sourceId(String text) throws Exception {
        StringBuilder id = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes("UTF-8"))) {
            id.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return id.toString();
    }

    /**
     * active is set before posting, so close will release even if this post throws.
     */
    private String call(String method, Object... args) throws Exception {
        active = true;
        JSONObject request = new JSONObject().put("version", 1)
                .put("method", method)
                .put("args", new JSONArray(Arrays.asList(args)));
        return host.post(address, request, new CatPawHost.ConnectionObserver() {
            @Override public void opened(HttpURLConnection connection) throws IOException {
                RequestScope.attach(connection);
            }

            @Override public void closed(HttpURLConnection connection) {
                RequestScope.detach(connection);
            }
        });
    }

    @Override public String home() throws Exception { return call("home", true); }
    @Override public String homeVideos() throws Exception { return call("homeVod"); }
    @Override public String category(String tid, int page) throws Exception {
        return category(tid, page, Collections.emptyMap());
    }
    @Override public String category(String tid, int page, Map<String, String> filters)
            throws Exception {
        // Filters go to the runtime as a JSON object; the two-argument form passes an empty map.
        return call("category", tid, page, true, new JSONObject(filters));
    }
    @Override public String detail(String id) throws Exception { return call("detail", id); }
    @Override public String search(String words, int page) throws Exception {
        return call("search", words, false, page);
    }
    @Override public String player(String flag, String id) throws Exception {
        // The raw play result is not returned directly; playback rebuilds its header object first.
        String result = call("play", flag, id, new JSONArray());
        return playback(result, description);
    }

    // Runtime headers inherited for the play URL first, then the player's own headers are merged in.
    static String playback(String result, JSONObject description) throws Exception {
        // A non-string url counts as empty. A string header is parsed as JSON, an empty string is
        // ignored, and player header values that are not strings are dropped before merging.
        JSONObject parsed = new JSONObject(result);
        Map<String, String> headers = new LinkedHashMap<>();
        JSONObject baseline = description.getJSONObject("headers");
        for (String key : (Iterable<String>) baseline::keys) {
            headers.put(key, baseline.getString(key));
        }
        String playUrl = parsed.opt("url") instanceof String ? parsed.optString("url") : "";
        headers = Cms.inheritedHeaders(description.getString("origin"), playUrl, headers);
        Object explicit = parsed.opt("header");
        if (explicit instanceof String && !((String) explicit).isEmpty()) {
            explicit = new JSONObject((String) explicit);
        }
        if (explicit instanceof JSONObject) {
            LinkedHashMap<String, String> player = new LinkedHashMap<>();
            JSONObject headerObject = (JSONObject) explicit;
            for (String key : (Iterable<String>) headerObject::keys) {
                if (headerObject.opt(key) instanceof String) {
                    player.put(key, headerObject.getString(key));
                }
            }
            Cms.mergeHeaders(headers, player);
        }
        parsed.put("header", new JSONObject(headers));
        return parsed.toString();
    }

    @Override public boolean requiresExternalRuntime() { return true; }

    @Override
    public void close() {
        // Repeated calls are no-ops, and release failures are swallowed so closing never throws.
        if (!active) return;
        active = false;
        try { host.release(address); } catch (Exception e) { }
    }
}
