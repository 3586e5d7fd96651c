/*
 * Unit tests for LiveCatalog's playlist parsing and source list: the M3U and genre-text formats,
 * relative URL resolution, and how the config's lives combine with the user's own playlist. parse
 * takes the playlist text, a base URL for relative links and a third argument left null in these
 * tests. load reads a Source either by its URL or, for plugin sources, through a loader callback.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveCatalogTest {
    @Test
    public void m3uEntriesOfOneNameBecomeOneChannelWithTwoStreams() throws Exception {
        // Two entries with the same name in one group merge into one channel; the logo and the
        // second stream's relative URL resolve against the playlist's directory, and the
        // #EXTVLCOPT http-user-agent becomes a User-Agent header on the first stream.
        LiveCatalog.Catalog catalog = LiveCatalog.parse("#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"logo/one.png\" group-title=\"新闻\",频道一\n"
                + "#EXTVLCOPT:http-user-agent=Box/1\n"
                + "http://host.test/one.m3u8\n"
                + "#EXTINF:-1 group-title=\"新闻\",频道一\n"
                + "one-backup.m3u8\n", "http://host.test/list/tv.m3u", null);
        assertEquals(1, catalog.groups.size());
        LiveCatalog.Channel channel = catalog.groups.get(0).channels.get(0);
        assertEquals("新闻", catalog.groups.get(0).name);
        assertEquals("频道一", channel.name);
        assertEquals("http://host.test/list/logo/one.png", channel.logo);
        assertEquals(2, channel.streams.size());
        assertEquals("Box/1", channel.streams.get(0).headers.get("User-Agent"));
        assertEquals("http://host.test/list/one-backup.m3u8", channel.streams.get(1).url);
    }

    @Test
    public void genreTextSplitsAlternativesAndLabels() throws Exception {
        // #genre# lines start groups, a $ suffix labels a stream, and # separates alternative URLs
        // for one channel, so CCTV1 has two streams and only the first is labelled.
        LiveCatalog.Catalog catalog = LiveCatalog.parse("央视,#genre#\n"
                + "CCTV1,http://a.test/1.m3u8$高清#http://b.test/1.m3u8\n"
                + "CCTV2,http://a.test/2.m3u8\n"
                + "卫视,#genre#\n"
                + "卫视一,http://c.test/x.flv\n", "", null);
        assertEquals(2, catalog.groups.size());
        // Two channels under 央视 plus one under 卫视 make 3.
        assertEquals(3, catalog.channelCount());
        List<LiveCatalog.Stream> streams = catalog.groups.get(0).channels.get(0).streams;
        assertEquals("http://a.test/1.m3u8", streams.get(0).url);
        assertEquals("高清", streams.get(0).label);
        assertNull(streams.get(1).label);
    }

    @Test
    public void configLivesBecomeSourcesAfterTheUsersOwn() {
        // The first live is a URL list with a relative path, a player type and a UA; the second is
        // a type 3 plugin that names its api.
        String config = "{\"sites\":[],\"lives\":["
                + "{\"name\":\"电视\",\"url\":\"./tv.txt\",\"playerType\":2,\"ua\":\"Box/1\"},"
                + "{\"name\":\"插件\",\"type\":3,\"api\":\"csp_Live\",\"url\":\"x\"}]}";
        // The user's own playlist comes first, then the config's lives in order; ./tv.txt resolves
        // against the config's directory, and playerType is kept as a string option.
        List<LiveCatalog.Source> sources = LiveCatalog.sourcesFor(config, "http://host.test/cfg/config.json",
                "http://own.test/live.m3u", "我的直播");
        assertEquals(3, sources.size());
        assertEquals("我的直播", sources.get(0).name);
        assertEquals("http://host.test/cfg/tv.txt", sources.get(1).url);
        assertEquals("2", sources.get(1).options.get("playerType"));
        assertEquals("csp_Live", sources.get(2).plugin.api);
    }

    @Test
    public void aPluginSourceIsReadThroughTheLoader() throws Exception {
        LiveCatalog.Source source = LiveCatalog.sourcesFor("{\"lives\":[{\"name\":\"插件\",\"type\":3,"
                + "\"api\":\"csp_Live\",\"url\":\"id-1\"}]}", "", "", "").get(0);
        // The loader receives the source's plugin and its url as the id; its returned text is
        // parsed like any playlist, so the channel's stream is id-1.m3u8.
        LiveCatalog.Catalog catalog = LiveCatalog.load(source, (site, id) -> {
            assertSame(source.plugin, site);
            return "组,#genre#\n台," + id + ".m3u8\n";
        });
        assertEquals("id-1.m3u8", catalog.groups.get(0).channels.get(0).streams.get(0).url);
    }

    @Test
    public void aPlaylistThatCannotBeReadNamesItsSource() {
        // With an empty config and only a user playlist at an ftp URL there is a single source,
        // and loading it with a null loader must fail with a message that names 我的直播.
        LiveCatalog.Source source = LiveCatalog.sourcesFor("", "", "ftp://host.test/tv.txt", "我的直播").get(0);
        try {
            LiveCatalog.load(source, null);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("我的直播"));
        }
    }
}
