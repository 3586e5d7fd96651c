/*
 * Loads spider plugin JARs named by a site or config declaration, creates one spider class from
 * them and serves home, category, detail, search, player, live and action requests from it as a
 * SourceEngine. The constructor resolves the declaration through obtain, which downloads, verifies
 * and caches the JAR by SHA-256. It then gets a DexClassLoader per digest from loader, which
 * extracts native libraries and runs the plugin's Init, and it instantiates and initializes the
 * spider under pluginLock. Static state is shared by every engine and by the static proxy entry
 * point: LOADERS, ALL_PLUGIN_LOADERS, activeProxyLoader, activeJarDeclaration and the wrapped
 * Application. Before spider and proxy calls, the current activity and proxy port are pushed by
 * reflection into Init and Proxy classes found across the known plugin loaders. Danmaku reported
 * by plugins is kept in static fields and forwarded to the player of the active activity.
 */
package com.galnelix.marcomovie;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.github.ralmelia.crawler.Spider;
import com.github.ralmelia.crawler.SpiderApi;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Source engine that loads and runs RalmeLia Spider JAR plugins. */
public final class CspEngine implements SourceEngine {
    /**
     * Body of one spider invocation, so that call() can apply the same locking, activity sync,
     * empty-result check and error wrapping to every request.
     */
    private interface Call { String run() throws Exception; }
    /**
     * app is the PluginApplication wrapper, not the raw host. pluginSha256 is the digest of the
     * JAR that was actually loaded, after any re-fetch. pluginLock belongs to this engine instance
     * and serializes its init, requests and destroy.
     */
    final Spider spider; final Application app; final Cms.Site site; public final String pluginSha256; final Object pluginLock;
    /**
     * Cap on the combined size of all native libraries written in one extraction: 128 MiB, or
     * 134,217,728 bytes.
     */
    private static final long MAX_NATIVE_EXTRACT_BYTES = 128L * 1024L * 1024L;
    /**
     * Set by a successful home() or by ensureConfigHomeWarmed, so the warm-up homeContent call is
     * made at most once per engine.
     */
    private volatile boolean homeWarmed = false;
    /**
     * Keyed by the lowercase hex SHA-256 of the JAR. It is read and written under the
     * CspEngine.class monitor (loader, syncAllPluginActivities, evictCachedArtifact), so one
     * digest gets one loader and one Init run.
     */
    static final Map<String, DexClassLoader> LOADERS = new HashMap<>();
    /** All loaders that may host spider classes (by digest cache and plugin-internal loaders). */
    static final Set<ClassLoader> ALL_PLUGIN_LOADERS = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Tracks which JAR is currently being used for proxy calls. */
    static volatile DexClassLoader activeProxyLoader = null;
    /**
     * Declaration string whose JAR produced the current loader. proxy() reloads from it when
     * activeProxyLoader is null, and resetActiveProxy clears it to "".
     */
    static volatile String activeJarDeclaration = "";
    /** Cached Application wrapper passed to plugins. */
    static volatile PluginApplication pluginAppWrapper = null;
    /** Latest danmaku reported by a plugin and the time it arrived. */
    static volatile String pendingPluginDanmaku = "";
    /**
     * Wall-clock arrival time in milliseconds, where 0 means nothing is pending. It is written
     * separately from pendingPluginDanmaku, so the two volatile fields are not updated as one
     * unit.
     */
    static volatile long pendingPluginDanmakuAtMs = 0L;

    /**
     * Uses the live proxy port when it is positive and otherwise falls back to the fixed port
     * 9978.
     */
    public static int proxyPort() { return ProxyAddress.port > 0 ? ProxyAddress.port : 9978; }

    /**
     * Null or blank input is ignored. The trimmed text and its arrival time are stored first, so
     * consumeRecentPluginDanmaku can still pick the value up even when no activity is available to
     * receive it now.
     */
    public static void onPluginDanmaku(String danmaku) {
        if (danmaku == null || danmaku.trim().isEmpty()) return;
        // The trimmed value is captured in a local so that the posted lambda uses this value, even
        // if another report replaces the static field before the lambda runs.
        String value = pendingPluginDanmaku = danmaku.trim();
        pendingPluginDanmakuAtMs = System.currentTimeMillis();
        MainActivity activity = MainActivity.activeActivity;
        if (activity != null && !activity.isFinishing()) {
            // Runs on the activity's UI handler. isFinishing is checked again there because the
            // activity may finish between the post and its execution.
            activity.ui.post(() -> {
                if (activity.isFinishing()) return;
                if (activity.playbackControls != null) activity.playbackControls.applyExternalDanmaku(value);
            });
        }
    }

    /** Plugin subtitles are currently not applied. */
    public static void onPluginSubtitle(String subtitle) {
        if (subtitle != null) subtitle.trim().isEmpty();
    }

    /** Returns the pending plugin danmaku if it is at most maxAgeMs old, clearing it; otherwise "". */
    static String consumeRecentPluginDanmaku(long maxAgeMs) {
        // Both volatile fields are read once into locals. For example, with maxAgeMs 5000, a value
        // received 3000 ms ago is returned and both fields are reset, while one received 6000 ms
        // ago yields "" and stays stored.
        String danmaku = pendingPluginDanmaku;
        long receivedAt = pendingPluginDanmakuAtMs;
        if (danmaku != null && !danmaku.isEmpty() && receivedAt > 0L && System.currentTimeMillis() - receivedAt <= maxAgeMs) {
            pendingPluginDanmaku = "";
            pendingPluginDanmakuAtMs = 0L;
            return danmaku;
        }
        return "";
    }

    /**
     * Wraps the host Application before anything else, so plugin code only ever receives the
     * PluginApplication with its permission overrides.
     */
    public CspEngine(Application application, Cms.Config config, Cms.Site site) throws Exception {
        this.app = wrapPluginApplication(application); this.site = site;
        // Sites that fail eligible get a plain IOException here, before the try block, so they
        // never go through the EngineException path below.
        if (!eligible(site)) throw new IOException("此来源不是实验 CSP JAR 接口支持的 csp_ 站点");
        DexClassLoader loader = null; String digest; try {
            // A non-blank site.jar takes precedence; otherwise the config-wide spider declaration
            // is used.
            String declaration = site.jar != null && !site.jar.trim().isEmpty() ? site.jar : config.spider;
            // activeJarDeclaration is updated only after obtain succeeds, so it always names a
            // declaration that resolved to a file.
            File file; try { file = obtain(application, declaration); activeJarDeclaration = declaration; }
            catch (Exception first) {
                // Falls back to config.spider only when site.jar and config.spider are both
                // non-blank and differ. In every other case the first failure is rethrown
                // unchanged.
                if (site.jar == null || site.jar.trim().isEmpty() || config.spider == null || config.spider.trim().isEmpty() || site.jar.equals(config.spider)) throw first;
                file = obtain(application, config.spider);
                activeJarDeclaration = config.spider;
            }
            // Opening classes.dex through the loader checks that the loader can actually read the
            // archive. Any Throwable from loading, from Init or from this probe leads to one
            // eviction and a single re-fetch.
            digest = digest(file, "SHA-256"); try { loader = loader(this.app, file, digest); try (InputStream classes = loader.getResourceAsStream("classes.dex")) { if (classes == null) throw new IOException("插件类加载器无法读取原始资源"); } }
            catch (Throwable validation) {
                // The cached artifact could not be loaded: evict it and fetch it once more.
                evictCachedArtifact(application, activeJarDeclaration, file, digest); file = obtain(application, activeJarDeclaration); digest = digest(file, "SHA-256"); loader = loader(this.app, file, digest);
                // Same probe as before on the re-fetched artifact. A second failure is not retried
                // and goes to the outer catch.
                try (InputStream classes = loader.getResourceAsStream("classes.dex")) { if (classes == null) throw new IOException("插件类加载器无法读取原始资源"); }
            }
            // Records the digest of the file that finally loaded, which after the retry may differ
            // from the first digest.
            this.pluginSha256 = digest;
            // Makes this engine's loader the one the static proxy() tries first, replacing any
            // loader set by an earlier engine.
            activeProxyLoader = loader;
            this.pluginLock = new Object();
            // The class name is the api with its four-character "csp_" prefix removed; for
            // example, api "csp_Demo" loads com.github.ralmelia.spider.Demo. eligible has already
            // limited the suffix to class-name characters.
            String className = "com.github.ralmelia.spider." + site.api.substring(4);
            Object created = loader.loadClass(className).getDeclaredConstructor().newInstance();
            // The loader's parent is the host class loader, so a compatible plugin's spider
            // extends the host's own Spider class. A class that fails this instanceof check was
            // built against a different Spider.
            if (!(created instanceof Spider)) throw new IOException("插件父接口与当前宿主不兼容"); spider = (Spider) created;
            // siteKey is never left null; a missing key becomes "".
            spider.siteKey = site.key == null ? "" : site.key;
            // initApi failures are swallowed, but failures from init propagate and fail
            // construction. Both run under pluginLock so no request can reach the spider
            // half-initialized.
            synchronized (pluginLock) { try { spider.initApi(new SpiderApi()); } catch (Throwable ignored) { }
                spider.init(this.app, site.ext == null ? "" : site.ext.toString()); }
            // With the instance now available, loaders reachable through the spider's fields are
            // recorded before the port and activity are pushed.
            collectPluginLoaders(loader, spider);
            syncPluginProxyPort(loader, ProxyAddress.port);
            syncPluginActivity(loader, MainActivity.activeActivity);
            diagnostic("loaded", className, null);
        } catch (Throwable error) {
            // Reflection wrappers are peeled off so that both the diagnostic and the message name
            // the plugin's real exception type.
            Throwable cause = unwrap(error); diagnostic("load_failed", site.api, cause);
            String detail = safePluginErrorDetail(cause);
            // The message carries only the simple exception class name and the sanitized detail;
            // the full cause is attached for logging.
            throw new EngineException("扩展引擎初始化失败："+cause.getClass().getSimpleName()+(detail.isEmpty() ? "" : "（"+detail+"）")+"。此来源尚未验证兼容。", cause);
        }
    }

