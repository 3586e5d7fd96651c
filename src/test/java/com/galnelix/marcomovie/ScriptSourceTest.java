/*
 * Runs type-3 site scripts against a local Loopback server. startSite serves the script-site
 * resources plus a generated /search page, and each test builds a one-site config, gets an engine
 * for it and parses the JSON strings its home, category, detail, search and player calls return.
 * The server is shared by the whole class and closed once at the end, while closeEngines runs
 * after every test so no test gets an engine left over from another. The last two tests drive a
 * script that never returns: one stops it with a short JsEngine deadline, the other by cancelling
 * the RequestScope it runs in.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * JavaScript and Python site scripts (QuickJS stand-in, deadline library, js-host and python-host
 * assets) against a site on 127.0.0.1 whose pages are the test resources under script-site/.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptSourceTest {
    /**
     * Started once in startSite and closed in stopSite, so every test talks to the same port.
     */
    static Loopback site;
    /**
     * Origin of the server; appWith appends script paths to it, and the expected play and picture
     * URLs are built from it.
     */
    static String base;

    @BeforeClass
    public static void startSite() throws IOException {
        // Only /search is generated here; returning null for any other path leaves it to the
        // script-site resources.
        site = new Loopback().resources("script-site", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/search")) return null;
            // substring(3) drops the first three raw query characters, a parameter name and its
            // '=', so the keyword must come first; an encoded 山 then yields a single result titled
            // 山 One, which both search assertions expect.
            String keyword = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(3), StandardCharsets.UTF_8);
            return ("<ul><li class=\"v\"><a href=\"/detail/1.html\" title=\"" + keyword + " One\">x</a></li></ul>")
                    .getBytes(StandardCharsets.UTF_8);
        });
        base = site.base;
    }

    @AfterClass
    public static void stopSite() {
        site.close();
    }

    @After
    public void closeEngines() {
        // SourceController keeps one engine per site, so closing them here keeps a closed or
        // cancelled engine from one test out of the next.
        SourceController.closeEngines();
    }

    private MainActivity activity;

    /** Starts the app with a config of one type-3 site for the script at path; returns that site. */
    private Cms.Site appWith(String path) throws Exception {
        activity = Start.launch(false);
        // The config is assigned directly instead of imported; its ext value reaches the script,
        // which the JavaScript test reads back from home().
        activity.config = Cms.parseConfig("{\"sites\":[{\"key\":\"s\",\"name\":\"S\",\"type\":3,\"api\":\"" + base + path
                + "\",\"ext\":\"ext-value\"}]}", "");
        return activity.config.sites.get(0);
    }

    @Test
    public void javaScriptSpiderBrowsesTheSite() throws Exception {
        Cms.Site script = appWith("/spider.mjs");
        SourceEngine engine = SourceController.engine(activity, script);
        JSONObject home = new JSONObject(engine.home());
        assertEquals("电影", home.getJSONArray("class").getJSONObject(0).getString("type_name"));
        assertEquals("ext-value", home.getString("ext"));
        JSONObject page = new JSONObject(engine.category("movie", 1));
        assertEquals("山海 One", page.getJSONArray("list").getJSONObject(0).getString("vod_name"));
        JSONObject video = new JSONObject(engine.detail("/detail/1.html")).getJSONArray("list").getJSONObject(0);
        assertEquals("山海 One", video.getString("vod_name"));
        // Episodes come back as name$url pairs joined by #, with the script's paths made absolute
        // against base.
        assertEquals("EP1$" + base + "/v/1.m3u8#EP2$" + base + "/v/2.m3u8", video.getString("vod_play_url"));
        assertEquals("山 One", new JSONObject(engine.search("山", 1)).getJSONArray("list").getJSONObject(0).getString("vod_name"));
        assertEquals(base + "/v/1.m3u8", new JSONObject(engine.player("line1", base + "/v/1.m3u8")).getString("url"));
    }

    @Test
    public void pythonSpiderBrowsesTheSite() throws Exception {
        Cms.Site script = appWith("/spider.py");
        SourceEngine engine = SourceController.engine(activity, script);
        assertEquals("剧集", new JSONObject(engine.home()).getJSONArray("class").getJSONObject(1).getString("type_name"));
        JSONObject page = new JSONObject(engine.category("movie", 1));
        assertEquals("山海 One", page.getJSONArray("list").getJSONObject(0).getString("vod_name"));
        // Picture paths are made absolute against base as well.
        assertEquals(base + "/p/1.jpg", page.getJSONArray("list").getJSONObject(0).getString("vod_pic"));
        JSONObject video = new JSONObject(engine.detail("/detail/1.html")).getJSONArray("list").getJSONObject(0);
        assertEquals("A story.", video.getString("vod_content"));
        assertEquals("EP1$" + base + "/v/1.m3u8#EP2$" + base + "/v/2.m3u8", video.getString("vod_play_url"));
        assertEquals("山 One", new JSONObject(engine.search("山", 1)).getJSONArray("list").getJSONObject(0).getString("vod_name"));
        assertEquals(base + "/v/2.m3u8", new JSONObject(engine.player("line1", base + "/v/2.m3u8")).getString("url"));
    }

    @Test
    public void endlessScriptIsStoppedByTheDeadline() throws Exception {
        Cms.Site endless = appWith("/endless.js");
        // The app's budget is 45 s; a short one keeps the test short.
        JsEngine engine = new JsEngine(activity.getApplication(), activity.config, endless, 2000);
        // category must throw rather than return; fail() catches a script that returns a result.
        try { engine.category("1", 1); fail(); }
        catch (IOException expected) { assertEquals("脚本执行超过时间限制，已关闭此来源；请重试重新加载", expected.getMessage()); }
        // Running past the deadline closes the whole engine, not just the one call.
        assertTrue(engine.isClosed());
    }

    @Test
    public void cancelledRequestStopsTheScript() throws Exception {
        Cms.Site script = appWith("/endless.js");
        // This engine comes from SourceController with the app's full time budget, so only the
        // cancel can stop it within the waits below.
        SourceEngine engine = SourceController.engine(activity, script);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // Filled from inside the task with the scope RequestScope.submit gives it, so the test
        // thread can watch that scope's cancel listeners.
        AtomicReference<RequestScope> scope = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        try {
            Future<?> call = RequestScope.submit(pool, () -> {
                scope.set(RequestScope.current());
                // The exception is kept instead of rethrown so its message can be checked after
                // the pool has stopped.
                try { engine.category("1", 1); } catch (Exception e) { failure.set(e); }
            });
            // Cancelled once the script runs, that is once its operation listens for a cancel.
            long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Cancelling before a listener is registered would not test stopping a running script;
            // the loop fails after 10 s if none appears.
            while (scope.get() == null || scope.get().cancelListeners.isEmpty()) {
                assertTrue(System.nanoTime() < until);
                Thread.sleep(10);
            }
            // cancel(false) asks for no thread interrupt, so the script has to stop through the
            // scope's cancel listeners.
            call.cancel(false);
            pool.shutdown();
            // A true result shows the script's call returned within 10 s of the cancel.
            assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        } finally {
            // Runs even when an assertion above fails, so the worker thread does not outlive the
            // test.
            pool.shutdownNow();
        }
        assertEquals("脚本请求已取消，已关闭此来源；请重试重新加载", failure.get().getMessage());
    }
}
