/*
 * Runs the whole app inside one Activity. onCreate sets up the preferences, a main-thread Handler,
 * the worker, artwork and phonetic executors, the poster cache, the form factor and the density.
 * It then loads the saved config and opens the home screen. Navigation is a stack of Screen
 * entries whose render Runnables rebuild the view tree; focus tags and scroll offsets are captured
 * before a push and restored on return. Background work captures the generation counter, which
 * preparePage bumps on every page build, and drops its UI-thread result once the counter has moved
 * on. Controller classes receive this activity and read and write its package-private fields
 * directly.
 */
package com.galnelix.marcomovie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnelix.emby.EmbyLibrary;
import com.galnelix.glass.GlassworkSurface;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's only Activity. Screens receive it and read or write its fields directly: settings,
 * the UI handler and executors, the navigation stack, the active config and all player state. It
 * also owns the small widget factories the pages build with.
 */
public final class MainActivity extends Activity {
    /** Request codes of the document pickers this activity starts itself. */
    static final int PICK_CONFIG = 41, PICK_SUBTITLE = 42, PICK_DANMAKU = 43;

    /**
     * Set in onCreate and onResume. onDestroy clears it only while it still points at this
     * instance, so a recreated activity's reference is not wiped by the old instance's later
     * destroy.
     */
    static MainActivity activeActivity;

    SharedPreferences prefs;
    Handler ui;
    ExecutorService worker, artwork, phoneticWork;
    /**
     * Counted down exactly once, in the finally block of the index-building task, so anything
     * waiting on it is released even when the index failed to load.
     */
    CountDownLatch phoneticReady;
    final List<Future<?>> artworkRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Futures of page-level loads from submitPage; cancelPageRequests interrupts and forgets them
     * when a page is torn down or the activity is destroyed.
     */
    final List<Future<?>> pageRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Screens left by a pushing open(); back navigation pops from here, and saveConfig and the
     * triple Home press clear it.
     */
    final ArrayDeque<Screen> back = new ArrayDeque<>();
    Screen current;
    /**
     * generation is the ticket that async callbacks compare against before touching the UI;
     * preparePage increments it. closeEngines increments engineEpoch.
     */
    int generation, engineEpoch, formFactor;
    boolean privateMode, switchingPrivacy, reduced, foreground;
    Cms.Config config;
    /**
     * Kept non-null: every assignment maps a null origin to "".
     */
    String configOrigin = "";
    ConfigStore configStore;

    FrameLayout root;
    LinearLayout body;
    ScrollView scroll;
    View autoFocus;
    HomeDock homeDock;
    HomeAmbient homeAmbient;
    /**
     * Per-site home data; dropped whenever a new config becomes active, because the cached
     * snapshots belong to the old sites.
     */
    final Map<String, HomeScreen.Snapshot> homeData = new HashMap<>();
    /**
     * Sized in bytes, because sizeOf returns each bitmap's byte count; eviction is
     * least-recently-used.
     */
    LruCache<String, Bitmap> images;
    /**
     * Zero until the first layout of the current root; windowWidth and windowHeight then fall back
     * to the decor view or display metrics.
     */
    int usableWidth, usableHeight;

    MoviePlayer player;
    PlaybackControls playbackControls;
    PlayerChrome playerChrome;
    FrameLayout playbackLayer, playerOverlay;
    PlaybackLoading playbackLoading;
    View playbackLoadingFocus;
    TextView playStatus, playClock;
    String seekStatus;
    Runnable seekPulse, hideControls, hideLockButton;
    final Runnable tuneLiveNumber = () -> LiveController.commitLiveNumber(this);
    /**
     * A single instance, so learnTitles can remove the pending post with removeCallbacks and
     * restart the delay.
     */
    final Runnable learnPendingTitles = this::learnQueuedTitles;
    boolean prepared, playing, miniMode, controlsVisible, playerLocked, changingMiniEpisode;
    int resumeAt, playbackResolveSerial;
    long lastBookmarkSave;
    WatchHistory.Entry playingBookmark;
    Cms.Line activeLine;
    Cms.Episode activeEpisode;
    SeekGesture seekGesture;
    TouchPlayerGesture touchPlayerGesture;
    TvMarkerHost markerHost;
    MiniDetails miniDetails;
    MagnetStream magnetStream;
    WebResolver webResolver;
    EmbyLibrary.Reporter embyReporter;
    LiveSession liveSession;
    CastService castService;

    AppDialog appDialog;
    Dialog accountDialog;
    PhoneConfigDialog phoneConfig;
    UpdateScreen updateScreen;
    StartupIntro startupIntro;
    GlobalSearchScreen searchScreen;
    PhoneticSearchIndex phonetic;
    /**
     * Filled by learnTitles and drained by learnQueuedTitles, which copies and clears it before
     * handing the copy to the phonetic thread, so that thread never touches this list.
     */
    final List<String> pendingTitles = new ArrayList<>();

    private final HomeKeyTracker homeKeys = new HomeKeyTracker();
    private LocalProxy localProxy;
    /** The private space keeps its watch history in memory only. */
    private volatile String privateHistory = "[]";
    /**
     * Public history lives in prefs under "watch_history"; the raw text and the corrupted flag are
     * written in one editor, so they are applied together.
     */
    private final WatchHistory.Persistence publicHistoryStore = new WatchHistory.Persistence() {
        @Override public String readRaw() { return prefs.getString("watch_history", "[]"); }
        @Override public void writeState(String raw, boolean corrupted) {
            prefs.edit().putString("watch_history", raw).putBoolean(WatchHistory.CORRUPTED_PREF, corrupted).apply();
        }
        @Override public boolean readCorruptedPref() { return prefs.getBoolean(WatchHistory.CORRUPTED_PREF, false); }
    };
    /**
     * Private history survives only as long as this object. Reads come from the volatile field,
     * and a null write resets it to an empty JSON array.
     */
    private final WatchHistory.Persistence privateHistoryStore = new WatchHistory.Persistence() {
        @Override public String readRaw() { return privateHistory; }
        @Override public void writeState(String raw, boolean corrupted) { privateHistory = raw == null ? "[]" : raw; }
        @Override public boolean readCorruptedPref() { return false; }
    };

    /** One back-stack entry: the page builder plus the UI state saved for it. */
    static final class Screen {
        /**
         * Rebuilds the whole page; open, refresh and renderReturn run it, and it normally calls
         * renderPage, which increments generation.
         */
        final Runnable render;
        /**
         * Tag of the view that had focus, stored by capture only when the tag is a String; restore
         * finds the view again by this tag.
         */
        String focus;
        boolean player, home, redirect;
        EpisodeSelection selection = new EpisodeSelection();
        int episodeFocus;
        String episodeFocusLine;
        /**
         * When set, renderReturn first asks these to resume their kept view tree, and falls back
         * to a full render only if both decline.
         */
        HomeScreen retainedHome;
        MobileShell mobileHome;
        HomeScreen.State homeState;
        String homeReturnFocus;
        /**
         * Vertical scroll offset stored by capture; restore reapplies it only when it is above
         * zero.
         */
        int scroll;

