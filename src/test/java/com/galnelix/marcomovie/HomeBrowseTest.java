/*
 * Runs the start screen against a Loopback HTTP site that speaks a JSON CMS list API, on the phone
 * (Start.launch(false)) and on the TV (Start.launch(true)). setUp registers a poster route and a
 * vod route. The vod route's answer is steered by the volatile fields failing, empty and
 * pageCount, which tests change while the app's requests are in flight. Each test imports one
 * type-1 site through importSite, waits on visible text with Loopback.waitFor, and checks tabs,
 * docks, paging, filters, refresh, snapshots and error notices. Item names spell out category,
 * area and page, so the text on screen shows which request was answered.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Browsing a JSON CMS site's catalogue from the start, on the phone and on the TV. */
@RunWith(RobolectricTestRunner.class)
public class HomeBrowseTest {
    private Loopback site;
    /**
     * Two pages per category; the route reads this on the server's threads while tests write it,
     * hence volatile, as with the flags below.
     */
    private volatile int pageCount = 2;
    /**
     * failing is checked before empty, so when both are set the site answers 500.
     */
    private volatile boolean failing, empty;

    @Before
    public void setUp() throws Exception {
        site = new Loopback();
        // Every poster is the same solid PNG, which is enough for an ImageView to get a drawable.
        site.route("/poster/", query -> Loopback.png(0x336699));
        site.route("/api.php/provide/vod", query -> {
            // Returning the number 500 makes the site answer HTTP 500, which the error tests
            // expect to see quoted on screen.
            if (failing) return 500;
            // pagecount 0 with empty class and video lists drives the notices shown when a
            // category has no videos.
            if (empty) return "{\"class\":[],\"list\":[],\"page\":1,\"pagecount\":0}";
            // ac=list is the home request: it gets two classes, an area filter for class 1 only,
            // and three home videos.
            if ("list".equals(query.get("ac"))) {
                return new JSONObject()
                        .put("class", new JSONArray()
                                .put(new JSONObject().put("type_id", "1").put("type_name", "电影"))
                                .put(new JSONObject().put("type_id", "2").put("type_name", "剧集")))
                        .put("filters", new JSONObject().put("1", new JSONArray().put(new JSONObject()
                                .put("key", "area").put("name", "地区").put("value", new JSONArray()
                                        .put(new JSONObject().put("n", "全部").put("v", ""))
                                        .put(new JSONObject().put("n", "大陆").put("v", "大陆"))
                                        .put(new JSONObject().put("n", "美国").put("v", "美国"))))))
                        .put("list", videos("首页影片", 3)).toString();
            }
            // A missing pg means page 1.
            int page = Integer.parseInt(query.getOrDefault("pg", "1"));
            // For example, t=1, area 美国 and pg=2 give the prefix 分类1美国第2页; without area it is
            // 分类1第2页, and each item then appends 1 to 4.
            String prefix = "分类" + query.get("t") + query.getOrDefault("area", "") + "第" + page + "页";
            return new JSONObject().put("page", page).put("pagecount", pageCount)
                    .put("list", pageCount == 0 ? new JSONArray() : videos(prefix, 4)).toString();
        });
    }

    @After
    public void tearDown() {
        site.close();
    }

    /**
     * Builds count items numbered from 1, each with a poster path of its own number, year 2024 and
     * area 大陆.
     */
    private JSONArray videos(String prefix, int count) {
        JSONArray list = new JSONArray();
        try {
            for (int i = 1; i <= count; i++) {
                list.put(new JSONObject().put("vod_id", prefix + i).put("vod_name", prefix + i)
                        .put("vod_pic", site.base + "/poster/" + i + ".png").put("vod_year", "2024")
                        .put("vod_area", "大陆").put("vod_remarks", "更新至" + i + "集"));
            }
        } catch (Exception e) {
            // JSONObject.put declares the checked JSONException, so it is rethrown unchecked for
            // use inside the route lambda.
            throw new IllegalStateException(e);
        }
        return list;
    }

