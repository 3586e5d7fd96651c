package com.galnelix.marcomovie;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A JSON CMS site on 127.0.0.1 (type 1, api.php/provide/vod answering list and detail) whose two
 * episodes are media files on the same server, plus any extra files a test puts in {@link #files}.
 * The same title is also served as an HTTP T4 site (type 4, /t4) whose episode addresses are
 * opaque ids that the play answer resolves to those files. Also how the playback tests start playing it.
 */
final class LocalVod implements AutoCloseable {
    /** The detail page fetches no ratings or artwork for this title and a fixture.test poster. */
    static final String TITLE = "选集响应样本";
    final Loopback server;
    final String base;
    final Map<String, byte[]> files;
    /** More members of the T4 play answer, each with its leading comma (its subtitles, say). */
    String playExtra = "";

    LocalVod() throws Exception {
        server = new Loopback();
        base = server.base;
        files = server.files;
        // Each episode is a complete 100-second HLS playlist, so the player knows its duration.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < 10; i++) playlist.append("#EXTINF:10.0,\nseg.ts\n");
        byte[] hls = playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
        byte[] segment = new byte[188 * 64];
        for (int i = 0; i < segment.length; i += 188) segment[i] = 0x47;
        files.put("/media/ep1.m3u8", hls);
        files.put("/media/ep2.m3u8", hls);
        files.put("/media/seg.ts", segment);
        server.handlers.put("/api.php/provide/vod", exchange -> {
            Loopback.reply(exchange, 200, null, api().getBytes(StandardCharsets.UTF_8));
            return true;
        });
        server.handlers.put("/t4", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            Loopback.reply(exchange, 200, null, t4(query == null ? "" : query).getBytes(StandardCharsets.UTF_8));
            return true;
        });
    }

    private String api() {
        String video = "{\"vod_id\":\"42\",\"vod_name\":\"" + TITLE + "\",\"vod_pic\":\"" + base + "/fixture.test.jpg\","
                + "\"vod_year\":\"2024\",\"vod_douban_score\":\"8.1\",\"vod_content\":\"烂番茄 90%\","
                + "\"vod_play_from\":\"本地\",\"vod_play_url\":\"第1集$" + base + "/media/ep1.m3u8#第2集$" + base + "/media/ep2.m3u8\"}";
        return "{\"code\":1,\"page\":1,\"pagecount\":1,\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"}],\"list\":[" + video + "]}";
    }

    /** The T4 answers: detail lists the episodes as ids ep1/ep2, play=ID gives the file's address. */
    private String t4(String query) {
        for (String pair : query.split("&"))
            if (pair.startsWith("play=")) return "{\"parse\":0" + playExtra + ",\"url\":\"" + base + "/media/" + pair.substring(5) + ".m3u8\"}";
        return "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"}],\"list\":[{\"vod_id\":\"42\",\"vod_name\":\""
                + TITLE + "\",\"vod_play_from\":\"本地\",\"vod_play_url\":\"第1集$ep1#第2集$ep2\"}]}";
    }

    String t4Config() {
        return "{\"sites\":[{\"key\":\"t4\",\"name\":\"插件片源\",\"type\":4,\"api\":\"" + base + "/t4\"}]}";
    }

    String config() {
        return "{\"sites\":[{\"key\":\"local\",\"name\":\"本地片源\",\"type\":1,\"api\":\"" + base
                + "/api.php/provide/vod\",\"searchable\":1}]}";
    }

    /** Saves the config the way an import does. */
    Cms.Site install(MainActivity activity) throws Exception { return install(activity, config()); }

    Cms.Site install(MainActivity activity, String config) throws Exception {
        activity.saveConfig(Cms.parseConfig(config, ""), "");
        Loopback.idle();
        return activity.config.sites.get(0);
    }

    static Cms.Video stub() {
        Cms.Video video = new Cms.Video();
        video.id = "42";
        video.title = TITLE;
        return video;
    }

    /** Opens the detail page as a card does, and presses play once the detail has arrived. */
    static void play(MainActivity activity, Cms.Site site) {
        // The import dialog that a TV starts with is closed, as Back does.
        if (activity.appDialog != null && activity.appDialog.isShowing()) activity.onBackPressed();
        activity.openListing(site, stub());
        Loopback.waitFor(() -> activity.root.findViewWithTag("detail-play") != null || activity.root.findViewWithTag("detail-primary") != null);
        View play = activity.root.findViewWithTag("detail-play");
        play.performClick();
        waitForPlayer(activity);
    }

    /**
     * Gives the video output's SurfaceView its surface, as the compositor would on a device: the
     * system engine waits for it, and under Robolectric nothing creates one.
     */
    static void surfaceArrives(MainActivity activity) {
        android.view.SurfaceView view = (android.view.SurfaceView) ((android.view.ViewGroup) activity.getWindow().getDecorView()
                .findViewWithTag("video-output")).getChildAt(0);
        android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
        android.view.SurfaceHolder holder = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(LocalVod.class.getClassLoader(),
                new Class<?>[]{android.view.SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        for (android.view.SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
    }

    static void waitForPlayer(MainActivity activity) {
        Loopback.waitFor(() -> activity.prepared && activity.player != null && activity.playbackControls != null);
    }

    @Override public void close() { server.close(); }
}
