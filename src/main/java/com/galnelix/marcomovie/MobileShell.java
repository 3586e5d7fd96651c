/*
 * Builds and drives the mobile home shell. Its parts are a full-window root with an ambient
 * background, a floating dock (or a side rail in wide landscape windows), and a content container
 * that switchTab clears and refills for the home, search, live, library and settings tabs. Static
 * fields hold what must outlive each rebuild: active tab, search session and hits, category and
 * filter choice, and scroll offsets. Instance fields hold the views of the current render.
 * Imports, page loads, searches and live catalogs run off the UI thread and post back, where
 * activity.generation, homeRequest and local version counters drop stale replies. render must run
 * before switchTab, and resume can later re-show the retained root instead of rebuilding.
 */
package com.galnelix.marcomovie;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.galnelix.catpaw.CatPawHost;
import com.galnelix.glass.GlassworkSurface;
import org.json.JSONObject;

/**
 * Each render or tab rebuild usually runs on a fresh instance made by show or openSearchTab, so
 * only the static fields carry over between instances. Anything that must survive a rebuild has to
 * live in a static field, not in an instance field.
 */
final class MobileShell {
    // 当前 Tab 下标，与 TAB_NAMES 对应（0 主页 / 1 搜索 / 2 直播 / 3 片库 / 4 设置）。
    static int activeTab = 0;
    /**
     * These are static, so the search session outlives each rebuild of the tab, and can then be
     * restored with its filter and scroll offsets.
     */
    // openSearchTab 带入的待搜索关键词。
    static String pendingSearchKeyword = "";
    // 搜索会话状态；由 clearSearchSession() 统一复位。
    static SearchCoordinator activeSearchCoordinator;
    /**
     * Keyword of the search last started by runSearch. On re-entry, renderSearchTab compares the
     * pending keyword with it to decide between restoring the cached hits and searching again.
     */
    static String cachedSearchKeyword = "";
    /**
     * May hold more than one line; updateStatus shows only the text before the first newline. When
     * empty on restore, it is replaced with a count of the retained hits.
     */
    static String cachedSearchStatus = "";
    /** 搜索结果的片源筛选。 */
    static String cachedSearchSiteFilter = "";
    /**
     * Final and shared across renders, so it is cleared and refilled, never replaced. The search
     * callback checks each new video against every entry by site key and video id, so a batch
     * costs a scan of the whole list.
     */
    static final List<CachedSearchHit> cachedSearchHits = new ArrayList<>();
    /** 搜索结果列表的滚动位置。 */
    static int cachedSearchScrollY = 0, cachedSiteFilterScrollX = 0;
    /**
     * Privacy mode the cached session was built in. renderSearchTab clears the whole session when
     * the activity's mode differs, so hits and keywords never carry between the normal and private
     * spaces.
     */
    static boolean cachedSearchPrivate = false;
    // 0 = 观看历史，1 = 我的收藏，2 = 我的下载
    static int mySubTab = 0;
    /**
     * 0 shows the legacy settings root. populateSettingsBody treats 1, 2 and 3 as their sections,
     * and any other non-zero value as the update/backup/diagnostics section.
     */
    static int settingsSubPage = 0;
    // Tab 展示名，以及底部悬浮坞上显示的 Tab 下标。
    private static final String[] TAB_NAMES = {"主页", "搜索", "直播", "片库", "设置"};
    /**
     * The dock shows every tab except search (index 1); search is reached through openSearchTab.
     * Tab numbers that get a dock cell, in dock order. Tab 1 (search) has none, so its slots in
     * the nav arrays stay null.
     */
    private static final int[] DOCK_TAB_INDICES = {0, 2, 3, 4};
    /**
     * Key of the site whose categories and filters are cached. When resolveActiveSite picks a site
     * with a different key, it resets selectedCategoryId, currentCategories, filterSchema,
     * selectedFilters and cachedCatScrollX. An empty selectedCategoryId means the home listing
     * shown by the "推荐" chip.
     */
    static String cachedCategorySiteKey = "", selectedCategoryId = "";
    /**
     * Replaced with a new list, not edited in place, by applyCategoryPage and resolveActiveSite. A
     * background load that copied the reference keeps a stable list.
     */
    static List<Cms.Category> currentCategories = new ArrayList<>();
    // 片库分类筛选：当前站的筛选 schema（JSON 原文）与用户已选项。
    static String filterSchema = "{}";
    /**
     * Insertion-ordered, so the filter count and the copy sent with each request keep the user's
     * order. fetchCategoryPage copies it before going to the background, so edits made during a
     * load do not reach that request.
     */
    static final Map<String, String> selectedFilters = new LinkedHashMap<>();
    // 片库分类条的横向滚动位置。
    static int cachedCatScrollX = 0;
    private final MainActivity a;
    // The same activity as a; parts of the shell use this name for it.
    private final MainActivity activity;
    /**
     * Paging for the home grid. The load-more button and the scroll auto-load increment
     * currentPage. applyCategoryPage sets totalPages from the listing's page count, at least 1,
     * and may cut it to the current page when a page brings nothing new.
     */
    private int currentPage = 1, totalPages = 1;
    /**
     * Videos shown in the home grid across all loaded pages, with no repeated id. Page 1 clears it
     * and later pages append. The hero card, the filter definitions and the grid spacers all read
     * from it.
     */
    private final List<Cms.Video> currentVideos = new ArrayList<>();
    /**
     * Sized 5 to match TAB_NAMES, one slot per tab index.
     * Indexed by tab number, not by dock slot, which is why these hold five entries for four
     * cells.
     */
    private final View[] navTabs = new View[5];
    private final TextView[] navLabels = new TextView[5];
    private final NavGlyph[] navIcons = new NavGlyph[5];
    /**
     * Set by each renderHomeTab to call updateHomeChrome with that render's views. resume runs it
     * so history, the hero and any load interrupted by leaving are brought up to date before the
     * retained root is shown again.
     */
    private Runnable resumeHome;
    /**
     * The root built by the last render, together with the engine epoch and window size at that
     * time. resume re-uses the root only while all of these still match the activity.
     */
    private FrameLayout retainedRoot;
    private int retainedEpoch;
    private int retainedWidth;
    private int retainedHeight;
    /**
     * Orientation at the last render. resume compares it with the current orientation, and render
     * copies it for its layout listener.
     */
    private boolean renderedPortrait = true;
    private AmbientCanvasView ambientCanvas;
    /**
     * Frame whose children switchTab removes and rebuilds. It exists only after render, so
     * switchTab must not run before render has built it.
     */
    private FrameLayout contentContainer;
    private Cms.Site currentSite;
    // 底部悬浮坞
    private LinearLayout floatingDock;

    // 主页常驻视图：滚动容器、内容容器、是否已构建完成，以及主页请求编号（用于丢弃过期结果）。
    private ScrollView homeScroll;
    /**
     * homeReady becomes true when a page is applied and false at every tab switch; resume requires
     * it. homeRequest rises with each switch, resume and fetch, and a response tagged with an
     * older value is dropped. homeScrollY is saved when leaving home and restored when the home
     * tab is rebuilt.
     */
    private LinearLayout homeBody;
    private boolean homeReady;
    private int homeRequest, homeScrollY;
    /**
     * Refetches page 1 of the current category; renderHomeTab assigns it. On the home listing it
     * also drops the cached snapshot for the site, so loadCategoryPage calls the engine again
     * instead of re-using it.
     */
    Runnable reloadCategory;

    /**
     * No views exist until render or one of the builders runs. Both activity fields are set to the
     * same activity.
     */
    MobileShell(MainActivity activity) {
        this.a = activity;
        this.activity = activity;
    }

    /**
     * One search result tied to the site it came from. Either field may be null, and the code
     * handles that case when filtering and building keys.
     * Each hit keeps its source site so a tap opens the listing against the site that returned it.
     */
    static final class CachedSearchHit {
        final Cms.Site site;
        final Cms.Video video;
        CachedSearchHit(Cms.Site site, Cms.Video video) {
            this.site = site;
            this.video = video;
        }
    }

    /**
     * Re-applies wallpaper and dock glass after appearance settings change, and touches only views
     * that already exist. The glass fraction comes from mobile_glass_intensity. When that key is
     * unset, the default is 100 if reduced transparency is on and 65 otherwise, divided by 100.
     */
    void applyAppearancePreferences() {
        if (ambientCanvas != null) {
            ambientCanvas.reloadWallpaper();
            ambientCanvas.invalidate();
        }
        if (floatingDock != null) {
            float glass = a.prefs.getInt("mobile_glass_intensity", a.prefs.getBoolean("reduced_transparency", false) ? 100 : 65) / 100f;
            // Alpha bytes for the two gradient stops. At 0.65, top = round(136 + 108 × 0.65) = 206
            // and bottom = round(124 + 116 × 0.65) = 199. At 1.0 they reach 244 and 240, so a
            // higher setting gives a more opaque dock.
            int top = Math.round(0x88 + 0x6c * glass), bottom = Math.round(0x7c + 0x74 * glass);
            // Shifts each alpha into the top byte and ORs in a fixed RGB, so only opacity follows
            // the setting. The 999 dp radius turns the dock into a pill.
            floatingDock.setBackground(glassBg(top << 24 | 0x1b2421, bottom << 24 | 0x111715,
                a.dp(999), a.dp(0.9f), 0x36ffffff));
            floatingDock.invalidate();
        }
    }

    // 结束并清空当前搜索会话。
    static void clearSearchSession() {
        // Resets only static state. The row pool, flags and views built by renderSearchTab belong
        // to that render and are dropped with it.
        if (activeSearchCoordinator != null) activeSearchCoordinator.close();
        activeSearchCoordinator = null;
        cachedSearchStatus = "";
        cachedSearchSiteFilter = "";
        pendingSearchKeyword = "";
        cachedSearchKeyword = "";
        cachedSearchHits.clear();
        cachedSiteFilterScrollX = 0;
        cachedSearchScrollY = 0;
    }

    /**
     * Fast path back to the home tab: it re-attaches the retained root instead of rebuilding it.
     * It returns false, and changes nothing, when a full render is needed. That is the case when
     * home never finished loading, another tab is active, or the engine, window size or
     * orientation changed.
     */
    boolean resume() {
        // 仅当缓存的主页壳仍匹配当前引擎、窗口尺寸与方向时才复用。
        if (!homeReady || activeTab != 0 || retainedRoot == null || retainedEpoch != a.engineEpoch
            || retainedWidth != a.windowWidth() || retainedHeight != a.windowHeight()
            || renderedPortrait != a.isPortrait()) {
            return false;
        }
        // Stops page work and the player and bumps the generation. Callbacks from the screen being
        // left then see a different generation and drop their results.
        a.cancelPageRequests();
        a.releasePlayer();
        a.generation++;
        // Invalidates any home page load still in flight from before the shell was left.
        ++homeRequest;
        // Runs updateHomeChrome for the retained views. A load cut off by leaving never cleared
        // its flag, because both result handlers return early on a changed generation or request
        // id; this path clears it.
        if (resumeHome != null) resumeHome.run();
        // Poster loads cancelled while the shell was hidden leave empty ImageViews, and only those
        // are requested again.
        resumeMissingPosters(retainedRoot);
        refreshHeaderNetdiskCapsule();
        // Points the activity's root, scroll and body back at the retained views, so code that
        // works through those fields acts on the home shell again.
        a.root = retainedRoot;
        a.setContentView(retainedRoot);
        a.watchRootLayout(retainedRoot);
        a.applyMobileSystemBars(false);
        a.scroll = homeScroll;
        a.body = homeBody;
        // Marks the current screen as home, which openSearchTab and the orientation listener in
        // render check.
        if (a.current != null) a.current.home = true;
        return true;
    }

    /**
     * Finds the account capsule by its tag and swaps in a freshly built one at the same index,
     * with the same layout params, so the header order and sizing stay as they were. It returns
     * quietly when the tag or its parent group is missing.
     */
    private void refreshHeaderNetdiskCapsule() {
        if (retainedRoot == null) return;
        View previous = retainedRoot.findViewWithTag("home-netdisk-button");
        if (previous == null || !(previous.getParent() instanceof ViewGroup)) return;
        ViewGroup header = (ViewGroup) previous.getParent();
        int index = header.indexOfChild(previous);
        if (index < 0) return;
        ViewGroup.LayoutParams params = previous.getLayoutParams();
        View replacement = AccountPanel.buildHeaderCapsule(a, () -> {
            // Without a loaded config, the capsule opens the import dialog instead of the account
            // panel.
            if (a.config == null) showMobileImportDialog(a);
            else AccountPanel.show(a, null);
        });
        header.removeViewAt(index);
        header.addView(replacement, index, params);
    }

