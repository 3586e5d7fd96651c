package com.galnelix.marcomovie;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceRequestsTest {
    private SiteLoopback site;
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void tearDown() {
        release.countDown();
        SourceController.closeEngines();
        if (site != null) site.close();
    }

    /** Category 1 hangs until the test ends; category 2 answers at once. */
    private String answer(String query, String base) throws Exception {
        if (query == null) return "{\"sites\":[{\"key\":\"cms\",\"name\":\"本地CMS\",\"type\":1,\"api\":\"" + base + "/api\"}]}";
        if (query.contains("ac=list"))
            return "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"慢\"},{\"type_id\":\"2\",\"type_name\":\"快\"}],\"list\":[{\"vod_id\":\"h\",\"vod_name\":\"片h\"}]}";
        if (query.contains("t=1")) release.await(30, TimeUnit.SECONDS);
        return "{\"list\":[{\"vod_id\":\"c2\",\"vod_name\":\"片c2\"}]}";
    }

    @Test
    public void switchingAwayFromAHangingCategoryCancelsItsRequestAndFreesTheSite() throws Exception {
        site = new SiteLoopback(exchange -> answer(exchange.getRequestURI().getQuery(), "http://127.0.0.1:" + exchange.getLocalAddress().getPort()));
        MainActivity activity = Start.launch(true);
        MobileShell.importTextOrUrl(activity, site.base() + "/config.json");
        site.expect(activity, "home", () -> SiteLoopback.tagged(activity, "home-video:0") != null);
        SiteLoopback.press(activity, "home-tab:1");
        site.expect(activity, "hanging category asked", () -> site.asked("t=1"));
        // The queued engine's gate is held by the hanging call; cancelling the page request
        // disconnects it, so the next category is read at once.
        SiteLoopback.press(activity, "home-tab:2");
        site.expect(activity, "second category shown", () -> SiteLoopback.shows(activity, "片c2"));
    }
}