        Screen(Runnable render) { this.render = render; }
    }

    /** Delivers an asynchronous result on the UI thread. */
    interface Done<T> {
        /**
         * Always invoked through ui.post, after the generation and isFinishing checks of the
         * caller.
         */
        void accept(T value);
    }

    // ───────────────────────── start-up ─────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so that helpers which need the live activity can already reach
        // it during start-up.
        activeActivity = this;
        prefs = getSharedPreferences("movie", MODE_PRIVATE);
        // Every background result in this class is posted through this Handler, so views are only
        // touched on the main thread.
        ui = new Handler(Looper.getMainLooper());
        // Unbounded cached pool for page loads, imports and source actions; daemon threads, so
        // they never keep the process from exiting.
        worker = Executors.newCachedThreadPool(daemon("movie-worker"));
        // Three fixed threads and an unbounded queue: artwork submissions are queued rather than
        // rejected. allowCoreThreadTimeOut lets all three threads exit after 30 idle seconds.
        ThreadPoolExecutor art = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), daemon("movie-artwork"));
        art.allowCoreThreadTimeOut(true);
        artwork = art;
        // A single thread runs tasks in order, so title-learning tasks queued later run only after
        // the index build has set phonetic.
        phoneticWork = Executors.newSingleThreadExecutor(daemon("movie-phonetic"));
        phoneticReady = new CountDownLatch(1);
        // A quarter of the heap budget for posters, counted in bytes.
        int cacheBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        // The cache gets maxMemory/8 bytes, but never less than 4 MiB. A 256 MiB heap gives 32
        // MiB; a 24 MiB heap gives 3 MiB, which is raised to 4 MiB. The min with Integer.MAX_VALUE
        // keeps the long-to-int cast from overflowing.
        images = new LruCache<String, Bitmap>(Math.max(4 * 1024 * 1024, cacheBytes)) {
            @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
        };
        seekGesture = new SeekGesture();
        // The static flag survives recreate(), which is how PrivacySpace switches spaces.
        privateMode = PrivacySpace.active;
        switchingPrivacy = false;
        reduced = prefs.getBoolean("reduced", false);
        PackageManager packages = getPackageManager();
        Configuration configuration = getResources().getConfiguration();
        // Must come before applyUiScale, because the density it sets depends on the form factor.
        // It combines leanback support, a touchscreen and the smallest width in dp.
        formFactor = TvLayoutPolicy.formFactor(
                packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
                packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
                configuration.smallestScreenWidthDp);
        // Runs before any dp() call or view construction, so every size in the page builders uses
        // the overridden density.
        applyUiScale();
        // The private space keeps its config in a separate subdirectory, so the two spaces never
        // overwrite each other's config.json.
        configStore = new ConfigStore(privateMode ? new File(getFilesDir(), "private-space") : getFilesDir());
        // Needs configStore from the line above. When nothing can be read, config stays null and
        // home shows the import prompt.
        loadSavedConfig();
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF101013));
        if (isTvDevice()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // Phones start with normal, non-immersive bars; only the player switches to immersive.
            applyMobileSystemBars(false);
        }
        UiCompat.enableLegacyTls12();
        // Returns at once; the index is built on phoneticWork, and phoneticReady opens when that
        // build ends.
        buildPhoneticIndex();
        // Not pushed: at start-up there is no current screen, and the back stack stays empty.
        open(new Screen(this::home), false);
        StartupIntro.show(this);
        CloudSyncDialog.pullOnStartup(this);
        UpdateManager updates = UpdateManager.get(this);
        // The update page offers the 正式版 (stable) channel; the manager starts on "preview".
        if (!"stable".equals(updates.channel())) updates.setChannel("stable");
        // Refreshes the update page when it is open. The toast is shown only in the foreground,
        // and only when consumeNotice reports a notice not yet shown.
        updates.listen(() -> {
            if (updateScreen != null) updateScreen.refresh();
            if (foreground && !isFinishing() && updates.consumeNotice())
                toast("发现新版本，可在设置的软件更新中查看");
        });
        updates.automatic();
        // The LAN cast receiver belongs to the TV side; CastScreen starts it on demand as well.
        if (isTvDevice()) syncCastService();
        // Uses the application context, since this cleanup may still run after the activity is
        // gone.
        worker.execute(() -> MagnetStream.cleanStaleSessions(getApplicationContext()));
    }

    /**
     * All threads from one factory share the same name. Daemon status means they never block
     * process exit.
     */
    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Overrides the display density with the one derived from the form factor and ui_scale_percent. */
    private void applyUiScale() {
        // dpi comes from the window's pixel size, ui_scale_percent (default 100) and the form
        // factor. An unchanged value returns early. Otherwise density is set to dpi/160, and
        // scaledDensity also applies fontScale: for example, dpi 320 gives density 2.0, and with a
        // fontScale of 1.15 scaledDensity becomes 2.3.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        int dpi = TvLayoutPolicy.deviceDensityDpi(metrics.widthPixels, metrics.heightPixels,
                prefs.getInt("ui_scale_percent", 100), formFactor);
        if (dpi == metrics.densityDpi) return;
        configuration.densityDpi = dpi;
        metrics.densityDpi = dpi;
        metrics.density = dpi / 160f;
        metrics.scaledDensity = metrics.density * configuration.fontScale;
        getResources().updateConfiguration(configuration, metrics);
    }

    /** Reads config.json of the current space; the public space keeps its origin in prefs. */
    private void loadSavedConfig() {
        // Without a saved file the method returns at once and leaves config null.
        File file = new File(configStore.directory, "config.json");
        if (!file.isFile()) return;
        try (InputStream input = new FileInputStream(file)) {
            // readBytes throws once the file passes 16 MiB, and the catch below then only logs the
            // failure.
            String raw = new String(readBytes(input, 16 * 1024 * 1024), StandardCharsets.UTF_8);
            // The private space has no stored origin, so its config is parsed with an empty one.
            String origin = privateMode ? "" : prefs.getString("origin", "");
            Cms.Config parsed = Cms.parseConfig(raw, origin);
            // Saved edits are applied to the parsed copy before it becomes the active config, so
            // no page ever sees the unedited version.
            SourcePicker.applyEdits(this, parsed, origin);
            config = parsed;
            configOrigin = origin == null ? "" : origin;
            SourcePreferences.restoreDefault(this);
        } catch (Exception e) {
            AppLog.w("MainActivity", "saved config could not be read", e);
        }
    }

    /**
     * In private mode the field gets index.newSession(false) instead of the shared index itself.
     * On failure phonetic stays null, and later learning tasks skip their work.
     */
    private void buildPhoneticIndex() {
        phoneticWork.execute(() -> {
            try (InputStream readings = getAssets().open("search/pinyin-characters.tsv");
                 InputStream words = getAssets().open("search/pinyin-words.tsv")) {
                PhoneticSearchIndex index = new PhoneticSearchIndex(readings, words);
                phonetic = privateMode ? index.newSession(false) : index;
            } catch (Exception e) {
                AppLog.w("MainActivity", "phonetic index unavailable", e);
            } finally {
                phoneticReady.countDown();
            }
        });
    }

    // ───────────────────────── lifecycle ─────────────────────────

    @Override
    protected void onResume() {
        // onResume and onPause are the only writers of foreground; the update listener reads it
        // before showing a toast.
        super.onResume();
        foreground = true;
        activeActivity = this;
        CspEngine.syncAllPluginActivities(this);
    }

    @Override
    protected void onPause() {
        // foreground is cleared first so that no update toast appears while paused. History is
        // saved before the player is paused, and any exception from pausing is swallowed so that
        // super.onPause is always reached.
        foreground = false;
        savePlaybackHistory(true);
        if (player != null && prepared && playing) {
            try {
                player.pause();
                playing = false;
                if (playerChrome != null) playerChrome.update();
            } catch (Exception ignored) { }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The cloud push runs only when the activity is really finishing, not when it is destroyed
        // to be recreated.
        if (isFinishing()) CloudSyncDialog.pushOnExit(this);
        CloudSyncDialog.cancel(this);
        PrivacySpace.cancelPrompt(this);
        if (phoneConfig != null) phoneConfig.close();
        stopCastService();
        // Page loads are cancelled before the streams, the player and the engines they may use are
        // shut down.
        cancelPageRequests();
        stopWeb();
        stopMagnet();
        releasePlayer();
        closeEngines();
        // Removes every pending post, including debounced learning and results already queued, so
        // none of them runs against a destroyed activity.
        ui.removeCallbacksAndMessages(null);
        // shutdown lets queued phonetic tasks finish but accepts no new ones.
        phoneticWork.shutdown();
        if (activeActivity == this) activeActivity = null;
        super.onDestroy();
    }

    /** Rotation keeps this activity (see the manifest), but the system resets the density, so it is applied again. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyUiScale();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ImageLoader.trimMemory(this, level);
    }

    // ───────────────────────── navigation ─────────────────────────

    void open(Screen screen, boolean push) {
        // With push false the current screen is simply replaced and cannot be returned to. capture
        // runs before the push so that the stacked entry keeps its focus and scroll.
        if (push && current != null) {
            capture();
            back.push(current);
        }
        current = screen;
        screen.render.run();
    }

    /** Rebuilds a screen that is current again; a retained home tree is reattached when still usable. */
    void renderReturn(Screen screen) {
        // resume() returning true means the kept view tree was reattached, so no rebuild is
        // needed.
        if (screen.retainedHome != null && screen.retainedHome.resume()) return;
        if (screen.mobileHome != null && screen.mobileHome.resume()) return;
        screen.render.run();
    }

    /** Puts focus and scroll back where the screen last had them. */
    void restore(Screen screen) {
        // Focus moves only to a view that is both shown and focusable. The scroll is posted until
        // after layout, and it is skipped if the scroll view has been replaced in the meantime.
        if (screen == null || root == null) return;
        View target = screen.focus == null ? null : root.findViewWithTag(screen.focus);
        if (target != null && target.isShown() && target.isFocusable()) target.requestFocus();
        ScrollView view = scroll;
        int y = screen.scroll;
        if (view != null && y > 0) view.post(() -> { if (scroll == view) view.scrollTo(0, y); });
    }

    /**
     * render may itself navigate away. restore then runs only when the same screen is still
     * current, so the new page's focus is not disturbed.
     */
    void refresh() {
        if (current == null) return;
        capture();
        Screen screen = current;
        screen.render.run();
        if (current == screen) restore(screen);
    }

    void capture() {
        if (current == null) return;
        View focused = getCurrentFocus();
        if (focused != null && focused.getTag() instanceof String) current.focus = (String) focused.getTag();
        if (scroll != null) current.scroll = scroll.getScrollY();
    }

    /**
     * On TV, with no usable site, a welcome page is built with an import button that gets focus,
     * and the import dialog opens straight away on top of it.
     */
    void home() {
        if (!isTvDevice()) {
            MobileShell.show(this);
            return;
        }
        Cms.Site site = selectedSite();
        if (site == null) {
            renderPage("Marco Movie", "WELCOME");
            paragraph("还没有可用的影视配置。请导入你自己合法获取的配置地址、本地包或直播源。");
            addButton(body, button("导入配置", "primary", this::importDialog));
            View primary = root.findViewWithTag("primary");
            if (primary != null) primary.requestFocus();
            importDialog();
            return;
        }
        new HomeScreen(this, site).show();
    }

    /** The saved site when it is still available, else the first available one, which is then saved. */
    private Cms.Site selectedSite() {
        // If the saved key names a site that is missing or unavailable, the first available site
        // is returned and saved. For example, a saved "a" that is unavailable, followed by an
        // available "b", returns "b" and stores "b".
        if (config == null) return null;
        String selected = prefs.getString("selected_site", "");
        for (Cms.Site site : config.sites) if (site.key.equals(selected) && available(site)) return site;
        for (Cms.Site site : config.sites) {
            if (available(site)) {
                prefs.edit().putString("selected_site", site.key).apply();
                return site;
            }
        }
        return null;
    }

    void settings() { new SettingsScreen(this).show(); }

    void minePage() { new TvMineScreen(this).show(); }

    void historyPage() { CatalogScreen.historyPage(this); }

    void castScreen() { new CastScreen(this).show(); }

    void liveSources() { LiveController.liveSources(this); }

    /**
     * Without a config there is nothing to choose from, so the import dialog opens instead.
     */
    void chooseSources() {
        if (config == null) { importDialog(); return; }
        SourcePreferences.choose(this);
    }

    void chooseOrImport() {
        if (config == null || config.sites.isEmpty()) importDialog();
        else SourcePicker.showSavedConfigs(this);
    }

    void importDialog() {
        // Closes any earlier dialog first, so at most one PhoneConfigDialog is open and
        // referenced.
        if (phoneConfig != null) phoneConfig.close();
        phoneConfig = new PhoneConfigDialog(this);
        phoneConfig.show();
    }

    void addressImportDialog() {
        // Prefilled with the saved origin only in the public space.
        AddressInput input = new AddressInput(this, "https://…/config.json", privateMode ? "" : prefs.getString("origin", ""));
        new AppDialog.Builder(this).setTitle("遥控输入配置地址").setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("导入", (dialog, which) -> MobileShell.importTextOrUrl(this, input.value()))
                .show();
    }

    void globalSearchDialog() { openSearch(""); }

    /**
     * On TV the pushed screen creates a new GlobalSearchScreen on every render and records it, so
     * that back navigation and preparePage can close it.
     */
    void openSearch(String q) {
        if (!isTvDevice()) {
            MobileShell.openSearchTab(this, q);
            return;
        }
        open(new Screen(() -> {
            GlobalSearchScreen screen = new GlobalSearchScreen(this, q);
            screen.show();
            searchScreen = screen;
        }), true);
    }

    void crossSearch(String q) { openSearch(q); }

    @Override
    public void onBackPressed() {
        // Checked in order, and each step that handles back returns. The search screen is closed
        // without returning, so the same press goes on to the checks below.
        if (appDialog != null && appDialog.isShowing()) { appDialog.dismiss(); return; }
        if (markerHost != null) { markerHost.cancel(); return; }
        if (searchScreen != null) { searchScreen.close(); searchScreen = null; }
        // On the phone home, the settings sub-navigation gets the first chance to consume back.
        if (!isTvDevice() && current != null && current.home && MobileIosSettings.navigateBack(this)) return;
        if (current != null && current.player) {
            if (PlaybackController.isPlayerLocked(this)) { PlaybackController.revealLockedHint(this); return; }
            // On TV, back on a playing video first shrinks it under the title's details
            // (MiniDetails); its "‹ 退出播放" comes back here and leaves. While loading, back leaves.
            if (isTvDevice() && !miniMode && prepared && playbackControls != null && !isLive()) { PlaybackController.minimizePlayback(this); return; }
            // leavePlayback returns to the stacked screen.
            if (!back.isEmpty()) { leavePlayback(); return; }
            // leavePlayback falls back to this method when the stack is empty, so home is opened
            // here directly.
            open(new Screen(this::home), false);
            return;
        }
        // On phones a non-first home tab goes back to the first tab before back is allowed to
        // leave home.
        if (!isTvDevice() && current != null && current.home && current.mobileHome != null && MobileShell.activeTab != 0) {
            current.mobileHome.switchTab(0);
            return;
        }
        // The popped screen becomes current without another capture, and is resumed or
        // re-rendered, then focus and scroll are restored.
        if (!back.isEmpty()) {
            current = back.pop();
            renderReturn(current);
            restore(current);
            return;
        }
        // Reached only when nothing else handled back; the default action then finishes the
        // activity.
        super.onBackPressed();
    }

    // ───────────────────────── keys ─────────────────────────

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key handlers are asked in priority order, and the first one that returns true consumes
        // the event.
        if (markerHost != null && markerHost.key(event)) return true;
        if (LiveController.liveKey(this, event)) return true;
        if (PlaybackController.dispatchPlaybackKey(this, event)) return true;
        if (homeDock != null && homeDock.key(event)) return true;
        if (current != null && current.retainedHome != null && HomeScreen.navigationKey(this, event)) return true;
        // homeKeys counts Home key releases, using the event time and the repeat count.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME && event.getAction() == KeyEvent.ACTION_UP
                && homeKeys.up(event.getEventTime(), event.getRepeatCount())) {
            // Three Home releases within a second bring the app back to its home screen.
            back.clear();
            open(new Screen(this::home), false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // ───────────────────────── results ─────────────────────────

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The install result is handled before the OK check, so it runs whatever result code comes
        // back.
        if (request == UpdateScreen.INSTALL) { UpdateScreen.result(this); return; }
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Codes 44 to 46 belong to SettingsScreen's own pickers and are passed through with the
        // picked URI.
        if (request == 44 || request == 45 || request == 46) SettingsScreen.result(this, request, uri);
        else if (request == PICK_CONFIG) importConfigFile(uri);
        else if (request == PICK_SUBTITLE) addSubtitle(uri);
        else if (request == PICK_DANMAKU) loadDanmaku(uri);
    }

    void pickConfig() { pick(PICK_CONFIG, "*/*"); }

    void pickSubtitle() { pick(PICK_SUBTITLE, "*/*"); }

    void pickDanmaku() { pick(PICK_DANMAKU, "*/*"); }

    /**
     * ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks for a document that can be streamed. If no
     * picker can handle it, the exception from starting the activity becomes a notice.
     */
    private void pick(int request, String type) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type);
            startActivityForResult(intent, request);
        } catch (Exception e) {
            notice("这台设备没有文件选择器，请安装文件管理器后再导入本地文件。");
        }
    }

    /** A zip becomes a local source package; any other file is config text, or a live playlist. */
    private void importConfigFile(Uri uri) {
        // Reading happens on the worker with a 28 MiB cap. Files whose first two bytes are 'P' 'K'
        // (the zip signature) become local packages; everything else is decoded as UTF-8 text.
        worker.execute(() -> {
            try {
                byte[] bytes;
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("无法打开文件");
                    bytes = readBytes(input, 28 * 1024 * 1024);
                }
                if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') {
                    LocalSourcePackage localPackage = LocalSourcePackage.open(getFilesDir(), bytes);
                    // The package is opened on the worker, but it is applied on the UI thread,
                    // where a save failure becomes a toast.
                    ui.post(() -> {
                        try { SourceController.applyLocalPackage(this, localPackage); }
                        catch (Exception failure) { toast("保存配置失败：" + message(failure)); }
                    });
                    return;
                }
                // Any other file is imported as pasted text: a config, or else a live playlist.
                String text = new String(bytes, StandardCharsets.UTF_8);
                ui.post(() -> MobileShell.importTextOrUrl(this, text));
            } catch (Exception e) {
                ui.post(() -> toast("配置读取失败：" + message(e)));
            }
        });
    }

    /**
     * Needs a running player. The display name from the provider replaces the default label when
     * the query returns one, and a failing query keeps the default.
     */
    private void addSubtitle(Uri uri) {
        if (player == null) { toast("请等待视频开始播放"); return; }
        String name = "外挂字幕";
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
        } catch (Exception ignored) { }
        try {
            player.addExternalSubtitle(uri, name, getContentResolver().getType(uri));
            toast("已加载字幕：" + name);
        } catch (Exception e) {
            toast("字幕加载失败：" + message(e));
        }
    }

    private void loadDanmaku(Uri uri) {
        // If the user leaves the page while the file is being read, the ticket check drops the
        // result.
        int ticket = generation;
        worker.execute(() -> {
            try {
                String text;
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("无法打开文件");
                    text = new String(readBytes(input, 16 * 1024 * 1024), StandardCharsets.UTF_8);
                }
                ui.post(() -> {
                    if (ticket != generation || playbackControls == null) return;
                    playbackControls.danmaku.enabled(true);
                    playbackControls.danmaku.loadText(text, new DanmakuView.Listener() {
                        @Override public void loaded(int count) { toast("已加载 " + count + " 条弹幕"); }
                        @Override public void error(String message) { toast(message); }
                    });
                });
            } catch (Exception e) {
                ui.post(() -> toast("弹幕读取失败：" + message(e)));
            }
        });
    }

    /**
     * The size check runs before each write, so input equal to the limit is accepted and one byte
     * more throws. With a 16 MiB limit, exactly 16 MiB passes and 16 MiB plus one byte fails.
     */
    private static byte[] readBytes(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limit) throw new IOException("文件过大");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    // ───────────────────────── config and sources ─────────────────────────

    SourceEngine engine(Cms.Site site) throws Exception { return SourceController.engine(this, site); }

    boolean available(Cms.Site site) { return SourceController.available(this, config, site); }

    String message(Throwable t) { return SourceController.message(t); }

    /**
     * An open proxy is reused only for the identical config object; an equal but different
     * instance gets a new proxy.
     */
    void ensureProxy(Cms.Config c) throws Exception {
        if (localProxy != null && !localProxy.closed && localProxy.config == c) return;
        if (localProxy != null) localProxy.close();
        // Cleared before construction, so a throwing constructor leaves no reference to the closed
        // proxy.
        localProxy = null;
        localProxy = new LocalProxy(getApplication(), c);
    }

    /**
     * Bumping engineEpoch and invalidating the search context tells holders of old engines that
     * those engines are gone.
     */
    void closeEngines() {
        SourceController.closeEngines();
        if (localProxy != null) {
            localProxy.close();
            localProxy = null;
        }
        CspEngine.resetActiveProxy();
        engineEpoch++;
        GlobalSearchScreen.invalidateContext(this);
    }

    /** Makes a parsed config the active one, stores it for the current space and reopens home. */
    void saveConfig(Cms.Config c, String origin) throws Exception {
        // The config is written to disk first, so a failing write throws before any in-memory
        // state changes.
        String source = origin == null ? "" : origin;
        SourcePicker.applyEdits(this, c, source);
        configStore.writeSequenced(c.raw, new ConfigStore.PointerSnapshot(source, null,
                new SourceController.SavedState(c, source)));
        if (!privateMode) {
            // The saved-sources list is a convenience; the active config is already on disk.
            try { new ConfigLibrary(configStore.directory).remember(c.raw, source, SourceController.configName(c), ""); }
            catch (Exception e) { AppLog.w("MainActivity", "config not added to the library", e); }
            CloudSyncDialog.onSubscriptionSaved(this, source, c.raw);
        }
        // The switch then happens in this order: the old engines close, the new config becomes
        // active, cached home data is dropped and selected_site is removed. Removing it makes
        // selectedSite fall back to the first available site of the new config.
        closeEngines();
        config = c;
        configOrigin = source;
        homeData.clear();
        SharedPreferences.Editor editor = prefs.edit().remove("selected_site");
        if (!privateMode) editor.putString("origin", source);
        editor.apply();
        SourcePreferences.restoreDefault(this);
        // The back stack is cleared because its screens refer to sites of the previous config.
        back.clear();
        MobileShell.activeTab = 0;
        open(new Screen(this::home), false);
    }

    /** Runs a site-declared interactive action and shows what it reports. */
    void sourceAction(Cms.Site site, String action) {
        // The result text is trimmed. JSON output is reduced to "msg", falling back to "message",
        // so {"msg":"ok"} shows "ok". An empty result shows nothing, and a result for a page the
        // user has left is dropped. Errors are shown even after the page has changed.
        int ticket = generation;
        toast("正在打开…");
        worker.execute(() -> {
            try {
                String result = engine(site).action(action);
                String text = result == null ? "" : result.trim();
                if (text.startsWith("{")) {
                    JSONObject object = new JSONObject(text);
                    text = object.optString("msg", object.optString("message", ""));
                }
                String shown = text;
                ui.post(() -> { if (ticket == generation && !isFinishing() && !shown.isEmpty()) toast(shown); });
            } catch (Exception e) {
                ui.post(() -> { if (!isFinishing()) notice(message(e)); });
            }
        });
    }

    void openListing(Cms.Site site, Cms.Video video) {
        if (redirectListing(site, video)) return;
        open(new Screen(() -> detail(site, video)), true);
    }

    /** Folder, action and multi-search items open what they point at instead of a detail page. */
    boolean redirectListing(Cms.Site site, Cms.Video video) {
        // The first line's name is the only label checked, and it is null when the video has no
        // lines.
        String lineLabel = video.lines == null || video.lines.isEmpty() ? null : video.lines.get(0).name;
        if (!ListingRoute.isRedirect(video.tag, video.action, lineLabel)) return false;
        // A folder opens as a catalog page starting at page 1, and is marked as a redirect screen.
        if ("folder".equalsIgnoreCase(video.tag)) {
            Screen screen = new Screen(() -> CatalogScreen.videos(this, site, video.id, video.title, 1, null));
            screen.redirect = true;
            open(screen, true);
        } else if (lineLabel != null && lineLabel.startsWith("msearch:")) {
            crossSearch(video.title);
        } else {
            // Falls back to the video id when no action string is set.
            sourceAction(site, video.action != null && !video.action.isEmpty() ? video.action : video.id);
        }
        return true;
    }

    void detail(Cms.Site site, Cms.Video video) { detail(site, video, null); }

    void detail(Cms.Site site, Cms.Video video, Cms.Video x) {
        if (isTvDevice()) DetailScreen.show(this, site, video, x);
        else MobileDetailScreen.show(this, site, video, x);
    }

    void loadDetail(Cms.Site site, String id, Done<Cms.Video> done) {
        // A cached detail skips the engine. Otherwise DETAIL_FLIGHT lets concurrent loads of the
        // same key share one fetch, and the result is cached afterwards. An empty listing becomes
        // an error notice, which, like success, is dropped if the ticket is stale.
        int ticket = generation;
        submitPage(() -> {
            try {
                // A detail prefetched while its card had focus is reused; concurrent loads share one request.
                String key = SourceController.detailKey(site, id);
                String raw = SourceController.DETAILS.get(key);
                if (raw == null) {
                    SourceEngine source = engine(site);
                    raw = SourceController.DETAIL_FLIGHT.get(key, () -> source.detail(id));
                    SourceController.DETAILS.put(key, raw);
                }
                Cms.Listing listing = Cms.listing(raw);
                if (listing.videos.isEmpty()) throw new IOException("来源没有返回这部影片的详情");
                Cms.Video video = listing.videos.get(0);
                ui.post(() -> { if (ticket == generation && !isFinishing()) done.accept(video); });
            } catch (Exception e) {
                ui.post(() -> { if (ticket == generation && !isFinishing()) notice("详情读取失败：" + message(e)); });
            }
        });
    }

    <T> void load(String label, Callable<T> work, Done<T> done) {
        // Shows a loading label on the current page. The page is captured so that the label is
        // removed from the page it was added to, not from whatever body is current later.
        TextView status = text(label, 15, 0xffa1a1aa);
        status.setTag("page-loading");
        body.addView(status);
        LinearLayout page = body;
        int ticket = generation;
        submitPage(() -> {
            try {
                T value = work.call();
                ui.post(() -> {
                    if (ticket != generation || isFinishing()) return;
                    page.removeView(status);
                    done.accept(value);
                });
            } catch (Exception e) {
                // On failure the label stays and shows the error, instead of being removed.
                ui.post(() -> { if (ticket == generation && !isFinishing()) status.setText("读取失败：" + message(e)); });
            }
        });
    }

    /**
     * Finished futures are pruned on each submit so the list does not grow. The explicit lock is
     * needed because removeIf and iteration on a synchronized list are not atomic on their own.
     */
    void submitPage(Runnable r) {
        synchronized (pageRequests) {
            pageRequests.removeIf(Future::isDone);
            pageRequests.add(RequestScope.submit(worker, r));
        }
    }

    void cancelPageRequests() {
        synchronized (pageRequests) {
            // cancel(true) also interrupts tasks that are already running.
            for (Future<?> request : pageRequests) request.cancel(true);
            pageRequests.clear();
        }
    }

    void cancelArtwork() { ImageLoader.cancel(this); }

    /**
     * A debounce: each call pushes the post back by 1500 ms. Three calls spaced half a second
     * apart therefore lead to one learning pass 1.5 s after the last call. Nothing is learned in
     * private mode.
     */
    void learnTitles(List<Cms.Video> videos) {
        if (videos == null || privateMode) return;
        for (Cms.Video video : videos) if (video != null && video.title != null) pendingTitles.add(video.title);
        ui.removeCallbacks(learnPendingTitles);
        ui.postDelayed(learnPendingTitles, 1500);
    }

    private void learnQueuedTitles() {
        if (pendingTitles.isEmpty()) return;
        List<String> titles = new ArrayList<>(pendingTitles);
        pendingTitles.clear();
        phoneticWork.execute(() -> {
            PhoneticSearchIndex index = phonetic;
            if (index != null) index.learnPrepared(index.prepareTitles(titles));
        });
    }

    // ───────────────────────── history ─────────────────────────

    List<WatchHistory.Entry> watchHistory() {
        // In the public space, raw text that cannot be read is handed to a callback that stores it
        // under the given pref name and sets the corrupted flag. The private space passes no
        // callback.
        WatchHistory.Persistence store = historyPersistence();
        return WatchHistory.read(store.readRaw(), privateMode ? null : (name, raw) ->
                prefs.edit().putString(name, raw).putBoolean(WatchHistory.CORRUPTED_PREF, true).apply());
    }

    WatchHistory.Persistence historyPersistence() { return privateMode ? privateHistoryStore : publicHistoryStore; }

    String historyLabel(WatchHistory.Entry e) { return CatalogScreen.historyLabel(e); }

    void resumeHistory(WatchHistory.Entry e) { CatalogScreen.resumeHistory(this, e); }

    // The store runs "done" on its own thread; callers refresh views, so it is handed to the UI thread.
    void clearWatchHistory(Runnable done) { WatchHistory.enqueueClear(historyPersistence(), () -> ui.post(done)); }

    /**
     * The completion is posted to the UI thread, as for clearing.
     */
    void removeWatchHistory(String key, Runnable done) { WatchHistory.enqueueRemove(historyPersistence(), key, () -> ui.post(done)); }

    void savePlaybackHistory(boolean b) { PlaybackController.savePlaybackHistory(this, b); }

    void playBookmark(Cms.Site site, Cms.Video video, WatchHistory.Entry e) { CatalogScreen.playBookmark(this, site, video, e); }

    // ───────────────────────── playback forwards ─────────────────────────

    void resolvePlayer(Cms.Site site, Cms.Video video, Cms.Line line, Cms.Episode ep) {
        PlaybackController.resolvePlayer(this, site, video, line, ep);
    }

    void playerPage(Cms.Site site, Cms.Video video, Cms.Episode ep) { PlaybackController.playerPage(this, site, video, ep); }

    void openPlayer(Cms.Site site, Cms.Video video, Cms.Episode ep) { PlaybackController.openPlayer(this, site, video, ep); }

    void changeEpisode(Cms.Site site, Cms.Video video, Cms.Line line, Cms.Episode ep, int keep) {
        PlaybackController.changeEpisode(this, site, video, line, ep, keep);
    }

    void renderEpisodes(Cms.Site site, Cms.Video video, int line, int page, LinearLayout wrap) {
        DetailScreen.renderEpisodes(this, site, video, line, page, wrap, null);
    }

    void playLive(LiveCatalog.Source s, LiveCatalog.Channel c, LiveCatalog.Stream st) { LiveController.playLive(this, s, c, st); }

    void liveStep(int d) { LiveController.liveStep(this, d); }

    void chooseLiveChannel() { LiveController.chooseLiveChannel(this); }

    void chooseLiveStream() { LiveController.chooseLiveStream(this); }

    void clearLiveNumber() { LiveController.clearLiveNumber(this); }

    void togglePlayback() { PlaybackController.togglePlayback(this); }

    void showControls(boolean b) { PlaybackController.showControls(this, b); }

    void scheduleHide() { PlaybackController.scheduleHide(this); }

    void finishSeek(boolean b) { PlaybackController.finishSeek(this, b); }

    void expandPlayback() { PlaybackController.expandPlayback(this); }

    void leavePlayback() { PlaybackController.leavePlayback(this); }

    void releasePlayer() { PlaybackController.releasePlayer(this); }

    void clearPlaybackLoading() { PlaybackController.clearPlaybackLoading(this); }

    void stopWeb() { PlaybackController.stopWeb(this); }

    void stopMagnet() { PlaybackController.stopMagnet(this); }

    /** Phone player: switches between sensor landscape (immersive) and portrait. */
    void togglePlayerOrientation() {
        // The current window shape decides the request. A wide window asks for portrait with
        // normal bars; a tall one asks for sensor landscape with immersive bars.
        if (isTvDevice()) return;
        boolean landscape = windowWidth() > windowHeight();
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        applyMobileSystemBars(!landscape);
    }

    boolean isLive() { return LiveController.isLive(this); }

    /**
     * A cast session is marked by a player screen whose site key is "cast".
     */
    boolean isCast() {
        return current != null && current.player && playbackControls != null
                && playbackControls.site != null && "cast".equals(playbackControls.site.key);
    }

    // ───────────────────────── cast receiver ─────────────────────────

    private final Runnable castStatus = () -> {
        // Refreshes only when the cast screen is showing, which is recognised by its body tag, and
        // never while a player is on screen.
        if (current != null && !current.player && body != null && "cast-screen".equals(body.getTag())) refresh();
    };

    /**
     * The receiver is stopped in private mode or when cast_enabled is off (default on). A receiver
     * that is already running is kept. If startup throws, the field stays null and the failure is
     * logged.
     */
    void syncCastService() {
        if (privateMode || !prefs.getBoolean("cast_enabled", true)) {
            stopCastService();
            return;
        }
        if (castService != null && !castService.closed) return;
        try {
            castService = CastService.startForActivity(this, castStatus);
        } catch (Exception e) {
            castService = null;
            AppLog.w("MainActivity", "cast service not started", e);
        }
    }

    void restartCastService() {
        stopCastService();
        syncCastService();
    }

    void stopCastService() {
        if (castService != null) castService.close();
        castService = null;
    }

    // ───────────────────────── window and layout ─────────────────────────

    boolean isTvDevice() { return formFactor == TvLayoutPolicy.FORM_TV; }

    /**
     * Pixels are divided by density; for example, 1080 px at density 3.0 gives 360 dp.
     */
    private float windowWidthDp() { return windowWidth() / getResources().getDisplayMetrics().density; }

    private float windowHeightDp() { return windowHeight() / getResources().getDisplayMetrics().density; }

    boolean isPortrait() {
        // TV layouts are always treated as landscape.
        if (isTvDevice()) return false;
        return TvLayoutPolicy.isPortrait(Math.round(windowWidthDp()), Math.round(windowHeightDp()));
    }

    /**
     * Mode 1 is the default, so TV uses the left dock unless the setting changes it. The top dock
     * needs both no left dock and tv_dock_position 1.
     */
    boolean useLeftDock() { return isTvDevice() && prefs.getInt("tv_navigation_mode", 1) == 1; }

    boolean useBottomDock() {
        return TvLayoutPolicy.useBottomDock(Math.round(windowWidthDp()), Math.round(windowHeightDp()), formFactor);
    }

    boolean useTopDock() { return isTvDevice() && !useLeftDock() && prefs.getInt("tv_dock_position", 0) == 1; }

    /**
     * The measured root size is preferred. Before the first layout the decor view is used, and
     * while the decor view is still zero-sized the display metrics are used.
     */
    int windowWidth() {
        if (usableWidth > 0) return usableWidth;
        View decor = getWindow().getDecorView();
        return decor.getWidth() > 0 ? decor.getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int windowHeight() {
        if (usableHeight > 0) return usableHeight;
        View decor = getWindow().getDecorView();
        return decor.getHeight() > 0 ? decor.getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Before the window has insets, a 24 dp guess is used for the status bar; the navigation bar
     * guess is 0.
     */
    int statusBarHeight() {
        if (isTvDevice()) return 0;
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        return insets != null ? insets.getStableInsetTop() : dp(24);
    }

    int navigationBarHeight() {
        if (isTvDevice()) return 0;
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        return insets != null ? insets.getStableInsetBottom() : 0;
    }

    /** Phone: immersive for the player, otherwise content drawn behind transparent bars. */
    void applyMobileSystemBars(boolean b) {
        // The layout flags always let content draw behind the bars; the immersive flags hide them
        // only for the player.
        if (isTvDevice()) return;
        View decor = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (b) flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(flags);
        UiCompat.setWindowBarColors(getWindow(), Color.TRANSPARENT, b ? Color.BLACK : Color.TRANSPARENT);
    }

    /**
     * Layouts of an old root are ignored through the root == f check, and zero sizes are ignored,
     * so a stale or collapsed view never overwrites the usable size.
     */
    void watchRootLayout(FrameLayout f) {
        f.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left, height = bottom - top;
            if (width > 0 && height > 0 && root == f) {
                usableWidth = width;
                usableHeight = height;
            }
        });
    }

    /**
     * TvScrollView uses its own motion; other scroll views jump when reduced motion is on and
     * animate otherwise.
     */
    void smoothHomeScroll(int y) {
        if (scroll instanceof TvScrollView) ((TvScrollView) scroll).moveTo(y);
        else if (scroll != null) {
            if (reduced) scroll.scrollTo(0, y);
            else scroll.smoothScrollTo(0, y);
        }
    }

    /** Tears down what belongs to the page being replaced; a retained home tree keeps its dock. */
    void preparePage(boolean retained) {
        // Everything tied to the outgoing page stops before generation is incremented, so any
        // result still in flight sees a stale ticket and is dropped.
        clearPlaybackLoading();
        cancelArtwork();
        cancelPageRequests();
        if (searchScreen != null) { searchScreen.close(); searchScreen = null; }
        stopWeb();
        stopMagnet();
        releasePlayer();
        generation++;
        applyMobileSystemBars(false);
        updateScreen = null;
        autoFocus = null;
        // A retained home tree reuses its dock and ambient backdrop, so only a full rebuild drops
        // them.
        if (!retained) {
            homeDock = null;
            homeAmbient = null;
        }
    }

    void renderPage(String title, String subtitle) { buildPage(title, subtitle, true, false); }

    /** true: the home page (scrolling body, ambient backdrop, dock); false: a bare body the page scrolls itself. */
    void renderPage(String title, String subtitle, boolean x) { buildPage(title, subtitle, x, x); }

    /**
     * Called with home true, the page gets the ambient backdrop only when no wallpaper is enabled
     * and home_ambient is on. Otherwise it gets the plain atmosphere view.
     */
    private void buildPage(String title, String subtitle, boolean scrolling, boolean home) {
        preparePage(false);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101013);
        boolean ambient = home && !prefs.getBoolean("wallpaper_enabled", false) && prefs.getBoolean("home_ambient", true);
        if (ambient) {
            homeAmbient = new HomeAmbient(this);
            homeAmbient.setStrength(prefs.getInt("tv_ambient_percent", 100) / 100f);
            root.addView(homeAmbient, new FrameLayout.LayoutParams(-1, -1));
        } else {
            root.addView(ImageLoader.createAtmosphere(this), new FrameLayout.LayoutParams(-1, -1));
        }
        body = vertical();
        body.setClipChildren(false);
        body.setClipToPadding(false);
        // TV uses fixed margins. Phones add the system bar insets, since content is drawn behind
        // transparent bars.
        if (isTvDevice()) body.setPadding(dp(48), dp(30), dp(48), dp(36));
        else body.setPadding(dp(18), statusBarHeight() + dp(14), dp(18), navigationBarHeight() + dp(24));
        // A scrolling page wraps the body in a ScrollView that fills the viewport. A bare page
        // sets scroll to null, which makes capture and restore skip the offset.
        if (scrolling) {
            scroll = isTvDevice() ? new TvScrollView(this) : new ScrollView(this);
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setClipChildren(false);
            scroll.setClipToPadding(false);
            scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
            root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        } else {
            scroll = null;
            root.addView(body, new FrameLayout.LayoutParams(-1, -1));
        }
        if (title != null && !title.isEmpty()) {
            TextView heading = text(title, isTvDevice() ? 30 : 24, 0xfff5f5f7);
            heading.setTypeface(null, android.graphics.Typeface.BOLD);
            heading.setTag("page-title");
            body.addView(heading);
            if (subtitle != null && !subtitle.isEmpty()) {
                TextView caption = text(subtitle, 12, 0xff8e8e96);
                caption.setLetterSpacing(0.16f);
                caption.setTag("page-subtitle");
                body.addView(caption);
            }
            gap(body, 18);
        }
        // The layout watcher is attached to the new root right after it becomes the content view.
        setContentView(root);
        watchRootLayout(root);
        // The dock is created last, after the page is in the window, since it belongs to the
        // finished home tree.
        if (home) homeDock = new HomeDock(this);
    }

    // ───────────────────────── widget factories ─────────────────────────

    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * The size is in sp, so it follows the user's font scale through scaledDensity.
     */
    TextView text(String s, float size, int color) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        return view;
    }

    Button button(String label, String tag, Runnable action) {
        return styledButton(label, tag, action, 0xff2c2c33, 0xfff5f5f7, 15, 44);
    }

    Button navButton(String label, String tag, Runnable action) {
        return styledButton(label, tag, action, 0xff1d1d22, 0xffd4d4d8, 14, 40);
    }

    /**
     * The focus listener restyles the button on every focus change. The key listener returns
     * false, so keys still reach normal handling. A null action makes the button a no-op, and
     * press feedback is added on touch devices only.
     */
    private Button styledButton(String label, String tag, Runnable action, int normal, int idleText, float size, int height) {
        Button button = new Button(this);
        button.setText(label);
        button.setTag(tag);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        button.setTextColor(idleText);
        button.setStateListAnimator(null);
        button.setFocusable(true);
        button.setMinHeight(dp(height));
        button.setMinimumHeight(dp(height));
        button.setPadding(dp(18), dp(8), dp(18), dp(8));
        FocusMotion.style(this, button, false, normal, 0xfff5f5f7, 14, idleText, 0xff101013, false, 1.03f);
        button.setOnFocusChangeListener((view, focused) ->
                FocusMotion.style(this, button, focused, normal, 0xfff5f5f7, 14, idleText, 0xff101013, false, 1.03f));
        button.setOnKeyListener((view, keyCode, event) -> {
            FocusMotion.key(this, view, keyCode, event);
            return false;
        });
        button.setOnClickListener(view -> { if (action != null) action.run(); });
        if (!isTvDevice()) pressFeedback(button);
        return button;
    }

    /**
     * The 10 dp right and bottom margins space out buttons placed one after another in a row or a
     * column.
     */
    void addButton(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(0, 0, dp(10), dp(10));
        parent.addView(button, params);
    }

    /**
     * Along a horizontal parent the gap is a width; along a vertical one it is a height. The other
     * dimension is 1 px.
     */
    void gap(LinearLayout parent, int dp) {
        boolean across = parent.getOrientation() == LinearLayout.HORIZONTAL;
        parent.addView(new View(this), across ? new LinearLayout.LayoutParams(dp(dp), 1)
                : new LinearLayout.LayoutParams(1, dp(dp)));
    }

    /**
     * Always added to the current body, so it must be called after renderPage has built one.
     */
    void paragraph(String s) {
        TextView view = text(s, 15, 0xffa1a1aa);
        view.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        body.addView(view, params);
    }

    GradientDrawable bg(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /** Frosted glass sampled from the page behind the view; opaque when transparency is reduced. */
    void glass(View v, float radius) {
        // Before a page root exists there is nothing to sample, so an opaque rounded fill is used
        // instead. The reduced_transparency pref is read through the supplier each time the
        // surface asks.
        if (root == null) {
            v.setBackground(bg(0xf01e1e22, radius));
            return;
        }
        GlassworkSurface.attach(v, root, dp(radius), () -> prefs.getBoolean("reduced_transparency", false));
    }

    /** Touch feedback: a styled view gets the FocusMotion press, any other view a short scale. */
    void pressFeedback(View v) {
        // Only down, up and cancel matter, and false is always returned, so clicks and focus
        // handling still happen. Views carrying the focus_motion tag get FocusMotion's press;
        // other views get a 90 ms scale to 0.96, skipped when motion is reduced.
        v.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_CANCEL) return false;
            boolean pressed = action == MotionEvent.ACTION_DOWN;
            if (view.getTag(R.id.focus_motion) != null) FocusMotion.press(this, view, pressed);
            else if (!reduced) view.animate().scaleX(pressed ? .96f : 1f).scaleY(pressed ? .96f : 1f).setDuration(90).start();
            return false;
        });
    }

    void poster(String url, ImageView target) { ImageLoader.poster(this, url, target, false); }

    void poster(String url, ImageView target, boolean highRes) { ImageLoader.poster(this, url, target, highRes); }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Skipped once the activity is finishing or destroyed, so late background errors show nothing.
     */
    void notice(String s) {
        if (isFinishing() || isDestroyed()) return;
        new AppDialog.Builder(this).setTitle("提示").setMessage(s).setPositiveButton("知道了", null).show();
    }

    /**
     * Formatting is done by PlaybackController.formatTime.
     */
    String time(int ms) { return PlaybackController.formatTime(ms); }
}
