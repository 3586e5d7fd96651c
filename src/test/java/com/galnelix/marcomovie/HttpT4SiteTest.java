/*
 * Runs a type-4 (T4) site end to end. answer plays the site: it serves /config.json, files under
 * /media/ and the /t4 API, and gives nothing for a /t4 call that lacks extend=k=v, so each step
 * that passes also shows the site's ext was forwarded. The test imports the config by URL, then
 * walks through home, category, filter, detail, play and search. site.asked checks which query
 * parameters each step sent.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpT4SiteTest {
    private Loopback site;

    @After
    public void tearDown() {
        SourceController.closeEngines();
        if (site != null) site.close();
    }

    /**
     * Each video has one route, 线路A, with one episode whose address is ep-<id>, which the play
     * step echoes back as a media path.
     */
    private static String video(String id) {
        return "{\"vod_id\":\"" + id + "\",\"vod_name\":\"片" + id + "\",\"vod_play_from\":\"线路A\",\"vod_play_url\":\"第1集$ep-" + id + "\"}";
    }

    /** A T4 site: filter=true is the home; play=&flag= answers the media address. Every call carries extend. */
    private static String answer(String path, String q, String base) {
        if (path.equals("/config.json"))
            return "{\"sites\":[{\"key\":\"t4\",\"name\":\"本地T4\",\"type\":4,\"api\":\"" + base + "/t4\",\"ext\":\"k=v\",\"searchable\":1}]}";
        if (path.startsWith("/media/")) return "bytes";
        // Returns null for a path it does not know, and for any /t4 call without extend=k=v.
        if (!path.equals("/t4") || q == null || !q.contains("extend=k=v")) return null;
        // A query can match more than one check below, and the first match wins, so the order of
        // these checks matters.
        if (q.contains("filter=true"))
            return "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"}],"
                    + "\"filters\":{\"1\":[{\"key\":\"year\",\"name\":\"年份\",\"value\":[{\"n\":\"2024\",\"v\":\"2024\"}]}]},\"list\":[" + video("h1") + "]}";
        // Pulls the play value out of the query; for example, play=ep-c1&flag=线路A gives
        // base/media/ep-c1.mp4.
        if (q.contains("play=")) return "{\"parse\":0,\"url\":\"" + base + "/media/" + q.replaceAll(".*play=([^&]*).*", "$1") + ".mp4\"}";
        if (q.contains("ids=")) return "{\"list\":[" + video(q.replaceAll(".*ids=([^&]*).*", "$1")) + "]}";
        if (q.contains("wd=")) return "{\"list\":[" + video("s1") + "]}";
        // pg=2 answers c2 and any other page answers c1, with pagecount 2.
        if (q.contains("t=1")) return "{\"page\":1,\"pagecount\":2,\"list\":[" + video(q.contains("pg=2") ? "c2" : "c1") + "]}";
        return null;
    }

    @Test
    public void browseFilterPageDetailSearchAndPlayAT4Site() throws Exception {
        // The base is rebuilt on each request from the port it arrived on, so the config and play
        // answers point back at this server.
        site = new Loopback(exchange -> answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                "http://127.0.0.1:" + exchange.getLocalAddress().getPort()));
        MainActivity activity = Start.launch(true);
        MobileShell.importTextOrUrl(activity, site.base() + "/config.json");
        site.expect(activity, "home", () -> Loopback.tagged(activity, "home-video:0") != null);
        assertTrue(site.asked("filter=true", "extend=k=v"));
        // Category with a filter: the filters travel as URL-safe Base64 JSON in ext.
        Loopback.press(activity, "home-tab:1");
        site.expect(activity, "category", () -> Loopback.tagged(activity, "home-filter:year:1") != null);
        Loopback.press(activity, "home-filter:year:1");
        // Standard Base64 with + and / swapped for - and _, padding kept, matching what the app
        // sends as ext.
        String ext = Base64.encodeToString("{\"year\":\"2024\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                .replace('+', '-').replace('/', '_');
        site.expect(activity, "filtered category", () -> site.asked("ac=detail", "t=1", "pg=1", "ext=" + ext));
        Cms.Site t4 = activity.config.sites.get(0);
        // Asking the engine directly for page 2 of category 1 returns c2's listing.
        assertEquals("c2", Cms.listing(activity.engine(t4).category("1", 2, Collections.emptyMap())).videos.get(0).id);
        // Detail, then play: play=&flag= gives the address the player opens.
        site.expect(activity, "card", () -> Loopback.showsExactly(activity, "片c1"));
        Loopback.press(activity, "home-video:0");
        site.expect(activity, "detail", () -> Loopback.tagged(activity, "detail-play") != null);
        assertTrue(site.asked("ac=detail", "ids=c1"));
        Loopback.press(activity, "detail-play");
        // The play step must both ask the site with play= and flag= and fetch the media file the
        // site returned.
        site.expect(activity, "play", () -> site.asked("play=ep-c1", "flag=线路A") && site.asked("GET /media/ep-c1.mp4"));
        JSONObject found = new JSONObject(activity.engine(t4).search("片", 1));
        assertEquals("s1", found.getJSONArray("list").getJSONObject(0).getString("vod_id"));
        // Search sends wd, quick=false and page 1.
        assertTrue(site.asked("wd=片", "quick=false", "pg=1"));
    }
}
