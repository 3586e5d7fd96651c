/*
 * Loads poster artwork into ImageViews and supplies a wallpaper backdrop view. A request first
 * checks the activity's in-memory bitmap cache under a key that encodes size, crop mode and
 * resolution, then shows any lower-grade cached copy, and finally starts a background load.
 * Concurrent requests for the same key share one load through a waiter map. Each load tries
 * several URL variants, reading a disk cache before the network. The activity's generation counter
 * is captured at request time and checked again before results are stored or shown, so work
 * started before a generation change is dropped.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.galnelix.catpaw.CatPawHost;
import com.galnelix.emby.EmbyAccounts;
import com.galnelix.glass.GlassworkSurface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Static helpers only; the one piece of shared state is the waiter map, which is touched from both
 * the UI thread and worker threads and is always accessed under its own monitor.
 */
final class ImageLoader {
    /**
     * Maps a cache key to the views waiting for that load. The identity of the list object acts as
     * an ownership token: a task only removes or consumes the entry if the stored list is the same
     * instance it created.
     */
    private static final Map<String, List<ImageView>> IN_FLIGHT = new HashMap<>();
    private ImageLoader() {}

    /**
     * The waiter map is cleared first. A running task then no longer finds its own list, so it
     * leaves the map alone and delivers only to its original view. Futures are cancelled with
     * interrupt, and purge drops the cancelled tasks still queued in the executor.
     */
    static void cancel(MainActivity activity) { synchronized (IN_FLIGHT) { IN_FLIGHT.clear(); } for (Future<?> task : activity.artworkRequests) { task.cancel(true); } activity.artworkRequests.clear(); ((ThreadPoolExecutor) activity.artwork).purge(); }
    /**
     * Does nothing before the cache exists. A level of 15 or more empties the cache; a level from
     * 10 to 14 trims it to half its maximum, for example from 64 to 32; any lower level leaves it
     * untouched.
     */
    static void trimMemory(MainActivity activity, int level) { if (activity.images == null) return; if (level >= 40 || level >= 15) activity.images.evictAll(); else if (level >= 10) UiCompat.trimCache(activity.images, activity.images.maxSize() / 2); }

    /**
     * The tag is set before any early return, so an older load whose URL no longer matches the tag
     * cannot overwrite this view. The lookup order is the exact key, then the bare URL, then, for
     * high-res requests, the low-res crop key.
     */
    static void poster(MainActivity activity, String url, ImageView imageView, boolean highRes) {
        imageView.setTag(url);
        if (!Cms.isHttp(url) && !url.startsWith("catpaw://")) return;
        // Captured before any asynchronous step; later comparisons with the live value detect that
        // the activity moved on.
        int generation = activity.generation;
        int targetWidth = ImageDecodePolicy.targetWidth(imageView.getWidth(), highRes);
        int targetHeight = ImageDecodePolicy.targetHeight(imageView.getHeight(), highRes);
        // Separate entries exist per size, crop mode and resolution, so the same URL shown in a
        // small grid cell and a large detail view never share a bitmap.
        String key = ImageDecodePolicy.cacheKey(url, targetWidth, targetHeight, imageView.getScaleType() == ImageView.ScaleType.CENTER_CROP, highRes);
        Bitmap cached = activity.images.get(key);
        if (cached != null && !cached.isRecycled()) { imageView.setImageBitmap(cached); GlassworkSurface.invalidateBackdrop(imageView); return; }
        cached = activity.images.get(url);
        // The key a low-res, center-crop request for a view of width and height 0 would have
        // stored is used as a placeholder source for high-res requests.
        if ((cached == null || cached.isRecycled()) && highRes) cached = activity.images.get(ImageDecodePolicy.cacheKey(url, ImageDecodePolicy.targetWidth(0, false), ImageDecodePolicy.targetHeight(0, false), true, false));
        // A placeholder is shown at once. A high-res request still loads unless the cached bitmap
        // already meets both targets; for example, a 300x450 copy against a 600x900 target
        // continues to the load.
        if (cached != null && !cached.isRecycled()) { imageView.setImageBitmap(cached); GlassworkSurface.invalidateBackdrop(imageView); if (!highRes || (cached.getWidth() >= targetWidth && cached.getHeight() >= targetHeight)) return; }
        startPosterLoad(activity, url, imageView, highRes, generation);
    }

