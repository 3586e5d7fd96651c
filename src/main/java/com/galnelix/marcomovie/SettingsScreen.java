/*
 * Builds the settings screens by appending rows into the activity's current body container. Phones
 * get a header with a back chip and the title; TV gets a fixed category menu on the left and a
 * content column on the right. The link, toggle and ints helpers build every row, read and write
 * SharedPreferences, and refresh or recreate the activity after a change. Account actions pick a
 * configuration site and either hand the activity a fixed action, show a picker, or load data on
 * the worker thread and post it back only while the activity's generation is unchanged.
 * Document-picker results save a downscaled wallpaper, write a JSON backup, or fully validate a
 * backup before a confirmation dialog applies it.
 */
package com.galnelix.marcomovie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.glass.GlassworkSurface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the activity. Every row helper appends to activity.body, so a
 * page builder must call page first, which resets the screen and, on TV, repoints body at the
 * content column.
 */
final class SettingsScreen {
    final MainActivity activity;
    SettingsScreen(MainActivity activity) { this.activity = activity; }
    /**
     * Aliases the shared preference key list. It drives the reset-to-defaults row, backup export
     * and restoreSettings, so a key added to Prefs.KEYS is covered by all three.
     */
    static final String[] KEYS = Prefs.KEYS;

    void page(String title, String subtitle) {
        // renderPage is called with empty strings so this method draws its own header. On TV,
        // reading mode is set only when the scroll container really is a TvScrollView.
        activity.renderPage("", ""); if (activity.isTvDevice() && activity.scroll instanceof TvScrollView) ((TvScrollView)activity.scroll).readingMode = true;
        // On TV the layout is handed entirely to tvPage, so the code below runs only on phones.
        if (activity.isTvDevice()) { tvPage(title, subtitle); return; }
        if (!activity.isTvDevice()) {
            LinearLayout hd = activity.row(); hd.setGravity(Gravity.CENTER_VERTICAL); hd.setPadding(0, 0, 0, activity.dp(14));
            // The dp(999) corner radius exceeds half of the 38dp size, so the chip is drawn as a
            // circle. Tapping it goes through the activity's normal back handling.
            TextView b = activity.text("\u2039", 22, 0xfff5f5f7); b.setGravity(Gravity.CENTER); b.setBackground(MobileShell.glassBg(0xb034343a, 0xc01e1e22, activity.dp(999), activity.dp(0.8f), 0x38ffffff)); MobileDetailScreen.bindTouchFeedback(b); b.setOnClickListener(v -> activity.onBackPressed()); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38)); bp.rightMargin = activity.dp(10); hd.addView(b, bp);
            // A width of 0 with weight 1 lets the title take all the row width left after the back
            // chip.
            TextView t = activity.text(title, 22, 0xfff5f5f7); t.setTypeface(null, Typeface.BOLD); hd.addView(t, new LinearLayout.LayoutParams(0, -2, 1)); activity.body.addView(hd, new LinearLayout.LayoutParams(-1, -2));
        } else { activity.body.addView(activity.text(title, 28, 0xfff5f5f7)); activity.gap(activity.body, 10); }
        // The subtitle paragraph is skipped for an empty string. show passes "" so the top-level
        // phone menu has none.
        if (!subtitle.isEmpty()) { activity.paragraph(subtitle); activity.gap(activity.body, 6); }
    }

    /**
     * Adds a fixed header, then a horizontal shell holding a 220dp menu column and a weighted
     * content column. The menu is filled by tvCategory. Body is switched to the content column
     * only after the shell is attached to the original body, so the page title and every later row
     * land in the right-hand column.
     */
    void tvPage(String title, String subtitle) {
        LinearLayout r = activity.body;
        TextView header = activity.text("设置", 28, 0xfff2f4f5); header.setTypeface(null, Typeface.BOLD); r.addView(header); activity.gap(r, 18);
        // Children here are allowed to draw outside their bounds, and the same is set on both
        // columns below, so focus styling that extends past a button is not cut off.
        LinearLayout shell = activity.row(); shell.setGravity(Gravity.TOP); shell.setClipChildren(false);
        LinearLayout menu = activity.vertical(); menu.setClipChildren(false); LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(activity.dp(220), -2); ml.rightMargin = activity.dp(28); shell.addView(menu, ml);
        LinearLayout content = activity.vertical(); content.setClipChildren(false); shell.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(shell, new LinearLayout.LayoutParams(-1, -2));
        // The highlighted category is chosen by matching the page title. For example, the decoder
        // page ("解码组件") highlights the playback category, and the wallpaper page ("首页壁纸")
        // highlights the display category. The updates category is never highlighted.
        tvCategory(menu, "播放与字幕", "settings-playback", this::playback, title.equals("播放与字幕") || title.equals("解码组件"));
        tvCategory(menu, "显示与操作", "settings-appearance", this::appearance, title.equals("首页与壁纸") || title.equals("首页壁纸"));
        tvCategory(menu, "内容与连接", "settings-content", this::content, title.equals("内容与连接"));
        tvCategory(menu, "数据与备份", "settings-backup-page", this::backup, title.equals("数据与备份"));
        tvCategory(menu, "关于与更新", "settings-updates", () -> new UpdateScreen(activity).show(), false);
        // From here on every row helper writes into the content column instead of the page root.
        activity.body = content;
        // The page title is repeated inside the content column, under the fixed header added
        // above.
        TextView ct = activity.text(title, 23, 0xfff2f4f5); ct.setTypeface(null, Typeface.BOLD); content.addView(ct); activity.gap(content, 12);
        if (!subtitle.isEmpty()) { content.addView(activity.text(subtitle, 13, 0xffa9b2be)); activity.gap(content, 10); }
    }
    /**
     * Each menu button opens its page builder as a new screen through open. The selected flag only
     * chooses the fill colour. That colour is passed both to the background and to
     * FocusMotion.style, so losing focus returns the button to the same fill.
     */
    void tvCategory(LinearLayout menu, String label, String route, Runnable action, boolean selected) {
        Button button = activity.navButton(label, route, () -> open(action)); button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); button.setTextSize(16);
        int selectedFill = selected ? 0xff3b4653 : 0xff222a34; button.setBackground(TvSurface.rounded(selectedFill, activity.dp(12), 0x40ffffff, activity.dp(1))); button.setOnFocusChangeListener((v, f) -> { FocusMotion.style(activity, button, f, selectedFill, 0xfff4f7fa, 12, 0xfff2f4f5, 0xff101013, false, 1.02f); }); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, activity.dp(52)); p.bottomMargin = activity.dp(8); menu.addView(button, p);
    }
    /**
     * A generic clickable row with an icon chosen from the route and title, the title, an optional
     * summary and a chevron. The route is stored as the view tag, and each row gets a freshly
     * generated id. Click runs the action directly, so the caller decides whether it pushes a new
     * screen, opens a dialog or changes a preference.
     */
    void link(String title, String summary, String route, Runnable action) {
        boolean tv = activity.isTvDevice(); LinearLayout c = activity.row(); c.setGravity(Gravity.CENTER_VERTICAL); c.setPadding(activity.dp(20), activity.dp(15), activity.dp(20), activity.dp(15));
        MobileShell.SettingIconView ic = new MobileShell.SettingIconView(activity, MobileShell.SettingIconView.kindForSetting(route, title)); LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38)); ip.rightMargin = activity.dp(14); c.addView(ic, ip);
        // The summary view is always created but only attached when the summary is non-empty, so
        // single-line rows keep their height.
        LinearLayout t = activity.vertical(); t.addView(activity.text(title, 17, 0xfff5f5f7)); TextView s = activity.text(summary, 12, 0xffa1a1aa); s.setPadding(0, activity.dp(4), 0, 0); if (!summary.isEmpty()) t.addView(s); c.addView(t, new LinearLayout.LayoutParams(0, -2, 1)); c.addView(activity.text("›", 23, 0xffa1a1aa)); c.setTag(route); c.setId(View.generateViewId());
        // Rows take key focus only on TV; on phones they react to touch alone.
        c.setFocusable(tv); c.setFocusableInTouchMode(tv); c.setClickable(true);
        // On TV with reduced transparency enabled, the row gets the same colour at full alpha
        // instead of the partly transparent fill. Phones always use a fixed opaque card
        // background.
        int settingFill = tv && activity.prefs.getBoolean("reduced_transparency", false) ? 0xff222a34 : 0xe6222a34; c.setBackground(tv ? TvSurface.rounded(settingFill, activity.dp(14), 0x2affffff, activity.dp(1)) : activity.bg(0xff222226, 14));
        c.setOnFocusChangeListener((v, f) -> FocusMotion.style(activity, c, f, tv ? settingFill : 0xff222226, tv ? 0xff46515e : 0xff37373e, 14, 0xfff5f5f7, 0xfff5f5f7, true, 1.008f));
        // TV rows use the activity's press feedback. Phone rows swap between two card backgrounds
        // for the idle and pressed states.
        if (tv) activity.pressFeedback(c); else MobileShell.bindCardTouchFeedback(activity, c, activity.bg(0xff222226, 14), activity.bg(0xff303038, 14));
        c.setOnClickListener(v -> action.run()); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = activity.dp(14); activity.body.addView(c, p);
    }

    /**
     * Wraps a page builder in MainActivity.Screen and opens it with the flag true.
     * openConfigSiteHome instead clears the back list and passes false.
     */
    void open(Runnable route) { activity.open(new MainActivity.Screen(route), true); }

    void show() {
        // TV has no top-level menu: the playback page is the entry point, and the category column
        // reaches the other pages.
        if (activity.isTvDevice()) { playback(); return; }
        // The phone menu lists four links, each pushing its page through open. The data page
        // combines the content rows and the backup rows.
        page("设置", ""); link("首页与壁纸", "", "settings-appearance", () -> open(this::appearance)); link("播放与字幕", "", "settings-playback", () -> open(this::playback)); link("搜索与数据", "", "settings-data", () -> open(this::data)); link("软件更新", "", "settings-updates", () -> open(() -> new UpdateScreen(activity).show()));
    }

    void decoders() { page("解码组件", "组件随应用安装，无需另外下载解码包。"); activity.paragraph(DecoderSupport.description()); }

    /**
     * Persists the chosen site key as selected_site, resets the phone tab index to 0, and clears
     * the back list before opening home. The settings pages stacked earlier are therefore dropped.
     */
    void openConfigSiteHome(final Cms.Site site) {
        activity.prefs.edit().putString("selected_site", site.key).apply();
        MobileShell.activeTab = 0;
        activity.back.clear();
        activity.open(new MainActivity.Screen(activity::home), false);
    }

    /**
     * Returns the first non-null video whose lowercased id or action contains one of three tokens,
     * or whose title contains one of the listed phrases. Titles are matched as written, without
     * lowercasing. For example, id "PanOrder" becomes "panorder" and matches. A null list or no
     * match returns null.
     */
    static Cms.Video findSortCard(java.util.List<Cms.Video> videos) {
        if (videos == null) return null;
        for (Cms.Video v : videos) {
            if (v == null) continue;
            String id = v.id == null ? "" : v.id.toLowerCase(java.util.Locale.ROOT);
            String action = v.action == null ? "" : v.action.toLowerCase(java.util.Locale.ROOT);
            String title = v.title == null ? "" : v.title;
            if (id.contains("pan_order") || id.contains("panorder") || id.contains("panpaixu")
                    || action.contains("pan_order") || action.contains("panorder") || action.contains("panpaixu")
                    || title.contains("优先顺序") || title.contains("搜索顺序") || title.contains("网盘排序")
                    || title.contains("网盘顺序") || title.contains("盘序")) return v;
        }
        return null;
    }

    /**
     * With no videos there is nothing to choose, so it falls back to the site's home. Otherwise
     * the picker gets one label per video plus a final entry for the full configuration centre.
     */
    void showDynamicVideoPicker(Cms.Site site, String title, java.util.List<Cms.Video> videos) {
        if (videos == null || videos.isEmpty()) {
            openConfigSiteHome(site);
            return;
        }
        final String[] labels = new String[videos.size() + 1];
        for (int i = 0; i < videos.size(); i++) {
            Cms.Video v = videos.get(i);
            String cardTitle = v.title == null ? "" : v.title.trim();
            String note = v.remarks == null ? "" : v.remarks.trim();
            // The remark is appended only when it adds something. Title "Sort" with remark "Sort"
            // stays "Sort"; with remark "3 drives" it becomes "Sort · 3 drives".
            labels[i] = note.isEmpty() || note.equals(cardTitle) ? cardTitle : cardTitle + " · " + note;
        }
        labels[videos.size()] = "打开完整配置中心";
        showAccountActionPicker(title, "选择需要执行的网盘配置操作", labels, which -> {
            // Index videos.size() is the extra last label, so it opens the site home. Lower
            // indexes open that video's listing.
            if (which < 0 || which > videos.size()) return;
            if (which == videos.size()) openConfigSiteHome(site);
            else activity.openListing(site, videos.get(which));
        });
    }

    /**
     * The generation is captured on the calling thread. Results from the worker are dropped if the
     * activity is finishing or its generation changed while loading. Page 1 of the category is
     * fetched. Any Throwable, including a parse failure, falls back to the site home.
     */
    void openDynamicConfigCategory(final Cms.Site site, final Cms.Category category) {
        final int generation = activity.generation;
        activity.worker.execute(() -> {
            try {
                // Plugin activities are synced before the engine is used, in the same order as
                // openDynamicConfigSiteAction.
                CspEngine.syncAllPluginActivities(activity);
                Cms.Listing listing = Cms.listing(activity.engine(site).category(category.id, 1));
                activity.ui.post(() -> {
                    if (activity.isFinishing() || generation != activity.generation) return;
                    showDynamicVideoPicker(site, category.name, listing.videos);
                });
            } catch (Throwable ignored) {
                activity.ui.post(() -> {
                    if (activity.isFinishing() || generation != activity.generation) return;
                    openConfigSiteHome(site);
                });
            }
        });
    }

    /**
     * Loads the site's home data on the worker. For the two sort actions, it first looks for a
     * sort card and opens that listing directly. Otherwise it offers a category picker, or a video
     * picker when there are no categories, or the site home when there is nothing at all. Each UI
     * post rechecks finishing state and generation.
     */
    void openDynamicConfigSiteAction(final Cms.Site site, final String action) {
        final int generation = activity.generation;
        // Only these two action names trigger the sort-card search. Every other action goes
        // straight to the category or video fallback.
        final boolean sortAction = "panSortShow".equals(action) || "panSourceSortShow".equals(action);
        activity.worker.execute(() -> {
            try {
                CspEngine.syncAllPluginActivities(activity);
                SourceEngine engine = activity.engine(site);
                String home = engine.home();
                java.util.List<Cms.Category> allCategories = Cms.categories(home);
                Cms.Listing homeListing = null;
                // A home response without a listing is tolerated. homeListing then stays null and
                // is treated as empty below.
                try { homeListing = Cms.listing(home); } catch (Throwable ignored) {}
                if (sortAction) {
                    // The home listing is searched first; categories are scanned only when it has
                    // no sort card.
                    Cms.Video found = findSortCard(homeListing == null ? null : homeListing.videos);
                    if (found == null && allCategories != null) {
                        for (Cms.Category candidate : allCategories) {
                            String id = candidate.id == null ? "" : candidate.id.toLowerCase(java.util.Locale.ROOT);
                            String name = candidate.name == null ? "" : candidate.name;
                            // Only categories whose lowercased id or name suggests drive or
                            // configuration content are fetched. For example, id "PanSet" becomes
                            // "panset", contains "pan" and is searched, while a category "movies"
                            // named "电影" is skipped.
                            if (!id.contains("pan") && !id.contains("config") && !name.contains("网盘") && !name.contains("配置")) continue;
                            try {
                                // Only page 1 of each candidate is checked, and the scan stops at
                                // the first match. A failing candidate is skipped so one broken
                                // category does not end the search.
                                found = findSortCard(Cms.listing(engine.category(candidate.id, 1)).videos);
                                if (found != null) break;
                            } catch (Throwable ignored) {}
                        }
                    }
                    // A found sort card wins over every picker; the method returns without showing
                    // categories.
                    if (found != null) {
                        final Cms.Video target = found;
                        activity.ui.post(() -> {
                            if (activity.isFinishing() || generation != activity.generation) return;
                            activity.openListing(site, target);
                        });
                        return;
                    }
                }
                java.util.List<Cms.Category> categories = allCategories;
                // Without categories, the home listing's videos become the choices. If those are
                // also missing, the site home opens.
                if (categories == null || categories.isEmpty()) {
                    if (homeListing == null || homeListing.videos.isEmpty()) {
                        activity.ui.post(() -> {
                            if (activity.isFinishing() || generation != activity.generation) return;
                            openConfigSiteHome(site);
                        });
                        return;
                    }
                    final java.util.List<Cms.Video> videos = homeListing.videos;
                    activity.ui.post(() -> {
                        if (activity.isFinishing() || generation != activity.generation) return;
                        showDynamicVideoPicker(site, site.name, videos);
                    });
                    return;
                }
                activity.ui.post(() -> {
                    if (activity.isFinishing() || generation != activity.generation) return;
                    // The labels are built on the UI thread inside the post, with one extra label
                    // for the full configuration centre at index categories.size().
                    final String[] labels = new String[categories.size() + 1];
                    for (int i = 0; i < categories.size(); i++) labels[i] = categories.get(i).name;
                    labels[categories.size()] = "打开完整配置中心";
                    showAccountActionPicker(site.name, "选择需要配置的网盘或功能分类", labels, which -> {
                        // Choosing a category loads it through openDynamicConfigCategory, which
                        // starts another worker round trip with a new generation capture.
                        if (which < 0 || which > categories.size()) return;
                        if (which == categories.size()) openConfigSiteHome(site);
                        else openDynamicConfigCategory(site, categories.get(which));
                    });
                });
            } catch (Throwable ignored) {
                // Any failure before a result is posted, for example engine.home throwing, falls
                // back to the site home under the same generation guard.
                activity.ui.post(() -> {
                    if (activity.isFinishing() || generation != activity.generation) return;
                    openConfigSiteHome(site);
                });
            }
        });
    }

    /**
     * Picks the target site in three passes. First, the selected site, if it is a dedicated config
     * site. Then a scan where the first site whose api mentions mydrive wins immediately, and
     * otherwise the first dedicated config site is kept. Last, the first config-or-netdisk site.
     * The site must also be available before its type decides how the action is handled.
     */
    void accountAction(String action) {
        Cms.Site target = null;
        if (activity.config != null) {
            String selected = activity.prefs.getString("selected_site", "");
            // An empty or missing selected_site skips the first pass instead of matching a site
            // with an empty key.
            if (selected != null && !selected.isEmpty()) {
                for (Cms.Site site : activity.config.sites) {
                    if (selected.equals(site.key) && SourceController.isDedicatedConfigSite(site)) {
                        target = site;
                        break;
                    }
                }
            }
            if (target == null) {
                for (Cms.Site site : activity.config.sites) {
                    if (site.api != null && site.api.toLowerCase(java.util.Locale.ROOT).contains("mydrive")) { target = site; break; }
                    // The null check keeps the earliest dedicated site, but the scan keeps going,
                    // so a later mydrive site still replaces it. For example, sites [A dedicated,
                    // B mydrive] end with target B.
                    if (target == null && SourceController.isDedicatedConfigSite(site)) target = site;
                }
            }
            if (target == null) {
                for (Cms.Site site : activity.config.sites) if (SourceController.isConfigOrNetdiskSite(site)) { target = site; break; }
            }
        }
        // With no config loaded, or no matching site, the user is told to import a config that
        // supports drive accounts.
        if (target == null) {
            activity.notice("当前配置没有提供网盘账号入口，请先导入支持网盘的配置源。");
            return;
        }
        // The chosen site must be available; the notice points the user to enabling source
        // extensions.
        if (!activity.available(target)) {
            activity.notice("请先在“搜索与数据”中启用来源扩展。");
            return;
        }
        final Cms.Site site = target;
        final String api = site.api == null ? "" : site.api.toLowerCase(java.util.Locale.ROOT);
        final String key = site.key == null ? "" : site.key.toLowerCase(java.util.Locale.ROOT);
        // Type flags are matched on both the lowercased api and the lowercased key. mydrive is
        // tested first, so a site that matches several flags takes the mydrive path.
        final boolean isMydrive = api.contains("mydrive") || key.contains("mydrive");
        final boolean isPanConfig = api.contains("panconfig") || key.contains("panconfig");
        final boolean isWexConfig = api.contains("wexconfig") || api.contains("wexokconfig")
                || key.contains("wexconfig") || key.contains("wexokconfig");
        if (isMydrive) {
            // mydrive sites receive the requested action name unchanged.
            activity.sourceAction(site, action);
            return;
        }
        if (isPanConfig) {
            // Login on a panconfig site shows a fixed menu. labels and actions are parallel
            // 13-entry arrays, so a picked index maps a label to its action name. The last entry
            // is a sentinel that opens the configuration centre instead of calling sourceAction.
            if ("LoginShow".equals(action)) {
                final String[] labels = new String[]{
                    "夸克网盘扫码登录",
                    "UC网盘 Cookie 扫码登录",
                    "UC网盘 TV Token 扫码登录",
                    "百度网盘扫码登录",
                    "115网盘扫码登录",
                    "天翼网盘扫码登录",
                    "天翼网盘账号密码登录",
                    "移动云盘扫码登录",
                    "光鸭网盘扫码登录",
                    "迅雷云盘扫码登录",
                    "哔哩哔哩扫码登录",
                    "123网盘账号密码设置",
                    "打开完整配置中心"};
                final String[] actions = new String[]{
                    "quark", "uccookie", "uctoken", "baidu", "pan115",
                    "pan189", "pan189account", "pan139", "guangya", "thunder", "bili", "pan123manual", "__open_config__"};
                final Cms.Site configSite = site;
                showAccountActionPicker("网盘扫码与账号登录", "选择需要扫码或配置凭据的网盘服务", labels, which -> {
                    // The index is checked against actions.length before use, so an out-of-range
                    // report from the picker is ignored.
                    if (which < 0 || which >= actions.length) return;
                    String selectedAction = actions[which];
                    if ("__open_config__".equals(selectedAction)) openConfigSiteHome(configSite);
                    else activity.sourceAction(configSite, selectedAction);
                });
                return;
            }
            // The cookie push action is forwarded under the name "web".
            if ("pushCkShow".equals(action)) {
                activity.sourceAction(site, "web");
                return;
            }
            // Both sort actions map to the single "panorder" action on panconfig sites. Other
            // actions fall through to the wex check and then, unless the site also matches wex, to
            // the dynamic path.
            if ("panSortShow".equals(action) || "panSourceSortShow".equals(action)) {
                activity.sourceAction(site, "panorder");
                return;
            }
        }
        if (isWexConfig) {
            // On wex config sites the sort actions map to "panpaixu". Every other action, whatever
            // its name, shows the credential menu below.
            if ("panSortShow".equals(action) || "panSourceSortShow".equals(action)) {
                activity.sourceAction(site, "panpaixu");
                return;
            }
            // Same parallel-array scheme as the panconfig menu: 13 labels paired by index with 13
            // action names, ending with the configuration-centre sentinel.
            final String[] labels = new String[]{
                "夸克网盘扫码 / Cookie 设置",
                "UC网盘扫码 / Cookie 设置①",
                "UC网盘 TV 扫码设置②",
                "阿里云盘扫码 / Token 设置",
                "百度网盘扫码登录",
                "115网盘扫码 / Cookie 设置",
                "天翼云盘账号登录",
                "移动云盘 Cookie 设置",
                "123云盘账号登录",
                "迅雷云盘账号登录",
                "哔哩哔哩扫码 / Cookie 设置",
                "网盘启用开关设置",
                "打开完整配置中心"};
            final String[] actions = new String[]{
                "quarkcookie", "ucpancookie", "uctvpancookie", "aliyuntoken", "baidupanlogin",
                "115pancookie", "tianyilogin", "ydyuncookie", "pan123login", "panxunleiuser",
                "bilicookie", "pankaiguan", "__open_config__"};
            final Cms.Site configSite = site;
            showAccountActionPicker("网盘扫码与账号登录", "选择需要扫码或配置凭据的网盘服务", labels, which -> {
                if (which < 0 || which >= actions.length) return;
                String selectedAction = actions[which];
                if ("__open_config__".equals(selectedAction)) openConfigSiteHome(configSite);
                else activity.sourceAction(configSite, selectedAction);
            });
            return;
        }
        // Sites of any other type have their entries found dynamically from the site's own home
        // data.
        openDynamicConfigSiteAction(site, action);
    }

    /**
     * Receives the index into the labels array passed to showAccountActionPicker. Callers check
     * the range themselves.
     */
    interface AccountChoice { void accept(int which); }

    /**
     * Phones get a drawer picker with no preselected entry (-1). TV gets a dialog list with a
     * close button. Both report the tapped index to onChoose.
     */
    void showAccountActionPicker(String title, String message, String[] labels, AccountChoice onChoose) {
        if (!activity.isTvDevice()) {
            MobileShell.showDrawerPicker(activity, title, message, labels, -1, onChoose::accept);
            return;
        }
        new AppDialog.Builder(activity).setTitle(title).setItems(labels, (d, w) -> onChoose.accept(w))
                .setNegativeButton("关闭", null).show();
    }

    void appearance() {
        page("首页与壁纸", "界面按屏幕分辨率自动适配，海报保持 2:3 比例。");
        // The summary shows the stored scale through TvLayoutPolicy.percent, not the raw
        // preference value.
        link("界面大小", TvLayoutPolicy.percent(activity.prefs.getInt("ui_scale_percent", 100)) + "% · 按钮、文字与图标一起调整", "setting-ui_scale_percent", () -> {
            String[] labels = new String[]{"标准 · 自动适配", "放大 · 110%", "更大 · 120%"};
            int[] values = new int[]{100, 110, 120};
            // Maps the stored scale to a picker index: 120 gives 2, 110 gives 1, and anything else
            // gives 0. A stored 105, for example, preselects the standard entry.
            int current = activity.prefs.getInt("ui_scale_percent", 100) == 120 ? 2 : activity.prefs.getInt("ui_scale_percent", 100) == 110 ? 1 : 0;
            if (!activity.isTvDevice()) {
                MobileShell.showDrawerPicker(activity, "界面大小", "标准会自动适配屏幕分辨率；选择后界面重新载入", labels, current, choice -> {
                    activity.prefs.edit().putInt("ui_scale_percent", values[choice]).apply();
                    // A scale change recreates the activity instead of only refreshing the page;
                    // restoreSettings' caller does the same when the restored scale differs.
                    activity.recreate();
                });
                return;
            }
            new AppDialog.Builder(activity).setTitle("界面大小").setMessage("标准会自动适配屏幕分辨率。观看距离较远时可放大；选择后界面重新载入。")
                .setSingleChoiceItems(labels, current, (d, w) -> {
                    activity.prefs.edit().putInt("ui_scale_percent", values[w]).apply();
                    activity.recreate();
                }).setNegativeButton("返回", null).show();
        });
        if (activity.isTvDevice()) {
            // The default passed is the layout currently in use, so with no stored preference the
            // preselected entry still matches the screen.
            ints("电视导航布局", "tv_navigation_mode", new String[]{"原有布局", "左侧自动收起"}, new int[]{0, 1}, activity.useLeftDock() ? 1 : 0);
            // The dock position row exists only without the left dock. Because ints refreshes
            // after a choice, switching layouts rebuilds the page and shows or hides this row.
            if (!activity.useLeftDock()) ints("Dock 位置", "tv_dock_position", new String[]{"右侧", "顶部"}, new int[]{0, 1}, 0);
        }
        ints("导航栏字体与按钮大小", "nav_scale_percent", new String[]{"紧凑 · 85%", "标准 · 100%", "偏大 · 115%", "大号 · 130%", "特大 · 140%"}, new int[]{85, 100, 115, 130, 140}, 100);
        ints("每行海报", "home_columns", new String[]{"最多 5 张 · 舒展", "最多 6 张", "最多 7 张", "最多 8 张"}, new int[]{5, 6, 7, 8}, 5);
        // The summary checks the custom wallpaper flag first, then ambient light, then falls back
        // to plain dark.
        link("首页壁纸", activity.prefs.getBoolean("wallpaper_enabled", false) ? "自定义壁纸" : activity.prefs.getBoolean("home_ambient", true) ? "海报配色柔光" : "纯深色", "settings-wallpaper", () -> open(this::wallpaper));
        if (!activity.isTvDevice()) toggle("首页推荐卡片", "show_hero_banner", true, null);
        // After reduced transparency changes, the glass backdrop of the root view is invalidated
        // so it is redrawn with the new setting.
        toggle("减少透明效果", "reduced_transparency", false, () -> GlassworkSurface.invalidateBackdrop(activity.root)); toggle("开屏动画", "startup_animation", true, null); toggle("海报配色柔光", "home_ambient", true, null);
        if (activity.isTvDevice()) ints("柔光强度", "tv_ambient_percent", new String[]{"0%", "25%", "50%", "75%", "100%"}, new int[]{0, 25, 50, 75, 100}, 100);
        // The activity keeps its own copy of the reduced flag. This callback runs after the switch
        // has already animated, so the tap that changes the flag still uses the old value for its
        // own animation.
        toggle("减少动态效果", "reduced", false, () -> activity.reduced = activity.prefs.getBoolean("reduced", false));
    }

    void wallpaper() {
        page("首页壁纸", "壁纸只影响应用背景，不会更改电视桌面。图片以居中裁切显示，自动缩小以减少电视内存占用。");
        // Request code 44 makes result() treat the picked document as a wallpaper image.
        link("选择本地图片", "JPG、PNG、WebP", "wallpaper-file", () -> pick(44, "image/*", false));
        link("从图片地址导入", "输入你自己的 HTTP / HTTPS 图片地址", "wallpaper-url", this::wallpaperUrl);
        ints("背景压暗", "wallpaper_dim", new String[]{"轻 · 40%", "适中 · 60%", "深 · 80%"}, new int[]{40, 60, 80}, 60);
        // Only the enabled flag is cleared; wallpaper.jpg stays in app storage, which is what
        // makes the enable row below appear.
        link("恢复默认背景", "保留图片文件，随时可以重新启用", "wallpaper-reset", () -> { activity.prefs.edit().putBoolean("wallpaper_enabled", false).apply(); activity.refresh(); });
        // The enable row is built only when a saved wallpaper.jpg exists in the app's files
        // directory.
        if (new java.io.File(activity.getFilesDir(), "wallpaper.jpg").exists()) link("启用已保存的壁纸", "使用上次导入的图片", "wallpaper-enable", () -> { activity.prefs.edit().putBoolean("wallpaper_enabled", true).apply(); activity.refresh(); });
    }

    void playback() {
        page("播放与字幕", "作为之后播放的默认设置；播放界面中仍可随时调整。");
        if (activity.isTvDevice()) ints("播放界面样式", "tv_player_style", new String[]{"现代悬浮卡片（默认）", "经典双层工具栏"}, new int[]{0, 1}, 0);
        // For the player engine, the stored values do not follow label order: the second label
        // stores 2 and the third stores 1, so 1 means the system player.
        ints("画面输出", "video_output", new String[]{"保真输出 · HDR 与流畅度优先", "兼容输出 · 支持应用内调色"}, new int[]{0, 1}, 0); ints("播放器", "player_engine", new String[]{"Exo (Media3)", "IJK 兼容模式 (Media3 + FFmpeg)", "系统播放器"}, new int[]{0, 2, 1}, 0); ints("解码方式", "decoder_mode", new String[]{"自动", "硬件解码", "软件解码优先"}, new int[]{0, 1, 2}, 0); toggle("4K HDR 隧道模式", "tunneled_playback", false, null); toggle("优先使用兼容音频解码", "software_audio", false, null); toggle("优先选择 AAC 音轨", "prefer_aac", false, null); link("解码组件", "查看本机已加载的音频与视频扩展", "settings-decoders", () -> open(this::decoders));
        ints("画面比例", "aspect", new String[]{"适应", "铺满", "16:9", "4:3", "裁切填充"}, new int[]{0, 1, 2, 3, 4}, 0);
        ints("网络缓冲", "buffer_seconds", new String[]{"15 秒 · 节省内存", "30 秒 · 均衡", "50 秒 · 网络波动"}, new int[]{15, 30, 50}, 30);
        // The summary prints the stored float directly, so the default reads "1.0×".
        link("默认速度", activity.prefs.getFloat("play_speed", 1f) + "×", "setting-play_speed", () -> {
            String[] speedLabels = new String[]{"0.5×", "0.75×", "1×", "1.25×", "1.5×", "2×"}; float[] speedValues = new float[]{0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
            float current = activity.prefs.getFloat("play_speed", 1f); int selected = 2;
            // A stored speed matches an option within 0.05; options are at least 0.25 apart, so at
            // most one can match. A value such as 1.1 matches none and preselects index 2, the 1×
            // option.
            for (int i = 0; i < speedValues.length; i++) if (Math.abs(current - speedValues[i]) < .05f) selected = i;
            // On phones a choice is written and the page refreshed so the summary shows the new
            // speed.
            if (!activity.isTvDevice()) { MobileShell.showDrawerPicker(activity, "默认播放速度", "作为之后进入播放时的初始倍速", speedLabels, selected, choice -> { activity.prefs.edit().putFloat("play_speed", speedValues[choice]).apply(); activity.refresh(); }); return; }
            // The TV speed dialog is a plain list with no preselected entry, unlike the phone
            // drawer.
            new AppDialog.Builder(activity).setTitle("播放速度").setItems(speedLabels, (d, w) -> { activity.prefs.edit().putFloat("play_speed", speedValues[w]).apply(); activity.refresh(); }).show();
        });
        toggle("自动播放下一集", "auto_next", true, null); if (activity.isTvDevice()) toggle("播放中右上角显示进度与时间", "tv_player_top_right_hud", true, null);
        else toggle("播放页常显时间", "player_always_show_clock", false, null);
        ints("循环", "repeat_mode", new String[]{"关闭", "单集循环", "列表循环"}, new int[]{0, 1, 2}, 0);
        // The skip-record count only chooses the summary text. A count of zero or less shows the
        // explanatory sentence instead of a count.
        int skipCount = PlaybackControls.countVideoSkipRecords(activity); link("片头片尾独立记录", skipCount <= 0 ? "每部影片在播放页独立保存片头片尾，不全局同步" : "已独立记录 " + skipCount + " 部影片 · 点击查看或清空", "setting-video_skip_records", () -> PlaybackControls.showVideoSkipRecordsDialog(activity, activity::refresh));
        // Stored subtitle values are clamped before display, so an out-of-range stored size still
        // shows a legal number.
        int ss = Prefs.clampSubtitleSize(activity.prefs.getInt("subtitle_size", 45));
        int sb = Prefs.clampSubtitleBottom(activity.prefs.getInt("subtitle_bottom", 24));
        int sst = Prefs.clampSubtitleStyle(activity.prefs.getInt("subtitle_style", 0));
        link(activity.isTvDevice() ? "字幕大小与位置（全屏预览调校）" : "字幕全屏调试（双指缩放 · 按住拖拽）", "字号 " + ss + " · 底部高度 " + sb + "dp · " + SubtitleOverlayView.STYLE_LABELS[sst], "setting-subtitle_size", () -> PlaybackControls.showSubtitleAdjuster(activity, null, activity::refresh));
        ints("字幕样式", "subtitle_style", SubtitleOverlayView.STYLE_LABELS, new int[]{0, 1, 2, 3, 4, 5, 6, 7}, 0); toggle("自动加载来源弹幕", "danmaku_default", true, null);
        ints("画面色彩", "picture_effect", new String[]{"原始", "明亮", "影院", "柔和"}, new int[]{0, 1, 2, 3}, 0); ints("音效", "audio_effect", new String[]{"原声", "影院", "人声清晰", "柔和低音"}, new int[]{0, 1, 2, 3}, 0); activity.paragraph("兼容音频解码仅切换音频，不强制视频软解码；AAC 优先仅在媒体包含可用 AAC 音轨时生效，不会转换文件。以上两项用于 Media3。音效取决于电视提供的音频接口。系统播放器支持的字幕和网络格式少于 Media3；播放器中的字幕按钮可导入外部字幕。");
    }

    /**
     * The phone data page shows both row groups. The TV category menu uses content and backup to
     * show them separately.
     */
    void data() { page("搜索与数据", "搜索默认识别首拼和全拼，并检索配置中全部可搜索来源。"); contentRows(); backupRows(); }
    void content() { page("内容与连接", "搜索默认识别首拼和全拼，并检索配置中全部可搜索来源。"); contentRows(); }
    void backup() { page("数据与备份", "管理同步、备份和本机记录。"); backupRows(); }

    void contentRows() {
        // Search concurrency defaults to 6 sources and the per-source timeout to 20 seconds when
        // nothing is stored.
        ints("同时搜索的来源数", "search_threads", new String[]{"2 个 · 轻量", "4 个 · 均衡", "6 个 · 快速"}, new int[]{2, 4, 6}, 6); ints("单个来源等待时间", "search_timeout", new String[]{"10 秒", "20 秒", "30 秒"}, new int[]{10, 20, 30}, 20); link("导入或更新配置源", activity.isTvDevice() ? "手机扫码、遥控输入或本地包 (.json/.js/.py/.zip)" : "剪贴板粘贴、网址输入或本地包 (.json/.js/.py/.zip)", "settings-import", activity::importDialog);
        if (activity.isTvDevice()) link("已添加源与线路管理", "切换订阅、管理线路或添加新源", "settings-source-manager", activity::chooseOrImport);
        link("导入或管理电视直播源", "支持 M3U、TXT (#genre#)、JSON 及本地直播文件", "settings-live-import", () -> SourceController.showLiveImportDialog(activity));
        // The depot row appears only when the loaded subscription has more than one depot.
        if (activity.config != null && activity.config.depots.length() > 1) link("切换影视仓线路", "当前订阅包含 " + activity.config.depots.length() + " 个子仓库，点击切换", "settings-depots", () -> SourcePicker.showWarehouses(activity));
        // Both plugin flags call closeEngines after they change, so engines built under the old
        // setting are closed.
        toggle("启用来源扩展", "experimental_csp", true, activity::closeEngines); toggle("仅允许 HTTPS 插件", "only_allow_https_plugins", false, activity::closeEngines); link("网盘与账号", "网盘扫码登录、凭据与网盘顺序（由配置提供）", "settings-accounts", () -> AccountPanel.show(activity, null));
    }

    void backupRows() {
        // The sync row is hidden in private mode. The backup and restore rows below stay visible,
        // but pick refuses them there.
        if (!activity.privateMode) link("多端网络同步", CloudSyncDialog.statusSummary(activity), "settings-cloud-sync", () -> CloudSyncDialog.show(activity, activity::refresh));
        // Resetting history records, before clearing, whether history was corrupted and, only if
        // it was not, the current items; those items go to CloudSyncDialog after the clear.
        // Clearing cached home data evicts images, clears the in-memory home data and deletes the
        // snapshot files, ignoring any failure. Restoring defaults removes every Prefs.KEYS entry,
        // resets the reduced flag and recreates the activity.
        link("备份配置与偏好", "导出配置与偏好，请妥善保管；不含插件单独保存的登录状态", "settings-backup", () -> pick(45, "application/json", true)); link("还原配置与偏好", "从 Marco Movie 备份文件还原", "settings-restore", () -> pick(46, "application/json", false)); link("观看历史", "查看、继续播放或删除本机观看记录", "settings-history", () -> open(activity::historyPage)); link("重置观看历史（保留损坏备份）", "清空本机观看记录并解除损坏锁定，已生成的本地备份继续保留", "settings-reset-history", () -> confirm("重置观看历史（保留损坏备份）？", () -> { boolean corruptedBeforeReset = WatchHistory.isCorrupted() || activity.prefs.getBoolean("watch_history_corrupted", false); java.util.List itemsBeforeReset = corruptedBeforeReset ? java.util.Collections.emptyList() : activity.watchHistory(); activity.clearWatchHistory(() -> { if (!corruptedBeforeReset) CloudSyncDialog.onHistoryCleared(activity, itemsBeforeReset); activity.toast("已重置观看历史"); activity.refresh(); }); })); link("清除搜索记录", "清除最近搜索，保留网盘登录", "settings-clear-history", () -> confirm("清除搜索记录？", () -> { activity.prefs.edit().remove("global_search_history").apply(); activity.refresh(); })); link("重新加载首页图片与片单", "清除内存与磁盘中的首页缓存", "settings-clear-images", () -> { activity.images.evictAll(); activity.homeData.clear(); try { java.io.File snapDir = new java.io.File(activity.getCacheDir(), "home_snap_v1"); java.io.File[] files = snapDir.listFiles(); if (files != null) for (java.io.File f : files) f.delete(); } catch (Throwable ignored) {} activity.toast("已清除首页缓存"); }); link("运行日志", "查看本机最近异常与诊断记录", "settings-logs", this::diagnostics); link("恢复播放与外观默认设置", "保留来源配置和网盘登录", "settings-reset", () -> confirm("恢复默认设置？", () -> { SharedPreferences.Editor ed = activity.prefs.edit(); for (String k : KEYS) ed.remove(k); ed.apply(); activity.reduced = false; activity.recreate(); }));
        activity.paragraph("Marco Movie " + UpdateManager.installedVersion(activity) + " · 作者 Sample Dev · sample-dev.example/MarcoMovie。本产品仅为工具，不含任何影视资源；内容与配置请自行合法获取。播放能力取决于服务授权和设备支持。");
    }

    /**
     * The action runs only when the positive button is pressed; cancelling does nothing.
     */
    void confirm(String title, Runnable action) { new AppDialog.Builder(activity).setTitle(title).setNegativeButton("取消", null).setPositiveButton("确定", (d, w) -> action.run()).show(); }
    /**
     * An empty log dump shows a reassuring message instead of a blank dialog. The neutral button
     * clears the log.
     */
    void diagnostics() { String s = AppLog.dump(); new AppDialog.Builder(activity).setTitle("运行日志").setMessage(s.isEmpty() ? "当前运行正常，暂无异常或告警记录。" : s).setNeutralButton("清空记录", (d, w) -> { AppLog.clear(); activity.toast("已清空运行日志"); }).setPositiveButton("关闭", null).show(); }

    /**
     * A boolean row whose status text and switch are set from the stored value when the page is
     * built. The view tag is "setting-" plus the key.
     */
    void toggle(String title, String key, boolean def, Runnable after) {
        boolean tv = activity.isTvDevice(); boolean on = activity.prefs.getBoolean(key, def); LinearLayout c = activity.row(); c.setGravity(Gravity.CENTER_VERTICAL); c.setPadding(activity.dp(20), activity.dp(15), activity.dp(20), activity.dp(15));
        MobileShell.SettingIconView ic = new MobileShell.SettingIconView(activity, MobileShell.SettingIconView.kindForSetting(key, title)); LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38)); ip.rightMargin = activity.dp(14); c.addView(ic, ip);
        LinearLayout t = activity.vertical(); t.addView(activity.text(title, 17, 0xfff5f5f7)); TextView d = activity.text(on ? "开启" : "关闭", 12, 0xffa1a1aa); d.setPadding(0, activity.dp(4), 0, 0); t.addView(d); c.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        MobileShell.IosSwitchView sw = new MobileShell.IosSwitchView(activity, on); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(activity.dp(50), activity.dp(30)); sp.leftMargin = activity.dp(12); c.addView(sw, sp);
        c.setTag("setting-" + key); c.setId(View.generateViewId());
        c.setFocusable(tv); c.setFocusableInTouchMode(tv); c.setClickable(true);
        int settingFill = tv && activity.prefs.getBoolean("reduced_transparency", false) ? 0xff222a34 : 0xe6222a34; c.setBackground(tv ? TvSurface.rounded(settingFill, activity.dp(14), 0x2affffff, activity.dp(1)) : activity.bg(0xff222226, 14));
        c.setOnFocusChangeListener((v, f) -> FocusMotion.style(activity, c, f, tv ? settingFill : 0xff222226, tv ? 0xff46515e : 0xff37373e, 14, 0xfff5f5f7, 0xfff5f5f7, true, 1.008f));
        if (tv) activity.pressFeedback(c); else MobileShell.bindCardTouchFeedback(activity, c, activity.bg(0xff222226, 14), activity.bg(0xff303038, 14));
        c.setOnClickListener(v -> {
            // The stored value is read again on every tap instead of reusing the value from build
            // time. Starting from off, the first tap stores true and the next tap reads true and
            // stores false.
            boolean next = !activity.prefs.getBoolean(key, def);
            // The write, the switch animation, the status text and the callback run in that order.
            // The wallpaper flag additionally refreshes the page so the background changes.
            Runnable apply = () -> { activity.prefs.edit().putBoolean(key, next).apply(); sw.setChecked(next, !activity.reduced); d.setText(next ? "开启" : "关闭"); if (after != null) after.run(); if (key.equals("wallpaper_enabled")) activity.refresh(); };
            // Only enabling source extensions asks for confirmation first; cancelling leaves the
            // preference untouched. Disabling applies immediately.
            if (key.equals("experimental_csp") && next) confirm("运行配置源提供的扩展？请仅使用你信任的配置。", apply); else apply.run();
        }); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = activity.dp(14); activity.body.addView(c, p);
    }

    /**
     * Shows the label of the last option whose value equals the stored one. A stored value that is
     * not in the list falls back to the first label; a stored buffer of 45, for example, is shown
     * as the first option.
     */
    void ints(String title, String key, String[] labels, int[] values, int def) {
        int current = activity.prefs.getInt(key, def); int selected = 0; for (int i = 0; i < values.length; i++) if (current == values[i]) selected = i; final int pick = selected; link(title, labels[selected], "setting-" + key, () -> {
            // Phones use a drawer with the current option preselected. The choice is stored and
            // the page refreshed so the summary updates.
            if (!activity.isTvDevice()) { MobileShell.showDrawerPicker(activity, title, "在下方抽屉中选择预设选项", labels, pick, choice -> { activity.prefs.edit().putInt(key, values[choice]).apply(); activity.refresh(); }); return; }
            // The TV single-choice dialog is dismissed explicitly before refreshing, because
            // picking an item does not close it by itself.
            new AppDialog.Builder(activity).setTitle(title).setSingleChoiceItems(labels, pick, (d, w) -> { activity.prefs.edit().putInt(key, values[w]).apply(); d.dismiss(); activity.refresh(); }).setNegativeButton("取消", null).show();
        });
    }

    void pick(int result, String type, boolean create) {
        // In private mode the backup export (45) and restore (46) requests are refused before any
        // picker opens. result() repeats the same check.
        if (activity.privateMode && (result == 45 || result == 46)) { activity.toast("请先退出隐私空间，再导出或恢复公开备份"); return; }
        // Create mode opens a save picker with a suggested file name; otherwise an open picker
        // filtered by MIME type. The request code comes back with the picked document to result().
        // Devices without a picker throw, and the user is told to install a file manager or use a
        // URL.
        try { Intent i = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(type); if (create) i.putExtra(Intent.EXTRA_TITLE, "MarcoMovie-backup.json"); activity.startActivityForResult(i, result); }
        catch (Exception ignored) { activity.notice("电视没有文件选择器。壁纸也可以通过图片地址导入；文件导入导出需要安装文件管理器。"); }
    }

    void wallpaperUrl() {
        AddressInput input = new AddressInput(activity, "https://…/wallpaper.jpg", "");
        new AppDialog.Builder(activity).setTitle("壁纸图片地址").setView(input).setNegativeButton("取消", null).setPositiveButton("导入", (d, w) -> {
            // The URL is checked for an HTTP or HTTPS scheme on the UI thread before any download
            // starts.
            String value = input.value(); if (!Cms.isHttp(value)) { activity.notice("请输入 HTTP 或 HTTPS 图片地址。"); return; }
            // The download runs on the worker with 15-second connect and read timeouts. The
            // connection is closed in finally even when decoding fails. Any exception becomes a
            // single format notice.
            activity.worker.execute(() -> { try { java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Cms.normalizeHttp(value)).openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(15000); try (java.io.InputStream in = c.getInputStream()) { saveWallpaper(activity, in); } finally { c.disconnect(); } activity.ui.post(() -> { activity.refresh(); activity.toast("壁纸已更新"); }); } catch (Exception e) { activity.ui.post(() -> activity.notice("图片无法读取，请检查图片地址和格式。")); } });
        }).show();
    }

    /**
     * Reads the whole stream into memory, rejecting more than 16 MiB; the size is checked before
     * each write, so exactly 16 MiB is accepted. It reads only the image bounds first, then
     * decodes with a power-of-two sample size. The image is saved as JPEG at quality 90 through a
     * temporary file, and then the wallpaper flag is enabled.
     */
    static void saveWallpaper(MainActivity activity, java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream(); byte[] tmp = new byte[8192]; int n; while ((n = in.read(tmp)) != -1) { if (buffer.size() + n > 16 * 1024 * 1024) throw new java.io.IOException("Image too large"); buffer.write(tmp, 0, n); }
        // Bounds-only decoding reads the dimensions without allocating pixels. A non-positive
        // width or height means the data is not a decodable image.
        byte[] data = buffer.toByteArray(); android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options(); bounds.inJustDecodeBounds = true; android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, bounds); if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new java.io.IOException("Invalid image");
        // The sample size doubles until both scaled sides fit 1920×1080. For 4000×3000: at 1, 4000
        // > 1920; at 2, 2000 > 1920; at 4 the size is 1000×750, so 4 is used.
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options(); options.inSampleSize = 1; while (bounds.outWidth / options.inSampleSize > 1920 || bounds.outHeight / options.inSampleSize > 1080) options.inSampleSize *= 2;
        // The image is written to wallpaper.tmp and then renamed to wallpaper.jpg. The flag is set
        // only after a successful rename. The bitmap is recycled and the temporary file deleted in
        // every case.
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, options); if (bitmap == null) throw new java.io.IOException("Invalid image"); java.io.File temporary = new java.io.File(activity.getFilesDir(), "wallpaper.tmp"); try { try (java.io.OutputStream out = new java.io.FileOutputStream(temporary)) { if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out)) throw new java.io.IOException("Encoding failed"); } if (!temporary.renameTo(new java.io.File(activity.getFilesDir(), "wallpaper.jpg"))) throw new java.io.IOException("Unable to save wallpaper"); } finally { bitmap.recycle(); temporary.delete(); } activity.prefs.edit().putBoolean("wallpaper_enabled", true).apply();
    }

    // Handles the document picker results: 44 wallpaper file, 45 backup export, 46 backup restore.
    static void result(MainActivity activity, int request, Uri uri) {
        // Private mode drops backup requests silently here, even if a picker was somehow opened.
        if (activity.privateMode && (request == 45 || request == 46)) return;
        activity.worker.execute(() -> {
            try {
                if (request == 44) {
                    // The content stream is closed by try-with-resources once saveWallpaper
                    // returns or throws.
                    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                        saveWallpaper(activity, in);
                    }
                } else if (request == 45) {
                    // The exported config is JSON null when none is loaded. Otherwise it is an
                    // object when the comment-stripped text starts with "{", or the raw text when
                    // it does not or fails to parse.
                    Object config = JSONObject.NULL;
                    if (activity.config != null && activity.config.raw != null) {
                        try {
                            String raw = Cms.withoutComments(activity.config.raw).trim();
                            config = raw.startsWith("{") ? new JSONObject(raw) : activity.config.raw;
                        } catch (Exception e) {
                            config = activity.config.raw;
                        }
                    }
                    // Format, schema and version are what Prefs.isBackupObject checks on restore.
                    // The origin is written under two names, and restore prefers "origin".
                    JSONObject backup = new JSONObject().put("format", "MarcoMovie-1").put("schema", "marco-movie-backup")
                            .put("version", 1).put("origin", activity.configOrigin)
                            .put("configOrigin", activity.configOrigin).put("config", config);
                    JSONObject settings = new JSONObject();
                    // Key-list values are copied with their stored types, taken from getAll, so
                    // booleans, ints and floats keep their JSON types.
                    for (String key : KEYS) if (activity.prefs.contains(key)) settings.put(key, activity.prefs.getAll().get(key));
                    // These user-data entries are exported as strings. Restore parses the lists
                    // back as JSON arrays.
                    for (String key : new String[]{"selected_site", "watch_history", "favorites", "global_search_history"}) {
                        if (activity.prefs.contains(key)) settings.put(key, activity.prefs.getString(key, ""));
                    }
                    // Saved subscriptions are collected best-effort; a library error leaves them
                    // out of the backup without failing the export.
                    try {
                        ConfigLibrary library = new ConfigLibrary(activity.configStore.directory);
                        JSONArray subscriptions = new JSONArray();
                        for (ConfigLibrary.Entry entry : library.entries()) {
                            String raw = library.raw(entry);
                            if (raw != null && !raw.trim().isEmpty()) {
                                // Only entries with non-blank raw text are exported, each marked
                                // enabled and not private.
                                subscriptions.put(new JSONObject().put("id", entry.id).put("name", entry.name)
                                        .put("url", entry.origin).put("rawContent", raw).put("enabled", true)
                                        .put("isPrivate", false));
                            }
                        }
                        if (subscriptions.length() > 0) settings.put("saved_subscriptions", subscriptions);
                    } catch (Exception ignored) {}
                    backup.put("settings", settings);
                    // Mode "wt" truncates an existing document. The JSON is pretty-printed with
                    // two-space indent and encoded as UTF-8.
                    try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
                        out.write(backup.toString(2).getBytes("UTF-8"));
                    }
                } else if (request == 46) {
                    // Restore validates everything before asking: the format header, the config,
                    // each subscription, and the list entries. Any failure throws into the outer
                    // catch, so nothing is written for a bad file.
                    JSONObject backup;
                    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                        // The read goes through Cms.read with the same 16 MiB figure as the
                        // wallpaper cap, and comments are stripped before JSON parsing.
                        backup = new JSONObject(Cms.withoutComments(Cms.read(in, 16777216)));
                    }
                    if (!Prefs.isBackupObject(backup.optString("format", null), backup.optString("schema", null), backup.optInt("version", 0))) {
                        throw new IOException("Invalid backup");
                    }
                    // "origin" is used when present and non-empty, otherwise "configOrigin". An
                    // empty "origin" with a filled "configOrigin" takes the latter.
                    String origin = backup.has("origin") && !backup.optString("origin").isEmpty()
                            ? backup.optString("origin", "") : backup.optString("configOrigin", "");
                    String configJson = null;
                    // The config may be stored as an object or as raw text. A non-null value that
                    // Prefs cannot turn into JSON makes the whole backup invalid.
                    if (backup.has("config") && !backup.isNull("config")) {
                        configJson = Prefs.extractBackupConfigJson(backup.opt("config"));
                        if (configJson == null) throw new IOException("Invalid backup config");
                    }
                    // The config is parsed now, so a broken one fails before the dialog. The same
                    // parsed object is saved on confirmation.
                    Cms.Config config = configJson == null ? null : Cms.parseConfig(configJson, origin);
                    JSONObject settings = backup.optJSONObject("settings");
                    JSONArray subscriptions = settings == null ? null : settings.optJSONArray("saved_subscriptions");
                    if (subscriptions != null) {
                        for (int i = 0; i < subscriptions.length(); i++) {
                            JSONObject entry = subscriptions.getJSONObject(i);
                            String raw = entry.optString("rawContent", "").trim();
                            String url = entry.optString("url", "");
                            // Each subscription is parsed only to prove it is valid; the result is
                            // discarded, but a parse exception aborts the restore.
                            if (!raw.isEmpty()) Cms.parseConfig(raw, url);
                        }
                    }
                    if (settings != null) {
                        for (String key : new String[]{"watch_history", "favorites", "global_search_history"}) {
                            if (!settings.has(key)) continue;
                            // The stored value is stringified and reparsed, so it works whether
                            // the backup holds a JSON array or a string containing one.
                            JSONArray items = new JSONArray(String.valueOf(settings.get(key)));
                            for (int i = 0; i < items.length(); i++) {
                                if ("global_search_history".equals(key)) {
                                    // Search history entries must be strings, while favorites and
                                    // history items must be objects with non-empty id and site.
                                    if (!(items.get(i) instanceof String)) throw new IOException("Invalid search history");
                                } else {
                                    JSONObject item = items.getJSONObject(i);
                                    if (item.optString("id").isEmpty() || item.optString("site").isEmpty()) throw new IOException("Invalid bookmark");
                                }
                            }
                        }
                    }
                    // The dialog is shown on the UI thread, and nothing is changed until "还原" is
                    // pressed.
                    activity.ui.post(() -> new AppDialog.Builder(activity).setTitle("还原备份？")
                            .setMessage("将替换本机来源配置与外观、播放偏好。网盘账号保持不变。")
                            .setNegativeButton("取消", null).setPositiveButton("还原", (d, w) -> {
                        try {
                            // The scale is read before restoring so the activity is recreated only
                            // when the restored value differs. For example, a change from 100 to
                            // 120 recreates it.
                            int scaleBefore = activity.prefs.getInt("ui_scale_percent", 100);
                            restoreSettings(activity, settings);
                            if (subscriptions != null) {
                                try {
                                    ConfigLibrary library = new ConfigLibrary(activity.configStore.directory);
                                    for (int i = 0; i < subscriptions.length(); i++) {
                                        JSONObject entry = subscriptions.optJSONObject(i);
                                        if (entry == null) continue;
                                        String raw = entry.optString("rawContent", "").trim();
                                        // Subscriptions are added with rememberIfAbsent, using a
                                        // default name when none was saved. Library errors are
                                        // ignored so the other restored data still applies.
                                        if (!raw.isEmpty()) library.rememberIfAbsent(raw, entry.optString("url", ""), entry.optString("name", "已恢复的订阅"), "");
                                    }
                                } catch (Exception ignored) {}
                            }
                            // With a config in the backup the activity saves it under the chosen
                            // origin. Otherwise it just refreshes with the restored preferences.
                            if (config != null) activity.saveConfig(config, origin);
                            else activity.refresh();
                            if (scaleBefore != activity.prefs.getInt("ui_scale_percent", 100)) activity.recreate();
                        } catch (Exception e) {
                            // Failures while applying are logged and reported. Preferences
                            // committed before the failure stay in place.
                            AppLog.w("Settings", "restoreSettings failed", e);
                            activity.notice("备份无法还原。");
                        }
                    }).show());
                    // Returning here skips the shared success message below, because the dialog
                    // reports the outcome of a restore.
                    return;
                }
                // Only wallpaper (44) and export (45) reach this line, so the message picks
                // between those two.
                activity.ui.post(() -> { activity.refresh(); activity.toast(request == 45 ? "备份已保存" : "壁纸已更新"); });
            } catch (Exception e) {
                // Every failure in reading, parsing, validating or writing ends in one generic
                // notice after logging.
                AppLog.w("Settings", "file result " + request + " failed", e);
                activity.ui.post(() -> activity.notice("文件无法处理。请检查文件格式与可用存储空间。"));
            }
        });
    }

    /**
     * Writes only values that sanitizeSetting returns as Boolean, Float or Integer. Any other
     * result is skipped and the existing preference is kept.
     */
    static void restoreSettings(MainActivity activity, JSONObject settings) {
        if (settings == null) return;
        SharedPreferences.Editor editor = activity.prefs.edit();
        for (String key : KEYS) {
            Object value = Prefs.sanitizeSetting(key, settings.opt(key));
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        }
        // These user-data strings are restored through sanitizeUserData and skipped when it
        // returns null. Watch history is handled separately below.
        for (String key : new String[]{"selected_site", "favorites", "global_search_history"}) {
            if (!settings.has(key)) continue;
            String value = Prefs.sanitizeUserData(key, settings.opt(key));
            if (value != null) editor.putString(key, value);
        }
        // Preferences are applied before the history restore is queued, so the refresh after that
        // restore sees them.
        editor.apply();
        if (settings.has("watch_history") && !settings.isNull("watch_history")) {
            Object history = settings.opt("watch_history");
            // The history is validated up front so an invalid backup is reported at once; it is
            // still handed to the restore queue.
            boolean valid = WatchHistory.validateBackupJson(history) != null;
            if (!valid) activity.notice("备份中的观看历史格式错误，未能恢复观看历史。");
            // The completion callback is posted to the UI thread and ignored once the activity is
            // finishing or destroyed.
            WatchHistory.enqueueBackupRestore(activity.historyPersistence(), history, restored -> activity.ui.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (!restored) {
                    // The invalid case was already reported before the restore was queued.
                    if (valid) activity.notice("备份中的观看历史格式错误，未能恢复观看历史。");
                } else if (activity.current != null && activity.player == null) {
                    // A successful restore refreshes only when a screen is showing and no player
                    // is active.
                    activity.refresh();
                }
            }));
        }
        // The activity's cached reduced flag is reloaded, because the loop above may have restored
        // the stored value.
        activity.reduced = activity.prefs.getBoolean("reduced", false);
    }
}
