package com.galnelix.marcomovie;

import android.app.Application;

import com.galnelix.catpaw.CatPawHost;
import com.galnelix.emby.CheckedScript;
import com.galnelix.source.Warehouse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Source controller: the engine factory (one queued engine per site, kept until
 * {@link #closeEngines()}), config / local-package / live import, config merge and save, and site
 * classification.
 */
final class SourceController {
    private SourceController() {}

    /** Opened engine plus the config and close generation it was opened under. */
    private static final class Opened {
        final Cms.Config config; final int generation; final QueuedSourceEngine engine;
        Opened(Cms.Config config, int generation, QueuedSourceEngine engine) { this.config = config; this.generation = generation; this.engine = engine; }
    }

    private static final ConcurrentHashMap<String, Opened> ENGINES = new ConcurrentHashMap<>();
    /** Concurrent requests for one site share a single engine construction. */
    private static final SingleFlight<QueuedSourceEngine> OPENING = new SingleFlight<>();
    /** Bumped by closeEngines, so an engine still being built when it runs is not kept. */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /** Raw detail payloads fetched ahead of time; keyed by {@link #detailKey}. */
    static final DetailCache DETAILS = new DetailCache();
    static final SingleFlight<String> DETAIL_FLIGHT = new SingleFlight<>();
    static final Warehouse.Decoder DECODER = text -> new JSONObject(Cms.withoutComments(text));

    static String detailKey(Cms.Site site, String id) { return site.key + "\n" + site.api + "\n" + id; }

    static SourceEngine engine(MainActivity activity, Cms.Site site) throws Exception {
        if (site == null || site.api == null || site.api.trim().isEmpty()) throw new IOException("没有可用的片源");
        // Same switch as LiveController: script and plugin sources need the extension setting.
        if (site.type == 3 && !activity.prefs.getBoolean("experimental_csp", true)) throw new IOException("请先启用来源扩展");
        Cms.Config config = activity.config;
        String key = site.key + "\n" + site.api;
        Opened cached = ENGINES.get(key);
        if (usable(cached, config)) return cached.engine;
        return OPENING.get(key, () -> {
            Opened again = ENGINES.get(key);
            if (usable(again, config)) return again.engine;
            int generation = GENERATION.get();
            QueuedSourceEngine created = new QueuedSourceEngine(open(activity, config, site));
            Opened previous = ENGINES.put(key, new Opened(config, generation, created));
            // A wedged, closed or outdated engine is replaced; it is closed off the caller's thread
            // because close() waits for the gate.
            if (previous != null) closeLater(Collections.singletonList(previous.engine));
            return created;
        });
    }

    /** Refuses when the search context no longer matches the active config, privacy space or engines. */
    static SourceEngine engine(MainActivity activity, Cms.Site site, TvSearchContext context) throws Exception {
        if (context == null || !context.matches(activity.config, activity.privateMode, activity.engineEpoch)) throw new IOException("搜索条件已变化，请重新搜索");
        SourceEngine engine = engine(activity, site);
        if (!context.matches(activity.config, activity.privateMode, activity.engineEpoch)) throw new IOException("搜索条件已变化，请重新搜索");
        return engine;
    }

    private static boolean usable(Opened opened, Cms.Config config) {
        return opened != null && opened.config == config && opened.generation == GENERATION.get() && !opened.engine.isWedged();
    }

    /**
     * Picks the engine by the engines' own checks: account and bundle schemes first, then T4 over
     * HTTP, then the type-3 runtimes (DRPY rule, ported guard plugin, script, CSP jar), then plain
     * CMS JSON.
     */
    private static SourceEngine open(MainActivity activity, Cms.Config config, Cms.Site site) throws Exception {
        String api = site.api.trim();
        if (api.startsWith("emby://account/")) return new EmbyEngine(activity, site);
        if (api.startsWith("catpaw://")) return new CatPawEngine(activity, site);
        if (HttpT4Engine.eligible(site)) return new HttpT4Engine(site);
        if (site.type == 3) {
            Application app = activity.getApplication();
            if (DrpyEngine.eligible(site)) return new DrpyEngine(activity, config, site);
            if (GuardEngine.eligible(site)) return GuardEngine.open(activity, config, site, () -> new CspEngine(app, config, site));
            if (JsEngine.eligible(site)) {
                try {
                    JsEngine engine = new JsEngine(app, config, site);
                    engine.activate();
                    return engine;
                } catch (JsEngine.DrpyRuleDetected rule) {
                    // The script turned out to be a standalone DRPY rule: run it on the rule host.
                    return new DrpyEngine(activity, config, site, rule.source);
                }
            }
            if (CspEngine.eligible(site)) return new CspEngine(app, config, site);
        }
        if (site.supported()) return new JsonCmsEngine(site);
        throw new IOException("暂不支持此来源类型：" + (site.name == null ? site.key : site.name));
    }

    /** Closes every cached engine (MainActivity.closeEngines calls this) and drops prefetched details. */
    static void closeEngines() {
        GENERATION.incrementAndGet();
        List<SourceEngine> engines = new ArrayList<>();
        for (String key : new ArrayList<>(ENGINES.keySet())) {
            Opened opened = ENGINES.remove(key);
            if (opened != null) engines.add(opened.engine);
        }
        DETAILS.clear();
        closeLater(engines);
    }

    private static void closeLater(List<? extends SourceEngine> engines) {
        if (engines.isEmpty()) return;
        Thread closer = new Thread(() -> { for (SourceEngine engine : engines) engine.close(); }, "movie-engine-close");
        closer.setDaemon(true);
        closer.start();
    }

    static boolean available(MainActivity activity, Cms.Config config, Cms.Site site) {
        if (site == null || site.api == null || site.api.trim().isEmpty()) return false;
        String api = site.api.trim();
        if (api.startsWith("emby://account/") || api.startsWith("catpaw://") || HttpT4Engine.eligible(site)) return true;
        if (site.type == 3) {
            if (!activity.prefs.getBoolean("experimental_csp", true)) return false;
            if (DrpyEngine.eligible(site) || JsEngine.eligible(site)) return true;
            // Jar plugins (and guard ports, which start from the jar) need a spider declaration.
            if (GuardEngine.eligible(site) || CspEngine.eligible(site)) {
                return (site.jar != null && !site.jar.trim().isEmpty())
                        || (config != null && config.spider != null && !config.spider.trim().isEmpty());
            }
            return false;
        }
        return site.supported();
    }

    /** A config-center plugin site (pan/wex config, local config). */
    static boolean isDedicatedConfigSite(Cms.Site site) {
        if (site == null || site.type != 3) return false;
        String api = site.api == null ? "" : site.api.toLowerCase(Locale.ROOT);
        String key = site.key == null ? "" : site.key.toLowerCase(Locale.ROOT);
        String name = site.name == null ? "" : site.name;
        for (String word : new String[]{"configcenter", "localconfig", "panconfig", "wexconfig", "wexokconfig"}) {
            if (api.contains(word) || key.contains(word)) return true;
        }
        return name.contains("配置中心");
    }

    /** A config-center or netdisk plugin site, whose listings carry actions and folders. */
    static boolean isConfigOrNetdiskSite(Cms.Site site) {
        if (site == null || site.type != 3) return false;
        if (isDedicatedConfigSite(site)) return true;
        String api = site.api == null ? "" : site.api.toLowerCase(Locale.ROOT);
        String key = site.key == null ? "" : site.key.toLowerCase(Locale.ROOT);
        String name = site.name == null ? "" : site.name;
        for (String word : new String[]{"mydrive", "netdisk", "wogg", "mogg", "alist", "aliyun", "quark"}) {
            if (api.contains(word) || key.contains(word)) return true;
        }
        return name.contains("网盘") || name.contains("云盘") || name.contains("玩偶") || name.contains("木偶");
    }

    /** The config's own "name", else the host or file name of its origin. */
    static String configName(Cms.Config config) throws Exception {
        try {
            String name = DECODER.decode(config.raw).optString("name", "").trim();
            if (!name.isEmpty()) return name;
        } catch (Exception notJson) {
            // Script and playlist configs carry no name field.
        }
        String origin = config.origin == null ? "" : config.origin.trim();
        if (Cms.isHttp(origin)) return new URL(Cms.normalizeHttp(origin)).getHost();
        if (origin.startsWith("file:")) {
            String path = origin.split("[?#]", 2)[0];
            return path.substring(path.lastIndexOf('/') + 1);
        }
        return "本地配置（" + config.sites.size() + " 个片源）";
    }

    /** The origin recorded for an import: the normalized URL, or "" for pasted text. */
    static String importOrigin(String input) throws Exception {
        String value = input == null ? "" : input.trim();
        return Cms.isHttp(value) ? Cms.normalizeHttp(value) : "";
    }

    /**
     * Config text for an import. Pasted text passes through; a URL is fetched (an .js.md5 address
     * through the checked-script reader), a CatPaw bundle is installed, and a multi-depot catalog is
     * resolved to its first usable child.
     */
    static String fetchImport(MainActivity activity, String input) throws Exception {
        String value = input == null ? "" : input.trim();
        if (value.isEmpty()) throw new IOException("请输入有效的配置网址或源码内容");
        if (!Cms.isHttp(value)) return value;
        String url = Cms.normalizeHttp(value);
        String text = CheckedScript.matches(url) ? CheckedScript.read(url).code : Cms.fetch(url, new HashMap<>());
        if (CatPawHost.isBundle(text)) return new CatPawHost(activity).install(text);
        JSONObject root;
        try { root = DECODER.decode(text); }
        catch (Exception notJson) { return text; } // scripts and playlists are left to the caller's parser
        if (!Warehouse.isCatalog(root)) return text;
        return Warehouse.resolve(text, url, address -> Cms.fetch(address, new HashMap<>()), DECODER,
                (body, address) -> Cms.parseConfig(body, address));
    }

    /** Saves an opened package: a config becomes the active config, a playlist the live source. */
    static void applyLocalPackage(MainActivity activity, LocalSourcePackage source) throws Exception {
        if (source.config != null) {
            activity.saveConfig(source.config, source.origin);
            activity.toast("配置导入成功（共 " + source.config.sites.size() + " 个片源）");
            return;
        }
        activity.prefs.edit().putString("live_url", source.origin).putString("live_name", "本地直播源").apply();
        activity.toast("直播源导入成功（共 " + source.liveChannels + " 个频道）");
    }

    /**
     * Saves a live source: a URL as is, pasted playlist text into a file of its own. Runs on a
     * worker thread; the toast is posted.
     */
    static void importLiveTextOrUrl(MainActivity activity, String input) throws Exception {
        String value = input == null ? "" : input.trim();
        if (value.isEmpty()) throw new IOException("请输入直播源地址或频道列表");
        String url; String done;
        if (Cms.isHttp(value)) {
            url = Cms.normalizeHttp(value);
            done = "直播源已保存";
        } else {
            int channels = LiveCatalog.parse(value, "", null).channelCount();
            if (channels == 0) throw new IOException("没有识别到直播频道");
            File directory = new File(activity.getFilesDir(), "live-import");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法保存直播源");
            File file = new File(directory, "custom-live.txt");
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(value.getBytes(StandardCharsets.UTF_8)); }
            url = Cms.fileUri(file);
            done = "直播源导入成功（共 " + channels + " 个频道）";
        }
        activity.prefs.edit().putString("live_url", url).putString("live_name", "自定义直播源").apply();
        activity.ui.post(() -> {
            activity.toast(done);
            if (activity.current != null && !activity.current.player && !activity.isFinishing()) activity.refresh();
        });
    }

    static void showLiveImportDialog(MainActivity activity) {
        String current = activity.prefs.getString("live_url", "");
        AddressInput input = new AddressInput(activity, "M3U / TXT / JSON 地址，或粘贴频道列表", Cms.isHttp(current) ? current : "");
        AppDialog.Builder builder = new AppDialog.Builder(activity).setTitle("导入直播源")
                .setMessage(current.isEmpty() ? "支持 M3U、TXT (#genre#) 与 JSON 直播订阅地址，也可直接粘贴频道列表。" : "当前直播源：" + current)
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("导入", (dialog, which) -> {
                    String value = input.value();
                    activity.worker.execute(() -> {
                        try { importLiveTextOrUrl(activity, value); }
                        catch (Exception e) { activity.ui.post(() -> activity.toast("直播源导入失败：" + message(e))); }
                    });
                });
        if (!current.isEmpty()) builder.setNeutralButton("清除", (dialog, which) -> {
            activity.prefs.edit().remove("live_url").remove("live_name").apply();
            activity.toast("已清除自定义直播源");
            if (activity.current != null && !activity.current.player) activity.refresh();
        });
        builder.show();
    }

    /**
     * merge=true adds the config's sites to the active JSON config (same key replaces) and saves it
     * under the active origin; without an active config, or with merge=false, saves it as is.
     */
    static void mergeOrSaveConfig(MainActivity activity, Cms.Config config, String origin, boolean merge) throws Exception {
        if (!merge || activity.config == null) {
            activity.saveConfig(config, origin);
            return;
        }
        JSONObject root;
        try { root = DECODER.decode(activity.config.raw); }
        catch (Exception notJson) { throw new IOException("当前订阅不是 JSON 配置，无法合并新片源"); }
        JSONArray added = DECODER.decode(config.raw).optJSONArray("sites");
        JSONArray existing = root.optJSONArray("sites");
        JSONArray sites = new JSONArray();
        for (int i = 0; existing != null && i < existing.length(); i++) {
            JSONObject site = existing.optJSONObject(i);
            boolean replaced = false;
            for (int j = 0; site != null && added != null && j < added.length(); j++) {
                JSONObject other = added.optJSONObject(j);
                if (other != null && other.optString("key").equals(site.optString("key"))) replaced = true;
            }
            if (!replaced) sites.put(existing.get(i));
        }
        for (int j = 0; added != null && j < added.length(); j++) sites.put(added.get(j));
        root.put("sites", sites);
        String activeOrigin = activity.configOrigin == null ? "" : activity.configOrigin;
        activity.saveConfig(Cms.parseConfig(root.toString(), activeOrigin), activeOrigin);
        activity.toast("已添加 " + (added == null ? 0 : added.length()) + " 个片源");
    }

    /**
     * Fetches a focused card's detail in the background so opening it is instant. Only sites whose
     * engine needs no external runtime are prefetched, so a plugin is never kept busy for a guess.
     */
    static void prefetchDetail(MainActivity activity, Cms.Site site, Cms.Video video) {
        if (site == null || video == null || video.id == null || video.id.trim().isEmpty()) return;
        if (activity.config == null || !available(activity, activity.config, site)) return;
        String key = detailKey(site, video.id);
        if (DETAILS.get(key) != null) return;
        activity.worker.execute(() -> {
            try {
                SourceEngine engine = engine(activity, site);
                if (engine.requiresExternalRuntime()) return;
                DETAILS.put(key, DETAIL_FLIGHT.get(key, () -> engine.detail(video.id)));
            } catch (Exception e) {
                AppLog.w("SourceController", "detail prefetch failed: " + site.key, e);
            }
        });
    }

    /** The innermost wrapped error's message, or its class name when it has none. */
    static String message(Throwable error) {
        Throwable current = error;
        while ((current instanceof ExecutionException || current instanceof InvocationTargetException) && current.getCause() != null) current = current.getCause();
        if (current == null) return "未知错误";
        String text = current.getMessage();
        if (text == null || text.trim().isEmpty()) {
            Throwable cause = current.getCause();
            if (cause != null && cause != current) return message(cause);
            return current.getClass().getSimpleName();
        }
        return text.trim();
    }

    /** Tag kept in ConfigStore pointer snapshots: the parsed config and its origin. */
    static final class SavedState {
        final Cms.Config config;
        final String origin;
        SavedState(Cms.Config config, String origin) { this.config = config; this.origin = origin; }
    }
}
