/*
 * Builds the mobile settings screen inside a FrameLayout. The screen has two levels: a root list
 * of category capsules and, once a category is open, a sub page with a back header, section cards
 * and preference controls. Every call to renderInternal discards the old views and rebuilds the
 * whole tree from the PaneSpec list that buildPages returns. The static activeCategoryTitle
 * decides which level is drawn, and MobileShell.settingsSubPage is kept in step with it. Pane
 * builders read SharedPreferences, draw choice pills, a slider or action capsules, write the new
 * value on a tap, and then ask the PageController to rerender in place at the same scroll offset.
 */
package com.galnelix.marcomovie;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnelix.glass.GlassworkSurface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class MobileIosSettings {

    /**
     * Fully opaque ARGB accent colours. Icon discs reuse only their RGB part, under a fixed low
     * alpha.
     */
    private static final int COLOR_BLUE = 0xFF0A84FF;
    private static final int COLOR_PURPLE = 0xFFBF5AF2;
    private static final int COLOR_INDIGO = 0xFF5E5CE6;
    private static final int COLOR_TEAL = 0xFF5AC8FA;
    private static final int COLOR_ORANGE = 0xFFFF9F0A;
    private static final int COLOR_GREEN = 0xFF30D158;
    private static final int COLOR_CORAL = 0xFFFF6B4A;

    /**
     * Icon kinds are only keys for the switch in CapsuleIconView.onDraw. Several kinds share one
     * drawing. ICON_BROOM has no case there, so it draws the plain circle of the default branch.
     */
    private static final int ICON_SPARKLES = 1;
    private static final int ICON_GRID = 2;
    private static final int ICON_PLAY_CIRCLE = 3;
    private static final int ICON_LAYERS = 4;
    private static final int ICON_TRAY = 5;
    private static final int ICON_INFO = 6;
    private static final int ICON_WALLPAPER = 7;
    private static final int ICON_DROPLET = 8;
    private static final int ICON_POSTER = 9;
    private static final int ICON_HOME_MODULE = 10;
    private static final int ICON_DISPLAY = 11;
    private static final int ICON_SPEED = 12;
    private static final int ICON_SKIP = 13;
    private static final int ICON_CLOUD = 14;
    private static final int ICON_BACKUP = 15;
    private static final int ICON_BROOM = 16;

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private MobileIosSettings() {
    }

    /** Title of the open sub page; empty at the root level. */
    private static String activeCategoryTitle = "";

    /**
     * Null and the empty string both mean the root list. Any other stored title means a category
     * page is open.
     */
    static boolean hasSubPage() {
        return activeCategoryTitle != null && !activeCategoryTitle.isEmpty();
    }

    /**
     * Clears both pieces of navigation state together. The next render then starts at the root,
     * and the shell sees settingsSubPage 0.
     */
    static void resetToRoot() {
        activeCategoryTitle = "";
        MobileShell.settingsSubPage = 0;
    }

    /** Back navigation from embedded settings surface. */
    static boolean navigateBack(MainActivity activity) {
        // At the root there is no page to pop. Returning false leaves the back press to the
        // caller.
        if (!hasSubPage()) {
            return false;
        }
        // The state is reset before any redraw, so whichever path redraws below finds no open
        // category and draws the root.
        resetToRoot();
        // With a null activity only the static state changes. Otherwise the existing home view is
        // asked to refresh its settings page with -1, or the whole shell is shown again when there
        // is no home view.
        if (activity != null) {
            if (activity.current != null && activity.current.mobileHome != null) {
                activity.current.mobileHome.refreshSettingsPage(-1);
            } else {
                MobileShell.show(activity);
            }
        }
        return true;
    }

    static void render(MainActivity activity, FrameLayout content, Cms.Site site, MobileShell shell) {
        // Plain entry point: direction 0 means no slide animation.
        render(activity, content, site, shell, 0);
    }

    static void render(
            MainActivity activity,
            FrameLayout content,
            Cms.Site site,
            MobileShell shell,
            int direction
    ) {
        // Public renders always start scrolled to the top. Only rerenderInPlace passes a saved
        // offset into renderInternal.
        renderInternal(activity, content, site, shell, direction, 0);
    }

    private static void renderInternal(
            MainActivity activity,
            FrameLayout content,
            Cms.Site site,
            MobileShell shell,
            int direction,
            int preservedScrollY
    ) {
        // Every render drops the previous tree, so no view or listener survives between passes.
        // The only state carried across renders is in preferences and the static title.
        content.removeAllViews();

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        // Top padding clears the status bar plus 14dp. Bottom padding of 116dp plus the navigation
        // bar height lets the last rows scroll clear of the bottom edge. clipToPadding false lets
        // the rows draw into that padding while scrolling.
        int statusInset = getStatusBarHeight(activity);
        int bottomInset = activity.dp(116) + activity.navigationBarHeight();
        scroll.setPadding(activity.dp(20), statusInset + activity.dp(14), activity.dp(20), bottomInset);
        content.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout column = activity.vertical();
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));

        // A fresh controller per render captures the same arguments, so any builder callback can
        // trigger the next render. activeScroll is stored so that rerenderInPlace can read the
        // current offset before this scroll view is thrown away.
        PageController controller = new PageController(activity, content, site, shell);
        controller.activeScroll = scroll;

        // Pages are rebuilt on each render, so capsule subtitles reflect the current site, config
        // and private-mode state.
        List<PaneSpec> pages = buildPages(activity, site, shell);
        PaneSpec activePane = null;
        // The stored title is matched only against top-level pages, by exact string. If nothing
        // matches, for example a title left over from a page set that has changed, the state is
        // reset and the root is drawn instead of an empty page.
        if (hasSubPage()) {
            for (PaneSpec page : pages) {
                if (page.title.equals(activeCategoryTitle)) {
                    activePane = page;
                    break;
                }
            }
            if (activePane == null) {
                resetToRoot();
            }
        }
        // Set after the lookup, so a stale title still ends with settingsSubPage 0.
        MobileShell.settingsSubPage = activePane != null ? 1 : 0;

        if (activePane == null) {
            // Root level: one capsule per category
            TextView pageTitle = activity.text("设置", 32f, 0xFFF5F5F7);
            pageTitle.setTypeface(null, Typeface.BOLD);
            pageTitle.setLetterSpacing(-0.02f);
            column.addView(pageTitle, new LinearLayout.LayoutParams(-1, -2));
            
            activity.gap(column, 6);
            // Version line under the title. In private mode it gains a suffix and turns green.
            // Each tap is forwarded to PrivacySpace.logoTap.
            String ver = "Marco Movie · v" + UpdateManager.installedVersion(activity);
            TextView pageSub = activity.text(
                    activity.privateMode ? ver + " · 隐私空间" : ver,
                    13f,
                    activity.privateMode ? COLOR_GREEN : 0xFFD1D1DA
            );
            pageSub.setOnClickListener(vClick -> PrivacySpace.logoTap(activity));
            column.addView(pageSub, new LinearLayout.LayoutParams(-1, -2));
            
            activity.gap(column, 22);

            // Window width in dp is the pixel width divided by density, with density floored at 1
            // to avoid dividing by zero. For example, 1600px at density 2.5 gives 640dp, so
            // capsules go two per row. 1080px at density 2.75 gives about 393dp, so there is one
            // per row.
            boolean tabletSplit = activity.windowWidth() / Math.max(1f, activity.getResources().getDisplayMetrics().density) >= 620;
            if (!tabletSplit) {
                // Narrow layout: one full-width capsule per page with 12dp between them. Each
                // capsule opens its own page.
                for (int i = 0; i < pages.size(); i++) {
                    PaneSpec pane = pages.get(i);
                    View row = buildSettingsCapsule(activity, pane, () -> controller.openSubPage(pane));
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                    rowLp.bottomMargin = activity.dp(12);
                    column.addView(row, rowLp);
                }
            } else {
                // Wide layout: pages i and i+1 share a row as equal weighted halves, with 7dp on
                // each side of the gap. That gives 14dp between the two capsules.
                for (int i = 0; i < pages.size(); i += 2) {
                    LinearLayout row = activity.row();
                    row.setGravity(Gravity.TOP);
                    
                    PaneSpec leftP = pages.get(i);
                    View leftCap = buildSettingsCapsule(activity, leftP, () -> controller.openSubPage(leftP));
                    LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, -2, 1f);
                    leftLp.rightMargin = activity.dp(7);
                    row.addView(leftCap, leftLp);
                    
                    if (i + 1 < pages.size()) {
                        PaneSpec rightP = pages.get(i + 1);
                        View rightCap = buildSettingsCapsule(activity, rightP, () -> controller.openSubPage(rightP));
                        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(0, -2, 1f);
                        rightLp.leftMargin = activity.dp(7);
                        row.addView(rightCap, rightLp);
                    } else {
                        LinearLayout.LayoutParams fillerLp = new LinearLayout.LayoutParams(0, 1, 1f);
                        fillerLp.leftMargin = activity.dp(7);
                        row.addView(new View(activity), fillerLp);
                    }
                    
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                    rowLp.bottomMargin = activity.dp(12);
                    column.addView(row, rowLp);
                }
            }
        } else {
            // Sub page: back header, subtitle and section cards
            LinearLayout header = activity.row();
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(0, 0, 0, activity.dp(12));
            
            // The back control is a 38dp circular label with a translucent fill and a thin stroke.
            // It gets the same press-scale feedback as the capsules.
            TextView backBtn = activity.text("‹", 22f, 0xFFFFFFFF);
            backBtn.setTag("settings-back");
            backBtn.setGravity(Gravity.CENTER);
            backBtn.setPadding(0, 0, activity.dp(1), activity.dp(2));
            
            GradientDrawable backBg = new GradientDrawable();
            backBg.setShape(GradientDrawable.OVAL);
            backBg.setColor(0x24FFFFFF);
            // The stroke is kept at least one pixel wide in case dp(1) rounds down to 0 on
            // low-density screens.
            backBg.setStroke(Math.max(1, activity.dp(1)), 0x34FFFFFF);
            backBtn.setBackground(backBg);
            bindPressFeedback(backBtn);
            // The arrow and the small parent label above the title both go back to the root with a
            // leftward slide.
            backBtn.setOnClickListener(vClick -> controller.backToRoot());
            LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38));
            backLp.rightMargin = activity.dp(12);
            header.addView(backBtn, backLp);

            LinearLayout headerText = activity.vertical();
            TextView parentLabel = activity.text("设置", 11.5f, 0x99EBEBF5);
            parentLabel.setOnClickListener(vClick -> controller.backToRoot());
            headerText.addView(parentLabel);
            
            TextView childTitle = activity.text(activePane.title, 24f, 0xFFF5F5F7);
            childTitle.setTypeface(null, Typeface.BOLD);
            headerText.addView(childTitle);
            
            header.addView(headerText, new LinearLayout.LayoutParams(0, -2, 1f));
            column.addView(header, new LinearLayout.LayoutParams(-1, -2));

            // The page subtitle is added only when it is non-empty, so panes without one have no
            // blank gap.
            if (activePane.subtitle != null && !activePane.subtitle.isEmpty()) {
                TextView childSub = activity.text(activePane.subtitle, 13f, 0xFFD1D1DA);
                childSub.setLineSpacing(activity.dp(3), 1f);
                childSub.setPadding(activity.dp(2), 0, activity.dp(2), activity.dp(16));
                column.addView(childSub, new LinearLayout.LayoutParams(-1, -2));
            }

            // Category roots draw each child spec as a card. Leaf pages such as subscriptions and
            // the about page have only a builder. When a pane has both, its child cards come
            // before the builder's controls.
            if (!activePane.children.isEmpty()) {
                // One card per child section
                for (int i = 0; i < activePane.children.size(); i++) {
                    PaneSpec child = activePane.children.get(i);
                    addSubSectionCard(activity, column, child, controller);
                }
            }
            if (activePane.builder != null) {
                activePane.builder.build(column, controller);
            }
        }

        // The saved offset is restored in a posted task, so it runs after the new column has been
        // laid out. Before layout the scroll view has no content height to scroll into. An offset
        // of 0 needs no call.
        final ScrollView finalScroll = scroll;
        if (preservedScrollY > 0) {
            scroll.post(() -> finalScroll.scrollTo(0, preservedScrollY));
        }
        // Slide-in animation: a positive direction (opening) starts 26dp to the right, and a
        // negative one (going back) starts 22dp to the left. Both start at alpha 0.35 and ease
        // into place over 170ms. Rerenders with direction 0 and reduced-motion mode skip it, so
        // changing a preference does not make the page flicker.
        if (direction != 0 && !activity.reduced) {
            column.setTranslationX(direction > 0 ? activity.dp(26) : -activity.dp(22));
            column.setAlpha(0.35f);
            column.animate()
                    .translationX(0)
                    .alpha(1f)
                    .setDuration(170)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    /** Adds a card with a child section's header followed by its controls. */
    private static void addSubSectionCard(MainActivity activity, LinearLayout parent, PaneSpec paneSpec, PageController controller) {
        // Section cards have 16dp padding on top and sides but only 10dp at the bottom, because
        // the last control inside adds its own bottom margin.
        LinearLayout card = activity.vertical();
        card.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(10));
        
        int glassPct = activity.prefs.getInt("mobile_glass_intensity", 65);
        // Card alpha follows the glass intensity: round(18 + pct/100*20). At the default 65 this
        // is 31, giving a fill of 0x1FFFFFFF. At 100 it is 38 (0x26). The shift places alpha in
        // the top byte over white.
        int alpha = Math.round(18f + glassPct / 100f * 20f);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setShape(GradientDrawable.RECTANGLE);
        cardBg.setCornerRadius(activity.dp(28));
        cardBg.setColor((alpha << 24) | 0xFFFFFF);
        cardBg.setStroke(Math.max(1, activity.dp(1)), 0x22FFFFFF);
        card.setBackground(cardBg);

        LinearLayout secHeader = activity.row();
        secHeader.setGravity(Gravity.CENTER_VERTICAL);
        
        FrameLayout iconDisc = new FrameLayout(activity);
        GradientDrawable iconDiscBg = new GradientDrawable();
        iconDiscBg.setShape(GradientDrawable.OVAL);
        // Keeps the accent's RGB and replaces its alpha with 0x2E. For example, COLOR_TEAL
        // 0xFF5AC8FA becomes 0x2E5AC8FA, a faint disc of the same hue behind the full-colour icon.
        iconDiscBg.setColor((0xFFFFFF & paneSpec.color) | 0x2E000000);
        iconDisc.setBackground(iconDiscBg);
        iconDisc.addView(new CapsuleIconView(activity, paneSpec.iconKind, paneSpec.color), new FrameLayout.LayoutParams(activity.dp(18), activity.dp(18), Gravity.CENTER));
        // The anonymous LayoutParams subclass sets rightMargin in an instance initializer, so the
        // disc sits 10dp from the text.
        secHeader.addView(iconDisc, new LinearLayout.LayoutParams(activity.dp(32), activity.dp(32)) {{ rightMargin = activity.dp(10); }});

        LinearLayout secHeaderText = activity.vertical();
        TextView secTitle = activity.text(paneSpec.title, 16f, 0xFFF5F5F7);
        secTitle.setTypeface(null, Typeface.BOLD);
        secHeaderText.addView(secTitle);
        if (paneSpec.subtitle != null && !paneSpec.subtitle.isEmpty()) {
            TextView secSub = activity.text(paneSpec.subtitle, 11.5f, 0xB8D1D1DA);
            secSub.setPadding(0, activity.dp(2), 0, 0);
            secHeaderText.addView(secSub);
        }
        secHeader.addView(secHeaderText, new LinearLayout.LayoutParams(0, -2, 1f));
        card.addView(secHeader, new LinearLayout.LayoutParams(-1, -2));

        activity.gap(card, 14);
        // The section's builder adds its controls straight into the card, below the header and a
        // 14dp gap.
        if (paneSpec.builder != null) {
            paneSpec.builder.build(card, controller);
        }

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
        cardLp.bottomMargin = activity.dp(14);
        parent.addView(card, cardLp);
    }

    private static List<PaneSpec> buildPages(final MainActivity activity, final Cms.Site site, final MobileShell shell) {
        // Every builder lambda captures activity, site and shell from this call. Builders read
        // preference values when the page is drawn, not when the spec is created.
        List<PaneSpec> pages = new ArrayList<>();

        PaneSpec wallpaperSpec = new PaneSpec("壁纸与氛围", "切换应用背景壁纸、呼吸流光与界面显示比例", ICON_WALLPAPER, COLOR_PURPLE, (p, ctrl) -> {
            boolean enabled = activity.prefs.getBoolean("wallpaper_enabled", false);
            // Whether wallpaper.jpg exists in the files directory decides if the "use saved
            // wallpaper" pill is offered at all.
            boolean hasImg = new File(activity.getFilesDir(), "wallpaper.jpg").exists();
            
            String[] wDisplay = hasImg 
                ? new String[]{"深色流光背景", "启用已存壁纸", "相册选图…", "图片网址…"}
                : new String[]{"深色流光背景", "相册选图…", "图片网址…"};
            
            // Index 1 is highlighted only when wallpaper is enabled and the file exists. If it is
            // enabled but the file is missing, the first pill shows instead.
            int curIdx = enabled && hasImg ? 1 : 0;
            // The pill list length depends on hasImg, so indexes are mapped by hand. With an
            // image: 0 off, 1 on, 2 gallery, 3 URL. Without one: 0 off, 1 gallery, 2 URL. The
            // gallery and URL branches hand off to SettingsScreen (pick request code 44) and do
            // not redraw here.
            addChoices(activity, p, "应用背景模式", wDisplay, curIdx, which -> {
                if (which == 0) {
                    activity.prefs.edit().putBoolean("wallpaper_enabled", false).apply();
                    ctrl.rerenderInPlace();
                } else if (hasImg && which == 1) {
                    activity.prefs.edit().putBoolean("wallpaper_enabled", true).apply();
                    ctrl.rerenderInPlace();
                } else if ((hasImg && which == 2) || (!hasImg && which == 1)) {
                    new SettingsScreen(activity).pick(44, "image/*", false);
                } else {
                    new SettingsScreen(activity).wallpaperUrl();
                }
            });

            int savedDim = activity.prefs.getInt("wallpaper_dim", 60);
            // Stored dim values are bucketed: 45 or less shows 40%, 75 or more shows 80%, and
            // anything else shows 60%. A stored 50 therefore highlights the middle pill, and
            // tapping any pill overwrites it with that pill's exact value.
            int dIdx = savedDim <= 45 ? 0 : (savedDim >= 75 ? 2 : 1);
            String[] vDims = {"轻柔 40%", "标准 60%", "深邃 80%"};
            int[] dValues = {40, 60, 80};
            addChoices(activity, p, "壁纸遮罩压暗", vDims, dIdx, which -> {
                activity.prefs.edit().putInt("wallpaper_dim", dValues[which]).apply();
                ctrl.rerenderInPlace();
            });

            boolean currAmbient = activity.prefs.getBoolean("home_ambient", true);
            int ambIdx = currAmbient ? 0 : 1;
            addChoices(activity, p, "呼吸式氛围流光", new String[]{"开启", "关闭"}, ambIdx, which -> {
                activity.prefs.edit().putBoolean("home_ambient", which == 0).apply();
                ctrl.rerenderInPlace();
            });

            boolean startAnim = activity.prefs.getBoolean("startup_animation", true);
            int startIdx = startAnim ? 0 : 1;
            addChoices(activity, p, "启动开屏动画", new String[]{"开启", "关闭"}, startIdx, which -> {
                activity.prefs.edit().putBoolean("startup_animation", which == 0).apply();
                ctrl.rerenderInPlace();
            });

            // The motion choice writes both the preference and activity.reduced. The render that
            // rerenderInPlace triggers right after already honours the new setting for its slide
            // animation.
            boolean isRed = activity.prefs.getBoolean("reduced", false);
            int motIdx = isRed ? 1 : 0;
            addChoices(activity, p, "动态效果与过渡", new String[]{"标准灵动", "减少动态效果"}, motIdx, which -> {
                boolean On = which == 1;
                activity.prefs.edit().putBoolean("reduced", On).apply();
                activity.reduced = On;
                ctrl.rerenderInPlace();
            });

            int scalePct = activity.prefs.getInt("ui_scale_percent", 100);
            String[] sLabels = {"紧凑 90%", "标准 100%", "放大 110%"};
            int[] sValues = {90, 100, 110};
            // Scale is bucketed: 92 or less is 0, 108 or more is 2, and anything else is 1, so a
            // stored 95 shows 100%. A new value takes effect through activity.recreate. Tapping
            // the value already stored does nothing, which avoids a needless restart.
            int scIdx = scalePct <= 92 ? 0 : (scalePct >= 108 ? 2 : 1);
            addChoices(activity, p, "全局界面缩放", sLabels, scIdx, which -> {
                int chosen = sValues[which];
                if (chosen != scalePct) {
                    activity.prefs.edit().putInt("ui_scale_percent", chosen).apply();
                    activity.recreate();
                }
            });
        });

        PaneSpec glassSpec = new PaneSpec("液态玻璃", "实时调节导航栏、胶囊与卡片的磨砂半透明质感", ICON_DROPLET, COLOR_TEAL, (p, ctrl) -> {
            // When no intensity has been saved, the default depends on reduced_transparency: 100
            // if that flag is on, otherwise 65.
            int glassPct = activity.prefs.getInt("mobile_glass_intensity",
                    activity.prefs.getBoolean("reduced_transparency", false) ? 100 : 65);
            addGlassSliderCard(activity, p, glassPct, ctrl);
            
            // Preset index: 96 or more gives 3, 78 or more gives 2, 45 or less gives 0, and
            // anything else gives 1. A slider left at 70 therefore highlights the second preset
            // even though its exact value is 65.
            int gIdx = glassPct >= 96 ? 3 : (glassPct >= 78 ? 2 : (glassPct <= 45 ? 0 : 1));
            int[] gVal = {35, 65, 85, 100};
            addChoices(activity, p, "快速浓度预设", new String[]{"轻盈通透", "标准玻璃", "深邃磨砂", "纯色实底"}, gIdx, which -> {
                int target = gVal[which];
                // Writes intensity and reduced_transparency together, with the flag on at 96 and
                // above, the same rule the slider uses. The GlassworkSurface backdrop on the root
                // is invalidated before the redraw.
                activity.prefs.edit()
                        .putInt("mobile_glass_intensity", target)
                        .putBoolean("reduced_transparency", target >= 96)
                        .apply();
                GlassworkSurface.invalidateBackdrop(activity.root);
                ctrl.rerenderInPlace();
            });
        });

        // Category roots take a null builder. Their content is the chained children, each drawn as
        // a card in the order added.
        PaneSpec appearanceRoot = new PaneSpec("外观", "壁纸、流光与液态玻璃", ICON_SPARKLES, COLOR_PURPLE, null);
        appearanceRoot.addChild(wallpaperSpec).addChild(glassSpec);
        pages.add(appearanceRoot);

        PaneSpec posterSpec = new PaneSpec("海报与卡片", "自定义首页网格列数密度与海报下方副标题信息", ICON_POSTER, COLOR_BLUE, (p, ctrl) -> {
            int gDen = activity.prefs.getInt("mobile_poster_density", 1);
            // Stored indexes are clamped to the pill range before highlighting, so an out-of-range
            // value marks the nearest end pill. The tapped index is stored unchanged.
            addChoices(activity, p, "海报排布密度", new String[]{"舒展", "标准", "紧凑"}, Math.max(0, Math.min(2, gDen)), which -> {
                activity.prefs.edit().putInt("mobile_poster_density", which).apply();
                ctrl.rerenderInPlace();
            });

            int subT = activity.prefs.getInt("mobile_card_subtitle", 0);
            addChoices(activity, p, "卡片副标题内容", new String[]{"更新与备注", "年份与分类", "所属片源", "隐藏副标题"}, Math.max(0, Math.min(3, subT)), which -> {
                activity.prefs.edit().putInt("mobile_card_subtitle", which).apply();
                ctrl.rerenderInPlace();
            });
        });

        PaneSpec homeModuleSpec = new PaneSpec("首页模块", "控制主页顶部推荐焦点卡片与历史续播横栏", ICON_HOME_MODULE, COLOR_INDIGO, (p, ctrl) -> {
            boolean sHero = activity.prefs.getBoolean("show_hero_banner", true);
            int hIdx = sHero ? 0 : 1;
            addChoices(activity, p, "今日首推焦点卡片", new String[]{"显示", "隐藏"}, hIdx, which -> {
                activity.prefs.edit().putBoolean("show_hero_banner", which == 0).apply();
                ctrl.rerenderInPlace();
            });

            boolean sHist = activity.prefs.getBoolean("mobile_show_history", true);
            int spIdx = sHist ? 0 : 1;
            addChoices(activity, p, "继续观看历史横栏", new String[]{"显示", "隐藏"}, spIdx, which -> {
                activity.prefs.edit().putBoolean("mobile_show_history", which == 0).apply();
                ctrl.rerenderInPlace();
            });
        });

        PaneSpec browseRoot = new PaneSpec("浏览", "首页内容、海报与卡片信息", ICON_GRID, COLOR_BLUE, null);
        browseRoot.addChild(posterSpec).addChild(homeModuleSpec);
        pages.add(browseRoot);

        PaneSpec playVideoSpec = new PaneSpec("画质与画面", "配置播放器内核、硬解策略、HDR 画面与音轨输出", ICON_DISPLAY, COLOR_ORANGE, (p, ctrl) -> {
            int engCode = activity.prefs.getInt("player_engine", 0);
            String[] engs = {"Exo (Media3)", "IJK (FFmpeg)", "系统播放器"};
            int[] engV = {0, 2, 1};
            // Stored engine codes and display order differ: code 0 is pill 0, code 2 is pill 1,
            // and code 1 is pill 2. engV maps a pill back to its code, so tapping pill 1 stores 2.
            // Any other stored code highlights pill 0.
            int eIdx = engCode == 2 ? 1 : (engCode == 1 ? 2 : 0);
            
            addChoices(activity, p, "默认播放器内核", engs, eIdx, which -> {
                activity.prefs.edit().putInt("player_engine", engV[which]).apply();
                ctrl.rerenderInPlace();
            });

            int dcoder = activity.prefs.getInt("decoder_mode", 0);
            addChoices(activity, p, "解码方式", new String[]{"自动选择", "硬件解码", "软件解码优先"}, Math.max(0, Math.min(2, dcoder)), which -> {
                activity.prefs.edit().putInt("decoder_mode", which).apply();
                ctrl.rerenderInPlace();
            });

            int ratio = activity.prefs.getInt("aspect", 0);
            addChoices(activity, p, "默认画面比例", new String[]{"原始适应", "铺满屏幕", "16:9", "4:3", "裁切填充"}, Math.max(0, Math.min(4, ratio)), which -> {
                activity.prefs.edit().putInt("aspect", which).apply();
                ctrl.rerenderInPlace();
            });

            int vo = activity.prefs.getInt("video_output", 0);
            // Any stored value other than 1 highlights the first output pill.
            addChoices(activity, p, "画面渲染输出", new String[]{"保真 HDR (Surface)", "兼容调色 (Texture)"}, vo == 1 ? 1 : 0, which -> {
                activity.prefs.edit().putInt("video_output", which).apply();
                ctrl.rerenderInPlace();
            });

            int b = activity.prefs.getInt("buffer_seconds", 30);
            String[] ds = {"15 秒", "30 秒", "50 秒"};
            int[] bv = {15, 30, 50};
            // Buffer buckets: 20 or less shows 15s, 45 or more shows 50s, and anything between
            // shows 30s.
            int bi = b <= 20 ? 0 : (b >= 45 ? 2 : 1);
            addChoices(activity, p, "网络预缓冲时长", ds, bi, which -> {
                activity.prefs.edit().putInt("buffer_seconds", bv[which]).apply();
                ctrl.rerenderInPlace();
            });

            boolean sw = activity.prefs.getBoolean("software_audio", false);
            addChoices(activity, p, "兼容音频软解", new String[]{"关闭 (默认直通)", "开启兼容软解"}, sw ? 1 : 0, which -> {
                activity.prefs.edit().putBoolean("software_audio", which == 1).apply();
                ctrl.rerenderInPlace();
            });

            boolean aac = activity.prefs.getBoolean("prefer_aac", false);
            addChoices(activity, p, "多音轨优先 AAC", new String[]{"默认音轨", "优先 AAC"}, aac ? 1 : 0, which -> {
                activity.prefs.edit().putBoolean("prefer_aac", which == 1).apply();
                ctrl.rerenderInPlace();
            });

            boolean tunnel = activity.prefs.getBoolean("tunneled_playback", false);
            addChoices(activity, p, "4K HDR 硬件隧道", new String[]{"关闭", "开启"}, tunnel ? 1 : 0, which -> {
                activity.prefs.edit().putBoolean("tunneled_playback", which == 1).apply();
                ctrl.rerenderInPlace();
            });

            int pe = activity.prefs.getInt("picture_effect", 0);
            addChoices(activity, p, "画面色彩预设", new String[]{"原始", "明亮", "影院", "柔和"}, Math.max(0, Math.min(3, pe)), which -> {
                activity.prefs.edit().putInt("picture_effect", which).apply();
                ctrl.rerenderInPlace();
            });

            int ae = activity.prefs.getInt("audio_effect", 0);
            addChoices(activity, p, "空间与人声音效", new String[]{"原声", "影院", "人声清晰", "柔和低音"}, Math.max(0, Math.min(3, ae)), which -> {
                activity.prefs.edit().putInt("audio_effect", which).apply();
                ctrl.rerenderInPlace();
            });

            addActionCapsule(activity, p, ICON_DISPLAY, COLOR_ORANGE, "本机解码组件报告", "查看当前设备支持的硬解与内置音频扩展", () -> {
                // Informational only: the dialog shows DecoderSupport.description(false) and
                // writes nothing.
                new AppDialog.Builder(activity)
                        .setTitle("解码组件")
                        .setMessage(DecoderSupport.description(false))
                        .setPositiveButton("确定", null)
                        .show();
            });
        });

        PaneSpec flowSpec = new PaneSpec("倍速与选集", "默认起播倍速、剧集排列顺序、弹幕与字幕外观", ICON_SPEED, COLOR_GREEN, (p, ctrl) -> {
            String[] sp = {"0.75×", "1.0×", "1.25×", "1.5×", "2.0×"};
            float[] fv = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
            float cv = activity.prefs.getFloat("play_speed", 1.0f);
            // The stored speed is matched within 0.05 of each preset, and index 1 (1.0×) is the
            // fallback. For example, 1.27 lies 0.02 from 1.25, so the 1.25× pill is highlighted. A
            // stored 1.1 matches nothing and highlights 1.0×, while the stored value stays 1.1
            // until a pill is tapped.
            int si = 1;
            for (int i = 0; i < fv.length; i++) {
                if (Math.abs(cv - fv[i]) < 0.05f) { si = i; break; }
            }
            addChoices(activity, p, "默认起播倍速", sp, si, which -> {
                activity.prefs.edit().putFloat("play_speed", fv[which]).apply();
                ctrl.rerenderInPlace();
            });

            boolean desc = activity.prefs.getBoolean("episodes_descending", false);
            addChoices(activity, p, "详情页剧集排序", new String[]{"正序 (第 1 集起)", "倒序 (最新集优先)"}, desc ? 1 : 0, which -> {
                activity.prefs.edit().putBoolean("episodes_descending", which == 1).apply();
                ctrl.rerenderInPlace();
            });

            boolean autoNext = activity.prefs.getBoolean("auto_next", true);
            addChoices(activity, p, "自动连播下一集", new String[]{"开启", "关闭"}, autoNext ? 0 : 1, which -> {
                activity.prefs.edit().putBoolean("auto_next", which == 0).apply();
                ctrl.rerenderInPlace();
            });

            int mode = activity.prefs.getInt("repeat_mode", 0);
            addChoices(activity, p, "循环播放模式", new String[]{"播完停止", "单集循环", "列表循环"}, Math.max(0, Math.min(2, mode)), which -> {
                activity.prefs.edit().putInt("repeat_mode", which).apply();
                ctrl.rerenderInPlace();
            });

            boolean dan = activity.prefs.getBoolean("danmaku_default", true);
            addChoices(activity, p, "自动加载弹幕", new String[]{"开启", "关闭"}, dan ? 0 : 1, which -> {
                activity.prefs.edit().putBoolean("danmaku_default", which == 0).apply();
                ctrl.rerenderInPlace();
            });

            boolean clockOn = activity.prefs.getBoolean("player_always_show_clock", false);
            addChoices(activity, p, "播放页常显时间", new String[]{"开启", "关闭"}, clockOn ? 0 : 1, which -> {
                activity.prefs.edit().putBoolean("player_always_show_clock", which == 0).apply();
                ctrl.rerenderInPlace();
            });

            // Stored style, size and bottom offset pass through the Prefs clamp helpers before
            // use. The style pills come from SubtitleOverlayView.STYLE_LABELS, so their count
            // follows that array.
            int subS = Prefs.clampSubtitleStyle(activity.prefs.getInt("subtitle_style", 0));
            addChoices(activity, p, "外挂与内封字幕样式", SubtitleOverlayView.STYLE_LABELS, subS, which -> {
                activity.prefs.edit().putInt("subtitle_style", which).apply();
                ctrl.rerenderInPlace();
            });

            int subtitleSize = Prefs.clampSubtitleSize(activity.prefs.getInt("subtitle_size", 45));
            int subtitleBottom = Prefs.clampSubtitleBottom(activity.prefs.getInt("subtitle_bottom", 24));
            // The subtitle shows the clamped size and bottom offset. rerenderInPlace is passed as
            // the adjuster's callback, so this text can refresh after adjusting.
            addActionCapsule(activity, p, ICON_DISPLAY, COLOR_BLUE, "字幕大小与位置全屏调校", "当前字号 " + subtitleSize + " · 距底 " + subtitleBottom + "dp (支持双指缩放与拖拽)", () -> PlaybackControls.showSubtitleAdjuster(activity, null, ctrl::rerenderInPlace));
        });

        PaneSpec skipSpec = new PaneSpec("片头与片尾", "每部影片在播放页面独立保存片头片尾时间，不全局同步", ICON_SKIP, COLOR_CORAL, (p, ctrl) -> {
            // With no per-title records (count 0 or less), the capsule explains how records are
            // made. Otherwise it shows the count.
            int ecount = PlaybackControls.countVideoSkipRecords(activity);
            String countStr = ecount <= 0
                    ? "在播放页面点击「片头 / 片尾」会优先默认设为当前播放时间，仅对当前影片生效"
                    : "已独立记录 " + ecount + " 部影片 · 点击查看说明或清空全部记录";
            addActionCapsule(activity, p, ICON_SKIP, COLOR_CORAL, "片头片尾按影片独立记录", countStr, () -> PlaybackControls.showVideoSkipRecordsDialog(activity, ctrl::rerenderInPlace));
        });

        PaneSpec playbackRoot = new PaneSpec("播放", "画质、倍速、选集与自动跳过", ICON_PLAY_CIRCLE, COLOR_ORANGE, null);
        playbackRoot.addChild(playVideoSpec).addChild(flowSpec).addChild(skipSpec);
        pages.add(playbackRoot);

        PaneSpec sourceSpec = new PaneSpec("订阅与账号", "片源管理、网盘扫码与配置", ICON_LAYERS, COLOR_GREEN, (p, ctrl) -> {
            boolean hasS = site != null;
            // The subtitle falls through three cases: the current site's name, then the number of
            // sites in a loaded config, then a "not imported" text. The last case also covers a
            // null config.
            addActionCapsule(activity, p, ICON_LAYERS, COLOR_GREEN, "切换当前默认片源", "当前：" + (hasS ? site.name : (activity.config != null && !activity.config.sites.isEmpty() ? "已加载 " + activity.config.sites.size() + " 个片源" : "暂未导入订阅源")), activity::chooseSources);

            addActionCapsule(activity, p, ICON_GRID, COLOR_BLUE, "片源排序与显隐管理", "置顶常用片源或隐藏不需要参与检索的站点", () -> {
                SourcePicker.manage(activity);
            });

            // The warehouse switch appears only when the config lists more than one depot.
            if (activity.config != null && activity.config.depots.length() > 1) {
                addActionCapsule(activity, p, ICON_LAYERS, COLOR_INDIGO, "切换多仓子仓库线路", "当前配置包含 " + activity.config.depots.length() + " 条子仓库，点击切换", () -> {
                    SourcePicker.showWarehouses(activity);
                });
            }

            addActionCapsule(activity, p, ICON_TRAY, COLOR_TEAL, "导入或更新影视订阅", "支持一键读取剪贴板、输入订阅链接或选择本地包", () -> MobileShell.showMobileImportDialog(activity));

            if (activity.config != null) {
                addActionCapsule(activity, p, ICON_LAYERS, COLOR_INDIGO, "已添加源 · 切换或管理多份订阅", "查看已保存的多份订阅源配置、自由切换或删除旧源", () -> SourcePicker.showSavedConfigs(activity));
            }

            // Cloud sync is hidden in private mode, matching the sync page below, which refuses
            // sync there.
            if (!activity.privateMode) {
                addActionCapsule(activity, p, ICON_CLOUD, COLOR_TEAL, "多端网络同步（含订阅源配置）", CloudSyncDialog.statusSummary(activity), () -> CloudSyncDialog.show(activity, ctrl::rerenderInPlace));
            }

            addActionCapsule(activity, p, ICON_PLAY_CIRCLE, COLOR_ORANGE, "导入或管理电视直播源", "支持 M3U、TXT (#genre#) 与 JSON 直播订阅地址", () -> SourceController.showLiveImportDialog(activity));

            addActionCapsule(activity, p, ICON_CLOUD, COLOR_GREEN, "我的云盘 · 扫码登录与线路", "管理夸克、UC、百度、阿里、115 等授权与解析排序", () -> AccountPanel.show(activity));

            addActionCapsule(activity, p, ICON_DISPLAY, COLOR_PURPLE, "连接 Emby 媒体服务器", "直连家庭 NAS 或远程 Emby 媒体库流畅播放", () -> EmbyEngine.connect(activity));

            // This capsule appears only when CatPawSettings.available reports true for the
            // activity.
            if (CatPawSettings.available(activity)) {
                addActionCapsule(activity, p, ICON_CLOUD, COLOR_TEAL, "CatPaw 本机引擎配置", "管理内嵌 CatPaw 服务端口与网盘凭据", () -> CatPawSettings.choose(activity));
            }

            activity.gap(p, 6);
            boolean csp = activity.prefs.getBoolean("experimental_csp", true);
            addChoices(activity, p, "第三方扩展片源引擎", new String[]{"启用", "停用"}, csp ? 0 : 1, which -> {
                boolean next = which == 0;
                // Only turning the extension engine on from off asks for confirmation, and in that
                // case the write happens in the dialog's positive button. Turning it off, or
                // tapping the current value, writes at once. Every path that writes calls
                // closeEngines before redrawing.
                if (next && !csp) {
                    new AppDialog.Builder(activity)
                            .setTitle("运行配置源提供的扩展？")
                            .setMessage("请仅启用来自你信任订阅源的扩展组件。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("启用", (d, w) -> {
                                activity.prefs.edit().putBoolean("experimental_csp", true).apply();
                                activity.closeEngines();
                                ctrl.rerenderInPlace();
                            })
                            .show();
                } else {
                    activity.prefs.edit().putBoolean("experimental_csp", next).apply();
                    activity.closeEngines();
                    ctrl.rerenderInPlace();
                }
            });

            activity.gap(p, 6);
            // This preference also calls closeEngines after each write, just like the extension
            // toggle above.
            boolean only = activity.prefs.getBoolean("only_allow_https_plugins", false);
            addChoices(activity, p, "仅允许 HTTPS 插件", new String[]{"停用", "启用"}, only ? 1 : 0, which -> {
                boolean b = which == 1;
                activity.prefs.edit().putBoolean("only_allow_https_plugins", b).apply();
                activity.closeEngines();
                ctrl.rerenderInPlace();
            });

            int searchThreads = activity.prefs.getInt("search_threads", 6);
            String[] sL = {"2 源 · 轻量", "4 源 · 均衡", "6 源 · 快速"};
            int[] sV = {2, 4, 6};
            // Thread buckets: 2 or less is 0, 4 or less is 1, and anything else is 2. A stored 3
            // highlights 4, and a stored 5 highlights 6.
            int tIdx = searchThreads <= 2 ? 0 : (searchThreads <= 4 ? 1 : 2);
            addChoices(activity, p, "多源聚合并发检索数", sL, tIdx, which -> {
                activity.prefs.edit().putInt("search_threads", sV[which]).apply();
                ctrl.rerenderInPlace();
            });

            int searchTimeout = activity.prefs.getInt("search_timeout", 20);
            String[] tL = {"10 秒", "20 秒", "30 秒"};
            int[] tV = {10, 20, 30};
            // Timeout buckets: 12 or less shows 10s, 25 or more shows 30s, and anything else shows
            // 20s.
            int sIdx = searchTimeout <= 12 ? 0 : (searchTimeout >= 25 ? 2 : 1);
            addChoices(activity, p, "单源检索等待上限", tL, sIdx, which -> {
                activity.prefs.edit().putInt("search_timeout", tV[which]).apply();
                ctrl.rerenderInPlace();
            });
        });
        pages.add(sourceSpec);

        PaneSpec syncSpec = new PaneSpec("多端网络同步", "通过 WebDAV 或同局域网在手机、电脑、平板与电视间自动同步进度、收藏与公开订阅源", ICON_CLOUD, COLOR_BLUE, (p, ctrl) -> {
            // In private mode the page shows a single notice capsule and returns before any sync
            // control is added.
            if (activity.privateMode) {
                addActionCapsule(activity, p, ICON_LAYERS, COLOR_PURPLE, "隐私空间数据仅保存在本机", "当前处于独立隐私空间，不参与任何 WebDAV 或局域网同步", () -> activity.toast("隐私空间已严格隔离，不会上传或覆盖同步数据"));
                return;
            }
            addActionCapsule(activity, p, ICON_CLOUD, COLOR_BLUE, "配置 WebDAV 或连接局域网设备", CloudSyncDialog.statusSummary(activity), () -> CloudSyncDialog.show(activity, ctrl::rerenderInPlace));
            addActionCapsule(activity, p, ICON_TRAY, COLOR_TEAL, "立即执行 WebDAV 云同步", CloudSyncDialog.isConfigured(activity) ? "拉取云端最新数据并合并推送本机观看记录、收藏与订阅" : "尚未填写 WebDAV 服务器信息，点击前往配置", () -> {
                // Runs a WebDAV sync only when a server is configured. Otherwise the same tap
                // opens the configuration dialog instead.
                if (CloudSyncDialog.isConfigured(activity)) {
                    CloudSyncDialog.runWebdavSync(activity, false, ctrl::rerenderInPlace);
                } else {
                    CloudSyncDialog.show(activity, ctrl::rerenderInPlace);
                }
            });
            addActionCapsule(activity, p, ICON_DISPLAY, COLOR_GREEN, "生成本机局域网同步码 / 二维码", "无需云服务器，供同一局域网内的电视、电脑或另一台手机扫码双向合并", () -> new PhoneConfigDialog(activity).showLanSyncReceiver(ctrl::rerenderInPlace));
            
            activity.gap(p, 6);
            boolean autoOn = CloudSyncDialog.isAutoEnabled(activity);
            addChoices(activity, p, "观看与收藏变更后自动云同步", new String[]{"开启自动同步", "仅手动同步"}, autoOn ? 0 : 1, which -> {
                activity.prefs.edit().putBoolean("webdav_auto", which == 0).apply();
                ctrl.rerenderInPlace();
            });

            boolean syncSubs = CloudSyncDialog.isSyncSubscriptionsEnabled(activity);
            boolean syncHist = CloudSyncDialog.isSyncHistoryEnabled(activity);
            // Scope is derived from two flags: both on gives 0, subscriptions off gives 1 whatever
            // history is, and subscriptions on with history off gives 2. Writing reverses this: 0
            // sets both true, 1 sets subs false and history true, and 2 sets subs true and history
            // false. The state with both off shows pill 1, and tapping that pill turns history on.
            int syncScope = (syncSubs && syncHist) ? 0 : (!syncSubs ? 1 : 2);
            addChoices(activity, p, "云同步内容范围", new String[]{"同步订阅源 + 进度与收藏", "仅同步进度与收藏", "仅同步订阅源（隔离观看记录）"}, syncScope, which -> {
                boolean nSubs = (which != 1);
                boolean nHist = (which != 2);
                activity.prefs.edit()
                        .putBoolean("webdav_sync_subs", nSubs)
                        .putBoolean("webdav_sync_history", nHist)
                        .apply();
                ctrl.rerenderInPlace();
            });
        });

        PaneSpec backupSpec = new PaneSpec("备份与恢复", "导出跨设备通用的 JSON 备份包，包含订阅源、收藏片库、观看历史与偏好设置", ICON_BACKUP, COLOR_TEAL, (p, ctrl) -> {
            addActionCapsule(activity, p, ICON_BACKUP, COLOR_TEAL, "导出备份文件", "保存 MarcoMovie-backup.json 到手机存储", () -> {
                // Export and restore both go through SettingsScreen.pick, with request codes 45
                // and 46 and different MIME filters. Their results are handled by that class.
                new SettingsScreen(activity).pick(45, "application/json", true);
            });
            addActionCapsule(activity, p, ICON_TRAY, COLOR_BLUE, "从备份文件恢复", "选择已导出的备份包还原配置与观影记录 (不影响网盘登录)", () -> {
                new SettingsScreen(activity).pick(46, "*/*", false);
            });
        });

        PaneSpec cacheSpec = new PaneSpec("缓存与诊断", "释放磁盘图片缓存、清理搜索词记录或查看运行诊断信息", ICON_BROOM, COLOR_ORANGE, (p, ctrl) -> {
            // The size is measured on each render of this page. After cleaning, the rerender shows
            // the new figure. For example, 5,242,880 bytes prints as 5.0 MB. Locale.US keeps a dot
            // as the decimal separator.
            long bytes = computeDirBytes(activity.getCacheDir());
            addActionCapsule(activity, p, ICON_BROOM, COLOR_ORANGE, "清理图片缓存与搜索记录", String.format(Locale.US, "当前缓存约 %.1f MB · 清理后保留收藏、历史与云盘登录", bytes / (1024.0 * 1024.0)), () -> {
                // Cleaning clears the in-memory image cache and home data, removes the global
                // search history key, and deletes matching image files from disk. Favourites,
                // history and account keys are not touched.
                activity.images.evictAll();
                activity.homeData.clear();
                activity.prefs.edit().remove("global_search_history").apply();
                clearImageCacheFiles(activity.getCacheDir());
                activity.toast("已清理图片缓存与搜索记录");
                ctrl.rerenderInPlace();
            });

            addActionCapsule(activity, p, ICON_INFO, COLOR_BLUE, "查看运行诊断日志", "排查片源网络请求、扩展加载或解码器异常记录", () -> new SettingsScreen(activity).diagnostics());

            addActionCapsule(activity, p, ICON_LAYERS, COLOR_PURPLE, activity.privateMode ? "退出隐私空间" : "隐私空间", activity.privateMode ? "当前处于独立加密空间，点击返回常规空间" : "连续点击设置页版本号 5 次亦可快速进入独立私密空间", () -> {
                // Calls logoTap five times in a row, the same count the subtitle gives for taps on
                // the version line.
                for (int i = 0; i < 5; i++) { PrivacySpace.logoTap(activity); }
            });

            addActionCapsule(activity, p, ICON_SKIP, COLOR_CORAL, "恢复外观与播放默认设置", "重置界面与播放器参数，保留已导入的订阅源与云盘授权", () -> {
                new AppDialog.Builder(activity)
                        .setTitle("恢复默认设置？")
                        .setMessage("外观与播放参数将恢复初始状态，已导入的片源、收藏与云盘登录均会保留。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("恢复默认", (d, w) -> {
                            // Reset removes every key in Prefs.KEYS plus four mobile-only keys and
                            // clears activity.reduced. resetToRoot runs before recreate. Static
                            // fields survive recreation in the same process, so the rebuilt screen
                            // opens settings at the root rather than at this page.
                            SharedPreferences.Editor ed = activity.prefs.edit();
                            for (String key : Prefs.KEYS) ed.remove(key);
                            ed.remove("mobile_glass_intensity")
                                    .remove("mobile_poster_density")
                                    .remove("mobile_card_subtitle")
                                    .remove("mobile_show_history").apply();
                            activity.reduced = false;
                            resetToRoot();
                            activity.recreate();
                        }).show();
            });
        });

        PaneSpec dataRoot = new PaneSpec("数据", "多端网络同步、跨平台备份与缓存清理", ICON_TRAY, COLOR_TEAL, null);
        dataRoot.addChild(syncSpec).addChild(backupSpec).addChild(cacheSpec);
        pages.add(dataRoot);

        // The about page is a leaf: a builder with no children, so it is drawn directly on the sub
        // page.
        pages.add(new PaneSpec("关于与更新", "版本信息与安装包下载", ICON_INFO, COLOR_INDIGO, (p, ctrl) -> {
            LinearLayout splash = activity.vertical();
            splash.setGravity(Gravity.CENTER_HORIZONTAL);
            splash.setPadding(activity.dp(20), activity.dp(22), activity.dp(20), activity.dp(20));
            GradientDrawable splashBg = new GradientDrawable();
            splashBg.setShape(GradientDrawable.RECTANGLE);
            splashBg.setCornerRadius(activity.dp(26));
            splashBg.setColor(0x16FFFFFF);
            splashBg.setStroke(Math.max(1, activity.dp(1)), 0x22FFFFFF);
            splash.setBackground(splashBg);

            ImageView logo = new ImageView(activity);
            // If setting logo_mark throws, the launcher icon is used, so the splash card always
            // has an image.
            try {
                logo.setImageResource(R.drawable.logo_mark);
            } catch (Throwable t) {
                logo.setImageResource(R.mipmap.ic_launcher);
            }
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            splash.addView(logo, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)));
            activity.gap(splash, 12);
            TextView sTitle = activity.text("Marco Movie", 22f, 0xFFF5F5F7);
            sTitle.setTypeface(null, Typeface.BOLD);
            splash.addView(sTitle);
            activity.gap(splash, 4);
            splash.addView(activity.text("当前版本 v" + UpdateManager.installedVersion(activity), 13f, 0xFFD1D1DA));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = activity.dp(14);
            p.addView(splash, lp);

            addActionCapsule(activity, p, ICON_INFO, COLOR_INDIGO, "检查软件更新", "在线检测新版本说明、校验签名并下载安装包", () -> {
                // The update check opens UpdateScreen as a new MainActivity.Screen instead of
                // drawing inside this settings surface.
                activity.open(new MainActivity.Screen(() -> new UpdateScreen(activity).show()), true);
            });

            TextView noteText = activity.text(
                    "Marco Movie 仅为本地媒体播放与订阅解析工具，内置不包含任何影视内容资源。请仅导入您拥有合法授权的订阅配置与个人网盘内容。",
                    12f,
                    0x8CEBEBF5
            );
            noteText.setLineSpacing(activity.dp(4), 1f);
            noteText.setPadding(activity.dp(6), activity.dp(10), activity.dp(6), activity.dp(4));
            p.addView(noteText, new LinearLayout.LayoutParams(-1, -2));
        }));

        return pages;
    }

    /** Capsule row that opens a category page. */
    private static View buildSettingsCapsule(MainActivity activity, PaneSpec spec, Runnable onClick) {
        // Category capsules reuse the spec's own icon, colour, title and subtitle, so the root
        // list and the sub-page header always agree.
        return buildCapsuleRow(activity, spec.iconKind, spec.color, spec.title, spec.subtitle, onClick);
    }

    private static void addActionCapsule(MainActivity activity, LinearLayout col, int iconKind, int color, String title, String subtitle, Runnable onClick) {
        View row = buildCapsuleRow(activity, iconKind, color, title, subtitle, onClick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // Action capsules are spaced 10dp apart, slightly tighter than the 12dp between root
        // category capsules.
        lp.bottomMargin = activity.dp(10);
        col.addView(row, lp);
    }

    private static View buildCapsuleRow(MainActivity activity, int iconKind, int color, String title, String subtitle, Runnable onClick) {
        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(18), activity.dp(14), activity.dp(18), activity.dp(14));
        
        int glassPct = activity.prefs.getInt("mobile_glass_intensity", 65);
        // Capsule alpha is round(20 + pct/100*22). At 65 this is round(34.3) = 34 (0x22), and at
        // 100 it is 42 (0x2A), a little denser than section cards at the same setting.
        int alpha = Math.round(20f + glassPct / 100f * 22f);
        GradientDrawable b = new GradientDrawable();
        b.setShape(GradientDrawable.RECTANGLE);
        b.setCornerRadius(activity.dp(36));
        b.setColor((alpha << 24) | 0xFFFFFF);
        b.setStroke(Math.max(1, activity.dp(1)), 0x24FFFFFF);
        row.setBackground(b);

        FrameLayout iconDisc = new FrameLayout(activity);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor((0xFFFFFF & color) | 0x2E000000);
        iconDisc.setBackground(iconBg);
        iconDisc.addView(new CapsuleIconView(activity, iconKind, color), new FrameLayout.LayoutParams(activity.dp(21), activity.dp(21), Gravity.CENTER));
        row.addView(iconDisc, new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38)) {{ rightMargin = activity.dp(14); }});

        LinearLayout texts = activity.vertical();
        TextView titleView = activity.text(title, 16.5f, 0xFFF5F5F7);
        titleView.setTypeface(null, Typeface.BOLD);
        // The title is held to one ellipsized line and the subtitle to two, so long text cannot
        // push the chevron off the row.
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subT = activity.text(subtitle, 12f, 0xFFD1D1DA);
            subT.setMaxLines(2);
            subT.setEllipsize(TextUtils.TruncateAt.END);
            subT.setPadding(0, activity.dp(2), 0, 0);
            texts.addView(subT);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));

        // The chevron is decorative; the click listener sits on the whole row.
        TextView chevron = activity.text("›", 17f, 0x52EBEBF5);
        chevron.setTypeface(null, Typeface.BOLD);
        chevron.setPadding(activity.dp(8), 0, 0, activity.dp(1));
        row.addView(chevron);

        // Press feedback is bound before the click listener. Its touch listener returns false, so
        // the click still fires.
        bindPressFeedback(row);
        row.setOnClickListener(v -> onClick.run());
        return row;
    }

    private static void addChoices(MainActivity activity, LinearLayout parent, String title, String[] labels, int selectedIdx, ChoiceAction action) {
        // Only the pill at selectedIdx gets a check mark, bold text and a solid blue fill. An
        // index outside the label range highlights nothing, which is why callers clamp first. The
        // action receives the tapped index even when it is already selected, so every action must
        // be safe to repeat.
        LinearLayout wrap = activity.vertical();
        TextView head = activity.text(title, 13f, 0xFFD1D1DA);
        head.setTypeface(null, Typeface.BOLD);
        head.setPadding(activity.dp(4), 0, activity.dp(4), activity.dp(8));
        wrap.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // Pills go into a FlowWrapLayout with 8dp gaps both ways, so long option lists wrap onto
        // extra lines instead of overflowing.
        FlowWrapLayout flow = new FlowWrapLayout(activity, activity.dp(8), activity.dp(8));
        for (int i = 0; i < labels.length; i++) {
            boolean isSel = (i == selectedIdx);
            TextView pill = activity.text((isSel ? "✓ " : "") + labels[i], 13f, isSel ? 0xFFFFFFFF : 0xE6F5F5F7);
            pill.setTypeface(null, isSel ? Typeface.BOLD : Typeface.NORMAL);
            pill.setSingleLine(true);
            pill.setGravity(Gravity.CENTER);
            pill.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(8));
            GradientDrawable pillBg = new GradientDrawable();
            pillBg.setShape(GradientDrawable.RECTANGLE);
            // A radius far larger than the pill height gives fully rounded ends, whatever the
            // label length.
            pillBg.setCornerRadius(activity.dp(999));
            if (isSel) {
                pillBg.setColor(0xFF0A84FF);
            } else {
                pillBg.setColor(0x1CFFFFFF);
                pillBg.setStroke(Math.max(1, activity.dp(1)), 0x26FFFFFF);
            }
            pill.setBackground(pillBg);
            bindPressFeedback(pill);
            // The loop index is copied to a final local so each lambda reports its own pill.
            final int finalI = i;
            pill.setOnClickListener(vClick -> action.onSelect(finalI));
            flow.addView(pill);
        }
        wrap.addView(flow, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = activity.dp(16);
        parent.addView(wrap, lp);
    }

    private static void addGlassSliderCard(MainActivity activity, LinearLayout parent, int pct, PageController ctrl) {
        LinearLayout col = activity.vertical();
        col.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14));
        GradientDrawable b = new GradientDrawable();
        b.setShape(GradientDrawable.RECTANGLE);
        b.setCornerRadius(activity.dp(24));
        b.setColor(0x1AFFFFFF);
        b.setStroke(Math.max(1, activity.dp(1)), 0x24FFFFFF);
        col.setBackground(b);

        LinearLayout header = activity.row();
        TextView title = activity.text("玻璃磨砂强度", 14f, 0xFFF5F5F7);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView value = activity.text(pct + "%", 13.5f, 0xFF5AC8FA);
        value.setTypeface(null, Typeface.BOLD);
        header.addView(value);
        col.addView(header, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(col, 8);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(100);
        // The initial progress is clamped to the SeekBar range 0 to 100.
        bar.setProgress(Math.max(0, Math.min(100, pct)));
        bar.setProgressTintList(ColorStateList.valueOf(0xFF0A84FF));
        bar.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x33FFFFFF));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sk, int progress, boolean fromUser) {
                // The percentage label follows every change. Only user drags write the preferences
                // and apply the shell's appearance live; programmatic changes only update the
                // label.
                value.setText(progress + "%");
                if (fromUser) {
                    activity.prefs.edit()
                            .putInt("mobile_glass_intensity", progress)
                            .putBoolean("reduced_transparency", progress >= 96)
                            .apply();
                    if (ctrl.shell != null) ctrl.shell.applyAppearancePreferences();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sk) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sk) {
                // The full rerender waits until the finger lifts. Rerendering removes every view,
                // this SeekBar included, so doing it mid-drag would detach the bar from the
                // gesture.
                GlassworkSurface.invalidateBackdrop(activity.root);
                ctrl.rerenderInPlace();
            }
        });
        col.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = activity.dp(16);
        parent.addView(col, lp);
    }

    /**
     * Returns the index of an exact match, or presets.length to mean a custom value. For example,
     * with {40, 60, 80}, 60 gives 1 and 50 gives 3.
     */
    private static int matchPresetOrCustom(int[] presets, int val) {
        for (int i = 0; i < presets.length; i++) {
            if (presets[i] == val) return i;
        }
        return presets.length; // Custom
    }

    private static int getStatusBarHeight(MainActivity activity) {
        // Looks up the platform dimen status_bar_height. An identifier of 0 means it was not
        // found, and 24dp is used instead.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : activity.dp(24);
    }

    /**
     * Recursively sums file lengths. A null or missing directory gives 0. A directory whose
     * listFiles returns null contributes nothing.
     */
    private static long computeDirBytes(File dir) {
        long size = 0;
        if (dir == null || !dir.exists()) return 0;
        File[] f = dir.listFiles();
        if (f != null) {
            for (File child : f) {
                size += child.isDirectory() ? computeDirBytes(child) : child.length();
            }
        }
        return size;
    }

    /**
     * Works one level deep. Top-level directories named home_snap_v1, or whose names contain "img"
     * or "poster", have their direct children deleted while the directory itself is kept, and
     * nested folders are not descended into. Top-level files are deleted only by the .img suffix
     * or the two prefixes. Results of delete are ignored.
     */
    private static void clearImageCacheFiles(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName();
            if (f.isDirectory()) {
                if ("home_snap_v1".equals(n) || n.contains("img") || n.contains("poster")) {
                    File[] child = f.listFiles();
                    if (child != null) for (File cf : child) cf.delete();
                }
            } else {
                if (n.endsWith(".img") || n.startsWith("mob_hd_poster_") || n.startsWith("tv_wide_")) {
                    f.delete();
                }
            }
        }
    }

    private static void bindPressFeedback(View view) {
        view.setOnTouchListener((v, event) -> {
            // ACTION_DOWN shrinks the view to 0.97 over 90ms, and UP or CANCEL restores it over
            // 130ms. Returning false leaves the event unconsumed, so click listeners still run.
            // Setting this replaces any earlier touch listener on the view.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90L).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(130L).start();
            }
            return false;
        });
    }

    /** Re-renders the settings page for navigation and preference changes. */
    static final class PageController {
        /**
         * These fields hold the arguments of the render that created the controller, so every
         * redraw targets the same container, site and shell.
         */
        final MainActivity activity;
        final FrameLayout contentContainer;
        final Cms.Site currentSite;
        final MobileShell shell;
        /**
         * Set by renderInternal right after construction. If it is null, rerenderInPlace starts at
         * the top.
         */
        ScrollView activeScroll;

        PageController(MainActivity activity, FrameLayout contentContainer, Cms.Site currentSite, MobileShell shell) {
            this.activity = activity;
            this.contentContainer = contentContainer;
            this.currentSite = currentSite;
            this.shell = shell;
        }

        void openSubPage(PaneSpec subPane) {
            // State is set before rendering so renderInternal finds the pane by title. The +1
            // direction slides the page in from the right.
            activeCategoryTitle = subPane.title;
            MobileShell.settingsSubPage = 1;
            MobileIosSettings.renderInternal(activity, contentContainer, currentSite, shell, +1, 0);
        }

        void backToRoot() {
            // Clears state first so renderInternal draws the root. The -1 direction slides it in
            // from the left.
            resetToRoot();
            MobileIosSettings.renderInternal(activity, contentContainer, currentSite, shell, -1, 0);
        }

        void rerenderInPlace() {
            // The offset is read before the rebuild, because renderInternal removes this scroll
            // view. Shell appearance is applied first so the shell reflects the new preferences
            // too.
            int preserve = activeScroll != null ? activeScroll.getScrollY() : 0;
            if (shell != null) {
                shell.applyAppearancePreferences();
            }
            MobileIosSettings.renderInternal(activity, contentContainer, currentSite, shell, 0, preserve);
        }
    }

    /** A settings category or section: header data, optional builder and child sections. */
    static final class PaneSpec {
        final String title;
        final String subtitle;
        final int iconKind;
        final int color;
        final PaneBuilder builder;
        /**
         * Children are filled through addChild. A non-empty list makes this spec a category whose
         * children are drawn as section cards.
         */
        final List<PaneSpec> children = new ArrayList<>();

        PaneSpec(String t, String s, int i, int c, PaneBuilder b) {
            title = t;
            subtitle = s;
            iconKind = i;
            color = c;
            builder = b;
        }

        /**
         * Returns this so children can be chained, as in appearanceRoot.addChild(a).addChild(b).
         */
        PaneSpec addChild(PaneSpec child) {
            children.add(child);
            return this;
        }
    }

    /**
     * Adds controls to the given layout, either a section card or the page column. The controller
     * lets those controls navigate or redraw.
     */
    interface PaneBuilder {
        void build(LinearLayout parent, PageController controller);
    }

    private static final class CapsuleIconView extends View {
        private final int kind;
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF rect = new RectF();

        CapsuleIconView(MainActivity activity, int kind, int color) {
            super(activity);
            this.kind = kind;
            stroke.setColor(color);
            stroke.setStyle(Paint.Style.STROKE);
            // The stroke width is at least 2px, so outlines stay visible on low-density screens.
            stroke.setStrokeWidth(Math.max(2f, activity.dp(1.8f)));
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            fill.setColor(color);
            fill.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // All coordinates are fractions of width and height, so each icon scales to its box:
            // 18dp in section cards and 21dp in capsules. A zero-sized view draws nothing.
            if (w <= 0 || h <= 0) return;
            // The path object is shared between draws and by drawStar, so it is cleared each time
            // to avoid leftover segments.
            path.reset();
            switch (kind) {
                case ICON_SPARKLES:
                    // A large star left of centre and a small one at the top right.
                    drawStar(canvas, w * 0.44f, h * 0.52f, w * 0.34f);
                    drawStar(canvas, w * 0.78f, h * 0.24f, w * 0.16f);
                    break;
                case ICON_GRID:
                case ICON_POSTER:
                    // Four outlined rounded squares in a 2×2 grid, used for both grid and poster
                    // kinds.
                    float r = w * 0.08f;
                    rect.set(w * 0.14f, h * 0.14f, w * 0.45f, h * 0.45f);
                    canvas.drawRoundRect(rect, r, r, stroke);
                    rect.set(w * 0.55f, h * 0.14f, w * 0.86f, h * 0.45f);
                    canvas.drawRoundRect(rect, r, r, stroke);
                    rect.set(w * 0.14f, h * 0.55f, w * 0.45f, h * 0.86f);
                    canvas.drawRoundRect(rect, r, r, stroke);
                    rect.set(w * 0.55f, h * 0.55f, w * 0.86f, h * 0.86f);
                    canvas.drawRoundRect(rect, r, r, stroke);
                    break;
                case ICON_PLAY_CIRCLE:
                    // An outlined circle with a filled play triangle.
                    canvas.drawCircle(w * 0.5f, h * 0.5f, w * 0.38f, stroke);
                    path.moveTo(w * 0.42f, h * 0.35f);
                    path.lineTo(w * 0.66f, h * 0.5f);
                    path.lineTo(w * 0.42f, h * 0.65f);
                    path.close();
                    canvas.drawPath(path, fill);
                    break;
                case ICON_LAYERS:
                    // A closed diamond on top with two open chevrons below, one under the other.
                    path.moveTo(w * 0.5f, h * 0.16f);
                    path.lineTo(w * 0.86f, h * 0.34f);
                    path.lineTo(w * 0.5f, h * 0.52f);
                    path.lineTo(w * 0.14f, h * 0.34f);
                    path.close();
                    canvas.drawPath(path, stroke);
                    canvas.drawLine(w * 0.16f, h * 0.54f, w * 0.5f, h * 0.7f, stroke);
                    canvas.drawLine(w * 0.84f, h * 0.54f, w * 0.5f, h * 0.7f, stroke);
                    canvas.drawLine(w * 0.16f, h * 0.7f, w * 0.5f, h * 0.86f, stroke);
                    canvas.drawLine(w * 0.84f, h * 0.7f, w * 0.5f, h * 0.86f, stroke);
                    break;
                case ICON_TRAY:
                case ICON_BACKUP:
                    // An open-topped box with a downward arrow into it, used for tray and backup.
                    rect.set(w * 0.14f, h * 0.42f, w * 0.86f, h * 0.84f);
                    canvas.drawRoundRect(rect, w * 0.12f, w * 0.12f, stroke);
                    canvas.drawLine(w * 0.5f, h * 0.14f, w * 0.5f, h * 0.58f, stroke);
                    canvas.drawLine(w * 0.35f, h * 0.44f, w * 0.5f, h * 0.59f, stroke);
                    canvas.drawLine(w * 0.65f, h * 0.44f, w * 0.5f, h * 0.59f, stroke);
                    break;
                case ICON_INFO:
                    canvas.drawCircle(w * 0.5f, h * 0.5f, w * 0.38f, stroke);
                    canvas.drawCircle(w * 0.5f, h * 0.33f, w * 0.05f, fill);
                    canvas.drawLine(w * 0.5f, h * 0.46f, w * 0.5f, h * 0.7f, stroke);
                    break;
                case ICON_WALLPAPER:
                case ICON_HOME_MODULE:
                    // A rounded frame with a filled dot and a zig-zag line, used for wallpaper and
                    // home module.
                    rect.set(w * 0.14f, h * 0.18f, w * 0.86f, h * 0.82f);
                    canvas.drawRoundRect(rect, w * 0.14f, w * 0.14f, stroke);
                    canvas.drawCircle(w * 0.35f, h * 0.38f, w * 0.07f, fill);
                    path.moveTo(w * 0.2f, h * 0.76f);
                    path.lineTo(w * 0.46f, h * 0.52f);
                    path.lineTo(w * 0.62f, h * 0.66f);
                    path.lineTo(w * 0.78f, h * 0.5f);
                    canvas.drawPath(path, stroke);
                    break;
                case ICON_DROPLET:
                    path.moveTo(w * 0.5f, h * 0.14f);
                    // Two mirrored cubic curves from the tip down to the base form the droplet.
                    path.cubicTo(w * 0.82f, h * 0.48f, w * 0.8f, h * 0.84f, w * 0.5f, h * 0.86f);
                    path.cubicTo(w * 0.2f, h * 0.84f, w * 0.18f, h * 0.48f, w * 0.5f, h * 0.14f);
                    canvas.drawPath(path, stroke);
                    break;
                case ICON_DISPLAY:
                    // A rounded screen with a short stand and base.
                    rect.set(w * 0.12f, h * 0.18f, w * 0.88f, h * 0.68f);
                    canvas.drawRoundRect(rect, w * 0.1f, w * 0.1f, stroke);
                    canvas.drawLine(w * 0.34f, h * 0.84f, w * 0.66f, h * 0.84f, stroke);
                    canvas.drawLine(w * 0.5f, h * 0.68f, w * 0.5f, h * 0.84f, stroke);
                    break;
                case ICON_SPEED:
                    rect.set(w * 0.14f, h * 0.2f, w * 0.86f, h * 0.88f);
                    // An arc starting at 195° and sweeping 150° across the top, with a needle from
                    // the hub and a filled hub dot.
                    canvas.drawArc(rect, 195f, 150f, false, stroke);
                    canvas.drawLine(w * 0.5f, h * 0.58f, w * 0.7f, h * 0.36f, stroke);
                    canvas.drawCircle(w * 0.5f, h * 0.58f, w * 0.06f, fill);
                    break;
                case ICON_SKIP:
                    // An outlined triangle followed by a vertical bar.
                    path.moveTo(w * 0.2f, h * 0.28f);
                    path.lineTo(w * 0.58f, h * 0.5f);
                    path.lineTo(w * 0.2f, h * 0.72f);
                    path.close();
                    canvas.drawPath(path, stroke);
                    canvas.drawLine(w * 0.74f, h * 0.26f, w * 0.74f, h * 0.74f, stroke);
                    break;
                case ICON_CLOUD:
                    // A rounded base with an arc above it.
                    rect.set(w * 0.14f, h * 0.38f, w * 0.86f, h * 0.78f);
                    canvas.drawRoundRect(rect, w * 0.2f, w * 0.2f, stroke);
                    rect.set(w * 0.28f, h * 0.2f, w * 0.68f, h * 0.56f);
                    canvas.drawArc(rect, 195f, 160f, false, stroke);
                    break;
                default:
                    // Fallback for any kind without a case.
                    canvas.drawCircle(w * 0.5f, h * 0.5f, w * 0.34f, stroke);
                    break;
            }
        }

        private void drawStar(Canvas canvas, float cx, float cy, float size) {
            path.reset();
            // Draws a four-pointed star whose sides are quadratic curves pulled toward the centre
            // by inner = 0.3 × size. For size 10 at (0, 0), the tips are at ±10 on each axis and
            // the control points at (±3, ±3).
            float inner = size * 0.3f;
            path.moveTo(cx, cy - size);
            path.quadTo(cx + inner, cy - inner, cx + size, cy);
            path.quadTo(cx + inner, cy + inner, cx, cy + size);
            path.quadTo(cx - inner, cy + inner, cx - size, cy);
            path.quadTo(cx - inner, cy - inner, cx, cy - size);
            path.close();
            canvas.drawPath(path, fill);
        }
    }

    static final class FlowWrapLayout extends ViewGroup {
        private final int hSpacing;
        private final int vSpacing;

        FlowWrapLayout(MainActivity activity, int hSpacing, int vSpacing) {
            super(activity);
            this.hSpacing = hSpacing;
            this.vSpacing = vSpacing;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An UNSPECIFIED width, or one that is 0 or less, falls back to the display width, so
            // wrapping always has a limit.
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            if (widthMode == View.MeasureSpec.UNSPECIFIED || width <= 0) {
                width = getResources().getDisplayMetrics().widthPixels;
            }
            int availableW = width - getPaddingLeft() - getPaddingRight();
            int lineX = 0;
            int lineY = 0;
            int lineH = 0;
            int maxW = 0;
            int totalH = getPaddingTop() + getPaddingBottom();
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                // Each child is measured AT_MOST the row width, so a single pill never exceeds one
                // line.
                child.measure(
                        View.MeasureSpec.makeMeasureSpec(availableW, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                int childW = child.getMeasuredWidth();
                int childH = child.getMeasuredHeight();
                // Wraps when adding the gap and child would overflow, but never before the first
                // child on a line. For example, with 300px available, 8px spacing and widths 120,
                // 120 and 80: the line grows to 120, then 248, and 248 + 8 + 80 = 336 forces a
                // wrap.
                if (lineX > 0 && lineX + hSpacing + childW > availableW) {
                    maxW = Math.max(maxW, lineX);
                    totalH += lineH + vSpacing;
                    lineX = childW;
                    lineH = childH;
                } else {
                    lineX = lineX == 0 ? childW : lineX + hSpacing + childW;
                    lineH = Math.max(lineH, childH);
                }
            }
            // Adds the height of the last line, which the loop never closes.
            totalH += lineH;
            maxW = Math.max(maxW, lineX);
            // EXACTLY keeps the given width. Otherwise the widest line plus padding is used,
            // capped at the available width.
            int finalW = widthMode == View.MeasureSpec.EXACTLY
                    ? width
                    : Math.min(width, maxW + getPaddingLeft() + getPaddingRight());
            setMeasuredDimension(finalW, resolveSize(totalH, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The right edge in local coordinates. x already includes left padding and trailing
            // spacing, so this test is the same as the wrap rule in onMeasure.
            int availableW = r - l - getPaddingRight();
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int lineH = 0;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                int childW = child.getMeasuredWidth();
                int childH = child.getMeasuredHeight();
                if (x > getPaddingLeft() && x + childW > availableW) {
                    x = getPaddingLeft();
                    y += lineH + vSpacing;
                    lineH = 0;
                }
                child.layout(x, y, x + childW, y + childH);
                x += childW + hSpacing;
                lineH = Math.max(lineH, childH);
            }
        }
    }

    /**
     * Receives the index of the tapped pill in the labels array given to addChoices.
     */
    interface ChoiceAction {
        void onSelect(int index);
    }
}