    /**
     * Produces a short detail for the message shown to the user: null or blank gives "", http(s)
     * URLs become "<url>", and anything over 80 characters is cut. For example, a 100-character
     * message becomes its first 80 characters plus "…".
     */
    private static String safePluginErrorDetail(Throwable error) {
        if (error == null || error.getMessage() == null) return "";
        String detail = error.getMessage().trim();
        if (detail.isEmpty()) return "";
        detail = detail.replaceAll("(?i)https?://\\S+", "<url>");
        return detail.length() > 80 ? detail.substring(0, 80) + "…" : detail;
    }

    /**
     * Forgets a bad artifact so the next obtain downloads it again. The digest's loader and
     * verification entries are dropped, the JAR file is deleted and the selection file is removed.
     * Every failure is swallowed, because this runs only on the retry path.
     */
    private static void evictCachedArtifact(Application application, String declaration, File artifact, String digest) {
        try {
            // LOADERS is changed under the same class monitor that loader() holds, so this removal
            // cannot interleave with a loader being created.
            if (digest != null && !digest.isEmpty()) { synchronized (CspEngine.class) { LOADERS.remove(digest); } VERIFIED_CACHE.remove(digest); }
            // Local file: declarations point at files outside the download cache and are left in
            // place. setWritable is needed because obtain marks cached JARs read-only.
            if (artifact != null && artifact.exists() && (declaration == null || !declaration.startsWith("file:"))) { artifact.setWritable(true); artifact.delete(); }
            if (application != null && declaration != null && !declaration.isEmpty()) {
                File directory = new File(unwrapApplication(application).getFilesDir(), "csp");
                // The selection file name is the SHA-256 hex of the trimmed declaration text
                // before any ";md5;" suffix.
                File selection = new File(directory, "selection-" + hex(declaration.trim().split(";md5;", 2)[0].trim().getBytes("UTF-8")) + ".txt");
                if (selection.exists()) selection.delete();
            }
        } catch (Throwable ignored) { }
    }
    /**
     * Static synchronized on CspEngine.class, so concurrent engines with the same digest build one
     * loader and run Init once. A cached loader is still refreshed: its related loaders are
     * collected again and the current activity is bound.
     */
    static synchronized DexClassLoader loader(Application application, File artifact, String digest) throws Exception {
        Application hostApplication = wrapPluginApplication(application);
        DexClassLoader existing = LOADERS.get(digest); if (existing != null) { collectPluginLoaders(existing, null); syncPluginActivity(existing, MainActivity.activeActivity); return existing; }
        // Optimized dex output goes under the code cache directory, which must exist before
        // DexClassLoader is created.
        File optimized = new File(hostApplication.getCodeCacheDir(), "csp-opt");
        if (!optimized.exists() && !optimized.mkdirs()) throw new IOException("无法创建插件私有目录");
        // Native libraries live in a directory per digest, so two JAR versions never share or
        // overwrite each other's .so files.
        File nativeRoot = new File(hostApplication.getFilesDir(), "csp-lib/" + digest);
        String nativeLibraryPath = extractNativeLibraries(artifact, nativeRoot, Build.SUPPORTED_ABIS, isCurrentProcess64Bit());
        // A null native path, meaning the artifact has no compatible libraries, is passed straight
        // through. The host class loader as parent is what makes the instanceof check in the
        // constructor pass.
        DexClassLoader loader = new DexClassLoader(artifact.getAbsolutePath(), optimized.getAbsolutePath(), nativeLibraryPath, hostApplication.getClassLoader());
        // Register immediately so plugin-internal delegate loaders can be discovered before Init runs.
        ALL_PLUGIN_LOADERS.add(loader);
        // Host storage directories are created before Init runs, because Init receives the
        // Application and may ask for those paths immediately.
        prepareHostStorage(hostApplication);
        // Plugins call Init.init(Application) directly. Lifecycle callbacks they register during Init
        // may miss the already-resumed activity, so created/started/resumed is replayed afterwards.
        List<Object> callbacksBefore = lifecycleCallbacks(hostApplication);
        // Loading and invoking Init can throw. In that case the loader has already been added to
        // ALL_PLUGIN_LOADERS but never reaches LOADERS, so the next call builds a fresh one.
        Class<?> init = loader.loadClass("com.github.ralmelia.spider.Init");
        // Init.init is static and receives the wrapped Application as its Context argument.
        init.getMethod("init", Context.class).invoke(null, hostApplication);
        collectPluginLoaders(loader, null);
        syncPluginProxyPort(loader, ProxyAddress.port);
        // The snapshot taken before Init lets the replay act only on lifecycle callbacks that Init
        // itself registered.
        replayForegroundActivity(hostApplication, callbacksBefore);
        syncPluginActivity(loader, MainActivity.activeActivity);
        // Caching happens last, so only a loader whose Init completed is ever reused.
        LOADERS.put(digest, loader);
        return loader;
    }

    /**
     * Decides which native ABI set a plugin may load. A 64-bit host never falls back to 32-bit
     * libraries; a 32-bit host never accepts 64-bit-only archives by mistake.
     */
    static boolean isCurrentProcess64Bit() {
        // Process.is64Bit needs API 23. On older platforms or on any failure the JVM properties
        // below are consulted instead.
        try { return android.os.Process.is64Bit(); }
        catch (Throwable ignored) {
            String property = System.getProperty("sun.arch.data.model", "");
            if ("64".equals(property)) return true;
            if ("32".equals(property)) return false;
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            // For example, an os.arch of "aarch64" gives true and "armv7l" gives false.
            return arch.contains("64") || arch.contains("aarch64");
        }
    }

    /**
     * Keeps device ABIs in their preference order and drops duplicates and names with unsafe
     * characters. It keeps only ABIs whose bitness, judged by whether the name contains "64",
     * matches the process. For example, with arm64-v8a, armeabi-v7a and armeabi, a 64-bit process
     * gets arm64-v8a and a 32-bit one gets armeabi-v7a and armeabi.
     */
    static List<String> selectCompatibleAbis(String[] supportedAbis, boolean process64Bit) {
        if (supportedAbis == null || supportedAbis.length == 0) return Collections.emptyList();
        List<String> selected = new ArrayList<>();
        for (String raw : supportedAbis) {
            if (raw == null) continue;
            String abi = raw.trim();
            if (abi.isEmpty() || !abi.matches("[A-Za-z0-9_-]+")) continue;
            if (abi.contains("64") != process64Bit) continue;
            if (!selected.contains(abi)) selected.add(abi);
        }
        return selected;
    }