    /**
     * Depth-first walk over the tree. Only ImageViews whose tag is a String are treated as poster
     * slots, and only those with no drawable yet are requested again.
     */
    private void resumeMissingPosters(View view) {
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            Object url = view.getTag();
            // 只重新请求空白的封面。
            if (image.getDrawable() == null && url instanceof String) a.poster((String) url, image);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) resumeMissingPosters(group.getChildAt(i));
        }
    }

    /**
     * Builds a new shell and renders it; the statics carry the tab and the search session into it.
     */
    static void show(MainActivity activity) {
        new MobileShell(activity).render();
    }

    // 切到搜索 Tab，可带入关键词；当前已在首级页时直接重绘，否则以新页面打开。
    static void openSearchTab(MainActivity activity, String keyword) {
        // Set before either branch, so both the direct render and the newly opened screen show
        // search.
        activeTab = 1;
        String safe = keyword == null ? "" : keyword.trim();
        // A null or blank keyword leaves any earlier pending keyword in place instead of clearing
        // it.
        if (!safe.isEmpty()) pendingSearchKeyword = safe;
        if (activity.current != null && activity.current.home) {
            new MobileShell(activity).render();
        } else {
            // No transition animation when there is no current screen or the current screen is a
            // redirect.
            boolean animate = activity.current != null && !activity.current.redirect;
            activity.open(new MainActivity.Screen(() -> {
                // Set again when the screen's action runs, because activeTab may have changed
                // between queuing the screen and running it.
                activeTab = 1;
                new MobileShell(activity).render();
            }), animate);
        }
    }

    private int statusBarHeight() {
        return a.statusBarHeight();
    }
    /**
     * Two-stop vertical gradient with rounded corners. The stroke is drawn only for a positive
     * width, rounded to at least 1 px, so a 0.7 dp border still shows on a density-1 screen.
     */
    static GradientDrawable glassBg(int top, int bottom, float radius, float strokeWidth, int color) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) drawable.setStroke(Math.max(1, Math.round(strokeWidth)), color);
        return drawable;
    }


    // 单选列表抽屉。
    static void showDrawerPicker(MainActivity activity, String title, String[] labels,
                                 int selection, PlayerBubble.IntAction choose) {
        // Passes an empty subtitle, which the full version skips.
        showDrawerPicker(activity, title, "", labels, selection, choose);
    }

    // 带副标题的单选列表抽屉。
    static void showDrawerPicker(MainActivity activity, String title, String subtitle, String[] labels,
                                 int selection, PlayerBubble.IntAction choose) {
        // The window gets a transparent background and no system dim because root paints its own
        // scrim. The window is stretched to full size both before and after show.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setTag("app-dialog");
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        FrameLayout root = new FrameLayout(activity);
        root.setMinimumWidth(activity.windowWidth());
        root.setMinimumHeight(activity.windowHeight());
        root.setBackgroundColor(0x96000000);
        // Taps on the scrim dismiss the dialog. The panel is clickable, so taps inside it are
        // consumed and never reach this listener.
        root.setOnClickListener(v -> dialog.dismiss());
        // Panel width is the window width less 32 dp, capped at 410 dp. For example, a 360 dp
        // window gives 328 dp and a 600 dp window gives 410 dp.
        int dialogWidth = Math.min(activity.windowWidth() - activity.dp(32), activity.dp(410));
        LinearLayout panel = activity.vertical();
        panel.setTag("mobile-drawer");
        panel.setClickable(true);
        panel.setMinimumWidth(dialogWidth);
        panel.setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(16));
        GradientDrawable s = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xf41c2421, 0xf8111715});
        s.setCornerRadius(activity.dp(26));
        s.setStroke(Math.max(1, activity.dp(1)), 0x36ffffff);
        panel.setBackground(s);

        LinearLayout header = activity.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = activity.vertical();
        TextView titleView = activity.text(title, 18, 0xffffffff);
        titleView.setTypeface(null, Typeface.BOLD);
        titles.addView(titleView);
        // The subtitle line is added only for non-null, non-empty text.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = activity.text(subtitle, 12.5f, 0xffa1a1aa);
            subtitleView.setPadding(0, activity.dp(4), 0, 0);
            titles.addView(subtitleView);
        }
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = activity.text("✕", 13.5f, 0xffe5e7eb);
        close.setGravity(Gravity.CENTER);
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(0x22ffffff);
        closeBg.setStroke(Math.max(1, activity.dp(1)), 0x28ffffff);
        close.setBackground(closeBg);
        MobileDetailScreen.bindTouchFeedback(close);
        close.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(activity.dp(32), activity.dp(32));
        closeLp.leftMargin = activity.dp(8);
        header.addView(close, closeLp);
        panel.addView(header, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(panel, 14);

        LinearLayout optionList = activity.vertical();
        // One row per label. The row whose index equals selection gets the blue gradient, bold
        // text and a check mark. A selection outside the range, such as −1, highlights no row.
        for (int i = 0; i < labels.length; i++) {
            boolean selected = i == selection;
            LinearLayout option = activity.row();
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setPadding(activity.dp(16), activity.dp(13), activity.dp(16), activity.dp(13));
            option.setBackground(selected
                    ? glassBg(0x380a84ff, 0x260a84ff, activity.dp(16), activity.dp(1), 0x885ac8fa)
                    : glassBg(0xb8202926, 0xb818201d, activity.dp(16), activity.dp(0.7f), 0x22ffffff));
            MobileDetailScreen.bindTouchFeedback(option);
            TextView txt = activity.text(labels[i], 14.5f, selected ? 0xffffffff : 0xffe5e7eb);
            txt.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            option.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
            TextView mark = activity.text(selected ? "✓" : "", 16, 0xff5ac8fa);
            mark.setTypeface(null, Typeface.BOLD);
            option.addView(mark, new LinearLayout.LayoutParams(-2, -2));
            final int index = i;
            // The dialog closes before the callback runs. A null callback just closes it.
            option.setOnClickListener(v -> {
                dialog.dismiss();
                if (choose != null) choose.accept(index);
            });
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            // The last row gets a small 2 dp bottom margin; the others get 8 dp between rows.
            rowLp.bottomMargin = i == labels.length - 1 ? activity.dp(2) : activity.dp(8);
            optionList.addView(option, rowLp);
        }

        // List height is the measured content height clamped between 48 dp and max(180 dp, 58% of
        // the window height). Short lists leave no empty area and long lists scroll. For example,
        // a 700 dp tall window caps the list at 406 dp.
        int maxList = Math.max(activity.dp(180), Math.round(activity.windowHeight() * 0.58f));
        // Measured at the panel's inner width (dialog width less two 20 dp paddings) with
        // unbounded height, to learn the list's natural height before it goes into the ScrollView.
        optionList.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth - activity.dp(40), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ScrollView listScroll = new ScrollView(activity);
        listScroll.setVerticalScrollBarEnabled(false);
        listScroll.addView(optionList, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(listScroll, new LinearLayout.LayoutParams(-1,
                Math.min(maxList, Math.max(activity.dp(48), optionList.getMeasuredHeight()))));
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(dialogWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        panelLp.topMargin = panelLp.bottomMargin = activity.dp(24);
        root.addView(panel, panelLp);
        dialog.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
        dialog.show();
        if (dialog.getWindow() != null) {
            // Applied again after show, together with centered gravity, so the window keeps its
            // full size once shown.
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        // Scale-and-fade entrance over 165 ms, skipped when the reduced-motion flag is on.
        if (!activity.reduced) {
            panel.setScaleX(0.95f);
            panel.setScaleY(0.95f);
            panel.setAlpha(0f);
            panel.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(165).setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }


    // 导入配置弹窗：输入网址或源码文本、读取剪贴板、选择本地文件、管理直播源或连接 Emby。
    static void showMobileImportDialog(MainActivity activity) {
        LinearLayout layout = activity.vertical();
        layout.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(4));
        layout.addView(activity.text("输入或粘贴配置网址（JSON / JS / PY / TXT / M3U / ZIP）或源码文本：", 13, 0xffa1a1aa));
        activity.gap(layout, 10);
        EditText input = new EditText(activity);
        // 提示可接受的格式。
        input.setHint("https://…/config.json 或 .js / .py / .txt / .zip");
        input.setHintTextColor(0xff6b7280);
        input.setTextColor(0xffF5F5F7);
        input.setTextSize(14);
        input.setSingleLine(true);
        input.setShowSoftInputOnFocus(true);
        input.setLongClickable(true);
        input.setTextIsSelectable(true);
        input.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        input.setBackground(activity.bg(0xff1e2623, 12));
        // Fills the box with the last saved origin, with the cursor placed at its end.
        String saved = activity.prefs.getString("origin", "");
        if (!saved.isEmpty()) { input.setText(saved); input.setSelection(saved.length()); }
        layout.addView(input, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(layout, 12);
        TextView paste = activity.text("一键读取手机剪贴板并直接导入", 13, 0xffffffff);
        paste.setTypeface(null, Typeface.BOLD);
        paste.setGravity(Gravity.CENTER);
        paste.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(11));
        paste.setBackground(activity.bg(0xff0a84ff, 999));
        MobileDetailScreen.bindTouchFeedback(paste);
        layout.addView(paste, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(layout, 8);
        TextView local = activity.text("选择本地配置或本地包 (.json/.js/.py/.txt/.zip)", 13, 0xfff5f5f7);
        local.setGravity(Gravity.CENTER);
        local.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(11));
        local.setBackground(activity.bg(0xff1e2623, 999));
        MobileDetailScreen.bindTouchFeedback(local);
        layout.addView(local, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(layout, 8);
        TextView liveLocal = activity.text("导入或管理电视直播源 (M3U / TXT / JSON)", 13, 0xfff5f5f7);
        liveLocal.setGravity(Gravity.CENTER);
        liveLocal.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(11));
        liveLocal.setBackground(activity.bg(0xff1e2623, 999));
        MobileDetailScreen.bindTouchFeedback(liveLocal);
        layout.addView(liveLocal, new LinearLayout.LayoutParams(-1, -2));
        AppDialog dialog = new AppDialog.Builder(activity).setTitle("导入或更新配置").setView(layout)
                .setNegativeButton("取消", null)
                .setNeutralButton("连接 Emby", (dialog2, which) -> EmbyEngine.connect(activity))
                .setPositiveButton("导入输入内容", (dialog2, which) -> {
            // A blank entry shows a toast and returns; any other value goes to importTextOrUrl,
            // which does the loading off the UI thread.
            String value = input.getText().toString().trim();
            if (value.isEmpty()) { activity.toast("请输入配置网址或点击剪贴板导入"); return; }
            importTextOrUrl(activity, value);
        }).create();
        // The three shortcut rows are wired after create() because each one dismisses this dialog
        // before starting its own flow.
        paste.setOnClickListener(v -> { dialog.dismiss(); pasteConfigFromClipboard(activity); });
        local.setOnClickListener(v -> { dialog.dismiss(); activity.pickConfig(); });
        liveLocal.setOnClickListener(v -> { dialog.dismiss(); SourceController.showLiveImportDialog(activity); });
        dialog.show();
    }

    /**
     * Reads only the first clip item, as text, and trims it. A missing clipboard service, no clip,
     * an empty clip or an item with no text all end at the empty-clipboard toast.
     */
    static void pasteConfigFromClipboard(MainActivity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String value = "";
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null)
                value = clip.getItemAt(0).getText().toString().trim();
        }
        if (value.isEmpty()) { activity.toast("剪贴板为空，请先复制配置网址或源码内容"); return; }
        importTextOrUrl(activity, value);
    }

    /**
     * Downloads a remote package with redirects followed by hand: at most 5 requests, forwarding
     * cookies set along the way and the headers Cms.inheritedHeaders keeps. It blocks, so call it
     * off the UI thread. It throws IOException for a non-HTTP URL, a bad redirect, a non-2xx
     * status, too many hops or a body over 28 MB.
     */
    static byte[] fetchZipBytes(String url) throws Exception {
        if (!Cms.isHttp(url)) throw new IOException("只支持 HTTP(S) 地址");
        URL target = new URL(Cms.normalizeHttp(url));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", "okhttp/3.15");
        headers.put("Accept", "*/*");
        // Keyed by domain|hostOnly|path|name, so a later Set-Cookie for the same cookie replaces
        // the earlier value while keeping its first position.
        Map<String, Cms.RedirectCookie> forwardedCookies = new LinkedHashMap<>();
        // Five requests in total: the first plus up to four redirects. If the fifth response is
        // still a redirect, the loop ends and the "too many redirects" error is thrown.
        for (int hop = 0; hop < 5; hop++) {
            // Checked before every hop, so a cancelled worker stops between requests instead of
            // opening another connection.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            HttpURLConnection connection = ProxyAddress.openHttpConnection(target);
            // Automatic redirects are off, so each hop's status, location, cookies and headers
            // pass through the checks below.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(25000);
            for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
            try {
                int code = connection.getResponseCode();
                // An exact "Set-Cookie" lookup can miss a header stored under other casing, so a
                // failed lookup falls back to a case-insensitive scan.
                List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
                if (setCookies == null) for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                    if ("set-cookie".equalsIgnoreCase(header.getKey())) { setCookies = header.getValue(); break; }
                // Cookies are parsed against the URL that set them, before the status is examined,
                // so cookies from redirect responses are kept too.
                for (Cms.RedirectCookie cookie : Cms.parseSetCookies(setCookies, target))
                    forwardedCookies.put(cookie.domain + "|" + cookie.hostOnly + "|" + cookie.path + "|" + cookie.name, cookie);
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    // A redirect must name a location. The location must resolve to http(s) and
                    // must not carry user info; any violation aborts the download.
                    if (location == null || location.trim().isEmpty()) throw new IOException("重定向缺少地址");
                    URL next = new URL(target, location.trim());
                    if (!Cms.isHttp(next.toString())) throw new IOException("不支持此重定向协议: " + next.getProtocol());
                    if (next.getUserInfo() != null) throw new IOException("来源重定向不能注入登录凭据");
                    headers = Cms.inheritedHeaders(target.toString(), next.toString(), headers);
                    // Adds the forwarded cookies that apply to the next URL into the header set,
                    // then moves on to that URL.
                    Cms.mergeRedirectCookies(headers, forwardedCookies.values(), next); target = next;
                } else if (code >= 200 && code < 300) {
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192]; int count;
                        while ((count = input.read(buffer)) != -1) {
                            // The running total is checked before each write, so the buffer never
                            // grows past 28 MB. For example, with 28 MB less 100 bytes stored, a
                            // full 8192-byte read throws instead of being written.
                            if (output.size() + count > 28 * 1024 * 1024) throw new IOException("远程包超过 28 MB 限制");
                            output.write(buffer, 0, count);
                        }
                        return output.toByteArray();
                    }
                } else throw new IOException("远程服务器返回 HTTP " + code);
            } finally { connection.disconnect(); }
        }
        throw new IOException("来源重定向次数过多");
    }

    /**
     * Accepts either a URL or raw config text. A URL ending in .zip, or with .zip before a query,
     * is downloaded as a package and applied as a local package. Other URLs are fetched as text.
     * The text is then parsed as a VOD config and saved; if that fails and the text looks like a
     * live playlist, it is imported as live sources instead. All loading and parsing runs on the
     * worker, and UI changes are posted back.
     */
    static void importTextOrUrl(MainActivity activity, String value) {
        String input = value == null ? "" : value.trim();
        if (input.isEmpty()) { activity.toast("请输入有效的配置网址或源码内容"); return; }
        activity.toast("正在读取并解析配置…");
        activity.worker.execute(() -> {
            try {
                String loaded = input;
                // Raw text keeps the activity's current origin; a URL import replaces it with the
                // origin SourceController derives from that URL.
                String origin = activity.configOrigin;
                if (Cms.isHttp(input)) {
                    String normalized = Cms.normalizeHttp(input);
                    // Case-insensitive match on the normalized URL. ".../pack.zip" and
                    // ".../Pack.ZIP?t=1" both match; ".../zipfile" does not.
                    if (normalized.toLowerCase(Locale.ROOT).endsWith(".zip")
                            || normalized.toLowerCase(Locale.ROOT).contains(".zip?")) {
                        byte[] package_ = fetchZipBytes(normalized);
                        // The package is opened on the worker thread. Only applying it to the
                        // activity runs on the UI thread, where a failure becomes a save-failed
                        // toast.
                        LocalSourcePackage localPackage = LocalSourcePackage.open(activity.getFilesDir(), package_);
                        activity.ui.post(() -> {
                            try { SourceController.applyLocalPackage(activity, localPackage); }
                            catch (Exception failure) {
                                activity.toast("保存配置失败：" + activity.message(failure));
                            }
                        });
                        return;
                    }
                    loaded = SourceController.fetchImport(activity, normalized);
                    origin = SourceController.importOrigin(normalized);
                }
                try {
                    Cms.Config parsed = Cms.parseConfig(loaded, origin);
                    // Copied into an effectively final local so the posted lambda can capture it.
                    String parsedOrigin = origin;
                    activity.ui.post(() -> {
                        try {
                            activity.saveConfig(parsed, parsedOrigin);
                            activity.toast("配置导入成功（共 " + parsed.sites.size() + " 个片源）");
                        } catch (Exception failure) {
                            activity.toast("保存配置失败：" + activity.message(failure));
                        }
                    });
                } catch (Exception vodFailure) {
                    // Not a VOD config: fall back to live playlist import when it looks like one.
                    String payload = loaded == null ? "" : loaded.trim();
                    if (payload.startsWith("#EXTM3U") || payload.contains("#genre#")
                            || payload.contains(",http://") || payload.contains(",https://")
                            || payload.contains(",rtmp://") || payload.contains(",rtsp://")) {
                        // Passes the original input, URL or text, to the live importer, not the
                        // body fetched above.
                        SourceController.importLiveTextOrUrl(activity, input);
                    } else throw vodFailure;
                }
            } catch (Exception e) {
                // Any failure, including a fetch, download or parse error, ends as a single toast
                // posted to the UI thread.
                activity.ui.post(() -> activity.toast("配置读取失败：" + activity.message(e)));
            }
        });
    }

    /**
     * Full rebuild of the shell. It tears down playback, web and magnet work and any search
     * screen, and bumps the generation. It then builds a new root with background, navigation and
     * content container before switchTab fills the active tab. Finally it records the snapshot
     * that resume checks.
     */
    void render() {
        activity.clearPlaybackLoading();
        activity.cancelArtwork();
        activity.cancelPageRequests();
        // The shell counts as home from here on, which openSearchTab and the orientation listener
        // rely on.
        if (activity.current != null) activity.current.home = true;
        if (activity.searchScreen != null) { activity.searchScreen.close(); activity.searchScreen = null; }
        activity.stopWeb();
        activity.stopMagnet();
        activity.releasePlayer();
        // Callbacks from the previous screen captured the old generation and now drop their
        // results.
        activity.generation++;
        activity.applyMobileSystemBars(false);
        // Must run before any tab is built, because the builders read currentSite and the cached
        // category state it may reset.
        resolveActiveSite();
        activity.root = new FrameLayout(activity);
        activity.root.setBackgroundColor(0xFF070C0A);
        activity.setContentView(activity.root);
        activity.watchRootLayout(activity.root);
        // Copied into a local so the listener compares against this render's orientation, even if
        // a later render changes the field.
        renderedPortrait = activity.isPortrait();
        boolean renderedPortrait = this.renderedPortrait;
        FrameLayout root = activity.root;
        // Re-render the shell when the window's orientation no longer matches the rendered one.
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int nextWidth = right - left, nextHeight = bottom - top;
            // Ignores zero sizes and layouts of a root that has since been replaced by another
            // render.
            if (nextWidth <= 0 || nextHeight <= 0 || activity.root != root) return;
            // Keeps the activity's usable size in step with the root's actual measured size.
            activity.usableWidth = nextWidth; activity.usableHeight = nextHeight;
            // Width below height counts as portrait. When that differs from the rendered
            // orientation, a fresh show is posted. The posted action checks again that the
            // activity is alive, the root unchanged and the screen still home.
            if ((nextWidth < nextHeight) != renderedPortrait)
                activity.ui.post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed() || activity.root != root) return;
                    if (activity.current != null && activity.current.home) show(activity);
                });
        });

        ambientCanvas = new AmbientCanvasView(activity);
        activity.root.addView(ambientCanvas, new FrameLayout.LayoutParams(-1, -1));
        float densityProbe = activity.getResources().getDisplayMetrics().density;
        // Wide means at least 640 dp across and not portrait. For example, a 900×400 dp landscape
        // window gets the side rail, while a 600 dp landscape window keeps the bottom dock.
        boolean wide = activity.windowWidth() / densityProbe >= 640 && !activity.isPortrait();
        // The nav scale preference, clamped by Prefs.clampNavScale and turned into a factor, e.g.
        // 115 → 1.15. It scales the rail, the dock and the bottom fade height.
        float scale = Prefs.clampNavScale(activity.prefs.getInt("nav_scale_percent", 100)) / 100f;
        if (wide) {
            // Wide landscape windows get a vertical navigation rail.
            LinearLayout row = activity.row();
            row.setGravity(Gravity.TOP);
            activity.root.addView(row, new FrameLayout.LayoutParams(-1, -1));
            contentContainer = new FrameLayout(activity);
            row.addView(contentContainer, new LinearLayout.LayoutParams(0, -1, 1f));
            FrameLayout railHolder = new FrameLayout(activity);
            railHolder.setPadding(activity.dp(8), statusBarHeight() + activity.dp(12), activity.dp(12), activity.dp(12));
            floatingDock = buildNavigationBar(true);
            // The rail is 72×296 dp times the scale, centered vertically beside the content.
            railHolder.addView(floatingDock, new FrameLayout.LayoutParams(activity.dp(72f * scale), activity.dp(296f * scale), Gravity.CENTER_VERTICAL));
            row.addView(railHolder, new LinearLayout.LayoutParams(-2, -1));
        } else {
            contentContainer = new FrameLayout(activity);
            activity.root.addView(contentContainer, new FrameLayout.LayoutParams(-1, -1));
            TopEdgeFadeView topFade = new TopEdgeFadeView(activity);
            // Neither fade is clickable, so touches fall through to the content beneath.
            topFade.setClickable(false); topFade.setFocusable(false);
            activity.root.addView(topFade, new FrameLayout.LayoutParams(-1, statusBarHeight() + activity.dp(24), Gravity.TOP));

            BottomEdgeFadeView bottomFade = new BottomEdgeFadeView(activity);
            bottomFade.setClickable(false); bottomFade.setFocusable(false);
            activity.root.addView(bottomFade, new FrameLayout.LayoutParams(-1, activity.dp(92f * scale), Gravity.BOTTOM));

            floatingDock = buildNavigationBar(false);
            // Dock width is min(286 dp × scale, max(244 dp, window − 32 dp)). At scale 1, a 360 dp
            // window gives 286 dp; a 260 dp window gives 244 dp, even though that is wider than
            // the window less its margins.
            int width = Math.min(activity.dp(286 * scale),
                    Math.max(activity.dp(244), activity.windowWidth() - activity.dp(32)));
            FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(
                    width, activity.dp(64 * scale), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Lifts the dock 16 dp above the system navigation bar, whose height is added in.
            dockParams.bottomMargin = activity.dp(16) + activity.navigationBarHeight();
            activity.root.addView(floatingDock, dockParams);
        }
        // switchTab styles the dock cells and writes into contentContainer, so it runs only after
        // both exist.
        switchTab(activeTab);
        // The snapshot resume compares against: this root, the window size now, and the engine
        // epoch.
        retainedRoot = activity.root; retainedWidth = activity.windowWidth(); retainedHeight = activity.windowHeight();
        retainedEpoch = activity.engineEpoch;
        // Stores this instance on the current screen so the shell can be reached from it later.
        if (activity.current != null) activity.current.mobileHome = this;
    }

    /**
     * Picks the saved site if it still passes activity.available. Otherwise it takes the first
     * available site and saves that choice. With no config or no available site, currentSite stays
     * null and the home tab shows the welcome page.
     */
    private void resolveActiveSite() {
        currentSite = null;
        if (activity.config != null && !activity.config.sites.isEmpty()) {
            String selected = activity.prefs.getString("selected_site", "");
            for (Cms.Site site : activity.config.sites)
                if (site.key.equals(selected) && activity.available(site)) { currentSite = site; break; }
            if (currentSite == null) {
                for (Cms.Site site : activity.config.sites)
                    if (activity.available(site)) {
                        currentSite = site;
                        activity.prefs.edit().putString("selected_site", site.key).apply();
                        break;
                    }
            }
        }
        String siteKey = currentSite != null ? currentSite.key : "";
        // An empty key stands for "no site", so switching from a site to none also resets the
        // category state.
        if (!siteKey.equals(cachedCategorySiteKey)) {
            cachedCategorySiteKey = siteKey;
            selectedCategoryId = "";
            currentCategories = new ArrayList<>();
            filterSchema = "{}";
            selectedFilters.clear();
            cachedCatScrollX = 0;
        }
    }

    /**
     * Header row: the brand on the left, then a flexible slot with the right-aligned site
     * switcher, the account capsule, and a round search button.
     */
    private View buildHomeTopHeaderRow() {
        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), activity.dp(6));

        LinearLayout brand = activity.row();
        brand.setTag("home-brand");
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(activity);
        mark.setImageResource(R.drawable.logo_mark);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28));
        markParams.rightMargin = activity.dp(8); brand.addView(mark, markParams);
        // A compact two-line title at 12 sp is used when the window is narrower than 360 dp or the
        // font scale is above 1.2.
        boolean compactTitle = activity.windowWidth() < activity.dp(360)
                || activity.getResources().getConfiguration().fontScale > 1.2f;
        // In private mode the title becomes the exit label. The brand tap then leaves the private
        // space; otherwise it reports a logo tap to PrivacySpace.
        TextView title = activity.text(activity.privateMode ? "隐私 · 退出"
                : compactTitle ? "Marco\nMovie" : "Marco Movie",
                compactTitle ? 12 : 14, 0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(!compactTitle); title.setMaxLines(compactTitle ? 2 : 1);
        title.setContentDescription(activity.privateMode ? "退出隐私空间" : "Marco Movie");
        brand.addView(title); brand.setMinimumHeight(activity.dp(44));
        brand.setOnClickListener(v -> {
            if (activity.privateMode) PrivacySpace.switchSpace(activity, false);
            else PrivacySpace.logoTap(activity);
        });
        row.addView(brand, new LinearLayout.LayoutParams(-2, -2));

        FrameLayout source = new FrameLayout(activity);
        LinearLayout.LayoutParams sourceSlotParams = new LinearLayout.LayoutParams(0, activity.dp(34), 1f);
        sourceSlotParams.leftMargin = activity.dp(8); sourceSlotParams.rightMargin = activity.dp(6);
        row.addView(source, sourceSlotParams);
        TextView switcherButton = activity.text(currentSite != null ? currentSite.name + " ▾" : "选择片源 ▾",
                12.5f, 0xFFFFFFFF);
        switcherButton.setTag("source-switcher");
        switcherButton.setTypeface(null, Typeface.BOLD);
        switcherButton.setSingleLine(true);
        switcherButton.setEllipsize(TextUtils.TruncateAt.END);
        // Switcher max width is the window less 250 dp, clamped to 48..136 dp. For example, a 360
        // dp window gives 110 dp and a 280 dp window gives 48 dp; longer site names end with an
        // ellipsis.
        switcherButton.setMaxWidth(Math.max(activity.dp(48),
                Math.min(activity.dp(136), activity.windowWidth() - activity.dp(250))));
        switcherButton.setGravity(Gravity.CENTER);
        switcherButton.setPadding(activity.dp(11), activity.dp(7), activity.dp(11), activity.dp(7));
        activity.glass(switcherButton, 999f); MobileDetailScreen.bindTouchFeedback(switcherButton);
        switcherButton.setOnClickListener(v -> {
            // Without a config, the switcher opens the import dialog instead of the site chooser.
            if (activity.config == null) MobileShell.showMobileImportDialog(activity);
            else activity.chooseSources();
        });
        source.addView(switcherButton, new FrameLayout.LayoutParams(-2, activity.dp(34), Gravity.CENTER_VERTICAL | Gravity.END));
        View account = AccountPanel.buildHeaderCapsule(activity, () -> {
            if (activity.config == null) MobileShell.showMobileImportDialog(activity);
            else AccountPanel.show(activity, null);
        });
        LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(-2, activity.dp(34));
        accountParams.rightMargin = activity.dp(6); row.addView(account, accountParams);
        FrameLayout search = new FrameLayout(activity);
        search.setTag("nav-search");
        activity.glass(search, 999f); MobileDetailScreen.bindTouchFeedback(search);
        // Tab 1 has no dock cell, so this button and openSearchTab are its only entries here.
        search.setOnClickListener(v -> switchTab(1));
        // Kind 1 draws the magnifier glyph. The fixed tint overrides the selected and unselected
        // colors, so this icon never changes with the dock state.
        NavGlyph icon = new NavGlyph(activity, 1); icon.setIconTint(0xFFF3F4F6);
        search.addView(icon, new FrameLayout.LayoutParams(activity.dp(17), activity.dp(17), Gravity.CENTER));
        row.addView(search, new LinearLayout.LayoutParams(activity.dp(34), activity.dp(34)));
        return row;
    }

    /**
     * Builds the dock with one cell per DOCK_TAB_INDICES entry: horizontal for the bottom bar,
     * vertical when tv is true for the side rail. Besides tapping a cell, the user can drag along
     * the dock to pick a tab by position and switch when the finger lifts.
     */
    private LinearLayout buildNavigationBar(boolean tv) {
        final int touchSlop = activity.dp(7);
        LinearLayout dock = new LinearLayout(activity) {
            private float downX;
            private float downY;
            private boolean sliding;
            private int pendingTab = -1;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // On DOWN it records the start point and clears any slide. A move of more than 7
                // dp along the dock's axis is taken from the cells and becomes a slide; shorter
                // moves stay with the cells as taps.
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                    sliding = false;
                    pendingTab = -1;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float travel = tv 
                            ? Math.abs(event.getY() - downY) 
                            : Math.abs(event.getX() - downX);
                    if (travel > touchSlop) {
                        sliding = true;
                        return true;
                    }
                }
                return super.onInterceptTouchEvent(event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    // Maps the touch to a slot across the track inside the 6 dp padding. For
                    // example, a 286 dp bar has a 274 dp track, so x = 100 dp gives pos 94, 94 /
                    // 274 × 4 = 1.37, slot 1 and tab 2.
                    int n = DOCK_TAB_INDICES.length;
                    float inset = activity.dp(6);
                    float trackLen = tv 
                            ? getHeight() - inset * 2 
                            : getWidth() - inset * 2;
                    float pos = tv 
                            ? event.getY() - inset 
                            : event.getX() - inset;
                    if (trackLen > 0 && n > 0) {
                        int slot = (int) Math.floor(pos / trackLen * n);
                        // Clamps positions past either end to the first or last slot.
                        slot = Math.max(0, Math.min(n - 1, slot));
                        int targetTab = DOCK_TAB_INDICES[slot];
                        // Compares with the pending tab, or else the tab lit now (search counts as
                        // home), so the haptic tick fires only when the target changes.
                        int lit = pendingTab >= 0 ? pendingTab : (activeTab == 1 ? 0 : activeTab);
                        if (targetTab != lit) {
                            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                            pendingTab = targetTab;
                        }
                    }
                    // Consumes DOWN and MOVE so the rest of the gesture keeps arriving here.
                    return true;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    sliding = false;
                    // Switches only on UP with a pending target. A CANCEL, or a slide that never
                    // left the lit tab, resets without switching.
                    if (action == MotionEvent.ACTION_UP && pendingTab >= 0) {
                        switchTab(pendingTab);
                    }
                    pendingTab = -1;
                    return true;
                }
                return super.onTouchEvent(event);
            }
        };
        dock.setOrientation(tv ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        dock.setTag("home-dock");
        dock.setGravity(Gravity.CENTER);
        dock.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6));
        activity.glass(dock, 26);
        dock.setElevation(activity.dp(18));

        // Tags are indexed by tab number, so entry 1 is never used here because tab 1 has no dock
        // cell.
        String[] homeIds = {
                "nav-home",
                "nav-search",
                "nav-live",
                "nav-favorites",
                "nav-settings"
        };

        float scale = Prefs.clampNavScale(activity.prefs.getInt("nav_scale_percent", 100)) / 100.0F;

        for (int slot = 0, n = DOCK_TAB_INDICES.length; slot < n; slot++) {
            final int tab = DOCK_TAB_INDICES[slot];
            LinearLayout cell = activity.vertical();
            cell.setTag(homeIds[tab]);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
            MobileDetailScreen.bindTouchFeedback(cell);

            NavGlyph icon = new NavGlyph(activity, tab);
            // Icons, labels and cells are stored by tab number, matching the five-slot arrays that
            // switchTab walks.
            navIcons[tab] = icon;
            cell.addView(icon, new LinearLayout.LayoutParams(
                    activity.dp(22 * scale), activity.dp(22 * scale)
            ));

            TextView label = activity.text(TAB_NAMES[tab], 10.5F * scale, 0xFFE5E7EB);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, activity.dp(2), 0, 0);
            navLabels[tab] = label;
            cell.addView(label, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            cell.setOnClickListener(v -> switchTab(tab));
            navTabs[tab] = cell;

            // Each cell takes an equal weight: a share of the height in the rail, or of the width
            // in the bar.
            if (tv) {
                dock.addView(cell, new LinearLayout.LayoutParams(
                        -1, 0, 1
                ));
            } else {
                dock.addView(cell, new LinearLayout.LayoutParams(
                        0, -1, 1
                ));
            }
        }
        return dock;
    }

    /**
     * Switches the content area to a tab. It bumps homeRequest and the generation so in-flight
     * loads are dropped, saves the home scroll when leaving home, and closes the search unless the
     * target is search. It then restyles the dock and rebuilds contentContainer.
     */
    void switchTab(int requested) {
        homeRequest++;
        homeReady = false;
        activity.generation++;

        // Saved before activeTab changes, and only while home is still the active tab, so the
        // offset belongs to the home list.
        if (activeTab == 0 && homeScroll != null) {
            homeScrollY = homeScroll.getScrollY();
        }

        // Out-of-range requests clamp: −3 becomes 0 and 9 becomes 4.
        int clamped = Math.max(0, Math.min(4, requested));
        if (clamped != 1 && activeSearchCoordinator != null) {
            activeSearchCoordinator.close();
            activeSearchCoordinator = null;
        }

        // Tapping settings while already on a settings sub-page goes back to the settings root.
        if (clamped == 4 && activeTab == 4 && MobileIosSettings.hasSubPage()) {
            MobileIosSettings.resetToRoot();
        }

        activeTab = clamped;
        activity.cancelPageRequests();

        // The search tab has no dock entry, so the home entry stays lit for it.
        int lit = (activeTab == 1) ? 0 : activeTab;
        for (int t = 0, n = DOCK_TAB_INDICES.length; t < n; t++) {
            int tab = DOCK_TAB_INDICES[t];
            boolean active = tab == lit;
            if (navTabs[tab] != null) {
                if (active) {
                    navTabs[tab].setBackground(glassBg(
                            0x38FFFFFF, 0x1EFFFFFF, activity.dp(20), activity.dp(0.8F), 0x52FFFFFF
                    ));
                } else {
                    navTabs[tab].setBackground(null);
                }
            }
            if (navLabels[tab] != null) {
                navLabels[tab].setTextColor(active ? 0xFF0A84FF : 0xFFE5E7EB);
                navLabels[tab].setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            }
            if (navIcons[tab] != null) {
                navIcons[tab].setSelectedState(active);
            }
        }

        // Every tab is built from an empty container, including the home tab, whose views are
        // re-created each time.
        contentContainer.removeAllViews();

        switch (activeTab) {
            case 0:
                renderHomeTab();
                break;
            case 1:
                renderSearchTab();
                break;
            case 2:
                renderLiveTab();
                break;
            case 3:
                renderMyTab();
                break;
            case 4:
                renderSettingsTab();
                break;
        }
    }

    /**
     * Builds the home tab: header, history strip, hero slot, category bar with filter button, load
     * status, grid and load-more button, all inside a ScrollView with pull-to-refresh. The paging
     * and loading flags live in one-element arrays shared by the lambdas, and fetchCategoryPage
     * drives every load.
     */
    private void renderHomeTab() {
        // With no config or no available site, the welcome and import page is shown instead.
        if (a.config == null || currentSite == null) {
            renderEmptyWelcome();
            return;
        }

        // One-element holder, because the ScrollView subclass is built before the refresh action
        // exists and must call it later.
        Runnable[] triggerPullRefresh = new Runnable[1];
            TextView pullRefreshBadge = a.text("↓ 下拉刷新当前内容", 12.5f, 0xfff5f5f7);
            pullRefreshBadge.setTypeface(null, Typeface.BOLD);
            pullRefreshBadge.setGravity(Gravity.CENTER);
            pullRefreshBadge.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8));
            pullRefreshBadge.setBackground(glassBg(0xd81e2824, 0xd8141b18, a.dp(999), a.dp(0.8f),
                    0x40ffffff));
            pullRefreshBadge.setElevation(a.dp(12));
            // Hidden until a pull starts; it then shows progress, the refreshing state and the
            // result.
            pullRefreshBadge.setVisibility(View.GONE);

            LinearLayout home = a.vertical();
            // Pull geometry: 10 dp of slop before a pull starts, a 44 dp offset to arm the
            // refresh, and a 76 dp cap on the offset.
            final int pullSlop = a.dp(10);
            final int pullThreshold = a.dp(44);
            final int pullMaxOffset = a.dp(76);
            ScrollView scroll = new ScrollView(a) {
                private float startX;
                private float startY;
                private boolean trackingTopPull;
                private boolean pullingDown;
                private float currentPullOffset;

                // Pull handling sits in dispatchTouchEvent so it sees each event before the
                // ScrollView and its children do.
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        startX = event.getRawX();
                        startY = event.getRawY();
                        // A pull can only begin from a gesture that starts with the list at the
                        // top.
                        trackingTopPull = getScrollY() <= 0;
                        pullingDown = false;
                        currentPullOffset = 0f;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // If the list reaches the top in the middle of a gesture, the start point
                        // moves to that moment, so the pull is measured from there. Scrolling away
                        // before a pull starts stops the tracking.
                        if (!trackingTopPull && getScrollY() <= 0) {
                            startX = event.getRawX();
                            startY = event.getRawY();
                            trackingTopPull = true;
                        } else if (getScrollY() > 0 && !pullingDown) {
                            trackingTopPull = false;
                        }
                        if (trackingTopPull) {
                            float dx = event.getRawX() - startX;
                            float dy = event.getRawY() - startY;
                            // A pull starts once downward travel passes the slop and exceeds 1.2
                            // times the sideways travel. For example, dy 30 with dx 20 qualifies
                            // (30 > 24), while dx 30 does not.
                            if (!pullingDown && dy > pullSlop && dy > Math.abs(dx) * 1.2f
                                    && getScrollY() <= 0) {
                                pullingDown = true;
                            }
                            if (pullingDown) {
                                // The offset moves at 0.42 times the finger travel past the slop,
                                // capped at 76 dp. For example, dy of 120 dp gives (120 − 10) ×
                                // 0.42 = 46.2 dp, past the 44 dp threshold, so the badge switches
                                // to the release text.
                                currentPullOffset = Math.max(0f, Math.min(pullMaxOffset,
                                        (dy - pullSlop) * 0.42f));
                                home.setTranslationY(currentPullOffset);
                                pullRefreshBadge.setVisibility(View.VISIBLE);
                                pullRefreshBadge.setAlpha(Math.min(1f, currentPullOffset / pullThreshold));
                                pullRefreshBadge.setText(currentPullOffset >= pullThreshold
                                        ? "↑ 松开刷新当前内容"
                                        : "↓ 下拉刷新当前内容");
                                // Consumed while pulling, so the list does not scroll underneath.
                                return true;
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL) {
                        if (pullingDown) {
                            // Refresh fires only on UP with the offset at or past the threshold. A
                            // CANCEL or a short pull just springs back and hides the badge.
                            boolean shouldRefresh = action == MotionEvent.ACTION_UP
                                    && currentPullOffset >= pullThreshold;
                            pullingDown = false;
                            trackingTopPull = false;
                            currentPullOffset = 0f;
                            home.animate().translationY(0).setDuration(180).start();
                            // The badge stays up with the refreshing text until the fetch settles
                            // and sets its success or failure text.
                            if (shouldRefresh && triggerPullRefresh[0] != null) {
                                pullRefreshBadge.setVisibility(View.VISIBLE);
                                pullRefreshBadge.setAlpha(1f);
                                pullRefreshBadge.setText("正在刷新…");
                                triggerPullRefresh[0].run();
                            } else {
                                pullRefreshBadge.setVisibility(View.GONE);
                            }
                            return true;
                        }
                        trackingTopPull = false;
                    }
                    return super.dispatchTouchEvent(event);
                }
            };
            homeScroll = scroll;
            // Posted so it runs after the first layout, when the content has height to scroll
            // into.
            scroll.post(() -> scroll.scrollTo(0, homeScrollY));
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            // The activity's scroll and body now point at this tab's views, and resume restores
            // them from homeScroll and homeBody.
            a.scroll = scroll;
            contentContainer.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            badgeParams.topMargin = statusBarHeight() + a.dp(10);
            contentContainer.addView(pullRefreshBadge, badgeParams);
            a.body = home;
            homeBody = home;
            // The 106 dp bottom padding keeps the last grid rows and the load-more button clear of
            // the floating dock.
            home.setPadding(0, statusBarHeight() + a.dp(8), 0, a.dp(106));
            scroll.addView(home, new FrameLayout.LayoutParams(-1, -2));

            View homeHeader = buildHomeTopHeaderRow();
            home.addView(homeHeader, new LinearLayout.LayoutParams(-1, -2));

            LinearLayout history = a.vertical();
            home.addView(history, new LinearLayout.LayoutParams(-1, -2));
            // Rebuilds the history strip from scratch. It shows nothing when history is empty or
            // the mobile_show_history preference is off. It runs now and again from
            // updateHomeChrome on every resume.
            Runnable refreshHistory = () -> {
                history.removeAllViews();
                List<WatchHistory.Entry> entries = a.watchHistory();
                if (entries.isEmpty() || !a.prefs.getBoolean("mobile_show_history", true)) {
                    return;
                }
                LinearLayout titleRow = a.row();
                titleRow.setGravity(Gravity.CENTER_VERTICAL);
                titleRow.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(8));
                TextView title = a.text("历史记录", 18, 0xfff5f5f7);
                title.setTypeface(null, Typeface.BOLD);
                titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
                TextView viewAll = a.text("查看全部", 13, 0xff0a84ff);
                viewAll.setTypeface(null, Typeface.BOLD);
                MobileDetailScreen.bindTouchFeedback(viewAll);
                // "查看全部" opens the library tab on its history pill.
                viewAll.setOnClickListener(viewAllButton -> {
                    mySubTab = 0;
                    switchTab(3);
                });
                titleRow.addView(viewAll);
                history.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));

                HorizontalScrollView scroller = new HorizontalScrollView(a);
                scroller.setHorizontalScrollBarEnabled(false);
                scroller.setClipToPadding(false);
                scroller.setPadding(a.dp(16), a.dp(2), a.dp(16), a.dp(2));
                LinearLayout strip = a.row();
                scroller.addView(strip);
                // Shows at most the first 8 entries, in the order watchHistory returns them.
                for (int i = 0; i < Math.min(8, entries.size()); i++) {
                    final WatchHistory.Entry entry = entries.get(i);
                    LinearLayout item = a.row();
                    item.setTag("home-history:" + i);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setPadding(a.dp(10), a.dp(10), a.dp(12), a.dp(10));
                    item.setBackground(glassBg(0xb81e2724, 0xb8151b19, a.dp(18), a.dp(0.8f),
                            0x2effffff));
                    MobileDetailScreen.bindTouchFeedback(item);
                    item.setOnClickListener(clickedItem -> a.resumeHistory(entry));
                    ImageView poster = new ImageView(a);
                    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    poster.setBackground(a.bg(0xff232b28, 10));
                    poster.setClipToOutline(true);
                    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(a.dp(46), a.dp(64));
                    pp.rightMargin = a.dp(10);
                    item.addView(poster, pp);
                    if (entry.poster != null && !entry.poster.isEmpty()) {
                        a.poster(entry.poster, poster);
                    }
                    LinearLayout texts = a.vertical();
                    TextView name = a.text(entry.title, 13.5f, 0xfff5f5f7);
                    name.setTypeface(null, Typeface.BOLD);
                    name.setSingleLine(true);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    texts.addView(name);
                    TextView ep = a.text(a.historyLabel(entry), 11.5f, 0xff9ca3af);
                    ep.setSingleLine(true);
                    ep.setEllipsize(TextUtils.TruncateAt.END);
                    ep.setPadding(0, a.dp(3), 0, a.dp(7));
                    texts.addView(ep);
                    FrameLayout track = new FrameLayout(a);
                    track.setBackground(a.bg(0x33ffffff, 2));
                    // The progress fill is position / duration clamped to 0.12..1, or 0.2 when the
                    // duration is unknown. For example, 30 of 100 minutes gives 0.3 and round(126
                    // × 0.3) = 38 dp of the 126 dp track; a 5% watch still shows 15 dp.
                    float ratio = entry.duration > 0 ? Math.max(0.12f,
                            Math.min(1f, entry.position / (float) entry.duration)) : 0.2f;
                    View fill = new View(a);
                    fill.setBackground(a.bg(0xff0a84ff, 2));
                    track.addView(fill, new FrameLayout.LayoutParams(a.dp(Math.round(126f * ratio)),
                            a.dp(3), Gravity.START));
                    texts.addView(track, new LinearLayout.LayoutParams(a.dp(126), a.dp(3)));
                    item.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
                    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(a.dp(212), a.dp(84));
                    ip.rightMargin = a.dp(12);
                    strip.addView(item, ip);
                }
                history.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
            };
            refreshHistory.run();

            FrameLayout hero = new FrameLayout(a);
            hero.setPadding(a.dp(16), a.dp(14), a.dp(16), 0);
            hero.setVisibility(View.GONE);
            home.addView(hero, new LinearLayout.LayoutParams(-1, -2));

            // Clips children to the bar's own visible area in scrolled coordinates, so with
            // clipToPadding off the chips can draw across the padding but not past the bar's
            // edges.
            HorizontalScrollView catBar = new HorizontalScrollView(a) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    int save = canvas.save();
                    canvas.clipRect(getScrollX(), 0, getScrollX() + getWidth(), getHeight());
                    super.dispatchDraw(canvas);
                    canvas.restoreToCount(save);
                }
            };
            catBar.setHorizontalScrollBarEnabled(false);
            catBar.setClipChildren(true);
            catBar.setClipToPadding(false);
            catBar.setPadding(
                    a.dp(16), a.dp(14), a.dp(8), a.dp(10));
            // Remembers the horizontal offset only while the bar is laid out, so a detached or
            // zero-width bar cannot overwrite the saved value with 0.
            bindScrollChanged(catBar, () -> {
                if (catBar.getWidth() > 0) {
                    cachedCatScrollX = catBar.getScrollX();
                }
            });
            LinearLayout cats = a.row();
            cats.setGravity(Gravity.CENTER_VERTICAL);
            catBar.addView(cats);
            LinearLayout categoryRow = a.row();
            categoryRow.setClipChildren(true);
            categoryRow.setGravity(Gravity.CENTER_VERTICAL);
            categoryRow.addView(catBar, new LinearLayout.LayoutParams(0, -2, 1f));
            // Filter button text and padding follow the same nav scale as the dock and the chips.
            float chipScale = Prefs.clampNavScale(
                    a.prefs.getInt("nav_scale_percent", 100)) / 100f;
            TextView filterButton = a.text("筛选", 13f * chipScale, 0xfff5f5f7);
            filterButton.setTag("home-filters");
            filterButton.setSingleLine(true);
            filterButton.setGravity(Gravity.CENTER);
            filterButton.setPadding(a.dp(14f * chipScale), a.dp(9f * chipScale),
                    a.dp(14f * chipScale), a.dp(9f * chipScale));
            a.glass(filterButton, 999);
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2);
            fp.leftMargin = a.dp(8);
            fp.rightMargin = a.dp(16);
            fp.topMargin = a.dp(2);
            categoryRow.addView(filterButton, fp);
            home.addView(categoryRow, new LinearLayout.LayoutParams(-1, -2));

            TextView loading = a.text("正在加载片单…", 13, 0xffa1a1aa);
            loading.setGravity(Gravity.CENTER);
            loading.setPadding(a.dp(16), a.dp(24), a.dp(16), a.dp(24));
            home.addView(loading, new LinearLayout.LayoutParams(-1, -2));

            // Video list container; the "加载更多影片" button sits below it.
            LinearLayout moreFooter = a.vertical();
            moreFooter.setPadding(
                    a.dp(16), a.dp(2), a.dp(16), 0);
            home.addView(moreFooter, new LinearLayout.LayoutParams(-1, -2));

            TextView loadMore = a.text("加载更多影片", 13.5f, 0xfff5f5f7);
            loadMore.setTag("home-load-more");
            loadMore.setTypeface(null, Typeface.BOLD);
            loadMore.setGravity(Gravity.CENTER);
            loadMore.setPadding(a.dp(20), a.dp(11), a.dp(20), a.dp(11));
            loadMore.setBackground(glassBg(0xcc262e2b, 0xb81a211f, a.dp(999), a.dp(0.8f),
                    0x33ffffff));
            // Hidden until a finished load finds more pages, or a failure turns it into the retry
            // button.
            loadMore.setVisibility(View.GONE);
            MobileDetailScreen.bindTouchFeedback(loadMore);
            LinearLayout.LayoutParams lmp = new LinearLayout.LayoutParams(-1, -2);
            lmp.setMargins(a.dp(16), a.dp(14), a.dp(16), a.dp(8));
            home.addView(loadMore, lmp);

            // Mutable state shared with the lambdas below (avoids Java's effectively-final restriction).
            boolean[] loading_ = {false};
            // exhausted_ is set when the last page is reached or when a load fails. restorePage_
            // keeps the last page shown, which updateHomeChrome rolls back to after an interrupted
            // load.
            boolean[] exhausted_ = {false};
            int[] restorePage_ = {0};
            // Captures this render's views so resume can refresh them later without rebuilding the
            // tab.
            resumeHome = () -> updateHomeChrome(refreshHistory, hero, loading_, exhausted_, restorePage_,
                    loadMore);

            Runnable[] fetchCategoryPage = new Runnable[1];
            // Dropping the cached snapshot forces loadCategoryPage to call engine.home() again
            // instead of re-using the snapshot for up to 5 minutes.
            reloadCategory = () -> {
                if (currentSite != null && selectedCategoryId.isEmpty()) {
                    a.homeData.remove(currentSite.key);
                }
                currentPage = 1;
                if (fetchCategoryPage[0] != null) fetchCategoryPage[0].run();
            };

            // Ignored while a load is running: the badge just hides. Otherwise it behaves like
            // reloadCategory.
            triggerPullRefresh[0] = () -> {
                if (loading_[0]) {
                    pullRefreshBadge.setVisibility(View.GONE);
                    return;
                }
                if (currentSite != null && selectedCategoryId.isEmpty()) {
                    a.homeData.remove(currentSite.key);
                }
                currentPage = 1;
                if (fetchCategoryPage[0] != null) fetchCategoryPage[0].run();
            };

            Runnable[] renderCats = new Runnable[1];
            TextView filterButtonRef = filterButton;
            // Opens the filter dialog over the shared selectedFilters map. The dialog's callback
            // below runs after the user confirms.
            filterButtonRef.setOnClickListener(v -> VideoFilterDialog.show(a, mobileFilterDefinitions(),
                    selectedFilters, () -> {
                        // Filters need a category: fall back to the first one, then reset paging and reload.
                        if (selectedCategoryId.isEmpty() && !currentCategories.isEmpty()) {
                            selectedCategoryId = currentCategories.get(0).id;
                            renderCats[0].run();
                        }
                        currentPage = 1;
                        filterButtonRef.setText(selectedFilters.isEmpty()
                                ? "筛选" : "筛选 · " + selectedFilters.size());
                        fetchCategoryPage[0].run();
                    }));
            // Rebuilds the category chips and keeps the bar's scroll position. Config and netdisk
            // sites get no filter button and default to their first category. Other sites get a
            // leading "推荐" chip with an empty id, which stands for the home listing.
            renderCats[0] = new Runnable() {
                @Override
                public void run() {
                    // Prefers the bar's live offset; on a freshly built bar (offset 0) it falls
                    // back to the cached offset.
                    int preservedX = catBar.getScrollX() > 0
                            ? catBar.getScrollX() : cachedCatScrollX;
                    boolean isCms = SourceController.isConfigOrNetdiskSite(currentSite);
                    filterButton.setVisibility(isCms ? View.GONE : View.VISIBLE);
                    filterButton.setText(selectedFilters.isEmpty() ? "筛选" : "筛选 · " + selectedFilters.size());
                    if (isCms && selectedCategoryId.isEmpty() && !currentCategories.isEmpty()) {
                        selectedCategoryId = currentCategories.get(0).id;
                    }
                    cats.removeAllViews();
                    // For config and netdisk sites, "推荐" appears only while no categories are
                    // known.
                    if (!isCms || currentCategories.isEmpty()) {
                        addCategoryChip(cats, "推荐", "", renderCats[0],
                                fetchCategoryPage[0]);
                    }
                    for (Cms.Category category : currentCategories) {
                        addCategoryChip(cats, category.name, category.id,
                                renderCats[0], fetchCategoryPage[0]);
                    }
                    // Scrolls at once and again after the next layout, in case the new chips were
                    // not yet measured when the first call ran.
                    if (preservedX > 0) {
                        catBar.scrollTo(preservedX, 0);
                        final int fx = preservedX;
                        catBar.post(() -> catBar.scrollTo(fx, 0));
                    }
                }
            };
            // Starts a load for currentPage of the selected category. It copies the site,
            // category, page, filters, filter definitions and generation before going to the
            // background, so later UI changes cannot leak into this request. The new homeRequest
            // value marks it as the latest load.
            fetchCategoryPage[0] = () -> {
                final int requestId = ++homeRequest;
                loading_[0] = true;
                // Page 1 of a category clears the hero at once. The home listing keeps the old
                // hero until the new page replaces it.
                if (currentPage == 1) {
                    if (!selectedCategoryId.isEmpty()) {
                        hero.removeAllViews();
                        hero.setVisibility(View.GONE);
                    }
                    loading.setVisibility(View.VISIBLE);
                    loading.setText("正在加载…");
                }
                loadMore.setVisibility(View.GONE);
                final Cms.Site site = currentSite;
                final String targetCategory = selectedCategoryId;
                final int targetPage = currentPage;
                final Map<String, String> targetFilters = new LinkedHashMap<>(selectedFilters);
                final List<VideoFilters.Definition> targetDefinitions = mobileFilterDefinitions();
                final int generation = a.generation;
                // The cached home snapshot for this site, if any; loadCategoryPage re-uses it
                // while it is under 5 minutes old.
                final HomeScreen.Snapshot initialSnapshot = site == null ? null : a.homeData.get(site.key);
                // Records the site as loading only for the home listing's first page.
                // loadCategoryPage's finally block clears the marker.
                if (targetCategory.isEmpty() && targetPage == 1 && site != null) {
                    commitLoadingSite(a, site.key);
                }
                // Arguments match loadCategoryPage's parameters by position: loading_ goes to
                // resetShell, exhausted_ to loadMore, restorePage_ to firstDirtyIndex. The status
                // label serves as both hint and empty, renderCats as afterMetadata, moreFooter as
                // grid, and the load-more button as error.
                a.submitPage(() -> {
                    // Loads and applies the page (applyCategoryPage / showCategoryPageError run on
                    // the UI thread before the footer update below).
                    loadCategoryPage(site, targetCategory, targetPage, initialSnapshot, targetDefinitions,
                            targetFilters, generation, requestId, loading_, exhausted_, restorePage_, loading,
                            renderCats[0], loading, hero, moreFooter, loadMore);
                    // Settles the footer and the pull badge after the page-apply or error post
                    // queued by loadCategoryPage has run.
                    a.runOnUiThread(() -> {
                        Cms.Site effectiveSite = currentSite;
                        // Drop results of a stale request or of a site that is no longer shown.
                        if (generation != a.generation || site == null || effectiveSite == null
                                || effectiveSite.key == null || !effectiveSite.key.equals(site.key)
                                || requestId != homeRequest) {
                            return;
                        }
                        // Reached only by the latest request for the shown site, so clearing the
                        // flag here cannot release a newer load.
                        loading_[0] = false;
                        // showCategoryPageError sets exhausted_ (its loadMore flag); success clears it.
                        if (exhausted_[0]) {
                            // With the pull badge showing, a failure turns it into "刷新失败", hidden
                            // after 900 ms.
                            if (pullRefreshBadge.getVisibility() == View.VISIBLE) {
                                pullRefreshBadge.setAlpha(1f);
                                pullRefreshBadge.setText("刷新失败");
                                pullRefreshBadge.postDelayed(() -> pullRefreshBadge.setVisibility(View.GONE), 900);
                            }
                            return;
                        }
                        // For example, page 2 of 5 shows "加载更多影片  2/5". On page 5 of 5 the button
                        // hides and exhausted_ is set, which stops the scroll auto-load.
                        boolean hasMore = currentPage < totalPages;
                        if (hasMore) {
                            loadMore.setVisibility(View.VISIBLE);
                            loadMore.setText("加载更多影片  " + currentPage + "/" + totalPages);
                        } else {
                            loadMore.setVisibility(View.GONE);
                        }
                        exhausted_[0] = !hasMore;
                        restorePage_[0] = currentPage;
                        if (pullRefreshBadge.getVisibility() == View.VISIBLE) {
                            pullRefreshBadge.setAlpha(1f);
                            pullRefreshBadge.setText("刷新完成");
                            pullRefreshBadge.postDelayed(() -> pullRefreshBadge.setVisibility(View.GONE), 800);
                        }
                    });
                });
            };
            // Moves to the next page only while pages remain and the last load succeeded. After a
            // failure exhausted_ is set, so this refetches the same page, which is the retry path
            // behind the "点击重试" text.
            loadMore.setOnClickListener(v -> {
                if (loading_[0]) return;
                if (!exhausted_[0] && currentPage < totalPages) {
                    currentPage++;
                }
                fetchCategoryPage[0].run();
            });

            // Auto-load the next page when the user scrolls near the bottom of the rendered list.
            bindScrollChanged(scroll, () -> {
                // No auto-load while a request runs, after a failure or the last page, or once
                // currentPage reaches totalPages.
                if (loading_[0] || exhausted_[0] || currentPage >= totalPages) {
                    return;
                }
                View child = scroll.getChildAt(0);
                if (child == null) return;
                // Remaining = content bottom − (viewport height + scroll). For example, content
                // 3000, viewport 800 and scroll 2000 leave 200 px, so at density 1 (240 px
                // threshold) the next page loads.
                int remaining = child.getBottom()
                        - (scroll.getHeight() + scroll.getScrollY());
                if (remaining <= a.dp(240)) {
                    currentPage++;
                    fetchCategoryPage[0].run();
                }
            });

            // Chips come first so the filter button and the category default are set before the
            // first fetch reads them.
            renderCats[0].run();
            fetchCategoryPage[0].run();
    }

    /**
     * Called through resumeHome when the retained root is shown again. It refreshes history and
     * shows the hero only for a non-config site on the home listing, with videos and the banner
     * preference on. If a load was left marked in progress, it clears the flag and returns to the
     * last page shown, at least 1.
     */
    void updateHomeChrome(Runnable historyRefresh, FrameLayout hero, boolean[] loading,
            boolean[] exhausted, int[] restoredPage, TextView loadMore) {
        historyRefresh.run();
        boolean allowed = !SourceController.isConfigOrNetdiskSite(currentSite)
                && a.prefs.getBoolean("show_hero_banner", true)
                && selectedCategoryId.isEmpty() && !currentVideos.isEmpty();
        if (allowed) {
            // Keeps an existing hero card rather than building a second one.
            if (hero.getChildCount() == 0) {
                hero.addView(buildHeroShowcaseCard(currentSite, currentVideos.get(0)));
            }
            hero.setVisibility(View.VISIBLE);
        } else {
            hero.removeAllViews();
            hero.setVisibility(View.GONE);
        }
        // For example, leaving during a page-3 load with page 2 shown clears the flag, sets
        // currentPage from 3 back to 2 and hides the button.
        if (!loading[0]) return;
        loading[0] = false;
        exhausted[0] = false;
        currentPage = Math.max(1, restoredPage[0]);
        loadMore.setVisibility(View.GONE);
    }

    // Fetches the home listing or a category page and posts the result (or the failure) to the UI thread.
    void loadCategoryPage(final Cms.Site site,final String id,final int p,final HomeScreen.Snapshot cached,
                          final List<VideoFilters.Definition> metadata,final Map<String, String> values,final int generationAtRequest,
                          final int request,final boolean[] resetShell,final boolean[] loadMore,final int[] firstDirtyIndex,final TextView hint,
                          final Runnable afterMetadata,final TextView empty,final FrameLayout hero,final LinearLayout grid,final TextView error) {
        // Runs on a page worker and blocks on engine calls. The home listing (empty id, page 1)
        // takes categories and videos from engine.home(). Any other request fetches a category
        // page with the remote filter values.
        try {SourceEngine engine = activity.engine(site);
            List<Cms.Category> categories=currentCategories;Cms.Listing list;
            HomeScreen.Snapshot warmingSnapshot;
            if (id.isEmpty() && p == 1) {
                // Within 5 minutes of the snapshot time, the raw home response stored in its
                // filterSchema is re-used instead of calling engine.home(). For example, a
                // 4-minute-old snapshot is re-used and a 6-minute-old one is refetched.
                String raw = cached != null && System.currentTimeMillis() - cached.time < 5 * 60_000L
                        ? cached.filterSchema : engine.home();
                categories = Cms.categories(raw);
                // A home response with no "list" key yields an empty listing, which the fallbacks
                // below try to fill.
                list = new JSONObject(raw).has("list") ? Cms.listing(raw) : new Cms.Listing();
                // Fallback order for an empty home listing: the fresh snapshot's videos, then
                // engine.homeVideos(), then page 1 of the first category.
                if (list.videos.isEmpty() && cached != null && System.currentTimeMillis() - cached.time < 5 * 60_000L) {
                    list.videos.addAll(cached.videos);
                    list.pageCount = cached.pages;
                }
                if (list.videos.isEmpty()) {
                    // A failing homeVideos call is ignored so the category fallback can still run.
                    try { list = Cms.listing(engine.homeVideos()); } catch (Throwable ignored) {}
                }
                if (list.videos.isEmpty()&&!categories.isEmpty()) list=Cms.listing(engine.category(categories.get(0).id,1));
                // The snapshot is built here but stored only when applyCategoryPage accepts the
                // result, so a stale load never replaces the cache.
                warmingSnapshot=new HomeScreen.Snapshot(list.videos,categories,"",list.pageCount);
                warmingSnapshot.filterSchema=raw;
            } else {
                // Categories come from the current list, else from the snapshot, else from a fresh
                // engine.home() call. That raw response fills filterSchema on the UI thread only
                // if the site is still current and no schema is set yet.
                if (categories.isEmpty()){
                    if (cached!=null&&cached.categories!=null&&!cached.categories.isEmpty()) categories=new ArrayList<>(cached.categories);
                    else try{
                        String raw=engine.home();
                        categories=Cms.categories(raw);
                        activity.ui.post(() -> { if (site.key.equals(cachedCategorySiteKey) && (filterSchema==null||filterSchema.isEmpty()||"{}".equals(filterSchema))) filterSchema=raw; });
                    }catch(Throwable ignored){}
                }
            // An empty id here means "推荐" beyond page 1, which loads the first category instead.
            // For example, id "" on page 2 fetches page 2 of categories[0].
            String effectiveId = id.isEmpty() && !categories.isEmpty() ? categories.get(0).id : id;
                list = Cms.listing(engine.category(effectiveId, p, VideoFilters.remoteValues(metadata, values, site.supported())));
                warmingSnapshot = null;
            }
            // Client-side filtering happens after the fetch, while learnTitles receives the
            // unfiltered list.
            List<Cms.Video> filteredVideos = VideoFilters.apply(list.videos,metadata, values);
            activity.learnTitles(list.videos);
            final List<Cms.Category> loadedCategories = categories;
            final Cms.Listing loadedListing = list;
            activity.ui.post(() -> applyCategoryPage(generationAtRequest, request, resetShell, loadMore, firstDirtyIndex, p,
                    hint, warmingSnapshot, site, loadedCategories, afterMetadata, filteredVideos, loadedListing, values,
                    empty, id, hero, grid, error));
        } catch (Throwable t) {
            AppLog.w("MobileShell", "fetchCategoryPage failed", t);
            activity.ui.post(() -> showCategoryPageError(site, generationAtRequest, request, resetShell, loadMore, hint, empty, t, error));
        } finally {
            // Clears loading_site only if it still names this site, so a newer marker for another
            // site is kept.
            if (site != null && site.key.equals(activity.prefs.getString("loading_site", ""))) {
                commitLoadingSite(activity, "");
            }
        }
    }

    /**
     * UI-thread half of a page load. It clears the loading marker and drops stale responses, then
     * merges videos into currentVideos and rebuilds or extends the grid.
     */
    void applyCategoryPage(int generationAtRequest, int request, boolean[] resetShell, boolean[] loadMore,
                           int[] firstDirtyIndex, int p, TextView hint, HomeScreen.Snapshot warmingSnapshot, Cms.Site site,
                           List<Cms.Category> categories, Runnable afterMetadata, List<Cms.Video> filteredVideos,
                           Cms.Listing list, Map<String, String> values, TextView empty, String id, FrameLayout hero,
                           LinearLayout grid, TextView error) {
        if (site != null && site.key.equals(activity.prefs.getString("loading_site", ""))) activity.prefs.edit().putString("loading_site", "").apply();
        // Drops results from a superseded load: a newer generation, a finishing activity, or a
        // later home request makes this response stale. This site's loading_site marker is still
        // cleared above, before this check.
        if (generationAtRequest != activity.generation || activity.isFinishing() || request != homeRequest) return;
        // The load is finished: the in-progress flag and the failure flag are cleared, and p is
        // recorded as the last page shown.
        resetShell[0]=false;loadMore[0]=false;firstDirtyIndex[0]=p;
        homeReady=true;hint.setVisibility(View.GONE);
        // Only home-listing loads carry a snapshot; it becomes the schema source and the per-site
        // cache.
        if (warmingSnapshot!=null){filterSchema=warmingSnapshot.filterSchema;activity.homeData.put(site.key,warmingSnapshot);}
        currentCategories=categories;
        // Page 1 redraws the category chips because the list of categories may have changed.
        if (p==1)afterMetadata.run();
        boolean mixed = SourceController.isConfigOrNetdiskSite(site);
        // Index where new cards start: 0 for a rebuild, otherwise the count already shown.
        int firstInsert = p == 1 ? 0 : currentVideos.size();
        if (p == 1) currentVideos.clear();
        // Skips entries with a null or blank id, entries already shown with the same id, and, for
        // sites that are not config or netdisk, entries that carry an action.
        Set<String> seen = new HashSet<>();
        for (Cms.Video existing : currentVideos) if (existing != null && existing.id != null) seen.add(existing.id);
        int appendCount = 0;
        for (Cms.Video video : filteredVideos) {
            if (video == null || video.id == null || video.id.trim().isEmpty()) continue;
            if (!mixed && video.action != null && !video.action.isEmpty()) continue;
            if (!seen.add(video.id)) continue;
            currentVideos.add(video);
            appendCount++;
        }
        // At least one page. A later page that came back empty, or with only duplicates while no
        // filter is active, is treated as the last one. For example, page 4 of a claimed 10 whose
        // ids were all seen sets totalPages to 4. With filters on, zero new matches do not end
        // paging.
        totalPages=Math.max(1,list.pageCount);
        if (p>1&&(list.videos.isEmpty()||(appendCount==0&&values.isEmpty())))totalPages=p;
        empty.setVisibility(currentVideos.isEmpty()?View.VISIBLE:View.GONE);
        // The empty text depends on whether filters are active.
        if (currentVideos.isEmpty())empty.setText(selectedFilters.isEmpty() ? "当前分类暂无影片" : "当前筛选暂无匹配，可下滑继续筛选后续影片");
        if (p==1){
            if (!mixed && activity.prefs.getBoolean("show_hero_banner", true)
                    && id.isEmpty()&&!currentVideos.isEmpty()){
                hero.removeAllViews();
                hero.addView(buildHeroShowcaseCard(site, currentVideos.get(0)));
                hero.setVisibility(View.VISIBLE);
            } else {
                hero.removeAllViews();hero.setVisibility(View.GONE);
            }
            // Page 1 rebuilds the grid; later pages append from firstInsert, and only when
            // something new arrived.
            renderVideoGrid(grid,site,currentVideos,0);
        } else if (appendCount > 0) renderVideoGrid(grid,site,currentVideos,firstInsert);
        error.setVisibility(View.GONE);
    }

    void showCategoryPageError(Cms.Site site, int generationAtRequest, int request, boolean[] resetShell,
                               boolean[] loadMore, TextView hint, TextView empty, Throwable t, TextView error) {
        if (site != null && site.key.equals(activity.prefs.getString("loading_site", ""))) {
            activity.prefs.edit().putString("loading_site", "").apply();
        }
        // After the loading marker is cleared, stale failures are dropped by the same generation,
        // finishing and request checks as a success.
        if (generationAtRequest != activity.generation || activity.isFinishing() || request != homeRequest) return;
        // loadMore[0] is exhausted_ at the call site. Setting it makes the load-more click retry
        // the same page instead of advancing.
        resetShell[0]=false;loadMore[0]=true;
        // The home stays reusable by resume only if some videos are already shown.
        homeReady=!currentVideos.isEmpty();hint.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);empty.setText("加载失败："+activity.message(t));
        error.setVisibility(View.VISIBLE);error.setText("点击重试");
    }

    /**
     * Hero card: a dimmed full-bleed poster under a diagonal scrim, with a cover, a kicker naming
     * the site, the title, up to three meta chips and a play button. The whole card opens the
     * listing.
     */
    private View buildHeroShowcaseCard(Cms.Site site, Cms.Video video) {
        FrameLayout hero = new FrameLayout(activity);hero.setTag("hero-watch-now-button");
        hero.setBackground(glassBg(0xFF141C19, 0xFF0D1311, activity.dp(24), activity.dp(0.8f), 0x38FFFFFF));
        hero.setClipToOutline(true);
        MobileDetailScreen.bindTouchFeedback(hero);
        hero.setOnClickListener(v->activity.openListing(site, video));
        ImageView poster = new ImageView(activity);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setAlpha(0.32f);hero.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        if (video.poster != null && !video.poster.isEmpty()) activity.poster(video.poster, poster);
        View scrim = new View(activity);scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x44000000,0xB8080D0B,0xEB060908}));
        hero.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = activity.row();content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
        hero.addView(content, new FrameLayout.LayoutParams(-1, activity.dp(198)));
        ImageView cover = new ImageView(activity);cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(activity.bg(0xFF1E2623, 14));cover.setClipToOutline(true);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(activity.dp(110), activity.dp(166));
        coverParams.rightMargin = activity.dp(14);
        content.addView(cover, coverParams);
        if (video.poster != null && !video.poster.isEmpty()) activity.poster(video.poster, cover);

        LinearLayout copy = activity.vertical();
        content.addView(copy, new LinearLayout.LayoutParams(0, -1, 1));
        TextView kicker = activity.text("✦ 今日首推 · " + site.name, 11, Color.WHITE);
        kicker.setTypeface(null, Typeface.BOLD);kicker.setSingleLine(true);kicker.setEllipsize(TextUtils.TruncateAt.END);
        kicker.setPadding(activity.dp(9), activity.dp(3), activity.dp(9), activity.dp(3));
        kicker.setBackground(glassBg(0x38FFFFFF, 0x24FFFFFF, activity.dp(999), activity.dp(0.6f), 0x33FFFFFF));
        copy.addView(kicker, new LinearLayout.LayoutParams(-2, -2));
        TextView heroTitle = activity.text(video.title, 18, Color.WHITE);
        heroTitle.setTypeface(null, Typeface.BOLD);heroTitle.setMaxLines(2);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        heroTitle.setPadding(0, activity.dp(7), 0, activity.dp(5));copy.addView(heroTitle);
        LinearLayout meta = activity.row();
        // Year, area and remarks each become a chip when non-blank. The meta row is added only if
        // at least one chip was made.
        boolean hasMeta=false;for(String item:new String[]{video.year,video.area,video.remarks}){
            if(item==null||item.trim().isEmpty())continue;hasMeta=true;
            TextView chip=activity.text(item.trim(),10.5f,0xFFD1D5DB);chip.setTypeface(null,Typeface.BOLD);
            chip.setSingleLine(true);chip.setEllipsize(TextUtils.TruncateAt.END);chip.setMaxWidth(activity.dp(110));
            chip.setPadding(activity.dp(7),activity.dp(2),activity.dp(7),activity.dp(2));
            chip.setBackground(activity.bg(0x29FFFFFF,6));LinearLayout.LayoutParams chipParams=new LinearLayout.LayoutParams(-2,-2);
            chipParams.rightMargin=activity.dp(6);meta.addView(chip,chipParams);
        }
        if (hasMeta) copy.addView(meta, new LinearLayout.LayoutParams(-1, -2));
        // A weighted spacer pushes the play button to the bottom of the text column.
        copy.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        LinearLayout action=activity.row();action.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
        TextView button=activity.text("▶ 立即观看",12.5f,0xFF0B0F0D);button.setTypeface(null,Typeface.BOLD);
        button.setGravity(Gravity.CENTER);button.setPadding(activity.dp(14),activity.dp(7),activity.dp(14),activity.dp(7));
        button.setBackground(glassBg(0xFFFFFFFF,0xFFEAEAF0,activity.dp(999),0,0));
        action.addView(button,new LinearLayout.LayoutParams(-2,-2));copy.addView(action,new LinearLayout.LayoutParams(-1,-2));
        return hero;
    }

    /**
     * Builds filter definitions from the schema for the selected category, or for the first
     * category on the home listing. For sites reporting supported(), keys that
     * VideoFilters.allowedKey rejects are marked local-only, so they filter fetched items instead
     * of going to the site.
     */
    private List<VideoFilters.Definition> mobileFilterDefinitions() {
        String category = selectedCategoryId.isEmpty() && !currentCategories.isEmpty() ? currentCategories.get(0).id : selectedCategoryId;
        List<VideoFilters.Definition> defs = VideoFilters.definitions(filterSchema, category, currentVideos);
        if (currentSite != null && currentSite.supported()) {
            for (VideoFilters.Definition def : defs) {
                if (!VideoFilters.allowedKey(def.key)) def.remote = false;
            }
        }
        return defs;
    }

    /**
     * The chip whose id equals selectedCategoryId is drawn white and bold. Tapping an
     * already-selected chip does nothing. Any other chip selects its id, clears filters, returns
     * to page 1 and the top of the list, then calls loadPage and resetShell in that order.
     * renderHomeTab passes the chip redraw as loadPage and the fetch as resetShell, so the chips
     * redraw before the load starts.
     */
    private void addCategoryChip(LinearLayout bar,String label,String id,Runnable loadPage,Runnable resetShell){
        boolean active=selectedCategoryId.equals(id);
        float navScale=Prefs.clampNavScale(activity.prefs.getInt("nav_scale_percent",100))/100f;
        TextView chip=activity.text(label,13*navScale,active?0xFF000000:0xFFF3F4F6);
        chip.setTypeface(null,active?Typeface.BOLD:Typeface.NORMAL);chip.setGravity(Gravity.CENTER);
        chip.setPadding(activity.dp(15*navScale),activity.dp(7*navScale),activity.dp(15*navScale),activity.dp(7*navScale));
        if(active)chip.setBackground(glassBg(0xFFFFFFFF,0xFFEAEAF0,activity.dp(999),activity.dp(0.7f),0xFFFFFFFF));
        else chip.setBackground(glassBg(0xCC262E2B,0xB81A211F,activity.dp(999),activity.dp(0.7f),0x2EFFFFFF));
        MobileDetailScreen.bindTouchFeedback(chip);
        chip.setOnClickListener(v->{if(selectedCategoryId.equals(id))return;selectedCategoryId=id;selectedFilters.clear();currentPage=1;homeScrollY=0;loadPage.run();resetShell.run();});
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2);p.rightMargin=activity.dp(8);bar.addView(chip,p);
    }

    /**
     * Lays out videos as rows of equal-width cards, starting at index start. A start of 0 or an
     * empty grid rebuilds everything. Otherwise new cards continue the last row, after its spacer
     * cells are removed.
     */
    private void renderVideoGrid(LinearLayout grid, Cms.Site site,List<Cms.Video> videos,int start){
        if(start<0)start=0;
        if (start==0||grid.getChildCount()==0){grid.removeAllViews();start=0;}
        float width=activity.windowWidth()/activity.getResources().getDisplayMetrics().density;
        // Columns from the window width in dp: ≥720 gives 5, ≥520 gives 4, otherwise 3. Poster
        // density 0 removes one column (minimum 2) and density 2 adds one (maximum 6). For
        // example, a 411 dp window at density 2 gets 4 columns.
        int columns=width>=720?5:width>=520?4:3;
        int density=activity.prefs.getInt("mobile_poster_density",1);
        if(density==0)columns=Math.max(2,columns-1);else if(density==2)columns=Math.min(6,columns+1);
        int subtitleMode=activity.prefs.getInt("mobile_card_subtitle",0);
        int horizontalPadding=width>=640&&!activity.isPortrait()?116:32;
        // Card width is only an estimate in dp, used for the poster height of 1.48 times the
        // width; real widths come from the row weights. For example, 411 dp with 3 columns and 32
        // dp padding gives (411 − 32 − 24) / 3 = 118 dp and a 175 dp poster.
        int spacing=12,cardWidth=Math.max(76,(int)((width-horizontalPadding-spacing*(columns-1))/columns));
        int thumbHeight=Math.round(cardWidth*1.48f);
        LinearLayout row=null;
        // Appending into a partly filled last row: its placeholder spacers are removed so new
        // cards can take their places.
        if(start>0&&start%columns!=0&&grid.getChildCount()>0){View tail=grid.getChildAt(grid.getChildCount()-1);
            if(tail instanceof LinearLayout){row=(LinearLayout)tail;for(int i=row.getChildCount()-1;i>=0;i--)if("grid-spacer".equals(row.getChildAt(i).getTag()))row.removeViewAt(i);}
        }
        for(int i=start;i<videos.size();i++){
            // A new row starts at each multiple of columns, or when no row is open yet.
            int col=i%columns;if(col==0||row==null){row=activity.row();row.setGravity(Gravity.TOP);grid.addView(row,new LinearLayout.LayoutParams(-1,-2));}
            Cms.Video video=videos.get(i);LinearLayout item=activity.vertical();
            // The first card is tagged "primary"; the others are tagged by video id.
            item.setTag(i==0?"primary":"video:"+video.id);
            MobileDetailScreen.bindTouchFeedback(item);item.setOnClickListener(v->activity.openListing(site,video));
            FrameLayout posterFrame=new FrameLayout(activity);
            posterFrame.setBackground(glassBg(0xFF1C2421,0xFF141A18,activity.dp(12),activity.dp(0.6f),0x26FFFFFF));
            posterFrame.setClipToOutline(true);
            ImageView poster=new ImageView(activity);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            posterFrame.addView(poster,new FrameLayout.LayoutParams(-1,-1));
            if(video.poster!=null&&!video.poster.isEmpty())activity.poster(video.poster,poster);
            if(video.remarks!=null&&!video.remarks.trim().isEmpty()){
                FrameLayout badge=new FrameLayout(activity);
                badge.setPadding(activity.dp(7),activity.dp(16),activity.dp(7),activity.dp(5));
                badge.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x00000000,0xC8000000}));
                TextView remarks=activity.text(video.remarks.trim(),10,0xFFF5F7FA);
                remarks.setTypeface(null,Typeface.BOLD);remarks.setSingleLine(true);
                remarks.setEllipsize(TextUtils.TruncateAt.END);remarks.setGravity(Gravity.END);
                badge.addView(remarks,new FrameLayout.LayoutParams(-1,-2,Gravity.END|Gravity.BOTTOM));
                posterFrame.addView(badge,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
            }
            item.addView(posterFrame,new LinearLayout.LayoutParams(-1,activity.dp(thumbHeight)));
            TextView title=activity.text(video.title,13,0xFFF5F7FA);title.setTypeface(null,Typeface.BOLD);
            title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(activity.dp(1),activity.dp(7),activity.dp(1),0);item.addView(title);
            if(subtitleMode!=3){
                String subtitle=formatCardSubtitle(video,site,subtitleMode);
                TextView subtitleView=activity.text(subtitle,11,0xFF8E959E);
                subtitleView.setSingleLine(true);subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                subtitleView.setPadding(activity.dp(1),activity.dp(2),activity.dp(1),activity.dp(2));
                item.addView(subtitleView);
            }
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);
            // Outer columns get no outside margin, so the edges line up with the grid padding.
            params.leftMargin=col==0?0:activity.dp(5);params.rightMargin=col==columns-1?0:activity.dp(5);
            params.topMargin=activity.dp(4);params.bottomMargin=activity.dp(14);row.addView(item,params);
        }
        // Pads the final row with spacers so its cards keep the same width. For example, 7 videos
        // in 3 columns leave 1 in the last row, which gets 2 spacers.
        if(row!=null){int filled=videos.size()%columns;if(filled>0)for(int i=filled;i<columns;i++){View spacer=new View(activity);spacer.setTag("grid-spacer");
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,1,1);p.leftMargin=activity.dp(5);p.rightMargin=i==columns-1?0:activity.dp(5);row.addView(spacer,p);}
        }
    }

    /**
     * Mode 2 shows the site name, and mode 0 prefers the remarks. Otherwise the year is joined
     * with the area, or with the tag when the area is blank and the tag is not "folder". It then
     * falls back to remarks and finally to the site name. For example, year "2023", a blank area
     * and tag "剧集" give "2023 · 剧集".
     */
    private static String formatCardSubtitle(Cms.Video video, Cms.Site site, int mode) {
        if (mode == 2) return site != null && site.name != null ? site.name : "";
        if (mode == 0 && video.remarks != null && !video.remarks.trim().isEmpty()) return video.remarks.trim();
        String year = video.year == null ? "" : video.year.trim();
        String area = video.area == null ? "" : video.area.trim();
        String type = video.tag == null ? "" : video.tag.trim();
        StringBuilder builder = new StringBuilder();
        if (!year.isEmpty()) builder.append(year);
        if (!area.isEmpty()) { if (builder.length() > 0) builder.append(" · "); builder.append(area); }
        else if (!type.isEmpty() && !"folder".equalsIgnoreCase(type)) { if (builder.length() > 0) builder.append(" · "); builder.append(type); }
        if (builder.length() > 0) return builder.toString();
        if (video.remarks != null && !video.remarks.trim().isEmpty()) return video.remarks.trim();
        return site != null && site.name != null ? site.name : "";
    }