    /**
     * The generation and tag are checked again, and the exact cache key is looked up a second time
     * before any work is queued.
     */
    private static void startPosterLoad(MainActivity activity, String url, ImageView imageView, boolean highRes, int generation) {
        if (generation != activity.generation || !url.equals(imageView.getTag())) return;
        int targetWidth = ImageDecodePolicy.targetWidth(imageView.getWidth(), highRes);
        int targetHeight = ImageDecodePolicy.targetHeight(imageView.getHeight(), highRes);
        boolean centerCrop = imageView.getScaleType() == ImageView.ScaleType.CENTER_CROP;
        String key = ImageDecodePolicy.cacheKey(url, targetWidth, targetHeight, centerCrop, highRes);
        Bitmap cached = activity.images.get(key);
        if (cached != null && !cached.isRecycled()) { imageView.setImageBitmap(cached); GlassworkSurface.invalidateBackdrop(imageView); return; }
        List<ImageView> waiters = new ArrayList<>(2);
        // Views asking for the same key while a load is running join its waiter list.
        synchronized (IN_FLIGHT) { List<ImageView> existing = IN_FLIGHT.get(key); if (existing != null) { if (!existing.contains(imageView)) existing.add(imageView); return; } waiters.add(imageView); IN_FLIGHT.put(key, waiters); }
        Future<?> request = RequestScope.submit(activity.artwork, () -> {
            // A stale task removes only its own entry and never fetches.
            if (generation != activity.generation) { synchronized (IN_FLIGHT) { if (IN_FLIGHT.get(key) == waiters) IN_FLIGHT.remove(key); } return; }
            try { Cms.ImageRequest artwork = Cms.imageRequest(url); String posterUrl = Cms.normalizeHttp(artwork.url); if (posterUrl.startsWith("catpaw://")) posterUrl = new CatPawHost(activity).resolve(posterUrl);
                // On an empty result nothing is cached or shown; the finally block still releases
                // the waiter entry, so later requests can retry.
                byte[] poster = fetchPosterBytesWithFallback(activity, artwork, posterUrl, upgradePosterUrl(posterUrl, highRes), highRes); if (poster == null || poster.length == 0) return;
                // A bounds-only decode reads the dimensions without allocating pixels; a
                // non-positive size means the bytes are not a decodable image.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(poster, 0, poster.length, options); if (options.outWidth <= 0 || options.outHeight <= 0) return;
                options.inSampleSize = ImageDecodePolicy.sample(options.outWidth, options.outHeight, targetWidth, targetHeight, centerCrop, highRes); options.inJustDecodeBounds = false;
                // The scope check just before the expensive decode lets cancellation stop the work
                // early. A bitmap decoded after the generation changed or the thread was
                // interrupted is recycled rather than cached.
                RequestScope.current().check(); Bitmap bitmap = BitmapFactory.decodeByteArray(poster, 0, poster.length, options); if (bitmap == null) return; if (generation != activity.generation || Thread.currentThread().isInterrupted()) { bitmap.recycle(); return; }
                // The bitmap is cached before delivery. The waiter list is taken only if this task
                // still owns the entry; otherwise only the original view is served. The list is
                // copied so the UI thread iterates a list nobody else mutates.
                activity.images.put(key, bitmap); List<ImageView> current; synchronized (IN_FLIGHT) { current = IN_FLIGHT.get(key) == waiters ? IN_FLIGHT.remove(key) : null; if (current == null) current = Collections.singletonList(imageView); else current = new ArrayList<>(current); }
                List<ImageView> targets = current;
                // Runs on the UI thread; a view recycled to a different URL since it joined is
                // skipped by the tag comparison.
                activity.ui.post(() -> { if (generation != activity.generation || activity.isFinishing()) return; for (ImageView target : targets) if (target != null && url.equals(target.getTag())) { target.setImageBitmap(bitmap); GlassworkSurface.invalidateBackdrop(target); } });
            } catch (Exception ignored) {} finally { synchronized (IN_FLIGHT) { if (IN_FLIGHT.get(key) == waiters) IN_FLIGHT.remove(key); } }
        });
        // Completed futures are pruned on each submit, so the tracked list holds only pending
        // requests.
        for (Iterator<Future<?>> iterator = activity.artworkRequests.iterator(); iterator.hasNext();) if (iterator.next().isDone()) iterator.remove(); activity.artworkRequests.add(request);
    }