    /**
     * Extracts the plugin's native libraries for the first compatible ABI and returns that
     * directory, or null when the artifact has none for this process.
     */
    static String extractNativeLibraries(File artifact, File directory, String[] supportedAbis, boolean process64Bit)
            throws IOException {
        // A null result means no native library path, which DexClassLoader accepts.
        if (artifact == null || !artifact.isFile() || directory == null) return null;
        List<String> abis = selectCompatibleAbis(supportedAbis, process64Bit);
        if (abis.isEmpty()) return null;

        // candidates maps each ABI to its library file names and zip entries, in archive order.
        try (ZipFile zip = new ZipFile(artifact)) {
            Map<String, Map<String, ZipEntry>> candidates = new LinkedHashMap<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement(); if (entry.isDirectory()) continue;
                // Backslash separators are normalized so that entries written on other systems
                // still match the lib/ and jni/ prefixes.
                String entryName = entry.getName().replace('\\', '/');
                // Accept native libraries only under lib/ or jni/.
                boolean standardNative = entryName.startsWith("lib/");
                boolean compatibilityNative = entryName.startsWith("jni/");
                if (!standardNative && !compatibilityNative) continue;
                // Both prefixes are four characters long, so one substring(4) serves both. For
                // example, lib/arm64-v8a/libdemo.so gives relative arm64-v8a/libdemo.so, slash 9,
                // abi arm64-v8a and mapped libdemo.so.
                String relative = entryName.substring(4); int slash = relative.indexOf('/');
                // Skips entries with no ABI segment (slash at 0 or missing) and entries with
                // nothing after the ABI directory.
                if (slash <= 0 || slash + 1 >= relative.length()) continue;
                String abi = relative.substring(0, slash); String mapped = relative.substring(slash + 1);
                // A ".." in either part rejects the whole artifact with an exception instead of
                // just skipping the entry.
                if (abi.contains("..") || mapped.contains("..")) throw new IOException("插件原生库路径越界");
                // Only flat .so files directly inside an ABI directory are taken; nested
                // directories and other names are skipped.
                if (mapped.indexOf('/') >= 0 || !abi.matches("[A-Za-z0-9_-]+") || !mapped.matches("[A-Za-z0-9._+-]+\\.so")) continue;
                Map<String, ZipEntry> abiEntries = candidates.get(abi);
                if (abiEntries == null) { abiEntries = new LinkedHashMap<>(); candidates.put(abi, abiEntries); }
                // Prefer the lib/<abi>/ tree when an artifact contains both roots.
                if (!standardNative && abiEntries.containsKey(mapped)) continue;
                abiEntries.put(mapped, entry);
            }

            String selectedAbi = null; Map<String, ZipEntry> selectedEntries = null;
            // The first preferred ABI with at least one library wins outright, so libraries of
            // different ABIs are never mixed in one directory.
            for (String abi : abis) {
                Map<String, ZipEntry> entriesForAbi = candidates.get(abi);
                if (entriesForAbi != null && !entriesForAbi.isEmpty()) { selectedAbi = abi; selectedEntries = entriesForAbi; break; }
            }
            if (selectedAbi == null || selectedEntries == null) return null;

            File finalAbiDirectory = new File(directory, selectedAbi);
            // Reuse is decided only by presence, readability and the declared sizes. Permissions
            // are applied again because the directory may have been left writable by an
            // interrupted extraction.
            if (finalAbiDirectory.isDirectory() && allNativeLibrariesPresent(finalAbiDirectory, selectedEntries)) {
                for (String mapped : selectedEntries.keySet()) {
                    File output = new File(finalAbiDirectory, mapped);
                    output.setReadable(true, true); output.setExecutable(true, true); output.setReadOnly();
                }
                finalAbiDirectory.setReadable(true, true); finalAbiDirectory.setExecutable(true, true);
                finalAbiDirectory.setReadOnly();
                return finalAbiDirectory.getAbsolutePath();
            }
            // A previous extraction left these directories read-only, so they are made writable
            // before files are created or deleted inside them.
            if (directory.exists()) directory.setWritable(true, true);
            if (finalAbiDirectory.exists()) finalAbiDirectory.setWritable(true, true);
            if (!finalAbiDirectory.exists() && !finalAbiDirectory.mkdirs()) throw new IOException("无法创建插件原生库目录");
            // The canonical prefix check catches names that would resolve outside the ABI
            // directory, for example through a symbolic link.
            String allowedPrefix = finalAbiDirectory.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192]; long totalBytes = 0L;

