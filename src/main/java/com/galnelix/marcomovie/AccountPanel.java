/*
 * Tracks the login and enable state of four cloud drives and builds the screens that let the user
 * sign in, reorder and configure them. recordObservedSpiderRow reads status labels into
 * SharedPreferences flags. isDriveLoggedIn and isDriveEnabled read those flags back, and login
 * falls back to looking for credential files on disk. show routes TV devices to an anchored dialog
 * of account-action buttons and phones to a full-screen page of drive tiles. That page registers
 * the shared static activePageRefresh callback, so a changed flag posts a rebuild of the tiles
 * while the page is attached.
 */
package com.galnelix.marcomovie;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

final class AccountPanel {
    /**
     * Preference keys are this prefix plus a DriveSpec key; the stored int is 1 for has-account, 0
     * for needs-login, and an absent key reads as -1 in isDriveLoggedIn.
     */
    private static final String PREF_LOGIN_PREFIX = "netdisk_obs_login_";
    /**
     * Paired with the login prefix and written in the same edit; a value of 1 means the label's
     * token carried an enabled marker, and an absent key reads as 0 in isDriveEnabled.
     */
    private static final String PREF_ENABLED_PREFIX = "netdisk_obs_enabled_";

    /**
     * Glyph kinds passed to VectorGlyphView, whose onDraw switches on them; ICON_CATPAW has no
     * case of its own and draws the default concentric circles.
     */
    private static final int ICON_CLOUD = 1;
    private static final int ICON_QR = 2;
    private static final int ICON_ARROWS_UD = 3;
    private static final int ICON_REFRESH = 4;
    private static final int ICON_PENCIL = 5;
    private static final int ICON_SORT = 6;
    private static final int ICON_CATPAW = 7;

    /**
     * One row of the fixed drive table: key builds the preference keys, cookie-file lookup and
     * tile tag; tvAlias, providerName and lineSubtitle are the tile's text; the two config codes
     * are the source actions sent by dispatchDriveLoginAction.
     */
    private static final class DriveSpec {
        final String key;
        final String tvAlias;
        final String providerName;
        final String lineSubtitle;
        final String panConfigCode;
        final String wexConfigCode;

        DriveSpec(String key, String tvAlias, String providerName, String lineSubtitle,
                  String panConfigCode, String wexConfigCode) {
            this.key = key;
            this.tvAlias = tvAlias;
            this.providerName = providerName;
            this.lineSubtitle = lineSubtitle;
            this.panConfigCode = panConfigCode;
            this.wexConfigCode = wexConfigCode;
        }
    }

    /**
     * Order here sets the order of tiles on the mobile page and the range of loggedDriveCount (0
     * to 4); the last entry's panConfigCode is "LoginShow", which dispatchDriveLoginAction treats
     * as a request for the generic panel.
     */
    private static final DriveSpec[] DRIVES = new DriveSpec[] {
        new DriveSpec("quark",  "我的夸父", "夸克网盘", "对应线路：夸父智1 / 夸克4K", "quark",   "quarkcookie"),
        new DriveSpec("uc",     "我的优汐", "UC网盘",   "对应线路：优汐智1 / UC4K",   "uccookie", "ucpancookie"),
        new DriveSpec("baidu",  "我的嘟嘟", "百度网盘", "对应线路：嘟嘟无限2 / 百度原画", "baidu",  "baidupanlogin"),
        new DriveSpec("ali",    "我的阿狸", "阿里云盘", "对应线路：阿狸原画 / 阿里4K",   "LoginShow", "aliyuntoken")
    };

    private AccountPanel() {}

    /**
     * Returns the first site in config order that looks like a config center, or null when there
     * is no activity, no config or no match.
     */
    static Cms.Site findConfigCenterSite(MainActivity activity) {
        if (activity == null || activity.config == null) return null;
        for (Cms.Site site : activity.config.sites) {
            // api and key are lowercased with Locale.ROOT so the matches ignore case in any device
            // locale; name is matched as written, and null fields become "" so contains is safe.
            String api = site.api == null ? "" : site.api.toLowerCase(Locale.ROOT);
            String key = site.key == null ? "" : site.key.toLowerCase(Locale.ROOT);
            String name = site.name == null ? "" : site.name;
            // First pass takes explicit config-center markers; one hit in api, key or name ends
            // the search at once.
            if (api.contains("mydrive") || key.contains("mydrive")
                    || api.contains("configcenter") || api.contains("localconfig")
                    || api.contains("panconfig") || api.contains("wexconfig") || api.contains("wexokconfig")
                    || key.contains("configcenter") || key.contains("panconfig")
                    || key.contains("wexconfig") || key.contains("wexokconfig") || name.contains("我的云盘")
                    || name.contains("配置中心")) {
                return site;
            }
        }
        // Second pass runs only when the first found nothing, so a site matching these looser
        // markers never wins over a config-center site listed after it.
        for (Cms.Site site : activity.config.sites) {
            String api = site.api == null ? "" : site.api.toLowerCase(Locale.ROOT);
            String name = site.name == null ? "" : site.name;
            if (api.contains("wogg") || api.contains("mogg") || name.contains("玩偶")
                    || name.contains("木偶")) {
                return site;
            }
        }
        return null;
    }

    /**
     * The entry point counts as available when either a config-center site exists or
     * CatPawSettings reports itself available.
     */
    static boolean isAvailable(MainActivity activity) {
        return findConfigCenterSite(activity) != null || CatPawSettings.available(activity);
    }

