package com.galnelix.marcomovie;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the mobile tab shell. A new instance is created for each render, so state that must
 * outlive one render (active tab, search session, category and filter choices, scroll offsets) is
 * kept in static fields.
 */
final class MobileShell {
    // 当前 Tab 下标，与 TAB_NAMES 对应（0 主页 / 1 搜索 / 2 直播 / 3 片库 / 4 设置）。
    static int activeTab = 0;
    // openSearchTab 带入的待搜索关键词。
    static String pendingSearchKeyword = "";
    // 搜索会话状态；由 clearSearchSession() 统一复位。
    static SearchCoordinator activeSearchCoordinator;
    static String cachedSearchKeyword = "";
    static String cachedSearchStatus = "";
    static String cachedSearchSiteFilter = "";
    static final List<CachedSearchHit> cachedSearchHits = new ArrayList<>();
    static int cachedSearchScrollY = 0, cachedSiteFilterScrollX = 0;
    static boolean cachedSearchPrivate = false;
    static int mySubTab = 0;
    static int settingsSubPage = 0;
    // Tab 展示名，以及底部悬浮坞上显示的 Tab 下标。
    private static final String[] TAB_NAMES = {"主页", "搜索", "直播", "片库", "设置"};
    /**
     * The dock shows every tab except search (index 1); search is reached through openSearchTab.
     */
    private static final int[] DOCK_TAB_INDICES = {0, 2, 3, 4};
    static String cachedCategorySiteKey = "", selectedCategoryId = "";
    static List<Cms.Category> currentCategories = new ArrayList<>();
    // 片库分类筛选：当前站的筛选 schema（JSON 原文）与用户已选项。
    static String filterSchema = "{}";
    static final Map<String, String> selectedFilters = new LinkedHashMap<>();
    // 片库分类条的横向滚动位置。
    static int cachedCatScrollX = 0;
    private final MainActivity a;
    private int currentPage = 1, totalPages = 1;
    private final List<Cms.Video> currentVideos = new ArrayList<>();
    /**
     * Sized 5 to match TAB_NAMES, one slot per tab index.
     */
    private final View[] navTabs = new View[5];
    private final TextView[] navLabels = new TextView[5];
    private final NavGlyph[] navIcons = new NavGlyph[5];
    private Runnable resumeHome;
    private FrameLayout retainedRoot;
    private int retainedEpoch;
    private int retainedWidth;
    private int retainedHeight;
    private boolean renderedPortrait = true;
    private AmbientCanvasView ambientCanvas;
    private FrameLayout contentContainer;
    private Cms.Site currentSite;
    // 底部悬浮坞
    private LinearLayout floatingDock;

    // 主页常驻视图：滚动容器、内容容器、是否已构建完成，以及主页请求编号（用于丢弃过期结果）。
    private ScrollView homeScroll;
    private LinearLayout homeBody;
    private boolean homeReady;
    private int homeRequest, homeScrollY;
    Runnable reloadCategory;

    MobileShell(MainActivity activity) {
        this.a = activity;
    }

    static final class CachedSearchHit {
        final Cms.Site site; final Cms.Video video;
        CachedSearchHit(Cms.Site s, Cms.Video v) { site = s; video = v; }
    }

    void applyAppearancePreferences() {
        if (ambientCanvas != null) {
            ambientCanvas.reloadWallpaper();
            ambientCanvas.invalidate();
        }
        if (floatingDock != null) {
            // The stored value is a 0–100 percentage. If it is unset, it defaults to 100 with
            // reduced transparency and 65 otherwise.
            float glass = a.prefs.getInt("mobile_glass_intensity", a.prefs.getBoolean("reduced_transparency", false) ? 100 : 65) / 100f;
            // For glass in 0..1, top alpha runs from 0x88 to 0xF4 and bottom alpha from 0x7C to
            // 0xF0. At 0.65 they are 206 and 199.
            int top = Math.round(0x88 + 0x6c * glass), bottom = Math.round(0x7c + 0x74 * glass);
            // The alpha goes into the high byte, above a fixed dark RGB.
            floatingDock.setBackground(glassBg(top << 24 | 0x1b2421, bottom << 24 | 0x111715,
                a.dp(999), a.dp(0.9f), 0x36ffffff));
            floatingDock.invalidate();
        }
    }

