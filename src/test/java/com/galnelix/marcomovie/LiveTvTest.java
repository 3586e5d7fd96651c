/*
 * Robolectric tests that drive MainActivity's live TV screens on phone and TV against a Loopback
 * HTTP server, whose routes setUp registers for each test's playlists and package. Each test first
 * gets a live source onto the screen, by a committed live_url preference, a saved config's lives
 * entry, the import dialog or a package import. It then clicks or keys through groups, channels
 * and lines, and waits on shown text, player state or request counts. Between steps the main
 * looper is idled, because clicks and loads post their work to it.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Live TV from the start: adding sources, browsing groups and channels, playing and zapping. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    private Loopback site;
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        site = new Loopback();
        String s = site.base + "/stream/";
        // Four entries but three distinct names: the two 体育台 lines share one name, so the screens
        // count 3 channels, 1 in 体育 with 2 sources.
        site.route("/live/tv.m3u", query -> "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"新闻\",新闻台\n" + s + "news.m3u8\n"
                + "#EXTINF:-1 group-title=\"新闻\",财经台\n" + s + "money.m3u8\n"
                + "#EXTINF:-1 group-title=\"体育\",体育台\n" + s + "sport-a.m3u8\n"
                + "#EXTINF:-1 group-title=\"体育\",体育台\n" + s + "sport-b.m3u8\n");
        // TXT form: a "name,#genre#" line opens a group and each following "name,address" line is
        // a channel in it.
        site.route("/live/tv.txt", query -> "央视,#genre#\nCCTV1," + s + "c1.m3u8\nCCTV2," + s + "c2.m3u8\n");
        site.route("/live/gone.m3u", query -> 404);
        site.route("/live/web.txt", query -> "网页,#genre#\n网页台,webview://" + s + "page.m3u8\n");
        // Every stream address built from s begins with /stream/, the path this route registers;
        // site.count tracks which of them were requested.
        site.route("/stream/", query -> "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg.ts\n");
        // The package is a zip holding one live.txt; importing it stores the live name 本地直播源.
        site.route("/pkg/live.zip", query -> zip("live.txt", "地方,#genre#\n本地一台," + s + "local.m3u8\n"));
    }

    @After
    public void tearDown() {
        site.close();
    }

    /**
     * Builds an in-memory zip with a single UTF-8 entry; the stream is closed before toByteArray
     * so the archive is finished.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static View window(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * activeTab is a static reset before launch. The preference is written with commit, not apply,
     * so it is on disk before the tab is opened.
     */
    private MainActivity phoneOnLiveTab(String liveUrl) {
        MobileShell.activeTab = 0;
        MainActivity activity = Start.launch(false);
        if (liveUrl != null) activity.prefs.edit().putString("live_url", liveUrl).putString("live_name", "我的直播").commit();
        window(activity).findViewWithTag("nav-live").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void liveSourcesComeFromTheConfigATypedAddressAndALocalPackage() throws Exception {
        MainActivity activity = phoneOnLiveTab(null);
        assertTrue(Loopback.shows(window(activity), "当前未配置直播源"));

        String origin = site.base + "/config.json";
        // The lives url is relative and resolves against the config origin, so it loads
        // site.base/live/tv.m3u.
        activity.saveConfig(Cms.parseConfig("{\"sites\":[],\"lives\":[{\"name\":\"配置直播\",\"url\":\"./live/tv.m3u\"}]}",
                origin), origin);
        // The tab is clicked again after the save, then the test waits for a channel of the
        // configured playlist.
        window(activity).findViewWithTag("nav-live").performClick();
        Loopback.waitFor("config lives", () -> Loopback.shows(window(activity), "新闻台"));
        assertTrue(Loopback.shows(window(activity), "配置直播"));

        Loopback.click(window(activity), "＋ 导入直播");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText input = Loopback.first(dialog, EditText.class);
        input.setText(site.base + "/live/tv.txt");
        Loopback.click(dialog, "导入");
        // The dialog's import runs on the worker and posts a refresh; the source is then stored
        // under the name 自定义直播源.
        Loopback.waitFor("typed source", () -> Loopback.shows(window(activity), "CCTV2"));
        assertTrue(Loopback.shows(window(activity), "自定义直播源"));

        // The zip is loaded through the shared import path, so the test waits on the stored live
        // name rather than on the screen.
        MobileShell.importTextOrUrl(activity, site.base + "/pkg/live.zip");
        Loopback.waitFor("package source", () -> "本地直播源".equals(activity.prefs.getString("live_name", "")));
        window(activity).findViewWithTag("nav-live").performClick();
        Loopback.waitFor("package channels", () -> Loopback.shows(window(activity), "本地一台"));
    }

    @Test
    public void aPlaylistOfTheLocalProxyIsServedByTheConfigsPlugin() throws Exception {
        // The plugin's Proxy answers do=live with the playlist that its url names.
        site.file("/spider.jar", "application/java-archive", PluginJar.build(temp.newFolder(), java.util.Map.of("Proxy",
                "package com.github.ralmelia.spider;\n"
                + "public class Proxy {\n"
                + "  public static Object[] proxy(java.util.Map<String, String> params) throws Exception {\n"
                + "    return new Object[]{200, \"text/plain\", new java.net.URL(params.get(\"url\")).openStream()};\n"
                + "  }\n"
                + "}\n")));
        MainActivity activity = phoneOnLiveTab(null);
        String origin = site.base + "/config.json";
        // The inner address is URL-encoded so it stays the single value of the url parameter.
        activity.saveConfig(Cms.parseConfig("{\"spider\":\"" + site.base + "/spider.jar\",\"sites\":[],\"lives\":[{\"name\":\"代理直播\","
                + "\"url\":\"proxy://do=live&url=" + java.net.URLEncoder.encode(site.base + "/live/tv.txt", "UTF-8") + "\"}]}", origin), origin);
        window(activity).findViewWithTag("nav-live").performClick();
        Loopback.waitFor("the plugin's channels", () -> Loopback.shows(window(activity), "CCTV2"));
        assertTrue(Loopback.shows(window(activity), "代理直播"));
    }

    /**
     * Sends a full press, down then up, and runs what the handlers posted.
     */
    private static void key(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives "" while no player controls exist, so the assertions can compare strings before
     * playback starts.
     */
    private static String playing(MainActivity activity) {
        return activity.playbackControls == null ? "" : activity.playbackControls.video.title;
    }

    @Test
    public void phoneLiveTabBrowsesGroupsAndSearchThenPlaysAndZaps() throws Exception {
        MainActivity activity = phoneOnLiveTab(site.base + "/live/tv.m3u");
        // "全部 (3)" is the all-channels group, with the two 体育台 entries merged.
        Loopback.waitFor("channels", () -> Loopback.shows(window(activity), "全部 (3)"));
        Loopback.click(window(activity), "体育 (1)");
        assertTrue(!Loopback.shows(window(activity), "新闻台"));
        assertTrue(Loopback.shows(window(activity), "体育 · 2源"));
        // The first EditText on the phone live tab is the search box; typing filters the list by
        // name.
        EditText search = Loopback.first(window(activity), EditText.class);
        search.setText("财经");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Loopback.shows(window(activity), "财经台"));
        assertTrue(!Loopback.shows(window(activity), "体育台"));
        search.setText("");
        Loopback.click(window(activity), "全部 (3)");

        Loopback.click(window(activity), "新闻台");
        Loopback.waitFor("player", () -> activity.isLive() && activity.prepared);
        assertEquals("新闻台", playing(activity));

        // Channel order is 1 新闻台, 2 财经台, 3 体育台, so up moves from 1 to 2 and down goes back to 1.
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("财经台", playing(activity));
        key(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("新闻台", playing(activity));

        key(activity, KeyEvent.KEYCODE_3);
        // The looper is advanced 1300 ms before the number entry takes effect, so the typed 3
        // tunes 体育台.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
        assertEquals("体育台", playing(activity));
        // Only 3 channels exist, so 9 shows a toast and playback stays on 体育台.
        key(activity, KeyEvent.KEYCODE_9);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
        assertEquals("没有这个频道号", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("体育台", playing(activity));

        // Choosing 线路 2 of 体育台 keeps the channel and is checked by a request for sport-b.m3u8.
        activity.chooseLiveStream();
        Loopback.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "线路 2");
        Loopback.waitFor("second stream", () -> site.count("sport-b.m3u8") > 0);
        assertEquals("体育台", playing(activity));

        activity.chooseLiveChannel();
        Loopback.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2 · 财经台");
        assertEquals("财经台", playing(activity));
    }

    /**
     * Launches in TV mode and dismisses the dialog that opens at start. It then saves a config
     * with one type-1 site and the given lives url, and opens that source from the live tab.
     */
    private MainActivity tvWithLives(String liveUrl) throws Exception {
        MainActivity activity = Start.launch(true);
        ShadowDialog.getLatestDialog().dismiss();
        String origin = site.base + "/config.json";
        activity.saveConfig(Cms.parseConfig("{\"sites\":[{\"key\":\"none\",\"name\":\"无\",\"type\":1,"
                + "\"api\":\"" + site.base + "/none\"}],\"lives\":[{\"name\":\"配置直播\",\"url\":\"" + liveUrl + "\"}]}",
                origin), origin);
        shadowOf(Looper.getMainLooper()).idle();
        window(activity).findViewWithTag("nav-live").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Loopback.click(window(activity), "配置直播");
        return activity;
    }

    @Test
    public void aWebviewChannelOpensItsPageInTheWebResolver() throws Exception {
        MainActivity activity = phoneOnLiveTab(site.base + "/live/web.txt");
        Loopback.waitFor("channels", () -> Loopback.shows(window(activity), "网页台"));
        Loopback.click(window(activity), "网页台");
        Loopback.waitFor("the web resolver", () -> activity.webResolver != null);
        assertEquals(site.base + "/stream/page.m3u8", shadowOf(activity.webResolver.view()).getLastLoadedUrl());
    }

    /**
     * On the TV the group button reads "体育 · 1" and the channel reads "体育台 · 2 条线路", which opens a
     * line chooser.
     */
    @Test
    public void tvLiveScreenOpensASourcesGroupsAndPlaysAChosenLine() throws Exception {
        MainActivity activity = tvWithLives("./live/tv.m3u");
        Loopback.waitFor("groups", () -> Loopback.shows(window(activity), "体育 · 1"));
        assertTrue(Loopback.shows(window(activity), "新闻台"));
        Loopback.click(window(activity), "体育 · 1");
        Loopback.click(window(activity), "体育台 · 2 条线路");
        Loopback.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "线路 2");
        Loopback.waitFor("player", () -> activity.isLive() && activity.prepared);
        assertEquals("体育台", playing(activity));
        assertTrue(site.count("sport-b.m3u8") > 0);
        // 体育台 is the last of 3 channels, so channel up wraps to the first, 新闻台.
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("新闻台", playing(activity));
    }

    /**
     * The playlist route answers 404, and the phone's error line must include that status code.
     */
    @Test
    public void aPlaylistThatFailsToLoadShowsTheCodesMessageOnThePhone() throws Exception {
        MainActivity phone = phoneOnLiveTab(site.base + "/live/gone.m3u");
        Loopback.waitFor("phone message", () -> Loopback.shows(window(phone), "读取直播源失败："));
        String shown = Loopback.text(window(phone), "读取直播源失败：", true).getText().toString();
        assertTrue(shown, shown.contains("404"));
    }

    @Test
    public void aPlaylistThatFailsToLoadShowsTheCodesMessageOnTheTv() throws Exception {
        // Same 404 source through the TV screen, whose message reads 读取失败：.
        MainActivity tv = tvWithLives("./live/gone.m3u");
        Loopback.waitFor("tv message", () -> Loopback.shows(window(tv), "读取失败："));
        assertTrue(Loopback.text(window(tv), "读取失败：", true).getText().toString().contains("404"));
    }
}
