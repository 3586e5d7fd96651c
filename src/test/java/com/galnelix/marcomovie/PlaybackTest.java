package com.galnelix.marcomovie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Detail pages and playback against a JSON CMS site and media files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Loopback server;
    private String base;
    /** Path (with query) → reply; a missing path answers 404. */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ProxySelector previousSelector;

    @Before
    public void serve() throws IOException {
        // Hosts other than this machine (artwork and rating look-ups) go to a closed local port.
        previousSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if (host != null && (host.equals("127.0.0.1") || host.equals("localhost")))
                    return List.of(Proxy.NO_PROXY);
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        server = new Loopback();
        server.any = exchange -> { answer(exchange); return true; };
        base = server.base;
        String api = "/api.php/provide/vod";
        replies.put(api + "?ac=list", "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"}],"
                + "\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"本地故事\",\"vod_remarks\":\"更新至2集\"},"
                + "{\"vod_id\":\"8\",\"vod_name\":\"连续剧\"},{\"vod_id\":\"6\",\"vod_name\":\"伪装片\"}]}");
        // 连续剧: one-minute HLS episodes; 伪装片: an HLS playlist behind an .mp3 path.
        replies.put(api + "?ac=detail&ids=8", "{\"list\":[{\"vod_id\":\"8\",\"vod_name\":\"连续剧\","
                + "\"vod_play_from\":\"线路甲\",\"vod_play_url\":\"第1集$" + base + "/m/s1.m3u8#第2集$" + base + "/m/s2.m3u8\"}]}");
        replies.put(api + "?ac=detail&ids=6", "{\"list\":[{\"vod_id\":\"6\",\"vod_name\":\"伪装片\","
                + "\"vod_play_from\":\"线路甲\",\"vod_play_url\":\"正片$" + base + "/m/film.mp3\"}]}");
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < 6; i++) playlist.append("#EXTINF:10,\nseg.ts\n");
        playlist.append("#EXT-X-ENDLIST\n");
        for (String media : new String[]{"s1.m3u8", "s2.m3u8", "b1.m3u8", "b2.m3u8", "film.mp3"}) replies.put("/m/" + media, playlist.toString());
        replies.put("/m/seg.ts", "G\u0040\u0011\u0010");
        replies.put(api + "?ac=detail&ids=7", "{\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"本地故事\","
                + "\"vod_year\":\"2024\",\"vod_content\":\"一段简介。\",\"vod_play_from\":\"线路甲$$$线路乙\","
                + "\"vod_play_url\":\"第1集$" + base + "/m/a1.mp4#第2集$" + base + "/m/a2.mp4$$$"
                + "第1集$" + base + "/m/b1.m3u8#第2集$" + base + "/m/b2.m3u8\"}]}");
        for (String media : new String[]{"a1", "a2"})
            replies.put("/m/" + media + ".mp4", "\0\0\0\u0018ftypisom\0\0\u0002\0isomiso2avc1mp41");
    }

    @After
    public void stop() {
        server.close();
        ProxySelector.setDefault(previousSelector);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        requests.add(path);
        String reply = replies.get(path);
        // T4 sites are answered by the value of their first telling parameter.
        String query = exchange.getRequestURI().getQuery();
        if (reply == null && query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && (kv[0].equals("play") || kv[0].equals("ids") || kv[0].equals("filter"))) {
                    reply = replies.get(exchange.getRequestURI().getPath() + " " + kv[1]);
                    break;
                }
            }
        }
        byte[] body = reply == null ? "missing".getBytes(StandardCharsets.UTF_8) : reply.getBytes(StandardCharsets.ISO_8859_1);
        if (reply != null && !path.startsWith("/m/")) body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private MainActivity start(boolean tv) throws Exception {
        return start(tv, "{\"sites\":[{\"key\":\"local\",\"name\":\"本地片源\",\"type\":1,\"api\":\"" + base
                + "/api.php/provide/vod\"}]}");
    }

    private MainActivity start(boolean tv, String json) throws Exception {
        MainActivity activity = Start.launch(tv);
        // A TV has no touch screen, so it is never in touch mode; focus follows the remote.
        if (tv) org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        String origin = base + "/config.json";
        activity.saveConfig(Cms.parseConfig(json, origin), origin);
        // The config is saved as the TV's first-run address dialog would save it; that dialog closes with it.
        if (activity.appDialog != null) activity.appDialog.dismiss();
        idle();
        return activity;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }

    private MainActivity openDetailOnPhone() throws Exception {
        return openDetailOnPhone(start(false), "本地故事");
    }

    private MainActivity openDetailOnPhone(MainActivity activity, String title) {
        Loopback.waitFor("the home card", () -> Loopback.find(activity, title) != null);
        Loopback.click(Loopback.find(activity, title));
        Loopback.waitFor("the play button", () -> Loopback.tagged(activity, "detail-play") != null);
        return activity;
    }

    private static void waitPlaying(MainActivity activity) {
        Loopback.waitFor("playback", () -> activity.prepared && activity.playing && activity.player != null
                && activity.player.isPlaying());
    }

    @Test
    public void phoneDetailPlaysTheEpisodeServedHere() throws Exception {
        MainActivity activity = openDetailOnPhone();
        assertNotNull(Loopback.find(activity, "一段简介。"));
        assertEquals("▶   播放 · 第 1 集", ((TextView) Loopback.tagged(activity, "detail-play")).getText().toString());
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        waitPlaying(activity);
        assertTrue(activity.current.player);
        assertTrue(activity.playStatus.getText().toString().startsWith("正在播放"));
        assertTrue(requests.contains("/m/a1.mp4"));
    }

    /** A T4 site (an engine with a play answer) next to a push site; replies keyed by the play/ids value. */
    private MainActivity startT4(String playFrom, String playUrl) throws Exception {
        replies.put("/t4 true", "{\"class\":[],\"list\":[{\"vod_id\":\"9\",\"vod_name\":\"插件剧\"}]}");
        replies.put("/t4 9", "{\"list\":[{\"vod_id\":\"9\",\"vod_name\":\"插件剧\",\"vod_play_from\":\""
                + playFrom + "\",\"vod_play_url\":\"" + playUrl + "\"}]}");
        return start(false, "{\"sites\":[{\"key\":\"t4\",\"name\":\"插件站\",\"type\":4,\"api\":\"" + base
                + "/t4\"},{\"key\":\"push_agent\",\"name\":\"推送\",\"type\":4,\"api\":\"" + base + "/push\"}]}");
    }

    @Test
    public void pushIdResolvesThroughThePushSitesPlayAnswer() throws Exception {
        MainActivity activity = startT4("直连", "第1集$push://shared-7");
        replies.put("/push shared-7", "{\"list\":[{\"vod_id\":\"shared-7\",\"vod_name\":\"推送\","
                + "\"vod_play_from\":\"推送线\",\"vod_play_url\":\"正片$real-7\"}]}");
        replies.put("/push real-7", "{\"parse\":0,\"url\":\"" + base + "/m/a2.mp4\"}");
        openDetailOnPhone(activity, "插件剧");
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        waitPlaying(activity);
        assertTrue(requests.contains("/m/a2.mp4"));
    }

    @Test
    public void deadEpisodeTriesTheNextQualityThenTheNextLineThenShowsItsMessage() throws Exception {
        MainActivity activity = startT4("线路甲$$$线路乙", "第1集$x1$$$第1集$y1");
        replies.put("/t4 x1", "{\"parse\":0,\"url\":[{\"name\":\"高清\",\"url\":\"" + base
                + "/m/dead-hd.mp4\"},{\"name\":\"标清\",\"url\":\"" + base + "/m/dead-sd.mp4\"}]}");
        replies.put("/t4 y1", "{\"parse\":0,\"url\":\"" + base + "/m/dead-y.mp4\"}");
        openDetailOnPhone(activity, "插件剧");
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        Loopback.waitFor("the final message", () -> activity.playStatus != null
                && activity.playStatus.getText().toString().endsWith("（2004）"));
        assertEquals("播放链接已失效或内容不存在，请刷新线路。（2004）", activity.playStatus.getText().toString());
        List<String> media = new ArrayList<>();
        for (String path : new ArrayList<>(requests)) if (path.startsWith("/m/") && !media.contains(path)) media.add(path);
        assertEquals(List.of("/m/dead-hd.mp4", "/m/dead-sd.mp4", "/m/dead-y.mp4"), media);
        assertFalse(activity.prepared);
    }

    private static void key(MainActivity activity, int code) {
        // Robolectric's Activity answers getCurrentFocus() from a field of its own; give it the window's focus.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    @Test
    public void tvDetailShowsLinesTogglesFavouriteAndPlaysByRemote() throws Exception {
        MainActivity activity = start(true);
        Loopback.waitFor("the home card", () -> Loopback.find(activity, "本地故事") != null);
        Loopback.click(Loopback.find(activity, "本地故事"));
        Loopback.waitFor("the play button", () -> Loopback.find(activity, "► 开始播放") != null);
        assertNotNull(Loopback.find(activity, "线路甲"));
        assertNotNull(Loopback.find(activity, "线路乙"));
        Loopback.click(Loopback.find(activity, "♡ 收藏"));
        assertNotNull(Loopback.find(activity, "♥ 已收藏"));
        assertTrue(Favorites.contains(activity.prefs.getString("favorites", "[]"), "local", "7"));
        // The second line is chosen before playing.
        Loopback.click(Loopback.find(activity, "线路乙"));
        assertTrue(Loopback.tagged(activity, "detail-play").requestFocus());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        waitPlaying(activity);
        assertEquals("线路乙", activity.activeLine.name);
        assertTrue(requests.contains("/m/b1.m3u8"));
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.playing);
        assertFalse(activity.player.isPlaying());
    }

    @Test
    public void phoneControlsPauseSpeedSeekAutoNextAndLock() throws Exception {
        MainActivity activity = openDetailOnPhone(start(false), "连续剧");
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        waitPlaying(activity);
        assertEquals(60000, activity.player.getDuration());
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(activity.player.isPlaying());
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(activity.player.isPlaying());
        // Remote seek: a right press jumps ahead on release.
        int before = activity.player.getCurrentPosition();
        activity.showControls(false);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(activity.player.getCurrentPosition() >= before + 10000);
        activity.showControls(true);
        Loopback.click(Loopback.tagged(activity, "speed"));
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("player-bubble"));
        Loopback.click(Loopback.dialogRoot(), "1.5×");
        assertEquals(1.5f, activity.player.getSpeed(), 0.001f);
        assertEquals("1.5×", ((TextView) Loopback.tagged(activity, "speed")).getText().toString());
        // At the end the next episode follows on the same page.
        Loopback.waitFor("the next episode", () -> requests.contains("/m/s2.m3u8") && activity.prepared && activity.playing);
        assertEquals("第2集", activity.activeEpisode.name);
        Loopback.click(Loopback.tagged(activity, "lock-tool"));
        assertTrue(activity.playerLocked);
        activity.onBackPressed();
        assertTrue(activity.current.player);
    }

    @Test
    public void resumePointIsSavedAndUsedOnTheNextPlay() throws Exception {
        MainActivity activity = openDetailOnPhone(start(false), "连续剧");
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        waitPlaying(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        activity.onBackPressed();
        Loopback.waitFor("the saved point", () -> activity.prefs.getString("watch_history", "").contains("连续剧"));
        WatchHistory.Entry saved = activity.watchHistory().get(0);
        assertEquals("第1集", saved.episode);
        assertTrue(saved.position >= 15000);
        Loopback.waitFor("the detail again", () -> Loopback.tagged(activity, "detail-play") != null);
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        waitPlaying(activity);
        assertTrue(activity.player.getCurrentPosition() >= 15000);
    }

    @Test
    public void privateModeKeepsTheResumePointInMemoryOnly() throws Exception {
        PrivacySpace.active = true;
        try {
            MainActivity activity = openDetailOnPhone(start(false), "连续剧");
            Loopback.click(Loopback.tagged(activity, "detail-play"));
            waitPlaying(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            activity.onBackPressed();
            Loopback.waitFor("the saved point", () -> !activity.watchHistory().isEmpty());
            assertEquals("连续剧", activity.watchHistory().get(0).title);
            assertFalse(activity.prefs.getString("watch_history", "").contains("连续剧"));
        } finally {
            PrivacySpace.active = false;
        }
    }

    @Test
    public void disguisedPathIsSniffedAsHls() throws Exception {
        MainActivity activity = openDetailOnPhone(start(false), "伪装片");
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        waitPlaying(activity);
        // Only the probe's sniffing makes the .mp3 path an HLS playlist with a known duration.
        assertEquals(60000, activity.player.getDuration());
        assertTrue(requests.contains("/m/seg.ts"));
    }

    /**
     * The system engine waits for the video surface. Under Robolectric no compositor creates a
     * SurfaceView's surface and MediaPlayer knows only the media registered with it, so the test
     * plays both parts of the host.
     */
    @Test
    public void systemPlayerStartsOnceTheSurfaceArrives() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/m/a1.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity activity = start(false);
        activity.prefs.edit().putInt("player_engine", 1).apply();
        openDetailOnPhone(activity, "本地故事");
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        assertEquals("正在加载所选剧集…", activity.playStatus.getText().toString());
        LocalVod.surfaceArrives(activity);
        waitPlaying(activity);
        assertTrue(activity.player instanceof SystemPlayer);
        assertEquals(60000, activity.player.getDuration());
    }

    /** A spider plugin whose play answer is a proxy:// address that its own Proxy class serves from this site. */
    private static final String PROXY_SPIDER = "package com.github.ralmelia.spider;\n"
            + "import java.util.*;\n"
            + "public class Local extends com.github.ralmelia.crawler.Spider {\n"
            + "  private String site = \"\";\n"
            + "  @Override public void init(android.content.Context c, String ext) { site = ext; }\n"
            + "  @Override public String homeContent(boolean filter) { return \"{\\\"class\\\":[],\\\"list\\\":[{\\\"vod_id\\\":\\\"p1\\\",\\\"vod_name\\\":\\\"代理片\\\"}]}\"; }\n"
            + "  @Override public String detailContent(List<String> ids) { return \"{\\\"list\\\":[{\\\"vod_id\\\":\\\"p1\\\",\\\"vod_name\\\":\\\"代理片\\\",\\\"vod_play_from\\\":\\\"代理\\\",\\\"vod_play_url\\\":\\\"正片$a1\\\"}]}\"; }\n"
            + "  @Override public String playerContent(String flag, String id, List<String> vip) throws Exception {\n"
            + "    return \"{\\\"parse\\\":0,\\\"url\\\":\\\"proxy://do=local&url=\" + java.net.URLEncoder.encode(site + \"/m/\" + id + \".mp4\", \"UTF-8\") + \"\\\"}\"; }\n"
            + "}\n";
    /** With a split, a range from the start is answered with that many bytes, and a later one with the whole file as a 200. */
    private static final String PROXY = "package com.github.ralmelia.spider;\n"
            + "public class Proxy {\n"
            + "  public static Object[] proxy(java.util.Map<String, String> params) throws Exception {\n"
            + "    java.io.InputStream body = new java.net.URL(params.get(\"url\")).openStream();\n"
            + "    if (params.get(\"split\") == null || !\"bytes=0-\".equals(params.get(\"Range\"))) return new Object[]{200, \"video/mp4\", body};\n"
            + "    byte[] all = body.readAllBytes(); int split = Integer.parseInt(params.get(\"split\"));\n"
            + "    return new Object[]{206, \"video/mp4\", java.util.Arrays.copyOf(all, split), java.util.Map.of(\"Content-Range\", \"bytes 0-\" + (split - 1) + \"/\" + all.length)};\n"
            + "  }\n"
            + "}\n";

    @Test
    public void pluginProxyAddressPlaysThroughTheLocalProxy() throws Exception {
        byte[] jar = PluginJar.build(temp.newFolder(), Map.of("Local", PROXY_SPIDER, "Proxy", PROXY));
        replies.put("/m/spider.jar", new String(jar, StandardCharsets.ISO_8859_1));
        MainActivity activity = start(false, "{\"spider\":\"" + base + "/m/spider.jar\",\"sites\":[{\"key\":\"csp\","
                + "\"name\":\"插件代理\",\"type\":3,\"api\":\"csp_Local\",\"ext\":\"" + base + "\"}]}");
        // A listener closed by an engine reset (a config change) leaves no token behind.
        activity.ensureProxy(activity.config);
        activity.closeEngines();
        openDetailOnPhone(activity, "代理片");
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        waitPlaying(activity);
        // Only the plugin's Proxy, reached through the local proxy, asks this site for the file.
        assertTrue(requests.contains("/m/a1.mp4"));
        // A short first range is completed by a follow-up that the plugin answers with the whole file.
        FutureTask<byte[]> fetch = new FutureTask<>(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(ProxyAddress.rewrite("proxy://do=local&split=8&url="
                    + URLEncoder.encode(base + "/m/a1.mp4", "UTF-8"))).openConnection();
            connection.setRequestProperty("Range", "bytes=0-");
            try (InputStream in = connection.getInputStream()) { return in.readAllBytes(); }
        });
        new Thread(fetch).start();
        Loopback.waitFor("the completed range", fetch::isDone);
        assertArrayEquals(replies.get("/m/a1.mp4").getBytes(StandardCharsets.ISO_8859_1), fetch.get());
    }

    @Test
    public void touchDragSeeksAheadOnRelease() throws Exception {
        MainActivity activity = openDetailOnPhone(start(false), "连续剧");
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        waitPlaying(activity);
        activity.showControls(false);
        View root = activity.root;
        float width = activity.windowWidth(), y = activity.windowHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * .2f, y, 0));
        for (int step = 1; step <= 4; step++)
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, width * (.2f + step * .1f), y, 0));
        assertTrue(((TextView) Loopback.tagged(activity, "player-touch-hud")).getText().toString().startsWith("快进至 "));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, width * .6f, y, 0));
        idle();
        // A drag over 40% of the width moves a one-minute episode at least 0.4 × 60 s × 0.75.
        assertTrue(activity.player.getCurrentPosition() >= 18000);
        assertEquals(View.GONE, Loopback.tagged(activity, "player-seek-hint").getVisibility());
    }

    @Test
    public void tvBackShowsTheDetailsOverThePlayingVideoThenLeaves() throws Exception {
        MainActivity activity = start(true);
        Loopback.waitFor("the home card", () -> Loopback.find(activity, "本地故事") != null);
        Loopback.click(Loopback.find(activity, "本地故事"));
        Loopback.waitFor("the play button", () -> Loopback.find(activity, "► 开始播放") != null);
        Loopback.click(Loopback.find(activity, "► 开始播放"));
        waitPlaying(activity);
        activity.onBackPressed();
        assertTrue(activity.miniMode);
        assertNotNull(Loopback.tagged(activity, "mini-details"));
        assertNotNull(Loopback.find(activity, "● 正在播放 · 第1集"));
        assertTrue(activity.player.isPlaying());
        Loopback.click(Loopback.tagged(activity, "mini-expand"));
        assertFalse(activity.miniMode);
        assertNull(Loopback.tagged(activity, "mini-details"));
        activity.onBackPressed();
        Loopback.click(Loopback.tagged(activity, "mini-back"));
        assertFalse(activity.current.player);
        assertNull(activity.player);
    }

    /**
     * An episode whose address is a web page that builds its video address in script: the plain
     * fetch of the page finds no stream in its text, so WebResolver loads it in a WebView and plays
     * the first media request the page makes. Robolectric's WebView runs no page, so the test plays
     * the browser engine and reports that request to the page's client.
     */
    @Test
    public void scriptedWebPageIsSniffedThroughTheWebView() throws Exception {
        replies.put("/page/ep1.html", "<html><body><script>var id = 'a1';"
                + " document.body.innerHTML = '<video autoplay src=\"/m/' + id + '.mp4\"></video>';</script></body></html>");
        replies.put("/api.php/provide/vod?ac=detail&ids=7", "{\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"本地故事\","
                + "\"vod_play_from\":\"网页\",\"vod_play_url\":\"第1集$" + base + "/page/ep1.html\"}]}");
        MainActivity activity = openDetailOnPhone();
        Loopback.click(Loopback.tagged(activity, "detail-play"));
        Loopback.waitFor("the web resolver", () -> activity.webResolver != null);
        assertTrue(requests.contains("/page/ep1.html"));
        android.webkit.WebView view = activity.webResolver.view();
        String page = shadowOf(view).getLastLoadedUrl();
        assertEquals(base + "/page/ep1.html", page);
        android.net.Uri media = android.net.Uri.parse(base + "/m/a1.mp4");
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return media; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of("Referer", page, "Range", "bytes=0-"); }
        });
        waitPlaying(activity);
        assertTrue(requests.contains("/m/a1.mp4"));
        assertNull(activity.webResolver);
    }

}