    // 结束并清空当前搜索会话。
    static void clearSearchSession() {
        // The coordinator is closed before the reference is dropped, so a running search does not
        // outlive the session.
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
     * Reattaches the retained home view tree without rebuilding it. A false return means the
     * caller must render from scratch.
     */
    boolean resume() {
        // 仅当缓存的主页壳仍匹配当前引擎、窗口尺寸与方向时才复用。
        if (!homeReady || activeTab != 0 || retainedRoot == null || retainedEpoch != a.engineEpoch
            || retainedWidth != a.windowWidth() || retainedHeight != a.windowHeight()
            || renderedPortrait != a.isPortrait()) {
            return false;
        }
        // Pending page work and the player are torn down before the old root is shown again.
        a.cancelPageRequests();
        a.releasePlayer();
        // Bumping generation and homeRequest makes results from requests started before the resume
        // count as stale.
        a.generation++;
        ++homeRequest;
        if (resumeHome != null) resumeHome.run();
        resumeMissingPosters(retainedRoot);
        // The header capsule is rebuilt on each resume so its click target follows the current
        // config. With no config, a click opens the import dialog.
        refreshHeaderNetdiskCapsule();
        a.root = retainedRoot;
        a.setContentView(retainedRoot);
        a.watchRootLayout(retainedRoot);
        a.applyMobileSystemBars(false);
        a.scroll = homeScroll;
        a.body = homeBody;
        if (a.current != null) a.current.home = true;
        return true;
    }

    private void refreshHeaderNetdiskCapsule() {
        if (retainedRoot == null) return;
        View previous = retainedRoot.findViewWithTag("home-netdisk-button");
        if (previous == null || !(previous.getParent() instanceof ViewGroup)) return;
        ViewGroup header = (ViewGroup) previous.getParent();
        int index = header.indexOfChild(previous);
        if (index < 0) return;
        ViewGroup.LayoutParams params = previous.getLayoutParams();
        View replacement = AccountPanel.buildHeaderCapsule(a, () -> {
            if (a.config == null) showMobileImportDialog(a);
            else AccountPanel.show(a, null);
        });
        // The replacement goes in at the same index with the old layout params, so the header
        // layout does not shift.
        header.removeViewAt(index);
        header.addView(replacement, index, params);
    }

    /**
     * Walks the whole view tree. An ImageView whose tag is a String is treated as a poster URL and
     * reloaded only if it has no drawable.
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

    static void show(MainActivity activity) {
        new MobileShell(activity).render();
    }

    // 切到搜索 Tab，可带入关键词；当前已在首级页时直接重绘，否则以新页面打开。
    static void openSearchTab(MainActivity activity, String keyword) {
        // The static tab is set before rendering because render reads it.
        activeTab = 1;
        String safe = keyword == null ? "" : keyword.trim();
        // A null or blank keyword leaves any earlier pending keyword in place.
        if (!safe.isEmpty()) pendingSearchKeyword = safe;
        if (activity.current != null && activity.current.home) {
            new MobileShell(activity).render();
        } else {
            // The transition is animated only when the current screen is not a redirect.
            boolean animate = activity.current != null && !activity.current.redirect;
            activity.open(new MainActivity.Screen(() -> {
                // Set again inside the screen, because another tab may have changed the static
                // field before this screen runs.
                activeTab = 1;
                new MobileShell(activity).render();
            }), animate);
        }
    }

    private int statusBarHeight() {
        return a.statusBarHeight();
    }
    /**
     * A positive stroke width is rounded and kept at least 1 px. Zero or negative draws no stroke.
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
        // An empty subtitle means no subtitle line is added.
        showDrawerPicker(activity, title, "", labels, selection, choose);
    }

    // 带副标题的单选列表抽屉。
    static void showDrawerPicker(MainActivity activity, String title, String subtitle, String[] labels,
                                 int selection, PlayerBubble.IntAction choose) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setTag("app-dialog");
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The window fills the screen so the translucent backdrop covers everything and
            // catches outside taps.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        FrameLayout root = new FrameLayout(activity);
        root.setMinimumWidth(activity.windowWidth());
        root.setMinimumHeight(activity.windowHeight());
        root.setBackgroundColor(0x96000000);
        // A tap on the backdrop dismisses the dialog.
        root.setOnClickListener(v -> dialog.dismiss());
        // For example, a 360 dp window gives a 328 dp panel. Panels never exceed 410 dp.
        int dialogWidth = Math.min(activity.windowWidth() - activity.dp(32), activity.dp(410));
        LinearLayout panel = activity.vertical();
        panel.setTag("mobile-drawer");
        // A clickable panel absorbs its own taps so they do not reach the backdrop and dismiss it.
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
        for (int i = 0; i < labels.length; i++) {
            // If selection is outside 0..labels.length-1, no row is marked.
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
            option.setOnClickListener(v -> {
                // The dialog is dismissed before the callback, so the callback may open another
                // dialog. A null callback just closes it.
                dialog.dismiss();
                if (choose != null) choose.accept(index);
            });
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            // The last row gets a smaller bottom margin because nothing follows it.
            rowLp.bottomMargin = i == labels.length - 1 ? activity.dp(2) : activity.dp(8);
            optionList.addView(option, rowLp);
        }

        // The list is capped at 58% of the window height but never below 180 dp. A 2000 px tall
        // window allows 1160 px.
        int maxList = Math.max(activity.dp(180), Math.round(activity.windowHeight() * 0.58f));
        // Measures the list at the panel's inner width (20 dp padding on each side) to get its
        // natural height before the scroll container is sized.
        optionList.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth - activity.dp(40), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ScrollView listScroll = new ScrollView(activity);
        listScroll.setVerticalScrollBarEnabled(false);
        listScroll.addView(optionList, new FrameLayout.LayoutParams(-1, -2));
        // The scroll height is the natural height, clamped between 48 dp and maxList. Short lists
        // do not scroll and long ones do.
        panel.addView(listScroll, new LinearLayout.LayoutParams(-1,
                Math.min(maxList, Math.max(activity.dp(48), optionList.getMeasuredHeight()))));
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(dialogWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        panelLp.topMargin = panelLp.bottomMargin = activity.dp(24);
        root.addView(panel, panelLp);
        dialog.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
        dialog.show();
        if (dialog.getWindow() != null) {
            // The full-screen layout is applied again after show() so the window still fills the
            // screen once shown.
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        // The entry animation is skipped when reduced is set.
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
        String saved = activity.prefs.getString("origin", "");
        // Prefills the last saved origin with the cursor at the end.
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
            String value = input.getText().toString().trim();
            // Empty input only shows a toast and imports nothing.
            if (value.isEmpty()) { activity.toast("请输入配置网址或点击剪贴板导入"); return; }
            importTextOrUrl(activity, value);
        }).create();
        // These listeners are attached after create() because they dismiss the dialog they live in
        // before starting the next action.
        paste.setOnClickListener(v -> { dialog.dismiss(); pasteConfigFromClipboard(activity); });
        local.setOnClickListener(v -> { dialog.dismiss(); activity.pickConfig(); });
        liveLocal.setOnClickListener(v -> { dialog.dismiss(); SourceController.showLiveImportDialog(activity); });
        dialog.show();
    }

    static void pasteConfigFromClipboard(MainActivity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String value = "";
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            // Only the first clip item is read. A missing clip, or an item with no text, counts as
            // empty.
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null)
                value = clip.getItemAt(0).getText().toString().trim();
        }
        if (value.isEmpty()) { activity.toast("剪贴板为空，请先复制配置网址或源码内容"); return; }
        importTextOrUrl(activity, value);
    }
}
