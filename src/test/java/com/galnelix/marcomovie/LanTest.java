package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A phone on the LAN pushes a config or a search word to the TV. The JVM runs in
 * a network namespace with a LAN address (.ci/lan-jvm/bin/java); the "phone" posts to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@org.junit.experimental.categories.Category(LanTest.class)
public class LanTest {
    /**
     * A new server for each test, closed in tearDown.
     */
    private Loopback http;

    @Before
    public void setUp() throws Exception {
        http = new Loopback();
        // The /cms/ route switches on the wd parameter: a search gets one video with id 7 named
        // after the word, and any other request gets a one-category home with no videos.
        http.route("/one.json", q -> ConfigImportTest.config(http.base, "a", "b"))
                .route("/cms/", q -> q.containsKey("wd")
                        ? "{\"page\":1,\"pagecount\":1,\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"" + q.get("wd") + "\"}]}"
                        : "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"}],\"list\":[]}");
    }

    @After
    public void tearDown() { http.close(); }

    /** The "phone": a POST from another thread to the address in the QR code, sent to 127.0.0.1. */
    static CompletableFuture<String> post(String qrAddress, String suffix, String type, String body) {
        // The QR address is parsed on the caller's thread, so a malformed one fails as an
        // assertion at once; only its port and path are used, and the host is replaced.
        URL shown;
        try { shown = new URL(qrAddress); } catch (Exception e) { throw new AssertionError(e); }
        // supplyAsync returns at once, and the request runs on a pool thread; the caller collects
        // the reply through join.
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + shown.getPort() + shown.getPath() + suffix).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
                int code = connection.getResponseCode();
                // For codes of 400 and up the body is on the error stream. Either way the result
                // is "code body", for example "409 ...", and any exception becomes "failed ..."
                // instead of being thrown.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) { return "failed " + e; }
        });
    }

    static String join(CompletableFuture<String> reply) {
        // Polls for up to 30 seconds, so reply.join() is only reached once the future has
        // finished.
        Loopback.waitFor("the phone's reply", 30, reply::isDone);
        return reply.join();
    }

    @Test
    public void tvShowsAQrCodeAndAppliesAConfigPostedFromAPhone() throws Exception {
        MainActivity activity = Start.launch(true);
        // With no config, the TV opens the phone transfer dialog with its QR code.
        android.view.View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Loopback.find(dialog, "手机扫码配置"));
        ImageView qr = dialog.findViewWithTag("config-qr");
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
        String address = ((TextView) dialog.findViewWithTag("config-phone-address")).getText().toString();
        // The address must carry the namespace's LAN IP and a /configure/ path; the assert message
        // prints the actual address on failure.
        assertTrue(address, address.startsWith("http://10.77.0.1:") && address.contains("/configure/"));
        String reply = join(post(address, "", "application/x-www-form-urlencoded",
                "address=" + java.net.URLEncoder.encode(http.base + "/one.json", "UTF-8")));
        assertTrue(reply, reply.startsWith("200 ") && reply.contains("配置已导入电视"));
        // The config at /one.json has the two sites a and b, and its URL is kept as configOrigin.
        assertEquals(2, activity.config.sites.size());
        assertEquals(http.base + "/one.json", activity.configOrigin);
        // One import per code: a second post is refused as the page says.
        assertTrue(join(post(address, "", "application/x-www-form-urlencoded", "address=http%3A%2F%2F127.0.0.1%2Fx")).startsWith("409 "));
    }

    @Test
    public void anExpiredCodeAnswersAsTheCodeSays() throws Exception {
        MainActivity activity = Start.launch(true);
        // Advancing the main looper's clock by five minutes expires the TV's code, which shows a
        // toast and leaves phoneConfig null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("二维码已过期，请重新打开手机配置", Loopback.toast());
        assertEquals(null, activity.phoneConfig);
        // The server's own clock: a page asked for after its lifetime is gone.
        try (ConfigTransferServer server = new ConfigTransferServer(address -> { }, 0, new InetSocketAddress("127.0.0.1", 0))) {
            String reply = join(post(server.address("127.0.0.1"), "", "application/x-www-form-urlencoded", "address=x"));
            assertTrue(reply, reply.startsWith("410 ") && reply.contains("二维码已过期"));
        }
    }

    @Test
    public void aWordTypedOnThePhoneFillsTheTvSearch() throws Exception {
        MainActivity activity = Start.launch(true);
        // Dismisses the startup dialog with 完成 before importing the config directly.
        Loopback.click(activity, "完成");
        MobileShell.importTextOrUrl(activity, http.base + "/one.json");
        Loopback.waitFor("the config", 10, () -> activity.config != null);
        activity.globalSearchDialog();
        Loopback.waitFor("the search page's QR code", 10, () -> activity.root.findViewWithTag("search-inline-qr") != null);
        String address = null;
        // The search page shows its phone address as text; if several TextViews contain /search/,
        // the last one found wins.
        for (TextView view : texts(activity.root)) if (view.getText().toString().contains("/search/")) address = view.getText().toString();
        assertNotNull(address);
        // The JSON push with submit true runs the search on the TV, and the test then waits for
        // the result card for site a, video 7.
        String reply = join(post(address, "/push", "application/json", "{\"keyword\":\"西游记\",\"mode\":\"search\",\"submit\":true}"));
        assertTrue(reply, reply.startsWith("200 "));
        Loopback.waitFor("the search from the phone", 15, () -> activity.root.findViewWithTag("global-result:a:7") != null);
        assertEquals("已接收手机输入：西游记", Loopback.toast());
    }

    /**
     * Visits the root first and then its children depth-first; a view that is not a ViewGroup adds
     * at most itself.
     */
    static java.util.List<TextView> texts(android.view.View root) {
        java.util.List<TextView> found = new java.util.ArrayList<>();
        if (root instanceof TextView) found.add((TextView) root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) found.addAll(texts(((android.view.ViewGroup) root).getChildAt(i)));
        return found;
    }
}
