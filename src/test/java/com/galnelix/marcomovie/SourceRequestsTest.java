/*
 * Checks that leaving a page cancels the site request it is still waiting for. The Loopback
 * handler holds some requests on the release latch, and each test moves away while one is held,
 * then expects the next request to be answered. tearDown counts the latch down, so held handler
 * threads end when the test ends, and then closes the engines and the server.
 */
package com.galnelix.marcomovie;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceRequestsTest {
    private Loopback site;
    /**
     * Held requests wait on this latch for up to 30 s; only tearDown opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void tearDown() {
        release.countDown();
        SourceController.closeEngines();
        if (site != null) site.close();
    }

    /** Category 1 hangs until the test ends; category 2 answers at once. */
    private String answer(String query, String base) throws Exception {
        // A request with no query is the config itself: one CMS site whose api is base + /api.
        if (query == null) return "{\"sites\":[{\"key\":\"cms\",\"name\":\"本地CMS\",\"type\":1,\"api\":\"" + base + "/api\"}]}";
        // ac=list answers the home with two categories and one title.
        if (query.contains("ac=list"))
            return "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"慢\"},{\"type_id\":\"2\",\"type_name\":\"快\"}],\"list\":[{\"vod_id\":\"h\",\"vod_name\":\"片h\"}]}";
        // A query with t=1 is held on the latch; every other request, including category 2, gets
        // the c2 list at once.
        if (query.contains("t=1")) release.await(30, TimeUnit.SECONDS);
        return "{\"list\":[{\"vod_id\":\"c2\",\"vod_name\":\"片c2\"}]}";
    }

    @Test
    public void switchingAwayFromAHangingCategoryCancelsItsRequestAndFreesTheSite() throws Exception {
        // The base is rebuilt from the local port of each request, so the config points back at
        // this server.
        site = new Loopback(exchange -> answer(exchange.getRequestURI().getQuery(), "http://127.0.0.1:" + exchange.getLocalAddress().getPort()));
        MainActivity activity = Start.launch(true);
        MobileShell.importTextOrUrl(activity, site.base() + "/config.json");
        site.expect(activity, "home", () -> Loopback.tagged(activity, "home-video:0") != null);
        Loopback.press(activity, "home-tab:1");
        // Waits until the hanging request has actually reached the server before switching tabs.
        site.expect(activity, "hanging category asked", () -> site.asked("t=1"));
        // The queued engine's gate is held by the hanging call; cancelling the page request
        // disconnects it, so the next category is read at once.
        Loopback.press(activity, "home-tab:2");
        // Shown only if the second category was fetched while the first request was still held.
        site.expect(activity, "second category shown", () -> Loopback.showsExactly(activity, "片c2"));
    }

    /**
     * Opening a title whose detail hangs, then leaving: the cancelled load ends its shared flight,
     * so opening the title again asks the site anew and shows the detail.
     */
    @Test
    public void aDetailLeftWhileLoadingIsFetchedAfreshWhenOpenedAgain() throws Exception {
        // Counts detail requests so the test can tell a fresh fetch from a reused one.
        java.util.concurrent.atomic.AtomicInteger details = new java.util.concurrent.atomic.AtomicInteger();
        site = new Loopback(exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Only the first detail request is held; later ones are answered at once.
            if (query != null && query.contains("ac=detail") && details.incrementAndGet() == 1) release.await(30, TimeUnit.SECONDS);
            if (query != null && query.contains("ac=detail"))
                return "{\"list\":[{\"vod_id\":\"h\",\"vod_name\":\"片h\",\"vod_play_from\":\"线路\",\"vod_play_url\":\"第1集$"
                        + "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/m/h.mp4\"}]}";
            return answer(query, "http://127.0.0.1:" + exchange.getLocalAddress().getPort());
        });
        MainActivity activity = Start.launch(false);
        // The config is saved directly instead of imported over HTTP.
        activity.saveConfig(Cms.parseConfig(answer(null, site.base()), ""), "");
        Cms.Video video = new Cms.Video();
        video.id = "h";
        video.title = "片h";
        activity.openListing(activity.config.sites.get(0), video);
        // Leaving only after the first request has arrived makes the back press cancel a load that
        // is in flight.
        site.expect(activity, "hanging detail asked", () -> details.get() == 1);
        // Going back abandons the detail while its request is held.
        activity.onBackPressed();
        activity.openListing(activity.config.sites.get(0), video);
        site.expect(activity, "detail shown", () -> Loopback.tagged(activity, "detail-play") != null);
        // Two requests show the second opening asked the site again rather than waiting on the
        // held first one.
        org.junit.Assert.assertEquals(2, details.get());
    }
}
