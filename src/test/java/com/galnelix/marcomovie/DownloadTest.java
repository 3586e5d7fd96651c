/*
 * Runs the phone's offline download flow through the UI against a Loopback server: choosing
 * episodes on a detail page, following rows in 我的下载, pausing, resuming, retrying, deleting, and
 * playing a finished file. Each test clears the DownloadManager singleton by reflection, then
 * start installs a one-site CMS config whose single video carries the given episode list. A
 * handler that returns false leaves the request to the file registered for the same path, so a
 * test can break the first answer and serve the whole file afterwards; web.lastRange shows the
 * Range a resume sent. The HLS case builds an encrypted, byte-ranged playlist so the saved file
 * can be compared byte for byte with the plain data.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Offline downloads on the phone: detail page → 我的下载 → offline playback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Opened before each test; the offline-playback test closes it early to force playback from
     * the file.
     */
    private Loopback web;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The manager is a process singleton bound to the first application; each test has its own.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next DownloadManager.get build a new manager for
        // this test's application.
        instance.set(null, null);
        web = new Loopback();
    }

    @After
    public void tearDown() {
        // Pauses any running tasks before the server they read from is closed.
        if (activity != null) DownloadManager.get(activity).pauseAll();
        web.close();
    }

    /** A phone with a one-site JSON CMS config whose video has the given episodes. */
    private void start(String episodes) throws Exception {
        String api = web.url("/api.php/provide/vod");
        // The single video carries the episode list given to start; its score and remarks are
        // filled but not checked here.
        String item = "{\"vod_id\":\"7\",\"vod_name\":\"离线样片\",\"vod_pic\":\"" + web.url("/fixture.test.jpg")
                + "\",\"vod_douban_score\":\"8.1\",\"vod_remarks\":\"烂番茄 90%\",\"vod_play_from\":\"线路A\",\"vod_play_url\":\""
                + episodes + "\"}";
        web.text("/api.php/provide/vod", "application/json", "{\"code\":1,\"class\":[],\"list\":[" + item + "]}");
        activity = Start.launch(false);
        String json = "{\"sites\":[{\"key\":\"cms\",\"name\":\"测试站\",\"type\":1,\"api\":\"" + api + "\"}]}";
        // The config is parsed and saved directly, with its origin, instead of going through an
        // import screen.
        activity.saveConfig(Cms.parseConfig(json, web.url("/config.json")), web.url("/config.json"));
        // Runs the UI work posted to the main looper by saving the config.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the detail page of the config's video and waits for its episodes. */
    private void openDetail() {
        // The stub carries only id and title, so the detail page must fetch the episodes from the
        // API.
        Cms.Video stub = new Cms.Video();
        stub.id = "7";
        stub.title = "离线样片";
        activity.openListing(activity.config.sites.get(0), stub);
        Loopback.waitFor("episodes", () -> Loopback.shows(activity.root, "第1集"));
    }

    /** 片库 (the toast calls it 我的) → 我的下载. */
    private void openDownloads() {
        // Back from the detail page before opening the library tab.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Loopback.click(activity.getWindow().getDecorView(), "片库");
        Loopback.click(activity.getWindow().getDecorView(), "我的下载");
    }

    private DownloadManager.Task task(String episode) {
        // Finds a task by episode name among the manager's tasks, or null if none exists yet.
        for (DownloadManager.Task task : DownloadManager.get(activity).snapshot()) if (task.episode.equals(episode)) return task;
        return null;
    }

    /**
     * A fixed seed makes the data the same on every run.
     */
    private static byte[] random(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static byte[] encrypt(byte[] plain, byte[] key, long sequence) throws Exception {
        byte[] iv = new byte[16];
        // The IV is the media sequence number as a 16-byte big-endian value, the HLS default when
        // a key has no IV; sequence 5 gives fifteen zero bytes followed by 5.
        for (int i = 0; i < 8; i++) iv[15 - i] = (byte) (sequence >>> (i * 8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    @Test
    public void episodesDownloadFromTheDetailPageAsFileAndHls() throws Exception {
        // Episode 1: a direct file whose first answer breaks off after 64 KiB.
        byte[] movie = random(200_000, 1);
        web.file("/media/ep1.mp4", "video/mp4", movie);
        // An array so the handler lambda can change it; only the first request breaks.
        boolean[] broken = {false};
        web.handlers.put("/media/ep1.mp4", exchange -> {
            if (broken[0]) return false;
            broken[0] = true;
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            // The full length is announced but only 64 KiB is written before the exception, so the
            // client sees a cut-off body.
            exchange.sendResponseHeaders(200, movie.length);
            OutputStream output = exchange.getResponseBody();
            output.write(movie, 0, 65536);
            output.flush();
            throw new java.io.IOException("connection dropped");
        });
        // Episode 2: a master playlist; the best variant has an init section and two AES-128
        // segments as byte ranges of one file.
        byte[] key = random(16, 2), init = random(16, 3), first = random(5000, 4), second = random(7000, 5);
        // Sequences 5 and 6 match EXT-X-MEDIA-SEQUENCE:5, so each segment's IV is derived from its
        // place in the playlist.
        byte[] c1 = encrypt(first, key, 5), c2 = encrypt(second, key, 6);
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        // media.bin holds the 16-byte init section at offset 0, c1 at 16 and c2 right after it.
        media.write(init); media.write(c1); media.write(c2);
        web.file("/hls/high/media.bin", "video/mp4", media.toByteArray());
        web.file("/hls/high/key.bin", "application/octet-stream", key);
        // Only the 1200000 variant is served; a download of the low variant would fail, so the
        // test relies on the higher bandwidth being picked.
        web.text("/hls/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=400000\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000\nhigh/index.m3u8\n");
        // The second BYTERANGE has no offset, so it starts where the first ended, at 16 +
        // c1.length. Padding makes c1 5008 bytes for 5000 plain bytes.
        web.text("/hls/high/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:7\n"
                + "#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-MAP:URI=\"media.bin\",BYTERANGE=\"16@0\"\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:4,\n#EXT-X-BYTERANGE:" + c1.length + "@16\nmedia.bin\n"
                + "#EXTINF:4,\n#EXT-X-BYTERANGE:" + c2.length + "\nmedia.bin\n#EXT-X-ENDLIST\n");
        start("第1集$" + web.url("/media/ep1.mp4") + "#第2集$" + web.url("/hls/master.m3u8"));
        openDetail();

        activity.root.findViewWithTag("episodes-download").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Loopback.click(Loopback.dialogRoot(), "全选");
        Loopback.click(Loopback.dialogRoot(), "开始下载");
        // Selecting all adds both episodes, and the toast counts them.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已加入下载 2 集"));

        Loopback.waitFor("both tasks settle", () -> task("第2集").state == DownloadManager.DONE
                && task("第1集").state == DownloadManager.FAILED);
        DownloadManager.Task hls = task("第2集");
        assertTrue(hls.path.endsWith(".mp4"));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(init); expected.write(first); expected.write(second);
        // The saved file is the init section followed by both decrypted segments, in playlist
        // order.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(hls.path).toPath()));

        // The interrupted file is retried from 我的下载 and resumes where it broke off.
        openDownloads();
        DownloadManager.Task direct = task("第1集");
        assertTrue(Loopback.shows(activity.getWindow().getDecorView(), "失败："));
        Loopback.tagged(activity, "download-action:" + direct.id).performClick();
        Loopback.waitFor("direct file", () -> task("第1集").state == DownloadManager.DONE);
        // The retry asked for the rest of the file from byte 65536, where the first answer
        // stopped.
        assertEquals("bytes=65536-", web.lastRange.get("/media/ep1.mp4"));
        assertArrayEquals(movie, Files.readAllBytes(new File(task("第1集").path).toPath()));
    }

    /** Long-presses the first episode card, which adds that one episode. */
    private void downloadFirstEpisode() {
        activity.root.findViewWithTag("ep-card:线路A:0").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status line shown in the task's row of 我的下载. */
    private String status(DownloadManager.Task task) {
        // A task's row carries the tag download:<id>; an empty string means the row is not shown.
        View row = Loopback.tagged(activity, "download:" + task.id);
        if (row == null) return "";
        // The status line is found by which state word it starts with, and its full text is
        // returned, such as "下载中 33%".
        for (String state : new String[]{"等待中", "下载中", "已暂停", "已完成", "失败"}) {
            android.widget.TextView view = Loopback.text(row, state, true);
            if (view != null) return view.getText().toString();
        }
        return "";
    }

    @Test
    public void theDownloadListShowsProgressAndPausesResumesAndDeletes() throws Exception {
        byte[] movie = random(300_000, 6);
        web.file("/media/slow.mp4", "video/mp4", movie);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        web.handlers.put("/media/slow.mp4", exchange -> {
            // Once released, requests fall through to the whole file, so the resume can complete.
            if (release.getCount() == 0) return false;
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, movie.length);
            OutputStream output = exchange.getResponseBody();
            // 100000 of 300000 bytes is 33%, the progress the status waits for.
            output.write(movie, 0, 100_000);
            output.flush();
            // Holds the connection open until the test releases it, so the task stays in progress
            // long enough to pause.
            try { release.await(); } catch (InterruptedException ignored) { }
            throw new java.io.IOException("released");
        });
        start("第1集$" + web.url("/media/slow.mp4"));
        openDetail();
        downloadFirstEpisode();
        openDownloads();
        DownloadManager.Task task = task("第1集");
        Loopback.waitFor("progress", () -> status(task).startsWith("下载中 33%"));

        // While downloading, the action button pauses the task; after pausing its label reads 继续.
        Loopback.tagged(activity, "download-action:" + task.id).performClick();
        Loopback.waitFor("pause", () -> status(task).startsWith("已暂停"));
        assertEquals("继续", ((android.widget.TextView) Loopback.tagged(activity, "download-action:" + task.id)).getText().toString());
        release.countDown();
        Loopback.tagged(activity, "download-action:" + task.id).performClick();
        Loopback.waitFor("finish", () -> status(task).startsWith("已完成"));
        // The resume asked from byte 100000, where the held answer had stopped.
        assertEquals("bytes=100000-", web.lastRange.get("/media/slow.mp4"));
        File file = new File(task.path);
        assertArrayEquals(movie, Files.readAllBytes(file.toPath()));

        Loopback.tagged(activity, "download-delete:" + task.id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete button opens a confirmation; its 删除 removes the row and the file.
        Loopback.click(Loopback.dialogRoot(), "删除");
        Loopback.waitFor("row removed", () -> Loopback.tagged(activity, "download:" + task.id) == null && !file.exists());
        assertTrue(DownloadManager.get(activity).snapshot().isEmpty());
    }

    @Test
    public void aFinishedDownloadPlaysOfflineFromItsFile() throws Exception {
        web.file("/media/short.mp4", "video/mp4", random(50_000, 7));
        start("第1集$" + web.url("/media/short.mp4"));
        openDetail();
        downloadFirstEpisode();
        openDownloads();
        DownloadManager.Task task = task("第1集");
        Loopback.waitFor("download", () -> status(task).startsWith("已完成"));
        // With the server closed, playback can only come from the downloaded file.
        web.close();

        Loopback.tagged(activity, "download:" + task.id).performClick();
        Loopback.waitFor("player ready", () -> activity.prepared);
        assertTrue(activity.current.player);
        assertEquals("download", activity.playbackControls.site.key);
        // The player was given the local file's Uri, under the "download" site key.
        assertEquals(android.net.Uri.fromFile(new File(task.path)).toString(), activity.playbackControls.resolved.url);
    }

    @Test
    public void aFailedDownloadShowsTheServerReason() throws Exception {
        // Every request is refused with 403 and an empty body, so the task fails on its first
        // attempt.
        web.handlers.put("/media/gone.mp4", exchange -> { Loopback.reply(exchange, 403, "text/plain", new byte[0]); return true; });
        start("第1集$" + web.url("/media/gone.mp4"));
        openDetail();
        downloadFirstEpisode();
        openDownloads();
        DownloadManager.Task task = task("第1集");
        Loopback.waitFor("failure", () -> status(task).startsWith("失败"));
        // The status line shows the HTTP code with the expired-address note.
        assertEquals("失败：服务器返回 HTTP 403，地址可能已过期", status(task));
        assertEquals("重试", ((android.widget.TextView) Loopback.tagged(activity, "download-action:" + task.id)).getText().toString());
    }

    @Test
    public void privateModeKeepsDownloadsOutOfTheSharedList() throws Exception {
        web.file("/media/short.mp4", "video/mp4", random(1000, 8));
        start("第1集$" + web.url("/media/short.mp4"));
        // In private mode the long press adds no task, and the downloads page shows a notice
        // instead of a list.
        activity.privateMode = true;
        openDetail();
        downloadFirstEpisode();
        assertEquals("隐私空间不加入公共下载列表", ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadManager.get(activity).snapshot().isEmpty());
        openDownloads();
        assertTrue(Loopback.shows(activity.getWindow().getDecorView(), "隐私空间不保存下载记录"));
    }
}
