package com.galnelix.marcomovie;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galnelix.catpaw.CatPawHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Host views for CatPaw's imported-rule configuration page. */
final class CatPawSettings {
    static boolean available(MainActivity activity) {
        if (activity.config == null) return false;
        for (Cms.Site site : activity.config.sites) {
            if (site.api.startsWith("catpaw://")) return true;
        }
        return false;
    }

    static void choose(MainActivity activity) {
        LinkedHashMap<String, Cms.Site> sites = new LinkedHashMap<>();
        if (activity.config == null) return;
        for (Cms.Site site : activity.config.sites) {
            if (site.api.startsWith("catpaw://")) {
                // Sites sharing a host collapse into one entry. A later duplicate replaces the
                // stored site but keeps the first one's position in the picker order.
                sites.put(Uri.parse(site.api).getHost(), site);
            }
        }
        List<Cms.Site> list = new ArrayList<>(sites.values());
        if (list.isEmpty()) return;
        if (list.size() == 1) {
            open(activity, list.get(0));
            return;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).name;
        new AppDialog.Builder(activity)
                .setTitle("选择 CatPaw 订阅")
                .wrapChoices()
                .setItems(names, (dialog, which) -> open(activity, list.get(which)))
                .show();
    }

    static void open(MainActivity activity, Cms.Site site) {
        activity.notice("正在打开 CatPaw 本机配置");
        // settings() runs on the worker, and every view is created inside ui.post because views
        // must be built on the UI thread.
        activity.worker.execute(() -> {
            try {
                String url = new CatPawHost(activity).settings(site.api);
                activity.ui.post(() -> {
                    // The result may arrive after the activity has closed, and showing a dialog on
                    // a finishing or destroyed activity must be avoided.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    Dialog dialog = new Dialog(activity);
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().getDecorView().setTag("app-dialog");
                    }
                    LinearLayout root = activity.vertical();
                    root.setBackgroundColor(0xFF101013);
                    root.addView(activity.navButton("返回 · CatPaw 配置", "catpaw-settings-back", dialog::dismiss));
                    final WebView view;
                    try {
                        view = new WebView(activity);
                        view.getSettings().setJavaScriptEnabled(true);
                        view.getSettings().setDomStorageEnabled(true);
                        view.getSettings().setAllowFileAccess(false);
                        view.getSettings().setAllowContentAccess(false);
                        view.setWebViewClient(new WebViewClient() {
                            @Override public boolean shouldOverrideUrlLoading(WebView webView, String requested) {
                                String scheme = Uri.parse(requested).getScheme();
                                return !"https".equals(scheme) && !"http".equals(scheme);
                            }
                        });
                    } catch (Throwable error) {
                        // Creating a WebView can throw when the system component is missing. The
                        // dialog is then never shown and only the notice appears.
                        AppLog.w("CatPawSettings", "System WebView unavailable", error);
                        activity.notice("当前系统缺少 WebView 组件，无法打开本机网页配置");
                        return;
                    }
                    // Width -1 means MATCH_PARENT. Zero height with weight 1 makes the WebView
                    // fill all space below the back button.
                    root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
                    dialog.setContentView(root);
                    dialog.setOnDismissListener(closed -> {
                        view.stopLoading();
                        // Dismissing destroys the WebView, so the dialog cannot be shown again
                        // with the same view.
                        view.destroy();
                    });
                    dialog.show();
                    if (dialog.getWindow() != null) {
                        // The full-screen layout is applied after show().
                        dialog.getWindow().setLayout(-1, -1);
                    }
                    view.loadUrl(url);
                });
            } catch (Exception e) {
                // Any exception from settings(), such as a subscription that was never imported,
                // ends here without creating a dialog.
                activity.ui.post(() -> activity.notice("无法打开本机配置，请确认 CatPaw 订阅已成功导入"));
            }
        });
    }
}
