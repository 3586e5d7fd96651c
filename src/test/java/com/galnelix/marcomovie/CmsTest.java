/*
 * Checks Cms's parsers on literal input with no network: a full config with URL resolution and key
 * renaming, the errors for malformed text, a pasted script rule turned into one site, JSON and XML
 * listings, and category lists. Each test calls one static Cms method and asserts on the fields of
 * the model it returns.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmsTest {
    @Test
    public void configParsesIntoSitesParsesAndDepots() throws Exception {
        // One config covers several rules at once: // comment lines, relative paths of two kinds,
        // a duplicate site key "a", headers given both directly and inside ext, and a depot list
        // under "urls".
        String raw = "{\n"
                + "  // comment lines are allowed\n"
                + "  \"spider\": \"./jar/spider.jar;md5;0123456789abcdef0123456789abcdef\",\n"
                + "  \"sites\": [\n"
                + "    {\"key\": \"a\", \"name\": \"Alpha\", \"type\": 1, \"api\": \"/api.php/provide/vod\","
                + "     \"searchable\": 0, \"header\": {\"Referer\": \"http://host.test/\"}},\n"
                + "    {\"key\": \"a\", \"name\": \"Beta\", \"type\": 3, \"api\": \"csp_Beta\", \"ext\": {\"x\": 1}}\n"
                + "  ],\n"
                + "  \"parses\": [{\"name\": \"P\", \"type\": 1, \"url\": \"http://parse.test/?url=\","
                + "    \"ext\": {\"header\": {\"User-Agent\": \"UA\"}}}],\n"
                + "  \"lives\": [{\"name\": \"TV\", \"url\": \"./tv.txt\"}],\n"
                + "  \"urls\": [{\"name\": \"one\", \"url\": \"./one.json\"}, {\"name\": \"two\", \"url\": \"./two.json\"}]\n"
                + "}";
        Cms.Config config = Cms.parseConfig(raw, "http://host.test/cfg/config.json");

        // The ";md5;<hex>" suffix survives path resolution unchanged.
        assertEquals("http://host.test/cfg/jar/spider.jar;md5;0123456789abcdef0123456789abcdef", config.spider);
        assertEquals(2, config.sites.size());
        Cms.Site alpha = config.sites.get(0);
        assertEquals("http://host.test/api.php/provide/vod", alpha.api);
        assertEquals("/api.php/provide/vod", alpha.originalApi);
        // A searchable of 0 reads as false, and the site's "header" object becomes its headers
        // map.
        assertFalse(alpha.searchable);
        assertEquals("http://host.test/", alpha.headers.get("Referer"));
        // The type-1 site with an HTTP api is supported, while the type-3 csp_Beta site below is
        // not.
        assertTrue(alpha.supported());
        // A repeated key is renamed; the written key stays in originalKey.
        Cms.Site beta = config.sites.get(1);
        // The second site with key "a" becomes "a#2".
        assertEquals("a#2", beta.key);
        assertEquals("a", beta.originalKey);
        // An object ext stays a JSONObject rather than being turned into a string.
        assertTrue(beta.ext instanceof JSONObject);
        assertFalse(beta.supported());

        assertEquals(1, config.parses.size());
        // A parse takes its headers from ext.header.
        assertEquals("UA", config.parses.get(0).headers.get("User-Agent"));
        assertEquals(2, config.depots.length());
        // Each "urls" entry becomes a depot with its url resolved, here "./two.json" to
        // /cfg/two.json.
        assertEquals("http://host.test/cfg/two.json", config.depots.getJSONObject(1).getString("url"));
        // Lives are not modelled here; they stay readable from the raw text.
        assertEquals(raw, config.raw);
        // withoutComments drops the // lines so org.json can read the text; the lives url stays
        // relative because it is read from the raw text.
        assertEquals("./tv.txt", new JSONObject(Cms.withoutComments(config.raw))
                .getJSONArray("lives").getJSONObject(0).getString("url"));
    }

    @Test
    public void brokenConfigGivesItsOwnError() {
        // The array is cut off mid-way, so parsing must fail with an IOException whose message
        // starts with the config-format prefix.
        try {
            Cms.parseConfig("{\"sites\": [", "");
            fail();
        } catch (Exception error) {
            assertTrue(error instanceof IOException);
            assertTrue(error.getMessage(), error.getMessage().startsWith("配置 JSON 格式错误"));
        }
        // A live playlist is not a VOD config, so the import falls back to live import.
        try {
            Cms.parseConfig("CCTV-1,http://live.test/1.m3u8", "");
            fail();
        } catch (Exception error) {
            // Text that is neither JSON nor a recognized script gets this exact message.
            assertEquals("配置不是有效的 JSON，也不是可识别的脚本源", error.getMessage());
        }
    }

    @Test
    public void pastedDrpyRuleBecomesOneScriptSite() throws Exception {
        // A JavaScript "var rule = {...}" definition becomes one type-3 site on csp_Drpy, and its
        // source is kept in ext under _mm_entrySource.
        Cms.Config config = Cms.parseConfig("var rule = {title: 'x', host: 'http://h.test'};", "");
        assertEquals(1, config.sites.size());
        Cms.Site site = config.sites.get(0);
        assertEquals(3, site.type);
        assertEquals("csp_Drpy", site.api);
        assertTrue(((JSONObject) site.ext).getString("_mm_entrySource").startsWith("var rule"));
    }

    @Test
    public void listingSplitsLinesAndEpisodesAndKeepsPaging() throws Exception {
        // page arrives as the string "2" and still parses to 2. vod_play_from is split on $$$ into
        // lines, paired by position with the $$$ groups of vod_play_url; each group is split on #
        // into episodes and each episode on $ into name and url, so line A gets two episodes and
        // line B one.
        Cms.Listing listing = Cms.listing("{\"page\": \"2\", \"pagecount\": 5, \"list\": [{"
                + "\"vod_id\": 7, \"vod_name\": \"片名\", \"vod_pic\": \"http://img.test/p.jpg\", \"type_name\": \"剧情\","
                + "\"vod_play_from\": \"A$$$B\","
                + "\"vod_play_url\": \"第1集$http://v.test/1.m3u8#第2集$http://v.test/2.m3u8$$$http://w.test/1.mp4\"}]}");
        assertEquals(2, listing.page);
        assertEquals(5, listing.pageCount);
        Cms.Video video = listing.videos.get(0);
        assertEquals("7", video.id);
        assertEquals("片名", video.title);
        assertEquals("剧情", video.genre);
        assertEquals(2, video.lines.size());
        assertEquals("A", video.lines.get(0).name);
        assertEquals("第2集", video.lines.get(0).episodes.get(1).name);
        assertEquals("http://v.test/2.m3u8", video.lines.get(0).episodes.get(1).url);
        // An episode without a name is numbered.
        assertEquals("第1集", video.lines.get(1).episodes.get(0).name);
        assertEquals("http://w.test/1.mp4", video.lines.get(1).episodes.get(0).url);
    }

    @Test
    public void xmlListingParses() throws Exception {
        // In the XML form paging comes from attributes of <list>, the name from CDATA, and each
        // <dd> is one line named by its flag attribute.
        Cms.Listing listing = Cms.listing("<?xml version=\"1.0\"?><rss><list page=\"1\" pagecount=\"3\">"
                + "<video><id>9</id><name><![CDATA[影片]]></name><dl><dd flag=\"m3u8\"><![CDATA[正片$http://v.test/a.m3u8]]></dd></dl></video>"
                + "</list></rss>");
        assertEquals(3, listing.pageCount);
        assertEquals("影片", listing.videos.get(0).title);
        assertEquals("m3u8", listing.videos.get(0).lines.get(0).name);
        assertEquals("http://v.test/a.m3u8", listing.videos.get(0).lines.get(0).episodes.get(0).url);
    }

    @Test
    public void categoriesParse() throws Exception {
        // The entry with an empty type_id is dropped, leaving one category, and the numeric id 1
        // comes back as the string "1".
        List<Cms.Category> categories = Cms.categories(
                "{\"class\": [{\"type_id\": 1, \"type_name\": \"电影\"}, {\"type_id\": \"\", \"type_name\": \"空\"}], \"list\": []}");
        assertEquals(1, categories.size());
        assertEquals("1", categories.get(0).id);
        assertEquals("电影", categories.get(0).name);
    }
}
