/*
 * Drives the TV app as a cast receiver over real sockets: SSDP discovery, DLNA SOAP control of
 * AVTransport and RenderingControl, the web cast page's JSON API, and the cast settings screen.
 * Each test launches the activity itself, then talks to it through http, which runs the request on
 * another thread and keeps the main looper turning until the reply arrives. setUp serves one media
 * file from a Loopback server, and tearDown stops any cast service before closing that server.
 * Results are checked by polling activity state with Loopback.waitFor rather than by fixed sleeps.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The TV as a cast receiver: DLNA renderer, the web cast page and remote, and the cast settings. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Local HTTP server that serves /cast.mp4 for the whole test and is closed in tearDown.
     */
    private Loopback web;
    /**
     * Set by each test that launches the app; it stays null otherwise, which is why tearDown
     * checks it before stopping the cast service.
     */
    private MainActivity activity;
    /** A media host that is this machine under a name (see src/test/hosts), as a LAN host would be. */
    private String media;

    @Before
    public void setUp() throws Exception {
        web = new Loopback();
        // A zero-filled body of 65,536 bytes served with type video/mp4, giving the player
        // something of known length to fetch.
        web.file("/cast.mp4", "video/mp4", new byte[64 * 1024]);
        // Built from the server's bound port and the media.cast.test name, not from web.url,
        // because aLoopbackMediaUrlIsRefused shows that a loopback address is rejected.
        media = "http://media.cast.test:" + web.server.getAddress().getPort() + "/cast.mp4";
    }

    @After
    public void tearDown() {
        if (activity != null) activity.stopCastService();
        web.close();
    }

    /** An HTTP exchange made off the main thread (the receiver calls into the UI thread), idling the looper meanwhile. */
    private static String[] http(String method, String url, Map<String, String> headers, String body) {
        // The request runs on a pool thread: if it ran here, the join below would block the same
        // main looper that the receiver needs in order to answer.
        CompletableFuture<String[]> result = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                // Headers are sent in the map's iteration order, which is why callers pass a
                // LinkedHashMap.
                for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
                if (body != null) {
                    // Only requests with a body switch to output; GET calls pass null and send
                    // nothing.
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
                }
                int code = connection.getResponseCode();
                // HttpURLConnection throws from getInputStream for statuses of 400 and above, so
                // error bodies such as a SOAP fault with status 500 are read from getErrorStream,
                // which can be null.
                InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (input != null) input.transferTo(bytes);
                // The result is a pair of strings: the status code, such as "200", and the body
                // decoded as UTF-8.
                return new String[]{String.valueOf(code), bytes.toString(StandardCharsets.UTF_8)};
            } catch (Exception e) {
                // Checked exceptions are wrapped so the lambda can be a Supplier; join later
                // rethrows them as a CompletionException.
                throw new RuntimeException(e);
            }
        });
        // Polls until the future has completed, whether normally or with an exception; the method
        // and URL label the wait.
        Loopback.waitFor(method + " " + url, result::isDone);
        return result.join();
    }

    /**
     * Wraps one UPnP action in a SOAP envelope, always with InstanceID 0 ahead of the caller's
     * arguments, and sends it with the quoted service#action SOAPACTION header. It returns the
     * status and body joined by a space, for example "200 <?xml…", so callers can test
     * startsWith("200 ").
     */
    private static String soap(String control, String service, String action, String args) {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + service + "\">"
                + "<InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>";
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        headers.put("SOAPACTION", "\"" + service + "#" + action + "\"");
        String[] reply = http("POST", control, headers, envelope);
        return reply[0] + " " + reply[1];
    }

    private static String between(String text, String tag) {
        // Matches only the first element with no attributes on its opening tag, non-greedily; it
        // returns null when the tag is absent, and the tag name is not regex-escaped.
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** M-SEARCH on the SSDP address; returns the LOCATION of the renderer that answers. */
    private static String search() throws Exception {
        // One M-SEARCH is sent to the SSDP address and port that CastService uses; receive waits
        // at most 3 seconds and throws SocketTimeoutException if no renderer answers.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 127.0.0.1:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(CastService.SSDP_ADDR), CastService.SSDP_PORT));
            // Only the first reply is read, and anything past 2,048 bytes is cut off.
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            socket.receive(packet);
            String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(reply, reply.contains("ST: urn:schemas-upnp-org:device:MediaRenderer:1"));
            Matcher location = Pattern.compile("LOCATION: (\\S+)").matcher(reply);
            assertTrue(reply, location.find());
            return location.group(1);
        }
    }

    private void openCastScreen() {
        activity.open(new MainActivity.Screen(activity::castScreen), true);
        // Idling runs the queued work so that the cast screen's views exist before the test looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aControllerFindsTheRendererAndDrivesThePlayer() throws Exception {
        activity = Start.launch(true);
        String location = search();
        String device = http("GET", location, new LinkedHashMap<>(), null)[1];
        assertEquals("Marco Movie 电视端", between(device, "friendlyName"));
        // The base is the scheme, host and port in front of /dlna/; the control URLs are appended
        // to it.
        String base = location.substring(0, location.indexOf("/dlna/"));
        String av = base + "/dlna/control/AVTransport", rc = base + "/dlna/control/RenderingControl";
        assertTrue(device.contains("<controlURL>/dlna/control/AVTransport</controlURL>"));
        String avType = CastService.NT_AV_TRANSPORT;

        // The DIDL-Lite metadata is XML-escaped so that it travels as text inside
        // CurrentURIMetaData; its dc:title is the name that appears in the toast.
        String didl = "&lt;DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"&gt;"
                + "&lt;item&gt;&lt;dc:title&gt;投屏样片&lt;/dc:title&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";
        assertTrue(soap(av, avType, "SetAVTransportURI", "<CurrentURI>" + media + "</CurrentURI><CurrentURIMetaData>" + didl
                + "</CurrentURIMetaData>").startsWith("200 "));
        Loopback.waitFor("cast playback", () -> activity.isCast() && activity.prepared && activity.playing);
        assertEquals("正在接收投屏：投屏样片", ShadowToast.getTextOfLatestToast());
        assertEquals(media, activity.playbackControls.resolved.url);

        soap(av, avType, "Pause", "");
        Loopback.waitFor("pause", () -> !activity.playing);
        assertEquals("PAUSED_PLAYBACK", between(soap(av, avType, "GetTransportInfo", ""), "CurrentTransportState"));
        soap(av, avType, "Play", "<Speed>1</Speed>");
        Loopback.waitFor("play", () -> activity.playing);
        // A REL_TIME target of 00:01:00 is 60 seconds, which is why the wait below asks for a
        // position of at least 60,000 ms.
        soap(av, avType, "Seek", "<Unit>REL_TIME</Unit><Target>00:01:00</Target>");
        Loopback.waitFor("seek", () -> activity.player.getCurrentPosition() >= 60_000);
        // The prefix 00:01:0 allows up to nine seconds of playback after the seek before the
        // position is read.
        assertTrue(between(soap(av, avType, "GetPositionInfo", ""), "RelTime").startsWith("00:01:0"));

        soap(rc, CastService.NT_RENDERING_CONTROL, "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // DesiredVolume is a percentage mapped onto the stream's steps: with a maximum of 15, 40 ×
        // 15 / 100 = 6.0, which rounds to 6.
        int expected = Math.round(40 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100f);
        Loopback.waitFor("volume", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == expected);
        // GetVolume converts back with integer division: 6 × 100 / 15 = 40, but with a maximum of
        // 16 the set gives round(6.4) = 6 and the reading is 600 / 16 = 37, so the expected text
        // is computed instead of written as "40".
        assertEquals(String.valueOf(expected * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                between(soap(rc, CastService.NT_RENDERING_CONTROL, "GetVolume", "<Channel>Master</Channel>"), "CurrentVolume"));

        soap(av, avType, "Stop", "");
        Loopback.waitFor("stop", () -> !activity.current.player);
    }

    @Test
    public void aLoopbackMediaUrlIsRefused() throws Exception {
        activity = Start.launch(true);
        // The control URL is derived from the advertised device description URL by swapping its
        // path.
        String control = activity.castService.dlnaLocationUrl().replace("/dlna/device.xml", "/dlna/control/AVTransport");
        String reply = soap(control, CastService.NT_AV_TRANSPORT, "SetAVTransportURI",
                "<CurrentURI>" + web.url("/cast.mp4") + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        // A loopback media URL must come back as a SOAP fault with status 500 and errorCode 716,
        // and playback must not start.
        assertTrue(reply, reply.startsWith("500 ") && "716".equals(between(reply, "errorCode")));
        assertFalse(activity.current.player);
    }

    @Test
    public void theWebCastPagePlaysAPostedLinkAndTheRemoteKeysAct() throws Exception {
        activity = Start.launch(true);
        openCastScreen();
        CastService service = activity.castService;
        // The page address shown under the cast-web-url tag must be the service's own webCastUrl,
        // and the page must be reachable.
        String page = ((TextView) activity.body.findViewWithTag("cast-web-url")).getText().toString();
        assertEquals(service.webCastUrl(), page);
        assertNotNull(activity.body.findViewWithTag("cast-qr"));
        assertEquals("200", http("GET", page, new LinkedHashMap<>(), null)[0]);

        Map<String, String> browser = new LinkedHashMap<>();
        browser.put("Content-Type", "application/json");
        // The Origin is the page's scheme, host and port, the part before /cast/; together with
        // Sec-Fetch-Site it makes the post look like a same-origin browser request from the page.
        browser.put("Origin", page.substring(0, page.indexOf("/cast/")));
        browser.put("Sec-Fetch-Site", "same-origin");
        String api = page + "/api";
        JSONObject played = new JSONObject(http("POST", api, browser, new JSONObject().put("action", "play")
                .put("url", media).put("title", "网页片").toString())[1]);
        assertEquals("已在电视开始播放：网页片", played.getString("message"));
        Loopback.waitFor("cast playback", () -> activity.isCast() && activity.prepared && activity.playing);

        // Two toggles in a row pause and then resume playback.
        http("POST", api, browser, "{\"action\":\"toggle\"}");
        Loopback.waitFor("pause", () -> !activity.playing);
        http("POST", api, browser, "{\"action\":\"toggle\"}");
        Loopback.waitFor("resume", () -> activity.playing);
        // positionSeconds is in seconds, so 90 becomes a position of at least 90,000 ms.
        http("POST", api, browser, "{\"action\":\"seek\",\"positionSeconds\":90}");
        Loopback.waitFor("seek", () -> activity.player.getCurrentPosition() >= 90_000);
        // A loopback URL posted through the web API is refused with a message instead of being
        // played.
        JSONObject refused = new JSONObject(http("POST", api, browser, new JSONObject().put("action", "play")
                .put("url", web.url("/cast.mp4")).toString())[1]);
        assertEquals("请输入有效的 HTTP / HTTPS 视频直链（不支持本机回环或本地文件协议）", refused.getString("message"));
        http("POST", api, browser, "{\"action\":\"stop\"}");
        Loopback.waitFor("stop", () -> !activity.current.player);
    }

    @Test
    public void castSettingsPersistAndRestartTheReceiver() throws Exception {
        activity = Start.launch(true);
        openCastScreen();
        CastService first = activity.castService;
        activity.body.findViewWithTag("cast-rename").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View dialog = Loopback.dialogRoot();
        EditText name = Loopback.first(dialog, EditText.class);
        name.setText("客厅电视");
        Loopback.click(dialog, "保存");
        // The new name is stored under cast_device_name and served as friendlyName by the running
        // service, without a restart.
        assertEquals("客厅电视", activity.prefs.getString("cast_device_name", ""));
        assertEquals("客厅电视", between(http("GET", first.dlnaLocationUrl(), new LinkedHashMap<>(), null)[1], "friendlyName"));

        // Refresh closes the old service and starts a new instance, which must carry the saved
        // name.
        activity.body.findViewWithTag("cast-refresh").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.closed);
        assertNotSame(first, activity.castService);
        assertEquals("客厅电视", between(http("GET", activity.castService.dlnaLocationUrl(), new LinkedHashMap<>(), null)[1], "friendlyName"));

        // Clicking the enabled label turns the receiver off and clears castService.
        Loopback.click(activity.body, "投屏接收：已开启");
        assertNull(activity.castService);
        assertTrue(Loopback.shows(activity.body, "● 服务已手动关闭"));
        // A new start of the app keeps the receiver off.
        activity = Start.launch(true);
        // The default passed here is true, so the check passes only if false was actually stored.
        assertFalse(activity.prefs.getBoolean("cast_enabled", true));
        assertNull(activity.castService);
    }

}
