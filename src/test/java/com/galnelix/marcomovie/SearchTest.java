package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone search tab, the TV search with its pinyin keyboard, and the seasons of a title. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Loopback http;
    private final AtomicInteger searches = new AtomicInteger();

    private static String item(String title) {
        return "{\"vod_id\":\"" + title + "\",\"vod_name\":\"" + title + "\",\"vod_play_from\":\"线路一\","
                + "\"vod_play_url\":\"第1集$http://127.0.0.1:9/1.mp4\"}";
    }

    /** A CMS site per path /cms/KEY: site "c" fails; a search finds the word itself, or both seasons of 三体; 独有 is only on "a", and "b" answers it late. */
    private Object cms(Map<String, String> q) throws Exception {
        if (q.get("_path").endsWith("/c")) return 500;
        String list;
        if (q.containsKey("ids")) list = item(q.get("ids"));
        else if (q.containsKey("wd") && q.get("wd").equals("独有") && q.get("_path").endsWith("/b")) {
            Thread.sleep(500);
            list = "";
        } else if (q.containsKey("wd")) {
            searches.incrementAndGet();
            list = q.get("wd").startsWith("三体") ? item("三体 第一季") + "," + item("三体 第二季")
                    : q.get("wd").equals("无此片") ? "" : item(q.get("wd"));
        } else list = "";
        return "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"}],\"page\":1,\"pagecount\":1,\"list\":[" + list + "]}";
    }

    @Before
    public void setUp() throws Exception {
        http = new Loopback();
        http.route("/two.json", q -> ConfigImportTest.config(http.base, "a", "b"))
                .route("/three.json", q -> ConfigImportTest.config(http.base, "a", "b", "c"))
                .route("/cms/", this::cms);
    }

    @After
    public void tearDown() { http.close(); }

    @Test
    public void phoneSearchesEverySiteAndOpensADetail() {
        MainActivity activity = Start.launch(false);
        ConfigImportTest.typeAndImport(activity, http.base + "/two.json");
        Loopback.waitFor("the home", 10, () -> Loopback.find(activity, "站点a ▾") != null);
        // The header's magnifier opens the tab; an empty keyword does nothing.
        activity.getWindow().getDecorView().findViewWithTag("nav-search").performClick();
        Loopback.click(activity, "搜索");
        assertEquals("请输入搜索关键词", Loopback.toast());
        assertEquals(0, searches.get());
        // A title that neither site has ends in the no-match wording.
        activity.openSearch("无此片");
        Loopback.waitFor("the empty result", 15, () -> Loopback.find(activity, "未找到与“无此片”相关的影片") != null);
        // A hit, then an empty answer: the search reads finished, with its hit.
        activity.openSearch("独有");
        Loopback.waitFor("the finished search", 15, () -> Loopback.find(activity, "正在搜索…已完成 2/2 个片源，累计 1 条") != null);
        // From elsewhere: a title to search lands on the tab and runs.
        activity.openSearch("西游记");
        Loopback.waitFor("results of both sites", 15,
                () -> Loopback.find(activity, "站点a (1)") != null && Loopback.find(activity, "站点b (1)") != null);
        Loopback.click(activity, "来源：站点b");
        Loopback.waitFor("the detail page", 10, () -> Loopback.find(activity, "线路一") != null
                || Loopback.find(activity, "⇄ 线路一 ⌄") != null);
        assertNotNull(Loopback.find(activity, "西游记"));
    }

    @Test
    public void tvSearchTypesPinyinSuggestsTitlesAndReportsAFailingSite() {
        MainActivity activity = Start.launch(true);
        ConfigImportTest.tvImport(activity, http.base + "/three.json");
        Loopback.waitFor("the config", 10, () -> activity.config != null);
        activity.globalSearchDialog();
        // 西游记 typed on the on-screen keyboard: letters, then a candidate for each syllable (记 on the next page).
        for (String step : new String[]{"x", "i", "西", "y", "o", "u", "游", "j", "i", "›", "记"}) {
            String tag = step.matches("[a-z]") ? "search-key:" + step : step.equals("›") ? "candidate-next" : "candidate:" + step;
            View key = activity.root.findViewWithTag(tag);
            assertNotNull(tag, key);
            key.performClick();
        }
        activity.root.findViewWithTag("search-submit").performClick();
        Loopback.waitFor("results of both working sites", 20, () -> activity.root.findViewWithTag("global-result:a:西游记") != null
                && activity.root.findViewWithTag("global-result:b:西游记") != null
                && ((TextView) activity.root.findViewWithTag("search-filter:c")).getText().toString().contains("失败"));
        // Titles seen in results are learned: their initials now suggest them.
        activity.root.findViewWithTag("search-clear").performClick();
        for (String letter : new String[]{"x", "y", "j"}) activity.root.findViewWithTag("search-key:" + letter).performClick();
        Loopback.waitFor("the title suggestion", 15, () -> activity.root.findViewWithTag("search-title:西游记") != null);
    }

    @Test
    public void aDetailPageFindsTheTitlesOtherSeasons() {
        MainActivity activity = Start.launch(false);
        ConfigImportTest.typeAndImport(activity, http.base + "/two.json");
        Loopback.waitFor("the home", 10, () -> Loopback.find(activity, "站点a ▾") != null);
        Cms.Video first = new Cms.Video();
        first.id = "三体 第一季";
        first.title = "三体 第一季";
        activity.openListing(activity.config.sites.get(0), first);
        Loopback.waitFor("the seasons", 15, () -> Loopback.find(activity, "共2季") != null);
        activity.getWindow().getDecorView().findViewWithTag("detail-season-picker").performClick();
        Loopback.click(activity, "第二季");
        Loopback.waitFor("the second season", 15, () -> Loopback.find(activity, "三体 第二季") != null
                && Loopback.find(activity, "共2季") != null && activity.back.size() >= 1);
        assertTrue(searches.get() >= 1);
    }
}
