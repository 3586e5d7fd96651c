/*
 * Serves two CMS sites from one Loopback handler and checks two saved preferences: the site chosen
 * as default, which a fresh launch must select again, and the preferred line, which the TV detail
 * page must play first. serve starts the handler, start saves a two-site config into a launched
 * activity and dismisses its dialog, and tearDown closes cached engines and the server.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The preferred site (restored on the next start) and the preferred line (played first on a detail page). */
@RunWith(RobolectricTestRunner.class)
public class SourcePreferencesTest {
    private Loopback site;

    @After
    public void tearDown() {
        SourceController.closeEngines();
        if (site != null) site.close();
    }

    /** Two CMS sites, /a and /b, each listing one title; title 7 has two one-minute HLS lines. */
    private void serve() throws Exception {
        site = new Loopback(exchange -> {
            // String.valueOf turns a missing query into the text "null", so the contains checks
            // below never meet a null.
            String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getQuery());
            String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
            if (path.endsWith(".m3u8")) {
                // Each playlist lists six 10-second segments, 60 s in all, and ends with
                // EXT-X-ENDLIST so it reads as a finished video.
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
                for (int i = 0; i < 6; i++) playlist.append("#EXTINF:10,\nseg.ts\n");
                return playlist.append("#EXT-X-ENDLIST\n").toString();
            }
            // Every segment gets the same tiny fixed body; the test only checks which playlist was
            // asked for.
            if (path.endsWith("seg.ts")) return "G\u0040\u0011\u0010";
            // The detail has two lines separated by $$$, each with one episode pointing to its own
            // playlist: a1 for the first line, b1 for the second.
            if (query.contains("ac=detail"))
                return "{\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"双线片\",\"vod_play_from\":\"线路甲$$$线路乙\",\"vod_play_url\":\"第1集$"
                        + base + "/m/a1.m3u8$$$第1集$" + base + "/m/b1.m3u8\"}]}";
            // The two lists differ only in the title, so the home screen shows which site is
            // selected.
            if (path.equals("/a") || path.equals("/b"))
                return "{\"class\":[],\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"" + (path.equals("/a") ? "甲站片" : "乙站片") + "\"}]}";
            // Any other path gets null.
            return null;
        });
    }

    private MainActivity start(boolean tv) throws Exception {
        MainActivity activity = Start.launch(tv);
        String json = "{\"sites\":[{\"key\":\"a\",\"name\":\"甲站\",\"type\":1,\"api\":\"" + site.base() + "/a\"},"
                + "{\"key\":\"b\",\"name\":\"乙站\",\"type\":1,\"api\":\"" + site.base() + "/b\"}]}";
        // The config is saved with an empty origin, as for pasted text.
        activity.saveConfig(Cms.parseConfig(json, ""), "");
        if (activity.appDialog != null) activity.appDialog.dismiss();
        Loopback.idle();
        return activity;
    }

    @Test
    public void preferredSiteIsSelectedAgainOnTheNextStart() throws Exception {
        serve();
        MainActivity first = start(false);
        // On the first launch the first site is selected, so its title appears.
        site.expect(first, "the first site's home", () -> Loopback.showsExactly(first, "甲站片"));
        first.chooseSources();
        Loopback.click(first, "乙站");
        // The toast confirms that the choice was saved as the default.
        assertEquals("已保存默认偏好源", ShadowToast.getTextOfLatestToast());
        // A new start reads the saved config and selects the preferred site.
        MainActivity next = Start.launch(false);
        // The key of the chosen site, b, is what the new launch reads back.
        assertEquals("b", next.prefs.getString("selected_site", ""));
        site.expect(next, "the preferred site's home", () -> Loopback.showsExactly(next, "乙站片"));
    }

    @Test
    public void tvDetailPlaysThePreferredLineFirst() throws Exception {
        serve();
        MainActivity activity = start(true);
        Cms.Video stub = new Cms.Video();
        stub.id = "7";
        stub.title = "双线片";
        activity.openListing(activity.config.sites.get(0), stub);
        // The detail page is ready once its line-preferred control exists.
        site.expect(activity, "the detail", () -> Loopback.tagged(activity, "line-preferred") != null);
        Loopback.press(activity, "line-preferred");
        Loopback.click(activity, "线路乙");
        // The line is stored by its name.
        assertEquals("线路乙", activity.prefs.getString("preferred_line", ""));
        Loopback.press(activity, "detail-play");
        LocalVod.waitForPlayer(activity);
        // Playing must start on the stored line, and the request for b1.m3u8 shows that the second
        // line's playlist was fetched.
        assertEquals("线路乙", activity.activeLine.name);
        assertTrue(site.asked("/m/b1.m3u8"));
    }
}
