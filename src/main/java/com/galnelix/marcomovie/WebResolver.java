/*
 * Loads a page in a WebView and looks for a playable media URL in two ways: in network requests
 * whose path ends in a media extension, and by polling the page's video and audio elements after
 * each page load. The first hit goes to the listener on the main thread, together with merged
 * headers, cookies and a referer, and the view is then torn down. A 30000 ms timer reports failure
 * if nothing turns up by then. stop turns later scans and detections into no-ops.
 */
package com.galnelix.marcomovie;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONTokener;

public final class WebResolver {
    public interface Listener {
        void media(String url, Map<String, String> headers);

        void failed(String message);
    }

    final WebView view;
    final Handler main = new Handler(Looper.getMainLooper());
    final String origin;
    final Map<String, String> initial;
    final Listener callback;
    /**
     * Set by stop or by a failed WebView creation; scan and found check it, and the timeout does
     * too.
     */
    boolean stopped;

    public WebResolver(Activity activity, String url, Map<String, String> headers, Listener listener) {
        origin = url;
        initial = new LinkedHashMap<>(headers);
        callback = listener;
        WebView candidate = null;
        try {
            candidate = new WebView(activity);
            WebSettings settings = candidate.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            if (headers.containsKey("User-Agent"))
                settings.setUserAgentString(headers.get("User-Agent"));
            candidate.setWebViewClient(new Api21Client());
        } catch (Throwable e) {
            AppLog.w("WebResolver", "System WebView unavailable", e);
            if (candidate != null) {
                try { candidate.destroy(); } catch (Throwable ignored) {}
                candidate = null;
            }
        }
        view = candidate;
        if (view == null) {
            stopped = true;
            // Posted rather than called directly, so the listener hears of the failure only after
            // the constructor has returned.
            main.post(() -> callback.failed("当前系统缺少 WebView 组件，无法网页嗅探此播放地址。"));
            return;
        }
        // stop's removeCallbacksAndMessages cancels this timer along with any pending scan.
        main.postDelayed(() -> {
            if (!stopped) callback.failed("页面未返回可直接播放的视频。可在下方网页完成登录或验证，再重试。");
        }, 30000);
        view.loadUrl(url, headers);
    }

    public WebView view() {
        return view;
    }

    static boolean isMedia(String value) {
        return Cms.isHttp(value) && value.toLowerCase(Locale.ROOT)
                .matches(".*\\.(m3u8|mp4|mpd|flv|m4v|webm|m4a|mp3|aac)([?&#].*)?$");
    }

    void scan() {
        if (stopped || view == null) return;
        view.evaluateJavascript("JSON.stringify(Array.from(document.querySelectorAll('video,audio'))" +
                ".map(function(v){return v.currentSrc||v.src;}))", result -> {
            if (stopped) return;
            try {
                // evaluateJavascript delivers the stringify result as a JSON string literal, so
                // nextValue first unquotes it and the inner text is then parsed as the array.
                JSONArray array = new JSONArray(String.valueOf(new JSONTokener(result).nextValue()));
                for (int index = 0; index < array.length(); index++) {
                    String value = array.optString(index);
                    if (Cms.isHttp(value)) {
                        found(value, Collections.emptyMap());
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
            // Without a usable source, the scan runs again 1500 ms later until stop clears the
            // handler.
            main.postDelayed(this::scan, 1500);
        });
    }

    void found(String media, Map<String, String> headers) {
        // shouldInterceptRequest runs off the main thread, so the work moves to the main thread,
        // where the WebView can be read and destroyed.
        main.post(() -> {
            if (stopped) return;
            Map<String, String> captured = new LinkedHashMap<>(initial);
            // Headers seen on the media request override the initial ones. Host and Range are
            // dropped in either spelling, and the view's actual User-Agent replaces any supplied
            // one.
            captured.putAll(headers);
            captured.remove("Host");
            captured.remove("host");
            captured.remove("Range");
            captured.remove("range");
            captured.put("User-Agent", view.getSettings().getUserAgentString());
            if (!captured.containsKey("Referer") && !captured.containsKey("referer"))
                captured.put("Referer", view.getUrl() == null ? origin : view.getUrl());
            String cookies = CookieManager.getInstance().getCookie(media);
            if (cookies != null) captured.put("Cookie", cookies);
            // Stopping before notifying makes any detections still queued see stopped and return.
            stop();
            callback.media(media, captured);
        });
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        main.removeCallbacksAndMessages(null);
        if (view == null) return;
        view.stopLoading();
        view.loadUrl("about:blank");
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        view.destroy();
    }

    private final class Api21Client extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            String media = request.getUrl().toString();
            if (isMedia(media)) found(media, request.getRequestHeaders());
            return null;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            scan();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Returning true cancels non-HTTP navigations, such as custom schemes, inside the
            // view.
            return !Cms.isHttp(request.getUrl().toString());
        }
    }

    @SuppressWarnings("deprecation")
    private final class LegacyClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            if (url != null && isMedia(url)) found(url, Collections.<String, String>emptyMap());
            return null;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            scan();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return url == null || !Cms.isHttp(url);
        }
    }
}