            // Extract each library to a temporary file in the ABI directory, then rename it into place.
            for (Map.Entry<String, ZipEntry> item : selectedEntries.entrySet()) {
                String mapped = item.getKey(); ZipEntry source = item.getValue();
                File output = new File(finalAbiDirectory, mapped);
                if (!output.getCanonicalPath().startsWith(allowedPrefix)) throw new IOException("插件原生库路径越界");
                // A stale copy is removed before the new one is renamed in. If deletion fails, the
                // extraction aborts instead of keeping a mismatched library.
                if (output.exists()) {
                    output.setWritable(true, true);
                    if (!output.delete()) throw new IOException("无法更新插件原生库："+mapped);
                }
                // The temporary file is created inside the target directory, so the later rename
                // never crosses filesystems.
                File temporary = File.createTempFile("native-", ".tmp", finalAbiDirectory);
                try {
                    try (InputStream input = zip.getInputStream(source); OutputStream out = new FileOutputStream(temporary)) {
                        for (int size;(size=input.read(buffer))!=-1;) {
                            // checkRequest lets a cancelled request or an interrupted thread stop
                            // a long extraction. totalBytes adds up across all libraries, so two
                            // libraries of 70 MiB each exceed the 128 MiB cap during the second
                            // one.
                            checkRequest(); totalBytes += size;
                            if (totalBytes > MAX_NATIVE_EXTRACT_BYTES) throw new IOException("插件原生库总大小超过限制");
                            out.write(buffer, 0, size);
                        }
                    }
                    // Only a fully written file is ever renamed to its final name, so a loader
                    // never sees a partial library.
                    if (!temporary.renameTo(output)) throw new IOException("无法写入插件原生库："+mapped);
                    output.setReadable(true, true); output.setExecutable(true, true);
                    output.setReadOnly();
                } finally {
                    // This cleans up after a failure; after a successful rename the temporary path
                    // no longer exists, so nothing is deleted.
                    if (temporary.exists()) temporary.delete();
                }
            }
            // The final ABI directory is the only entry passed to DexClassLoader; keep it traversable.
            finalAbiDirectory.setReadable(true, true); finalAbiDirectory.setExecutable(true, true);
            finalAbiDirectory.setReadOnly();
            return finalAbiDirectory.getAbsolutePath();
        }
    }


    /**
     * ZipEntry.getSize returns -1 when the size is unknown; in that case only existence and
     * readability are checked. Contents are not compared.
     */
    private static boolean allNativeLibrariesPresent(File directory, Map<String, ZipEntry> expected) {
        for (Map.Entry<String, ZipEntry> item : expected.entrySet()) {
            File file = new File(directory, item.getKey());
            if (!file.isFile() || !file.canRead()) return false;
            long declaredSize = item.getValue().getSize();
            if (declaredSize >= 0 && file.length() != declaredSize) return false;
        }
        return true;
    }

    /**
     * Collects the given loader plus loaders reachable from the plugin's Init class, the spider
     * instance and the lifecycle callbacks registered on the host Application, and records them
     * in {@link #ALL_PLUGIN_LOADERS}.
     */
    static Set<ClassLoader> collectPluginLoaders(ClassLoader root, Object spiderInstance) {
        // The root loader comes first in the returned order. Each reflective probe is wrapped
        // separately, so one inaccessible member does not stop the search.
        Set<ClassLoader> result = new LinkedHashSet<>();
        if (root != null) {
            result.add(root);
            // Read loaders exposed by the plugin's Init class through static getters and fields.
            try {
                // initialize is false, so probing does not run Init's static initializer.
                Class<?> init = Class.forName("com.github.ralmelia.spider.Init", false, root);
                // Only zero-argument static methods whose declared return type is a ClassLoader
                // are called.
                for (String getterName : new String[]{"loader", "classLoader", "getClassLoader"}) {
                    try {
                        Method getter = init.getDeclaredMethod(getterName);
                        if (Modifier.isStatic(getter.getModifiers()) &&
                                ClassLoader.class.isAssignableFrom(getter.getReturnType())) {
                            getter.setAccessible(true);
                            Object loader = getter.invoke(null);
                            if (loader instanceof ClassLoader) result.add((ClassLoader) loader);
                        }
                    } catch (Throwable ignored) {}
                }
                for (Field field : init.getDeclaredFields()) {
                    try {
                        if (Modifier.isStatic(field.getModifiers()) &&
                                ClassLoader.class.isAssignableFrom(field.getType())) {
                            field.setAccessible(true);
                            Object loader = field.get(null);
                            if (loader instanceof ClassLoader) result.add((ClassLoader) loader);
                        }
                    } catch (Throwable ignored) {}
                }
                // Also looks inside nested classes of Init: a static value that is itself a loader
                // is taken, and any other value has its own fields checked one level deep for
                // loaders.
                for (Class<?> nested : init.getDeclaredClasses()) {
                    for (Field field : nested.getDeclaredFields()) {
                        try {
                            if (!Modifier.isStatic(field.getModifiers())) continue;
                            field.setAccessible(true); Object value = field.get(null);
                            if (value instanceof ClassLoader) result.add((ClassLoader) value);
                            else if (value != null) {
                                for (Field nestedField : value.getClass().getDeclaredFields()) {
                                    try {
                                        nestedField.setAccessible(true); Object loader = nestedField.get(value);
                                        if (loader instanceof ClassLoader) result.add((ClassLoader) loader);
                                    } catch (Throwable ignored) {}
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Walks the spider's class hierarchy up to Object. A field value that is not a loader
        // still contributes the dex loader that defined its class, unless that is the host's own
        // loader.
        if (spiderInstance != null) {
            ClassLoader direct = spiderInstance.getClass().getClassLoader();
            if (direct != null) result.add(direct);
            Class<?> type = spiderInstance.getClass();
            while (type != null && type != Object.class) {
                for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object value = f.get(spiderInstance);
                        if (value instanceof ClassLoader) {
                            result.add((ClassLoader) value);
                        } else if (value != null) {
                            ClassLoader cl = value.getClass().getClassLoader();
                            if (cl instanceof BaseDexClassLoader && cl != CspEngine.class.getClassLoader()) {
                                result.add(cl);
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                type = type.getSuperclass();
            }
        }
        // Also follow any ActivityLifecycleCallbacks registered on the host Application by
        // plugin code: hidden sub-loaders may live on those callbacks.
        MainActivity activity = MainActivity.activeActivity;
        if (activity != null) {
            List<Object> callbacks = lifecycleCallbacks(activity.getApplication());
            if (callbacks != null) {
                for (Object cb : callbacks) {
                    if (cb == null) continue;
                    ClassLoader cl = cb.getClass().getClassLoader();
                    if (cl instanceof BaseDexClassLoader && cl != CspEngine.class.getClassLoader()) {
                        result.add(cl);
                    }
                    // Also walk fields of the callback in case it holds a hidden loader.
                    for (java.lang.reflect.Field f : cb.getClass().getDeclaredFields()) {
                        try { f.setAccessible(true);
                            Object value = f.get(cb);
                            if (value != null) {
                                ClassLoader vl = value.getClass().getClassLoader();
                                if (vl instanceof BaseDexClassLoader && vl != CspEngine.class.getClassLoader()) {
                                    result.add(vl);
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }
        }
        // Every newly-found loader becomes permanently reportable for future syncs.
        ALL_PLUGIN_LOADERS.addAll(result);
        return result;
    }

    /**
     * Holds the class monitor, so it cannot overlap loader() or evictCachedArtifact. Iterating a
     * synchronized set needs its own monitor, hence the copy made under it. When the activity is
     * null, finishing or destroyed, the proxy port is not synced either.
     */
    static synchronized void syncAllPluginActivities(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        LinkedHashSet<ClassLoader> loaders = new LinkedHashSet<>(LOADERS.values());
        synchronized (ALL_PLUGIN_LOADERS) { loaders.addAll(ALL_PLUGIN_LOADERS); }
        for (ClassLoader loader : loaders) {
            syncPluginProxyPort(loader, ProxyAddress.port);
            syncPluginActivity(loader, activity);
        }
    }

    /**
     * A loader may carry several Init facades, each holding its own activity reference. Bind the
     * current activity into every facade found in the related loaders.
     */
    static void syncPluginActivity(ClassLoader loader, Activity activity) {
        // In every related loader, each of the three known Init facade names is tried. Names a
        // loader lacks make Class.forName throw, and that is ignored.
        if (loader == null || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        for (ClassLoader hostLoader : collectPluginLoaders(loader, null)) {
            for (String initName : new String[]{"com.github.ralmelia.spider.Init", "com.github.ralmelia.spider.InitOrigin", "com.github.ralmelia.spider.AwInit"}) {
                try { syncSingleInitClass(Class.forName(initName, false, hostLoader), activity); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Finds the facade's singleton in three ways, in order: a static get() method, a static field
     * of the facade's own type, or such a field in a nested holder class. Static fields are always
     * bound, and instance fields are bound only when a singleton was found.
     */
    private static void syncSingleInitClass(Class<?> initClass, Activity activity) {
        if (initClass == null || activity == null) return;
        Object instance = null;
        try { Method get = initClass.getDeclaredMethod("get"); get.setAccessible(true); instance = get.invoke(null); } catch (Throwable ignored) {}
        if (instance == null) {
            for (Field field : initClass.getDeclaredFields()) {
                try {
                    if (!Modifier.isStatic(field.getModifiers()) || !initClass.isAssignableFrom(field.getType())) continue;
                    field.setAccessible(true); instance = field.get(null); if (instance != null) break;
                } catch (Throwable ignored) {}
            }
        }
        if (instance == null) {
            for (Class<?> nested : initClass.getDeclaredClasses()) {
                for (Field field : nested.getDeclaredFields()) {
                    try {
                        if (!Modifier.isStatic(field.getModifiers()) || !initClass.isAssignableFrom(field.getType())) continue;
                        field.setAccessible(true); instance = field.get(null); if (instance != null) break;
                    } catch (Throwable ignored) {}
                }
                if (instance != null) break;
            }
        }
        bindActivityFields(initClass, null, activity);
        if (instance != null) bindActivityFields(initClass, instance, activity);
        for (Method method : initClass.getDeclaredMethods()) {
            try {
                Class<?>[] parameters = method.getParameterTypes();
                // isAssignableFrom accepts a parameter of type Activity or any of its supertypes,
                // such as Context or Object. Only methods whose names contain "activity" are
                // called, which narrows the match.
                if (parameters.length != 1 || !parameters[0].isAssignableFrom(Activity.class)) continue;
                String lower = method.getName().toLowerCase(Locale.ROOT);
                if (!lower.contains("activity")) continue;
                method.setAccessible(true);
                // Static methods are called with a null receiver; instance methods are called only
                // when a singleton was found.
                if (Modifier.isStatic(method.getModifiers())) method.invoke(null, activity);
                else if (instance != null) method.invoke(instance, activity);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * A null instance binds only static fields, and a non-null instance binds only instance
     * fields, so each call touches one kind. Assignments that do not fit the field's concrete type
     * throw and are ignored per field.
     */
    private static void bindActivityFields(Class<?> initClass, Object instance, Activity activity) {
        if (initClass == null || activity == null) return;
        for (Field field : initClass.getDeclaredFields()) {
            try {
                boolean isStatic = Modifier.isStatic(field.getModifiers());
                if (instance == null && !isStatic) continue;
                if (instance != null && isStatic) continue;
                Class<?> type = field.getType();
                if (Activity.class.isAssignableFrom(type)) {
                    field.setAccessible(true); field.set(instance, activity);
                } else if (Application.class.isAssignableFrom(type)) {
                    // Application fields receive the shared wrapper, never the raw host, so the
                    // plugin keeps the storage-permission overrides.
                    field.setAccessible(true); field.set(instance, wrapPluginApplication(activity.getApplication()));
                } else if (WeakReference.class.isAssignableFrom(type)) {
                    field.setAccessible(true); Object current = field.get(instance);
                    Object held = current instanceof WeakReference ? ((WeakReference<?>) current).get() : null;
                    // A WeakReference is replaced when it is empty, when it holds an Activity, or
                    // when its field name mentions activity. For example, a reference named ctxRef
                    // that holds an Application is left alone.
                    if (held == null || held instanceof Activity || field.getName().toLowerCase(Locale.ROOT).contains("activity"))
                        field.set(instance, new WeakReference<>(activity));
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Skipped for non-positive ports. A working static set(int) takes precedence, and the continue
     * skips the field scan for that class.
     */
    static void syncPluginProxyPort(ClassLoader loader, int port) {
        if (loader == null || port <= 0) return;
        for (ClassLoader hostLoader : collectPluginLoaders(loader, null)) {
            for (String proxyName : new String[]{"com.github.ralmelia.spider.Proxy", "com.github.ralmelia.spider.ProxyOrigin"}) {
                try {
                    Class<?> proxy = Class.forName(proxyName, false, hostLoader);
                    try { proxy.getMethod("set", int.class).invoke(null, port); continue; } catch (Throwable ignored) {}
                    for (Field field : proxy.getDeclaredFields()) {
                        // Without a setter, every static int or Integer field whose name contains
                        // "port" receives the port.
                        if (Modifier.isStatic(field.getModifiers()) && (field.getType() == int.class || field.getType() == Integer.class)
                                && field.getName().toLowerCase(Locale.ROOT).contains("port")) { field.setAccessible(true); field.setInt(null, port); }
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    /** Make the host explicitly initialize storage before RalmeLia code asks for app paths. */
    static void prepareHostStorage(Application app) {
        try {
            File files = app.getFilesDir(); File cache = app.getCacheDir();
            if (files != null && !files.exists()) files.mkdirs(); if (cache != null && !cache.exists()) cache.mkdirs();
            File dbDirectory = app.getDatabasePath("tv").getParentFile();
            if (dbDirectory != null && !dbDirectory.exists()) dbDirectory.mkdirs();
        } catch (Throwable ex) { AppLog.w("CspEngine", "prepare host storage failed", ex); }
    }

    /** Application wrapper handed to plugins; storage permissions always report as granted. */
    static final class PluginApplication extends Application {
        /**
         * The real host Application; callback registrations and non-storage permission checks are
         * forwarded to it.
         */
        final Application base;
        /**
         * Attaching the host as base context makes all other Context methods of the wrapper
         * delegate to the host.
         */
        PluginApplication(Application base) { this.base = base; attachBaseContext(base); }
        /**
         * Returning the wrapper keeps plugins that ask for the application context inside the
         * permission overrides.
         */
        @Override public Context getApplicationContext() { return this; }
        /**
         * Registrations go to the host, whose callback list is the one lifecycleCallbacks() reads
         * and replayForegroundActivity replaces entries in.
         */
        @Override public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) { base.registerActivityLifecycleCallbacks(callback); }
        @Override public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) { base.unregisterActivityLifecycleCallbacks(callback); }
        @Override public void registerComponentCallbacks(ComponentCallbacks callback) { base.registerComponentCallbacks(callback); }
        @Override public void unregisterComponentCallbacks(ComponentCallbacks callback) { base.unregisterComponentCallbacks(callback); }
        /**
         * The three storage permissions report as granted; every other permission is answered by
         * the host.
         */
        @Override public int checkSelfPermission(String permission) {
            return isStoragePermission(permission) ? PackageManager.PERMISSION_GRANTED : base.checkSelfPermission(permission);
        }
        @Override public int checkPermission(String permission, int pid, int uid) {
            return isStoragePermission(permission) ? PackageManager.PERMISSION_GRANTED : base.checkPermission(permission, pid, uid);
        }
    }

    /**
     * MANAGE_EXTERNAL_STORAGE is compared as a literal string, so no newer SDK constant is
     * referenced.
     */
    static boolean isStoragePermission(String permission) {
        if (permission == null) return false;
        return Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) ||
               Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ||
               "android.permission.MANAGE_EXTERNAL_STORAGE".equals(permission);
    }

    /**
     * Wrappers pass through unchanged, and one wrapper is cached for the most recent host. The
     * volatile read avoids locking in the common case, and the synchronized block builds a new
     * wrapper only when the host differs.
     */
    static Application wrapPluginApplication(Application host) {
        if (host == null || host instanceof PluginApplication) return host;
        PluginApplication existing = pluginAppWrapper;
        if (existing != null && existing.base == host) return existing;
        synchronized (CspEngine.class) {
            if (pluginAppWrapper == null || pluginAppWrapper.base != host) pluginAppWrapper = new PluginApplication(host);
            return pluginAppWrapper;
        }
    }

    /**
     * Returns the host inside a wrapper, or the argument itself when it is not a wrapper.
     */
    static Application unwrapApplication(Application application) {
        return application instanceof PluginApplication ? ((PluginApplication) application).base : application;
    }

    /**
     * Reads Application's private mActivityLifecycleCallbacks list by reflection and copies it
     * under the list's own monitor. null means the list could not be read, and callers treat that
     * as unknown and skip their work.
     */
    static List<Object> lifecycleCallbacks(Application application) {
        try {
            Application base = unwrapApplication(application);
            Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
            field.setAccessible(true); Object value = field.get(base);
            if (value instanceof List<?>) synchronized (value) { return new ArrayList<>((List<?>) value); }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Works out which callbacks Init added by comparing against the earlier snapshot. Wrapping and
     * replay run on the main looper, and a full activity sync is scheduled 350 ms later in every
     * case, even when nothing was added.
     */
    static void replayForegroundActivity(Application application, List<Object> callbacksBefore) {
        if (callbacksBefore == null) return;
        Application base = unwrapApplication(application); List<Object> after = lifecycleCallbacks(base);
        if (after == null) return; final List<ActivityLifecycleCallbacks> added = new ArrayList<>();
        for (Object callback : after) if (!callbacksBefore.contains(callback) && callback instanceof ActivityLifecycleCallbacks) added.add((ActivityLifecycleCallbacks) callback);
        Handler handler = new Handler(Looper.getMainLooper());
        // Replace each callback registered during Init with a guarded wrapper, then replay the
        // foreground activity's created/started/resumed events to the wrappers.
        if (!added.isEmpty()) handler.post(() -> {
            List<ActivityLifecycleCallbacks> wrapped = new ArrayList<>();
            for (ActivityLifecycleCallbacks callback : added) {
                ActivityLifecycleCallbacks replacement = wrapLifecycleCallback(callback);
                // Swapping each new callback for its guarded wrapper means later framework events
                // also pass through the try/catch and the active-activity filter.
                try { base.unregisterActivityLifecycleCallbacks(callback); base.registerActivityLifecycleCallbacks(replacement); } catch (Throwable ignored) {}
                wrapped.add(replacement);
            }
            MainActivity activity = MainActivity.activeActivity;
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            // Replay happens only when an active activity is alive. Each callback gets created
            // (with a null Bundle), started and resumed, and one failing callback does not stop
            // the others.
            for (ActivityLifecycleCallbacks callback : wrapped) try {
                callback.onActivityCreated(activity, null); callback.onActivityStarted(activity); callback.onActivityResumed(activity);
            } catch (Throwable error) { AppLog.w("CspEngine", "extension lifecycle replay failed", error); }
        });
        handler.postDelayed(() -> { syncAllPluginActivities(MainActivity.activeActivity); }, 350L);
    }

    // Logs plugin callback failures; pause/stop/destroy only reach the plugin for the active activity.
    private static ActivityLifecycleCallbacks wrapLifecycleCallback(ActivityLifecycleCallbacks delegate) {
        // Record the callback's own plugin class loader so later syncs include it.
        if (delegate != null) {
            // The callback's own dex loader, unless it is the host's, is added to the global set
            // so later syncs reach classes behind it.
            ClassLoader own = delegate.getClass().getClassLoader();
            if (own instanceof BaseDexClassLoader && own != CspEngine.class.getClassLoader()) {
                ALL_PLUGIN_LOADERS.add(own);
            }
        }
        // created, started, resumed and saveInstanceState are always forwarded. paused, stopped
        // and destroyed are forwarded only when no activity is active or the event is for the
        // active one.
        return new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state){ try{delegate.onActivityCreated(activity,state);}catch(Throwable t){AppLog.w("CspEngine","plugin onActivityCreated failed",t);}}
            @Override public void onActivityStarted(Activity activity){ try{delegate.onActivityStarted(activity);}catch(Throwable t){AppLog.w("CspEngine","plugin onActivityStarted failed",t);}}
            @Override public void onActivityResumed(Activity activity){ try{delegate.onActivityResumed(activity);}catch(Throwable t){AppLog.w("CspEngine","plugin onActivityResumed failed",t);}}
            @Override public void onActivityPaused(Activity activity){ if(MainActivity.activeActivity!=null && MainActivity.activeActivity!=activity) return; try{delegate.onActivityPaused(activity);}catch(Throwable t){AppLog.w("CspEngine","plugin onActivityPaused failed",t);}}
            @Override public void onActivityStopped(Activity activity){ if(MainActivity.activeActivity!=null && MainActivity.activeActivity!=activity) return; try{delegate.onActivityStopped(activity);}catch(Throwable t){AppLog.w("CspEngine","plugin onActivityStopped failed",t);}}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle out){ try{delegate.onActivitySaveInstanceState(activity,out);}catch(Throwable t){AppLog.w("CspEngine","plugin onActivitySaveInstanceState failed",t);}}
            @Override public void onActivityDestroyed(Activity activity){ if(MainActivity.activeActivity!=null && MainActivity.activeActivity!=activity) return; try{delegate.onActivityDestroyed(activity);}catch(Throwable t){AppLog.w("CspEngine","plugin onActivityDestroyed failed",t);}}
        };
    }
    /**
     * Requires type 3, the "csp_" prefix and at least one more character from letters, digits,
     * underscore, dollar or dot. For example, "csp_Demo$Inner" passes and "csp_" alone fails.
     */
    public static boolean eligible(Cms.Site site) { return site.type == 3 && site.api.startsWith("csp_") && site.api.substring(4).matches("[A-Za-z0-9_$.]+"); }

    /** Clears the active proxy class loader and JAR declaration. */
    static void resetActiveProxy() {
        // Afterwards proxy() falls back to the config spider, because neither the active loader
        // nor the declaration is available.
        activeProxyLoader = null;
        activeJarDeclaration = "";
    }

    /**
     * Proxy result shape is RalmeLia {ret, mime, body}. Error statuses and empty bodies are
     * treated as unusable.
     */
    private static boolean isUsableProxyResult(Object[] result) {
        // Expects at least three slots with the status first and the body third. For example,
        // {200, mime, ""} and {404, mime, "x"} are unusable. A non-numeric status is not checked,
        // and a non-null body that is neither a String nor a byte array counts as usable.
        if (result == null || result.length < 3) return false;
        if (result[0] instanceof Number && ((Number) result[0]).intValue() >= 400) return false;
        Object body = result[2]; if (body == null) return false;
        if (body instanceof String) return !((String) body).trim().isEmpty();
        if (body instanceof byte[]) return ((byte[]) body).length > 0;
        return true;
    }

    /**
     * Tries both proxy class names in every related loader and returns the first usable result.
     * Otherwise it returns the first unusable array, then rethrows the most recently caught
     * invocation error, or returns null. Missing classes or methods are skipped silently.
     */
    private static Object[] invokeProxyOnLoader(ClassLoader loader, Map<String,String> params) throws Throwable {
        Object[] unusable = null; Throwable firstError = null;
        for (ClassLoader candidateLoader : collectPluginLoaders(loader, null)) {
            for (String proxyName : new String[]{"com.github.ralmelia.spider.Proxy", "com.github.ralmelia.spider.ProxyOrigin"}) {
                try {
                    Class<?> proxyClass = Class.forName(proxyName, false, candidateLoader);
                    Object result = proxyClass.getMethod("proxy", Map.class).invoke(null, params);
                    if (result instanceof Object[]) {
                        Object[] typed = (Object[]) result;
                        if (isUsableProxyResult(typed)) return typed;
                        if (unusable == null) unusable = typed;
                    }
                } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                } catch (InvocationTargetException wrapped) { firstError = unwrap(wrapped); } catch (Throwable error) { firstError = error; }
            }
        }
        if (unusable != null) return unusable;
        if (firstError != null) throw firstError;
        return null;
    }

    /** Execute the matching proxy handler and return RalmeLia's Object[]{ret, mime, body}. */
    public static Object[] proxy(Application application, Cms.Config config, Map<String,String> params) throws Exception {
        // Candidates in order: the active loader, or else one rebuilt from activeJarDeclaration,
        // then the loader for config.spider. The LinkedHashSet drops the second when both JARs
        // share a digest and so share a loader.
        LinkedHashSet<DexClassLoader> candidates = new LinkedHashSet<>();
        // Prefer the currently active dex loader; otherwise load the active JAR declaration.
        if (activeProxyLoader != null) candidates.add(activeProxyLoader);
        else if (activeJarDeclaration != null && !activeJarDeclaration.trim().isEmpty()) {
            try {
                File jar = obtain(application, activeJarDeclaration);
                // A loader rebuilt here also becomes the active one for later proxy calls.
                candidates.add(activeProxyLoader = loader(application, jar, digest(jar, "SHA-256")));
            } catch (Exception ignored) {}
        }
        if (config != null && config.spider != null && !config.spider.trim().isEmpty()) {
            try {
                File jar = obtain(application, config.spider); DexClassLoader fromConfig = loader(application, jar, digest(jar, "SHA-256"));
                candidates.add(fromConfig); if (activeProxyLoader == null) activeProxyLoader = fromConfig;
            } catch (Exception failure) { if (candidates.isEmpty()) throw failure; }
        }
        Object[] unusableResult = null; Throwable lastFailure = null;
        for (DexClassLoader candidate : candidates) {
            // Port and activity are pushed before each attempt because proxy handlers may run
            // before any spider call has synced them.
            syncPluginProxyPort(candidate, ProxyAddress.port); syncPluginActivity(candidate, MainActivity.activeActivity);
            // A usable result returns at once. The first non-null unusable result is kept as the
            // answer if no candidate does better.
            try { Object[] result = invokeProxyOnLoader(candidate, params); if (isUsableProxyResult(result)) return result; if (unusableResult == null && result != null) unusableResult = result; }
            catch (Throwable failure) { lastFailure = failure; }
        }
        if (unusableResult != null) return unusableResult;
        // Only the failure from the last failing candidate is attached as the cause.
        if (lastFailure != null) throw new IOException("来源代理执行失败", lastFailure);
        return null;
    }
    private String call(String name, Call call) throws Exception { return call(name, call, true); }
    /**
     * Everything runs under pluginLock, after syncing activities into every plugin loader. A null
     * or blank result is an error, and unless requireJsonObject is false the text must parse as a
     * JSON object. Every failure, parse errors included, becomes an EngineException and writes a
     * name_failed diagnostic.
     */
    private String call(String name, Call call, boolean requireJsonObject) throws Exception {
        synchronized (pluginLock) { try {
            syncAllPluginActivities(MainActivity.activeActivity);
            String result = call.run(); if (result == null || result.trim().isEmpty()) throw new IOException("插件返回空结果");
            if (requireJsonObject) new JSONObject(result); diagnostic(name+"_ok", site.api, null); return result;
        } catch (Throwable error) { Throwable cause = unwrap(error); diagnostic(name+"_failed", site.api, cause);
            throw new EngineException("扩展来源请求失败："+cause.getClass().getSimpleName()+"。请检查来源或稍后重试。", cause);
        } }
    }
    /**
     * Only config and netdisk sites are warmed. The flag is set before the call, so a failing
     * homeContent is not tried again. Callers already hold pluginLock.
     */
    private void ensureConfigHomeWarmed() {
        if (homeWarmed || !SourceController.isConfigOrNetdiskSite(site)) return;
        // Config and netdisk spiders keep their state inside the plugin instance; load home once first.
        homeWarmed = true;
        try { spider.homeContent(true); } catch (Throwable ignored) { }
    }

    /**
     * Follows wrapper spiders through instance fields that hold another Spider, searching the
     * subclass before its superclasses and stopping at Spider, for at most four hops. For example,
     * a cycle A→B→A goes A, B, A, B, A over four hops and returns A.
     */
    static Spider unwrapSpiderDelegate(Spider value) {
        if (value == null) return null; Spider current = value;
        for (int depth = 0; depth < 4; depth++) {
            Spider next = null;
            for (Class<?> type = current.getClass(); type != null && type != Object.class && type != Spider.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    try { field.setAccessible(true); Object child = field.get(current); if (child instanceof Spider && child != current) { next = (Spider) child; break; } }
                    catch (Throwable ignored) {}
                }
                if (next != null) break;
            }
            if (next == null) return current; current = next;
        }
        return current;
    }

    /**
     * homeWarmed is set only when call() returns, so a failed home still leaves the warm-up for
     * action calls.
     */
    @Override public String home() throws Exception { String result = call("home", () -> spider.homeContent(true)); homeWarmed = true; return result; }
    @Override public String homeVideos() throws Exception { return call("recommendations", () -> {
        // An empty recommendation result becomes an empty list so that the JSON-object check in
        // call() passes.
        String result = spider.homeVideoContent();
        return result == null || result.trim().isEmpty() ? "{\"list\":[]}" : result;
    }); }
    /**
     * requireJsonObject is false here, so any non-blank text from liveContent is accepted.
     */
    @Override public String liveContent(String url) throws Exception { return call("live", () -> spider.liveContent(url), false); }
    @Override public String category(String id, int page) throws Exception { return category(id, page, Collections.emptyMap()); }
    /**
     * The filters are copied into a fresh HashMap before the lambda, so the plugin gets its own
     * mutable map. The page is passed as its decimal string, with the filter flag set to true.
     */
    @Override public String category(String id, int page, Map<String, String> extend) throws Exception { HashMap<String,String> copy = new HashMap<>(extend); return call("category", () -> spider.categoryContent(id, ""+page,true,copy)); }
    @Override public String detail(String id) throws Exception { return call("detail", () -> {
            try { return spider.detailContent(Collections.singletonList(id)); }
            catch (Throwable detailError) {
                Throwable cause = unwrap(detailError);
                // Config/netdisk spiders may fail JSON parsing on such an id; fall back to action(),
                // treating an empty action result as an empty list.
                if (SourceController.isConfigOrNetdiskSite(site) && cause.getClass().getSimpleName().contains("JsonSyntax")) {
                    String actionResult = spider.action(id);
                    return actionResult == null || actionResult.trim().isEmpty() ? "{\"list\":[]}" : actionResult;
                }
                // Other failures are rethrown: Exceptions as they are, and any other Throwable
                // wrapped in a RuntimeException.
                if (detailError instanceof Exception) throw (Exception) detailError;
                throw new RuntimeException(detailError);
            }
        }); }
    @Override public String search(String keyword, int page) throws Exception { return call("search", () -> {
            // Pages after the first use only the paged overload: a non-blank result wins, then any
            // failure is rethrown, then an empty list is returned.
            if (page > 1) {
                String result; Throwable failure;
                try { result = spider.searchContent(keyword, false, String.valueOf(page)); failure = null; } catch (Throwable error) { result = null; failure = unwrap(error); }
                if (result != null && !result.trim().isEmpty()) return result;
                if (failure != null) { if (failure instanceof Exception) throw (Exception) failure; throw new IOException(failure); }
                return "{\"list\":[]}";
            }
            String result; Throwable firstFailure;
            // Page 1 tries three overloads in turn and stops at the first non-blank result,
            // remembering only the first failure. For example, "" from the first, an exception X
            // from the paged call and "" from quick search ends by rethrowing X.
            try { result = spider.searchContent(keyword, false); firstFailure = null; } catch (Throwable error) { result = null; firstFailure = unwrap(error); }
            if (result == null || result.trim().isEmpty()) {
                // Try the paged overload with page "1".
                try { result = spider.searchContent(keyword, false, "1"); } catch (Throwable error) { if (firstFailure == null) firstFailure = unwrap(error); }
            }
            if (result == null || result.trim().isEmpty()) {
                // Finally try the quick-search variant.
                try { result = spider.searchContent(keyword, true); } catch (Throwable error) { if (firstFailure == null) firstFailure = unwrap(error); }
            }
            if (result == null || result.trim().isEmpty()) {
                // An empty list is returned only when every attempt came back blank without
                // throwing.
                if (firstFailure != null) { if (firstFailure instanceof Exception) throw (Exception) firstFailure; throw new IOException(firstFailure); }
                return "{\"list\":[]}";
            }
            return result;
        }); }
    @Override public String player(String flag, String id) throws Exception { return call("player", () -> {
            String result = null; Throwable failure = null;
            // At most two attempts. A blank result also leads to the second attempt, but the 150
            // ms pause follows only a thrown failure. An interrupt during the pause restores the
            // flag and stops retrying.
            for (int attempt = 0; attempt < 2; attempt++) {
                try { result = spider.playerContent(flag, id, Collections.emptyList()); if (result != null && !result.trim().isEmpty()) break; }
                catch (Throwable error) {
                    // Retry once after a short pause when the first call fails.
                    failure = unwrap(error);
                    if (attempt == 0) { try { Thread.sleep(150L); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); break; } }
                }
            }
            if (result != null) {
                String trimmed = result.trim();
                if (!trimmed.isEmpty()) {
                    // A JSON object is returned trimmed. A bare HTTP address, media address or
                    // magnet link is wrapped as {"url": text, "parse": 0} so callers always get an
                    // object.
                    if (trimmed.startsWith("{")) return trimmed;
                    if (Cms.isHttp(trimmed) || Cms.isMedia(trimmed) || trimmed.startsWith("magnet:?")) return new JSONObject().put("url", trimmed).put("parse", 0).toString();
                }
            }
            // A playable identifier is stronger than a null response from the optional player callback.
            String directPlayable = id == null ? "" : id.trim();
            if (!directPlayable.isEmpty() && (Cms.isMedia(directPlayable) || directPlayable.startsWith("magnet:?"))) return new JSONObject().put("url", directPlayable).put("parse", 0).toString();
            // Without a playable id, the last plugin failure is rethrown; without any failure, an
            // object with an empty url is returned.
            if (failure != null) { if (failure instanceof Exception) throw (Exception) failure; throw new IOException(failure); }
            return new JSONObject().put("url", "").put("parse", 0).toString();
        }); }

    @Override
    public String action(String payload) throws Exception {
        // Runs under the lock directly rather than through call(), so any result is accepted, with
        // no JSON or non-blank check and no diagnostic. A null result becomes "".
        synchronized (pluginLock) {
            try {
                syncAllPluginActivities(MainActivity.activeActivity);
                ensureConfigHomeWarmed();
                String result = spider.action(payload);
                return result == null ? "" : result;
            } catch (Throwable error) { throw new EngineException("来源交互失败："+unwrap(error).getClass().getSimpleName(), unwrap(error)); }
        }
    }

    @Override
    public boolean supportsCustomAction() {
        try {
            // Known api substrings decide first: three force true and two force false, checked in
            // that order.
            String name = site == null || site.api == null ? "" : site.api.toLowerCase(Locale.ROOT);
            if (name.contains("mydrive") || name.contains("wexokconfig") || name.contains("amns")) return true;
            if (name.contains("panconfig") || name.contains("wexconfig")) return false;
            Spider target = unwrapSpiderDelegate(spider);
            if (target == null) return false;
            // getMethod finds the public action(String) through inheritance. Its declaring class
            // shows whether anything below Spider overrides it.
            Method action = target.getClass().getMethod("action", String.class);
            Class<?> owner = action.getDeclaringClass();
            if (owner == Spider.class) return false;
            // Only an action declared by a class whose name ends in BaseSpiderGuard needs the
            // deeper lookup; any other override counts as support.
            if (!owner.getName().endsWith("BaseSpiderGuard")) return true;
            // Guard wrappers hide the original spider's action override. Resolve the original class
            // by dropping the "Guard" suffix and check whether it overrides action(); if it cannot be
            // found, report support.
            String originalName = target.getClass().getName();
            // Removes the five-character "Guard" suffix; for example, a target class named
            // DemoGuard leads to a lookup of Demo in every related loader.
            if (originalName.endsWith("Guard")) originalName = originalName.substring(0, originalName.length() - 5);
            for (ClassLoader loader : collectPluginLoaders(target.getClass().getClassLoader(), spider)) {
                try {
                    Class<?> original = Class.forName(originalName, false, loader);
                    if (original == target.getClass()) continue;
                    Class<?> originalAction = original.getMethod("action", String.class).getDeclaringClass();
                    // The first different class that can be loaded decides. Its action counts as
                    // custom unless it is declared in Spider or in a class named Spider.
                    return originalAction != Spider.class && !originalAction.getName().endsWith(".Spider");
                } catch (Throwable ignored) { }
            }
            return true;
        } catch (Throwable ignored) { return false; }
    }

    @Override
    public String detailAction(String remark) throws Exception {
        // Use detailContent() for the item; action(remark) is the fallback.
        synchronized (pluginLock) { try {
            syncAllPluginActivities(MainActivity.activeActivity);
            ensureConfigHomeWarmed();
            String result = spider.detailContent(Collections.singletonList(remark));
            diagnostic("detail_action_ok", site.api, null); return result == null ? "" : result;
        } catch (Throwable detailFailure) { try {
            String actionResult = spider.action(remark); diagnostic("detail_action_fallback_ok", site.api, null);
            return actionResult == null ? "" : actionResult;
        } catch (Throwable actionFailure) { Throwable failure = unwrap(detailFailure); diagnostic("detail_action_failed", site.api, failure);
            throw new EngineException("来源交互失败："+failure.getClass().getSimpleName(), failure); } } }
    }
    /**
     * Always true for this engine.
     */
    @Override public boolean requiresExternalRuntime() { return true; }
    /**
     * destroy runs under pluginLock so it cannot overlap a request in progress. The shared loader
     * stays cached in LOADERS.
     */
    @Override public void close() { synchronized (pluginLock) { try { spider.destroy(); } catch (Throwable error) { AppLog.w("CspEngine","destroy failed: "+site.api, error); } } }
    /**
     * Peels nested InvocationTargetException layers and stops at a wrapper whose cause is null,
     * returning that wrapper.
     */
    static Throwable unwrap(Throwable error) { while (error instanceof InvocationTargetException && ((InvocationTargetException) error).getCause() != null) error = ((InvocationTargetException) error).getCause(); return error; }
    /**
     * Streams the file through the digest in 8 KiB blocks and prints each byte as two lowercase
     * hex digits. SHA-256 gives 64 characters and MD5 gives 32, the forms that obtain and
     * verifyCachedArtifact compare against.
     */
    static String digest(File file, String algorithm) throws Exception { MessageDigest digest = MessageDigest.getInstance(algorithm); try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[8192]; for (int size; (size=input.read(buffer))!=-1;) digest.update(buffer, 0, size); } StringBuilder hex = new StringBuilder(); for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return hex.toString(); }

    /**
     * One monitor per selection key, so concurrent obtains of the same declaration take turns
     * while different declarations run in parallel. putIfAbsent makes sure racing threads share
     * the same object.
     */
    private static final ConcurrentHashMap<String, Object> ARTIFACT_LOCKS = new ConcurrentHashMap<>();
    /**
     * Keyed by SHA-256. A hit lets an unchanged file skip rehashing on later obtains.
     */
    private static final ConcurrentHashMap<String, VerifiedArtifact> VERIFIED_CACHE = new ConcurrentHashMap<>();

    /**
     * Snapshot of a verified file's path, length and modification time with its digests. matches
     * compares these cheaply instead of hashing again.
     */
    private static final class VerifiedArtifact {
        final String path; final long length, lastModified; final String sha256, md5;
        VerifiedArtifact(File file, String sha, String md) { path=file.getAbsolutePath(); length=file.length(); lastModified=file.lastModified(); sha256=sha; md5=md; }
        /**
         * An empty expected MD5 accepts any stored value. A non-empty one must equal the stored
         * MD5, which is "" when the file was verified without one, so that case falls back to a
         * full check.
         */
        boolean matches(File file, String expectedSha, String expectedMd5) {
            return file.exists() && path.equals(file.getAbsolutePath()) && length==file.length() && lastModified==file.lastModified() &&
                    sha256.equals(expectedSha) && (expectedMd5.isEmpty() || expectedMd5.equals(md5));
        }
    }

    /**
     * Returns false for a missing file or a digest mismatch. Otherwise it records a fresh snapshot
     * so the next check of the unchanged file costs no hashing.
     */
    static boolean verifyCachedArtifact(File file, String sha256, String md5) throws Exception {
        if (!file.exists()) return false;
        VerifiedArtifact known = VERIFIED_CACHE.get(sha256);
        if (known != null && known.matches(file, sha256, md5)) return true;
        String actualSha = digest(file, "SHA-256"); if (!sha256.equals(actualSha)) return false;
        // MD5 is computed only when the declaration pins one.
        String actualMd5 = md5.isEmpty() ? "" : digest(file, "MD5");
        if (!md5.isEmpty() && !md5.equals(actualMd5)) return false;
        VERIFIED_CACHE.put(sha256, new VerifiedArtifact(file, actualSha, actualMd5)); return true;
    }

    /**
     * Resolves a spider declaration (URL with an optional ";md5;" suffix) to a verified local JAR,
     * downloading and caching it by SHA-256 when needed.
     */
    static File obtain(Context context, String declaration) throws Exception {
        // Blank declarations fail at once. The declaration is split once on ";md5;", ignoring
        // case, into the artifact address and an optional pinned MD5.
        if (declaration == null || declaration.trim().isEmpty()) throw new IOException("配置没有声明 spider 插件");
        String[] parts = declaration.split("(?i);md5;", 2);
        // A pinned MD5 must be exactly 32 hex digits; it is lower-cased for comparison with digest
        // output.
        String artifactUrl = parts[0]; if (parts.length==2 && !parts[1].matches("[0-9a-fA-F]{32}")) throw new IOException("插件 MD5 声明无效");
        String expectedMd5 = parts.length==2 ? parts[1].toLowerCase(Locale.ROOT) : "";
        // Local file: declarations are used in place and never copied into the cache. They must
        // resolve canonically inside the app's files directory and contain classes.dex, and they
        // must match a pinned MD5 if one is given.
        if (artifactUrl.startsWith("file:")) {
            File file = new File(URI.create(artifactUrl)); String files = context.getFilesDir().getCanonicalPath()+File.separator;
            if (!file.exists() || !file.getCanonicalPath().startsWith(files)) throw new IOException("本地 spider 插件不存在或不在受保护目录内");
            if (!expectedMd5.isEmpty() && !expectedMd5.equals(digest(file, "MD5"))) throw new IOException("插件 MD5 与配置不一致，已拒绝加载");
            try (ZipFile zip = new ZipFile(file)) { if (zip.getEntry("classes.dex") == null) throw new IOException("本地插件不含 classes.dex"); }
            return file;
        }
        // Anything other than file: must be an HTTP or HTTPS address.
        if (!Cms.isHttp(artifactUrl)) throw new IOException("spider 需要 HTTP(S) 插件地址");
        // The only_allow_https_plugins preference, off by default, blocks plain HTTP here and on
        // every redirect below.
        boolean enforceHttps = context.getSharedPreferences("movie", Context.MODE_PRIVATE).getBoolean("only_allow_https_plugins", false);
        boolean isPlainHttp = artifactUrl.toLowerCase(Locale.ROOT).startsWith("http://");
        // Credentials embedded in the URL are kept out of logged messages.
        String loggedUrl = artifactUrl.replaceFirst("(?i)^(https?://)[^/?#]*@", "$1");
        if (enforceHttps && isPlainHttp) {
            throw new IOException("安全策略已阻止加载明文 HTTP 插件，请使用 HTTPS 链接或在设置中关闭「仅允许 HTTPS 插件」: " + loggedUrl);
        }
        // Plain HTTP without a pinned MD5 is still allowed but logged and shown to the user as a
        // toast; the toast is posted to the main looper because obtain may run on a background
        // thread.
        if (isPlainHttp && expectedMd5.isEmpty()) {
            AppLog.w("CspEngine", "安全警告：正在从明文 HTTP 地址加载未校验 MD5 的 Spider 插件: " + loggedUrl);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Toast.makeText(context, "安全提示：正在从明文 HTTP 地址加载未校验的插件 (" + artifactUrl + ")", Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {
                }
            });
        }
        File cacheDir = new File(context.getFilesDir(), "csp"); if (!cacheDir.exists() && !cacheDir.mkdirs()) throw new IOException("插件目录不可用");
        // The key is the SHA-256 hex of the whole declaration, MD5 suffix included, so the same
        // address pinned to different MD5 values keeps separate selection files.
        String selectionKey = hex(declaration.getBytes("UTF-8"));
        Object lock = ARTIFACT_LOCKS.get(selectionKey); if (lock==null) { Object fresh=new Object(); lock=ARTIFACT_LOCKS.putIfAbsent(selectionKey, fresh); if(lock==null)lock=fresh; }
        synchronized (lock) {
            File selection = new File(cacheDir, "selection-" + selectionKey + ".txt");
            // The selection file records which cached JAR this declaration last resolved to. Only
            // a 64-character lowercase hex digest whose JAR still verifies is returned; anything
            // else falls through to a fresh download.
            if (selection.exists()) { String sha; try (InputStream in = new FileInputStream(selection)) { sha = Cms.read(in, 128).trim(); }
                if (sha.matches("[0-9a-f]{64}")) { File cached = new File(cacheDir, sha+".jar"); if (verifyCachedArtifact(cached, sha, expectedMd5)) return cached; }
            }
            // The download is written to a temporary file in the cache directory, so the final
            // rename stays within one directory and filesystem.
            File temporary = File.createTempFile("incoming-", ".tmp", cacheDir);
            try {
                URL url = new URL(Cms.normalizeHttp(artifactUrl)); String auth = null;
                // User info becomes a Basic Authorization header. Plus signs are escaped first so
                // that decoding keeps them literal, and the URL is rebuilt without the user info.
                if (url.getUserInfo() != null) { auth = Cms.basicAuthorization(URLDecoder.decode(url.getUserInfo().replace("+", "%2B"), "UTF-8")); url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile()); }
                boolean forceDirect = false; boolean downloaded = false;
                // Up to five requests; a single fallback from the proxy to a direct connection is not counted.
                for (int redirect = 0; redirect < 5 && !downloaded; redirect++) {
                    checkRequest();
                    boolean canProxy = !forceDirect && ProxyAddress.hasActiveHttpProxy(url);
                    HttpURLConnection connection = ProxyAddress.openHttpConnection(url, forceDirect);
                    // Automatic redirects are off so that every hop is checked below before it is
                    // followed.
                    connection.setConnectTimeout(12000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", "okhttp/3.15"); if (auth != null) connection.setRequestProperty("Authorization", auth);
                    try {
                        // Attaching the connection to the current RequestScope lets a cancelled
                        // request reach it; detach and disconnect always run in the finally block.
                        RequestScope.attach(connection);
                        int status; try { status = connection.getResponseCode(); }
                        catch (ConnectException | SocketTimeoutException direct) { if (!canProxy) throw direct; forceDirect = true; redirect--; continue; }
                        // ProxyAddress decides which statuses from the proxy justify a single
                        // direct retry.
                        boolean directRetry = canProxy && ProxyAddress.shouldRetryDirectAfterStatus(status);
                        if (directRetry) { forceDirect = true; redirect--; continue; }
                        if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER ||
                                status == 307 || status == 308) { String location = connection.getHeaderField("Location"); if (location == null) throw new IOException("插件重定向无地址"); URL next = new URL(url, location); if (!Cms.isHttp(next.toString())) throw new IOException("插件重定向协议不受支持"); if (enforceHttps && next.getProtocol().equalsIgnoreCase("http")) throw new IOException("安全策略已阻止插件重定向至明文 HTTP 地址: " + next); if (next.getUserInfo() != null) throw new IOException("插件重定向不能注入登录凭据"); if (!Cms.sameOrigin(url.toString(), next.toString())) auth = null; url = next; continue; }
                        // Any other non-2xx status fails the download with that status in the
                        // message.
                        if (status < 200 || status >= 300) throw new IOException("插件下载失败 HTTP " + status);
                        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temporary)) {
                            byte[] buffer = new byte[8192]; int total = 0;
                            // The download is capped at 64 MiB (67,108,864 bytes), and
                            // cancellation is checked after every block read.
                            for (;;) { int size = input.read(buffer); if (size == -1) break; checkRequest(); total += size; if (total > 64*1024*1024) throw new IOException("插件超过 64 MB 限制"); output.write(buffer, 0, size); }
                        }
                        downloaded = true;
                    } finally {
                        RequestScope.detach(connection);
                        connection.disconnect();
                    }
                }
                // Reached when all five counted requests were redirects.
                if (!downloaded) throw new IOException("插件重定向次数过多");
                String downloadedMd5 = expectedMd5.isEmpty() ? "" : digest(temporary, "MD5");
                // The MD5 and classes.dex checks run on the temporary file, so a rejected download
                // never takes the place of a cached JAR.
                if (!expectedMd5.isEmpty() && !expectedMd5.equals(downloadedMd5)) throw new IOException("插件 MD5 与配置不一致，已拒绝加载");
                try (ZipFile zip = new ZipFile(temporary)) { if (zip.getEntry("classes.dex") == null) throw new IOException("插件不含 classes.dex"); }
                // The cache file name is the content's SHA-256, so identical JARs from different
                // declarations share one file.
                String sha = digest(temporary, "SHA-256"); File target = new File(cacheDir, sha+".jar");
                // An existing file with the same name is verified instead of overwritten; the new
                // download is then discarded in the finally block.
                if (target.exists()) { if (!verifyCachedArtifact(target, sha, expectedMd5)) throw new IOException("缓存插件摘要不一致"); }
                else if (!temporary.renameTo(target)) throw new IOException("无法保存插件");
                // The JAR is made read-only and recorded as verified, so the next obtain can
                // return it without hashing it again.
                target.setReadOnly(); VERIFIED_CACHE.put(sha, new VerifiedArtifact(target, sha, downloadedMd5));
                // The selection file is written only after the JAR is in place, so it never points
                // at a digest whose file was not saved.
                try (OutputStream mapping = new FileOutputStream(selection)) { mapping.write(sha.getBytes("UTF-8")); }
                return target;
            } finally { temporary.delete(); }
        }
    }

    /**
     * Inside a RequestScope the scope decides whether to abort; outside one, an interrupted thread
     * gets an InterruptedIOException.
     */
    private static void checkRequest() throws IOException {
        RequestScope scope = RequestScope.current();
        if (scope != null) scope.check();
        else if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }
    /**
     * Hashes the input with SHA-256 and returns that digest as 64 lowercase hex characters, never
     * the input itself, so any declaration becomes a fixed-length string usable in a file name.
     */
    static String hex(byte[] bytes) throws Exception { byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes); StringBuilder out = new StringBuilder(); for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return out.toString(); }
    /** Engine failure carrying a user-facing message. */
    public static final class EngineException extends Exception { EngineException(String message, Throwable cause) { super(message, cause); } }

    /**
     * 64 MiB, that is 67,108,864 bytes.
     */
    static final int MAX_PLUGIN_BYTES = 64 * 1024 * 1024;

    /** Writes the latest engine state and up to eight stack frames to csp-diagnostic.json. */
    void diagnostic(String state, String api, Throwable throwable) {
        // Only failures are written to the app log; successes go only to the diagnostic file.
        if (throwable != null) AppLog.w("CspEngine", state+":"+api, throwable);
        // elapsed_ms holds SystemClock.elapsedRealtime at write time, in milliseconds since boot,
        // not the time the operation took.
        try { JSONObject value=new JSONObject(); value.put("state", state); value.put("class", api); value.put("error_type", throwable==null ? JSONObject.NULL : throwable.getClass().getName()); value.put("elapsed_ms", SystemClock.elapsedRealtime());
            if (throwable != null) { JSONArray frames=new JSONArray(); StackTraceElement[] stack=throwable.getStackTrace(); for (int i=0; i<Math.min(8, stack.length); i++) frames.put(stack[i].getClassName()+"."+stack[i].getMethodName()); value.put("frames", frames); }
            // The file is overwritten on each call, so it keeps only the latest state. Any failure
            // while building or writing it is ignored.
            try (OutputStream output = app.openFileOutput("csp-diagnostic.json", Context.MODE_PRIVATE)) { output.write(value.toString(2).getBytes("UTF-8")); } } catch (Exception ignored) { }
    }
}