/** 移动端外壳：空状态欢迎页与导入入口。 */
    private void renderEmptyWelcome() {
        // The card sits in a viewport-filling ScrollView so it stays reachable on short windows
        // and with large fonts.
        ScrollView scrollView = new ScrollView(a);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        contentContainer.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout wrapper = a.vertical();
        wrapper.setGravity(16); // CENTER_VERTICAL
        wrapper.setPadding(a.dp(22), statusBarHeight() + a.dp(20), a.dp(22), a.dp(110));
        scrollView.addView(wrapper, new FrameLayout.LayoutParams(-1, -2));

        // 玻璃拟态毛玻璃卡容器
        LinearLayout card = a.vertical();
        card.setGravity(1); // CENTER_HORIZONTAL
        card.setPadding(a.dp(24), a.dp(26), a.dp(24), a.dp(26));
        card.setBackground(glassBg(0xD818221E, 0xD8101715, a.dp(26), a.dp(0.8f), 0x33FFFFFF));
        wrapper.addView(card, new LinearLayout.LayoutParams(-1, -2));

        // 品牌 Logo 标志（logo_mark，64dp），点击进入或退出隐私空间
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.logo_mark);
        logo.setContentDescription(a.privateMode ? "退出隐私空间" : "Marco Movie");
        logo.setOnClickListener(v -> {
            if (a.privateMode) {
                PrivacySpace.switchSpace(a, false);
            } else {
                PrivacySpace.logoTap(a);
            }
        });
        card.addView(logo, new LinearLayout.LayoutParams(a.dp(64), a.dp(64)));
        a.gap(card, 12);

        // 隐私空间顶层常驻一个"退出"按钮，随时可退回普通空间
        if (a.privateMode) {
            // In private mode an exit button sits directly under the logo, in addition to the logo
            // tap.
            addMobileActionBtn(card, "退出隐私空间", 0xFF1E2724, 0xFFF5F5F7, () -> PrivacySpace.switchSpace(a, false));
            a.gap(card, 12);
        }

        TextView title = a.text("把今晚，留给好故事。", 23, 0xFFF5F5F7);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(17); // CENTER
        card.addView(title);
        a.gap(card, 10);

        TextView description = a.text("导入你自己合法获取的影视配置，支持单仓/多仓配置地址、JSON 文本及手机剪贴板一键导入。", 13.5f, 0xFFA1A1AA);
        description.setGravity(17); // CENTER
        description.setLineSpacing(a.dp(4), 1.0f);
        card.addView(description);
        a.gap(card, 22);

        // 输入框
        LinearLayout inputRow = a.row();
        EditText inputBox = new EditText(a);
        inputBox.setHint("输入或长按粘贴配置网址 https://\u2026");
        inputBox.setHintTextColor(0xFF6B7280);
        inputBox.setTextColor(0xFFF5F5F7);
        inputBox.setTextSize(13);
        inputBox.setSingleLine(true);
        inputBox.setShowSoftInputOnFocus(true);
        inputBox.setLongClickable(true);
        inputBox.setTextIsSelectable(true);
        inputBox.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(10));
        inputBox.setBackground(a.bg(0xFF1E2724, 999));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, -2, 1);
        inputParams.rightMargin = a.dp(8);
        inputRow.addView(inputBox, inputParams);

        TextView importBtn = a.text("导入", 13, 0xFFFFFFFF);
        importBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        importBtn.setGravity(17); // CENTER
        importBtn.setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(10));
        importBtn.setBackground(a.bg(0xFF0A84FF, 999));
        MobileDetailScreen.bindTouchFeedback(importBtn);
        // The raw text goes to importTextOrUrl, which trims it and shows a toast if it is empty.
        importBtn.setOnClickListener(v -> importTextOrUrl(a, inputBox.getText().toString()));
        inputRow.addView(importBtn);
        card.addView(inputRow, new LinearLayout.LayoutParams(-1, -2));
        a.gap(card, 12);

        addMobileActionBtn(card, "一键粘贴剪贴板并导入", 0xFF0A84FF, 0xFFFFFFFF, () -> pasteConfigFromClipboard(a));
        a.gap(card, 10);
        addMobileActionBtn(card, "选择本地配置或本地包 (.json/.js/.py/.zip)", 0xFF1E2724, 0xFFF5F5F7, a::pickConfig);
        a.gap(card, 10);
        addMobileActionBtn(card, "导入电视直播源 (M3U / TXT / JSON)", 0xFF1E2724, 0xFFF5F5F7, () -> SourceController.showLiveImportDialog(a));

        // Sync is not offered in private mode. After a sync, the shell is rebuilt so imported
        // config and records appear.
        if (!a.privateMode) {
            a.gap(card, 10);
            addMobileActionBtn(card, "从多端同步拉取配置与记录 (WebDAV / 局域网)", 0xFF1E2724, 0xFF5AC8FA,
                    () -> CloudSyncDialog.show(a, () -> show(a)));
        }

        a.gap(wrapper, 18);
        TextView disclaimer = a.text("本产品仅为播放工具，不内置、不提供、不托管任何影视资源或配置地址。", 11.5f, 0xFF6B7280);
        disclaimer.setGravity(17); // CENTER
        disclaimer.setLineSpacing(a.dp(3), 1.0f);
        wrapper.addView(disclaimer);
    }

    /**
     * Full-width pill button; bg is a solid color passed to the activity's bg helper.
     */
    private void addMobileActionBtn(LinearLayout parent, String label, int bg, int fg, Runnable action) {
        TextView button = a.text(label, 14, fg);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setGravity(17); // CENTER
        button.setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(12));
        button.setBackground(a.bg(bg, 999));
        MobileDetailScreen.bindTouchFeedback(button);
        button.setOnClickListener(v -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds the search tab. Per-site results arrive from a SearchCoordinator and are appended to
     * the static cachedSearchHits. applySearchResults rebuilds the visible list: filtered by site,
     * sorted by score, capped at 180 rows taken from a pool. flushPendingRender throttles those
     * rebuilds. On entry the tab either restores the cached session or runs the pending keyword.
     */
    private void renderSearchTab() {
        // Switching between the normal and private spaces discards the cached session before
        // anything is shown.
        if (cachedSearchPrivate != a.privateMode) clearSearchSession();
        cachedSearchPrivate = a.privateMode;

        LinearLayout page = a.vertical();
        page.setPadding(a.dp(16), statusBarHeight() + a.dp(10), a.dp(16), 0);
        contentContainer.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout searchBar = a.row();
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView run = a.text("‹", 22, 0xFFFFFFFF);
        run.setGravity(Gravity.CENTER);
        run.setBackground(glassBg(0xB034343A, 0xC01E1E22, a.dp(999), a.dp(0.8f), 0x38FFFFFF));
        MobileDetailScreen.bindTouchFeedback(run);
        // The back arrow returns to the home tab, which also closes the running search through
        // switchTab.
        run.setOnClickListener(v -> switchTab(0));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(a.dp(38), a.dp(38));
        backParams.rightMargin = a.dp(10);
        searchBar.addView(run, backParams);

        LinearLayout searchBox = a.row();
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setPadding(a.dp(14), a.dp(3), a.dp(5), a.dp(3));
        searchBox.setBackground(glassBg(0xD4222A27, 0xC4181E1C, a.dp(999), a.dp(0.8f), 0x33FFFFFF));
        EditText input = new EditText(a);
        input.setHint("搜索片名、演员或拼音首字母…");
        input.setHintTextColor(0xFF7C858E);
        input.setTextColor(0xFFF5F5F7);
        input.setTextSize(14);
        input.setSingleLine(true);
        input.setBackgroundColor(0x00000000);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(a.dp(2), a.dp(7), a.dp(8), a.dp(7));
        if (!pendingSearchKeyword.isEmpty()) {
            input.setText(pendingSearchKeyword);
            input.setSelection(pendingSearchKeyword.length());
        }
        searchBox.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        TextView clear = a.text("✕", 13, 0xFFA1A1AA);
        clear.setGravity(Gravity.CENTER);
        clear.setPadding(a.dp(8), a.dp(6), a.dp(8), a.dp(6));
        MobileDetailScreen.bindTouchFeedback(clear);
        searchBox.addView(clear);
        TextView searchButton = a.text("搜索", 13, 0xFFFFFFFF);
        searchButton.setTypeface(null, Typeface.BOLD);
        searchButton.setGravity(Gravity.CENTER);
        searchButton.setPadding(a.dp(14), a.dp(7), a.dp(14), a.dp(7));
        searchButton.setBackground(a.bg(0xFF0A84FF, 999));
        MobileDetailScreen.bindTouchFeedback(searchButton);
        searchBox.addView(searchButton);
        searchBar.addView(searchBox, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(searchBar, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout historyContainer = a.vertical();
        page.addView(historyContainer, new LinearLayout.LayoutParams(-1, -2));

        TextView status = a.text("输入关键词搜索全部已启用的片源", 12, 0xFFA1A1AA);
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(6));
        page.addView(status);

        HorizontalScrollView siteFilterScroll = new HorizontalScrollView(a);
        siteFilterScroll.setHorizontalScrollBarEnabled(false);
        siteFilterScroll.setPadding(0, a.dp(2), 0, a.dp(8));
        siteFilterScroll.setVisibility(View.GONE);
        // Records the filter bar's offset on every scroll so a later visit can restore it.
        bindScrollChanged(siteFilterScroll, () -> cachedSiteFilterScrollX = siteFilterScroll.getScrollX());
        LinearLayout siteFilterRow = a.row();
        siteFilterRow.setGravity(Gravity.CENTER_VERTICAL);
        siteFilterScroll.addView(siteFilterRow);
        page.addView(siteFilterScroll, new LinearLayout.LayoutParams(-1, -2));

        ScrollView resultsScroll = new ScrollView(a);
        resultsScroll.setFillViewport(true);
        resultsScroll.setVerticalScrollBarEnabled(false);
        resultsScroll.setClipToPadding(false);
        bindScrollChanged(resultsScroll, () -> cachedSearchScrollY = resultsScroll.getScrollY());
        final boolean[] userTouching = {false};
        final boolean[] pendingUpdate = {false};
        final Runnable[] flushPendingRender = new Runnable[1];
        // Tracks finger contact so list rebuilds wait while the user is touching. It returns
        // false, so scrolling is not affected. On release, a deferred rebuild runs 48 ms later.
        resultsScroll.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) userTouching[0] = true;
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                userTouching[0] = false;
                if (pendingUpdate[0] && flushPendingRender[0] != null) {
                    pendingUpdate[0] = false;
                    a.ui.postDelayed(flushPendingRender[0], 48);
                }
            }
            return false;
        });
        page.addView(resultsScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout results = a.vertical();
        results.setPadding(0, 0, 0, a.dp(106));
        resultsScroll.addView(results, new FrameLayout.LayoutParams(-1, -2));
        // Bumped by each search and each clear. Result callbacks and the delayed status reset
        // compare against it and drop stale work.
        final int[] version = {0};
        // Built result rows, keyed by site key and video id, reused across re-renders.
        final java.util.Map<String, View> searchRowPool = new java.util.HashMap<>();
        final boolean[] applyScheduled = {false};
        final long[] lastApplyTime = {0};

        // Shows the first line of the cached status. With a site filter set and hits present, it
        // shows the filtered count instead. For example, 12 of 40 hits from the chosen site gives
        // "已筛选「name」：12 条（共 40 条）".
        final Runnable updateStatus = () -> {
            int nl = cachedSearchStatus.indexOf('\n');
            String base = nl < 0 ? cachedSearchStatus : cachedSearchStatus.substring(0, nl);
            if (!cachedSearchSiteFilter.isEmpty() && !cachedSearchHits.isEmpty()) {
                int n = 0;
                String siteName = cachedSearchSiteFilter;
                for (CachedSearchHit hit : cachedSearchHits) {
                    if (hit.site != null && cachedSearchSiteFilter.equals(hit.site.key)) {
                        n++;
                        siteName = hit.site.name;
                    }
                }
                base = "已筛选「" + siteName + "」：" + n + " 条（共 " + cachedSearchHits.size() + " 条）";
            }
            status.setText(base);
        };

        final Runnable[] applySearchResults = new Runnable[1];
        final Runnable[] renderSiteFilters = new Runnable[1];
        // Captured once per render; hits from this site get the current-site boost in scoring and
        // come first among the filter chips.
        final String activeSiteKey = currentSite != null ? currentSite.key : a.prefs.getString("selected_site", "");
        applySearchResults[0] = () -> {
            java.util.List<CachedSearchHit> visible = new java.util.ArrayList<>();
            for (CachedSearchHit hit : cachedSearchHits) {
                if (!cachedSearchSiteFilter.isEmpty() && (hit.site == null || !cachedSearchSiteFilter.equals(hit.site.key))) continue;
                visible.add(hit);
            }
            String query = cachedSearchKeyword;
            // Highest score first. Collections.sort is stable, so hits with equal scores keep
            // their arrival order.
            java.util.Collections.sort(visible, (left, right) -> {
                boolean leftCurrent = left.site != null && activeSiteKey != null && activeSiteKey.equals(left.site.key);
                boolean rightCurrent = right.site != null && activeSiteKey != null && activeSiteKey.equals(right.site.key);
                int leftScore = SearchVariants.scoreVideo(query, left.video, left.site == null ? "" : left.site.name, leftCurrent);
                int rightScore = SearchVariants.scoreVideo(query, right.video, right.site == null ? "" : right.site.name, rightCurrent);
                return Integer.compare(rightScore, leftScore);
            });
            // At most 180 rows are shown, whatever the hit count.
            int limit = Math.min(visible.size(), 180);
            java.util.List<View> targetRows = new java.util.ArrayList<>(limit);
            for (int i = 0; i < limit; i++) {
                CachedSearchHit hit = visible.get(i);
                // The NUL separator keeps key pairs apart: site "a" with id "bc" cannot collide
                // with site "ab" and id "c".
                String rowKey = (hit.site == null ? "" : hit.site.key) + "\0" + (hit.video == null ? "" : hit.video.id);
                View row = searchRowPool.get(rowKey);
                if (row == null) {
                    row = buildSearchResultRow(hit.site, hit.video);
                    searchRowPool.put(rowKey, row);
                }
                targetRows.add(row);
            }
            // When the same rows already sit in the same order, the view tree is left alone,
            // avoiding a relayout and scroll jumps.
            boolean unchanged = results.getChildCount() == targetRows.size();
            if (unchanged) {
                for (int i = 0; i < targetRows.size(); i++) {
                    if (results.getChildAt(i) != targetRows.get(i)) { unchanged = false; break; }
                }
            }
            if (!unchanged) {
                results.removeAllViews();
                for (int i = 0; i < targetRows.size(); i++) {
                    View row = targetRows.get(i);
                    // A pooled row still attached elsewhere is detached first, since a view can
                    // have only one parent.
                    if (row.getParent() instanceof ViewGroup) ((ViewGroup) row.getParent()).removeView(row);
                    results.addView(row);
                }
            }
            lastApplyTime[0] = SystemClock.uptimeMillis();
            updateStatus.run();
            // The chips are rebuilt after every list update so their counts follow the hits.
            if (renderSiteFilters[0] != null) renderSiteFilters[0].run();
        };
        // Re-renders at most once per 220 ms; while the list is touched only the status is refreshed
        // and the render is replayed once the finger lifts.
        flushPendingRender[0] = () -> {
            if (userTouching[0]) {
                pendingUpdate[0] = true;
                // While touched, only the status text updates; the list rebuild is marked pending
                // for the release handler.
                updateStatus.run();
                return;
            }
            long now = SystemClock.uptimeMillis();
            // For example, a rebuild 100 ms ago leaves a 120 ms wait, and one delayed rebuild is
            // queued for then. A wait under 32 ms is raised to 32.
            long wait = 220 - (now - lastApplyTime[0]);
            if (wait <= 0) {
                applyScheduled[0] = false;
                pendingUpdate[0] = false;
                applySearchResults[0].run();
            } else if (!applyScheduled[0]) {
                applyScheduled[0] = true;
                a.ui.postDelayed(() -> {
                    applyScheduled[0] = false;
                    // The delayed run checks the touch state again, since the finger may have come
                    // down while it waited.
                    if (userTouching[0]) { pendingUpdate[0] = true; updateStatus.run(); }
                    else { pendingUpdate[0] = false; applySearchResults[0].run(); }
                }, Math.max(32, wait));
            }
        };
        // Rebuilds the site chips from cachedSearchHits. The current site comes first when it has
        // hits, then the other sites in first-hit order, each with its count. A filter naming a
        // site with no hits is cleared. With two or more sites, a "筛选线路" button opens the same
        // choices in a drawer.
        renderSiteFilters[0] = () -> {
            siteFilterRow.removeAllViews();
            if (cachedSearchHits.isEmpty()) { siteFilterScroll.setVisibility(View.GONE); return; }

            java.util.Map<String, Cms.Site> sitesInOrder = new java.util.LinkedHashMap<>();
            java.util.Map<String, Integer> siteCount = new java.util.HashMap<>();

            // Putting the current site in first fixes its position, because the later put of the
            // same key keeps the original place.
            if (activeSiteKey != null && !activeSiteKey.isEmpty()) {
                for (CachedSearchHit h : cachedSearchHits) {
                    if (h.site != null && activeSiteKey.equals(h.site.key)) {
                        sitesInOrder.put(h.site.key, h.site);
                        break;
                    }
                }
            }
            // Insertion order comes from the first hit of each site; counting skips hits with no
            // site or site key.
            for (CachedSearchHit hit : cachedSearchHits) {
                if (hit.site != null && hit.site.key != null) {
                    sitesInOrder.put(hit.site.key, hit.site);
                    Integer c = siteCount.get(hit.site.key);
                    siteCount.put(hit.site.key, c == null ? 1 : c + 1);
                }
            }

            if (!cachedSearchSiteFilter.isEmpty() && !siteCount.containsKey(cachedSearchSiteFilter)) {
                cachedSearchSiteFilter = "";
            }

            siteFilterScroll.setVisibility(View.VISIBLE);

            if (sitesInOrder.size() >= 2) {
                TextView lineFilter = a.text("筛选线路 ▾", 12, 0xFF5AC8FA);
                lineFilter.setTypeface(null, Typeface.BOLD);
                lineFilter.setSingleLine(true);
                lineFilter.setPadding(a.dp(12), a.dp(5), a.dp(12), a.dp(5));
                lineFilter.setBackground(glassBg(0xD81B2A34, 0xC8131F28, a.dp(999), a.dp(0.8f), 0x405AC8FA));
                MobileDetailScreen.bindTouchFeedback(lineFilter);
                lineFilter.setOnClickListener(vv -> {
                    java.util.List<String> keys = new java.util.ArrayList<>();
                    java.util.List<String> labels = new java.util.ArrayList<>();
                    keys.add(""); labels.add("全部线路（" + cachedSearchHits.size() + "）");
                    int initialIndex = 0;
                    for (java.util.Map.Entry<String, Cms.Site> e : sitesInOrder.entrySet()) {
                        String k = e.getKey(); Cms.Site s = e.getValue();
                        int n = siteCount.containsKey(k) ? siteCount.get(k) : 0;
                        // Index 0 of the drawer is "all", so each site's index is its position
                        // plus one.
                        if (k.equals(cachedSearchSiteFilter)) initialIndex = keys.size();
                        keys.add(k); labels.add(s.name + "（" + n + "）");
                    }
                    showDrawerPicker(a, "筛选搜索线路", "选择仅展示指定片源的搜索结果，或恢复查看全部线路", labels.toArray(new String[0]), initialIndex, which -> {
                        if (which >= 0 && which < keys.size()) {
                            cachedSearchSiteFilter = keys.get(which);
                            cachedSearchScrollY = 0;
                            resultsScroll.scrollTo(0, 0);
                            applySearchResults[0].run();
                        }
                    });
                });
                LinearLayout.LayoutParams lineFilterParams = new LinearLayout.LayoutParams(-2, -2);
                lineFilterParams.rightMargin = a.dp(7);
                siteFilterRow.addView(lineFilter, lineFilterParams);
            }

            boolean allSelected = cachedSearchSiteFilter.isEmpty();
            TextView all = a.text("全部 (" + cachedSearchHits.size() + ")", 12, allSelected ? 0xFF000000 : 0xFFE5E7EB);
            all.setTypeface(null, allSelected ? Typeface.BOLD : Typeface.NORMAL);
            all.setSingleLine(true);
            all.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
            all.setBackground(allSelected
                    ? glassBg(0xFFFFFFFF, 0xFFEAEAF0, a.dp(999), 0, 0)
                    : glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
            MobileDetailScreen.bindTouchFeedback(all);
            all.setOnClickListener(v -> {
                if (!cachedSearchSiteFilter.isEmpty()) {
                    cachedSearchSiteFilter = "";
                    cachedSearchScrollY = 0;
                    resultsScroll.scrollTo(0, 0);
                    applySearchResults[0].run();
                }
            });
            LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(-2, -2);
            allParams.rightMargin = a.dp(7);
            siteFilterRow.addView(all, allParams);

            for (java.util.Map.Entry<String, Cms.Site> e : sitesInOrder.entrySet()) {
                String k = e.getKey();
                Cms.Site s = e.getValue();
                int n = siteCount.containsKey(k) ? siteCount.get(k) : 0;
                boolean sel = k.equals(cachedSearchSiteFilter);
                TextView chip = a.text(s.name + " (" + n + ")", 12, sel ? 0xFF000000 : 0xFFE5E7EB);
                chip.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
                chip.setSingleLine(true);
                chip.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
                chip.setBackground(sel
                        ? glassBg(0xFFFFFFFF, 0xFFEAEAF0, a.dp(999), 0, 0)
                        : glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
                MobileDetailScreen.bindTouchFeedback(chip);
                chip.setOnClickListener(v -> {
                    // Tapping the selected chip clears the filter; tapping another chip selects
                    // its site.
                    cachedSearchSiteFilter = sel ? "" : k;
                    cachedSearchScrollY = 0;
                    resultsScroll.scrollTo(0, 0);
                    applySearchResults[0].run();
                });
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
                chipParams.rightMargin = a.dp(7);
                siteFilterRow.addView(chip, chipParams);
            }
        };

        // Cancels the running search and clears the whole session. It then shows "已取消搜索", which
        // goes back to the prompt after 1.2 s unless another search or clear changes version
        // first.
        clear.setOnClickListener(v -> {
            ++version[0];
            final int token = version[0];
            if (activeSearchCoordinator != null) {
                activeSearchCoordinator.close();
                activeSearchCoordinator = null;
            }
            input.setText("");
            searchRowPool.clear();
            pendingUpdate[0] = false;
            cachedSearchKeyword = "";
            cachedSearchSiteFilter = "";
            cachedSearchStatus = "";
            cachedSearchHits.clear();
            cachedSearchScrollY = 0;
            cachedSiteFilterScrollX = 0;
            siteFilterRow.removeAllViews();
            siteFilterScroll.setVisibility(View.GONE);
            a.cancelPageRequests();
            results.removeAllViews();
            status.setText("已取消搜索");
            a.ui.postDelayed(() -> {
                if (version[0] == token) status.setText("输入关键词搜索全部已启用的片源");
            }, 1200);
        });

        final Runnable[] runSearch = new Runnable[1];
        final Runnable[] loadSearchHistory = new Runnable[1];
        // Shows up to 12 saved keywords as chips, skipping empty entries. Stored JSON that fails
        // to parse leaves the area empty. Tapping a chip fills the box and searches.
        loadSearchHistory[0] = () -> {
            historyContainer.removeAllViews();
            try {
                org.json.JSONArray hist = new org.json.JSONArray(a.prefs.getString("global_search_history", "[]"));
                if (hist.length() == 0) return;
                LinearLayout hdr = a.row();
                hdr.setPadding(a.dp(2), a.dp(10), a.dp(2), a.dp(4));
                hdr.addView(a.text("历史搜索", 12, 0xFFA1A1AA), new LinearLayout.LayoutParams(0, -2, 1));
                TextView clearHist = a.text("清空", 12, 0xFF0A84FF);
                MobileDetailScreen.bindTouchFeedback(clearHist);
                clearHist.setOnClickListener(cv -> {
                    a.prefs.edit().putString("global_search_history", "[]").apply();
                    historyContainer.removeAllViews();
                });
                hdr.addView(clearHist);
                historyContainer.addView(hdr);
                HorizontalScrollView histScroll = new HorizontalScrollView(a);
                histScroll.setHorizontalScrollBarEnabled(false);
                LinearLayout histRow = a.row();
                histScroll.addView(histRow);
                for (int i = 0; i < Math.min(12, hist.length()); i++) {
                    String kw = hist.optString(i);
                    if (kw.isEmpty()) continue;
                    TextView ht = a.text(kw, 12, 0xFFE5E7EB);
                    ht.setPadding(a.dp(13), a.dp(6), a.dp(13), a.dp(6));
                    ht.setBackground(glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
                    MobileDetailScreen.bindTouchFeedback(ht);
                    ht.setOnClickListener(hv -> {
                        input.setText(kw);
                        input.setSelection(kw.length());
                        runSearch[0].run();
                    });
                    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
                    hp.rightMargin = a.dp(8);
                    histRow.addView(ht, hp);
                }
                historyContainer.addView(histScroll);
            } catch (Exception ignored) {}
        };

        // Checks the keyword and config and hides the keyboard. It records history outside private
        // mode, resets the session, picks available searchable sites with the current site first,
        // and starts a SearchCoordinator whose per-site callback merges hits on the UI thread.
        runSearch[0] = () -> {
            String keyword = input.getText().toString().trim();
            if (keyword.isEmpty()) { a.toast("请输入搜索关键词"); return; }
            // Without a config or sites, the import dialog opens instead of searching.
            if (a.config == null || a.config.sites.isEmpty()) { showMobileImportDialog(a); return; }

            try {
                android.view.inputmethod.InputMethodManager imm =
                        (android.view.inputmethod.InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            } catch (Exception ignored) {}

            if (!a.privateMode) {
                try {
                    org.json.JSONArray hist = new org.json.JSONArray(a.prefs.getString("global_search_history", "[]"));
                    // The new keyword goes first, followed by up to 15 earlier distinct ones. For
                    // example, [b, a, c] after searching "a" becomes [a, b, c].
                    org.json.JSONArray trimmed = new org.json.JSONArray();
                    trimmed.put(keyword);
                    for (int i = 0; i < hist.length() && trimmed.length() < 16; i++) {
                        String existing = hist.optString(i);
                        if (!existing.isEmpty() && !existing.equals(keyword)) trimmed.put(existing);
                    }
                    a.prefs.edit().putString("global_search_history", trimmed.toString()).apply();
                } catch (Exception ignored) {}
            }
            loadSearchHistory[0].run();

            // Captured per search; any callback holding an older token is ignored.
            final int token = ++version[0];
            if (activeSearchCoordinator != null) {
                activeSearchCoordinator.close();
                activeSearchCoordinator = null;
            }
            a.cancelPageRequests();
            results.removeAllViews();

            cachedSearchKeyword = keyword;
            cachedSearchSiteFilter = "";
            cachedSearchHits.clear();
            searchRowPool.clear();
            pendingUpdate[0] = false;
            cachedSearchScrollY = 0;
            cachedSiteFilterScrollX = 0;
            siteFilterRow.removeAllViews();
            siteFilterScroll.setVisibility(View.GONE);

            final java.util.List<Cms.Site> searchSites = new java.util.ArrayList<>();
            // Keeps the order SourcePreferences gives, but only sites that are available and
            // searchable.
            for (Cms.Site site : SourcePreferences.prioritized(a, a.config.sites)) if (a.available(site) && site.searchable) searchSites.add(site);
            final String currentSiteKey = currentSite != null ? currentSite.key : a.prefs.getString("selected_site", "");
            // Stable sort on "is not the current site", which moves the current site to the front
            // and keeps the rest in priority order.
            java.util.Collections.sort(searchSites, (left, right) -> Boolean.compare(!left.key.equals(currentSiteKey), !right.key.equals(currentSiteKey)));
            if (searchSites.isEmpty()) {
                cachedSearchStatus = "当前没有可搜索的片源";
                status.setText(cachedSearchStatus);
                return;
            }
            final java.util.List<String> terms = SearchVariants.mergeTerms(keyword, java.util.Collections.singletonList(keyword));
            // The status starts as a "searching N sites" message before any replies arrive.
            cachedSearchStatus = "正在并发搜索 " + searchSites.size() + " 个片源…";
            status.setText(cachedSearchStatus);
            final int[] siteDone = {0};
            final int[] hitTotal = {0};
            int configuredSearchThreads = a.prefs.getInt("search_threads", 6);
            SearchCoordinator.configureThreads(configuredSearchThreads);
            // For each site and term, SearchVariants.run goes through the merged terms, querying
            // page 1 and keeping only entries without an action. A verification-required source
            // error is rethrown as the coordinator's own exception type; other source errors pass
            // through.
            activeSearchCoordinator = new SearchCoordinator((site, term) -> SearchVariants.run(term, terms, out -> true, query -> {
                        java.util.List<Cms.Video> productive = new java.util.ArrayList<>();
                        try {
                            for (Cms.Video video : Cms.listing(a.engine(site).search(query, 1)).videos) {
                                if (video.action == null || video.action.isEmpty()) productive.add(video);
                            }
                            return productive;
                        } catch (CatPawHost.DrpySourceException e) {
                            if ("drpy_verification_required".equals(e.code)) {
                                throw new SearchCoordinator.VerificationRequiredException();
                            }
                            throw e;
                        }
                    }), (site, videos, error) -> a.ui.post(() -> {
                        // Replies from an earlier search or a cleared session are dropped here on
                        // the UI thread.
                        if (version[0] != token) return;
                        siteDone[0]++;
                        // Until some site has produced hits, an empty reply only updates the
                        // status. Once every site has answered with none, the status becomes the
                        // not-found message.
                        if ((videos == null || videos.isEmpty()) && hitTotal[0] == 0) {
                            cachedSearchStatus = siteDone[0] >= searchSites.size()
                                    ? "未找到与“" + keyword + "”相关的影片" : "正在并发搜索 " + searchSites.size() + " 个片源…";
                            flushPendingRender[0].run();
                            return;
                        }
                        int fresh = 0;
                        // Drops a video already held for the same site key and id; only new hits
                        // count toward the total.
                        for (Cms.Video video : videos == null ? java.util.Collections.<Cms.Video>emptyList() : videos) {
                            boolean dup = false;
                            for (CachedSearchHit ex : cachedSearchHits) {
                                if ((ex.site != null && site.key.equals(ex.site.key)) && ex.video != null && ex.video.id.equals(video.id)) { dup = true; break; }
                            }
                            if (!dup) {
                                cachedSearchHits.add(new CachedSearchHit(site, video));
                                fresh++;
                            }
                        }
                        hitTotal[0] += fresh;
                        cachedSearchStatus = hitTotal[0] > 0
                                ? "正在搜索…已完成 " + siteDone[0] + "/" + searchSites.size() + " 个片源，累计 " + hitTotal[0] + " 条"
                                : "正在并发搜索 " + searchSites.size() + " 个片源…";
                        flushPendingRender[0].run();
                    }), Prefs.clampSearchTimeoutSeconds(a.prefs.getInt("search_timeout", 20)) * 1000L, 90_000L);
            activeSearchCoordinator.start(searchSites, keyword);
            return;
        };

        searchButton.setOnClickListener(v -> runSearch[0].run());
        input.setOnEditorActionListener((v, act, ev) -> {
            // Accepts the IME search action or a hardware Enter key-down. Anything else returns
            // false so the editor handles it.
            if (act != EditorInfo.IME_ACTION_SEARCH && (ev == null || ev.getKeyCode() != KeyEvent.KEYCODE_ENTER || ev.getAction() != KeyEvent.ACTION_DOWN)) return false;
            runSearch[0].run();
            return true;
        });

        loadSearchHistory[0].run();

        // A pending keyword equal to the cached one, with hits, restores the old results and
        // scroll offsets instead of searching again. Any other pending keyword runs a fresh
        // search.
        if (!pendingSearchKeyword.isEmpty()) {
            String pending = pendingSearchKeyword;
            pendingSearchKeyword = "";
            input.setText(pending);
            input.setSelection(pending.length());
            if (pending.equals(cachedSearchKeyword) && !cachedSearchHits.isEmpty()) {
                int restoreY = cachedSearchScrollY;
                int restoreX = cachedSiteFilterScrollX;
                if (cachedSearchStatus.isEmpty()) cachedSearchStatus = "已保留搜索结果，共 " + cachedSearchHits.size() + " 条";
                applySearchResults[0].run();
                // Offsets are applied after layout, when the restored rows give the views
                // something to scroll.
                if (restoreX > 0) siteFilterScroll.post(() -> siteFilterScroll.scrollTo(restoreX, 0));
                if (restoreY > 0) resultsScroll.post(() -> resultsScroll.scrollTo(0, restoreY));
            } else {
                runSearch[0].run();
            }
        } else if (!cachedSearchKeyword.isEmpty()) {
            input.setText(cachedSearchKeyword);
            input.setSelection(cachedSearchKeyword.length());
            int restoreY = cachedSearchScrollY;
            int restoreX = cachedSiteFilterScrollX;
            if (cachedSearchStatus.isEmpty()) cachedSearchStatus = "已保留搜索结果，共 " + cachedSearchHits.size() + " 条";
            applySearchResults[0].run();
            if (restoreX > 0) siteFilterScroll.post(() -> siteFilterScroll.scrollTo(restoreX, 0));
            if (restoreY > 0) resultsScroll.post(() -> resultsScroll.scrollTo(0, restoreY));
        }
    }

// MobileShell: search state helpers, the search result row and the live TV tab.
    /** 清空当前搜索结果与关键词缓存，并取消所有在途请求。 */
    void clearSearchState(int[] generation, EditText searchInput, Map siteFailures,
                          boolean[] onlySearchVisibleSites, LinearLayout searchScopeScroll,
                          HorizontalScrollView searchScopeView, LinearLayout body, TextView search, View scopeEdit) {
        // Bumping the caller's token makes any result callback still holding the old value stop at
        // its first check.
        generation[0]++;
        if (activeSearchCoordinator != null) {
            activeSearchCoordinator.close();
            activeSearchCoordinator = null;
        }
        a.cancelPageRequests();
        searchInput.setText("");
        cachedSearchKeyword = "";
        cachedSearchStatus = "";
        cachedSearchSiteFilter = "";
        cachedSearchHits.clear();
        siteFailures.clear();
        onlySearchVisibleSites[0] = false;
        cachedSearchScrollY = 0;
        cachedSiteFilterScrollX = 0;
        searchScopeScroll.removeAllViews();
        searchScopeView.setVisibility(View.GONE);
        body.removeAllViews();
        search.setText("输入关键词搜索全部已启用的片源");
    }

    /** 合并一个片源的搜索结果并推进进度/状态显示。 */
    void applySearchResults(int token, int[] generation, int[] failureCount, List<Cms.Video> results,
                            int[] resultCount, String keyword, Cms.Site failedSite, List<Cms.Site> enabled,
                            boolean[] onlySearchVisibleSites, Runnable renderSiteFilter, Runnable[] renderBlankRef,
                            Runnable updatePagerVertical) {
        // Ignores replies from an older token, during a privacy switch, when the activity's
        // private flag differs from PrivacySpace.active, or once the activity is finishing or
        // destroyed.
        if (token != generation[0] || a.switchingPrivacy
                || a.privateMode != PrivacySpace.active
                || a.isFinishing() || a.isDestroyed()) {
            return;
        }
        // failureCount counts every site that finished, with or without results; the search is
        // complete when it reaches enabled.size().
        failureCount[0]++;
        if (results != null && !results.isEmpty()) {
            for (Cms.Video video : results) {
                // Every result is counted, but a result is cached only while the keyword still
                // matches the cached one.
                resultCount[0]++;
                // 只有当前搜索与缓存关键词一致时才追加，防止用户同时改词时串入脏结果。
                if (keyword.equals(cachedSearchKeyword)) cachedSearchHits.add(new CachedSearchHit(failedSite, video));
            }
            // After the last site the filter view is redrawn; before that, the blank-state
            // renderer held in renderBlankRef runs.
            if (failureCount[0] >= enabled.size()) {
                onlySearchVisibleSites[0] = false;
                renderSiteFilter.run();
            } else {
                renderBlankRef[0].run();
            }
        } else if (failureCount[0] >= enabled.size()) {
            // 所有片源都已返回且本批无结果。
            onlySearchVisibleSites[0] = false;
            renderSiteFilter.run();
        }
        // For example, 3 of 8 sites finished with 25 results shows "已找到 25 条结果（已完成 3/8 个片源）".
        if (failureCount[0] < enabled.size()) {
            // 仍有片源未返回：显示进度。
            cachedSearchStatus = "已找到 " + resultCount[0] + " 条结果（已完成 "
                    + failureCount[0] + "/" + enabled.size() + " 个片源）";
        } else {
            cachedSearchStatus = resultCount[0] == 0
                    ? "未找到与“" + keyword + "”相关的影片"
                    : "搜索完成，共找到 " + resultCount[0] + " 条结果（点击上方片源标签可筛选线路）";
        }
        updatePagerVertical.run();
    }

    /**
     * Result row: poster, a title of up to two lines, a source line with an optional type pill,
     * and a year, area and remarks line. A tap closes the running search, keeps activeTab on
     * search so going back lands there, and opens the listing.
     */
    private View buildSearchResultRow(Cms.Site site, Cms.Video video) {
        LinearLayout row = a.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(10), a.dp(10), a.dp(12), a.dp(10));
        row.setBackground(glassBg(0xB81B2320, 0xB8131917, a.dp(16), a.dp(0.7f), 0x26FFFFFF));
        MobileDetailScreen.bindTouchFeedback(row);
        row.setOnClickListener(v -> {
            if (activeSearchCoordinator != null) {
                activeSearchCoordinator.close();
                activeSearchCoordinator = null;
            }
            activeTab = 1;
            a.openListing(site, video);
        });
        // Poster
        ImageView poster = new ImageView(a);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(a.bg(0xFF232B28, 10));
        poster.setClipToOutline(true);
        LinearLayout.LayoutParams posterLp = new LinearLayout.LayoutParams(a.dp(60), a.dp(86));
        posterLp.rightMargin = a.dp(12);
        row.addView(poster, posterLp);
        if (video.poster != null && !video.poster.isEmpty()) a.poster(video.poster, poster);

        LinearLayout meta = a.vertical();
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        TextView title = a.text(video.title, 15, 0xFFF5F5F7);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(title);

        // 辅信息行：来源 / 视频类型 / 漫剧徽章
        LinearLayout subRow = a.row();
        subRow.setGravity(Gravity.CENTER_VERTICAL);
        subRow.setPadding(0, a.dp(4), 0, 0);

        TextView seller = a.text("来源：" + site.name, 12, 0xFF0A84FF);
        seller.setTypeface(null, Typeface.BOLD);
        seller.setSingleLine(true);
        seller.setEllipsize(TextUtils.TruncateAt.END);
        subRow.addView(seller);

        String kind = video.tag == null ? "" : video.tag.trim();
        // A blank or "folder" tag becomes the derivative-works label only when SearchVariants
        // flags the entry; otherwise no pill is shown. Flagged entries use amber colors and the
        // rest green.
        boolean isComicOrShort = SearchVariants.isComicOrShortDrama(video, site.name);
        if (kind.isEmpty() || "folder".equalsIgnoreCase(kind)) {
            kind = isComicOrShort ? "漫剧/衍生" : "";
        }
        if (!kind.isEmpty()) {
            TextView typePill = a.text(kind, 10.5f, isComicOrShort ? 0xFFFFB84D : 0xFF6EE7B7);
            typePill.setTypeface(null, Typeface.BOLD);
            typePill.setSingleLine(true);
            typePill.setPadding(a.dp(7), a.dp(1.5f), a.dp(7), a.dp(1.5f));
            typePill.setBackground(a.bg(isComicOrShort ? 0x33FF9F0A : 0x2C30D158, 999));
            LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(-2, -2);
            pillLp.leftMargin = a.dp(7);
            subRow.addView(typePill, pillLp);
        }
        meta.addView(subRow, new LinearLayout.LayoutParams(-1, -2));

        // 年份 / 地区 / 备注
        String extra = ((video.year == null ? "" : video.year) + " "
            + (video.area == null ? "" : video.area) + " "
            + (video.remarks == null ? "" : video.remarks)).trim();
        // The line is added only when at least one of year, area or remarks is non-empty after
        // trimming.
        if (!extra.isEmpty()) {
            TextView extraMeta = a.text(extra, 12, 0xFFA1A1AA);
            extraMeta.setPadding(0, a.dp(4), 0, 0);
            extraMeta.setSingleLine(true);
            extraMeta.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(extraMeta);
        }

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.bottomMargin = a.dp(10);
        // The row carries its own layout params because pooled rows are later added to the results
        // list without any.
        row.setLayoutParams(rowLp);
        return row;
    }

    /**
     * Builds the live TV tab: a source bar, group chips, a channel search box and a channel grid.
     * renderAll loads the selected source's catalog on the page executor. loadGeneration and
     * activity.generation drop replies meant for an earlier selection or screen.
     */
    private void renderLiveTab() {
        LinearLayout body = a.vertical();
        contentContainer.addView(body, new FrameLayout.LayoutParams(-1, -1));
        List<LiveCatalog.Source> liveSources = LiveController.sourcesFor(a);
        // With no live sources, the tab shows only a hint and an import button.
        if (liveSources.isEmpty()) {
            body.setPadding(a.dp(24), statusBarHeight() + a.dp(24), a.dp(24), 0);
            renderCenteredHint(body, "当前未配置直播源（支持 M3U / TXT / JSON）");
            addMobileActionBtn(body, "导入电视直播源 (M3U / TXT / JSON)", 0xFF0A84FF, 0xFFFFFFFF,
                () -> SourceController.showLiveImportDialog(a));
            return;
        }

        // Header：标题 + 频道搜索框
        LinearLayout headerFrame = a.vertical();
        headerFrame.setPadding(a.dp(16), statusBarHeight() + a.dp(10), a.dp(16), a.dp(8));
        body.addView(headerFrame, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout header = a.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = a.text("电视直播", 22, 0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // 频道搜索框放在标题右侧
        final EditText channelSearch = new EditText(a);
        channelSearch.setHint("搜索频道…");
        channelSearch.setHintTextColor(0xFF7C858E);
        channelSearch.setTextColor(0xFFFFFFFF);
        channelSearch.setTextSize(12.5f);
        channelSearch.setSingleLine(true);
        channelSearch.setPadding(a.dp(13), a.dp(6), a.dp(13), a.dp(6));
        channelSearch.setBackground(glassBg(0xD4222A27, 0xC4181E1C, a.dp(999), a.dp(0.8f), 0x33FFFFFF));
        LinearLayout.LayoutParams csLp = new LinearLayout.LayoutParams(a.dp(168), -2);
        header.addView(channelSearch, csLp);
        headerFrame.addView(header, new LinearLayout.LayoutParams(-1, -2));
        // 直播源切换栏
        HorizontalScrollView liveSourceScroll = new HorizontalScrollView(a);
        liveSourceScroll.setHorizontalScrollBarEnabled(false);
        liveSourceScroll.setPadding(0, a.dp(10), 0, a.dp(2));
        LinearLayout liveSourceRow = a.row();
        liveSourceScroll.addView(liveSourceRow);
        headerFrame.addView(liveSourceScroll, new LinearLayout.LayoutParams(-1, -2));

        // 分组栏
        HorizontalScrollView groupScroll = new HorizontalScrollView(a);
        groupScroll.setHorizontalScrollBarEnabled(false);
        groupScroll.setPadding(0, a.dp(6), 0, a.dp(2));
        LinearLayout groupRow = a.row();
        groupScroll.addView(groupRow);
        headerFrame.addView(groupScroll, new LinearLayout.LayoutParams(-1, -2));

        // 频道加载状态文字
        TextView liveStatus = a.text("正在加载直播频道…", 13, 0xFFA1A1AA);
        liveStatus.setPadding(a.dp(16), a.dp(16), a.dp(16), a.dp(16));
        body.addView(liveStatus);

        // 频道网格 ScrollView（纵向）：频道卡按列数逐行排列。
        ScrollView channelVScroll = new ScrollView(a);
        channelVScroll.setVerticalScrollBarEnabled(false);
        channelVScroll.setClipToPadding(false);
        LinearLayout channelCol = a.vertical();
        channelCol.setPadding(a.dp(16), a.dp(10), a.dp(16), a.dp(106));
        channelVScroll.addView(channelCol);
        body.addView(channelVScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // 列表渲染状态
        final int[] activeSrcIdx = new int[]{0};
        final int[] activeGroupIdx = new int[]{0};
        final LiveCatalog.Catalog[] activeCatalog = new LiveCatalog.Catalog[1];
        final Runnable[] renderAll = new Runnable[1];
        final int[] loadGeneration = new int[]{0};

        // 频道搜索 → 改 query 触发重渲染
        channelSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int after) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int count) {}
            // Text changes re-render the loaded catalog with the new filter. Before a catalog has
            // loaded, typing has no effect.
            @Override public void afterTextChanged(Editable e) {
                if (activeCatalog[0] != null) {
                    renderLiveGroupsAndChannels(liveSources.get(activeSrcIdx[0]),
                            activeCatalog[0], activeGroupIdx,
                            e.toString().trim(), channelSearch, 120, groupRow, channelCol);
                }
            }
        });

        // 全渲染入口：重建源栏 → 加载 catalog → 渲染分组 + 频道（可重入）。
        renderAll[0] = () -> {
            // Each run takes a new load number; a reply carrying an older number is ignored.
            int generation = ++loadGeneration[0];
            a.cancelPageRequests();
            // Cleared so the search box ignores typing until the new catalog arrives.
            activeCatalog[0] = null;
            liveSourceRow.removeAllViews();
            for (int i = 0; i < liveSources.size(); i++) {
                boolean sel = (i == activeSrcIdx[0]);
                TextView sourceItem = a.text(liveSources.get(i).name, 12, sel ? 0xFFFFFFFF : 0xFFD1D5DB);
                sourceItem.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
                sourceItem.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
                sourceItem.setBackground(sel ? a.bg(0xFF0A84FF, 999)
                : glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
                MobileDetailScreen.bindTouchFeedback(sourceItem);
                final int sourceIndex = i;
                sourceItem.setOnClickListener(v -> {
                            // Choosing a source starts from its first group and reloads
                            // everything.
                            activeSrcIdx[0] = sourceIndex;
                            activeGroupIdx[0] = 0;
                            renderAll[0].run();
                        });
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
                sp.rightMargin = a.dp(8);
                liveSourceRow.addView(sourceItem, sp);
            }
            // 源栏末尾的「＋ 导入直播」按钮
            TextView importBtn = a.text("＋ 导入直播", 12, 0xFF5AC8FA);
            importBtn.setTypeface(null, Typeface.BOLD);
            importBtn.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
            importBtn.setBackground(glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
            MobileDetailScreen.bindTouchFeedback(importBtn);
            importBtn.setOnClickListener(v -> SourceController.showLiveImportDialog(a));
            liveSourceRow.addView(importBtn, new LinearLayout.LayoutParams(-2, -2));
            groupRow.removeAllViews();
            channelCol.removeAllViews();
            liveStatus.setVisibility(View.VISIBLE);
            liveStatus.setText("正在加载频道列表…");
            final LiveCatalog.Source activeSource = liveSources.get(activeSrcIdx[0]);
            // Also compared with activity.generation, so leaving the tab or the screen drops the
            // reply.
            final int requestGeneration = a.generation;
            a.submitPage(() -> {
                try {
                    LiveCatalog.Catalog catalog = LiveController.loadCatalog(a, activeSource);
                    a.ui.post(() -> {
                        if (requestGeneration != a.generation
                                || a.isFinishing() || generation != loadGeneration[0]) return;
                        activeCatalog[0] = catalog;
                        // Stores the loaded source and catalog as the activity's live session.
                        a.liveSession = new LiveSession(activeSource, catalog);
                        liveStatus.setVisibility(View.GONE);
                        // Applies any text already typed in the search box to the newly loaded
                        // catalog.
                        renderLiveGroupsAndChannels(activeSource, catalog, activeGroupIdx,
                            channelSearch.getText().toString().trim(), channelSearch, 120, groupRow, channelCol);
                    });
                } catch (Exception e) {
                    a.ui.post(() -> {
                        if (requestGeneration != a.generation
                                || a.isFinishing() || generation != loadGeneration[0]) return;
                        liveStatus.setVisibility(View.VISIBLE);
                        liveStatus.setText("读取直播源失败：" + a.message(e));
                    });
                }
            });
        };
        renderAll[0].run();
    }

    /** 渲染分组栏 + 频道卡片网格。
     *  filter 非空时只渲染匹配的频道，initialVisible 是显示上限。 */
    private void renderLiveGroupsAndChannels(
            final LiveCatalog.Source src,
            final LiveCatalog.Catalog catalog,
            final int[] activeGroupIdx,
            final String filter, final EditText channelSearch, final int initialVisible,
            final LinearLayout groupRow, final LinearLayout channelCol) {
        // Both rows are cleared and rebuilt on every call, including each "load more", which
        // renders again from the first channel with a higher limit.
        groupRow.removeAllViews();
        channelCol.removeAllViews();

        if (catalog.groups.isEmpty()) return;

        // −1 selects "all"; renderAll resets the index to 0, which is the first group.
        int activeIdx = activeGroupIdx[0];
        String query = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        boolean isFilterMode = !query.isEmpty();

        // 搜索时不高亮任何分组；无搜索且下标为 -1 时「全部」为选中态。
        boolean allSelected = !isFilterMode && activeIdx == -1;

        // 分组切换 chip
        TextView allChip = a.text("全部 (" + catalog.channelCount() + ")", 12,
            allSelected ? 0xFF000000 : 0xFFE5E7EB);
        allChip.setTypeface(null, allSelected ? Typeface.BOLD : Typeface.NORMAL);
        allChip.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
        allChip.setBackground(allSelected
            ? glassBg(0xFFFFFFFF, 0xFFEAEAF0, a.dp(999), 0, 0)
            : glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
        MobileDetailScreen.bindTouchFeedback(allChip);
        // When the search box has text, clearing it fires the text watcher's re-render; otherwise
        // the chip renders directly. Either way exactly one render happens.
        allChip.setOnClickListener(v -> {
                    activeGroupIdx[0] = -1;
                    // 同时清空频道搜索框（用户点"全部"语义=看全部，不该继续过滤）；
                    // 重渲染由 channelSearch.addTextChangedListener 触发，但若 text 已空就直接渲染
                    if (channelSearch != null && channelSearch.getText().length() > 0) {
                        channelSearch.setText("");
                        // setText 会触发 afterTextChanged → 自动重渲染（带上 filter=""）
                    } else {
                        renderLiveGroupsAndChannels(src, catalog, activeGroupIdx, "", channelSearch, 120, groupRow, channelCol);
                    }
                });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = a.dp(7);
        groupRow.addView(allChip, lp);

        for (int gi = 0; gi < catalog.groups.size(); gi++) {
            // While searching, no group chip is highlighted.
            boolean sel = !isFilterMode && gi == activeIdx;
            LiveCatalog.Group g = catalog.groups.get(gi);
            TextView gc = a.text(g.name + " (" + g.channels.size() + ")", 12,
                sel ? 0xFF000000 : 0xFFE5E7EB);
            gc.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
            gc.setSingleLine(true);
            gc.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
            gc.setBackground(sel
                ? glassBg(0xFFFFFFFF, 0xFFEAEAF0, a.dp(999), 0, 0)
                : glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
            MobileDetailScreen.bindTouchFeedback(gc);
            final int groupIndex = gi;
            gc.setOnClickListener(v -> {
                activeGroupIdx[0] = groupIndex;
                if (channelSearch != null && channelSearch.getText().length() > 0) {
                    channelSearch.setText("");
                } else {
                    renderLiveGroupsAndChannels(src, catalog, activeGroupIdx, "", channelSearch, 120, groupRow, channelCol);
                }
            });
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
            glp.rightMargin = a.dp(7);
            groupRow.addView(gc, glp);
        }

        // 决定要渲染的频道：filter 非空 → 跨分组搜索匹配；空 → 当前分组（或全部）+ 分页
        java.util.List<LiveCatalog.Channel> toRender = new java.util.ArrayList<>();
        java.util.List<String> groupNames = new java.util.ArrayList<>();
        // Case-insensitive substring match on the channel or group name across all groups. For
        // example, "news" matches a channel named "News 24" and every channel in a group named
        // "News".
        if (isFilterMode) {
            for (LiveCatalog.Group g : catalog.groups) {
                for (LiveCatalog.Channel c : g.channels) {
                    if (c.name.toLowerCase(java.util.Locale.ROOT).contains(query)
                            || g.name.toLowerCase(java.util.Locale.ROOT).contains(query)) {
                        toRender.add(c);
                        groupNames.add(g.name);
                    }
                }
            }
        } else if (activeIdx == -1) {
            for (LiveCatalog.Group g : catalog.groups) {
                for (LiveCatalog.Channel c : g.channels) {
                    toRender.add(c);
                    groupNames.add(g.name);
                }
            }
        } else {
            // An index past either end clamps to the nearest group.
            int gi = Math.max(0, Math.min(activeIdx, catalog.groups.size() - 1));
            LiveCatalog.Group g = catalog.groups.get(gi);
            for (LiveCatalog.Channel c : g.channels) {
                toRender.add(c);
                groupNames.add(g.name);
            }
        }

        // 渲染频道卡片：按列数逐行排列。
        if (toRender.isEmpty()) {
            TextView empty = a.text("未找到匹配的直播频道", 13, 0xFFA1A1AA);
            empty.setPadding(a.dp(8), a.dp(24), a.dp(8), a.dp(24));
            channelCol.addView(empty);
            return;
        }
        // 列数随屏幕宽度：880dp 及以上 4 列，580dp 及以上 3 列，其余 2 列
        int cols = 2;
        int swDp = a.getResources().getConfiguration().screenWidthDp;
        if (swDp >= 880) cols = 4;
        else if (swDp >= 580) cols = 3;
        final int COLS = cols;
        // At least one full row is shown: the limit is max(cols, initialVisible), capped by the
        // channel count. For example, 300 channels show 120, then 240 after one "load more".
        int visible = Math.min(toRender.size(), Math.max(COLS, initialVisible));
        LinearLayout currentRow = null;
        for (int i = 0; i < visible; i++) {
            if (i % COLS == 0) {
                currentRow = a.row();
                currentRow.setBaselineAligned(false);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                rlp.bottomMargin = a.dp(10);
                channelCol.addView(currentRow, rlp);
            }
            LinearLayout card = buildMobileLiveChannelCard(src, toRender.get(i), groupNames.get(i));
            // weight=1 让同行 cell 平分剩余宽度，整齐对齐
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1);
            // Every cell but the last in a row gets a 10 dp gap on its right.
            if (i % COLS != COLS - 1) clp.rightMargin = a.dp(10);
            currentRow.addView(card, clp);
        }
        // 末行剩余 cell 用空 View 占位，保证 COLS 列宽一致（=补行从左侧起算）
        int rem = visible % COLS;
        if (rem != 0 && currentRow != null) {
            for (int i = rem; i < COLS; i++) {
                android.view.View sp = new android.view.View(a);
                LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, 1, 1);
                if (i != COLS - 1) slp.rightMargin = a.dp(10);
                currentRow.addView(sp, slp);
            }
        }
        // 超出显示上限时的「加载更多」按钮
        if (visible < toRender.size()) {
            TextView more = a.text("加载更多频道（已显示 " + visible + " / " + toRender.size() + "）", 13, 0xFF5AC8FA);
            more.setTypeface(null, Typeface.BOLD);
            more.setGravity(Gravity.CENTER);
            more.setPadding(a.dp(16), a.dp(11), a.dp(16), a.dp(11));
            more.setBackground(glassBg(0xCC202926, 0xB8161D1B, a.dp(999), a.dp(0.8f), 0x33FFFFFF));
            MobileDetailScreen.bindTouchFeedback(more);
            // Keeps the same filter and group and raises the limit by 120.
            more.setOnClickListener(v -> renderLiveGroupsAndChannels(
                    src, catalog, activeGroupIdx, filter, channelSearch, visible + 120, groupRow, channelCol));
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
            mlp.topMargin = a.dp(4);
            channelCol.addView(more, mlp);
        }
    }

/**
 * Builds the mobile live channel cards and badges, the library tab and the settings entry points.
 * activeTab and mySubTab are static, so they persist across instances.
 */
    // 直播分组切换：有搜索词时先清空搜索，否则直接按新分组重绘
    void onGroupChipClick(int[] activeIdx, int gi, EditText search, LiveCatalog.Source src, LiveCatalog.Catalog hit, LinearLayout groupStrip, LinearLayout listCol, View view) {
        activeIdx[0] = gi;
        // Clearing the text leaves the re-render to the text watcher, and returning here avoids
        // rendering twice.
        if (search != null && search.getText().length() > 0) {
            search.setText("");
            return;
        }
        renderLiveGroupsAndChannels(src, hit, activeIdx, "", search, 120, groupStrip, listCol);
    }

    /**
     * Channel card: a badge, the name, and a line with the group and the stream count ("N源" for
     * several, "直连" for one). A tap plays the first stream, and with several streams a long press
     * opens a picker to choose one.
     */
    private LinearLayout buildMobileLiveChannelCard( LiveCatalog.Source src,LiveCatalog.Channel ch,String groupName) {
        LinearLayout row = a.row();
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(10),a.dp(10),a.dp(10),a.dp(10));
        row.setBackground(glassBg(0xB81C2522, 0xB8141A18,a.dp(16), a.dp(0.8f), 0x28FFFFFF));
        MobileDetailScreen.bindTouchFeedback(row);
        TextView badge = buildSmartChannelBadgeView(a, ch.name);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(a.dp(40), a.dp(40));
        bl.rightMargin = a.dp(9);
        row.addView(badge, bl);
        LinearLayout col = a.vertical();
        TextView name = a.text(ch.name, 13, 0xFFF5F5F7);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(name);
        LinearLayout sub = a.row();
        sub.setGravity(android.view.Gravity.CENTER_VERTICAL);
        sub.setPadding(0, a.dp(3), 0, 0);
        // 分类名 + 线路数
        TextView category = a.text(groupName + " · " + (ch.streams.size() > 1 ? ch.streams.size() + "源" : "直连"), 11, 0xFF9CA3AF);
        category.setSingleLine(true);
        category.setEllipsize(TextUtils.TruncateAt.END);
        sub.addView(category, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        col.addView(sub);
        row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // 点击播放第一条线路，多线路时长按可选择线路
        row.setOnClickListener(v-> {
            // A channel with no streams ignores taps.
            if (ch.streams.isEmpty()) return;
            a.playLive(src,ch,ch.streams.get(0));
        });
        if (ch.streams.size() > 1) {
            row.setOnLongClickListener(v-> {
                String[] labels = new String[ch.streams.size()];
                for (int si = 0; si < labels.length; si++) {
                    String raw = ch.streams.get(si).label;
                    // For example, stream 2 with label "高清" reads "线路 2 · 高清", and one without a
                    // label reads "线路 2".
                    labels[si] = "线路 " + (si + 1) + (raw == null || raw.trim().isEmpty() ? "" : " · " + raw.trim());
                }
                showDrawerPicker(a,ch.name + " · 选择直播线路","长按频道可手动切换不同直播源线路",
                        labels,0,si -> a.playLive(src, ch, ch.streams.get(si)));
                return true;
            });
        }
        return row;
    }



    //  根据频道名生成直播频道徽标：识别央视、卫视、港台、4K/8K 等类别。
    static TextView buildSmartChannelBadgeView(MainActivity activity, String name) {
        // A null name becomes "TV" before any checks run.
        String clean = name == null ? "TV" : name.trim();
        String upper = clean.toUpperCase(Locale.ROOT);
        String label;
        int bg;

        if (upper.startsWith("CCTV")) {
            label = "CCTV";
            // The rest of the name, after the four-letter prefix and any dashes or spaces, keeps
            // only digits, capital letters and "+", cut to 3 characters under "CC". For example, a
            // trailing "-5+ 体育" yields "5+".
            String suffix = upper.replaceFirst("^CCTV[-\\s]*", "").replaceAll("[^0-9A-Z+]", "");
            if (!suffix.isEmpty()) label = "CC\n" + (suffix.length() > 3 ? suffix.substring(0, 3) : suffix);
            bg = 0xFFE11D48;
        } else if (clean.contains("卫视")) {
            label = "卫视";
            // Keeps the first two characters before "卫视"; for example, "湖南卫视" gives "湖南". A
            // shorter base keeps the label "卫视".
            String base = clean.replaceAll("卫视.*$", "").trim();
            if (base.length() >= 2) label = base.substring(0, 2);
            bg = 0xFFD97706;
        } else if (clean.contains("翡翠") || clean.contains("明珠") || clean.contains("凤凰") || upper.contains("TVB")) {
            label = clean.contains("凤凰") ? "凤凰" : "TVB";
            bg = 0xFF059669;
        } else if (upper.contains("4K") || upper.contains("8K")) {
            label = upper.contains("8K") ? "8K" : "4K";
            bg = 0xFF7C3AED;
        } else {
            // Removes bracketed parts (ASCII or full-width brackets) and keeps the first two
            // characters. For example, "新闻频道【高清】" gives "新闻", and a name made only of a bracketed
            // part gives "TV".
            label = clean.replaceAll("[\\[\\(（【].*?[\\]\\)）】]", "").trim();
            if (label.length() >= 2) label = label.substring(0, 2);
            else if (label.isEmpty()) label = "TV";
            bg = 0xFF2563EB;
        }

        TextView badge = activity.text(label, 11, 0xFFFFFFFF);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setGravity(android.view.Gravity.CENTER);
        badge.setBackground(activity.bg(bg, 10));
        return badge;
    }



    /**
     * Library tab with three pills: history, favorites and downloads. The chosen pill is held in
     * two flags and written to mySubTab on each redraw. renderList rebuilds only the list below
     * the pills.
     */
    private void renderMyTab() {
        LinearLayout our = a.vertical();
        our.setPadding(a.dp(16), statusBarHeight() + a.dp(10), a.dp(16), 0);
        contentContainer.addView(our, new FrameLayout.LayoutParams(-1, -1));

        // ── 顶部标题行 ─────────────────────────────────────────────────
        LinearLayout head = a.row();
        head.setGravity(android.view.Gravity.CENTER_VERTICAL);
        head.setPadding(0, 0, 0, a.dp(10));

        TextView title = a.text("片库", 22, 0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));

        // 私密模式下隐藏同步入口
        if (!a.privateMode) {
            TextView syncBtn = a.text("多端同步", 12, 0xFF5ACCFA);
            syncBtn.setTypeface(null, Typeface.BOLD);
            syncBtn.setTag("library-cloud-sync");
            syncBtn.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6));
            syncBtn.setBackground(glassBg(0x400A84FF, 0x220A84FF, a.dp(999), a.dp(0.8f), 0x555ACCFA));
            MobileDetailScreen.bindTouchFeedback(syncBtn);
            syncBtn.setOnClickListener(v -> CloudSyncDialog.show(a, () -> show(a)));
            head.addView(syncBtn);
        }

        our.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // TAB 状态变量
        final boolean[] showFav = { mySubTab == 1 };
        final boolean[] showLibrary = { mySubTab == 2 };

        // 胶囊切换按钮
        LinearLayout pillRow = a.row();
        pillRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView historyTab = a.text("观看历史", 13.5f, 0xFFFFFFFF);
        TextView favTab = a.text("我的收藏", 13.5f, 0xFFA1A1AA);
        TextView downloadTab = a.text("我的下载", 13.5f, 0xFFA1A1AA);
        downloadTab.setTag("my-downloads");
        TextView clear = a.text("清空历史", 12, 0xFFEF4444);
        HorizontalScrollView tabScroll = new HorizontalScrollView(a);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabStrip = a.row();
        tabScroll.addView(tabStrip);
        tabStrip.addView(historyTab);
        tabStrip.addView(new View(a), new LinearLayout.LayoutParams(a.dp(8), 1));
        tabStrip.addView(favTab);
        tabStrip.addView(new View(a), new LinearLayout.LayoutParams(a.dp(8), 1));
        tabStrip.addView(downloadTab);
        pillRow.addView(tabScroll, new LinearLayout.LayoutParams(0, -2, 1f));
        pillRow.addView(clear);
        our.addView(pillRow, new LinearLayout.LayoutParams(-1, -2));
        a.gap(our, 12);

        // 统一滚动器
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        our.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout listBox = a.vertical();
        listBox.setPadding(0, 0, 0, a.dp(106));
        scroll.addView(listBox, new FrameLayout.LayoutParams(-1, -2));

        // ── 子 TAB 渲染逻辑 ─────────────────────────────────────────
        Runnable renderList = new Runnable() {
            @Override public void run() {
                boolean favSel = showFav[0];
                boolean libSel = showLibrary[0];
                boolean histSel = !favSel && !libSel;
                // Downloads win if both flags are set, then favorites, otherwise history.
                mySubTab = libSel ? 2 : favSel ? 1 : 0;

                // 样式切换
                styleLibraryPill(historyTab, histSel);
                styleLibraryPill(favTab, favSel);
                styleLibraryPill(downloadTab, libSel);

                // The clear button shows only on the history pill.
                clear.setVisibility(histSel ? View.VISIBLE : View.GONE);

                listBox.removeAllViews();

                if (libSel) {
                    // The downloads list is drawn by MobileDownloads into the same box.
                    MobileDownloads.render(a, listBox);
                    return;
                }

                if (!favSel) {
                    List<WatchHistory.Entry> all = a.watchHistory();
                    if (all.isEmpty()) {
                        renderCenteredHint(listBox, "暂无观看历史记录");
                        return;
                    }

                    for (WatchHistory.Entry h : all) {
                        LinearLayout row = a.row();
                        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                        row.setPadding(a.dp(10), a.dp(10), a.dp(12), a.dp(10));
                        row.setBackground(glassBg(0xB81B2320, 0xB8131917, a.dp(16), a.dp(0.7f), 0x26FFFFFF));
                        MobileDetailScreen.bindTouchFeedback(row);

                        row.setOnClickListener(v -> a.resumeHistory(h));

                        ImageView poster = new ImageView(a);
                        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        poster.setBackground(a.bg(0xFF232B28, 10));
                        poster.setClipToOutline(true);
                        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(a.dp(52), a.dp(74));
                        pl.rightMargin = a.dp(12);
                        row.addView(poster, pl);

                        if (h.poster != null && !h.poster.isEmpty()) {
                            a.poster(h.poster, poster);
                        }

                        LinearLayout infoCol = a.vertical();
                        TextView t = a.text(h.title, 15, 0xFFF5F5F7);
                        t.setTypeface(null, Typeface.BOLD);
                        t.setSingleLine(true);
                        t.setEllipsize(TextUtils.TruncateAt.END);
                        infoCol.addView(t);

                        String metaStr = a.historyLabel(h);
                        TextView m = a.text(metaStr, 12, 0xFFA1A1AA);
                        m.setPadding(0, a.dp(5), 0, 0);
                        infoCol.addView(m);

                        row.addView(infoCol, new LinearLayout.LayoutParams(0, -2, 1f));

                        // 删除按钮
                        TextView del = a.text("删除", 12, 0xFFEF4444);
                        del.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
                        MobileDetailScreen.bindTouchFeedback(del);
                        // Removes the entry by its key; once removal completes, sync is told and
                        // the list is redrawn.
                        del.setOnClickListener(v -> {
                            String videoKey = h.key();
                            a.removeWatchHistory(videoKey, () -> {
                                CloudSyncDialog.onHistoryDeleted(a, videoKey);
                                run();
                            });
                        });
                        row.addView(del);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                        lp.bottomMargin = a.dp(8);
                        listBox.addView(row, lp);
                    }
                } else {
                    List<Favorites.Entry> favs = Favorites.read(a.prefs.getString("favorites", "[]"));
                    if (favs.isEmpty()) {
                        renderCenteredHint(listBox, "还没有收藏任何影片");
                        return;
                    }

                    for (Favorites.Entry favItem : favs) {
                        LinearLayout row = a.row();
                        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                        row.setPadding(a.dp(10), a.dp(10), a.dp(12), a.dp(10));
                        row.setBackground(glassBg(0xB81B2320, 0xB8131917, a.dp(16), a.dp(0.7f), 0x26FFFFFF));
                        MobileDetailScreen.bindTouchFeedback(row);

                        ImageView poster = new ImageView(a);
                        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        poster.setBackground(a.bg(0xFF232B28, 10));
                        poster.setClipToOutline(true);
                        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(a.dp(52), a.dp(74));
                        pl.rightMargin = a.dp(12);
                        row.addView(poster, pl);

                        if (favItem.poster != null && !favItem.poster.isEmpty()) {
                            a.poster(favItem.poster, poster);
                        }

                        LinearLayout infoCol = a.vertical();
                        TextView t = a.text(favItem.title, 15, 0xFFF5F5F7);
                        t.setTypeface(null, Typeface.BOLD);
                        t.setSingleLine(true);
                        t.setEllipsize(TextUtils.TruncateAt.END);
                        infoCol.addView(t);

                        TextView m = a.text("已收藏 · 点击查看详情", 12, 0xFFA1A1AA);
                        m.setPadding(0, a.dp(5), 0, 0);
                        infoCol.addView(m);

                        row.addView(infoCol, new LinearLayout.LayoutParams(0, -2, 1f));

                        // 移除收藏按钮
                        TextView rem = a.text("移除", 12, 0xFFEF4444);
                        rem.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
                        MobileDetailScreen.bindTouchFeedback(rem);
                        rem.setOnClickListener(v -> {
                            // Stores the result of toggling this entry in the saved list, tells
                            // sync with false, and redraws the list.
                            a.prefs.edit().putString("favorites",
                                    Favorites.toggle(a.prefs.getString("favorites", "[]"), favItem.site, favItem.video())).apply();
                            CloudSyncDialog.onFavoriteToggled(a, favItem.site, favItem.id, false);
                            run();
                        });
                        row.addView(rem);

                        // Opens the favorite against its original site while that key is still in
                        // the config. Otherwise it searches all sites for the title.
                        row.setOnClickListener(v -> {
                            Cms.Site target = null;
                            if (a.config != null) {
                                for (Cms.Site s : a.config.sites) {
                                    if (s.key.equals(favItem.site)) {
                                        target = s;
                                        break;
                                    }
                                }
                            }
                            if (target == null) {
                                a.toast("原片源不在当前订阅中，已自动全网搜索该影片");
                                openSearchTab(a, favItem.title);
                            } else {
                                Cms.Video video = favItem.video();
                                a.openListing(target, video);
                            }
                        });

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                        lp.bottomMargin = a.dp(8);
                        listBox.addView(row, lp);
                    }
                }
            }
        };

        MobileDetailScreen.bindTouchFeedback(historyTab);
        MobileDetailScreen.bindTouchFeedback(favTab);
        MobileDetailScreen.bindTouchFeedback(downloadTab);
        MobileDetailScreen.bindTouchFeedback(clear);
        historyTab.setOnClickListener(v -> {
            showFav[0] = false;
            showLibrary[0] = false;
            renderList.run();
        });
        favTab.setOnClickListener(v -> {
            showFav[0] = true;
            showLibrary[0] = false;
            renderList.run();
        });
        downloadTab.setOnClickListener(v -> {
            showFav[0] = false;
            showLibrary[0] = true;
            renderList.run();
        });

        // ── 清空历史（带安全确认 Dialog） ────────────────────────────
        clear.setOnClickListener(v -> {
            // With nothing to clear (empty and not marked corrupted), the button does nothing.
            if (a.watchHistory().isEmpty()
                    && !WatchHistory.isCorrupted()
                    && !a.prefs.getBoolean("watch_history_corrupted", false)) {
                return;
            }
            new AppDialog.Builder(a)
                    .setTitle("清空观看历史？")
                    .setMessage("清空后将移除所有影片的本地观看进度记录。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("清空", (d, w) -> {
                        // 快照：清空前先取出本地有效历史；数据损坏时不做增量同步
                        boolean recoverCorrupted = WatchHistory.isCorrupted()
                                || a.prefs.getBoolean("watch_history_corrupted", false);
                        // When the stored history is corrupt, the snapshot is empty and the sync
                        // notice is skipped.
                        List<WatchHistory.Entry> snapshot = recoverCorrupted
                                ? Collections.emptyList()
                                : a.watchHistory();
                        a.clearWatchHistory(() -> {
                            if (!recoverCorrupted) {
                                CloudSyncDialog.onHistoryCleared(a, snapshot);
                            }
                            renderList.run();
                        });
                    }).show();
        });

        renderList.run();
    }

    // Keeps the scroll listener on the window observer only while the view is attached.
    static void bindScrollChanged(View view, ViewTreeObserver.OnScrollChangedListener listener) {
        // Also registers immediately for a view that is already attached, since no attach callback
        // will arrive for it.
        if (view.isAttachedToWindow()) view.getViewTreeObserver().addOnScrollChangedListener(listener);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { v.getViewTreeObserver().addOnScrollChangedListener(listener); }
            @Override public void onViewDetachedFromWindow(View v) { v.getViewTreeObserver().removeOnScrollChangedListener(listener); }
        });
    }

    // 同步写入当前正在加载的站点 key
    private static void commitLoadingSite(MainActivity activity, String siteKey) {
        if (activity == null || activity.prefs == null) {return;}
        // A null key is stored as empty; a null activity or prefs does nothing. commit() writes
        // before returning, unlike the apply() calls elsewhere.
        activity.prefs.edit().putString("loading_site", siteKey == null ? "" : siteKey).commit();
    }

    // ── 片库胶囊按钮的选中/未选中样式 ───────────────────
    private void styleLibraryPill(TextView pill, boolean active) {
        pill.setTextColor(active ? 0xFF000000 : 0xFFE5E7EB);
        pill.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        pill.setPadding(a.dp(15), a.dp(7), a.dp(15), a.dp(7));
        if (active) {
            pill.setBackground(glassBg(0xFFFFFFFF, 0xFFEAEAF0, a.dp(999), 0, 0));
        } else {
            pill.setBackground(glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
        }
    }

    /** 渲染「设置」Tab。 */
    private void renderSettingsTab() { renderSettingsTabImpl(); }
    private void renderSettingsTabImpl() {
        // Settings are drawn by MobileIosSettings, which receives this shell as well.
        MobileIosSettings.render(a, contentContainer, currentSite, this);
    }

    /** 设置页二级菜单局部刷新入口：仅在当前处于设置 Tab 时重绘指定页面。 */
    void refreshSettingsPage(int sub) {
        // Does nothing unless the settings tab is showing and the container exists.
        if (activeTab == 4 && contentContainer != null) {
            MobileIosSettings.render(a, contentContainer, currentSite, this, sub);
        }
    }

    // ── 旧版设置页实现 ──────
    @SuppressWarnings("unused")
    private void renderLegacySettingsTabUnused() {
        // Builds a scrollable page with room for the dock below, then fills it through
        // populateSettingsBody.
        contentContainer.removeAllViews();
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        contentContainer.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout our = a.vertical();
        our.setPadding(a.dp(16), statusBarHeight() + a.dp(14), a.dp(16), a.dp(108));
        scroll.addView(our, new FrameLayout.LayoutParams(-1, -2));

        populateSettingsBody(our, scroll);
    }

    /**
     * Fills the legacy settings page. The root lists four sections and the accounts card; a
     * non-zero settingsSubPage shows that section's cards under a back header. rerender calls this
     * again, and it reads the scroll offset before clearing so the page keeps its place.
     */
    private void populateSettingsBody(LinearLayout page, ScrollView scroll) {
        // Read before the page is cleared; only sub-pages scroll back to it.
        int oldScroll = scroll.getScrollY();
        page.removeAllViews();
        // Rebuilds the settings body and forces the surrounding views to redraw.
        Runnable rerender = () -> {
            populateSettingsBody(page, scroll);
            page.invalidate();
            scroll.invalidate();
            if (contentContainer != null) {
                contentContainer.invalidate();
            }
            if (activity.root != null) {
                activity.root.invalidate();
            }
        };
        if (settingsSubPage != 0) {
            LinearLayout header = activity.row();
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(0, 0, 0, activity.dp(14F));
            TextView back = activity.text("‹", 22F, Color.WHITE);
            back.setGravity(Gravity.CENTER);
            back.setBackground(MobileShell.glassBg(0xb034343a, 0xc01e1e22, activity.dp(999F), activity.dp(0.8F), 0x38ffffff));
            MobileDetailScreen.bindTouchFeedback(back);
            back.setOnClickListener(v -> {
                settingsSubPage = 0;
                scroll.scrollTo(0, 0);
                rerender.run();
            });
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(activity.dp(38F), activity.dp(38F));
            backParams.rightMargin = activity.dp(10F);
            header.addView(back, backParams);
            // Sub-pages 1, 2 and 3 have their own titles; any other value uses the backup, update
            // and diagnostics title.
            String subtitle = settingsSubPage == 1 ? "片源与直播配置" : settingsSubPage == 2 ? "播放、解码与字幕" : settingsSubPage == 3 ? "界面外观与偏好" : "备份、更新与诊断";
            TextView title = activity.text(subtitle, 20F, Color.WHITE);
            title.setTypeface(null, Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            page.addView(header, new LinearLayout.LayoutParams(-1, -2));
            if (settingsSubPage == 1) {
                addSectionHeader(page, "配置与直播源导入");
                addSettingCard(page, 11, "从剪贴板一键粘贴配置", "直接读取手机剪贴板中的 JSON、JS、PY、TXT/M3U 或配置网址", () -> MobileShell.pasteConfigFromClipboard(activity));
                addSettingCard(page, 12, "输入或修改配置网址与源码", activity.configOrigin.isEmpty() ? "支持 JSON / JS / PY / TXT / M3U / ZIP 地址" : activity.configOrigin, () -> MobileShell.showMobileImportDialog(activity));
                addSettingCard(page, 13, "选择本地配置或本地包", "支持导入 .json / .js / .py / .txt / .m3u / .zip 本地文件", activity::pickConfig);
                String liveUrl = activity.prefs.getString("live_url", "");
                addSettingCard(page, 14, "导入或管理电视直播源", liveUrl.isEmpty() ? "支持 M3U、TXT (#genre#)、JSON 及本地直播文件" : "当前直播源：" + liveUrl, () -> SourceController.showLiveImportDialog(activity));
                activity.gap(page, 18);
                addSectionHeader(page, "片源选择与扩展引擎");
                addSettingCard(page, 15, "切换默认片源", currentSite == null ? "未选择" : "当前：" + currentSite.name, activity::chooseSources);
                // Changing the extension or HTTPS-only toggle closes the running engines so the
                // new setting applies.
                addSettingToggleCard(page, 16, "启用第三方扩展片源 (JAR / JS / PY)", "已开启 · 允许运行配置源中的 JAR、JS 与 PY 扩展", "已关闭 · 仅使用内置标准解析", activity.prefs.getBoolean("experimental_csp", true), enabled -> {
                    activity.prefs.edit().putBoolean("experimental_csp", enabled).apply();
                    activity.closeEngines();
                });
                addSettingToggleCard(page, 16, "仅允许 HTTPS 插件", "已开启 · 仅允许从 HTTPS 加载 Spider 插件", "已关闭 · 允许从 HTTP 镜像加载兼容插件", activity.prefs.getBoolean("only_allow_https_plugins", false), enabled -> {
                    activity.prefs.edit().putBoolean("only_allow_https_plugins", enabled).apply();
                    activity.closeEngines();
                });
            } else if (settingsSubPage == 2) {
                addSectionHeader(page, "播放器与解码器");
                int engine = activity.prefs.getInt("player_engine", 0);
                String[] engineLabels = {"Exo 播放器（Media3 · 4K HDR 与字幕增强）", "IJK 兼容模式（Media3 + FFmpeg · 直播与特殊封装优化）", "Android 系统播放器"};
                // Stored engine values run 0, 2, 1 in display order, so a saved 2 maps to row 1, a
                // saved 1 to row 2, and anything else to row 0.
                int[] engineValues = {0, 2, 1};
                int selectedEngine = engine == 2 ? 1 : engine == 1 ? 2 : 0;
                addSettingCard(page, 21, "播放器内核", engineLabels[selectedEngine], () -> MobileShell.showDrawerPicker(activity, "播放器内核", "作为后续播放的默认内核，播放页内也可随时切换", engineLabels, selectedEngine, selected -> {
                    if (selected >= 0 && selected < engineValues.length) {
                        activity.prefs.edit().putInt("player_engine", engineValues[selected]).apply();
                        rerender.run();
                    }
                }));
                int decoder = activity.prefs.getInt("decoder_mode", 0);
                String[] decoderLabels = {"自动选择（推荐）", "硬件解码优先 (HW)", "软件解码优先 (SW)"};
                // The saved decoder is clamped to 0..2 for display; the choice is stored as its
                // row index.
                addSettingCard(page, 22, "视频解码方式", decoderLabels[Math.max(0, Math.min(2, decoder))], () -> MobileShell.showDrawerPicker(activity, "视频解码方式", "高码率 4K 视频建议使用自动或硬件解码", decoderLabels, Math.max(0, Math.min(2, decoder)), selected -> {
                    activity.prefs.edit().putInt("decoder_mode", selected).apply();
                    rerender.run();
                }));
                addSettingToggleCard(page, 23, "4K HDR 隧道模式", "已开启 · 硬件音视频隧道直通", "已关闭 · 默认兼容渲染模式", activity.prefs.getBoolean("tunneled_playback", false), enabled -> activity.prefs.edit().putBoolean("tunneled_playback", enabled).apply());
                addSettingToggleCard(page, 24, "自动连播下一集", "已开启 · 当前剧集播放完毕自动切换下一集", "已关闭 · 单集播放完毕后停止", activity.prefs.getBoolean("auto_next", true), enabled -> activity.prefs.edit().putBoolean("auto_next", enabled).apply());
                addSettingToggleCard(page, 55, "播放页常显时间", "已开启 · 播放页面右上角持续显示系统时间", "已关闭 · 仅在唤起控制栏时显示时间", activity.prefs.getBoolean("player_always_show_clock", false), enabled -> activity.prefs.edit().putBoolean("player_always_show_clock", enabled).apply());
                activity.gap(page, 18);
                addSectionHeader(page, "片头片尾与字幕样式");
                int skipVideoCount = PlaybackControls.countVideoSkipRecords(activity);
                addSettingCard(page, 25, "片头片尾独立记录", skipVideoCount <= 0 ? "每部影片在播放页面独立保存片头片尾，不全局同步" : "已独立记录 " + skipVideoCount + " 部影片 · 点击查看或清空", () -> PlaybackControls.showVideoSkipRecordsDialog(activity, rerender));
                addSettingCard(page, 26, "全屏字幕触控调试（大小、粗细、位置与样式）", "字号 " + Prefs.clampSubtitleSize(activity.prefs.getInt("subtitle_size", 45)) + " · 粗细 " + Prefs.clampSubtitleWeight(activity.prefs.getInt("subtitle_weight", 50)) + " · " + SubtitleOverlayView.bgStyleLabel(Prefs.clampSubtitleBgStyle(activity.prefs.getInt("subtitle_style", 0))) + "（双指缩放 · 按住拖拽 · 中轴线指引）", () -> PlaybackControls.showSubtitleAdjuster(activity, null, rerender));
            } else if (settingsSubPage == 3) {
                addSectionHeader(page, "界面显示与交互");
                addSettingToggleCard(page, 36, "首页推荐卡片", "已开启 · 在首页顶部展示今日首推巨幕卡片", "已关闭 · 隐藏首页顶部推荐卡片，直接展示海报墙", activity.prefs.getBoolean("show_hero_banner", true), enabled -> activity.prefs.edit().putBoolean("show_hero_banner", enabled).apply());
                int scale = activity.prefs.getInt("ui_scale_percent", 100);
                int[] scaleValues = {90, 100, 110, 120};
                String[] scaleLabels = {"紧凑 · 90%", "标准 · 100%（默认）", "放大 · 110%", "特大 · 120%"};
                int selectedScale = 1;
                // A saved scale that is not in the list leaves the standard row selected. Choosing
                // a value recreates the activity so it applies everywhere.
                for (int index = 0; index < scaleValues.length; index++) {
                    if (scaleValues[index] == scale) {
                        selectedScale = index;
                    }
                }
                int initialScale = selectedScale;
                addSettingCard(page, 31, "界面整体缩放比例", "当前：" + scaleLabels[selectedScale], () -> MobileShell.showDrawerPicker(activity, "界面整体缩放比例", "调整按钮、文字与卡片整体显示比例", scaleLabels, initialScale, selected -> {
                    activity.prefs.edit().putInt("ui_scale_percent", scaleValues[selected]).apply();
                    activity.recreate();
                }));
                int navScale = Prefs.clampNavScale(activity.prefs.getInt("nav_scale_percent", 100));
                int[] navValues = {85, 100, 115, 130, 140};
                String[] navLabels = {"紧凑 · 85%", "标准 · 100%（默认）", "偏大 · 115%", "大号 · 130%", "特大 · 140%"};
                int selectedNav = 1;
                for (int index = 0; index < navValues.length; index++) {
                    if (navValues[index] == navScale) {
                        selectedNav = index;
                    }
                }
                int initialNav = selectedNav;
                addSettingCard(page, 32, "导航栏字体与按钮大小", "当前：" + navLabels[selectedNav] + "（自适应排版）", () -> MobileShell.showDrawerPicker(activity, "导航栏字体与按钮大小", "调整导航栏文字与按钮尺寸，排版自动适应", navLabels, initialNav, selected -> {
                    activity.prefs.edit().putInt("nav_scale_percent", navValues[selected]).apply();
                    activity.recreate();
                }));
                boolean reduced = activity.prefs.getBoolean("reduced", false);
                addSettingToggleCard(page, 33, "减少透明效果", "已开启 · 使用高对比实色面板", "已关闭 · 使用背景液态毛玻璃材质", activity.prefs.getBoolean("reduced_transparency", false), enabled -> {
                    activity.prefs.edit().putBoolean("reduced_transparency", enabled).apply();
                    GlassworkSurface.invalidateBackdrop(activity.root);
                });
                addSettingToggleCard(page, 34, "精简界面动画", "已开启 · 减少过渡动画，提升响应速度", "已关闭 · 保留完整流畅动效", reduced, value -> {
                    activity.reduced = value;
                    activity.prefs.edit().putBoolean("reduced", value).apply();
                });
                // Confirmation drawer with "取消" (row 1) preselected. Only row 0 clears the stored
                // history and the cached keyword, status and hits.
                addSettingCard(page, 35, "清空搜索历史记录", "清除搜索页保存的全部历史关键词", () -> MobileShell.showDrawerPicker(activity, "清空搜索历史记录", "确认清除搜索页保存的全部历史关键词？", new String[]{"确认清空全部搜索历史", "取消"}, 1, choice -> {
                    if (choice == 0) {
                        activity.prefs.edit().putString("global_search_history", "[]").apply();
                        cachedSearchKeyword = "";
                        cachedSearchStatus = "";
                        cachedSearchHits.clear();
                        activity.toast("已清空搜索历史记录");
                    }
                }));
            } else {
                addSectionHeader(page, "更新、备份与诊断");
                addSettingCard(page, 41, "检查软件更新", "当前版本：" + UpdateManager.installedVersion(activity) + " · 正式版", () -> activity.open(new MainActivity.Screen(() -> new UpdateScreen(activity).show()), true));
                addSettingCard(page, 42, "查看运行诊断日志", "排查片源网络请求、代理与播放解码日志", () -> new SettingsScreen(activity).diagnostics());
                addSettingCard(page, 43, "完整高级设置与备份恢复", "配置备份导出、恢复及完整系统参数页面", () -> activity.open(new MainActivity.Screen(() -> new SettingsScreen(activity).show()), true));
            }
            if (oldScroll > 0) {
                scroll.scrollTo(0, oldScroll);
            }
            return;
        }
        TextView title = activity.text("设置", 24F, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        page.addView(title);
        activity.gap(page, 18);
        String[] subtitles = {"片源与直播配置", "播放、解码与字幕", "界面外观与偏好", "备份、更新与诊断"};
        // Section n opens settingsSubPage n, for 1..4. The ids only choose icon kinds, so the
        // sections draw icons 1, 3, 4 and 5.
        int[] ids = {1, 3, 4, 5};
        for (int index = 0; index < subtitles.length; index++) {
            int target = index + 1;
            addSettingCard(page, ids[index], subtitles[index], "", () -> {
                settingsSubPage = target;
                scroll.scrollTo(0, 0);
                rerender.run();
            });
        }
        addSettingCard(page, 2, "网盘与账号授权", "", () -> AccountPanel.show(activity, null));
    }

    interface BooleanAction {
        void onToggle(boolean enable);
    }

    private void addSectionHeader(LinearLayout parent, String text) {
        TextView label = a.text(text, 12.5f, 0xFF5AC8FA);
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(a.dp(6), a.dp(10), a.dp(6), a.dp(10));
        parent.addView(label);
    }

    /**
     * 通用按下反馈 — 抬起/取消时回到原 bg，按下时换 pressed bg + scale 微缩（reduced 关闭时）。
     */
    static void bindCardTouchFeedback(final MainActivity act, final View row,
                                              final Drawable normalBg, final Drawable pressedBg) {
        if (row == null) return;
        // Returns false so the click listener still fires. This replaces any touch listener set on
        // the view before.
        row.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                if (pressedBg != null) v.setBackground(pressedBg);
                if (!act.reduced) {
                    v.animate().cancel();
                    v.animate().scaleX(0.986f).scaleY(0.986f).setDuration(80L).start();
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (normalBg != null) v.setBackground(normalBg);
                if (!act.reduced) {
                    v.animate().cancel();
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120L).start();
                }
            }
            return false; // 让点击事件继续正常分发
        });
    }

    /**
     * Card with an icon, title, optional subtitle and chevron. The subtitle view is built every
     * time but added only when its text is non-empty.
     */
    private void addSettingCard(LinearLayout parent, int iconKind, String title, String subtitle, Runnable click) {
        LinearLayout card = a.row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
        GradientDrawable normalBg = glassBg(0xB81B2320, 0xB8131917,
            a.dp(20), a.dp(0.7f), 0x26FFFFFF);
        GradientDrawable pressedBg = glassBg(0xD825322D, 0xD81B2420,
            a.dp(20), a.dp(0.9f), 0x48FFFFFF);
        card.setBackground(normalBg);
        bindCardTouchFeedback(a, card, normalBg, pressedBg);
        card.setOnClickListener(view -> click.run());
        SettingIconView icon = new SettingIconView(a, iconKind);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(a.dp(38), a.dp(38));
        iconLp.rightMargin = a.dp(14);
        card.addView(icon, iconLp);
        LinearLayout column = a.vertical();
        TextView t = a.text(title, 15, 0xFFF5F5F7);
        t.setTypeface(null, Typeface.BOLD);
        column.addView(t);
        TextView s = a.text(subtitle, 12.5f, 0xFFA1A1AA);
        s.setPadding(0, a.dp(4), 0, 0);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        if (!subtitle.isEmpty()) column.addView(s);
        card.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(a.text("\u203A", 20, 0xFFA1A1AA));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = a.dp(15);
        parent.addView(card, lp);
    }

    /**
     * The whole card toggles: it flips the switch (animated unless reduced), updates the state
     * text, then reports the new value. The switch ignores touches itself, so the card holds the
     * only toggle logic.
     */
    private void addSettingToggleCard(LinearLayout parent, int iconKind, String title, String activeText, String inactiveText, boolean active, BooleanAction action) {
        LinearLayout card = a.row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
        GradientDrawable normalBg = glassBg(0xB81B2320, 0xB8131917,
            a.dp(20), a.dp(0.7f), 0x26FFFFFF);
        GradientDrawable pressedBg = glassBg(0xD825322D, 0xD81B2420,
            a.dp(20), a.dp(0.9f), 0x48FFFFFF);
        card.setBackground(normalBg);
        bindCardTouchFeedback(a, card, normalBg, pressedBg);
        SettingIconView icon = new SettingIconView(a, iconKind);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(a.dp(38), a.dp(38));
        iconLp.rightMargin = a.dp(14);
        card.addView(icon, iconLp);
        LinearLayout text = a.vertical();
        TextView t = a.text(title, 15, 0xFFF5F5F7);
        t.setTypeface(null, Typeface.BOLD);
        text.addView(t);
        TextView state = a.text(active ? activeText : inactiveText, 12.5f, 0xFFA1A1AA);
        state.setPadding(0, a.dp(4), 0, 0);
        state.setSingleLine(true);
        state.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(state);
        card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        IosSwitchView iosSwitch = new IosSwitchView(a, active);
        LinearLayout.LayoutParams swLp = new LinearLayout.LayoutParams(a.dp(50), a.dp(30));
        swLp.leftMargin = a.dp(12);
        card.addView(iosSwitch, swLp);
        card.setOnClickListener(view -> {
            boolean next = !iosSwitch.isChecked();
            iosSwitch.setChecked(next, !a.reduced);
            state.setText(next ? activeText : inactiveText);
            if (action != null) action.onToggle(next);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = a.dp(15);
        parent.addView(card, lp);
    }

    private void renderCenteredHint(LinearLayout parent, String message) {
        TextView empty = a.text(message, 14, 0xFFA1A1AA);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(a.dp(20), a.dp(48), a.dp(20), a.dp(48));
        parent.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 动态 ambient 背景画布 — 深色渐变 + 顶部中央柔光；启用壁纸时改画壁纸并叠加暗色遮罩。
     * prefs("home_ambient") 关闭时只画渐变。
     */
    private static final class AmbientCanvasView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint wpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final android.graphics.Rect srcRect = new android.graphics.Rect();
        private final android.graphics.Rect dstRect = new android.graphics.Rect();
        private final MainActivity activity;
        private android.graphics.Bitmap wallpaperBmp;
        /**
         * Modification time of the loaded file; −1 means nothing is loaded, so any existing file
         * counts as changed.
         */
        private long wallpaperMtime = -1L;

        AmbientCanvasView(MainActivity act) {
            super(act);
            this.activity = act;
            reloadWallpaper();
        }

        /**
         * Loads files/wallpaper.jpg when wallpapers are enabled, skipping the decode when the file
         * with the same modification time is already loaded. Disabling wallpapers or removing the
         * file drops the bitmap. A failed decode keeps the previous one.
         */
        void reloadWallpaper() {
            if (activity == null) {
                wallpaperBmp = null;
                wallpaperMtime = -1L;
                return;
            }
            boolean enabled = activity.prefs.getBoolean("wallpaper_enabled", false);
            if (!enabled) {
                wallpaperBmp = null;
                wallpaperMtime = -1L;
                return;
            }
            java.io.File f = new java.io.File(activity.getFilesDir(), "wallpaper.jpg");
            if (!f.exists()) {
                wallpaperBmp = null;
                wallpaperMtime = -1L;
                return;
            }
            long mtime = f.lastModified();
            if (wallpaperBmp != null && !wallpaperBmp.isRecycled() && mtime == wallpaperMtime) {
                return;
            }
            try {
                // Decodes the whole file at full size on the calling thread.
                android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bmp != null) {
                    wallpaperBmp = bmp;
                    wallpaperMtime = mtime;
                }
            } catch (Throwable ignored) { }
        }

        @Override
        protected void onDraw(android.graphics.Canvas c) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            // 先画壁纸底（若启用且图已加载）
            if (wallpaperBmp != null && !wallpaperBmp.isRecycled() && activity != null
                    && activity.prefs.getBoolean("wallpaper_enabled", false)) {
                int bw = wallpaperBmp.getWidth();
                int bh = wallpaperBmp.getHeight();
                if (bw > 0 && bh > 0) {
                    // Center-crop: the scale makes the bitmap cover the view, then the centered
                    // source rect of the view's shape is taken. For example, a 1000×2000 bitmap in
                    // a 1080×1920 view uses scale 1.08, a source of 1000×1778, starting at y =
                    // 111.
                    float scale = Math.max((float) w / bw, (float) h / bh);
                    int sw = Math.round(w / scale);
                    int sh = Math.round(h / scale);
                    int sx = Math.max(0, (bw - sw) / 2);
                    int sy = Math.max(0, (bh - sh) / 2);
                    srcRect.set(sx, sy, Math.min(bw, sx + sw), Math.min(bh, sy + sh));
                    dstRect.set(0, 0, w, h);
                    c.drawBitmap(wallpaperBmp, srcRect, dstRect, wpPaint);
                    // 深色覆盖（按 wallpaper_dim 透明度）保证文字对比
                    int dim = activity.prefs.getInt("wallpaper_dim", 60);
                    // Dim is clamped to 20..90 percent. The default 60 gives an overlay alpha of
                    // round(0.6 × 255) = 153 over a near-black tint.
                    if (dim < 20) dim = 20; if (dim > 90) dim = 90;
                    int alpha = Math.round(dim / 100f * 255f);
                    int overlay = (alpha << 24) | 0x060a08;
                    c.drawColor(overlay);
                    // With a wallpaper drawn, the gradient and glow below are skipped.
                    return;
                }
            }
            // 主渐变：顶部偏深绿，向下渐暗
            paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[] { 0xFF11241C, 0xFF0B1612, 0xFF060A08 },
                new float[] { 0f, 0.52f, 1f },
                Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
            // prefs("home_ambient") 默认 true；改 false 关闭发光
            boolean ambientOn = (activity == null) || activity.prefs.getBoolean("home_ambient", true);
            if (ambientOn) {
                // 顶部中央柔光
                float cx = w * 0.5f;
                float cy = h * 0.14f;
                // The glow is centered horizontally at 14% of the height, with a radius of 65% of
                // the longer side.
                float radius = Math.max(w, h) * 0.65f;
                glowPaint.setShader(new RadialGradient(cx, cy, radius,
                    new int[] { 0x38205C44, 0x14123628, 0x00070C0A },
                    new float[] { 0f, 0.55f, 1f },
                    Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, glowPaint);
            }
        }
    }

    /**
     * 底部导航图标。
     */
    static final class NavGlyph extends View {
        private final MainActivity activity;
        private final int kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean selected;
        private int customTint = 0; // 0 表示使用默认色 / 选中 accent

        NavGlyph(MainActivity activity, int kind) {
            super(activity);
            this.activity = activity;
            this.kind = kind;
        }

        void setSelectedState(boolean selected) {
            this.selected = selected;
            invalidate();
        }

        /** 自定义色调 */
        void setIconTint(int color) {
            this.customTint = color;
            invalidate();
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            // A custom tint overrides both state colors. Because 0 means "none", a fully
            // transparent black tint cannot be chosen.
            int baseColor = customTint != 0 ? customTint
                : (selected ? 0xFF0A84FF : 0xFFE5E7EB);
            paint.setColor(baseColor);
            paint.setStrokeWidth(activity.dp(1.75f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // kind is the tab index the glyph was built for. 0 draws a rounded screen with a play
            // triangle, 1 a magnifier, 2 a dot between paired arcs, 3 a screen with two dots and a
            // triangle, and any other value rings with spokes.
            if (kind == 0) {
                RectF screen = new RectF(activity.dp(2.5f), activity.dp(4), w - activity.dp(2.5f), h - activity.dp(4));
                if (selected) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(screen, activity.dp(4.5f), activity.dp(4.5f), paint);
                    // When selected, the frame is filled and the triangle is drawn over it in a
                    // dark color.
                    paint.setColor(0xFF101820);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRoundRect(screen, activity.dp(4.5f), activity.dp(4.5f), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                Path play = new Path();
                play.moveTo(cx - activity.dp(2.2f), cy - activity.dp(3.2f));
                play.lineTo(cx + activity.dp(3.4f), cy);
                play.lineTo(cx - activity.dp(2.2f), cy + activity.dp(3.2f));
                play.close();
                canvas.drawPath(play, paint);
            } else if (kind == 1) {
                paint.setStyle(Paint.Style.STROKE);
                float r = activity.dp(5.5f);
                canvas.drawCircle(cx - activity.dp(1.2f), cy - activity.dp(1.2f), r, paint);
                canvas.drawLine(cx + activity.dp(2.8f), cy + activity.dp(2.8f), w - activity.dp(2.5f), h - activity.dp(2.5f), paint);
            } else if (kind == 2) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, activity.dp(2.0f), paint);
                paint.setStyle(Paint.Style.STROKE);
                float r1 = activity.dp(5.2f);
                RectF outer = new RectF(cx - r1, cy - r1, cx + r1, cy + r1);
                canvas.drawArc(outer, -48, 96, false, paint);
                canvas.drawArc(outer, 132, 96, false, paint);
                float r2 = activity.dp(8.6f);
                RectF radar = new RectF(cx - r2, cy - r2, cx + r2, cy + r2);
                canvas.drawArc(radar, -52, 104, false, paint);
                canvas.drawArc(radar, 128, 104, false, paint);
            } else if (kind == 3) {
                paint.setStyle(Paint.Style.STROKE);
                RectF tv = new RectF(activity.dp(3.5f), activity.dp(3.0f), w - activity.dp(3.5f), h - activity.dp(3.0f));
                canvas.drawRoundRect(tv, activity.dp(4.0f), activity.dp(4.0f), paint);
                canvas.drawLine(activity.dp(6.8f), h - activity.dp(6.5f), w - activity.dp(6.8f), h - activity.dp(6.5f), paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx - activity.dp(1.6f), cy - activity.dp(2.2f), activity.dp(1.6f), paint);
                canvas.drawCircle(cx + activity.dp(1.6f), cy - activity.dp(2.2f), activity.dp(1.6f), paint);
                Path play = new Path();
                play.moveTo(cx - activity.dp(3.1f), cy - activity.dp(1.7f));
                play.lineTo(cx + activity.dp(3.1f), cy - activity.dp(1.7f));
                play.lineTo(cx, cy + activity.dp(1.8f));
                play.close();
                canvas.drawPath(play, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(cx, cy, activity.dp(3.1f), paint);
                canvas.drawCircle(cx, cy, activity.dp(6.2f), paint);
                // Eight spokes, one every 45 degrees, running from the outer ring outward.
                for (int i = 0; i < 360; i += 45) {
                    double rad = Math.toRadians(i);
                    canvas.drawLine(
                        cx + (float) Math.cos(rad) * activity.dp(6.2f),
                        cy + (float) Math.sin(rad) * activity.dp(6.2f),
                        cx + (float) Math.cos(rad) * activity.dp(8.3f),
                        cy + (float) Math.sin(rad) * activity.dp(8.3f),
                        paint
                    );
                }
            }
        }
    }

    /**
     * 顶部状态栏沉浸背景 — 偏上重 + 向下渐渐透明到无色。
     */
    private static final class TopEdgeFadeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TopEdgeFadeView(Context context) { super(context); }

        @Override
        protected void onDraw(android.graphics.Canvas c) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            // 顶部约 85% 不透明，中段约 47%，底部全透
            paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[] { 0xD80D1C16, 0x780D1C16, 0x000D1C16 },
                new float[] { 0f, 0.58f, 1f },
                Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
        }
    }

    /**
     * 底部导航栏沉浸背景 — 贴底边更重 + 向上渐渐透明到无色。
     */
    private static final class BottomEdgeFadeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BottomEdgeFadeView(Context context) { super(context); }

        @Override
        protected void onDraw(android.graphics.Canvas c) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            // 顶部全透 → 55% 处约 56% 不透明 → 底部约 90%
            paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[] { 0x00060A08, 0x90060A08, 0xE6060A08 },
                new float[] { 0f, 0.55f, 1f },
                Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
        }
    }

    /** Rounded tinted tile with a line-drawn settings icon chosen by {@code kind}. */
    static final class SettingIconView extends View {
        static final int ICON_SOURCES = 1;
        static final int ICON_NETDISK = 2;
        static final int ICON_PLAYBACK = 3;
        static final int ICON_APPEARANCE = 4;
        static final int ICON_SYSTEM = 5;
        static final int ICON_CLIPBOARD = 11;
        static final int ICON_LINK_CODE = 12;
        static final int ICON_FOLDER_FILE = 13;
        static final int ICON_LIVE_TV = 14;
        static final int ICON_SWITCH_SOURCE = 15;
        static final int ICON_PLUGIN_EXT = 16;
        static final int ICON_DECODER_CHIP = 22;
        static final int ICON_ENGINE_CORE = 21;
        static final int ICON_HDR_TUNNEL = 23;
        static final int ICON_AUTO_NEXT = 24;
        static final int ICON_SKIP_TIMELINE = 25;
        static final int ICON_SUBTITLE = 26;
        static final int ICON_REPEAT_LOOP = 56;
        static final int ICON_NAV_FONT = 32;
        static final int ICON_GLASS_BLUR = 33;
        static final int ICON_MOTION_SPARK = 34;
        static final int ICON_UI_SCALE = 31;
        static final int ICON_TRASH_CLEAR = 35;
        static final int ICON_HERO_CARD = 36;
        static final int ICON_WALLPAPER = 51;
        static final int ICON_ASPECT_RATIO = 54;
        static final int ICON_GRID_COLS = 52;
        static final int ICON_AUDIO_WAVE = 53;
        static final int ICON_SPEED_GAUGE = 55;
        static final int ICON_DIAGNOSTIC_LOG = 42;
        static final int ICON_BACKUP_SAFE = 43;
        static final int ICON_UPDATE_CLOUD = 41;

        private final MainActivity a;
        private final int kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SettingIconView(MainActivity activity, int kind) { super(activity); this.a = activity; this.kind = kind; }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float cx = w / 2f, cy = h / 2f;
            int tile, stroke;
            // The first switch picks the tile and stroke colors, several kinds sharing a pair; the
            // second draws the glyph. Any kind missing from a switch, such as ICON_UPDATE_CLOUD,
            // gets the default blue colors and the default glyph.
            switch (kind) {
                case ICON_SOURCES: case ICON_CLIPBOARD: case ICON_DECODER_CHIP: case ICON_GLASS_BLUR: tile = 0x2606b6d4; stroke = 0xff22d3ee; break;
                case ICON_NETDISK: case ICON_PLUGIN_EXT: case ICON_AUTO_NEXT: case ICON_HERO_CARD: case ICON_REPEAT_LOOP: tile = 0x2610b981; stroke = 0xff34d399; break;
                case ICON_PLAYBACK: case ICON_ENGINE_CORE: case ICON_SPEED_GAUGE: tile = 0x26f59e0b; stroke = 0xfffbbf24; break;
                case ICON_APPEARANCE: case ICON_HDR_TUNNEL: case ICON_UI_SCALE: case ICON_GRID_COLS: tile = 0x26a855f7; stroke = 0xffc084fc; break;
                case ICON_FOLDER_FILE: case ICON_SKIP_TIMELINE: tile = 0x26f97316; stroke = 0xfffb923c; break;
                case ICON_LIVE_TV: case ICON_AUDIO_WAVE: tile = 0x26f43f5e; stroke = 0xfffb7185; break;
                case ICON_SWITCH_SOURCE: case ICON_BACKUP_SAFE: tile = 0x266366f1; stroke = 0xff818cf8; break;
                case ICON_SUBTITLE: case ICON_ASPECT_RATIO: tile = 0x260ea5e9; stroke = 0xff38bdf8; break;
                case ICON_NAV_FONT: tile = 0x26ec4899; stroke = 0xfff472b6; break;
                case ICON_MOTION_SPARK: tile = 0x26eab308; stroke = 0xfffacc15; break;
                case ICON_TRASH_CLEAR: tile = 0x26ef4444; stroke = 0xfff87171; break;
                case ICON_DIAGNOSTIC_LOG: case ICON_WALLPAPER: tile = 0x2614b8a6; stroke = 0xff2dd4bf; break;
                default: tile = 0x263b82f6; stroke = 0xff60a5fa;
            }
            // Tile at low alpha behind a fully opaque stroke of the same hue.
            paint.setStyle(Paint.Style.FILL); paint.setColor(tile);
            c.drawRoundRect(new RectF(0, 0, w, h), a.dp(10f), a.dp(10f), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(stroke);
            paint.setStrokeWidth(a.dp(1.65f)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            switch (kind) {
                case ICON_SOURCES: {
                    Path p = new Path();
                    p.moveTo(cx, cy - a.dp(8f)); p.lineTo(cx + a.dp(8f), cy - a.dp(3.2f));
                    p.lineTo(cx, cy + a.dp(1.6f)); p.lineTo(cx - a.dp(8f), cy - a.dp(3.2f)); p.close();
                    c.drawPath(p, paint);
                    c.drawLine(cx - a.dp(8f), cy + a.dp(.8f), cx, cy + a.dp(5.2f), paint);
                    c.drawLine(cx + a.dp(8f), cy + a.dp(.8f), cx, cy + a.dp(5.2f), paint);
                    c.drawLine(cx - a.dp(8f), cy + a.dp(4.4f), cx, cy + a.dp(8.8f), paint);
                    c.drawLine(cx + a.dp(8f), cy + a.dp(4.4f), cx, cy + a.dp(8.8f), paint); break;
                }
                case ICON_NETDISK: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.2f), cy - a.dp(1.5f), cx + a.dp(8.2f), cy + a.dp(6.8f)), a.dp(4.2f), a.dp(4.2f), paint);
                    c.drawArc(new RectF(cx - a.dp(5.2f), cy - a.dp(7.5f), cx + a.dp(5.2f), cy + a.dp(2.5f)), 185, 170, false, paint);
                    c.drawLine(cx, cy + a.dp(4.2f), cx, cy - a.dp(1.2f), paint);
                    c.drawLine(cx - a.dp(2.3f), cy + a.dp(1f), cx, cy - a.dp(1.4f), paint); c.drawLine(cx + a.dp(2.3f), cy + a.dp(1f), cx, cy - a.dp(1.4f), paint); break;
                }
                case ICON_PLAYBACK: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.5f), cx + a.dp(8.5f), cy + a.dp(6.5f)), a.dp(2.8f), a.dp(2.8f), paint);
                    paint.setStyle(Paint.Style.FILL);
                    Path play = new Path(); play.moveTo(cx - a.dp(2.2f), cy - a.dp(3.2f)); play.lineTo(cx + a.dp(3.4f), cy); play.lineTo(cx - a.dp(2.2f), cy + a.dp(3.2f));
                    play.close(); c.drawPath(play, paint); break;
                }
                case ICON_APPEARANCE: {
                    float left = cx - a.dp(8f), right = cx + a.dp(8f);
                    c.drawLine(left, cy - a.dp(4.5f), right, cy - a.dp(4.5f), paint); c.drawLine(left, cy + a.dp(4.5f), right, cy + a.dp(4.5f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawCircle(cx - a.dp(2.8f), cy - a.dp(4.5f), a.dp(2.4f), paint); c.drawCircle(cx + a.dp(2.8f), cy + a.dp(4.5f), a.dp(2.4f), paint); break;
                }
                case ICON_CLIPBOARD: {
                    c.drawRoundRect(new RectF(cx - a.dp(6.8f), cy - a.dp(6.2f), cx + a.dp(6.8f), cy + a.dp(8.2f)), a.dp(2.2f), a.dp(2.2f), paint);
                    RectF clip = new RectF(cx - a.dp(3.2f), cy - a.dp(8.4f), cx + a.dp(3.2f), cy - a.dp(4.8f));
                    paint.setStyle(Paint.Style.FILL); c.drawRoundRect(clip, a.dp(1.4f), a.dp(1.4f), paint); paint.setStyle(Paint.Style.STROKE);
                    c.drawLine(cx - a.dp(3.6f), cy - a.dp(.8f), cx + a.dp(3.6f), cy - a.dp(.8f), paint);
                    c.drawLine(cx - a.dp(3.6f), cy + a.dp(3.4f), cx + a.dp(2.2f), cy + a.dp(3.4f), paint); break;
                }
                case ICON_LINK_CODE: {
                    c.drawLine(cx - a.dp(3.8f), cy - a.dp(4.5f), cx - a.dp(8.2f), cy, paint); c.drawLine(cx - a.dp(8.2f), cy, cx - a.dp(3.8f), cy + a.dp(4.5f), paint); c.drawLine(cx + a.dp(3.8f), cy - a.dp(4.5f), cx + a.dp(8.2f), cy, paint); c.drawLine(cx + a.dp(8.2f), cy, cx + a.dp(3.8f), cy + a.dp(4.5f), paint); c.drawLine(cx + a.dp(1.8f), cy - a.dp(6.2f), cx - a.dp(1.8f), cy + a.dp(6.2f), paint); break;
                }
                case ICON_FOLDER_FILE: {
                    Path folder = new Path(); folder.moveTo(cx - a.dp(8.2f), cy - a.dp(6.8f)); folder.lineTo(cx - a.dp(2.2f), cy - a.dp(6.8f)); folder.lineTo(cx + a.dp(.2f), cy - a.dp(4.2f)); folder.lineTo(cx + a.dp(8.2f), cy - a.dp(4.2f)); folder.lineTo(cx + a.dp(8.2f), cy + a.dp(7.2f)); folder.lineTo(cx - a.dp(8.2f), cy + a.dp(7.2f)); folder.close();
                    c.drawPath(folder, paint); c.drawLine(cx - a.dp(8f), cy - a.dp(.8f), cx + a.dp(8f), cy - a.dp(.8f), paint); break;
                }
                case ICON_LIVE_TV: {
                    c.drawRoundRect(new RectF(cx - a.dp(8f), cy - a.dp(3.8f), cx + a.dp(8f), cy + a.dp(7.5f)), a.dp(2.4f), a.dp(2.4f), paint);
                    c.drawLine(cx - a.dp(4.5f), cy - a.dp(8.5f), cx, cy - a.dp(3.8f), paint); c.drawLine(cx + a.dp(4.5f), cy - a.dp(8.5f), cx, cy - a.dp(3.8f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawCircle(cx, cy + a.dp(1.8f), a.dp(2f), paint); break;
                }
                case ICON_SWITCH_SOURCE: {
                    float left = cx - a.dp(7.5f), right = cx + a.dp(7.5f), top = cy - a.dp(3.5f), bottom = cy + a.dp(3.5f);
                    c.drawLine(left, top, right, top, paint); c.drawLine(right - a.dp(3f), top - a.dp(2.6f), right, top, paint); c.drawLine(right - a.dp(3f), top + a.dp(2.6f), right, top, paint);
                    c.drawLine(right, bottom, left, bottom, paint); c.drawLine(left + a.dp(3f), bottom - a.dp(2.6f), left, bottom, paint); c.drawLine(left + a.dp(3f), bottom + a.dp(2.6f), left, bottom, paint); break;
                }
                case ICON_PLUGIN_EXT: {
                    float s = a.dp(5.6f), g = a.dp(1.4f);
                    c.drawRoundRect(new RectF(cx - g - s, cy - g - s, cx - g, cy - g), a.dp(1.5f), a.dp(1.5f), paint);
                    c.drawRoundRect(new RectF(cx - g - s, cy + g, cx - g, cy + g + s), a.dp(1.5f), a.dp(1.5f), paint);
                    c.drawRoundRect(new RectF(cx + g, cy + g, cx + g + s, cy + g + s), a.dp(1.5f), a.dp(1.5f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(cx + g + a.dp(.8f), cy - g - s - a.dp(.8f), cx + g + s + a.dp(.8f), cy - g - a.dp(.8f)), a.dp(1.5f), a.dp(1.5f), paint); break;
                }
                case ICON_ENGINE_CORE: {
                    c.drawCircle(cx, cy, a.dp(8.5f), paint); paint.setStyle(Paint.Style.FILL);
                    Path play = new Path(); play.moveTo(cx - a.dp(2.2f), cy - a.dp(3.4f)); play.lineTo(cx + a.dp(3.6f), cy); play.lineTo(cx - a.dp(2.2f), cy + a.dp(3.4f)); play.close(); c.drawPath(play, paint); break;
                }
                case ICON_DECODER_CHIP: {
                    c.drawRoundRect(new RectF(cx - a.dp(5.5f), cy - a.dp(5.5f), cx + a.dp(5.5f), cy + a.dp(5.5f)), a.dp(1.8f), a.dp(1.8f), paint);
                    float g = a.dp(2.4f), l = a.dp(5.5f), out = a.dp(8.5f);
                    c.drawLine(cx - g, cy - out, cx - g, cy - l, paint); c.drawLine(cx + g, cy - out, cx + g, cy - l, paint);
                    c.drawLine(cx - g, cy + l, cx - g, cy + out, paint); c.drawLine(cx + g, cy + l, cx + g, cy + out, paint);
                    c.drawLine(cx - out, cy - g, cx - l, cy - g, paint); c.drawLine(cx - out, cy + g, cx - l, cy + g, paint);
                    c.drawLine(cx + l, cy - g, cx + out, cy - g, paint); c.drawLine(cx + l, cy + g, cx + out, cy + g, paint);
                    paint.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(cx - a.dp(2.2f), cy - a.dp(2.2f), cx + a.dp(2.2f), cy + a.dp(2.2f)), a.dp(.8f), a.dp(.8f), paint); break;
                }
                case ICON_HDR_TUNNEL: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.5f), cx + a.dp(8.5f), cy + a.dp(6.5f)), a.dp(2.5f), a.dp(2.5f), paint);
                    c.drawCircle(cx, cy, a.dp(2.4f), paint);
                    c.drawLine(cx, cy - a.dp(4.6f), cx, cy - a.dp(3.8f), paint); c.drawLine(cx, cy + a.dp(3.8f), cx, cy + a.dp(4.6f), paint); c.drawLine(cx - a.dp(4.8f), cy, cx - a.dp(3.8f), cy, paint); c.drawLine(cx + a.dp(3.8f), cy, cx + a.dp(4.8f), cy, paint); break;
                }
                case ICON_AUTO_NEXT: {
                    paint.setStyle(Paint.Style.FILL); Path left = new Path(); left.moveTo(cx - a.dp(7.5f), cy - a.dp(4.5f)); left.lineTo(cx - a.dp(1.2f), cy); left.lineTo(cx - a.dp(7.5f), cy + a.dp(4.5f)); left.close(); c.drawPath(left, paint);
                    Path right = new Path(); right.moveTo(cx - a.dp(1.2f), cy - a.dp(4.5f)); right.lineTo(cx + a.dp(5.2f), cy); right.lineTo(cx - a.dp(1.2f), cy + a.dp(4.5f)); right.close(); c.drawPath(right, paint);
                    paint.setStyle(Paint.Style.STROKE); c.drawLine(cx + a.dp(6.8f), cy - a.dp(4.5f), cx + a.dp(6.8f), cy + a.dp(4.5f), paint); break;
                }
                case ICON_SKIP_TIMELINE: {
                    c.drawLine(cx - a.dp(8f), cy + a.dp(5f), cx + a.dp(8f), cy + a.dp(5f), paint); c.drawLine(cx - a.dp(5f), cy + a.dp(2.5f), cx - a.dp(5f), cy + a.dp(7.2f), paint); c.drawLine(cx + a.dp(5f), cy + a.dp(2.5f), cx + a.dp(5f), cy + a.dp(7.2f), paint);
                    c.drawArc(new RectF(cx - a.dp(6.5f), cy - a.dp(6.5f), cx + a.dp(6.5f), cy + a.dp(3.5f)), 195, 150, false, paint); c.drawLine(cx + a.dp(3.6f), cy - a.dp(3.2f), cx + a.dp(6.5f), cy - a.dp(1f), paint); c.drawLine(cx + a.dp(3.2f), cy - a.dp(.4f), cx + a.dp(6.5f), cy - a.dp(1f), paint); break;
                }
                case ICON_SUBTITLE: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.5f), cx + a.dp(8.5f), cy + a.dp(6.5f)), a.dp(2.5f), a.dp(2.5f), paint);
                    c.drawLine(cx - a.dp(5.2f), cy + a.dp(.5f), cx + a.dp(5.2f), cy + a.dp(.5f), paint);
                    c.drawLine(cx - a.dp(3.6f), cy + a.dp(3.5f), cx + a.dp(3.6f), cy + a.dp(3.5f), paint); break;
                }
                case ICON_UI_SCALE: {
                    float r = a.dp(7.5f), arm = a.dp(3.4f); c.drawLine(cx - r, cy - r, cx - r + arm, cy - r, paint); c.drawLine(cx - r, cy - r, cx - r, cy - r + arm, paint); c.drawLine(cx + r, cy - r, cx + r - arm, cy - r, paint); c.drawLine(cx + r, cy - r, cx + r, cy - r + arm, paint); c.drawLine(cx - r, cy + r, cx - r + arm, cy + r, paint); c.drawLine(cx - r, cy + r, cx - r, cy + r - arm, paint); c.drawLine(cx + r, cy + r, cx + r - arm, cy + r, paint); c.drawLine(cx + r, cy + r, cx + r, cy + r - arm, paint);
                    c.drawLine(cx - a.dp(3f), cy - a.dp(3f), cx - r + a.dp(.6f), cy - r + a.dp(.6f), paint); c.drawLine(cx + a.dp(3f), cy + a.dp(3f), cx + r - a.dp(.6f), cy + r - a.dp(.6f), paint); break;
                }
                case ICON_NAV_FONT: {
                    c.drawLine(cx - a.dp(3.5f), cy - a.dp(6.5f), cx - a.dp(7.2f), cy + a.dp(3f), paint); c.drawLine(cx - a.dp(3.5f), cy - a.dp(6.5f), cx + a.dp(.2f), cy + a.dp(3f), paint); c.drawLine(cx - a.dp(6f), cy - a.dp(.2f), cx - a.dp(1f), cy - a.dp(.2f), paint);
                    c.drawCircle(cx + a.dp(4.8f), cy + a.dp(.2f), a.dp(2.6f), paint); c.drawLine(cx + a.dp(7.4f), cy - a.dp(2.4f), cx + a.dp(7.4f), cy + a.dp(3f), paint); c.drawLine(cx - a.dp(7.5f), cy + a.dp(7f), cx + a.dp(7.5f), cy + a.dp(7f), paint); break;
                }
                case ICON_GLASS_BLUR: {
                    c.drawCircle(cx - a.dp(2.6f), cy - a.dp(2.2f), a.dp(5.4f), paint); paint.setAlpha(110); paint.setStyle(Paint.Style.FILL); c.drawCircle(cx + a.dp(2.8f), cy + a.dp(2.4f), a.dp(5.4f), paint); paint.setAlpha(255); paint.setStyle(Paint.Style.STROKE); c.drawCircle(cx + a.dp(2.8f), cy + a.dp(2.4f), a.dp(5.4f), paint); break;
                }
                case ICON_MOTION_SPARK: {
                    Path p = new Path(); p.moveTo(cx + a.dp(1.2f), cy - a.dp(8.2f)); p.lineTo(cx - a.dp(5.2f), cy + a.dp(.6f)); p.lineTo(cx + a.dp(.2f), cy + a.dp(.6f)); p.lineTo(cx - a.dp(1.2f), cy + a.dp(8.2f)); p.lineTo(cx + a.dp(5.2f), cy - a.dp(.6f)); p.lineTo(cx - a.dp(.2f), cy - a.dp(.6f)); p.close(); c.drawPath(p, paint); break;
                }
                case ICON_TRASH_CLEAR: {
                    c.drawLine(cx - a.dp(7.2f), cy - a.dp(5.2f), cx + a.dp(7.2f), cy - a.dp(5.2f), paint); c.drawLine(cx - a.dp(2.4f), cy - a.dp(7.5f), cx + a.dp(2.4f), cy - a.dp(7.5f), paint); c.drawRoundRect(new RectF(cx - a.dp(5.2f), cy - a.dp(5.2f), cx + a.dp(5.2f), cy + a.dp(7.8f)), a.dp(1.8f), a.dp(1.8f), paint); c.drawLine(cx - a.dp(1.8f), cy - a.dp(1.8f), cx - a.dp(1.8f), cy + a.dp(4.5f), paint); c.drawLine(cx + a.dp(1.8f), cy - a.dp(1.8f), cx + a.dp(1.8f), cy + a.dp(4.5f), paint); break;
                }
                case ICON_HERO_CARD: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.5f), cx + a.dp(8.5f), cy + a.dp(6.5f)), a.dp(2.4f), a.dp(2.4f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(cx - a.dp(6f), cy - a.dp(4f), cx - a.dp(1.2f), cy + a.dp(4f)), a.dp(1.2f), a.dp(1.2f), paint); paint.setStyle(Paint.Style.STROKE);
                    c.drawLine(cx + a.dp(1.2f), cy - a.dp(2.2f), cx + a.dp(5.8f), cy - a.dp(2.2f), paint); c.drawLine(cx + a.dp(1.2f), cy + a.dp(1.8f), cx + a.dp(4.4f), cy + a.dp(1.8f), paint); break;
                }
                case ICON_DIAGNOSTIC_LOG: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.8f), cx + a.dp(8.5f), cy + a.dp(6.8f)), a.dp(2.4f), a.dp(2.4f), paint);
                    Path pulse = new Path(); pulse.moveTo(cx - a.dp(5.8f), cy + a.dp(.5f)); pulse.lineTo(cx - a.dp(2.6f), cy + a.dp(.5f)); pulse.lineTo(cx - a.dp(1f), cy - a.dp(3.8f)); pulse.lineTo(cx + a.dp(1.2f), cy + a.dp(3.8f)); pulse.lineTo(cx + a.dp(2.8f), cy + a.dp(.5f)); pulse.lineTo(cx + a.dp(5.8f), cy + a.dp(.5f)); c.drawPath(pulse, paint); break;
                }
                case ICON_BACKUP_SAFE: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.2f), cy - a.dp(6.5f), cx + a.dp(8.2f), cy - a.dp(2.2f)), a.dp(1.5f), a.dp(1.5f), paint);
                    c.drawRoundRect(new RectF(cx - a.dp(7f), cy - a.dp(2.2f), cx + a.dp(7f), cy + a.dp(7.5f)), a.dp(2f), a.dp(2f), paint);
                    c.drawLine(cx - a.dp(2.4f), cy + a.dp(1.8f), cx + a.dp(2.4f), cy + a.dp(1.8f), paint); break;
                }
                case ICON_WALLPAPER: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.5f), cx + a.dp(8.5f), cy + a.dp(6.5f)), a.dp(2.4f), a.dp(2.4f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawCircle(cx - a.dp(3.8f), cy - a.dp(2.2f), a.dp(1.6f), paint); paint.setStyle(Paint.Style.STROKE);
                    Path line = new Path(); line.moveTo(cx - a.dp(6.5f), cy + a.dp(5.2f)); line.lineTo(cx - a.dp(1.5f), cy + a.dp(.2f)); line.lineTo(cx + a.dp(1.8f), cy + a.dp(3.2f)); line.lineTo(cx + a.dp(4.2f), cy + a.dp(1f)); line.lineTo(cx + a.dp(6.8f), cy + a.dp(5.2f)); c.drawPath(line, paint); break;
                }
                case ICON_GRID_COLS: {
                    float s = a.dp(5.8f), g = a.dp(1.4f);
                    c.drawRoundRect(new RectF(cx - g - s, cy - g - s, cx - g, cy - g), a.dp(1.4f), a.dp(1.4f), paint);
                    c.drawRoundRect(new RectF(cx + g, cy - g - s, cx + g + s, cy - g), a.dp(1.4f), a.dp(1.4f), paint);
                    c.drawRoundRect(new RectF(cx - g - s, cy + g, cx - g, cy + g + s), a.dp(1.4f), a.dp(1.4f), paint);
                    c.drawRoundRect(new RectF(cx + g, cy + g, cx + g + s, cy + g + s), a.dp(1.4f), a.dp(1.4f), paint); break;
                }
                case ICON_AUDIO_WAVE: {
                    c.drawLine(cx - a.dp(6.8f), cy - a.dp(3f), cx - a.dp(6.8f), cy + a.dp(3f), paint); c.drawLine(cx - a.dp(3.4f), cy - a.dp(7f), cx - a.dp(3.4f), cy + a.dp(7f), paint); c.drawLine(cx, cy - a.dp(4.5f), cx, cy + a.dp(4.5f), paint); c.drawLine(cx + a.dp(3.4f), cy - a.dp(8f), cx + a.dp(3.4f), cy + a.dp(8f), paint); c.drawLine(cx + a.dp(6.8f), cy - a.dp(3.5f), cx + a.dp(6.8f), cy + a.dp(3.5f), paint); break;
                }
                case ICON_ASPECT_RATIO: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.8f), cy - a.dp(6f), cx + a.dp(8.8f), cy + a.dp(6f)), a.dp(2.2f), a.dp(2.2f), paint);
                    c.drawLine(cx - a.dp(5.8f), cy - a.dp(3.2f), cx - a.dp(2.8f), cy - a.dp(3.2f), paint); c.drawLine(cx - a.dp(5.8f), cy - a.dp(3.2f), cx - a.dp(5.8f), cy - a.dp(.4f), paint);
                    c.drawLine(cx + a.dp(5.8f), cy + a.dp(3.2f), cx + a.dp(2.8f), cy + a.dp(3.2f), paint); c.drawLine(cx + a.dp(5.8f), cy + a.dp(3.2f), cx + a.dp(5.8f), cy + a.dp(.4f), paint); break;
                }
                case ICON_SPEED_GAUGE: {
                    c.drawArc(new RectF(cx - a.dp(8f), cy - a.dp(6.5f), cx + a.dp(8f), cy + a.dp(9.5f)), 155, 230, false, paint);
                    c.drawLine(cx, cy + a.dp(2f), cx + a.dp(4.2f), cy - a.dp(3.2f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawCircle(cx, cy + a.dp(2f), a.dp(1.6f), paint); break;
                }
                case ICON_REPEAT_LOOP: {
                    c.drawArc(new RectF(cx - a.dp(7.5f), cy - a.dp(7.5f), cx + a.dp(7.5f), cy + a.dp(7.5f)), -45, 290, false, paint); c.drawLine(cx + a.dp(2.5f), cy - a.dp(7.5f), cx + a.dp(6f), cy - a.dp(4.5f), paint); c.drawLine(cx + a.dp(6.5f), cy - a.dp(8.2f), cx + a.dp(6f), cy - a.dp(4.5f), paint); c.drawLine(cx, cy - a.dp(3.5f), cx, cy + a.dp(.5f), paint); c.drawLine(cx, cy + a.dp(.5f), cx + a.dp(2.8f), cy + a.dp(2.2f), paint); break;
                }
                default: {
                    // The default glyph is laid out from the view edges, not from the center
                    // offsets used by the named kinds.
                    c.drawArc(new RectF(a.dp(9.5f), a.dp(9.5f), w - a.dp(9.5f), h - a.dp(9.5f)), -30, 300, false, paint);
                    c.drawLine(cx, a.dp(13f), cx, cy + a.dp(3.5f), paint); c.drawLine(cx - a.dp(2.8f), cy + a.dp(.8f), cx, cy + a.dp(3.6f), paint); c.drawLine(cx + a.dp(2.8f), cy + a.dp(.8f), cx, cy + a.dp(3.6f), paint);
                }
            }
        }

        // Picks the icon kind for a settings entry from its key, falling back to words in its label.
        static int kindForSetting(String key, String label) {
            String normalizedKey = key == null ? "" : key;
            String title = label == null ? "" : label;
            // Rules run in order and the first match wins. For example, the label "清空搜索历史" matches
            // "清空" before "历史", and "reduced_transparency" is tested before the bare "reduced".
            // Anything unmatched returns ICON_SOURCES.
            if (normalizedKey.contains("settings-appearance")) return ICON_APPEARANCE;
            if (normalizedKey.contains("settings-playback")) return ICON_PLAYBACK;
            if (normalizedKey.contains("settings-data")) return ICON_SOURCES;
            if (normalizedKey.contains("settings-updates")) return ICON_UPDATE_CLOUD;
            if (normalizedKey.contains("settings-cloud-sync") || title.contains("同步")) return ICON_NETDISK;
            if (normalizedKey.contains("settings-accounts") || title.contains("网盘")) return ICON_NETDISK;
            if (normalizedKey.contains("settings-live-import") || title.contains("直播")) return ICON_LIVE_TV;
            if (normalizedKey.contains("settings-import") || title.contains("配置源")) return ICON_LINK_CODE;
            if (normalizedKey.contains("settings-depots") || title.contains("线路") || title.contains("切换")) return ICON_SWITCH_SOURCE;
            if (normalizedKey.contains("experimental_csp") || title.contains("扩展")) return ICON_PLUGIN_EXT;
            if (normalizedKey.contains("settings-backup") || normalizedKey.contains("settings-restore") || title.contains("备份") || title.contains("还原")) return ICON_BACKUP_SAFE;
            if (normalizedKey.contains("settings-logs") || title.contains("日志")) return ICON_DIAGNOSTIC_LOG;
            if (normalizedKey.contains("clear-history") || title.contains("清除") || title.contains("清空")) return ICON_TRASH_CLEAR;
            if (normalizedKey.contains("settings-history") || normalizedKey.contains("clear-images")
                    || normalizedKey.contains("settings-reset") || normalizedKey.contains("repeat_mode")
                    || title.contains("循环") || title.contains("历史") || title.contains("恢复")) return ICON_REPEAT_LOOP;
            if (normalizedKey.contains("show_hero_banner") || title.contains("推荐卡片") || title.contains("首推")
                    || title.contains("巨幕")) return ICON_HERO_CARD;
            if (normalizedKey.contains("ui_scale_percent") || title.contains("界面大小") || title.contains("缩放")) return ICON_UI_SCALE;
            if (normalizedKey.contains("nav_scale_percent") || title.contains("导航栏")) return ICON_NAV_FONT;
            if (normalizedKey.contains("home_columns") || title.contains("每行海报")) return ICON_GRID_COLS;
            if (normalizedKey.contains("wallpaper") || normalizedKey.contains("home_ambient")
                    || title.contains("壁纸") || title.contains("图片") || title.contains("柔光")
                    || title.contains("压暗")) return ICON_WALLPAPER;
            if (normalizedKey.contains("reduced_transparency") || title.contains("透明")) return ICON_GLASS_BLUR;
            if (normalizedKey.contains("reduced") || normalizedKey.contains("startup_animation")
                    || title.contains("动画") || title.contains("动态")) return ICON_MOTION_SPARK;
            if (normalizedKey.contains("video_output") || normalizedKey.contains("tunneled_playback")
                    || title.contains("HDR") || title.contains("画面输出")) return ICON_HDR_TUNNEL;
            if (normalizedKey.contains("player_engine") || title.contains("播放器")) return ICON_ENGINE_CORE;
            if (normalizedKey.contains("decoder_mode") || normalizedKey.contains("decoders") || title.contains("解码")) return ICON_DECODER_CHIP;
            if (normalizedKey.contains("software_audio") || normalizedKey.contains("prefer_aac")
                    || normalizedKey.contains("audio_effect") || title.contains("音轨") || title.contains("音效")
                    || title.contains("音频")) return ICON_AUDIO_WAVE;
            if (normalizedKey.contains("aspect") || normalizedKey.contains("picture_effect")
                    || title.contains("画面比例") || title.contains("色彩")) return ICON_ASPECT_RATIO;
            if (normalizedKey.contains("play_speed") || normalizedKey.contains("buffer_seconds")
                    || normalizedKey.contains("search_threads") || normalizedKey.contains("search_timeout")
                    || title.contains("速度") || title.contains("缓冲")) return ICON_SPEED_GAUGE;
            if (normalizedKey.contains("auto_next") || title.contains("下一集")) return ICON_AUTO_NEXT;
            if (normalizedKey.contains("skip_intro") || normalizedKey.contains("skip_outro")
                    || title.contains("跳过片")) return ICON_SKIP_TIMELINE;
            if (normalizedKey.contains("subtitle_size") || normalizedKey.contains("subtitle_style")
                    || normalizedKey.contains("danmaku_default") || title.contains("字幕") || title.contains("弹幕")) return ICON_SUBTITLE;
            return ICON_SOURCES;
        }

        int iconKind() {
            return kind;
        }
    }

    /**
     * Switch visual driven by progress from 0 to 1, which sets the track color and thumb position.
     * It ignores touches; the owning card handles taps and calls setChecked.
     */
    static final class IosSwitchView extends View {
        private final MainActivity activity;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ValueAnimator animator;
        private boolean checked;
        private float progress;

        IosSwitchView(MainActivity activity, boolean checked) {
            super(activity);
            this.activity = activity;
            this.checked = checked;
            progress = checked ? 1f : 0f;
            setClickable(false);
            setFocusable(false);
        }

        boolean isChecked() {
            return checked;
        }

        /**
         * Cancels any running animation, then animates from the current progress over 160 ms. It
         * jumps directly when not animated or already within 0.01 of the target. A quick second
         * toggle therefore reverses from wherever the thumb is.
         */
        void setChecked(boolean checked, boolean animated) {
            this.checked = checked;
            float target = checked ? 1f : 0f;
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            if (animated && Math.abs(progress - target) >= 0.01f) {
                animator = ValueAnimator.ofFloat(progress, target);
                animator.setDuration(160);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(animation -> {
                    progress = (Float) animation.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            } else {
                progress = target;
                invalidate();
            }
        }

        /**
         * Linear per-channel blend of ARGB colors, with the amount clamped to 0..1. For example,
         * halfway between 0x00000000 and 0xFF204060 gives 0x80102030.
         */
        private static int blendColor(int fromColor, int toColor, float amount) {
            float fraction = Math.max(0f, Math.min(1f, amount));
            int fromAlpha = fromColor >>> 24 & 0xFF;
            int fromRed = fromColor >>> 16 & 0xFF;
            int fromGreen = fromColor >>> 8 & 0xFF;
            int fromBlue = fromColor & 0xFF;
            int toAlpha = toColor >>> 24 & 0xFF;
            int toRed = toColor >>> 16 & 0xFF;
            int toGreen = toColor >>> 8 & 0xFF;
            int toBlue = toColor & 0xFF;
            int alpha = Math.round(fromAlpha + (toAlpha - fromAlpha) * fraction);
            int red = Math.round(fromRed + (toRed - fromRed) * fraction);
            int green = Math.round(fromGreen + (toGreen - fromGreen) * fraction);
            int blue = Math.round(fromBlue + (toBlue - fromBlue) * fraction);
            return alpha << 24 | red << 16 | green << 8 | blue;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            if (width <= 0f || height <= 0f) {
                return;
            }
            float radius = height / 2f;
            // The track shifts from translucent grey to opaque green as progress rises.
            int fill = blendColor(0x58787880, 0xFF30D158, progress);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawRoundRect(new RectF(0f, 0f, width, height), radius, radius, paint);

            // The faint outline fades as the switch turns on and is skipped above 95% progress.
            if (progress < 0.95f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, activity.dp(0.8f)));
                paint.setColor(blendColor(0x2EFFFFFF, 0x00FFFFFF, progress));
                float strokeHalf = paint.getStrokeWidth() / 2f;
                canvas.drawRoundRect(new RectF(strokeHalf, strokeHalf, width - strokeHalf, height - strokeHalf), radius, radius, paint);
            }

            float padding = activity.dp(2f);
            // The thumb radius is half of (height − 2 × 2 dp). Its center travels from padding +
            // radius to width − padding − radius; for example, at 50×30 dp the radius is 13 dp and
            // the center moves from 15 to 35 dp.
            float thumbRadius = (height - padding * 2f) / 2f;
            float startX = padding + thumbRadius;
            float endX = width - padding - thumbRadius;
            float thumbX = startX + (endX - startX) * progress;
            float thumbY = height / 2f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x33000000);
            // A dark circle offset 0.8 dp downward sits under the white thumb as its shadow.
            canvas.drawCircle(thumbX, thumbY + activity.dp(0.8f), thumbRadius, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(thumbX, thumbY, thumbRadius, paint);
        }
    }
}