    /**
     * Turns one observed status row into per-drive preference flags. Nothing is written when the
     * label names no known drive or carries neither an account marker nor a login-needed marker.
     */
    static void recordObservedSpiderRow(MainActivity activity, String label, String token) {
        if (activity == null || activity.prefs == null || label == null) return;
        String drive = null;
        // The checks run in this order, so a label matching two drives is filed under the first;
        // the uppercase comparison lets "uc" or "Uc" match the second drive.
        if (label.contains("夸父") || label.contains("夸克")) drive = "quark";
        else if (label.contains("优汐") || label.toUpperCase(Locale.ROOT).contains("UC")) drive = "uc";
        else if (label.contains("嘟嘟") || label.contains("百度")) drive = "baidu";
        else if (label.contains("阿狸") || label.contains("阿里")) drive = "ali";
        if (drive == null) return;

        // The account markers and the login-needed markers share no substring, so at most one of
        // the two flags is true for a given label.
        boolean hasAccount = label.contains("已登录") || label.contains("已绑定") || label.contains("已配置");
        boolean needsLogin = label.contains("未登录") || label.contains("未绑定");
        if (!hasAccount && !needsLogin) return;

        // A null token counts as not enabled; enabled is stored even when the label says the drive
        // needs login.
        boolean enabled = token != null && (token.contains("启用中") || token.contains("已启用"));
        int loginFlag = hasAccount ? 1 : 0;
        int enableFlag = enabled ? 1 : 0;

        // Reading with -1 as default means a drive never recorded always differs from the new 0 or
        // 1 flag, so its first observation is always written.
        int oldLogin = activity.prefs.getInt(PREF_LOGIN_PREFIX + drive, -1);
        int oldEnable = activity.prefs.getInt(PREF_ENABLED_PREFIX + drive, -1);
        // Skipping unchanged values avoids a preference write and a needless page rebuild on every
        // repeated row.
        if (oldLogin == loginFlag && oldEnable == enableFlag) return;

        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putInt(PREF_LOGIN_PREFIX + drive, loginFlag);
        editor.putInt(PREF_ENABLED_PREFIX + drive, enableFlag);
        editor.apply();
        // The callback is copied into a local first because the page's detach handler can set the
        // static field to null at any time.
        Runnable refresh = activePageRefresh;
        // Posting to activity.ui runs the rebuild on the UI thread later rather than inside the
        // caller's stack.
        if (refresh != null) activity.ui.post(refresh);
    }

    /**
     * A stored flag decides the answer outright; only when no flag was ever recorded (value -1)
     * does it fall back to scanning for cookie files.
     */
    static boolean isDriveLoggedIn(MainActivity activity, String driveKey) {
        if (activity == null || driveKey == null) return false;
        if (activity.prefs != null) {
            int flag = activity.prefs.getInt(PREF_LOGIN_PREFIX + driveKey, -1);
            if (flag >= 0) return flag == 1;
        }
        return hasNonEmptyCookieFile(activity, driveKey);
    }

    /**
     * Unlike the login check there is no file fallback: a missing flag, null prefs or null key all
     * read as disabled.
     */
    static boolean isDriveEnabled(MainActivity activity, String driveKey) {
        if (activity == null || activity.prefs == null || driveKey == null) return false;
        return activity.prefs.getInt(PREF_ENABLED_PREFIX + driveKey, 0) == 1;
    }

    static int loggedDriveCount(MainActivity activity) {
        int count = 0;
        for (DriveSpec spec : DRIVES) {
            if (isDriveLoggedIn(activity, spec.key)) count++;
        }
        return count;
    }