    /**
     * The file name is the first 16 bytes of the URL's SHA-256 digest as 32 lowercase hex
     * characters plus ".img". Any exception yields null, which callers treat as "no cache".
     */
    private static File diskCacheFile(MainActivity activity, String url) {
        try {
            File dir = new File(activity.getCacheDir(), "posters_v2");
            if (!dir.exists()) dir.mkdirs();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
            StringBuilder key = new StringBuilder(32);
            for (int i = 0; i < 16; i++) key.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xff));
            return new File(dir, key.append(".img").toString());
        } catch (Exception ignored) { return null; }
    }

    /**
     * An entry counts as a hit only if it is larger than 128 bytes, at most 8 MiB (8,388,608
     * bytes), and modified within 7 days (604,800,000 ms). The read loop handles partial reads; a
     * short file returns null.
     */
    private static byte[] readDiskCachedPoster(MainActivity activity, String url) {
        try {
            File file = diskCacheFile(activity, url);
            if (file == null || !file.isFile()) return null;
            long size = file.length();
            if (size <= 128 || size > 8 * 1024 * 1024) return null;
            if (System.currentTimeMillis() - file.lastModified() > 7L * 24 * 60 * 60 * 1000) return null;
            byte[] data = new byte[(int) size];
            try (FileInputStream input = new FileInputStream(file)) {
                int read = 0;
                while (read < data.length) {
                    int n = input.read(data, read, data.length - read);
                    if (n < 0) break;
                    read += n;
                }
                return read == data.length ? data : null;
            }
        } catch (Exception ignored) { return null; }
    }

    /**
     * Overwrites any existing entry for the URL; write failures are silently ignored and only cost
     * a future network fetch.
     */
    private static void writeDiskCachedPoster(MainActivity activity, String url, byte[] data) {
        try {
            File file = diskCacheFile(activity, url);
            if (file == null) return;
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
        } catch (Exception ignored) {}
    }

    /**
     * Candidate order is upgraded URL then original; for a high-res request whose upgrade differs,
     * the low-res upgrade is tried in between. Null, empty and repeated candidates are skipped.
     * Each candidate checks the disk cache before the network. A failure moves on to the next
     * candidate; the last exception is rethrown only if every attempt fails.
     */
    private static byte[] fetchPosterBytesWithFallback(MainActivity activity, Cms.ImageRequest request, String posterUrl, String upgradedUrl, boolean highRes) throws Exception {
        String[] candidates = highRes && !upgradedUrl.equals(posterUrl)
                ? new String[] { upgradedUrl, upgradePosterUrl(posterUrl, false), posterUrl } : new String[] { upgradedUrl, posterUrl };
        Set<String> seen = new HashSet<>(); Exception lastError = null;
        for (String candidate : candidates) {
            if (candidate == null || candidate.isEmpty() || !seen.add(candidate)) continue;
            byte[] cached = readDiskCachedPoster(activity, candidate); if (cached != null) return cached;
            HttpURLConnection connection = null;
            // Headers are applied in order: request headers, then account image headers when the
            // fragment starts with "mm-emby=" (substring(8) drops that 8-character prefix, and
            // redirects are disabled), then a default Referer, then a default User-Agent.
            // Downloads are capped at 8 MiB for high-res and 3 MiB otherwise; exceeding the cap
            // throws and falls to the next candidate.
            try { connection = ProxyAddress.openHttpConnection(new URL(candidate)); for (Map.Entry<String, String> entry : request.headers.entrySet()) connection.setRequestProperty(entry.getKey(), entry.getValue()); String fragment = new URL(candidate).getRef(); if (fragment != null && fragment.startsWith("mm-emby=")) { connection.setInstanceFollowRedirects(false); for (Map.Entry<String, String> entry : EmbyAccounts.open(activity, "emby://account/" + fragment.substring(8)).imageHeaders(candidate).entrySet()) connection.setRequestProperty(entry.getKey(), entry.getValue()); } applyArtworkHeaders(connection, candidate, request.headers); connection.setConnectTimeout(4500); connection.setReadTimeout(5500); if (!request.headers.containsKey("User-Agent")) connection.setRequestProperty("User-Agent", "okhttp/3.15"); RequestScope.attach(connection);
                // Responses of 128 bytes or less are not treated as images; the next candidate is tried.
                try (InputStream input = connection.getInputStream()) { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read; int limit = (highRes ? 8 : 3) * 1024 * 1024; while ((read = input.read(buffer)) != -1) { RequestScope.current().check(); if (output.size() + read > limit) throw new IOException("Poster too large"); output.write(buffer, 0, read); } byte[] downloaded = output.toByteArray(); if (downloaded.length <= 128) continue; writeDiskCachedPoster(activity, candidate, downloaded); return downloaded; }
            } catch (Exception error) { lastError = error; } finally { if (connection != null) connection.disconnect(); }
        }
        // Null means every candidate was skipped or returned only a tiny body.
        if (lastError != null) throw lastError; return null;
    }

    /**
     * Returns "" for null or empty input and leaves unknown hosts unchanged. Size path segments
     * are rewritten to larger ones. For example, a w185 TMDB path becomes w780 for high-res and
     * w500 otherwise, while a w500 path stays as it is for low-res.
     */
    static String upgradePosterUrl(String url, boolean highRes) {
        if (url == null || url.isEmpty()) return "";
        if (url.contains("doubanio.com")) {
            // Numbered image subdomains 4 to 9 and signed qnmob subdomains are rewritten to the
            // img1 host over https.
            url = url.replaceAll("https?://(?:img[4-9]|qnmob\\d*-sign)\\.doubanio\\.com/", "https://img1.doubanio.com/");
            // The query is dropped only when the path before '?' ends in ".jpg".
            int query = url.indexOf('?'); if (query > 0 && url.substring(0, query).endsWith(".jpg")) url = url.substring(0, query);
            url = highRes ? url.replace("/s_ratio_poster/", "/l_ratio_poster/").replace("/m_ratio_poster/", "/l_ratio_poster/").replace("/view/photo/spic/", "/view/photo/lpic/").replace("/view/photo/mpic/", "/view/photo/lpic/").replace("/view/photo/s/", "/view/photo/l/").replace("/view/photo/m/", "/view/photo/l/").replace("/view/photo/large/", "/view/photo/l/")
                    : url.replace("/s_ratio_poster/", "/m_ratio_poster/").replace("/view/photo/spic/", "/view/photo/mpic/");
        }
        if (url.contains("image.tmdb.org/t/p/")) { url = highRes ? url.replace("/t/p/w185/", "/t/p/w780/").replace("/t/p/w300/", "/t/p/w780/").replace("/t/p/w342/", "/t/p/w780/").replace("/t/p/w500/", "/t/p/w780/") : url.replace("/t/p/w185/", "/t/p/w500/").replace("/t/p/w300/", "/t/p/w500/").replace("/t/p/w342/", "/t/p/w500/"); }
        // Only high-res requests strip the '@' processing suffix or the query string, which can
        // request a reduced rendition.
        if (highRes) {
            if (url.contains("lain.bgm.tv") || url.contains("bgm.tv/pic/cover/")) url = url.replace("/pic/cover/c/", "/pic/cover/l/").replace("/pic/cover/m/", "/pic/cover/l/").replace("/pic/cover/s/", "/pic/cover/l/").replace("/r/400/", "/r/800/");
            if (url.contains("hdslb.com") || url.contains("biliimg.com")) { int query = url.indexOf('@'); if (query > 0) url = url.substring(0, query); }
            if (url.contains("bcebos.com")) { int query = url.indexOf('?'); if (query > 0) url = url.substring(0, query); }
        }
        return url;
    }

    /**
     * A Referer supplied by the caller always wins, and headers may be null. Otherwise the
     * lowercase URL is matched by substring, the first matching host group sets the Referer, and
     * unmatched hosts get none.
     */
    static void applyArtworkHeaders(HttpURLConnection connection, String url, Map<String, String> headers) {
        if (headers != null && headers.containsKey("Referer")) return;
        String k = url.toLowerCase(Locale.ROOT);
        if (k.contains("doubanio.com") || k.contains("douban.com")) connection.setRequestProperty("Referer", "https://movie.douban.com/");
        else if (k.contains("hdslb.com") || k.contains("biliimg.com") || k.contains("bilibili.com")) connection.setRequestProperty("Referer", "https://www.bilibili.com/");
        else if (k.contains("bcebos.com") || k.contains("baidu.com")) connection.setRequestProperty("Referer", "https://baike.baidu.com/");
        else if (k.contains("bgm.tv") || k.contains("bangumi.tv")) connection.setRequestProperty("Referer", "https://bgm.tv/");
        else if (k.contains("bing.net") || k.contains("bing.com")) connection.setRequestProperty("Referer", "https://cn.bing.com/");
        else if (k.contains("qpic.cn") || k.contains("gtimg.cn")) connection.setRequestProperty("Referer", "https://v.qq.com/");
        else if (k.contains("sinaimg.cn")) connection.setRequestProperty("Referer", "https://weibo.com/");
    }

    static View createAtmosphere(MainActivity activity) { return new Atmosphere(activity); }

    /**
     * Backdrop view: a fixed dark fill, an optional wallpaper scaled to cover, then a black
     * dimming layer.
     */
    static final class Atmosphere extends View {
        final MainActivity activity;
        Bitmap wallpaper;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Atmosphere(Context context) {
            super(context); activity = (MainActivity) context;
            // The wallpaper is decoded once here; a missing or undecodable file leaves it null, so
            // only the fill is drawn.
            if (activity.prefs.getBoolean("wallpaper_enabled", false)) wallpaper = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "wallpaper.jpg").getAbsolutePath());
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFF101013);
            if (wallpaper == null) return;
            // Cover scaling takes the larger ratio. For example, a 1080x1920 view with a 1920x1080
            // image gives max(0.5625, 1.778) = 1.778, so the image is drawn 3413x1920 with its
            // left edge at about -1166, centered.
            float scale = Math.max(getWidth() / (float) wallpaper.getWidth(), getHeight() / (float) wallpaper.getHeight());
            float width = wallpaper.getWidth() * scale; float height = wallpaper.getHeight() * scale;
            canvas.drawBitmap(wallpaper, null, new RectF((getWidth() - width) / 2f, (getHeight() - height) / 2f, (getWidth() + width) / 2f, (getHeight() + height) / 2f), paint);
            // The dim percentage is read on every draw, so a setting change shows at the next
            // redraw. The clamped percent maps to alpha, e.g. 60 gives round(153.0) = 153.
            int alpha = Math.round(Prefs.clampWallpaperDim(activity.prefs.getInt("wallpaper_dim", 60)) * 255f / 100f);
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
        }

        /**
         * The bitmap is released on detach; if the view is attached again it draws only the dark
         * fill.
         */
        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); if (wallpaper != null) { wallpaper.recycle(); wallpaper = null; } }
    }
}
