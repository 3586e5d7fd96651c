/*
 * Builds the detail-screen poster: a FrameLayout holding a placeholder and an Art image view, plus
 * a Backdrop view that paints a blurred hero scene from the same artwork. Each bitmap set on Art
 * reaches soften, which blurs it on a background pool and posts the result back. load can also
 * start resolveHdBackdrop, which searches Douban stills and Bilibili covers for a landscape image
 * and keeps it in memory LRUs and cache-dir files. Static helpers fetch HD portrait posters and
 * Douban and Rotten Tomatoes ratings, accepting only hits whose normalized title and year match.
 * Revision counters and the activity's generation are captured before each background task and
 * rechecked on the UI thread, so late results are dropped.
 */
package com.galnelix.marcomovie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor creates backdrop but never adds it to this layout, so attaching it is left to
 * the host. In immersive mode this view draws none of its children, and Backdrop alone carries the
 * image.
 */
final class ImmersivePoster extends FrameLayout {
    /**
     * Keyed by the lowercased "title#year" built in resolveHdBackdrop. LruCache's default sizeOf
     * counts entries, so this holds up to 18 decoded bitmaps, shared by every poster in the
     * process.
     */
    private static final LruCache<String, Bitmap> WIDE_MEM_CACHE = new LruCache<>(18);
    /**
     * Uses the same entry-count limit for HD portrait bitmaps, keyed by the "portrait_v4|..."
     * string built in resolveHdPortraitPoster.
     */
    private static final LruCache<String, Bitmap> PORTRAIT_HD_MEM_CACHE = new LruCache<>(18);
    /**
     * Holds Douban scores (2.0 to 9.9); the next cache holds Rotten Tomatoes percentages (1 to
     * 100). Each value is written under strictTitle + "#" + year and again under strictTitle +
     * "#", so a lookup with no year, or with a different year, still finds it.
     */
    private static final LruCache<String, Double> DOUBAN_RATING_CACHE = new LruCache<>(96);
    private static final LruCache<String, Integer> RT_RATING_CACHE = new LruCache<>(96);
    /**
     * Holds the combined results of resolveMediaRatings, keyed by strictTitle#year. An entry is
     * reused only while it is younger than ten minutes, judged by its fetchedAtMs.
     */
    private static final LruCache<String, Ratings> MEDIA_RATINGS_CACHE = new LruCache<>(128);
    /**
     * Holds a listener list for each key whose background lookup is running. The first caller
     * creates the entry and that lookup's finally block removes it, so an entry's presence marks a
     * lookup in progress.
     */
    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<MainActivity.Done<Ratings>>> INFLIGHT_RATINGS = new ConcurrentHashMap<>();
    /**
     * Generated once per process and sent as the bid cookie on every Douban request, so all
     * lookups in a session present the same value.
     */
    private static final String SESSION_DOUBAN_BID = generateDoubanBid();
    /**
     * Finds the first four-digit run starting with 19 or 20. It has no word boundaries, so "1998年"
     * and "2019-05-01" both yield a year.
     */
    private static final Pattern YEAR_PATTERN = Pattern.compile("((?:19|20)\\d{2})");
    /**
     * Two daemon threads run blurring, ambient-colour extraction, cache-file work and image
     * downloads for backdrops and portrait posters. The daemon flag keeps them from holding up JVM
     * shutdown.
     */
    private static final ExecutorService HD_POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "immersive-hd-backdrop");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A separate four-thread pool for rating lookups, which chain several blocking HTTP calls, so
     * they do not queue behind image work on HD_POOL.
     */
    private static final ExecutorService RATING_POOL = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "media-ratings-resolver");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Called on the UI thread with the colour the backdrop has just adopted. The call comes from
     * soften (only while no wide image is set), from postWideBitmap or from applyWideBitmap.
     */
    interface AmbientListener {
        void onAmbientChanged(int color);
    }

    /**
     * The first poster constructed in the process sets this, so the sweep of old cache files is
     * scheduled once. volatile makes the write visible to other threads.
     */
    private static volatile boolean legacyCachePurged = false;

    /**
     * Builds an 11-character string, drawing each character uniformly from the 62 ASCII letters
     * and digits.
     */
    private static String generateDoubanBid() {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(11);
        for (int i = 0; i < 11; i++) {
            builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".length())));
        }
        return builder.toString();
    }

    final MainActivity activity;
    final Backdrop backdrop;
    final Art image;
    boolean immersiveMode = true;
    AmbientListener onAmbientChanged;
    /**
     * revision counts soften calls, and a blurred result is applied only if no newer soften has
     * started. hdRevision does the same for wide-backdrop work; load, resolveHdBackdrop and
     * applyWideBitmap all bump it.
     */
    int revision;
    int hdRevision;
    /**
     * currentTitle and the metadata fields keep the last non-empty values, so the short load
     * overloads and later HD requests reuse them; currentYear holds only a four-digit year or "".
     * currentAddress is whatever load last received, trimmed.
     */
    String currentAddress = "";
    String currentTitle = "";
    String currentYear = "";
    String currentActor = "";
    String currentDirector = "";

    /**
     * The placeholder is added first so it sits beneath the image and shows through while no
     * drawable is set. Both children use -1 (MATCH_PARENT) in each direction.
     */
    ImmersivePoster(MainActivity activity, String tag) {
        super(activity);
        this.activity = activity;
        setTag(tag);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        backdrop = new Backdrop();
        TextView placeholder = activity.text("暂无封面", 14, 0xFFA1A1AA);
        placeholder.setGravity(Gravity.CENTER);
        addView(placeholder, new LayoutParams(-1, -1));
        image = new Art();
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(-1, -1));
        purgeLegacyMismatchedCacheAsync();
    }

    /**
     * Deletes cache-dir files whose names begin with the tv_wide_v1_ to tv_wide_v3_ prefixes and
     * keeps the tv_wide_v4_ files that resolveHdBackdrop writes. Any failure is swallowed, since
     * the sweep is best effort.
     */
    private void purgeLegacyMismatchedCacheAsync() {
        if (legacyCachePurged) {
            return;
        }
        // The flag is set before the task is queued, so a failed sweep is not retried in this
        // process.
        legacyCachePurged = true;
        HD_POOL.execute(() -> {
            try {
                File dir = activity.getCacheDir();
                File[] files = dir == null ? null : dir.listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    String name = file.getName();
                    if (name.startsWith("tv_wide_v1_") || name.startsWith("tv_wide_v2_") || name.startsWith("tv_wide_v3_")) {
                        file.delete();
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * In immersive mode the placeholder and Art are skipped entirely, and only Backdrop, which
     * lives outside this layout, shows the artwork.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (immersiveMode) {
            return;
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Passes the remembered title, so wide HD state survives unless the address changes to a
     * different non-empty value.
     */
    void load(String address) {
        load(address, currentTitle, currentYear, currentActor, currentDirector, false);
    }

    void load(String address, String title) {
        load(address, title, currentYear, currentActor, currentDirector, false);
    }

    /**
     * Keeps the wide HD state only when the title equals the current one and the address is empty
     * or unchanged. Otherwise it bumps hdRevision, so any wide fetch in flight is discarded when
     * it reports back, and clears the wide bitmaps at once. The comparison uses the trimmed title
     * as given, so an empty title against a remembered non-empty one also clears the wide image
     * while currentTitle stays unchanged.
     */
    void load(String address, String title, String year, String actor, String director, boolean requestHd) {
        String value = address == null ? "" : address.trim();
        String titleValue = title == null ? "" : title.trim();
        boolean keepOldHd = Objects.equals(titleValue, currentTitle) && (value.isEmpty() || Objects.equals(value, currentAddress));
        if (!keepOldHd) {
            hdRevision++;
            backdrop.wideBitmap = null;
            backdrop.wideBlurredBitmap = null;
            backdrop.invalidate();
        }
        // The address is always replaced, even by "", whereas the title and metadata below change
        // only when a non-empty value is given.
        currentAddress = value;
        if (!titleValue.isEmpty()) {
            currentTitle = titleValue;
        }
        if (year != null && !year.trim().isEmpty()) {
            // Only the year digits are stored: "2019-05-01" becomes "2019", and non-blank text
            // with no year sets currentYear to "".
            currentYear = extractFourDigitYear(year);
        }
        if (actor != null && !actor.trim().isEmpty()) {
            currentActor = actor.trim();
        }
        if (director != null && !director.trim().isEmpty()) {
            currentDirector = director.trim();
        }
        activity.poster(currentAddress, image, true);
        // The HD search needs a title and runs with the merged current values, so a call that
        // carries only a new address still searches for the remembered title.
        if (requestHd && !currentTitle.isEmpty()) {
            resolveHdBackdrop(currentTitle, currentYear, currentActor, currentDirector, currentAddress);
        }
    }

    /**
     * Shows the sharp poster on the backdrop at once, then builds the ambient colour and a 72 by
     * 108 blur on HD_POOL. A null source clears both poster bitmaps synchronously but still bumps
     * revision, which cancels any blur already pending.
     */
    void soften(Bitmap source) {
        int generation = ++revision;
        int value = activity.generation;
        if (source == null) {
            backdrop.rawBitmap = null;
            backdrop.bitmap = null;
            backdrop.invalidate();
            return;
        }
        backdrop.rawBitmap = source;
        backdrop.invalidate();
        HD_POOL.execute(() -> {
            int ambientColor = MobileDetailScreen.extractAmbientColor(source, 0xFF090C14);
            Bitmap blurred = createSoftenedBitmap(source, 72, 108, 3, 3);
            activity.ui.post(() -> {
                // The result is dropped, and its blur recycled, when a newer soften has started,
                // when the activity's generation has changed since the call, or when the activity
                // is finishing.
                if (generation != revision || value != activity.generation || activity.isFinishing()) {
                    if (blurred != null && blurred != source) {
                        blurred.recycle();
                    }
                    return;
                }
                backdrop.rawBitmap = source;
                backdrop.bitmap = blurred;
                // A wide image, when present, owns the ambient colour. The poster's colour is
                // therefore applied and reported only while no wide bitmap is set.
                if (backdrop.wideBitmap == null) {
                    backdrop.ambientColor = ambientColor;
                    if (onAmbientChanged != null) {
                        onAmbientChanged.onAmbientChanged(ambientColor);
                    }
                }
                backdrop.invalidate();
            });
        });
    }

    // Downscales the source and applies repeated box-blur passes.
    private static Bitmap createSoftenedBitmap(Bitmap source, int width, int height, int passes, int radius) {
        // Each pass averages a (2r+1) by (2r+1) window with coordinates clamped to the edges, so
        // border pixels reuse edge samples instead of darkening. For soften's 72x108 target with
        // radius 3, that is 49 samples for each of 7,776 pixels over three passes, about 1.14
        // million samples. Alpha is dropped, so the output is opaque. Returns null for a missing
        // or recycled source.
        if (source == null || source.isRecycled()) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // createScaledBitmap may hand back the source itself when the size already matches, so
        // only a distinct copy is recycled once its pixels have been read.
        if (scaled != source) {
            scaled.recycle();
        }
        for (int pass = 0; pass < passes; pass++) {
            int[] output = new int[pixels.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int red = 0;
                    int green = 0;
                    int blue = 0;
                    int count = 0;
                    for (int dy = -radius; dy <= radius; dy++) {
                        int sampleY = Math.max(0, Math.min(height - 1, y + dy));
                        int row = sampleY * width;
                        for (int dx = -radius; dx <= radius; dx++) {
                            int sampleX = Math.max(0, Math.min(width - 1, x + dx));
                            int color = pixels[row + sampleX];
                            red += Color.red(color);
                            green += Color.green(color);
                            blue += Color.blue(color);
                            count++;
                        }
                    }
                    output[y * width + x] = Color.rgb(red / count, green / count, blue / count);
                }
            }
            // Each pass reads the previous pass's complete output, so the passes compound rather
            // than overwrite pixels in place.
            pixels = output;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns the first 1900–2099 year found in the text, or "" for null or yearless input.
     */
    private static String extractFourDigitYear(String raw) {
        if (raw == null) return "";
        Matcher matcher = YEAR_PATTERN.matcher(raw);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Builds a tag suffix that marks animated or live-action variants, so the strict titles of
     * different formats do not compare equal. At most one of #dongtaiman, #manju and #manhua is
     * chosen, in that priority, and #liveaction may follow. A title containing both 漫剧 and 真人
     * yields "#manju#liveaction".
     */
    private static String extractMediaFormatQualifier(String title) {
        if (title == null || title.isEmpty()) return "";
        StringBuilder queryBuilder = new StringBuilder();
        if (title.contains("动态漫")) {
            queryBuilder.append("#dongtaiman");
        } else if (title.contains("短漫") || title.contains("漫剧")) {
            queryBuilder.append("#manju");
        } else if (title.contains("漫画")) {
            queryBuilder.append("#manhua");
        }

        if (title.contains("真人")) {
            queryBuilder.append("#liveaction");
        }
        return queryBuilder.toString();
    }

    /**
     * Strips resolution and codec tokens, bracketed tags, release markers and a trailing year,
     * then collapses spaces. For "Dune 2021 1080p" the first step leaves "Dune 2021 ", the
     * trailing-year step removes " 2021 " because a letter precedes it, and the result is "Dune".
     * If everything is removed, the trimmed input is returned instead of "".
     */
    static String normalizeTitleForBackdrop(String rawTitle) {
        if (rawTitle == null) return "";
        String cleaned = rawTitle.replaceAll("(?i)\\b(2160p|1080p|720p|4k|hdr|dv|hq|hd|bd|remux|bluray|web-?dl|mp4|mkv|x264|x265|hevc|h264|h265)\\b", "");

        // Drops bracketed tags unless they carry a media format or season marker.
        String regex = "【(?![^】]*(?:动态漫|漫剧|短漫|漫画|真人|第\\s*[一二三四五六七八九十2-9]+\\s*[季部]|(?i)season\\s*\\d))[^】]*】" +
                "|\\[(?![^\\]]*(?:动态漫|漫剧|短漫|漫画|真人|第\\s*[一二三四五六七八九十2-9]+\\s*[季部]|(?i)season\\s*\\d))[^\\]]*\\]" +
                "|\\((?![^)]*(?:动态漫|漫剧|短漫|漫画|真人|第\\s*[一二三四五六七八九十2-9]+\\s*[季部]|(?i)season\\s*\\d))[^)]*\\)" +
                "|（(?![^）]*(?:动态漫|漫剧|短漫|漫画|真人|第\\s*[一二三四五六七八九十2-9]+\\s*[季部]|(?i)season\\s*\\d))[^）]*）";

        cleaned = cleaned.replaceAll(regex, " ");
        // The 更新至 alternative swallows the rest of the string, so everything after that marker is
        // dropped too.
        cleaned = cleaned.replaceAll("(全集|高清|超清|未删减|国语|粤语|双语|中字|特效字幕|完结|更新至.*)", "");
        // The lookbehind only matches when a letter or CJK character precedes the optional spaces.
        // A year after "-" or a digit therefore stays, as in "Title - 2021".
        cleaned = cleaned.replaceAll("(?<=[\\u4e00-\\u9fa5A-Za-z])\\s*(?:19|20)\\d{2}\\s*$", "");
        cleaned = cleaned.replaceAll("\\s{2,}", " ").trim();
        return cleaned.isEmpty() ? rawTitle.trim() : cleaned;
    }

    /**
     * Splits a sequel title such as "Heroes 2: New Dawn" into its prefix, which must have 2–14
     * letters or CJK characters followed by a sequel marker. The marker is a digit 2–9, a Roman
     * numeral II–IX or 第…季/部, and it must be followed by a separator and a subtitle of at least
     * two characters. A match returns "Heroes 2" plus the format qualifier. Otherwise the
     * untouched input comes back, which callers detect by comparing the result with what they
     * passed in.
     */
    static String extractSequelPrefixBeforeSubtitle(String title) {
        if (title == null) return "";
        String cleaned = title.replaceAll("<[^>]*>", "").trim();
        String qualifier = extractMediaFormatQualifier(cleaned);
        String unicodeNormalized = SearchVariants.normalizeUnicodeRoman(cleaned);
        // The numeral alternatives list longer forms before their prefixes (VIII before VII, III
        // before II, and IX, IV and VI before V), so the longest numeral is tried first.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                "^([\\u4e00-\\u9fa5A-Za-z]{2,14}\\s*(?:[2-9]|VIII|VII|III|IX|IV|VI|II|V|第\\s*[二三四五六七八九2-9]\\s*[季部]))" +
                        "\\s*(?:[：:·\\-—]\\s*|\\s+)[\\u4e00-\\u9fa5A-Za-z0-9]{2,}.*$"
        ).matcher(unicodeNormalized);
        if (matcher.matches()) {
            return matcher.group(1).trim() + qualifier;
        }
        return title;
    }

    /**
     * Produces the key used for every exact title check. It removes HTML, drops bracketed tags
     * unless they mark a season, removes format words and a trailing year, applies
     * SearchVariants.canonicalSearchKey and appends the qualifier. "X漫剧" and "X" therefore end
     * with different keys even though the word itself is removed. Unlike
     * normalizeTitleForBackdrop, brackets holding format words are removed here, since the
     * qualifier already carries the format.
     */
    static String normalizeForStrictCompare(String raw) {
        if (raw == null) return "";
        String noHtml = raw.replaceAll("<[^>]*>", "");
        String qualifier = extractMediaFormatQualifier(noHtml);

        String cleaned = noHtml.replaceAll("【(?![^】]*(?:第\\s*[一二三四五六七八九十2-9]+\\s*[季部]|(?i)season\\s*\\d))[^】]*】" +
                "|\\[(?![^\\]]*(?:第\\s*[一二三四五六七八九十2-9]+\\s*[季部]|(?i)season\\s*\\d))[^\\]]*\\]" +
                "|\\((?![^)]*(?:第\\s*[一二三四五六七八九十2-9]+\\s*[季部]|(?i)season\\s*\\d))[^)]*\\)" +
                "|（(?![^）]*(?:第\\s*[一二三四五六七八九十2-9]+\\s*[季部]|(?i)season\\s*\\d))[^）]*）", " ");

        cleaned = cleaned.replaceAll("(?:动态漫|短漫|漫剧|漫画|真人版|真人剧)", "");
        cleaned = cleaned.replaceAll("(?<=[\\u4e00-\\u9fa5A-Za-z])\\s*(?:19|20)\\d{2}\\s*$", "");
        cleaned = SearchVariants.canonicalSearchKey(cleaned);
        return (cleaned + qualifier).trim();
    }

    /**
     * Looks in memory under title#year, then under the year-less key, and applies a hit at once.
     * Otherwise it returns when a wide bitmap for the same title is already set, or starts a
     * background search. The search tries the tv_wide_v4_ disk file, then Douban stills, then
     * Bilibili horizontal covers. The first URL whose bytes pass decodeWideBytes is saved to disk,
     * cached and posted. requestRev and savedGen are rechecked before each download, so a newer
     * request or activity generation stops the loop.
     */
    void resolveHdBackdrop(String title, String year, String actor, String director, String currentAddress) {
        String normalizedTitle = normalizeTitleForBackdrop(title);
        if (normalizedTitle.isEmpty()) return;

        // Requests with a fixture.test address, and the two titles checked on the next line,
        // return without any lookup.
        if (currentAddress != null && currentAddress.contains("fixture.test")) return;
        if ("选集响应样本".equals(normalizedTitle) || "独立调度".equals(normalizedTitle)) return;

        String cleanYear = extractFourDigitYear(year);
        String memoryKey = (normalizedTitle + "#" + cleanYear).toLowerCase(Locale.ROOT);
        Bitmap memory = WIDE_MEM_CACHE.get(memoryKey);
        // Entries are only stored under memoryKey, so the year-less key holds bitmaps from
        // requests that had no year. A request with a year falls back to those.
        if (memory == null && !cleanYear.isEmpty()) {
            memory = WIDE_MEM_CACHE.get((normalizedTitle + "#").toLowerCase(Locale.ROOT));
        }
        if (memory != null && !memory.isRecycled()) {
            applyWideBitmap(memory);
            return;
        }
        if (backdrop.wideBitmap != null && !backdrop.wideBitmap.isRecycled() && Objects.equals(title == null ? "" : title.trim(), this.currentTitle)) {
            return;
        }

        int requestRev = ++hdRevision;
        int savedGen = activity.generation;

        HD_POOL.execute(() -> {
            if (requestRev != hdRevision || savedGen != activity.generation) return;
            try {
                File diskFile = new File(activity.getCacheDir(), "tv_wide_v4_" + Integer.toHexString(memoryKey.hashCode()) + ".img");
                // The file name is the hex hashCode of memoryKey. Files of 8192 bytes or less are
                // skipped, matching decodeWideBytes's minimum, and a file that fails to decode
                // falls through to a fresh network search.
                if (diskFile.exists() && diskFile.length() > 8192) {
                    Bitmap wideResult = decodeWideBytes(readFileBytes(diskFile));
                    if (wideResult != null) {
                        WIDE_MEM_CACHE.put(memoryKey, wideResult);
                        postWideBitmap(wideResult, requestRev, savedGen);
                        return;
                    }
                }

                LinkedHashSet<String> verifiedUrls = new LinkedHashSet<>();
                // Bilibili is searched only when Douban yielded no still URL, and the loop below
                // takes the first URL in insertion order that decodes.
                collectVerifiedDoubanStills(normalizedTitle, cleanYear, actor, director, verifiedUrls);
                if (verifiedUrls.isEmpty()) {
                    collectVerifiedBilibiliHorizontalCovers(normalizedTitle, cleanYear, verifiedUrls);
                }

                for (String url : verifiedUrls) {
                    if (requestRev != hdRevision || savedGen != activity.generation) return;
                    byte[] bytes = downloadImageBytes(url, 5500);
                    if (bytes == null || bytes.length < 10240) continue;

                    Bitmap decoded = decodeWideBytes(bytes);
                    if (decoded == null) continue;
                    // A failed disk write is ignored; the decoded bitmap is still cached in memory
                    // and shown.
                    try (FileOutputStream fos = new FileOutputStream(diskFile)) {
                        fos.write(bytes);
                    } catch (Exception ignore) {}
                    WIDE_MEM_CACHE.put(memoryKey, decoded);
                    postWideBitmap(decoded, requestRev, savedGen);
                    return;
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Runs on an HD_POOL thread and computes the ambient colour and a 96x54 (16:9) blur before
     * posting, so only field assignment happens on the UI thread. A newer hdRevision, a changed
     * generation or a finishing activity discards the result and recycles the blur. Unlike soften,
     * a wide image always replaces the ambient colour.
     */
    private void postWideBitmap(Bitmap wideResult, int requestRev, int savedGen) {
        int ambientColor = MobileDetailScreen.extractAmbientColor(wideResult, 0xFF090C14);
        Bitmap wideBlurred = createSoftenedBitmap(wideResult, 96, 54, 3, 2);
        activity.ui.post(() -> {
            if (requestRev != hdRevision || savedGen != activity.generation || activity.isFinishing()) {
                if (wideBlurred != null && wideBlurred != wideResult) wideBlurred.recycle();
                return;
            }
            backdrop.wideBitmap = wideResult;
            backdrop.wideBlurredBitmap = wideBlurred;
            backdrop.ambientColor = ambientColor;
            if (onAmbientChanged != null) {
                onAmbientChanged.onAmbientChanged(ambientColor);
            }
            backdrop.invalidate();
        });
    }

    /**
     * Sets the cached wide bitmap synchronously so the next draw shows it sharp, then builds its
     * blur and ambient colour on HD_POOL. Bumping hdRevision drops older pending wide results.
     * Until the blur arrives, drawHorizontalHero dissolves into the poster blur instead. The
     * posted check compares only hdRevision and finishing, not activity.generation.
     */
    private void applyWideBitmap(Bitmap source) {
        backdrop.wideBitmap = source;
        int requestRev = ++hdRevision;
        HD_POOL.execute(() -> {
            int ambientColor = MobileDetailScreen.extractAmbientColor(source, 0xFF090C14);
            Bitmap blurred = createSoftenedBitmap(source, 96, 54, 3, 2);
            activity.ui.post(() -> {
                if (requestRev != hdRevision || activity.isFinishing()) {
                    if (blurred != null && blurred != source) blurred.recycle();
                    return;
                }
                backdrop.wideBlurredBitmap = blurred;
                backdrop.ambientColor = ambientColor;
                if (onAmbientChanged != null) {
                    onAmbientChanged.onAmbientChanged(ambientColor);
                }
                backdrop.invalidate();
            });
        });
        backdrop.invalidate();
    }

    /**
     * Reads the dimensions first without allocating pixels, and rejects anything under 600x330 or
     * narrower than 1.18 times its height; a failed header read leaves -1 dimensions and is
     * rejected too. The sample size doubles while the halved image would still be at least
     * 1440x810. A 3840x2160 image decodes at sample 2 as 1920x1080, and a 2880x1620 image decodes
     * at sample 2 as 1440x810.
     */
    private static Bitmap decodeWideBytes(byte[] bytes) {
        if (bytes == null || bytes.length < 8192) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 600 || bounds.outHeight < 330) return null;
        if (bounds.outWidth < bounds.outHeight * 1.18f) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= 1440 && bounds.outHeight / (sample * 2) >= 810) {
            sample *= 2;
        }
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    /**
     * Returns the whole file, or null on any error. Callers pass the result to decoders that
     * reject null.
     */
    private static byte[] readFileBytes(File file) {
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length())) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    static void resolveHdPortraitPoster(
            MainActivity activity,
            String title,
            String year,
            String subTitle,
            String director,
            String currentPosterUrl,
            MainActivity.Done<Bitmap> done
    ) {
        resolveHdPortraitPoster(activity, title, year, subTitle, director, currentPosterUrl, true, done);
    }

    /**
     * Tries the upgraded form of the current poster URL first. When Douban fallback is allowed and
     * a title exists, Douban posters follow, then Bilibili vertical covers, and the first download
     * that passes decodePortraitHdBytes wins. done runs at most once: synchronously on a memory
     * hit, otherwise on the UI thread via activity.ui. It never runs when nothing qualifies or the
     * generation has changed. Without fallback the call does nothing unless an upgraded URL
     * differing from the current one exists.
     */
    static void resolveHdPortraitPoster(
            MainActivity activity,
            String title,
            String year,
            String subTitle,
            String director,
            String currentPosterUrl,
            boolean allowDoubanFallback,
            MainActivity.Done<Bitmap> done
    ) {
        if (activity == null || done == null) {
            return;
        }
        if (currentPosterUrl != null && currentPosterUrl.contains("fixture.test")) {
            return;
        }
        String normalizedTitle = normalizeTitleForBackdrop(title);
        if ("选集响应样本".equals(normalizedTitle) || "独立调度".equals(normalizedTitle)) {
            return;
        }
        String cleanYear = extractFourDigitYear(year);
        boolean hasCurrentPoster = Cms.isHttp(currentPosterUrl);
        String upgraded = hasCurrentPoster ? ImageLoader.upgradePosterUrl(currentPosterUrl, true) : "";
        // hasUpgrade needs an http current URL whose upgraded form is non-empty and different. An
        // already-upgraded URL leaves only the Douban and Bilibili sources.
        boolean hasUpgrade = hasCurrentPoster && !upgraded.isEmpty() && !upgraded.equals(currentPosterUrl);
        if (!allowDoubanFallback && !hasUpgrade) {
            return;
        }
        if (normalizedTitle.isEmpty() && !hasUpgrade) {
            return;
        }
        // The key joins the strict title, the year and the upgraded URL, with "hd:" marking
        // fallback mode, so results found with and without Douban fallback never share an entry.
        // With fallback, no upgrade and year 2019, the key is "portrait_v4|<strict
        // title>|2019|hd:".
        String cacheKey = "portrait_v4|"
                + normalizeForStrictCompare(normalizedTitle)
                + "|" + cleanYear
                + "|" + (allowDoubanFallback ? "hd:" + upgraded : upgraded);
        Bitmap cached = PORTRAIT_HD_MEM_CACHE.get(cacheKey);
        if (cached != null && !cached.isRecycled()) {
            try {
                done.accept(cached);
            } catch (Exception ignored) {
            }
            return;
        }
        int savedGen = activity.generation;
        boolean tryUpgrade = hasUpgrade;
        HD_POOL.execute(() -> {
            if (savedGen != activity.generation || activity.isFinishing()) {
                return;
            }
            try {
                // The disk file name hashes the whole cache key. Files of 12288 bytes or less are
                // ignored, matching the decoder's minimum.
                File disk = new File(activity.getCacheDir(), "mob_hd_poster_v4_" + Integer.toHexString(cacheKey.hashCode()) + ".img");
                if (disk.exists() && disk.length() > 12288) {
                    byte[] diskBytes = readFileBytes(disk);
                    Bitmap decodedDisk = decodePortraitHdBytes(diskBytes);
                    if (decodedDisk != null) {
                        PORTRAIT_HD_MEM_CACHE.put(cacheKey, decodedDisk);
                        activity.ui.post(() -> {
                            if (savedGen != activity.generation || activity.isFinishing()) return;
                            try {
                                done.accept(decodedDisk);
                            } catch (Exception ignored) {
                            }
                        });
                        return;
                    }
                }
                LinkedHashSet<String> candidates = new LinkedHashSet<>();
                // The LinkedHashSet keeps insertion order and drops repeated URLs, so the upgraded
                // current poster is always tried before any search result.
                if (tryUpgrade) {
                    candidates.add(upgraded);
                }
                if (allowDoubanFallback && !normalizedTitle.isEmpty()) {
                    collectVerifiedDoubanPosters(normalizedTitle, cleanYear, subTitle, director, candidates);
                    collectVerifiedBilibiliVerticalCovers(normalizedTitle, cleanYear, candidates);
                }
                for (String url : candidates) {
                    if (savedGen != activity.generation || activity.isFinishing()) return;
                    byte[] bytes = downloadImageBytes(url, 5500);
                    if (bytes == null || bytes.length < 12288) continue;
                    Bitmap decoded = decodePortraitHdBytes(bytes);
                    if (decoded == null) continue;
                    try (FileOutputStream fos = new FileOutputStream(disk)) {
                        fos.write(bytes);
                    } catch (Exception ignored) {
                    }
                    PORTRAIT_HD_MEM_CACHE.put(cacheKey, decoded);
                    activity.ui.post(() -> {
                        if (savedGen != activity.generation || activity.isFinishing()) return;
                        try {
                            done.accept(decoded);
                        } catch (Exception ignored) {
                        }
                    });
                    return;
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Accepts any aspect ratio at 460x620 or larger, and halves the sample size while the result
     * would stay at least 1080x1620. A 2160x3240 image therefore decodes as 1080x1620, and a
     * 2000x3000 image decodes at full size.
     */
    private static Bitmap decodePortraitHdBytes(byte[] bytes) {
        if (bytes == null || bytes.length < 12288) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 460 || bounds.outHeight < 620) return null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= 1080 && bounds.outHeight / (sample * 2) >= 1620) {
            sample *= 2;
        }
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    /**
     * Holds an immutable result in which a douban value below 2.0 and an rtPercent at or below 0
     * mean unknown (0 and -1 are used). fetchedAtMs is 0 for values read straight from a video and
     * the finish time for lookups; MEDIA_RATINGS_CACHE uses it for the ten-minute freshness test.
     */
    static final class Ratings {
        final double douban;
        final int rtPercent;
        final long fetchedAtMs;

        Ratings(double douban, int rtPercent, long fetchedAtMs) {
            this.douban = douban;
            this.rtPercent = rtPercent;
            this.fetchedAtMs = fetchedAtMs;
        }
    }

    /**
     * score ranks the candidates. The suggestion phase gives 100, 65 or 45 by year match, and the
     * mobile-search phase gives up to 105 (40 for a poster, 30 for released, 35 for rated). rating
     * stays 0 until a mobile-search hit supplies one, and isTv is set only from suggestion entries
     * with an episode field.
     */
    private static final class DoubanCandidate {
        final String id;
        final String imgUrl;
        final double rating;
        final int score;
        final boolean isTv;
        final String subTitle;

        DoubanCandidate(String id, String imgUrl, double rating, int score, boolean isTv, String subTitle) {
            this.id = id;
            this.imgUrl = imgUrl;
            this.rating = rating;
            this.score = score;
            this.isTv = isTv;
            this.subTitle = subTitle == null ? "" : subTitle.trim();
        }
    }

    /**
     * Maps ideographic and no-break spaces to plain spaces, then finds the first Douban-style
     * label followed by a score; "豆瓣评分：8.7分" gives 8.7. Only that first match is checked, and a
     * 10.0 found there lies outside 2.0–9.9 and yields 0.
     */
    static double extractDoubanScoreFromText(String text) {
        if (text == null || text.isEmpty()) return 0;
        String normalized = text.replace('\u3000', ' ').replace('\u00A0', ' ');
        Pattern pattern = Pattern.compile("(?:豆瓣(?:评分)?|Douban(?:\\s*评分)?|评分)\\s*[:：为是]?\\s*([2-9]\\.[0-9]|10\\.0)\\s*分?", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(normalized);
        if (matcher.find()) {
            try {
                double value = Double.parseDouble(matcher.group(1));
                if (value >= 2.0 && value <= 9.9) return value;
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /**
     * Accepts either a label followed by a percentage ("烂番茄新鲜度 93%" gives 93) or a percentage
     * followed by a label ("93%的新鲜度"). group(1) holds the number for the first form and group(2)
     * for the second. Only the first match counts, and 0 or anything above 100 yields -1.
     */
    static int extractRtPercentFromText(String text) {
        if (text == null || text.isEmpty()) return -1;
        String normalized = text.replace('\u3000', ' ').replace('\u00A0', ' ');
        Pattern pattern = Pattern.compile(
                "(?:烂番茄(?:新鲜度|指数|好评率|评分|口碑)?[^0-9%\\n，。；！？]{0,8}|Tomatometer[^0-9%\\n]{0,18}|" +
                        "Rotten\\s*Tomatoes[^0-9%\\n]{0,24})\\s*(\\d{1,3})\\s*%|(\\d{1,3})\\s*%\\s*(?:的)?(?:烂番茄|新鲜度|Tomatometer)",
                Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(normalized);
        if (matcher.find()) {
            String valueStr = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            if (valueStr != null) {
                try {
                    int value = Integer.parseInt(valueStr);
                    if (value >= 1 && value <= 100) return value;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return -1;
    }

    /**
     * Tags become spaces so neighbouring text does not merge. Entities are decoded once, &amp;
     * last, so "&amp;quot;" ends as "&quot;".
     */
    private static String stripHtmlSnippet(String html) {
        // Entities other than the five replaced below stay as written.
        if (html == null || html.isEmpty()) return "";
        return html.replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ")
                .replace('\u3000', ' ')
                .replace('\u00A0', ' ')
                .replace("&quot;", "\"")
                .replace("&amp;", "&")
                .replace("&#39;", "'")
                .replace("&middot;", "·")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * A title counts as found by plain lowercase containment or by containment of the strict keys.
     * The subtitle is tried only when the title misses and has at least three characters. With an
     * expected year of 2019, a snippet naming only 2015 is rejected (difference 4) and one naming
     * only 2016 passes (3 is neither close nor far). One naming both 2019 and 2005 also passes. A
     * year of 0 or less skips the check.
     */
    private static boolean snippetMatchesTitleAndYear(String snippet, String title, String subTitle, int year) {
        if (snippet == null || snippet.isEmpty()) return false;
        String lowerSnippet = snippet.toLowerCase(Locale.ROOT);
        String strictSnippet = normalizeForStrictCompare(snippet);
        String displayTitle = normalizeTitleForBackdrop(title);
        String titleLower = displayTitle.toLowerCase(Locale.ROOT);
        String titleStrict = normalizeForStrictCompare(displayTitle);
        boolean titleHit = (!titleLower.isEmpty() && lowerSnippet.contains(titleLower))
                || (!titleStrict.isEmpty() && strictSnippet.contains(titleStrict));
        if (!titleHit && subTitle != null && subTitle.trim().length() >= 3) {
            String subLower = subTitle.trim().toLowerCase(Locale.ROOT);
            String subStrict = normalizeForStrictCompare(subTitle);
            titleHit = lowerSnippet.contains(subLower)
                    || (subStrict.length() >= 3 && strictSnippet.contains(subStrict));
        }
        if (!titleHit) return false;
        if (year > 0) {
            // Reject snippets that only mention years clearly unrelated to the expected one.
            Matcher yearMatcher = Pattern.compile("\\b((?:19|20)\\d{2})\\b").matcher(snippet);
            boolean hasYearInSnippet = false;
            boolean yearClose = false;
            boolean yearFarOff = false;
            while (yearMatcher.find()) {
                int candidateYear = parseYearInt(yearMatcher.group(1));
                if (candidateYear <= 0) continue;
                hasYearInSnippet = true;
                int diff = Math.abs(candidateYear - year);
                if (diff <= 2) yearClose = true;
                if (diff >= 4) yearFarOff = true;
            }
            if (hasYearInSnippet && !yearClose && yearFarOff) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans each Bing result block (li class b_algo) in page order and checks its text against the
     * title and year. In a block that passes, the first labelled percentage in range is returned.
     * If there is none, a block linking rottentomatoes.com falls back to its first bare
     * percentage. Returns -1 when no block qualifies.
     */
    static int extractRtPercentFromBingHtml(String html, String title, String subTitle, int year) {
        if (html == null || html.isEmpty()) return -1;
        Pattern algoPattern = Pattern.compile("<li\\s+class=\"b_algo\"[\\s\\S]*?</li>", Pattern.CASE_INSENSITIVE);
        Matcher algoMatcher = algoPattern.matcher(html);
        Pattern ratingPattern = Pattern.compile(
                "(?:烂番茄(?:新鲜度|指数|好评率|评分|口碑)?[^0-9%\\n，。；！？]{0,8}|Rotten\\s*Tomatoes[^0-9%\\n]{0,28}|Tomatometer[^0-9%\\n]{0,22})\\s*(\\d{1,3})\\s*%" +
                        "|(\\d{1,3})\\s*%\\s*(?:的)?(?:烂番茄|新鲜度|Tomatometer|on\\s+Rotten\\s+Tomatoes)",
                Pattern.CASE_INSENSITIVE
        );
        while (algoMatcher.find()) {
            String block = algoMatcher.group(0);
            String plain = stripHtmlSnippet(block);
            if (!snippetMatchesTitleAndYear(plain, title, subTitle, year)) continue;
            String blockLower = block.toLowerCase(Locale.ROOT);
            // The domain check runs on the raw block, so a link target that appears only inside an
            // href still counts.
            boolean isRt = blockLower.contains("rottentomatoes.com");
            Matcher ratingMatcher = ratingPattern.matcher(plain);
            if (ratingMatcher.find()) {
                String valueStr = ratingMatcher.group(1) != null ? ratingMatcher.group(1) : ratingMatcher.group(2);
                if (valueStr != null) {
                    try {
                        int value = Integer.parseInt(valueStr);
                        if (value >= 1 && value <= 100) return value;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            if (isRt) {
                Matcher looseMatcher = Pattern.compile("\\b(\\d{1,3})%").matcher(plain);
                if (looseMatcher.find()) {
                    try {
                        int value = Integer.parseInt(looseMatcher.group(1));
                        if (value >= 1 && value <= 100) return value;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Runs the same block scan for Douban scores, without a subtitle fallback. The first matching
     * score from 2.0 to 9.9 is returned, else 0.
     */
    static double extractDoubanScoreFromBingHtml(String html, String title, int year) {
        if (html == null || html.isEmpty()) return 0;
        Pattern algoPattern = Pattern.compile("<li\\s+class=\"b_algo\"[\\s\\S]*?</li>", Pattern.CASE_INSENSITIVE);
        Matcher algoMatcher = algoPattern.matcher(html);
        Pattern ratingPattern = Pattern.compile("(?:豆瓣(?:评分)?|Douban[^0-9\\n]{0,16})\\s*[:：为是]?\\s*([2-9]\\.[0-9])\\s*分?", Pattern.CASE_INSENSITIVE);
        while (algoMatcher.find()) {
            String plain = stripHtmlSnippet(algoMatcher.group(0));
            if (!snippetMatchesTitleAndYear(plain, title, "", year)) continue;
            Matcher scoreMatcher = ratingPattern.matcher(plain);
            if (scoreMatcher.find()) {
                try {
                    double score = Double.parseDouble(scoreMatcher.group(1));
                    if (score >= 2.0 && score <= 9.9) return score;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return 0;
    }

    /**
     * Queries with the title and, when it differs, its sequel prefix. Phase one reads the
     * subject_suggest JSON, skips people, keeps only exact strict-key matches and scores them by
     * year; the first query that yields a candidate ends it. Phase two parses the mobile search
     * page to add subjects and fill in ratings, ending once any candidate is rated. The list is
     * then sorted by descending score, a stable sort in which ties keep discovery order.
     */
    private static List<DoubanCandidate> findVerifiedDoubanSubjects(String rawTitle, String year) {
        List<DoubanCandidate> candidates = new ArrayList<>();
        String strictTitle = normalizeForStrictCompare(rawTitle);
        if (strictTitle.isEmpty()) return candidates;

        String sequelPrefix = extractSequelPrefixBeforeSubtitle(rawTitle);
        String strictSequelPrefix = normalizeForStrictCompare(sequelPrefix);
        String cleanYear = extractFourDigitYear(year);
        int expectedYear = parseYearInt(cleanYear);
        // extractSequelPrefixBeforeSubtitle returns its input when no sequel pattern matches, so
        // equality means there is no separate prefix to search.
        String[] querySet = sequelPrefix.equals(rawTitle) ? new String[]{rawTitle} : new String[]{rawTitle, sequelPrefix};
        for (String query : querySet) {
            try {
                String encodedQuery = URLEncoder.encode(query, "UTF-8");
                String url = "https://movie.douban.com/j/subject_suggest?q=" + encodedQuery;
                String json = httpGetText(url, "https://movie.douban.com/", false, 3400);
                if (json != null && json.trim().startsWith("[")) {
                    JSONArray arr = new JSONArray(json);
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject item = arr.optJSONObject(j);
                        if (item == null) continue;
                        String typeValue = item.optString("type", "");
                        String urlValue = item.optString("url", "");
                        if (urlValue.contains("/celebrity/") || urlValue.contains("/personage/") || "celebrity".equalsIgnoreCase(typeValue)) {
                            continue;
                        }
                        String subId = item.optString("id").trim();
                        if (subId.isEmpty()) continue;
                        String titleValue = item.optString("title");
                        String subTitleValue = item.optString("sub_title");
                        String strictTitleValue = normalizeForStrictCompare(titleValue);
                        String strictSequelValue = normalizeForStrictCompare(extractSequelPrefixBeforeSubtitle(titleValue));
                        String strictSubTitle = normalizeForStrictCompare(subTitleValue);
                        boolean exactTitle = strictTitle.equals(strictTitleValue)
                                || strictTitle.equals(strictSequelValue)
                                || strictTitle.equals(strictSubTitle)
                                || strictSequelPrefix.equals(strictTitleValue);
                        if (!exactTitle) continue;
                        String subjectYear = extractFourDigitYear(item.optString("year"));
                        int actualYear = parseYearInt(subjectYear);
                        int score;
                        // With an expected year of 2019, a subject from 2019 scores 100, one from
                        // 2018 or 2020 scores 65, and anything further away is dropped. When
                        // either year is unknown, the subject is kept at 45.
                        if (expectedYear > 0 && actualYear > 0) {
                            int diff = Math.abs(expectedYear - actualYear);
                            if (diff == 0) {
                                score = 100;
                            } else if (diff == 1) {
                                score = 65;
                            } else {
                                continue;
                            }
                        } else {
                            score = 45;
                        }
                        boolean isTvCandidate = !item.optString("episode", "").trim().isEmpty();
                        candidates.add(new DoubanCandidate(subId, item.optString("img", "").trim(), 0, score, isTvCandidate, subTitleValue));
                    }
                }
                if (!candidates.isEmpty()) {
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        for (String query : querySet) {
            try {
                String encodedQuery = URLEncoder.encode(query, "UTF-8");
                String searchUrl = "https://m.douban.com/search/?query=" + encodedQuery + "&type=movie";
                String html = httpGetText(searchUrl, "https://m.douban.com/", true, 3800);
                if (html != null && html.contains("/movie/subject/")) {
                    Matcher linkMatcher = Pattern.compile("<a\\s+href=\"/movie/subject/(\\d+)/\"[^>]*>([\\s\\S]*?)</a>", Pattern.CASE_INSENSITIVE).matcher(html);
                    while (linkMatcher.find()) {
                        String id = linkMatcher.group(1).trim();
                        String inner = linkMatcher.group(2);
                        Matcher titleMatcher = Pattern.compile("<span\\s+class=\"subject-title\"[^>]*>([^<]+)</span>", Pattern.CASE_INSENSITIVE).matcher(inner);
                        if (!titleMatcher.find()) continue;
                        String foundTitle = titleMatcher.group(1).trim();
                        String strictFound = normalizeForStrictCompare(foundTitle);
                        String strictFoundSequel = normalizeForStrictCompare(extractSequelPrefixBeforeSubtitle(foundTitle));
                        boolean isExactTitle = strictTitle.equals(strictFound)
                                || strictSequelPrefix.equals(strictFound)
                                || strictTitle.equals(strictFoundSequel);
                        if (!isExactTitle) continue;
                        // A block containing "default" is treated as missing art and one
                        // containing "尚未" as unreleased. Both lower the score, and missing art
                        // also leaves imgUrl empty.
                        boolean missingPoster = inner.contains("default");
                        boolean unreleased = inner.contains("尚未");
                        String imgUrl = "";
                        Matcher imgSrcMatcher = Pattern.compile("src=\"(https?://[^\"]+)\"").matcher(inner);
                        if (imgSrcMatcher.find() && !missingPoster) {
                            imgUrl = imgSrcMatcher.group(1).trim();
                        }
                        double rating = 0.0;
                        Matcher ratingMatcher = Pattern.compile("data-rating=\"([0-9.]+)\"|<span[^>]*>([2-9]\\.[0-9]|10\\.0)(?:分)?</span>").matcher(inner);
                        if (ratingMatcher.find()) {
                            String rStr = ratingMatcher.group(1) != null ? ratingMatcher.group(1) : ratingMatcher.group(2);
                            try {
                                rating = Double.parseDouble(rStr);
                                // A data-rating on a 0–100 scale is rescaled, so "45" becomes 4.5.
                                // Any value still outside 2.0–9.9 becomes 0.
                                if (rating > 10.0) rating = rating / 10.0;
                                if (rating < 2.0 || rating > 9.9) rating = 0;
                            } catch (Exception ignored) {
                            }
                        }
                        int score = 0;
                        score += missingPoster ? 0 : 40;
                        score += unreleased ? 0 : 30;
                        score += (rating >= 2.0) ? 35 : 0;

                        // A subject found earlier is replaced only when this hit brings a rating
                        // it lacked. The replacement keeps the larger score and prefers the
                        // existing image URL, and unrated repeats change nothing.
                        boolean found = false;
                        for (int i = 0; i < candidates.size(); i++) {
                            DoubanCandidate candidate = candidates.get(i);
                            if (candidate.id.equals(id)) {
                                if (rating >= 2.0 && candidate.rating < 2.0) {
                                    DoubanCandidate updated = new DoubanCandidate(
                                            candidate.id,
                                            candidate.imgUrl.isEmpty() ? imgUrl : candidate.imgUrl,
                                            rating,
                                            Math.max(candidate.score, score),
                                            candidate.isTv,
                                            candidate.subTitle
                                    );
                                    candidates.set(i, updated);
                                }
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            candidates.add(new DoubanCandidate(id, imgUrl, rating, score, false, ""));
                        }
                    }
                }
                boolean hasScored = false;
                for (DoubanCandidate candidate : candidates) {
                    if (candidate.rating >= 2.0) {
                        hasScored = true;
                        break;
                    }
                }
                if (hasScored) {
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        Collections.sort(candidates, (left, right) -> Integer.compare(right.score, left.score));
        for (DoubanCandidate candidate : candidates) {
            if (candidate.rating >= 2.0 && candidate.rating <= 9.9) {
                // Only the highest-scoring rated subject is cached, under both the year key and
                // the year-less key.
                DOUBAN_RATING_CACHE.put(strictTitle + "#" + cleanYear, candidate.rating);
                DOUBAN_RATING_CACHE.put(strictTitle + "#", candidate.rating);
                break;
            }
        }
        return candidates;
    }

    /**
     * Works through the top two candidates. It adds each candidate's suggestion image, then asks
     * the rexxar detail API, trying the candidate's likely type first. The first JSON-object reply
     * supplies ratings for the caches plus its large and then normal pic URLs. Every URL passes
     * through ImageLoader.upgradePosterUrl. Collection ends after the first candidate that added
     * anything, and any exception ends it early.
     */
    private static void collectVerifiedDoubanPosters(String rawTitle, String year, String subTitle, String director, Set<String> target) {
        try {
            String strictTitle = normalizeForStrictCompare(rawTitle);
            if (strictTitle.isEmpty()) return;

            List<DoubanCandidate> candidates = findVerifiedDoubanSubjects(rawTitle, year);
            if (candidates.isEmpty()) return;

            for (int i = 0; i < Math.min(2, candidates.size()); i++) {
                DoubanCandidate match = candidates.get(i);

                if (!match.imgUrl.isEmpty()) {
                    target.add(ImageLoader.upgradePosterUrl(match.imgUrl, true));
                }

                // The second type is requested only when the first reply does not start with '{',
                // because the loop breaks after the first object it parses.
                String[] endpointTypes = match.isTv ? new String[]{"tv", "movie"} : new String[]{"movie", "tv"};
                for (String apiType : endpointTypes) {
                    String itemJson = httpGetText("https://m.douban.com/rexxar/api/v2/" + apiType + "/" + match.id, "https://m.douban.com/movie/subject/" + match.id + "/", true, 3600);
                    if (itemJson != null && itemJson.trim().startsWith("{")) {
                        JSONObject itemObj = new JSONObject(itemJson);

                        JSONObject ratingNode = itemObj.optJSONObject("rating");
                        if (ratingNode != null) {
                            double score = ratingNode.optDouble("value", 0);
                            if (score >= 2.0 && score <= 9.9) {
                                DOUBAN_RATING_CACHE.put(strictTitle + "#" + extractFourDigitYear(year), score);
                                DOUBAN_RATING_CACHE.put(strictTitle + "#", score);
                            }
                        }

                        String introStr = itemObj.optString("intro", "");
                        int extractedRt = extractRtPercentFromText(introStr);
                        if (extractedRt > 0) {
                            RT_RATING_CACHE.put(strictTitle + "#" + extractFourDigitYear(year), extractedRt);
                            RT_RATING_CACHE.put(strictTitle + "#", extractedRt);
                        }

                        JSONObject picNode = itemObj.optJSONObject("pic");
                        if (picNode != null) {
                            String largeUrl = picNode.optString("large", "").trim();
                            if (!largeUrl.isEmpty()) {
                                target.add(ImageLoader.upgradePosterUrl(largeUrl, true));
                            }

                            String normalUrl = picNode.optString("normal", "").trim();
                            if (!normalUrl.isEmpty()) {
                                target.add(ImageLoader.upgradePosterUrl(normalUrl, true));
                            }
                        }
                        break;
                    }
                }
                if (!target.isEmpty()) break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks RT_RATING_CACHE under both keys, then tries up to three sources in order. The first
     * is a Bing search for the primary title with the year and Chinese RT terms. The second is a
     * Bing search for the subtitle with "Rotten Tomatoes". The last is the Baidu Baike page's meta
     * description. Each hit must pass snippetMatchesTitleAndYear against the full title; it is
     * cached under both keys and returned. -1 means nothing was found.
     */
    private static int fetchVerifiedRtPercent(String rawTitle, String subTitle, int year) {
        String strictTitle = normalizeForStrictCompare(rawTitle);
        String cleanYear = year > 0 ? String.valueOf(year) : "";
        Integer cached = RT_RATING_CACHE.get(strictTitle + "#" + cleanYear);
        if (cached == null) {
            cached = RT_RATING_CACHE.get(strictTitle + "#");
        }
        if (cached != null && cached > 0) {
            return cached;
        }

        // For a sequel the searches use the prefix, such as "Heroes 2", while validation still
        // uses the full title.
        String primaryTitle = extractSequelPrefixBeforeSubtitle(rawTitle);
        if (primaryTitle.isEmpty()) primaryTitle = rawTitle;
        String yearStr = year > 0 ? (year + " ") : "";

        try {
            String bingQuery = "\"" + primaryTitle + "\" " + yearStr + "烂番茄 新鲜度";
            String encodedQuery = URLEncoder.encode(bingQuery, "UTF-8");
            String searchUrl = "https://cn.bing.com/search?q=" + encodedQuery;
            String html = httpGetText(searchUrl, "https://cn.bing.com/", false, 2800);
            int found = extractRtPercentFromBingHtml(html, rawTitle, subTitle, year);
            if (found > 0) {
                RT_RATING_CACHE.put(strictTitle + "#" + cleanYear, found);
                RT_RATING_CACHE.put(strictTitle + "#", found);
                return found;
            }
        } catch (Exception ignored) {
        }

        // The English-style query runs only for a subtitle of at least three characters that
        // differs, ignoring case, from the primary title.
        if (subTitle != null && subTitle.trim().length() >= 3 && !subTitle.trim().equalsIgnoreCase(primaryTitle)) {
            try {
                String bingQuery = "\"" + subTitle.trim() + "\" " + yearStr + "\"Rotten Tomatoes\"";
                String encodedQuery = URLEncoder.encode(bingQuery, "UTF-8");
                String searchUrl = "https://cn.bing.com/search?q=" + encodedQuery;
                String html = httpGetText(searchUrl, "https://cn.bing.com/", false, 2800);
                int found = extractRtPercentFromBingHtml(html, rawTitle, subTitle.trim(), year);
                if (found > 0) {
                    RT_RATING_CACHE.put(strictTitle + "#" + cleanYear, found);
                    RT_RATING_CACHE.put(strictTitle + "#", found);
                    return found;
                }
            } catch (Exception ignored) {
            }
        }

        try {
            String baikeUrl = "https://baike.baidu.com/item/" + URLEncoder.encode(primaryTitle, "UTF-8");
            String html = httpGetText(baikeUrl, "https://baike.baidu.com/", false, 2600);
            if (html != null && !html.isEmpty()) {
                // Only the page's meta description is read, and it must pass the same title and
                // year check before its percentage counts.
                Pattern descPattern = Pattern.compile("<meta\\s+name=\"description\"\\s+content=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
                Matcher descMatcher = descPattern.matcher(html);
                if (descMatcher.find()) {
                    String plain = stripHtmlSnippet(descMatcher.group(1));
                    if (snippetMatchesTitleAndYear(plain, rawTitle, subTitle, year)) {
                        int found = extractRtPercentFromText(plain);
                        if (found > 0) {
                            RT_RATING_CACHE.put(strictTitle + "#" + cleanYear, found);
                            RT_RATING_CACHE.put(strictTitle + "#", found);
                            return found;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Works without network access. It takes the video's own Douban field, then text from remarks
     * and description, then cached values under the year key or the year-less key. Cached values
     * only fill what is still unknown. fetchedAtMs stays 0, and a null video gives (0, -1, 0).
     */
    static Ratings extractImmediateRatings(Cms.Video video) {
        if (video == null) {
            return new Ratings(0, -1, 0);
        }
        double douban = Cms.parseValidDoubanScore(video.doubanScore);
        String combinedText = (video.remarks == null ? "" : video.remarks)
                + " " + (video.description == null ? "" : video.description);
        if (douban < 2.0) {
            douban = extractDoubanScoreFromText(combinedText);
        }
        int rt = extractRtPercentFromText(combinedText);

        String strictTitle = normalizeForStrictCompare(normalizeTitleForBackdrop(video.title));
        String cleanYear = extractFourDigitYear(video.year);
        if (!strictTitle.isEmpty()) {
            if (douban < 2.0) {
                Double cachedDouban = DOUBAN_RATING_CACHE.get(strictTitle + "#" + cleanYear);
                if (cachedDouban == null) {
                    cachedDouban = DOUBAN_RATING_CACHE.get(strictTitle + "#");
                }
                if (cachedDouban != null && cachedDouban >= 2.0) {
                    douban = cachedDouban;
                }
            }
            if (rt <= 0) {
                Integer cachedRt = RT_RATING_CACHE.get(strictTitle + "#" + cleanYear);
                if (cachedRt == null) {
                    cachedRt = RT_RATING_CACHE.get(strictTitle + "#");
                }
                if (cachedRt != null && cachedRt > 0) {
                    rt = cachedRt;
                }
            }
        }
        return new Ratings(douban, rt, 0);
    }

    /**
     * done may run several times: synchronously with the immediate values or fresh cached values,
     * then via the UI thread with a Douban-only partial and the final result. Every call carries
     * at least one known value. Nothing more happens once both values are known. Otherwise a cache
     * entry under ten minutes old is merged and delivered. Failing that, one background lookup
     * runs per key, and every caller that joins receives its results.
     */
    static void resolveMediaRatings(MainActivity activity, Cms.Video seed, MainActivity.Done<Ratings> done) {
        if (activity == null || seed == null || done == null) {
            return;
        }
        Ratings immediate = extractImmediateRatings(seed);
        if (immediate.douban >= 2.0 || immediate.rtPercent > 0) {
            try {
                done.accept(immediate);
            } catch (Exception ignored) {
            }
        }
        // With both values already known, no lookup is needed. With only one known, the lookup
        // below still runs to fill in the other.
        if (immediate.douban >= 2.0 && immediate.rtPercent > 0) {
            return;
        }

        String rawTitle = normalizeTitleForBackdrop(seed.title);
        String strictTitle = normalizeForStrictCompare(rawTitle);
        if (strictTitle.isEmpty()) {
            return;
        }
        String cleanYear = extractFourDigitYear(seed.year);
        int expectedYear = parseYearInt(cleanYear);
        // A first line with more than one episode marks the item as likely TV, so the detail
        // lookup tries the tv endpoint first.
        boolean likelyTv = seed.lines != null && !seed.lines.isEmpty()
                && seed.lines.get(0) != null
                && seed.lines.get(0).episodes != null
                && seed.lines.get(0).episodes.size() > 1;
        // The key has the same title#year form as the per-source caches, so scores written under
        // cacheKey below are also found by extractImmediateRatings.
        String cacheKey = strictTitle + "#" + cleanYear;

        Ratings cachedRatings = MEDIA_RATINGS_CACHE.get(cacheKey);
        long now = System.currentTimeMillis();
        // Immediate values win over cached ones field by field. Even a cache entry with both
        // values unknown ends the call here, so a lookup that found nothing is not repeated for
        // ten minutes.
        if (cachedRatings != null && now - cachedRatings.fetchedAtMs < 10 * 60 * 1000L) {
            double mergedDouban = immediate.douban >= 2.0 ? immediate.douban : cachedRatings.douban;
            int mergedRt = immediate.rtPercent > 0 ? immediate.rtPercent : cachedRatings.rtPercent;
            if (mergedDouban >= 2.0 || mergedRt > 0) {
                try {
                    done.accept(new Ratings(mergedDouban, mergedRt, cachedRatings.fetchedAtMs));
                } catch (Exception ignored) {
                }
            }
            return;
        }

        int generation = activity.generation;
        // Delivery goes through activity.ui and is dropped once the activity's generation changes
        // or it is finishing, so late callbacks never reach a replaced screen.
        MainActivity.Done<Ratings> wrappedDone = ratings -> activity.ui.post(() -> {
            if (generation != activity.generation || activity.isFinishing()) return;
            try {
                done.accept(ratings);
            } catch (Exception ignored) {
            }
        });

        // Callers asking for the same title while a lookup runs share its result.
        CopyOnWriteArrayList<MainActivity.Done<Ratings>> inflightListeners = new CopyOnWriteArrayList<>();
        inflightListeners.add(wrappedDone);
        // putIfAbsent lets exactly one caller per key become the owner that starts the background
        // task. Later callers only add their listener.
        CopyOnWriteArrayList<MainActivity.Done<Ratings>> existing = INFLIGHT_RATINGS.putIfAbsent(cacheKey, inflightListeners);
        if (existing != null) {
            existing.add(wrappedDone);
            if (INFLIGHT_RATINGS.get(cacheKey) != existing) {
                // The lookup finished before the listener joined; its result is already cached.
                Ratings finished = MEDIA_RATINGS_CACHE.get(cacheKey);
                if (finished != null && (finished.douban >= 2.0 || finished.rtPercent > 0)) {
                    try {
                        wrappedDone.accept(finished);
                    } catch (Exception ignored) {
                    }
                }
            }
            return;
        }

        RATING_POOL.execute(() -> {
            double finalDouban = immediate.douban;
            int finalRt = immediate.rtPercent;
            String resolvedSubTitle = "";

            try {
                List<DoubanCandidate> verifiedDoubanSubjects = findVerifiedDoubanSubjects(rawTitle, cleanYear);
                for (DoubanCandidate match : verifiedDoubanSubjects) {
                    // The first non-empty subtitle among the sorted candidates becomes the English
                    // search term for the RT lookup.
                    if (resolvedSubTitle.isEmpty() && !match.subTitle.isEmpty()) {
                        resolvedSubTitle = match.subTitle;
                    }
                    if (finalDouban < 2.0 && match.rating >= 2.0) {
                        finalDouban = match.rating;
                    }
                }

                // The detail API is consulted only when no candidate carried a rating, and only
                // for the top two subjects. Its intro may also supply an RT value, and its aka
                // list may supply a subtitle.
                if (finalDouban < 2.0 && !verifiedDoubanSubjects.isEmpty()) {
                    for (int i = 0; i < Math.min(2, verifiedDoubanSubjects.size()); i++) {
                        if (finalDouban >= 2.0) break;
                        DoubanCandidate match = verifiedDoubanSubjects.get(i);
                        String[] endpointTypes = match.isTv || likelyTv ? new String[]{"tv", "movie"} : new String[]{"movie", "tv"};
                        for (String apiType : endpointTypes) {
                            String itemJson = httpGetText("https://m.douban.com/rexxar/api/v2/" + apiType + "/" + match.id, "https://m.douban.com/movie/subject/" + match.id + "/", true, 3400);
                            if (itemJson != null && itemJson.trim().startsWith("{")) {
                                JSONObject itemObj = new JSONObject(itemJson);
                                JSONObject ratingNode = itemObj.optJSONObject("rating");
                                if (ratingNode != null) {
                                    double score = ratingNode.optDouble("value", 0);
                                    if (score >= 2.0 && score <= 9.9) {
                                        finalDouban = score;
                                        DOUBAN_RATING_CACHE.put(cacheKey, score);
                                        DOUBAN_RATING_CACHE.put(strictTitle + "#", score);
                                    }
                                }
                                if (finalRt <= 0) {
                                    int extracted = extractRtPercentFromText(itemObj.optString("intro", ""));
                                    if (extracted > 0) {
                                        finalRt = extracted;
                                        RT_RATING_CACHE.put(cacheKey, extracted);
                                        RT_RATING_CACHE.put(strictTitle + "#", extracted);
                                    }
                                }
                                if (resolvedSubTitle.isEmpty()) {
                                    JSONArray akaArr = itemObj.optJSONArray("aka");
                                    if (akaArr != null) {
                                        for (int k = 0; k < akaArr.length(); k++) {
                                            String aka = akaArr.optString(k, "").trim();
                                            // The first alias with three consecutive Latin letters
                                            // becomes the subtitle for the English RT search.
                                            if (aka.matches(".*[A-Za-z]{3,}.*")) {
                                                resolvedSubTitle = aka;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                // The last Douban source is a Bing search for the quoted title, the year and
                // "豆瓣评分", parsed by extractDoubanScoreFromBingHtml.
                if (finalDouban < 2.0) {
                    String searchJoined = "\"" + rawTitle + "\" " + (expectedYear > 0 ? (expectedYear + " ") : "") + "豆瓣评分";
                    String searchUrl = "https://cn.bing.com/search?q=" + URLEncoder.encode(searchJoined, "UTF-8");
                    String searchHtml = httpGetText(searchUrl, "https://cn.bing.com/", false, 2600);
                    double extracted = extractDoubanScoreFromBingHtml(searchHtml, rawTitle, expectedYear);
                    if (extracted >= 2.0) {
                        finalDouban = extracted;
                        DOUBAN_RATING_CACHE.put(cacheKey, extracted);
                        DOUBAN_RATING_CACHE.put(strictTitle + "#", extracted);
                    }
                }

                // Deliver the Douban score early; the Rotten Tomatoes lookup may take longer.
                if (finalDouban >= 2.0 && finalRt <= 0) {
                    // rtPercent is -1 here, so receivers see the RT value as still unknown.
                    Ratings partial = new Ratings(finalDouban, -1, System.currentTimeMillis());
                    // Listeners come from the live map entry, so every caller that joined up to
                    // this point gets the partial result. The entry is still present, since only
                    // the finally block removes it.
                    CopyOnWriteArrayList<MainActivity.Done<Ratings>> doneCallbacks = INFLIGHT_RATINGS.get(cacheKey);
                    if (doneCallbacks != null) {
                        for (MainActivity.Done<Ratings> listener : doneCallbacks) {
                            try {
                                listener.accept(partial);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

                if (finalRt <= 0) {
                    finalRt = fetchVerifiedRtPercent(rawTitle, resolvedSubTitle, expectedYear);
                }
            } catch (Exception ignored) {
            } finally {
                // The finally block runs even after an exception, so values found before a failure
                // are still cached and delivered, and the inflight entry is always cleared.
                Ratings ratings = new Ratings(finalDouban, finalRt, System.currentTimeMillis());
                // The cache write comes before the removal. A caller who joins late and finds the
                // entry gone can then read the finished result from MEDIA_RATINGS_CACHE.
                MEDIA_RATINGS_CACHE.put(cacheKey, ratings);

                CopyOnWriteArrayList<MainActivity.Done<Ratings>> doneCallbacks = INFLIGHT_RATINGS.remove(cacheKey);
                if (doneCallbacks != null && (ratings.douban >= 2.0 || ratings.rtPercent > 0)) {
                    for (MainActivity.Done<Ratings> listener : doneCallbacks) {
                        try {
                            listener.accept(ratings);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Wraps the title and year in a bare Cms.Video and forwards only Douban scores of 2.0 or more.
     * As with resolveMediaRatings, done may run more than once, and the first call may happen
     * synchronously.
     */
    static void resolveDoubanRating(MainActivity activity, String title, String year, MainActivity.Done<Double> done) {
        if (activity == null || done == null) {
            return;
        }
        Cms.Video dummy = new Cms.Video();
        dummy.title = title;
        dummy.year = year;
        resolveMediaRatings(activity, dummy, ratings -> {
            if (ratings != null && ratings.douban >= 2.0) {
                done.accept(ratings.douban);
            }
        });
    }

    /**
     * Tries the bangumi and then the film search type, checking up to four results of each. A
     * title is accepted when it equals the strict key or the sequel prefix, or when its own prefix
     * equals the strict key. With a known year, an item's pubtime must fall within one year of it.
     * The first accepted item with a cover adds that URL and ends the search; an error moves on to
     * the next search type.
     */
    private static void collectVerifiedBilibiliVerticalCovers(String rawTitle, String year, Set<String> target) {
        String strictTitle = normalizeForStrictCompare(rawTitle);
        if (strictTitle.isEmpty()) return;
        String strictSequelPrefix = normalizeForStrictCompare(extractSequelPrefixBeforeSubtitle(rawTitle));
        int expectedYear = parseYearInt(year);
        for (String searchType : new String[]{"media_bangumi", "media_ft"}) {
            try {
                String url = "https://api.bilibili.com/x/web-interface/search/type?search_type=" + searchType
                        + "&keyword=" + URLEncoder.encode(rawTitle, "UTF-8");
                String json = httpGetText(url, "https://www.bilibili.com/", false, 3800);
                if (json == null || json.isEmpty()) continue;
                JSONObject root = new JSONObject(json);
                JSONObject data = root.optJSONObject("data");
                if (data == null) continue;
                JSONArray result = data.optJSONArray("result");
                if (result == null || result.length() == 0) continue;
                for (int i = 0; i < Math.min(4, result.length()); i++) {
                    JSONObject item = result.optJSONObject(i);
                    if (item == null) continue;
                    String itemTitle = item.optString("title");
                    String strictItem = normalizeForStrictCompare(itemTitle);
                    String strictItemPrefix = normalizeForStrictCompare(extractSequelPrefixBeforeSubtitle(itemTitle));
                    if (!(strictTitle.equals(strictItem) || strictSequelPrefix.equals(strictItem) || strictTitle.equals(strictItemPrefix))) {
                        continue;
                    }
                    if (expectedYear > 0) {
                        long pubtime = item.optLong("pubtime", 0);
                        if (pubtime > 0) {
                            java.util.Calendar cal = java.util.Calendar.getInstance();
                            // pubtime is in seconds, hence the multiplication by 1000, and its
                            // year is read in the device's default time zone.
                            cal.setTimeInMillis(pubtime * 1000);
                            if (Math.abs(cal.get(java.util.Calendar.YEAR) - expectedYear) > 1) continue;
                        }
                    }
                    String cover = normalizeCoverUrl(item.optString("cover"));
                    if (!cover.isEmpty()) {
                        target.add(cover);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads up to 20 photos for each of the top three candidates from the movie photos endpoint
     * and keeps at most four landscape ones, preferring each photo's large variant. The size and
     * ratio filter matches decodeWideBytes, so photos whose reported size would fail that decoder
     * are never downloaded. Stops after the first candidate that contributes a URL.
     */
    private static void collectVerifiedDoubanStills(String rawTitle, String year, String subTitle, String director, Set<String> target) {
        try {
            List<DoubanCandidate> candidates = findVerifiedDoubanSubjects(rawTitle, year);
            if (candidates.isEmpty()) return;

            for (int i = 0; i < Math.min(3, candidates.size()); i++) {
                if (!target.isEmpty()) break;
                DoubanCandidate match = candidates.get(i);
                String itemId = match.id;
                if (itemId == null || itemId.isEmpty()) continue;

                String apiUrl = "https://m.douban.com/rexxar/api/v2/movie/" + itemId + "/photos?count=20";
                String json = httpGetText(apiUrl, "https://m.douban.com/movie/subject/" + itemId + "/", true, 4500);
                if (json == null || !json.trim().startsWith("{")) continue;
                JSONObject root = new JSONObject(json);
                JSONArray photos = root.optJSONArray("photos");
                if (photos == null || photos.length() == 0) continue;

                int count = 0;
                for (int j = 0; j < photos.length() && count < 4; j++) {
                    JSONObject pObj = photos.optJSONObject(j);
                    if (pObj == null) continue;
                    JSONObject imgObj = pObj.optJSONObject("image");
                    if (imgObj == null) continue;

                    JSONObject variant = imgObj.optJSONObject("large");
                    if (variant == null) variant = imgObj.optJSONObject("normal");
                    if (variant == null) continue;

                    int vw = variant.optInt("width", 0);
                    int vh = variant.optInt("height", 0);
                    String vUrl = variant.optString("url", "").trim();

                    if (vw >= 600 && vh >= 330 && vw >= vh * 1.18f && !vUrl.isEmpty()) {
                        target.add(ImageLoader.upgradePosterUrl(vUrl, true));
                        count++;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Works like the vertical search but accepts only an exact strict-key match. For a match it
     * prefers the series horizontal_cover, otherwise adding the covers of up to two episodes. The
     * first item that adds anything ends the search, while an item outside the year window is
     * skipped without ending the loop.
     */
    private static void collectVerifiedBilibiliHorizontalCovers(String rawTitle, String year, Set<String> target) {
        String strictTitle = normalizeForStrictCompare(rawTitle);
        if (strictTitle.isEmpty()) return;

        int expectedYear = parseYearInt(year);
        for (String searchType : new String[]{"media_bangumi", "media_ft"}) {
            try {
                String url = "https://api.bilibili.com/x/web-interface/search/type?search_type=" + searchType
                        + "&keyword=" + URLEncoder.encode(rawTitle, "UTF-8");
                String json = httpGetText(url, "https://search.bilibili.com/", false, 3800);
                if (json == null || json.isEmpty()) continue;
                JSONObject root = new JSONObject(json);
                JSONObject data = root.optJSONObject("data");
                if (data == null) continue;
                JSONArray result = data.optJSONArray("result");
                if (result == null || result.length() == 0) continue;

                for (int i = 0; i < Math.min(4, result.length()); i++) {
                    JSONObject item = result.optJSONObject(i);
                    if (item == null) continue;
                    String itemTitle = item.optString("title");
                    String strictItem = normalizeForStrictCompare(itemTitle);

                    if (strictTitle.equals(strictItem)) {
                        if (expectedYear > 0) {
                            long pubtime = item.optLong("pubtime", 0);
                            if (pubtime > 0) {
                                java.util.Calendar cal = java.util.Calendar.getInstance();
                                cal.setTimeInMillis(pubtime * 1000);
                                if (Math.abs(cal.get(java.util.Calendar.YEAR) - expectedYear) > 1) continue;
                            }
                        }

                        String horizontalCover = normalizeCoverUrl(item.optString("horizontal_cover"));
                        if (!horizontalCover.isEmpty()) {
                            target.add(horizontalCover);
                            return;
                        }

                        JSONArray eps = item.optJSONArray("eps");
                        if (eps != null && eps.length() > 0) {
                            for (int k = 0; k < Math.min(2, eps.length()); k++) {
                                JSONObject epObj = eps.optJSONObject(k);
                                if (epObj == null) continue;
                                String epCover = normalizeCoverUrl(epObj.optString("cover"));
                                if (!epCover.isEmpty()) {
                                    target.add(epCover);
                                }
                            }
                            if (!target.isEmpty()) {
                                return;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns 0 for null, empty or non-numeric input, and callers treat 0 or less as an unknown
     * year.
     */
    private static int parseYearInt(String yearStr) {
        if (yearStr == null || yearStr.isEmpty()) return 0;
        try {
            return Integer.parseInt(yearStr.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Protocol-relative and plain http URLs are rewritten to https. The '@' cut applies only past
     * position 0, so a value beginning with '@' is kept whole.
     */
    private static String normalizeCoverUrl(String url) {
        if (url == null || url.isEmpty()) return "";
        String result = url.trim();
        if (result.startsWith("//")) {
            result = "https:" + result;
        } else if (result.startsWith("http://")) {
            result = "https://" + result.substring(7);
        }
        // Strips the image-processing suffix that follows '@'.
        int bangIdx = result.indexOf('@');
        if (bangIdx > 0) {
            result = result.substring(0, bangIdx);
        }
        return result;
    }

    /**
     * Sends a desktop or mobile browser user agent, a Chinese-first Accept-Language, a
     * host-specific cookie and the given referer, and follows redirects. The body is decoded as
     * UTF-8 whatever charset it declares. Any failure, including an HTTP error status that makes
     * getInputStream throw, returns null, and the connection is always disconnected.
     */
    private static String httpGetText(String url, String referer, boolean mobileAgent, int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent",
                    mobileAgent
                            ? "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 MicroMessenger/8.0.40"
                            : "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");
            connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
            if (url != null && url.contains("bilibili.com")) {
                connection.setRequestProperty("Cookie",
                        "buvid3=00000000-0000-0000-0000-000000000000infoc; b_nut=1700000000");
            } else if (url != null && url.contains("douban.com")) {
                connection.setRequestProperty("Cookie", "bid=" + SESSION_DOUBAN_BID);
                connection.setRequestProperty("Accept", "application/json, text/html, */*");
            }
            if (referer != null && !referer.isEmpty()) {
                connection.setRequestProperty("Referer", referer);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops reading once the response would exceed 2 MB.
                    if (output.size() + read > 2097152) {
                        // The truncated body is still returned, so a caller's JSON parse may fail
                        // on it and land in that caller's catch block.
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Uses a desktop user agent plus whatever headers ImageLoader.applyArtworkHeaders adds for the
     * URL. Unlike httpGetText, an oversized body yields null rather than a truncated result, and
     * any failure also yields null.
     */
    private static byte[] downloadImageBytes(String url, int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");
            ImageLoader.applyArtworkHeaders(connection, url, null);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Images larger than 8 MB are rejected.
                    if (output.size() + read > 8388608) {
                        return null;
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Holds the scene behind the poster. bitmap is the poster blur, rawBitmap the sharp poster,
     * wideBitmap a landscape hero and wideBlurredBitmap its blur. load, soften and the posted
     * callbacks assign them, and onDraw checks isRecycled before drawing each one.
     */
    final class Backdrop extends View {
        int ambientColor = 0xFF090C14;
        Bitmap bitmap;
        Bitmap rawBitmap;
        Bitmap wideBitmap;
        Bitmap wideBlurredBitmap;
        float scrollProgress = 0;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint veilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF dstRect = new RectF();
        final RectF wingRect = new RectF();

        Backdrop() {
            super(activity);
            setTag("detail-backdrop");
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        /**
         * Maps scroll distance to a progress of 0 to 1 over 42% of the view height, or over
         * dp(240) before layout; with a height of 1000, an offset of 210 gives 0.5. It redraws
         * only when progress moves by more than 0.004, which skips invalidations for tiny scrolls.
         */
        void setScrollOffset(int offset) {
            int h = getHeight();
            float threshold = Math.max(1f, h > 0 ? h * 0.42f : activity.dp(240f));
            float progress = Math.max(0f, Math.min(1f, offset / threshold));
            if (Math.abs(progress - scrollProgress) > 0.004f) {
                scrollProgress = progress;
                invalidate();
            }
        }

        /**
         * In non-immersive mode it paints a dark fill and the poster blur at alpha 135,
         * overscanned by 5% sideways and 15% vertically. Immersive mode fills with the ambient
         * colour and draws the scene in the top 80% of the view. A hero comes from the wide
         * bitmap, or else from a landscape raw poster. Otherwise the portrait fallback is used, or
         * else the blur alone. Veils then darken the top 16%, fade the scene's lower part into the
         * base colour and tint everything as scrolling progresses.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            int baseColor = immersiveMode ? ambientColor : 0xFF101013;
            canvas.drawColor(baseColor);

            if (!immersiveMode) {
                if (bitmap != null) {
                    paint.setAlpha(135);
                    canvas.drawBitmap(bitmap, null, new RectF(-w * 0.05f, -h * 0.15f, w * 1.05f, h * 1.15f), paint);
                    paint.setAlpha(255);
                }
                return;
            }

            Bitmap displayWide = null;
            if (wideBitmap != null && !wideBitmap.isRecycled()) {
                displayWide = wideBitmap;
            } else if (rawBitmap != null && !rawBitmap.isRecycled() && rawBitmap.getWidth() >= rawBitmap.getHeight() * 1.15f) {
                displayWide = rawBitmap;
            }

            float sceneHeight = h * 0.80f;
            if (displayWide != null) {
                drawHorizontalHero(canvas, w, h, sceneHeight, displayWide, baseColor);
            } else if (rawBitmap != null && !rawBitmap.isRecycled()) {
                drawUnstretchedVerticalFallback(canvas, w, h, sceneHeight, rawBitmap, baseColor);
            } else if (bitmap != null && !bitmap.isRecycled()) {
                paint.setAlpha(150);
                wingRect.set(0, 0, w, sceneHeight);
                canvas.drawBitmap(bitmap, null, wingRect, paint);
                paint.setAlpha(255);
            }

            int red = Color.red(baseColor);
            int green = Color.green(baseColor);
            int blue = Color.blue(baseColor);
            veilPaint.setShader(new LinearGradient(0, 0, 0, h * 0.16f,
                    new int[]{0x74000000, 0x26000000, 0}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h * 0.16f, veilPaint);
            veilPaint.setShader(null);

            veilPaint.setShader(new LinearGradient(0, sceneHeight * 0.46f, 0, sceneHeight,
                    new int[]{Color.argb(0, red, green, blue), Color.argb(96, red, green, blue), Color.argb(215, red, green, blue), Color.argb(255, red, green, blue)},
                    new float[]{0f, 0.45f, 0.82f, 1f}, Shader.TileMode.CLAMP));
            // The bottom veil reaches the full base colour at sceneHeight and extends 2 pixels
            // past it, so no seam shows against the plain fill below.
            canvas.drawRect(0, sceneHeight * 0.46f, w, sceneHeight + 2, veilPaint);
            veilPaint.setShader(null);

            if (scrollProgress > 0.005f) {
                // A progress of 0.5 gives alpha 119, and the cap of 238 leaves a trace of the
                // scene even when fully scrolled.
                int alpha = Math.min(238, Math.round(scrollProgress * 238f));
                veilPaint.setColor(Color.argb(alpha, red, green, blue));
                canvas.drawRect(0, 0, w, sceneHeight, veilPaint);
                veilPaint.setColor(Color.BLACK);
            }
        }

        /**
         * Scales the source to cover the scene and centres it horizontally, placing 22% of any
         * vertical overflow above the top so the upper part is favoured. For w 1080, sceneHeight
         * 1536 and a 1920x1080 source, the scale is max(0.5625, 1.422) = 1.422, giving a 2731x1536
         * image drawn at x = -825.
         */
        private void drawHorizontalHero(Canvas canvas, int w, int h, float sceneHeight, Bitmap src, int baseColor) {
            int srcW = src.getWidth();
            int srcH = src.getHeight();
            if (srcW <= 0 || srcH <= 0) return;

            float scale = Math.max(w / (float) srcW, sceneHeight / (float) srcH);
            float drawW = srcW * scale;
            float drawH = srcH * scale;
            float dstX = (w - drawW) * 0.5f;
            float dstY = (sceneHeight - drawH) * 0.22f;
            dstRect.set(dstX, dstY, dstX + drawW, dstY + drawH);

            // Everything is drawn into one offscreen layer so the final DST_IN mask can fade the
            // whole scene, sharp and blurred parts together, to transparent over the base colour.
            int saveMain = canvas.saveLayer(0, 0, w, sceneHeight, null);
            paint.setAlpha(255);
            canvas.drawBitmap(src, null, dstRect, paint);
            
            Bitmap dissolveBg = (wideBlurredBitmap != null && !wideBlurredBitmap.isRecycled()) ? wideBlurredBitmap : bitmap;
            if (dissolveBg != null && !dissolveBg.isRecycled()) {
                float revealY = sceneHeight * 0.50f;
                // The blurred copy gets its own layer over the lower half, and the poster blur
                // stands in until the wide blur is ready. The DST_IN gradient fades only this
                // copy, from clear at half height to opaque at the bottom, before it merges with
                // the sharp image.
                int saveVeil = canvas.saveLayer(0, revealY, w, sceneHeight, null);
                
                paint.setAlpha(255);
                canvas.drawBitmap(dissolveBg, null, dstRect, paint);
    
                maskPaint.setShader(new LinearGradient(
                    0, revealY, 0, sceneHeight,
                    new int[]{
                        0x00ffffff,
                        0x90ffffff,
                        0xedffffff,
                        0xffffffff
                    },
                    new float[]{0f, 0.35f, 0.72f, 1f},
                    Shader.TileMode.CLAMP
                ));
                canvas.drawRect(0, revealY, w, sceneHeight, maskPaint);
                maskPaint.setShader(null);
                canvas.restoreToCount(saveVeil);
    
                if (scrollProgress > 0.01f) {
                    int alpha = Math.min(230, Math.round(scrollProgress * 230f));
                    paint.setAlpha(alpha);
                    canvas.drawBitmap(dissolveBg, null, dstRect, paint);
                    paint.setAlpha(255);
                }
            }
            
            // The closing mask keeps the scene fully opaque down to 58% of its height and fades it
            // to nothing at the bottom edge, where the base colour painted first shows through.
            maskPaint.setShader(new LinearGradient(
                0, 0, 0, sceneHeight,
                new int[]{
                    0xffffffff,
                    0xffffffff,
                    0xd8ffffff,
                    0x58ffffff,
                    0x00ffffff
                },
                new float[]{0f, 0.58f, 0.76f, 0.91f, 1f},
                Shader.TileMode.CLAMP
            ));
            canvas.drawRect(0, 0, w, sceneHeight, maskPaint);
            maskPaint.setShader(null);
            canvas.restoreToCount(saveMain);
        }

        /**
         * Keeps a portrait poster at its own aspect ratio, sized to 96% of the scene height and
         * centred over a slightly overscanned blur drawn at alpha 185. With w 1080, sceneHeight
         * 1000 and a 600x900 poster, the scale is 960/900 ≈ 1.067, giving a 640x960 poster at x =
         * 220. The side mask feathers 15% of the poster's width at each edge into the blur.
         */
        private void drawUnstretchedVerticalFallback(Canvas canvas, int w, int h, float sceneHeight, Bitmap src, int baseColor) {
            int srcW = src.getWidth();
            int srcH = src.getHeight();
            if (srcW <= 0 || srcH <= 0) return;

            int saveLayer = canvas.saveLayer(0, 0, w, sceneHeight, null);
            
            if (bitmap != null && !bitmap.isRecycled()) {
                wingRect.set(-w * 0.04f, -sceneHeight * 0.06f, w * 1.04f, sceneHeight * 1.06f);
                paint.setAlpha(185);
                canvas.drawBitmap(bitmap, null, wingRect, paint);
                paint.setAlpha(255);
            }

            float targetH = sceneHeight * 0.96f;
            float targetScale = targetH / srcH;
            float finalW = srcW * targetScale;
            float finalH = srcH * targetScale;
            float dstX = (w - finalW) * 0.5f;
            dstRect.set(dstX, 0f, dstX + finalW, finalH);

            // A layer bounded to the poster column lets the horizontal DST_IN mask fade only the
            // poster, not the blurred backdrop already drawn beneath it.
            int savePoster = canvas.saveLayer(dstX, 0, dstX + finalW, sceneHeight, null);
            paint.setAlpha(255);
            canvas.drawBitmap(src, null, dstRect, paint);

            maskPaint.setShader(new LinearGradient(
                dstX, 0, dstX + finalW, 0,
                new int[]{
                    0x00ffffff,
                    0xffffffff,
                    0xffffffff,
                    0x00ffffff
                },
                new float[]{0f, 0.15f, 0.85f, 1f},
                Shader.TileMode.CLAMP
            ));
            canvas.drawRect(dstX, 0, dstX + finalW, sceneHeight, maskPaint);
            maskPaint.setShader(null);
            canvas.restoreToCount(savePoster);

            if (bitmap != null && !bitmap.isRecycled()) {
                float revealY = sceneHeight * 0.52f;
                // The blur is drawn into the poster's own rectangle from 52% of the scene
                // downward, dissolving the lower part of the poster before the final fade.
                int saveVeil = canvas.saveLayer(0, revealY, w, sceneHeight, null);
                paint.setAlpha(245);
                canvas.drawBitmap(bitmap, null, dstRect, paint);
                maskPaint.setShader(new LinearGradient(
                    0, revealY, 0, sceneHeight,
                    new int[]{
                        0x00ffffff,
                        0x90ffffff,
                        0xedffffff,
                        0xffffffff
                    },
                    new float[]{0f, 0.36f, 0.74f, 1f},
                    Shader.TileMode.CLAMP
                ));
                canvas.drawRect(0, revealY, w, sceneHeight, maskPaint);
                maskPaint.setShader(null);
                canvas.restoreToCount(saveVeil);

                // As scrolling progresses, the full-width blur is blended over the scene, up to
                // alpha 225.
                if (scrollProgress > 0.01f) {
                    int alpha = Math.min(225, Math.round(scrollProgress * 225f));
                    wingRect.set(0, 0, w, sceneHeight);
                    paint.setAlpha(alpha);
                    canvas.drawBitmap(bitmap, null, wingRect, paint);
                    paint.setAlpha(255);
                }
            }
            
            maskPaint.setShader(new LinearGradient(
                0, 0, 0, sceneHeight,
                new int[]{
                    0xffffffff,
                    0xffffffff,
                    0xd8ffffff,
                    0x58ffffff,
                    0x00ffffff
                },
                new float[]{0f, 0.58f, 0.76f, 0.91f, 1f},
                Shader.TileMode.CLAMP
            ));
            canvas.drawRect(0, 0, w, sceneHeight, maskPaint);
            maskPaint.setShader(null);
            canvas.restoreToCount(saveLayer);
        }
    }

    /**
     * Forwards each bitmap set here to soften, so the backdrop always follows the displayed poster
     * and a null clears it. Nothing is drawn in immersive mode or when the view has no drawable.
     */
    final class Art extends ImageView {
        final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Art() {
            super(activity);
        }

        @Override
        public void setImageBitmap(Bitmap bitmap) {
            super.setImageBitmap(bitmap);
            soften(bitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (immersiveMode || getDrawable() == null) {
                return;
            }
            // Two DST_IN passes multiply their alphas. The horizontal pass fades 7% on the left
            // and 22% on the right, and the vertical pass fades 6% at the top and 14% at the
            // bottom, so the corners fade from both directions.
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            super.onDraw(canvas);
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            mask.setShader(new LinearGradient(0, 0, getWidth(), 0, new int[]{0x00ffffff, 0xffffffff, 0xffffffff, 0x00ffffff}, new float[]{0, .07f, .78f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), mask);
            mask.setShader(new LinearGradient(0, 0, 0, getHeight(), new int[]{0x00ffffff, 0xffffffff, 0xffffffff, 0x00ffffff}, new float[]{0, .06f, .86f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), mask);
            mask.setXfermode(null);
            mask.setShader(null);
            canvas.restoreToCount(layer);
        }
    }
}
