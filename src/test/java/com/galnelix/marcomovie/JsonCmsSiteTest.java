/*
 * Drives the app end to end against a fake CMS video API served by a Loopback HTTP server, and
 * checks both which requests reach the server and what the screens show. answer plays the site: it
 * serves a one-site config, the API's home, detail, search and paged category replies, and some
 * media bytes, each chosen by substrings of the decoded query. The first test imports the config
 * by URL, then walks home, category, year filter, next page, detail, play and search in that
 * order, because each step starts from the screen the previous one left. tearDown closes the
 * source engines and then the server.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonCmsSiteTest {
    /**
     * Server for the current test; it stays null until a test assigns it, so tearDown checks
     * before closing it.
     */
    private Loopback site;

    @After
    public void tearDown() {
        SourceController.closeEngines();
        if (site != null) site.close();
    }

    /**
     * Builds one vod list entry whose single episode 第1集 points at base/media/<id>.mp4; for
     * example, id c1 gives a play URL ending /media/c1.mp4, which is the request the play step
     * waits for.
     */
    private static String video(String id, String base) {
        return "{\"vod_id\":\"" + id + "\",\"vod_name\":\"片" + id + "\",\"vod_year\":\"2024\","
                + "\"vod_play_from\":\"线路A\",\"vod_play_url\":\"第1集$" + base + "/media/" + id + ".mp4\"}";
    }

    /** A CMS site: ac=list is the home with one category and a year filter; the category has two pages. */
    private String answer(String path, String query, String base) throws Exception {
        if (path.equals("/config.json"))
            return "{\"sites\":[{\"key\":\"cms\",\"name\":\"本地CMS\",\"type\":1,\"api\":\"" + base + "/api.php/provide/vod\",\"searchable\":1}]}";
        if (path.startsWith("/media/")) return "not really a movie, but bytes";
        if (!path.equals("/api.php/provide/vod")) return null;
        // The raw query is URL-decoded so that checks like wd=片 match the non-ASCII search word; a
        // missing query becomes empty, matches no branch and falls through to null.
        String q = URLDecoder.decode(query == null ? "" : query, StandardCharsets.UTF_8.name());
        if (q.contains("ac=list"))
            return "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"}],"
                    + "\"filters\":{\"1\":[{\"key\":\"year\",\"name\":\"年份\",\"value\":[{\"n\":\"全部\",\"v\":\"\"},{\"n\":\"2024\",\"v\":\"2024\"}]}]},"
                    + "\"list\":[" + video("h1", base) + "]}";
        // Branch order matters: ids= and wd= are tested before pg=2 and t=1, and pg=2 before t=1,
        // because a second-page category query carries both t=1 and pg=2. The regex pulls out the
        // ids value, so ac=detail&ids=c1 gives c1, and echoes it back as the video id.
        if (q.contains("ids=")) return "{\"list\":[" + video(q.replaceAll(".*ids=([^&]*).*", "$1"), base) + "]}";
        if (q.contains("wd=")) return "{\"page\":1,\"pagecount\":1,\"list\":[" + video("s1", base) + "]}";
        if (q.contains("pg=2")) return "{\"page\":2,\"pagecount\":2,\"list\":[" + video("c2", base) + "]}";
        if (q.contains("t=1")) return "{\"page\":1,\"pagecount\":2,\"list\":[" + video("c1", base) + "]}";
        return null;
    }

    @Test
    public void browseFilterPageDetailSearchAndPlayACmsSite() throws Exception {
        // The handler builds its base URL from the port the request arrived on, so the config's
        // api and the media links point back at this same server.
        site = new Loopback(exchange -> answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), "http://127.0.0.1:" + exchange.getLocalAddress().getPort()));
        MainActivity activity = Start.launch(true);
        // Importing the config by URL sets off the home fetch; each expect below polls until the
        // UI or the server's request log reaches the named state.
        MobileShell.importTextOrUrl(activity, site.base() + "/config.json");
        // Home: ac=list, its card shown.
        site.expect(activity, "step", () -> Loopback.tagged(activity, "home-video:0") != null);
        assertTrue(site.asked("ac=list"));
        // Category: focus on the tab loads page 1 and its confirm opens the filters; a year chip refilters.
        Loopback.press(activity, "home-tab:1");
        // Pressing home-tab:1 makes the app request type 1, page 1, which is answered with the
        // single card c1.
        site.expect(activity, "step", () -> Loopback.showsExactly(activity, "片c1"));
        assertTrue(site.asked("ac=detail", "t=1", "pg=1"));
        // home-filter:year:1 is the second year value, 2024; the first, 全部, has an empty value.
        site.expect(activity, "step", () -> Loopback.tagged(activity, "home-filter:year:1") != null);
        Loopback.press(activity, "home-filter:year:1");
        site.expect(activity, "step", () -> site.asked("t=1", "year=2024"));
        site.expect(activity, "step", () -> Loopback.showsExactly(activity, "片c1"));
        // The next page, as the category screens ask the site's engine for it.
        Cms.Site cms = activity.config.sites.get(0);
        // Page 2 is fetched straight through the engine rather than the UI, with the year filter
        // passed along, so the request must also carry year=2024.
        assertEquals("c2", Cms.listing(activity.engine(cms).category("1", 2, Collections.singletonMap("year", "2024"))).videos.get(0).id);
        assertTrue(site.asked("t=1", "pg=2", "year=2024"));
        // Detail of the first card, then play: the player opens the episode's media.
        Loopback.press(activity, "home-video:0");
        site.expect(activity, "step", () -> Loopback.tagged(activity, "detail-play") != null);
        assertTrue(site.asked("ac=detail", "ids=c1"));
        Loopback.press(activity, "detail-play");
        // The server logs the media GET, and that logged request is the evidence that the player
        // opened the episode URL.
        site.expect(activity, "step", () -> site.asked("GET /media/c1.mp4"));
        // Search, as the search screens ask the site's engine.
        JSONObject found = new JSONObject(activity.engine(cms).search("片", 1));
        assertEquals("s1", found.getJSONArray("list").getJSONObject(0).getString("vod_id"));
        assertTrue(site.asked("ac=detail", "wd=片", "pg=1"));
    }

    @Test
    public void aFailingSiteShowsTheFetchMessageOnItsHome() throws Exception {
        // Every path other than config.json throws, and the test expects the home screen to show
        // the result as HTTP 500.
        site = new Loopback(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/config.json"))
                return "{\"sites\":[{\"key\":\"cms\",\"name\":\"坏站\",\"type\":1,\"api\":\"http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/api\"}]}";
            throw new IllegalStateException("down");
        });
        MainActivity activity = Start.launch(true);
        MobileShell.importTextOrUrl(activity, site.base() + "/config.json");
        site.expect(activity, "error shown", () -> Loopback.showsExactly(activity, "服务器返回 HTTP 500"));
    }
}
