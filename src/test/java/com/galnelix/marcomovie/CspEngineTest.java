/*
 * Compiles a small spider class into a jar during the test, serves it from a Loopback server and
 * checks that SourceController picks a CspEngine for a type-3 site whose api is csp_Demo. The
 * spider echoes its inputs into CMS-style JSON, so each assertion follows one argument through the
 * engine to the plugin and back. A second test gives the config a digest that differs from the
 * jar's and expects loading to be refused with a fixed message. Engines are closed and the server
 * stopped after every test.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;


import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CspEngineTest {
    /** The plugin: a spider that echoes what it is asked, compiled into a jar by the test. */
    private static final String DEMO = "package com.github.ralmelia.spider;\n"
            + "import java.util.*;\n"
            + "public class Demo extends com.github.ralmelia.crawler.Spider {\n"
            + "  private String ext = \"\";\n"
            + "  @Override public void init(android.content.Context c, String ext) { this.ext = ext; }\n"
            + "  @Override public String homeContent(boolean filter) { return \"{\\\"class\\\":[{\\\"type_id\\\":\\\"1\\\",\\\"type_name\\\":\\\"\" + ext + \"\\\"}]}\"; }\n"
            + "  @Override public String categoryContent(String tid, String pg, boolean f, HashMap<String, String> e) { return \"{\\\"page\\\":\" + pg + \",\\\"list\\\":[{\\\"vod_id\\\":\\\"\" + tid + \"-v\\\"}]}\"; }\n"
            + "  @Override public String detailContent(List<String> ids) { return \"{\\\"list\\\":[{\\\"vod_id\\\":\\\"\" + ids.get(0) + \"\\\",\\\"vod_play_from\\\":\\\"line\\\",\\\"vod_play_url\\\":\\\"1$ep1\\\"}]}\"; }\n"
            + "  @Override public String searchContent(String key, boolean quick) { return \"{\\\"list\\\":[{\\\"vod_name\\\":\\\"\" + key + \"\\\"}]}\"; }\n"
            + "  @Override public String playerContent(String flag, String id, List<String> vip) { return \"{\\\"parse\\\":0,\\\"url\\\":\\\"http://127.0.0.1/\" + flag + \"/\" + id + \".m3u8\\\"}\"; }\n"
            + "}\n";

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Loopback server;
    private MainActivity activity;
    private byte[] jar;

    @Before
    public void setUp() throws Exception {
        // PluginJar.build compiles the class-name-to-source map in the temporary folder and
        // returns the jar's bytes.
        jar = PluginJar.build(temp.newFolder(), Map.of("Demo", DEMO));
        server = new Loopback();
        server.file("/spider.jar", "application/java-archive", jar);
        // The activity is only built, not created, so prefs and an empty config are set by hand
        // before the engine reads them.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.prefs = activity.getSharedPreferences("movie", Context.MODE_PRIVATE);
        activity.config = new Cms.Config();
    }

    @After
    public void tearDown() {
        SourceController.closeEngines();
        server.close();
    }

    private Cms.Site site() {
        Cms.Site site = new Cms.Site();
        // ext "from-config" reaches the spider's init and comes back as the category name from
        // home.
        site.key = "demo"; site.name = "Demo"; site.type = 3; site.api = "csp_Demo"; site.ext = "from-config";
        return site;
    }

    private String spider(String md5) {
        // The spider value has the form url;md5;<hex>, the same form Cms keeps when parsing a
        // config.
        return server.url("/spider.jar") + ";md5;" + md5;
    }

    /**
     * Lowercase hex with two digits per byte; b & 0xff keeps negative bytes from printing as long
     * sign-extended values.
     */
    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    @Test
    public void pluginJarAnswersThroughThePickedEngine() throws Exception {
        activity.config.spider = spider(md5(jar));
        SourceEngine engine = SourceController.engine(activity, site());
        // The controller wraps the CspEngine in a QueuedSourceEngine, reached here through its
        // delegate field.
        assertTrue(((QueuedSourceEngine) engine).delegate instanceof CspEngine);
        assertEquals("from-config", new JSONObject(engine.home()).getJSONArray("class").getJSONObject(0).getString("type_name"));
        // Page 2 is passed to the spider as pg and echoed back as the JSON page number.
        JSONObject category = new JSONObject(engine.category("1", 2));
        assertEquals(2, category.getInt("page"));
        assertEquals("1-v", category.getJSONArray("list").getJSONObject(0).getString("vod_id"));
        assertEquals("v9", new JSONObject(engine.detail("v9")).getJSONArray("list").getJSONObject(0).getString("vod_id"));
        assertEquals("猫", new JSONObject(engine.search("猫", 1)).getJSONArray("list").getJSONObject(0).getString("vod_name"));
        // The play URL is built from flag "line" and id "ep1".
        assertEquals("http://127.0.0.1/line/ep1.m3u8", new JSONObject(engine.player("line", "ep1")).getString("url"));
    }

    @Test
    public void jarWhoseDigestDiffersIsRefused() throws Exception {
        // A 32-character digest of the right form that differs from the jar's.
        char[] wrong = new char[32];
        Arrays.fill(wrong, '0');
        activity.config.spider = spider(new String(wrong));
        try { SourceController.engine(activity, site()); fail(); }
        catch (CspEngine.EngineException expected) {
            // The message names the IOException that refused the jar and adds the
            // unverified-source note.
            assertEquals("扩展引擎初始化失败：IOException（插件 MD5 与配置不一致，已拒绝加载）。此来源尚未验证兼容。", expected.getMessage());
        }
    }
}