    /**
     * Searches five storage roots, each directly and in a nested "TV" folder, for the drive's
     * known credential file names. Any exception, including a missing storage permission, ends the
     * scan with false.
     */
    private static boolean hasNonEmptyCookieFile(MainActivity activity, String driveKey) {
        try {
            // getExternalCacheDir and getExternalFilesDir can return null when external storage is
            // unavailable; the loop below skips null and non-directory roots.
            File[] roots = new File[] {
                activity.getCacheDir(),
                activity.getFilesDir(),
                activity.getExternalCacheDir(),
                activity.getExternalFilesDir(null),
                new File(Environment.getExternalStorageDirectory(), "TV")
            };
            String[] names;
            // Only the four DRIVES keys have candidate names; any other key returns false before
            // any disk access.
            switch (driveKey) {
                case "quark": names = new String[] { "quark.txt", ".quark", "quark_cookie.txt" }; break;
                case "uc": names = new String[] { "uc.txt", ".uc", "uc_cookie.txt" }; break;
                case "baidu": names = new String[] { "baidu.txt", ".baidu", "bd_cookie.txt" }; break;
                case "ali": names = new String[] { "ali.txt", ".ali", "aliyundrive.txt" }; break;
                default: return false;
            }
            for (File root : roots) {
                if (root == null || !root.isDirectory()) continue;
                for (String name : names) {
                    File direct = new File(root, name);
                    // A file counts only when it exceeds 8 bytes: a 9-byte file returns true, an
                    // 8-byte or empty placeholder does not.
                    if (direct.isFile() && direct.length() > 8) return true;
                    // The nested path is root/TV/name, so the external-storage "TV" root is also
                    // probed as TV/TV/name.
                    File nested = new File(new File(root, "TV"), name);
                    if (nested.isFile() && nested.length() > 8) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Builds the small home-screen pill that opens the drive panel; its look depends on whether
     * the app has a config and how many drives report logged in.
     */
    static View buildHeaderCapsule(MainActivity activity, final Runnable onClick) {
        // Without a config the pill skips the drive scan, shows no glyph and reads as a setup
        // prompt instead of the drive label.
        final boolean unconfigured = activity.config == null;
        final int logged = unconfigured ? 0 : loggedDriveCount(activity);
        LinearLayout pill = activity.row();
        pill.setTag("home-netdisk-button");
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(activity.dp(10), activity.dp(6), activity.dp(11), activity.dp(6));
        // A green tinted capsule marks at least one logged-in drive; otherwise the shared glass
        // style is used.
        if (logged > 0) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            // A 999dp radius exceeds half of any pill height, so both ends render fully rounded.
            bg.setCornerRadius(activity.dp(999));
            bg.setColor(0x38165B33);
            // Math.max keeps the stroke at least 1px on low-density screens where 0.8dp would
            // round to 0.
            bg.setStroke(Math.max(1, activity.dp(0.8f)), 0x6630D158);
            pill.setBackground(bg);
        } else {
            activity.glass(pill, 999);
        }

        if (!unconfigured) {
            VectorGlyphView glyph = new VectorGlyphView(activity,
                    logged > 0 ? ICON_CLOUD : ICON_QR,
                    logged > 0 ? 0xFF30D158 : 0xFF5AC8FA);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    activity.dp(14), activity.dp(14));
            iconParams.rightMargin = activity.dp(4);
            pill.addView(glyph, iconParams);
        }

        TextView label = activity.text(
                unconfigured ? "＋配置" : "网盘",
                12.5f, 0xFFFFFFFF);
        label.setTypeface(null, Typeface.BOLD);
        label.setSingleLine(true);
        pill.addView(label);

        // Touch feedback is bound before the click listener; the click simply delegates to the
        // caller's Runnable.
        MobileDetailScreen.bindTouchFeedback(pill);
        pill.setOnClickListener(v -> onClick.run());
        return pill;
    }

    static void show(MainActivity activity) {
        show(activity, null);
    }

    /**
     * Dispatches by device type: TV gets a focusable dialog placed near the anchor, phones get a
     * full page; anchor may be null on both paths.
     */
    static void show(MainActivity activity, View anchor) {
        if (activity == null) return;
        if (activity.isTvDevice()) {
            showTvDialog(activity, anchor);
            return;
        }
        // With neither a config-center site nor CatPawSettings available there is nothing to
        // configure, so the user gets guidance and no page opens.
        boolean catPawReady = CatPawSettings.available(activity);
        Cms.Site cfg = findConfigCenterSite(activity);
        if (cfg == null && !catPawReady) {
            activity.notice("当前订阅未包含网盘配置中心。\n\n请在「设置 → 订阅与账号」导入带有配置中心或网盘源的订阅包后，即可在此统一扫码登录夸克、UC、百度、阿里等网盘。");
            return;
        }
        // The back caption reads as the settings tab only when the drive page is opened from the
        // home screen while the mobile shell's tab index is 4.
        String backLabel = (activity.current != null && activity.current.home && MobileShell.activeTab == 4)
                ? "设置" : "返回";

        // When the current screen already is the drive page it is re-rendered in place, so
        // repeated calls do not stack duplicate screens on the back stack.
        if (activity.current != null && "mobile-netdisk-page".equals(activity.current.focus)) {
            renderMobileCloudDrivePage(activity, backLabel);
            return;
        }
        // The focus string doubles as the marker checked above to recognise this screen later.
        MainActivity.Screen screen = new MainActivity.Screen(() -> renderMobileCloudDrivePage(activity, backLabel));
        screen.focus = "mobile-netdisk-page";
        activity.open(screen, true);
    }

    /**
     * Builds a TV dialog listing the account actions plus an optional CatPawSettings entry, places
     * it beside the anchor, animates it in and focuses the first action.
     */
    private static void showTvDialog(MainActivity activity, View anchor) {
        final Dialog dialog = new Dialog(activity);
        // The dialog is kept on the activity while open; the dismiss listener below clears it
        // again.
        activity.accountDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The decor view is tagged once before content is set and again after show, so the tag is
        // present on the window in use either way.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setTag("app-dialog");
        }
        LinearLayout panel = activity.vertical();
        panel.setTag("account-panel");
        panel.setPadding(activity.dp(24), activity.dp(22), activity.dp(24), activity.dp(18));
        panel.setBackground(activity.bg(0xF5222227, 28));
        panel.addView(activity.text("网盘与账号", 24, 0xFFF5F5F7));
        activity.gap(panel, 8);
        panel.addView(activity.text("登录与账号状态由你导入的配置提供。", 13, 0xFFA1A1AA));
        activity.gap(panel, 16);

        // labels and tags are parallel arrays; index i pairs a caption with the action code passed
        // to SettingsScreen.accountAction.
        String[] labels = {"网盘登录与启用", "登录凭据配置", "网盘优先顺序", "网盘搜索顺序"};
        String[] tags = {"LoginShow", "pushCkShow", "panSortShow", "panSourceSortShow"};
        for (int i = 0; i < labels.length; i++) {
            final String tag = tags[i];
            // tag is copied to a final local so each lambda captures its own code; the dialog is
            // dismissed before the action runs.
            Button button = activity.button(labels[i], "account-action:" + tag, () -> {
                dialog.dismiss();
                PluginDialogStyler.watch(activity);
                new SettingsScreen(activity).accountAction(tag);
            });
            // Focus styling replaces the static background while focused and restores it on blur,
            // scaling the button to 1.015.
            button.setOnFocusChangeListener((v, focused) -> FocusMotion.style(activity, button,
                    focused, 0x18FFFFFF, 0xFFF5F5F7, 20, 0xFFF5F5F7, 0xFF101013, false, 1.015f));
            button.setBackground(activity.bg(0x18FFFFFF, 20));
            button.setMinHeight(activity.dp(46));
            button.setTextSize(15);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(48));
            params.bottomMargin = activity.dp(6);
            panel.addView(button, params);
        }
        // Checked again here rather than reusing a value, so the entry reflects availability at
        // the moment the dialog is built.
        if (CatPawSettings.available(activity)) {
            Button cat = activity.button("CatPaw 本机配置", "account-action:catpaw", () -> {
                dialog.dismiss();
                CatPawSettings.choose(activity);
            });
            cat.setBackground(activity.bg(0x18FFFFFF, 20));
            cat.setMinHeight(activity.dp(46));
            cat.setTextSize(15);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, activity.dp(48));
            lp.bottomMargin = activity.dp(6);
            panel.addView(cat, lp);
        }
        activity.gap(panel, 6);
        panel.addView(activity.navButton("完成", "account-close", dialog::dismiss),
                new LinearLayout.LayoutParams(-1, activity.dp(42)));
        dialog.setContentView(panel);
        // Returning focus to the anchor only while it is still attached avoids requesting focus on
        // a view that has left the hierarchy.
        dialog.setOnDismissListener(d -> {
            activity.accountDialog = null;
            if (anchor != null && anchor.isAttachedToWindow()) anchor.requestFocus();
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.getDecorView().setTag("app-dialog");
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is 410dp or the window width less 48dp, whichever is smaller; on a 400dp-wide
            // window that gives 352dp.
            int panelWidth = Math.min(activity.dp(410), activity.windowWidth() - activity.dp(48));
            window.setLayout(panelWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attrs = window.getAttributes();
            // With TOP|RIGHT gravity, attrs.x is measured from the right edge and attrs.y from the
            // top, which the repositioning below relies on.
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
            int[] loc = new int[]{0, 0};
            if (anchor != null) anchor.getLocationInWindow(loc);
            attrs.x = activity.dp(38);
            // This is a first placement; the posted block below moves the window again once the
            // panel has a measured size.
            attrs.y = anchor == null ? activity.dp(80) : loc[1] + anchor.getHeight() + activity.dp(8);
            attrs.dimAmount = 0.5f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(attrs);
        }

        // Posting defers the math until after layout, when panel.getWidth and getHeight report the
        // real size.
        panel.post(() -> {
            // Precise placement applies only when the anchor is inside the home dock; otherwise
            // the window keeps its default offsets.
            boolean hasAnchor = activity.homeDock != null && anchor != null && activity.homeDock.contains(anchor);
            // In top mode the dock runs horizontally, so the panel drops below the anchor;
            // otherwise it sits to the anchor's left.
            boolean horizontal = hasAnchor && activity.homeDock.topMode;
            float pivotY = 0;
            if (hasAnchor && window != null) {
                int[] loc = new int[]{0, 0};
                anchor.getLocationInWindow(loc);
                int screenHeight = activity.windowHeight();
                WindowManager.LayoutParams attrs = window.getAttributes();
                // Example in pixels: window 1920, panel 410, anchor centred at 1000 gives x = 795,
                // inside [24, 1486]; attrs.x = 1920 - 795 - 410 = 715 from the right edge, and the
                // pivot sits at the anchor's centre.
                if (horizontal) {
                    int x = Math.max(activity.dp(24), Math.min(activity.windowWidth() - panel.getWidth() - activity.dp(24), loc[0] + anchor.getWidth() / 2 - panel.getWidth() / 2));
                    attrs.x = activity.windowWidth() - x - panel.getWidth();
                    attrs.y = Math.max(activity.dp(24), Math.min(screenHeight - panel.getHeight() - activity.dp(24), loc[1] + anchor.getHeight() + activity.dp(14)));
                    panel.setPivotX(loc[0] + anchor.getWidth() / 2 - x);
                } else {
                    // The panel's right edge lands 12dp left of the anchor's left edge, and y is
                    // clamped so the panel centres on the anchor without leaving a 24dp margin.
                    attrs.x = activity.windowWidth() - loc[0] + activity.dp(12);
                    attrs.y = Math.max(activity.dp(24), Math.min(screenHeight - panel.getHeight() - activity.dp(24), loc[1] + anchor.getHeight() / 2 - panel.getHeight() / 2));
                }
                window.setAttributes(attrs);
                // The vertical pivot is the anchor's centre relative to the panel top, so the
                // scale-in grows out of the anchor.
                if (!horizontal) pivotY = loc[1] + anchor.getHeight() / 2 - attrs.y;
            }
            // Without an anchor the pivot sits 70dp in from the right edge, otherwise at the right
            // edge next to the dock.
            if (!horizontal) panel.setPivotX(hasAnchor ? panel.getWidth() : panel.getWidth() - activity.dp(70));
            panel.setPivotY(pivotY);
            // When reduced motion is set, the panel appears at full size and opacity with no
            // animation.
            if (!activity.reduced) {
                panel.setScaleX(0.88f);
                panel.setScaleY(0.70f);
                panel.setAlpha(0f);
                panel.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
                        .setDuration(200)
                        .setInterpolator(new android.view.animation.DecelerateInterpolator())
                        .start();
            }
            // The lookup uses the same "account-action:" + code string passed to activity.button
            // for the first entry.
            View first = panel.findViewWithTag("account-action:LoginShow");
            if (first != null) first.requestFocus();
        });
    }

    /**
     * Runs one SettingsScreen account action after syncing plugin activities and arming the dialog
     * styler; any Throwable is logged and shown as a notice instead of propagating.
     */
    private static void runSafeAccountAction(MainActivity activity, String code) {
        try {
            CspEngine.syncAllPluginActivities(activity);
            PluginDialogStyler.watch(activity);
            new SettingsScreen(activity).accountAction(code);
        } catch (Throwable t) {
            AppLog.w("AccountPanel", "accountAction failed: " + code, t);
            activity.notice(activity.message(t));
        }
    }

    /**
     * Picks the login action for one drive from the config site's type: panconfig sites get the
     * drive's panConfigCode, wexconfig sites its wexConfigCode, and anything else opens the
     * generic "LoginShow" account action.
     */
    private static void dispatchDriveLoginAction(MainActivity activity, Cms.Site cfg, DriveSpec drive) {
        try {
            CspEngine.syncAllPluginActivities(activity);
            PluginDialogStyler.watch(activity);
            if (cfg != null) {
                String api = cfg.api == null ? "" : cfg.api.toLowerCase(Locale.ROOT);
                String key = cfg.key == null ? "" : cfg.key.toLowerCase(Locale.ROOT);
                // panconfig is tested first, so a site matching both markers uses the pan code.
                if (api.contains("panconfig") || key.contains("panconfig")) {
                    // Example: the last DRIVES entry carries "LoginShow" as its pan code, so on a
                    // panconfig site it skips sourceAction and reaches the generic panel below.
                    if (!"LoginShow".equals(drive.panConfigCode)) {
                        activity.sourceAction(cfg, drive.panConfigCode);
                        return;
                    }
                } else if (api.contains("wexconfig") || api.contains("wexokconfig")
                        || key.contains("wexconfig") || key.contains("wexokconfig")) {
                    activity.sourceAction(cfg, drive.wexConfigCode);
                    return;
                }
            }
            // Reached with a null cfg, a non-matching site, or a pan code of "LoginShow".
            new SettingsScreen(activity).accountAction("LoginShow");
        } catch (Throwable t) {
            AppLog.w("AccountPanel", "dispatchDriveLoginAction failed: " + drive.key, t);
            activity.notice(activity.message(t));
        }
    }

    /**
     * Static hook shared between recordObservedSpiderRow and the mobile page; set when the page
     * renders and cleared when it detaches, so it is null whenever no page is shown.
     */
    private static Runnable activePageRefresh = null;

    /**
     * Builds the full-screen drive page and makes it the activity's content. Tiles are rebuilt on
     * window focus and through activePageRefresh, reading fresh preference state each time.
     */
    private static void renderMobileCloudDrivePage(MainActivity activity, String backLabel) {
        activity.applyMobileSystemBars(false);
        final Cms.Site config = findConfigCenterSite(activity);
        final boolean catPawReady = CatPawSettings.available(activity);

        // 网盘卡片容器，登录状态变化时可重新渲染
        final LinearLayout drivesHolder = activity.vertical();

        // The anonymous FrameLayout ties refresh to the page's lifecycle: focus regained, for
        // example after a login activity closes, rebuilds the tiles, and detaching drops the
        // static callback.
        FrameLayout page = new FrameLayout(activity) {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                // 窗口重新获得焦点时刷新登录状态
                if (hasFocus) populateDriveCards(activity, drivesHolder, config);
            }
            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                activePageRefresh = null;
            }
        };
        page.setTag("netdisk-account-sheet");
        page.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xFF121217, 0xFF050507, 0xFF000000 }));
        // The page replaces the whole content view; activity.root is updated to match.
        activity.root = page;
        activity.setContentView(page);
        // The attachment check guards against a refresh that was posted before the page left the
        // window.
        activePageRefresh = () -> {
            if (drivesHolder.isAttachedToWindow()) populateDriveCards(activity, drivesHolder, config);
        };

        LinearLayout content = activity.vertical();
        page.addView(content, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = activity.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The header clears the status bar but keeps at least 28dp at the top even when the
        // reported inset is smaller.
        int topInset = Math.max(activity.dp(28), activity.statusBarHeight());
        header.setPadding(activity.dp(20), topInset + activity.dp(10), activity.dp(20), activity.dp(12));

        TextView back = activity.text("‹", 22, 0xFFFFFFFF);
        back.setTag("netdisk-back");
        back.setGravity(Gravity.CENTER);
        back.setPadding(0, 0, activity.dp(1), activity.dp(2));
        GradientDrawable backBg = new GradientDrawable();
        backBg.setShape(GradientDrawable.OVAL);
        backBg.setColor(0x24FFFFFF);
        backBg.setStroke(Math.max(1, activity.dp(0.9f)), 0x34FFFFFF);
        back.setBackground(backBg);
        // The back circle and caption both call onBackPressed, so either returns from the page.
        bindPressScale(back);
        back.setOnClickListener(v -> activity.onBackPressed());
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(
                activity.dp(38), activity.dp(38));
        backLp.rightMargin = activity.dp(12);
        header.addView(back, backLp);

        LinearLayout titles = activity.vertical();
        TextView prev = activity.text(backLabel, 11.5f, 0x99EBEBF5);
        prev.setOnClickListener(v -> activity.onBackPressed());
        titles.addView(prev);
        TextView title = activity.text("我的云盘", 24, 0xFFF5F5F7);
        title.setTypeface(null, Typeface.BOLD);
        titles.addView(title);
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(header, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        // The activity is given this scroll view as its current scroller.
        activity.scroll = scroll;
        LinearLayout scrollContent = activity.vertical();
        scrollContent.setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(40));
        scroll.addView(scrollContent, new FrameLayout.LayoutParams(-1, -2));
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // The priority banner and drive tiles need a config-center site; with only CatPawSettings
        // available, the page shows just the secondary card.
        if (config != null) {
            scrollContent.addView(buildPriorityOrderBanner(activity));
            activity.gap(scrollContent, 14);
        }
        if (config != null) {
            // 初始填充
            populateDriveCards(activity, drivesHolder, config);
            scrollContent.addView(drivesHolder, new LinearLayout.LayoutParams(-1, -2));
            activity.gap(scrollContent, 8);
        }
        // Always added; with no config it still lists the CatPawSettings row, since show only
        // opens this page when one of the two exists.
        scrollContent.addView(buildSecondarySettingsCard(activity, config, catPawReady));

        // The content slides in from 22dp right and fades from 0.4 unless reduced motion is on.
        if (!activity.reduced) {
            content.setTranslationX(activity.dp(22));
            content.setAlpha(0.4f);
            content.animate().translationX(0).alpha(1f)
                    .setDuration(175).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
        }
    }

    /**
     * Builds the banner that shows the fixed drive order and a capsule button opening the
     * "panSortShow" action.
     */
    private static View buildPriorityOrderBanner(MainActivity activity) {
        LinearLayout card = activity.vertical();
        card.setPadding(activity.dp(15), activity.dp(12), activity.dp(15), activity.dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(activity.dp(18));
        bg.setColor(0xB826262E);
        bg.setStroke(Math.max(1, activity.dp(0.7f)), 0x24FFFFFF);
        card.setBackground(bg);

        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER_VERTICAL);

        // 图标容器
        FrameLayout iconCircle = new FrameLayout(activity);
        GradientDrawable circ = new GradientDrawable();
        circ.setShape(GradientDrawable.OVAL);
        circ.setColor(0xFF0A84FF);
        iconCircle.setBackground(circ);
        iconCircle.addView(new VectorGlyphView(activity, ICON_ARROWS_UD, 0xFFFFFFFF),
                new FrameLayout.LayoutParams(activity.dp(12), activity.dp(12), Gravity.CENTER));
        LinearLayout.LayoutParams circLp = new LinearLayout.LayoutParams(
                activity.dp(20), activity.dp(20));
        circLp.rightMargin = activity.dp(8);
        row.addView(iconCircle, circLp);

        // The order text is fixed and is not read from DRIVES or any setting.
        TextView primary = activity.text("盘序优先：夸父 > 优汐 > 嘟嘟 > 阿狸",
                13.5f, 0xFFFFFFFF);
        primary.setTypeface(null, Typeface.BOLD);
        primary.setSingleLine(true);
        primary.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(primary, new LinearLayout.LayoutParams(0, -2, 1));

        // The banner button is compact and outlined (filled false, compact true) so it fits the
        // 30dp-high slot.
        View gb = buildIosCapsuleButton(activity, ICON_REFRESH, "切换盘序", false, true,
                () -> runSafeAccountAction(activity, "panSortShow"));
        LinearLayout.LayoutParams gbLp = new LinearLayout.LayoutParams(
                -2, activity.dp(30));
        gbLp.leftMargin = activity.dp(8);
        row.addView(gb, gbLp);
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));

        TextView sub = activity.text("与电视端「🗂我的云盘┃配置」保持一致，" +
                "支持优汐智1 / 夸父智1 / 嘟嘟无限2 / 阿狸原画", 11.5f, 0x99EBEBF5);
        sub.setLineSpacing(activity.dp(2), 1.0f);
        sub.setPadding(0, activity.dp(6), 0, 0);
        card.addView(sub, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    /**
     * Clearing first makes repeated calls replace the tiles instead of appending a second set;
     * each tile reads its drive state again on every call.
     */
    private static void populateDriveCards(MainActivity activity, LinearLayout target, Cms.Site config) {
        target.removeAllViews();
        for (int i = 0; i < DRIVES.length; i++) {
            DriveSpec drive = DRIVES[i];
            View tile = buildIosDriveTile(activity, config, drive);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = activity.dp(10);
            target.addView(tile, lp);
        }
    }

    /**
     * Builds one drive tile: header with glyph, names, route subtitle and status pill, then a row
     * of two actions. Login state sets the green accents and the primary button's text and fill.
     */
    private static View buildIosDriveTile(MainActivity activity, Cms.Site config, DriveSpec drive) {
        boolean logged = isDriveLoggedIn(activity, drive.key);
        boolean enabled = isDriveEnabled(activity, drive.key);

        LinearLayout card = activity.vertical();
        card.setTag("netdisk-tile-" + drive.key);
        card.setPadding(activity.dp(14), activity.dp(13), activity.dp(14), activity.dp(12));
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xB82E2E36, 0xB81E1E24 });
        bg.setCornerRadius(activity.dp(18));
        // A logged-in tile gets a green border; otherwise a faint white one.
        bg.setStroke(Math.max(1, activity.dp(0.8f)),
                logged ? 0x7A30D158 : 0x24FFFFFF);
        card.setBackground(bg);

        // 顶部：图标 + 文字 + 状态 pill
        LinearLayout top = activity.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconCircle = new FrameLayout(activity);
        GradientDrawable circ = new GradientDrawable();
        circ.setShape(GradientDrawable.RECTANGLE);
        circ.setCornerRadius(activity.dp(11));
        circ.setColor(logged ? 0x2E30D158 : 0x2E0A84FF);
        iconCircle.setBackground(circ);
        iconCircle.addView(new VectorGlyphView(activity, logged ? ICON_CLOUD : ICON_QR,
                logged ? 0xFF30D158 : 0xFF5AC8FA),
                new FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.CENTER));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40));
        iconLp.rightMargin = activity.dp(12);
        top.addView(iconCircle, iconLp);

        LinearLayout textCol = activity.vertical();
        LinearLayout nameRow = activity.row();
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = activity.text(drive.tvAlias, 15, 0xFFFFFFFF);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        nameRow.addView(name);
        TextView prov = activity.text(drive.providerName, 12, 0x99EBEBF5);
        prov.setSingleLine(true);
        prov.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams provLp = new LinearLayout.LayoutParams(-2, -2);
        provLp.leftMargin = activity.dp(6);
        nameRow.addView(prov, provLp);
        textCol.addView(nameRow);
        TextView line = activity.text(drive.lineSubtitle, 12, 0xB3EBEBF5);
        line.setSingleLine(true);
        line.setEllipsize(android.text.TextUtils.TruncateAt.END);
        line.setPadding(0, activity.dp(3), 0, 0);
        textCol.addView(line);
        top.addView(textCol, new LinearLayout.LayoutParams(0, -2, 1));

        // Three states: not logged in, logged in, or logged in and enabled; the enabled flag is
        // ignored while not logged in.
        TextView pill = activity.text(
                logged ? (enabled ? "已登录 · 启用" : "已登录") : "未登录",
                11, logged ? 0xFF30D158 : 0x99EBEBF5);
        pill.setTypeface(null, Typeface.BOLD);
        pill.setSingleLine(true);
        pill.setPadding(activity.dp(9), activity.dp(3.5f), activity.dp(9), activity.dp(3.5f));
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setShape(GradientDrawable.RECTANGLE);
        pillBg.setCornerRadius(activity.dp(999));
        pillBg.setColor(logged ? 0x3330D158 : 0xA63A3A42);
        pillBg.setStroke(Math.max(1, activity.dp(0.6f)),
                logged ? 0x7330D158 : 0x24FFFFFF);
        pill.setBackground(pillBg);
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(-2, -2);
        pillLp.leftMargin = activity.dp(8);
        top.addView(pill, pillLp);
        card.addView(top, new LinearLayout.LayoutParams(-1, -2));

        // 分隔线
        View divider = new View(activity);
        divider.setBackgroundColor(0x1AFFFFFF);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(-1, 1);
        divLp.topMargin = activity.dp(10);
        divLp.bottomMargin = activity.dp(10);
        card.addView(divider, divLp);

        LinearLayout actionRow = activity.row();
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        // 主按钮：扫码登录 / 账号与启用开关
        View primary = buildIosCapsuleButton(activity, ICON_QR,
                logged ? "账号与启用开关" : "扫码登录",
                !logged, false,
                () -> dispatchDriveLoginAction(activity, config, drive));
        // Both action buttons share the row equally by weight 1; the primary keeps an 8dp gap to
        // its right.
        LinearLayout.LayoutParams priLp = new LinearLayout.LayoutParams(0, activity.dp(34), 1f);
        priLp.rightMargin = activity.dp(8);
        actionRow.addView(primary, priLp);

        // The credentials button opens the same "pushCkShow" action whichever drive the tile
        // shows.
        View secondary = buildIosCapsuleButton(activity, ICON_PENCIL, "配置 Token / Cookie",
                false, false,
                () -> runSafeAccountAction(activity, "pushCkShow"));
        actionRow.addView(secondary, new LinearLayout.LayoutParams(0, activity.dp(34), 1f));
        card.addView(actionRow, new LinearLayout.LayoutParams(-1, -2));

        return card;
    }

    /**
     * Builds a rounded capsule with glyph and label; filled draws a light solid button with dark
     * text, otherwise a translucent outlined one, and compact shrinks padding, glyph and text.
     */
    private static View buildIosCapsuleButton(MainActivity activity, int icon, String label,
                                              boolean filled, boolean compact,
                                              Runnable action) {
        LinearLayout btn = activity.row();
        btn.setGravity(Gravity.CENTER);
        int horizPad = compact ? activity.dp(10) : activity.dp(12);
        int vertPad = compact ? activity.dp(4) : activity.dp(6);
        btn.setPadding(horizPad, vertPad, horizPad, vertPad);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(activity.dp(999));
        int textColor;
        if (filled) {
            bg.setColor(0xFFF5F5F7);
            textColor = 0xFF111114;
        } else {
            bg.setColor(0x8C3A3A42);
            bg.setStroke(Math.max(1, activity.dp(0.7f)), 0x26FFFFFF);
            textColor = 0xFFF5F5F7;
        }
        btn.setBackground(bg);

        // The glyph is drawn in the text colour so icon and label always match in either style.
        VectorGlyphView iconView = new VectorGlyphView(activity, icon, textColor);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                activity.dp(compact ? 12 : 14), activity.dp(compact ? 12 : 14));
        iconLp.rightMargin = activity.dp(5);
        btn.addView(iconView, iconLp);
        TextView text = activity.text(label, compact ? 11.5f : 12.5f, textColor);
        text.setTypeface(null, Typeface.BOLD);
        text.setSingleLine(true);
        text.setEllipsize(android.text.TextUtils.TruncateAt.END);
        btn.addView(text);
        bindPressScale(btn);
        btn.setOnClickListener(v -> action.run());
        return btn;
    }

    /**
     * Builds the grouped list of further settings: sort order and the full authorisation panel
     * when a config site exists, and a CatPawSettings row when it is available.
     */
    private static View buildSecondarySettingsCard(MainActivity activity, Cms.Site config, boolean catPawReady) {
        LinearLayout card = activity.vertical();
        TextView eyebrow = activity.text("更多网盘与检索设置", 12.5f, 0x99EBEBF5);
        eyebrow.setTypeface(null, Typeface.BOLD);
        eyebrow.setPadding(activity.dp(6), activity.dp(2), activity.dp(6), activity.dp(8));
        card.addView(eyebrow);
        LinearLayout inner = activity.vertical();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(activity.dp(18));
        bg.setColor(0xB826262E);
        bg.setStroke(Math.max(1, activity.dp(0.7f)), 0x24FFFFFF);
        inner.setBackground(bg);

        // any records whether rows already exist, so a divider is placed only between rows, never
        // above the first.
        boolean any = false;
        if (config != null) {
            inner.addView(buildGroupedRow(activity, ICON_SORT, 0xFFBF5AF2,
                            "网盘搜索结果排序",
                            "自定义多网盘聚合检索时的画质与网盘展示先后",
                            () -> runSafeAccountAction(activity, "panSourceSortShow")));
            inner.addView(buildGroupedDivider(activity));
            inner.addView(buildGroupedRow(activity, ICON_CLOUD, 0xFF0A84FF,
                            "全部云盘授权开关面板",
                            "打开扩展原生配置面板（支持 115 / 天翼 / 移动 / 123 等扩展盘）",
                            () -> runSafeAccountAction(activity, "LoginShow")));
            any = true;
        }
        if (catPawReady) {
            if (any) inner.addView(buildGroupedDivider(activity));
            inner.addView(buildGroupedRow(activity, ICON_CATPAW, 0xFF5AC8FA,
                            "CatPaw 本机服务配置",
                            "打开内嵌 CatPaw 控制台配置代理与云盘账号",
                            () -> CatPawSettings.choose(activity)));
        }
        // With no config and no CatPawSettings the inner card is added empty; show prevents this
        // page from opening in that case.
        card.addView(inner, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    private static View buildGroupedDivider(MainActivity activity) {
        FrameLayout row = new FrameLayout(activity);
        // The 58dp left inset equals the row's 14dp padding plus the 32dp icon and its 12dp
        // margin, so the divider starts under the text column.
        row.setPadding(activity.dp(58), 0, activity.dp(14), 0);
        View line = new View(activity);
        line.setBackgroundColor(0x1AFFFFFF);
        row.addView(line, new FrameLayout.LayoutParams(-1, 1));
        return row;
    }

    /**
     * Builds one tappable settings row: tinted icon tile, title with one-line description, and a
     * chevron.
     */
    private static View buildGroupedRow(MainActivity activity, int icon, int color,
                                        String title, String desc, Runnable action) {
        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        FrameLayout iconWrap = new FrameLayout(activity);
        GradientDrawable circ = new GradientDrawable();
        circ.setShape(GradientDrawable.RECTANGLE);
        circ.setCornerRadius(activity.dp(9));
        // Keeps the icon colour's RGB and replaces its alpha with 0x2E: 0xFFBF5AF2 becomes
        // 0x2EBF5AF2, a faint tint of the same hue.
        circ.setColor((0x2E000000 | (color & 0xFFFFFF)));
        iconWrap.setBackground(circ);
        iconWrap.addView(new VectorGlyphView(activity, icon, color),
                new FrameLayout.LayoutParams(activity.dp(17), activity.dp(17), Gravity.CENTER));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                activity.dp(32), activity.dp(32));
        iconLp.rightMargin = activity.dp(12);
        row.addView(iconWrap, iconLp);

        LinearLayout col = activity.vertical();
        TextView t = activity.text(title, 14.5f, 0xFFF5F5F7);
        t.setTypeface(null, Typeface.BOLD);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        col.addView(t);
        TextView s = activity.text(desc, 11.5f, 0x99EBEBF5);
        s.setSingleLine(true);
        s.setEllipsize(android.text.TextUtils.TruncateAt.END);
        s.setPadding(0, activity.dp(2), 0, 0);
        col.addView(s);
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));

        TextView chev = activity.text("›", 18, 0x66EBEBF5);
        chev.setPadding(activity.dp(8), 0, 0, activity.dp(1));
        row.addView(chev);
        bindPressScale(row);
        // The touch listener from bindPressScale lets events through, so this click listener still
        // fires.
        row.setOnClickListener(v -> action.run());
        return row;
    }

    /**
     * Adds a press-down scale to a view: it shrinks to 97% in 90ms on touch and returns to full
     * size in 130ms on release or cancel.
     */
    private static void bindPressScale(View view) {
        // Removing the state list animator drops any default press animation so only this scale
        // effect runs.
        view.setStateListAnimator(null);
        view.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.97f).scaleY(0.97f)
                            .setDuration(90).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(130).start();
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's normal click and press
            // handling still happens.
            return false;
        });
    }

    /**
     * Draws small line icons with a stroke paint; every coordinate is a fraction of the view's
     * size, so a glyph scales to whatever layout size it gets.
     */
    private static final class VectorGlyphView extends View {
        /**
         * Selects the branch in onDraw; any value without its own case gets the concentric-circle
         * glyph.
         */
        private final int kind;
        /**
         * Paint, path and rect are allocated once and reused so onDraw allocates nothing per
         * frame.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF rect = new RectF();

        VectorGlyphView(MainActivity activity, int kind, int color) {
            super(activity);
            this.kind = kind;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width is at least 1.8px, so glyphs stay visible on low-density screens where
            // 1.6dp is thinner.
            paint.setStrokeWidth(Math.max(1.8f, activity.dp(1.6f)));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // A view not yet laid out (zero width or height) draws nothing.
            if (w <= 0 || h <= 0) return;
            // The path is reset on every draw because only the pencil branch adds to it and
            // leftover segments would otherwise build up.
            path.reset();
            switch (kind) {
                case ICON_QR: {
                    // Example at 14px: band = 3.92, so the three corner squares are about 3.9px
                    // wide and inset 1.96px from the edges, with three strokes in the lower-right
                    // quadrant.
                    float band = w * 0.28f;
                    rect.set(w * 0.14f, h * 0.14f, w * 0.14f + band, h * 0.14f + band);
                    canvas.drawRoundRect(rect, w * 0.06f, w * 0.06f, paint);
                    rect.set(w * 0.86f - band, h * 0.14f, w * 0.86f, h * 0.14f + band);
                    canvas.drawRoundRect(rect, w * 0.06f, w * 0.06f, paint);
                    rect.set(w * 0.14f, h * 0.86f - band, w * 0.14f + band, h * 0.86f);
                    canvas.drawRoundRect(rect, w * 0.06f, w * 0.06f, paint);
                    canvas.drawLine(w * 0.58f, h * 0.58f, w * 0.84f, h * 0.58f, paint);
                    canvas.drawLine(w * 0.58f, h * 0.72f, w * 0.58f, h * 0.86f, paint);
                    canvas.drawLine(w * 0.74f, h * 0.72f, w * 0.86f, h * 0.86f, paint);
                    break;
                }
                case ICON_CLOUD: {
                    rect.set(w * 0.14f, h * 0.36f, w * 0.86f, h * 0.78f);
                    canvas.drawRoundRect(rect, w * 0.22f, w * 0.22f, paint);
                    rect.set(w * 0.28f, h * 0.20f, w * 0.68f, h * 0.58f);
                    // The arc starts at 195 degrees and sweeps 160, drawing the cloud's top bump
                    // above the rounded body.
                    canvas.drawArc(rect, 195f, 160f, false, paint);
                    break;
                }
                case ICON_ARROWS_UD: {
                    // 上下箭头（↑↓）
                    float cx = w * 0.34f;
                    canvas.drawLine(cx, h * 0.22f, cx, h * 0.78f, paint);
                    canvas.drawLine(w * 0.20f, h * 0.38f, cx, h * 0.22f, paint);
                    canvas.drawLine(w * 0.48f, h * 0.38f, cx, h * 0.22f, paint);
                    float cx2 = w * 0.66f;
                    canvas.drawLine(cx2, h * 0.22f, cx2, h * 0.78f, paint);
                    canvas.drawLine(w * 0.52f, h * 0.62f, cx2, h * 0.78f, paint);
                    canvas.drawLine(w * 0.80f, h * 0.62f, cx2, h * 0.78f, paint);
                    break;
                }
                case ICON_REFRESH: {
                    rect.set(w * 0.18f, h * 0.18f, w * 0.82f, h * 0.82f);
                    // A 285-degree sweep from -40 degrees leaves a 75-degree gap near the top
                    // right, where the two arrowhead strokes meet at one point.
                    canvas.drawArc(rect, -40f, 285f, false, paint);
                    canvas.drawLine(w * 0.62f, h * 0.16f, w * 0.82f, h * 0.24f, paint);
                    canvas.drawLine(w * 0.76f, h * 0.42f, w * 0.82f, h * 0.24f, paint);
                    break;
                }
                // A closed five-point outline forms a slanted pencil with its tip at the lower
                // left.
                case ICON_PENCIL: {
                    path.moveTo(w * 0.20f, h * 0.80f);
                    path.lineTo(w * 0.26f, h * 0.60f);
                    path.lineTo(w * 0.68f, h * 0.18f);
                    path.lineTo(w * 0.82f, h * 0.32f);
                    path.lineTo(w * 0.40f, h * 0.74f);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                }
                // Three left-aligned lines of falling length, 68%, 48% and 28% of the width.
                case ICON_SORT: {
                    canvas.drawLine(w * 0.16f, h * 0.26f, w * 0.84f, h * 0.26f, paint);
                    canvas.drawLine(w * 0.16f, h * 0.52f, w * 0.64f, h * 0.52f, paint);
                    canvas.drawLine(w * 0.16f, h * 0.78f, w * 0.44f, h * 0.78f, paint);
                    break;
                }
                // Used for ICON_CATPAW and any unknown kind: an outer ring at 34% of the width and
                // an inner ring at 10%.
                default: {
                    canvas.drawCircle(w * 0.5f, h * 0.5f, w * 0.34f, paint);
                    canvas.drawCircle(w * 0.5f, h * 0.5f, w * 0.10f, paint);
                    break;
                }
            }
        }
    }
}
