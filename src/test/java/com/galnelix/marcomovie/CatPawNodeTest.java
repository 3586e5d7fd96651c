/*
 * Exercises script sources that run on the embedded Node host, a CatPaw bundle, a DRPY rule and a
 * guarded jar plugin, through their category and detail calls, plus the host's configuration page.
 * A Loopback server shared by the class acts as the remote site: its handler serves a small zip as
 * spider.jar and a T4-style JSON API, and the catpaw-site resources are passed along with it. Each
 * test launches a new activity and links its filesDir/catpaw to one shared temporary folder,
 * because the host keeps serving the folder it started on. After each test, engines are closed and
 * the phone UI statics are reset.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * CatPaw bundles, DRPY rules and guarded plugins on the embedded Node host (libnode and
 * libmarco_node, catpaw/ assets). Node starts once per process, so every Node test is here.
 */
@RunWith(RobolectricTestRunner.class)
public class CatPawNodeTest {
    /**
     * Started once for the class and closed in stopSite.
     */
    static Loopback site;
    /**
     * An in-memory zip holding a single classes.dex entry, served at /spider.jar.
     */
    static byte[] jar;
    /** The host's folder: one per process, as filesDir/catpaw is on a device. */
    static File hostRoot;

    @BeforeClass
    public static void startSite() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {'d', 'e', 'x', '\n'});
            zip.closeEntry();
        }
        jar = bytes.toByteArray();
        // The guarded plugin's site: a T4 API.
        site = new Loopback().resources("catpaw-site", exchange -> {
            // Paths other than /spider.jar and /t4 get null from this handler.
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
            if (path.equals("/spider.jar")) return jar;
            if (!path.equals("/t4")) return null;
            // The /t4 reply depends on the query: none gives the class list with category "1", one
            // containing ids= gives the detail of film 7 (so /t4?ids=7 is the detail), and any
            // other query gives page 1 of the list.
            String out = query == null ? "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"Films\"}],\"list\":[]}"
                    : query.contains("ids=") ? "{\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"T4 Film\",\"vod_play_from\":\"x\",\"vod_play_url\":\"E1$7-1\"}]}"
                    : "{\"page\":1,\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"T4 Film\"}]}";
            return out.getBytes(StandardCharsets.UTF_8);
        });
        // Created once per class and reused by every test through the symbolic link.
        hostRoot = Files.createTempDirectory("catpaw-host").toFile();
    }

    @AfterClass
    public static void stopSite() {
        site.close();
    }

    private MainActivity activity;

    @Before
    public void launch() throws IOException {
        activity = Start.launch(false);
        // Robolectric gives each test a new filesDir, but the host keeps serving the folder it
        // started on.
        Files.createSymbolicLink(new File(activity.getFilesDir(), "catpaw").toPath(), hostRoot.toPath());
    }

    @After
    public void closeEngines() {
        // Engines are closed after each test so none of them carries into the next activity.
        SourceController.closeEngines();
        // The phone's tab and settings page are process statics; the next test's app starts afresh.
        MobileShell.activeTab = 0;
        MobileIosSettings.resetToRoot();
    }

    /**
     * Parses the config with an empty origin and returns its first site.
     */
    private Cms.Site only(String config) throws Exception {
        activity.config = Cms.parseConfig(config, "");
        return activity.config.sites.get(0);
    }

    /** The CatPaw bundle's site, imported by its address as the import dialog does. */
    private Cms.Site bundleSite() throws Exception {
        String address = site.base + "/bundle.js";
        // The origin comes from importOrigin(address), the same way the import dialog resolves
        // relative paths.
        activity.config = Cms.parseConfig(SourceController.fetchImport(activity, address), SourceController.importOrigin(address));
        return activity.config.sites.get(0);
    }

    @Test
    public void catPawBundleListsACategoryAndADetail() throws Exception {
        Cms.Site paw = bundleSite();
        assertEquals("paw_demo", paw.key);
        SourceEngine engine = SourceController.engine(activity, paw);
        // Engines come wrapped in QueuedSourceEngine, so the delegate's class shows which engine
        // the site was given.
        assertTrue(((QueuedSourceEngine) engine).delegate instanceof CatPawEngine);
        JSONObject page = new JSONObject(engine.category("1", 1));
        assertEquals("Bundle Film", page.getJSONArray("list").getJSONObject(0).getString("vod_name"));
        // type_name echoes the requested category id "1", as the bundle returns it.
        assertEquals("1", page.getJSONArray("list").getJSONObject(0).getString("type_name"));
        JSONObject video = new JSONObject(engine.detail("10")).getJSONArray("list").getJSONObject(0);
        assertEquals("E1$/m/10-1.mp4", video.getString("vod_play_url"));
    }

    @Test
    public void drpyRuleListsACategoryAndADetail() throws Exception {
        // Type 3 with api csp_Drpy and a rule.js address in ext selects DrpyEngine.
        Cms.Site rule = only("{\"sites\":[{\"key\":\"d\",\"name\":\"D\",\"type\":3,\"api\":\"csp_Drpy\",\"ext\":\"" + site.base + "/rule.js\"}]}");
        SourceEngine engine = SourceController.engine(activity, rule);
        assertTrue(((QueuedSourceEngine) engine).delegate instanceof DrpyEngine);
        JSONObject first = new JSONObject(engine.category("1", 1)).getJSONArray("list").getJSONObject(0);
        assertEquals("Movie A", first.getString("vod_name"));
        JSONObject video = new JSONObject(engine.detail(first.getString("vod_id"))).getJSONArray("list").getJSONObject(0);
        assertEquals("Movie A", video.getString("vod_name"));
        assertEquals("A plain test film.", video.getString("vod_content"));
        assertTrue(video.getString("vod_play_url"), video.getString("vod_play_url").contains("/play/1-2.m3u8"));
    }

    @Test
    public void guardedPluginIsPortedToARule() throws Exception {
        // A csp_T4Guard site with a jar and a /t4 ext is expected to run on DrpyEngine instead of
        // loading the jar.
        Cms.Site guard = only("{\"sites\":[{\"key\":\"g\",\"name\":\"G\",\"type\":3,\"api\":\"csp_T4Guard\",\"jar\":\""
                + site.base + "/spider.jar\",\"ext\":\"" + site.base + "/t4\"}]}");
        SourceEngine engine = SourceController.engine(activity, guard);
        assertTrue(((QueuedSourceEngine) engine).delegate instanceof DrpyEngine);
        // category sends a query to /t4 and gets the list branch; detail("7") takes the ids=
        // branch.
        assertEquals("T4 Film", new JSONObject(engine.category("1", 1)).getJSONArray("list").getJSONObject(0).getString("vod_name"));
        assertEquals("E1$7-1", new JSONObject(engine.detail("7")).getJSONArray("list").getJSONObject(0).getString("vod_play_url"));
    }

    @Test
    public void settingsPageShowsAndChangesTheBundleConfig() throws Exception {
        String address = site.base + "/bundle.js";
        // Unlike bundleSite, the raw address is passed as the origin, and the config is saved as
        // well as parsed.
        activity.saveConfig(Cms.parseConfig(SourceController.fetchImport(activity, address), address), address);
        // Calling home() brings up the bundle's engine before the settings page is opened.
        SourceController.engine(activity, activity.config.sites.get(0)).home();
        // Settings tab, 订阅与账号, then the CatPaw row, which opens the host's page in a WebView.
        for (String label : new String[] {"设置", "订阅与账号", "CatPaw 本机引擎配置"}) {
            // Each label is clicked only after the looper has been idled, so the previous click's
            // screen is built first.
            Loopback.idle();
            Loopback.click(activity.getWindow().getDecorView(), label);
        }
        // Waits up to the 10,000 limit for a showing dialog that contains a WebView.
        Loopback.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Loopback.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null, 10_000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Read again null-safely, so a missing dialog or WebView fails at assertNotNull instead of
        // throwing here.
        WebView view = dialog == null || !dialog.isShowing() ? null : Loopback.first(dialog.getWindow().getDecorView(), WebView.class);
        assertNotNull(view);
        String page = shadowOf(view).getLastLoadedUrl();
        // The page must come from a loopback port and carry an /authorize/ path.
        assertTrue(page, page.startsWith("http://127.0.0.1:") && page.contains("/authorize/"));
        // What the WebView shows, and a change saved through its form.
        assertTrue(http(page, null).contains("状态：运行中"));
        // The form field config carries URL-encoded JSON; the reply shows it HTML-escaped, with
        // quotes as &quot;.
        String saved = http(page, "config=" + java.net.URLEncoder.encode("{\"proxy\":\"on\"}", "UTF-8"));
        assertTrue(saved, saved.contains("已保存") && saved.contains("&quot;proxy&quot;: &quot;on&quot;"));
        // A fresh GET shows the saved value, so the change is stored rather than only echoed.
        assertTrue(http(page, null).contains("&quot;proxy&quot;: &quot;on&quot;"));
    }

    /**
     * Sends a GET when form is null, otherwise a form-encoded body, which makes HttpURLConnection
     * use POST; error statuses surface as an IOException from getInputStream.
     */
    private static String http(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
