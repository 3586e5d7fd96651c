/*
 * Decides whether a type-3 spider site maps to a known adapter and, if so, turns its plugin jar
 * into a standalone DRPY rule run by DrpyEngine. adapterFor() maps the site's api name to an
 * adapter id, and eligible() also rejects auete and bttwoo sites that set their own siteUrl.
 * open() reads the cached jar and passes it to CatPawHost.bootstrapGuard with the adapter id and
 * extension, then builds the DRPY site with portableSite(). When the host cannot handle the
 * artifact or the runtime is missing, it uses the caller's Fallback unless the request was
 * cancelled.
 */
package com.galnelix.marcomovie;

import android.content.Context;

import com.galnelix.catpaw.CatPawHost;
import com.galnelix.catpaw.NodeRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuardEngine {
    /**
     * Supplies the engine to use when the jar cannot be converted.
     */
    interface Fallback { SourceEngine open() throws Exception; }

    static boolean eligible(Cms.Site site) {
        String adapter = adapterFor(site);
        return adapter != null && !hasUnsupportedOriginOverride(adapter, site);
    }

    static boolean hasUnsupportedOriginOverride(String adapter, Cms.Site site) {
        return ("auete-v1".equals(adapter) || "bttwoo-v1".equals(adapter))
                && hasSiteUrlOverride(site);
    }

    /**
     * ext may be JSON text or a JSONObject; unparsable text or any other type counts as no
     * override, as does a siteUrl that is JSON null or only whitespace.
     */
    static boolean hasSiteUrlOverride(Cms.Site site) {
        Object ext = site.ext;
        if (ext instanceof String) {
            try { ext = new JSONObject((String) ext); }
            catch (Exception ignored) { return false; }
        }
        if (!(ext instanceof JSONObject)) return false;
        Object value = ((JSONObject) ext).opt("siteUrl");
        return value != null && value != JSONObject.NULL
                && !value.toString().trim().isEmpty();
    }

    /**
     * Only type 3 sites with an api qualify; each adapter accepts its name with or without the
     * Guard suffix in any case, so csp_t4 also gives t4-v1.
     */
    static String adapterFor(Cms.Site site) {
        if (site.type != 3 || site.api == null) return null;
        if ("csp_Dm84Guard".equalsIgnoreCase(site.api)
                || "csp_Dm84".equalsIgnoreCase(site.api)) return "dm84-v1";
        if ("csp_AueteGuard".equalsIgnoreCase(site.api)
                || "csp_Auete".equalsIgnoreCase(site.api)) return "auete-v1";
        if ("csp_BttwooGuard".equalsIgnoreCase(site.api)
                || "csp_Bttwoo".equalsIgnoreCase(site.api)) return "bttwoo-v1";
        if ("csp_AppGZGuard".equalsIgnoreCase(site.api)
                || "csp_AppGZ".equalsIgnoreCase(site.api)) return "appgz-v1";
        if ("csp_T4Guard".equalsIgnoreCase(site.api)
                || "csp_T4".equalsIgnoreCase(site.api)) return "t4-v1";
        if ("csp_AppTTGuard".equalsIgnoreCase(site.api)
                || "csp_AppTT".equalsIgnoreCase(site.api)) return "apptt-v1";
        if ("csp_FYGuard".equalsIgnoreCase(site.api)
                || "csp_FY".equalsIgnoreCase(site.api)) return "fy-v1";
        if ("csp_NewCzGuard".equalsIgnoreCase(site.api)
                || "csp_NewCz".equalsIgnoreCase(site.api)) return "newcz-v1";
        return null;
    }

    /**
     * t4 and apptt pass ext as text even when it is blank, newcz only when it is not blank, and
     * every other adapter gets null.
     */
    private static String bootstrapExtensionFor(String adapter, Cms.Site site) {
        if ("t4-v1".equals(adapter) || "apptt-v1".equals(adapter))
            return site.ext != null ? site.ext.toString() : null;
        if ("newcz-v1".equals(adapter) && site.ext != null) {
            String value = site.ext.toString();
            return value.trim().isEmpty() ? null : value;
        }
        return null;
    }

    static SourceEngine open(Context context, Cms.Config config, Cms.Site site,
                             Fallback fallback) throws Exception {
        // These checks repeat eligible(), so open() fails with an IOException for sites that do
        // not qualify.
        String adapter = adapterFor(site);
        if (adapter == null) throw new IOException("此插件没有已审阅的移植适配器");
        if (hasUnsupportedOriginOverride(adapter, site)) {
            throw new IOException("此插件自定义 siteUrl 请使用原 Android 插件宿主");
        }
        // Read the cached plugin jar, capped at 16 MB.
        File cachedJar = CspEngine.obtain(context, site.jar == null
                || site.jar.trim().isEmpty() ? config.spider : site.jar);
        // Holds the whole jar, taken from site.jar, or from config.spider when site.jar is blank.
        byte[] artifact;
        try (FileInputStream input = new FileInputStream(cachedJar);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) {
                // The check runs before each write, so a jar of exactly 16,777,216 bytes is
                // accepted and one byte more fails.
                if (output.size() + read > 16 * 1024 * 1024)
                    throw new IOException("移植插件包超过 16 MB 限制");
                output.write(buffer, 0, read);
            }
            artifact = output.toByteArray();
        }
        // Cancelling the request interrupts this calling thread; connections the host opens are
        // registered with RequestScope and removed when closed.
        Thread current = Thread.currentThread();
        Runnable cancellation = current::interrupt;
        RequestScope.onCancel(cancellation);
        JSONObject portable;
        try {
            portable = new CatPawHost(context).bootstrapGuard(artifact, adapter,
                    bootstrapExtensionFor(adapter, site),
                    new CatPawHost.ConnectionObserver() {
                        @Override public void opened(HttpURLConnection connection) throws IOException {
                            RequestScope.attach(connection);
                        }

                        @Override public void closed(HttpURLConnection connection) {
                            RequestScope.detach(connection);
                        }
                    });
        } catch (CatPawHost.UnsupportedGuardArtifactException
                 | NodeRuntime.RuntimeUnavailableException ignored) {
            // A cancelled request does not fall back.
            if (current.isInterrupted()) throw new InterruptedIOException("插件解析已取消");
            // Only these two exceptions fall back; any other failure from the host propagates.
            return fallback.open();
        } finally {
            // The cancel hook is removed in every case, so a later cancellation of the scope
            // cannot interrupt this thread after it has moved on.
            RequestScope.offCancel(cancellation);
        }
        return new DrpyEngine(context, config, portableSite(config, site, portable));
    }

    /**
     * getString throws JSONException when rule or origin is missing, and a rule that fails
     * looksLikeDrpyRule is rejected.
     */
    static Cms.Site portableSite(Cms.Config parent, Cms.Site site,
                                 JSONObject portable) throws Exception {
        String rule = portable.getString("rule");
        if (!Cms.looksLikeDrpyRule(rule))
            throw new IOException("插件移植服务未返回独立 DRPY 规则");
        // For a t4-v1 site keyed k the key below becomes ["guard-adapter","t4-v1","k"]; the bridge
        // is a csp_Drpy site that keeps the name, play URL and searchable flag.
        Cms.Site bridge = new Cms.Site();
        String adapter = adapterFor(site);
        if (adapter == null) throw new IOException("此插件没有已审阅的移植适配器");
        if (hasUnsupportedOriginOverride(adapter, site)) {
            throw new IOException("此插件自定义 siteUrl 请使用原 Android 插件宿主");
        }
        // DM84 keeps the original key; other adapters get a namespaced key.
        bridge.key = "dm84-v1".equals(adapter) ? site.key
                : new JSONArray().put("guard-adapter").put(adapter).put(site.key).toString();
        bridge.name = site.name;
        bridge.type = 3;
        bridge.api = "csp_Drpy";
        bridge.playUrl = site.playUrl;
        bridge.searchable = site.searchable;
        // Headers come from Cms.inheritedHeaders given the parent origin, the returned origin and
        // the site's own headers; rule and origin go into ext for DrpyEngine.
        bridge.headers.putAll(Cms.inheritedHeaders(parent.origin,
                portable.getString("origin"), site.headers));
        bridge.ext = new JSONObject().put("rule", rule).put("origin", portable.getString("origin"));
        return bridge;
    }
}