    /**
     * Saves a config with one type-1 site under key, pointing at this site's vod API, as though it
     * had been loaded from origin.
     */
    private void importSite(MainActivity activity, String key) throws Exception {
        String origin = site.base + "/config.json";
        String json = "{\"sites\":[{\"key\":\"" + key + "\",\"name\":\"本地影视\",\"type\":1,"
                + "\"api\":\"" + site.base + "/api.php/provide/vod\"}]}";
        // The TV opens its import dialog at the start; the user closes it once the config is in.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only the newest dialog is dismissed, and on the phone there may be none.
        if (dialog != null) dialog.dismiss();
        activity.saveConfig(Cms.parseConfig(json, origin), origin);
        // Drains the main looper so the saved config has been applied before the test looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View window(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void phoneHomeShowsHistoryHeroChipsAndPagedPosters() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Seeds a history entry for site phone-cms, 30 s into 120 s, before launch so the home can
        // show it under 历史记录.
        app.getSharedPreferences("movie", Context.MODE_PRIVATE).edit().putString("watch_history",
                "[{\"site\":\"phone-cms\",\"id\":\"h1\",\"title\":\"看过的片\",\"position\":30000,"
                        + "\"duration\":120000,\"updated\":1}]").commit();
        // activeTab is static and outlives an activity, so phone tests reset it to the home tab 0
        // before launching.
        MobileShell.activeTab = 0;
        MainActivity activity = Start.launch(false);
        importSite(activity, "phone-cms");

        Loopback.waitFor("home list", () -> Loopback.shows(window(activity), "首页影片2"));
        assertTrue(Loopback.shows(window(activity), "历史记录"));
        assertTrue(Loopback.shows(window(activity), "看过的片"));
        assertTrue(Loopback.shows(window(activity), "✦ 今日首推"));
        assertTrue(Loopback.shows(window(activity), "推荐"));
        // The first poster is the first child of the first child of the view tagged primary.
        ImageView poster = (ImageView) ((android.view.ViewGroup) ((android.view.ViewGroup)
                window(activity).findViewWithTag("primary")).getChildAt(0)).getChildAt(0);
        Loopback.waitFor("poster", () -> poster.getDrawable() != null);

        Loopback.click(window(activity), "电影");
        Loopback.waitFor("category page 1", () -> Loopback.shows(window(activity), "分类1第1页4"));
        // The button text carries page/pagecount, which is 1/2 here because pageCount is 2.
        Loopback.click(window(activity), "加载更多影片  1/2");
        Loopback.waitFor("category page 2", () -> Loopback.shows(window(activity), "分类1第2页4"));
        // Page 1's items are still shown after page 2 loads, so paging appends rather than
        // replaces.
        assertTrue(Loopback.shows(window(activity), "分类1第1页1"));

        // Pull down from the top and let go: the page is fetched again.
        long before = site.count("pg=1");
        ScrollView scroll = (ScrollView) activity.scroll;
        scroll.scrollTo(0, 0);
        long t = SystemClock.uptimeMillis();
        // The drag moves down 60 dp and then 180 dp from the press point and lifts there, starting
        // with the scroll at the top.
        float step = activity.dp(60);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100 + step, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100 + 3 * step, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100 + 3 * step, 0));
        Loopback.waitFor("refresh done", () -> Loopback.shows(window(activity), "刷新完成"));
        assertTrue(site.count("pg=1") > before);

        // The dock switches the tabs: live, library, settings and back home.
        window(activity).findViewWithTag("nav-live").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dock's tags map to tab indexes: live 2, favorites 3, settings 4.
        assertEquals(2, MobileShell.activeTab);
        window(activity).findViewWithTag("nav-favorites").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, MobileShell.activeTab);
        window(activity).findViewWithTag("nav-settings").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, MobileShell.activeTab);
        // Home comes back on the category that was chosen.
        window(activity).findViewWithTag("nav-home").performClick();
        Loopback.waitFor("home again", () -> Loopback.shows(window(activity), "分类1第1页1"));
    }

    @Test
    public void tvHomeWithDockAndAmbientIsRestoredFromItsDiskSnapshotOnTheNextStart() throws Exception {
        MainActivity activity = Start.launch(true);
        importSite(activity, "tv-cms");
        Loopback.waitFor("tv home", () -> Loopback.shows(window(activity), "首页影片2"));
        assertNotNull(activity.homeAmbient);
        assertTrue(activity.homeDock.tvLeft);
        assertNotNull(window(activity).findViewWithTag("nav-library"));
        // The home is written as a single file under the home_snap_v1 folder in the cache
        // directory.
        java.io.File snapshots = new java.io.File(activity.getCacheDir(), "home_snap_v1");
        Loopback.waitFor("disk snapshot", () -> snapshots.list() != null && snapshots.list().length == 1);

        // Next start: the site is down, the right-hand dock is chosen; the home comes from disk.
        failing = true;
        // Mode 0 picks the right-hand dock, which shows as tvLeft being false.
        activity.prefs.edit().putInt("tv_navigation_mode", 0).commit();
        activity.finish();
        // A new activity is built and fully set up; it reads the same preferences and cache
        // directory.
        MainActivity next = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Loopback.shows(window(next), "首页影片2"));
        assertTrue(!next.homeDock.tvLeft);
        assertNotNull(window(next).findViewWithTag("nav-favorites"));
    }

    @Test
    public void tvDockOpensLibraryMineAndTheHistoryPage() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("movie", Context.MODE_PRIVATE).edit()
                .putString("watch_history", "[{\"site\":\"lib-cms\",\"id\":\"h1\",\"title\":\"看过的片\","
                        + "\"position\":30000,\"duration\":120000,\"updated\":1}]").commit();
        MainActivity activity = Start.launch(true);
        importSite(activity, "lib-cms");
        Loopback.waitFor("tv home", () -> Loopback.shows(window(activity), "首页影片1"));
        // The TV home labels history 继续观看 and shows no 发现 until the library is opened.
        assertTrue(Loopback.shows(window(activity), "继续观看"));
        assertTrue(!Loopback.shows(window(activity), "发现"));

        window(activity).findViewWithTag("nav-library").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Loopback.shows(window(activity), "发现"));
        assertTrue(Loopback.shows(window(activity), "电影"));

        window(activity).findViewWithTag("nav-favorites").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Loopback.click(window(activity), "全部历史");
        assertTrue(Loopback.shows(window(activity), "观看历史"));
        assertTrue(Loopback.shows(window(activity), "看过的片"));

        // Two backs step out of the history page and Mine, returning to the library that shows 发现.
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Loopback.shows(window(activity), "发现"));
    }


    @Test
    public void phoneFilterSheetAsksTheSiteForTheChosenRegion() throws Exception {
        MobileShell.activeTab = 0;
        MainActivity activity = Start.launch(false);
        importSite(activity, "filter-cms");
        Loopback.waitFor("home list", () -> Loopback.shows(window(activity), "首页影片1"));

        Loopback.click(window(activity), "筛选");
        // The filter sheet is a dialog: first the 地区 row is opened, then 美国 is picked from the
        // newest dialog.
        Loopback.click(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "地区：");
        Loopback.click(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "美国");
        Loopback.waitFor("filtered page", () -> Loopback.shows(window(activity), "分类1美国第1页1"));
        // The 筛选 label counts the active filters, one here.
        assertTrue(Loopback.shows(window(activity), "筛选 · 1"));
    }

    @Test
    public void tvInlineFiltersOpenOnTheSelectedTabAndReloadTheCategory() throws Exception {
        MainActivity activity = Start.launch(true);
        activity.prefs.edit().putInt("tv_navigation_mode", 0).commit();
        importSite(activity, "tv-filter-cms");
        Loopback.waitFor("tv home", () -> Loopback.shows(window(activity), "首页影片1"));
        Loopback.click(window(activity), "电影");
        Loopback.waitFor("category", () -> Loopback.shows(window(activity), "分类1第1页1"));
        // Clicking the tab that is already selected opens its inline filters.
        Loopback.click(window(activity), "电影");
        Loopback.click(window(activity).findViewWithTag("home-inline-filters"), "美国");
        Loopback.waitFor("filtered page", () -> Loopback.shows(window(activity), "分类1美国第1页1"));
    }

    @Test
    public void startupIntroPlaysAtTheStartUnlessMotionIsReducedOrItIsTurnedOff() {
        Start.hostSettings();
        // A portrait screen 411 dp wide and 891 dp high.
        RuntimeEnvironment.setQualifiers("+w411dp-h891dp-port");
        org.robolectric.android.controller.ActivityController<MainActivity> first =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).create();
        assertNotNull(window(first.get()).findViewWithTag("startup-intro"));
        // Once shown, its timeline runs out and the overlay takes itself away.
        first.start().resume().visible();
        // Two seconds of main-looper time are enough for the intro's timeline to finish and remove
        // the overlay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(window(first.get()).findViewWithTag("startup-intro") == null);

        // With reduced set, no intro is built even though startup_animation is not set.
        first.get().prefs.edit().putBoolean("reduced", true).commit();
        MainActivity reduced = org.robolectric.Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(window(reduced).findViewWithTag("startup-intro") == null);

        // With reduced cleared, turning startup_animation off is enough on its own to suppress the
        // intro.
        first.get().prefs.edit().putBoolean("reduced", false).putBoolean("startup_animation", false).commit();
        MainActivity off = org.robolectric.Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(window(off).findViewWithTag("startup-intro") == null);
    }

    @Test
    public void tvBackdropFollowsTheFocusedPosterAndAWallpaperReplacesIt() throws Exception {
        MainActivity activity = Start.launch(true);
        activity.prefs.edit().putInt("tv_navigation_mode", 0).commit();
        importSite(activity, "ambient-cms");
        Loopback.waitFor("tv home", () -> Loopback.shows(window(activity), "首页影片1"));
        HomeAmbient ambient = activity.homeAmbient;
        // ambient.left is an int the ambient keeps for the backdrop; focusing the second card must
        // change it.
        int before = ambient.left;
        View card = window(activity).findViewWithTag("home-video:1");
        card.requestFocus();
        Loopback.waitFor("backdrop colour", () -> ambient.left != before);

        activity.prefs.edit().putBoolean("wallpaper_enabled", true).commit();
        // The back stack is cleared so that home is opened afresh and reads the wallpaper setting.
        activity.back.clear();
        activity.open(new MainActivity.Screen(activity::home), false);
        shadowOf(Looper.getMainLooper()).idle();
        // With a wallpaper enabled, the home builds no ambient.
        assertTrue(activity.homeAmbient == null);
    }

    @Test
    public void phoneShowsAFailingSitesErrorRetriesAndAnEmptySitesNotice() throws Exception {
        failing = true;
        MobileShell.activeTab = 0;
        MainActivity activity = Start.launch(false);
        importSite(activity, "broken-cms");
        // The phone's error text quotes the HTTP status after 加载失败.
        Loopback.waitFor("error", () -> Loopback.shows(window(activity), "加载失败：服务器返回 HTTP 500"));
        failing = false;
        Loopback.click(window(activity), "点击重试");
        Loopback.waitFor("recovered", () -> Loopback.shows(window(activity), "首页影片1"));

        empty = true;
        // A second import replaces the site; with empty set, the category list comes back empty.
        importSite(activity, "empty-cms");
        Loopback.waitFor("empty", () -> Loopback.shows(window(activity), "当前分类暂无影片"));
    }

    @Test
    public void tvShowsAFailingSitesErrorReloadsAndAnEmptySitesNotice() throws Exception {
        failing = true;
        MainActivity activity = Start.launch(true);
        activity.prefs.edit().putInt("tv_navigation_mode", 0).commit();
        importSite(activity, "tv-broken-cms");
        // The TV error shows the status without the 加载失败 prefix and offers 重新加载 in place of 点击重试.
        Loopback.waitFor("error", () -> Loopback.shows(window(activity), "服务器返回 HTTP 500"));
        failing = false;
        Loopback.click(window(activity), "重新加载");
        Loopback.waitFor("recovered", () -> Loopback.shows(window(activity), "首页影片1"));

        empty = true;
        importSite(activity, "tv-empty-cms");
        Loopback.waitFor("empty", () -> Loopback.shows(window(activity), "这个分类暂无内容"));
    }
}
