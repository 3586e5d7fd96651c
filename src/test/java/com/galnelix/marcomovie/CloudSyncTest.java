/*
 * Drives the app's sync dialog end to end against one in-process HTTP server with two contexts:
 * /dav/ acts as a WebDAV store, and /configure/ acts as another install's LAN receiver. The store
 * keeps each file's body and its quoted ETag in one map, the tag under the file's path plus
 * "#etag". The handlers log the Authorization header of each method and the body the peer
 * received, so tests can check what was sent. The first test sets WebDAV up through the settings
 * screens, then relaunches to check the pull on start and destroys the activity to check the push
 * on exit; the second syncs with a pasted peer address.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Multi-device sync: a WebDAV server on 127.0.0.1 and a LAN peer, as CloudSyncDialog drives them. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * Created in serve before each test and closed in stop after it, so no state carries between
     * tests.
     */
    private Loopback web;
    /** The WebDAV files by path, with the ETag of each; what the LAN peer answers. */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /**
     * Last value seen per kind of request: for each HTTP method its Authorization header, or the
     * text "null" when absent; under "LAN" the raw body the peer got. A later request of the same
     * kind overwrites the entry.
     */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    /**
     * Body the peer sends back; volatile because the test thread writes it and the server's
     * handler thread reads it. It must be set before any request reaches /configure/.
     */
    private volatile String peerAnswer;
    /**
     * ETag counter; only changed inside the lock on files, and each accepted PUT stores its
     * incremented value in quotes, so the first write after serve gets "1".
     */
    private int etag;

    @Before
    public void serve() throws Exception {
        web = new Loopback();
        // A small WebDAV server: GET and PUT of a file with strong ETags, If-Match/If-None-Match, MKCOL and PROPFIND.
        web.server.createContext("/dav/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            // String.valueOf turns a missing header into "null", which ConcurrentHashMap would
            // refuse as a value.
            requests.put(method, String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            // The body is drained for every method before the lock, so a slow upload does not hold
            // it.
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Holding the lock across the read of body and tag, the precondition check and the
            // write keeps them atomic, so two PUTs carrying the same If-Match cannot both succeed.
            synchronized (files) {
                String current = files.get(path);
                String tag = files.get(path + "#etag");
                int status;
                byte[] out = new byte[0];
                if ("GET".equals(method)) {
                    status = current == null ? 404 : 200;
                    if (current != null) { out = current.getBytes(StandardCharsets.UTF_8); exchange.getResponseHeaders().set("ETag", tag); }
                } else if ("PUT".equals(method)) {
                    String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
                    String ifNone = exchange.getRequestHeaders().getFirst("If-None-Match");
                    // If-Match must equal the stored tag exactly: a client holding "0" after
                    // another device stored "9" gets 412, and so does any If-Match on a file that
                    // has no tag. If-None-Match: * fails only when the file already exists.
                    if ((ifMatch != null && !ifMatch.equals(tag)) || ("*".equals(ifNone) && current != null)) status = 412;
                    else {
                        files.put(path, new String(body, StandardCharsets.UTF_8));
                        // A fresh tag on every write lets the next conditional PUT or GET see the
                        // change.
                        files.put(path + "#etag", "\"" + (++etag) + "\"");
                        // 201 when the PUT created the file, 204 when it replaced one.
                        status = current == null ? 201 : 204;
                    }
                } else if ("MKCOL".equals(method)) status = 201;
                else if ("PROPFIND".equals(method)) status = 207;
                else status = 405;
                // A length of -1 tells the HTTP server there is no body; otherwise the exact
                // length is sent.
                exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
                if (out.length > 0) try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
                exchange.close();
            }
        });
        // The other install's LAN receiver: it merges what it is sent and answers with the result.
        web.server.createContext("/configure/", exchange -> {
            requests.put("LAN", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = peerAnswer.getBytes(StandardCharsets.UTF_8);
            // The status is 200 only for paths ending in /sync, otherwise 404; the body is written
            // either way.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/sync") ? 200 : 404, out.length);
            try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
            exchange.close();
        });
    }

    @After
    public void stop() { web.close(); }

    private String base() { return web.base; }

    /**
     * Builds a sync document in the shape the app reads: schema name, version 2, updatedAt, and
     * empty history, tombstones and subscriptions. Each id becomes a favourite on site "other"
     * whose title is the id, all stamped with the same current time.
     */
    private static String payload(String... favoriteIds) throws Exception {
        JSONArray favorites = new JSONArray();
        long now = System.currentTimeMillis();
        for (String id : favoriteIds)
            favorites.put(new JSONObject().put("site", "other").put("id", id).put("title", id).put("updated", now));
        return new JSONObject().put("schema", "marco-movie-sync").put("version", 2).put("updatedAt", now)
                .put("watch_history", new JSONArray()).put("favorites", favorites)
                .put("tombstones", new JSONObject()).put("subscriptions", new JSONArray()).toString();
    }

    /**
     * Looks the field up by its view tag through Loopback.find.
     */
    private static void type(MainActivity activity, String tag, String text) {
        ((EditText) Loopback.find(activity, tag)).setText(text);
    }

    @Test
    public void webdavSetUpSyncsAndTheStartPullsAndTheExitPushes() throws Exception {
        // The sync file sits inside the collection typed as the URL; the asserts below read this
        // exact path.
        String file = "/dav/movie/marco-movie-sync.json";
        files.put(file, payload("from-tablet"));
        // Seeds the tag the first GET will return, so the app's later conditional PUT has a tag to
        // match.
        files.put(file + "#etag", "\"0\"");
        MainActivity activity = Start.launch(false);
        Loopback.click(activity, "nav-settings");
        Loopback.click(activity, "数据");
        Loopback.click(activity, "配置 WebDAV 或连接局域网设备");
        type(activity, "cloud-sync-url", base() + "/dav/movie/");
        type(activity, "cloud-sync-user", "me");
        type(activity, "cloud-sync-pass", "secret");
        Loopback.click(activity, "cloud-sync-webdav-now");
        // Plain http with a password asks first.
        Loopback.click(activity, "继续保存");
        // The success toast is the signal that the whole pull, merge and push round has finished.
        Loopback.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("云同步完成"));
        assertTrue(activity.prefs.getString("favorites", "").contains("from-tablet"));
        assertTrue(files.get(file).contains("from-tablet"));
        // The PUT carried Basic credentials, the Base64 of "me:secret", showing the push was
        // authenticated.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("me:secret".getBytes(StandardCharsets.UTF_8)), requests.get("PUT"));
        // The password entered in the dialog ends up in SecureStorage.
        assertEquals("secret", SecureStorage.getWebdavPass(RuntimeEnvironment.getApplication()));

        // Another device adds a favourite; the next start pulls it.
        files.put(file, payload("from-tablet", "from-laptop"));
        // Replacing body and tag together makes the stored copy look like another device's newer
        // write.
        files.put(file + "#etag", "\"9\"");
        MainActivity next = Start.launch(false);
        // No dialog is opened here: the pull happens on its own during the new launch.
        Loopback.waitFor(() -> next.prefs.getString("favorites", "").contains("from-laptop"));

        // Leaving the app pushes what this device holds.
        JSONArray mine = new JSONArray(next.prefs.getString("favorites", "[]"));
        mine.put(new JSONObject().put("site", "here").put("id", "from-phone").put("title", "from-phone").put("updated", System.currentTimeMillis()));
        next.prefs.edit().putString("favorites", mine.toString()).apply();
        // onDestroy is called directly after finish to run the exit path that pushes.
        next.finish();
        next.onDestroy();
        // The pushed file holds the favourite added only on this device.
        Loopback.waitFor(() -> files.get(file).contains("from-phone"));
    }

    @Test
    public void aLanPeerSyncMergesWhatTheOtherInstallHolds() throws Exception {
        peerAnswer = payload("from-tv");
        MainActivity activity = Start.launch(false);
        // Opens the sync dialog directly; the second argument is null here.
        CloudSyncDialog.show(activity, null);
        Loopback.click(activity, "cloud-sync-lan-connect");
        // The peer address is the server base, /configure/ and a 32-character hex token; the
        // handler answers 200 only when the requested path ends in /sync.
        type(activity, "lan-sync-peer-input", base() + "/configure/0123456789abcdef0123456789abcdef");
        Loopback.click(activity, "立即双向同步");
        Loopback.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("局域网同步成功"));
        assertTrue(activity.prefs.getString("favorites", "").contains("from-tv"));
        // The peer received this device's document, which carries a favourites list.
        assertTrue(new JSONObject(requests.get("LAN")).has("favorites"));
    }
}
