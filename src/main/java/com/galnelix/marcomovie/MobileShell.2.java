package com.galnelix.marcomovie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MobileShell {
    static int activeTab = 0;
    static String cachedCategorySiteKey = "";
    static String selectedCategoryId = "";
    static List<Cms.Category> currentCategories = new ArrayList<>();
    static String filterSchema = "{}";
    static final Map<String, String> selectedFilters = new LinkedHashMap<>();
    static int cachedCatScrollX = 0;

    private AmbientCanvasView ambientCanvas;
    private FrameLayout contentContainer;
    private Cms.Site currentSite;
    private LinearLayout floatingDock;
    private int retainedEpoch;
    private int retainedHeight;
    private FrameLayout retainedRoot;
    private int retainedWidth;
    private boolean renderedPortrait = true;
    private final MainActivity activity;

    /** Top scrim that keeps the status bar readable over the content. */
    private static final class TopEdgeFadeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TopEdgeFadeView(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            int width = getWidth(); int height = getHeight(); if (width <= 0 || height <= 0) return;
            paint.setShader(new LinearGradient(0f, 0f, 0f, height,
                    new int[]{0xD80D1C16, 0x780D1C16, 0x000D1C16},
                    new float[]{0f, 0.58f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
        }
    }

    private static final class BottomEdgeFadeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BottomEdgeFadeView(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            int width = getWidth(); int height = getHeight(); if (width <= 0 || height <= 0) return;
            paint.setShader(new LinearGradient(0f, 0f, 0f, height,
                    new int[]{0x00060A08, 0x90060A08, 0xE6060A08},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
        }
    }

    static byte[] fetchZipBytes(String url) throws Exception {
        if (!Cms.isHttp(url)) throw new IOException("只支持 HTTP(S) 地址");
        URL target = new URL(Cms.normalizeHttp(url));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", "okhttp/3.15");
        headers.put("Accept", "*/*");
        Map<String, Cms.RedirectCookie> forwardedCookies = new LinkedHashMap<>();
        // Redirects are followed by hand, at most 5 hops, so every hop is checked for scheme and
        // embedded credentials and carries the inherited headers and cookies. A sixth redirect
        // ends the loop and throws.
        for (int hop = 0; hop < 5; hop++) {
            // Checked before each hop so a cancelled worker stops between redirects instead of
            // opening another connection.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            HttpURLConnection connection = ProxyAddress.openHttpConnection(target);
            // Automatic following must stay off, or the checks and cookie forwarding below would
            // be skipped for the intermediate hops.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(25000);
            for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
            try {
                int code = connection.getResponseCode();
                // The exact-case lookup can miss when the header name arrives in another case, so
                // the loop below retries without regard to case.
                List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
                if (setCookies == null) for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                    if ("set-cookie".equalsIgnoreCase(header.getKey())) { setCookies = header.getValue(); break; }
                // Cookies are keyed by domain, host-only flag, path and name. A later hop that
                // sets the same cookie replaces the earlier one rather than adding a duplicate.
                for (Cms.RedirectCookie cookie : Cms.parseSetCookies(setCookies, target))
                    forwardedCookies.put(cookie.domain + "|" + cookie.hostOnly + "|" + cookie.path + "|" + cookie.name, cookie);
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) throw new IOException("重定向缺少地址");
                    URL next = new URL(target, location.trim());
                    if (!Cms.isHttp(next.toString())) throw new IOException("不支持此重定向协议: " + next.getProtocol());
                    // A redirect target with user info is refused so a source cannot slip login
                    // credentials into the next request.
                    if (next.getUserInfo() != null) throw new IOException("来源重定向不能注入登录凭据");
                    headers = Cms.inheritedHeaders(target.toString(), next.toString(), headers);
                    // The cookies from all hops so far are merged into the headers for the next
                    // target before the loop reopens the connection.
                    Cms.mergeRedirectCookies(headers, forwardedCookies.values(), next); target = next;
                } else if (code >= 200 && code < 300) {
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192]; int count;
                        while ((count = input.read(buffer)) != -1) {
                            // The limit is checked before writing, so the buffer never grows past
                            // 28 * 1024 * 1024 = 29,360,128 bytes. One byte over fails the whole
                            // download.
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

    static void importTextOrUrl(MainActivity activity, String value) {
        String input = value == null ? "" : value.trim();
        // Null and blank input are rejected on the calling thread without touching the worker.
        if (input.isEmpty()) { activity.toast("请输入有效的配置网址或源码内容"); return; }
        activity.toast("正在读取并解析配置…");
        activity.worker.execute(() -> {
            try {
                String loaded = input;
                String origin = activity.configOrigin;
                // Pasted text keeps the activity's current config origin. A URL is fetched and
                // gets its own origin.
                if (Cms.isHttp(input)) {
                    String normalized = Cms.normalizeHttp(input);
                    // A link counts as a package when the path ends in ".zip" or the ".zip" is
                    // followed directly by a query string.
                    if (normalized.toLowerCase(Locale.ROOT).endsWith(".zip")
                            || normalized.toLowerCase(Locale.ROOT).contains(".zip?")) {
                        byte[] package_ = fetchZipBytes(normalized);
                        LocalSourcePackage localPackage = LocalSourcePackage.open(activity.getFilesDir(), package_);
                        // The package is downloaded and opened on the worker, but applied on the
                        // UI thread.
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
                    // Copied because origin is reassigned above and the lambda needs an
                    // effectively final value.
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
                    // Only text that carries playlist markers goes to live import. Anything else
                    // rethrows the original config parse error so that error is what gets
                    // reported.
                    if (payload.startsWith("#EXTM3U") || payload.contains("#genre#")
                            || payload.contains(",http://") || payload.contains(",https://")
                            || payload.contains(",rtmp://") || payload.contains(",rtsp://")) {
                        // Live import receives the original trimmed input, not the fetched text.
                        SourceController.importLiveTextOrUrl(activity, input);
                    } else throw vodFailure;
                }
            } catch (Exception e) {
                activity.ui.post(() -> activity.toast("配置读取失败：" + activity.message(e)));
            }
        });
    }

    void render() {
        // Everything tied to the previous screen is torn down before the old root is replaced.
        activity.clearPlaybackLoading();
        activity.cancelArtwork();
        activity.cancelPageRequests();
        if (activity.current != null) activity.current.home = true;
        if (activity.searchScreen != null) { activity.searchScreen.close(); activity.searchScreen = null; }
        activity.stopWeb();
        activity.stopMagnet();
        activity.releasePlayer();
        // Bumped so work started under the previous screen can tell it is stale.
        activity.generation++;
        activity.applyMobileSystemBars(false);
        // Must run before the header is built, because the header reads currentSite.
        resolveActiveSite();
        activity.root = new FrameLayout(activity);
        activity.root.setBackgroundColor(0xFF070C0A);
        activity.setContentView(activity.root);
        activity.watchRootLayout(activity.root);
        renderedPortrait = activity.isPortrait();
        // A local copy is captured because the field is overwritten on the next render, while this
        // listener must compare against the orientation of its own root.
        boolean renderedPortrait = this.renderedPortrait;
        FrameLayout root = activity.root;
        // Re-render the shell when the window's orientation no longer matches the rendered one.
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int nextWidth = right - left, nextHeight = bottom - top;
            // Zero sizes and listeners left on a replaced root are ignored.
            if (nextWidth <= 0 || nextHeight <= 0 || activity.root != root) return;
            activity.usableWidth = nextWidth; activity.usableHeight = nextHeight;
            if ((nextWidth < nextHeight) != renderedPortrait)
                activity.ui.post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed() || activity.root != root) return;
                    if (activity.current != null && activity.current.home) show(activity);
                });
        });

        ambientCanvas = new AmbientCanvasView(activity);
        activity.root.addView(ambientCanvas, new FrameLayout.LayoutParams(-1, -1));
        float densityProbe = activity.getResources().getDisplayMetrics().density;
        // A rail is used only when the window is at least 640 dp wide and not in portrait.
        boolean wide = activity.windowWidth() / densityProbe >= 640 && !activity.isPortrait();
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
            // The rail is 72 by 296 dp at scale 1.0 and grows or shrinks with the saved nav scale.
            railHolder.addView(floatingDock, new FrameLayout.LayoutParams(activity.dp(72f * scale), activity.dp(296f * scale), Gravity.CENTER_VERTICAL));
            row.addView(railHolder, new LinearLayout.LayoutParams(-2, -1));
        } else {
            contentContainer = new FrameLayout(activity);
            activity.root.addView(contentContainer, new FrameLayout.LayoutParams(-1, -1));
            TopEdgeFadeView topFade = new TopEdgeFadeView(activity);
            topFade.setClickable(false); topFade.setFocusable(false);
            activity.root.addView(topFade, new FrameLayout.LayoutParams(-1, statusBarHeight() + activity.dp(24), Gravity.TOP));

            BottomEdgeFadeView bottomFade = new BottomEdgeFadeView(activity);
            bottomFade.setClickable(false); bottomFade.setFocusable(false);
            activity.root.addView(bottomFade, new FrameLayout.LayoutParams(-1, activity.dp(92f * scale), Gravity.BOTTOM));

            floatingDock = buildNavigationBar(false);
            // The dock is at most 286 dp × scale and otherwise tracks the window minus 32 dp, but
            // never goes below 244 dp. At scale 1.0 a 300 dp window gives 268 dp.
            int width = Math.min(activity.dp(286 * scale),
                    Math.max(activity.dp(244), activity.windowWidth() - activity.dp(32)));
            FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(
                    width, activity.dp(64 * scale), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // The bottom margin includes the navigation bar height so the dock sits above it.
            dockParams.bottomMargin = activity.dp(16) + activity.navigationBarHeight();
            activity.root.addView(floatingDock, dockParams);
        }
        switchTab(activeTab);
        // Records the root, size and engine epoch this render was built for.
        retainedRoot = activity.root; retainedWidth = activity.windowWidth(); retainedHeight = activity.windowHeight();
        retainedEpoch = activity.engineEpoch;
        if (activity.current != null) activity.current.mobileHome = this;
    }

    private void resolveActiveSite() {
        currentSite = null;
        if (activity.config != null && !activity.config.sites.isEmpty()) {
            String selected = activity.prefs.getString("selected_site", "");
            // The saved site is used only if it is still available. Otherwise the first available
            // site is chosen and saved. With none available, the site is null and the key is "".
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
        // The category state is static, so it survives re-renders for the same site and is cleared
        // only when the site key changes.
        if (!siteKey.equals(cachedCategorySiteKey)) {
            cachedCategorySiteKey = siteKey;
            selectedCategoryId = "";
            currentCategories = new ArrayList<>();
            filterSchema = "{}";
            selectedFilters.clear();
            cachedCatScrollX = 0;
        }
    }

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
        // Narrow windows under 360 dp or font scale above 1.2 split the title onto two lines at a
        // smaller size.
        boolean compactTitle = activity.windowWidth() < activity.dp(360)
                || activity.getResources().getConfiguration().fontScale > 1.2f;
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
        // The switcher width is the window minus 250 dp, kept between 48 and 136 dp. For example,
        // a 320 dp window allows 70 dp.
        switcherButton.setMaxWidth(Math.max(activity.dp(48),
                Math.min(activity.dp(136), activity.windowWidth() - activity.dp(250))));
        switcherButton.setGravity(Gravity.CENTER);
        switcherButton.setPadding(activity.dp(11), activity.dp(7), activity.dp(11), activity.dp(7));
        activity.glass(switcherButton, 999f); MobileDetailScreen.bindTouchFeedback(switcherButton);
        switcherButton.setOnClickListener(v -> {
            // Without a config, the switcher and the account capsule both open the import dialog
            // instead.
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
        search.setOnClickListener(v -> switchTab(1));
        NavGlyph icon = new NavGlyph(activity, 1); icon.setIconTint(0xFFF3F4F6);
        search.addView(icon, new FrameLayout.LayoutParams(activity.dp(17), activity.dp(17), Gravity.CENTER));
        row.addView(search, new LinearLayout.LayoutParams(activity.dp(34), activity.dp(34)));
        return row;
    }
}
