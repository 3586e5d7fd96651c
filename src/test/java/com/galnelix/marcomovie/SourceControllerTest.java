/*
 * Checks how SourceController turns a Cms.Site into an engine: the engine class chosen for each
 * site type and api, reuse of one engine per site until closeEngines, refusal when the extension
 * setting is off or a search context was revoked, and handling of pasted config text. setUp gives
 * a built but never created MainActivity just a preferences store and an empty config, and
 * tearDown closes engines so cached ones do not carry into the next test.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceControllerTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Only the members engine() reads are set; onCreate is not run.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        // The preferences named movie are where experimental_csp is read from in
        // pluginSitesNeedTheExtensionSetting.
        activity.prefs = activity.getSharedPreferences("movie", Context.MODE_PRIVATE);
        activity.config = new Cms.Config();
    }

    @After
    public void tearDown() {
        SourceController.closeEngines();
    }

    /**
     * The name is set to the key, and only the four fields engine() needs are filled.
     */
    private static Cms.Site site(String key, int type, String api) {
        Cms.Site site = new Cms.Site();
        site.key = key; site.name = key; site.type = type; site.api = api;
        return site;
    }

    /**
     * engine() returns a QueuedSourceEngine wrapper; its delegate is the engine chosen for the
     * site.
     */
    private SourceEngine delegate(Cms.Site site) throws Exception {
        return ((QueuedSourceEngine) SourceController.engine(activity, site)).delegate;
    }

    @Test
    public void eachSiteTypeGetsItsEngine() throws Exception {
        assertTrue(delegate(site("cms", 1, "http://127.0.0.1:1/api.php/provide/vod")) instanceof JsonCmsEngine);
        assertTrue(delegate(site("t4", 4, "http://127.0.0.1:1/t4")) instanceof HttpT4Engine);
        assertTrue(delegate(site("paw", 4, "catpaw://abc/api/one")) instanceof CatPawEngine);
        activity.getSharedPreferences("emby.accounts", Context.MODE_PRIVATE).edit().putString("emby://account/k",
                new JSONObject().put("base", "http://127.0.0.1:8096").put("user", "u1").put("token", "t").put("device", "d").toString()).commit();
        assertTrue(delegate(site("emby", 1, "emby://account/k")) instanceof EmbyEngine);
        // Without a spider declaration, a jar plugin fails inside CspEngine, while a guarded plugin
        // fails earlier, in GuardEngine's jar lookup.
        try { delegate(site("csp", 3, "csp_Demo")); fail(); }
        catch (CspEngine.EngineException expected) { }
        // This plugin fails with an IOException whose message says the config declares no spider
        // plugin, not with CspEngine.EngineException.
        try { delegate(site("guard", 3, "csp_Dm84Guard")); fail(); }
        catch (IOException expected) { assertEquals("配置没有声明 spider 插件", expected.getMessage()); }
    }

    @Test
    public void engineIsKeptPerSiteUntilEnginesClose() throws Exception {
        Cms.Site cms = site("cms", 1, "http://127.0.0.1:1/api.php/provide/vod");
        SourceEngine first = SourceController.engine(activity, cms);
        // A second request for the same site returns the cached instance.
        assertSame(first, SourceController.engine(activity, cms));
        SourceController.closeEngines();
        // After closeEngines the cache is empty, so a new engine is built.
        assertNotSame(first, SourceController.engine(activity, cms));
    }

    @Test
    public void pluginSitesNeedTheExtensionSetting() throws Exception {
        // commit writes synchronously, so the setting is stored before engine() reads it.
        activity.prefs.edit().putBoolean("experimental_csp", false).commit();
        Cms.Site script = site("js", 3, "http://127.0.0.1:1/spider.js");
        // With the setting off, a type-3 script site is reported unavailable and engine() refuses
        // it.
        assertTrue(!SourceController.available(activity, activity.config, script));
        try { SourceController.engine(activity, script); fail(); }
        catch (IOException expected) { assertEquals("请先启用来源扩展", expected.getMessage()); }
    }

    @Test
    public void staleSearchContextIsRefused() throws Exception {
        // The context records the activity's current engineEpoch when it is created.
        TvSearchContext context = new TvSearchContext(activity.config, false, activity.engineEpoch);
        // Revoking every context makes this one stale, so engine() has to refuse the request.
        TvSearchContext.revokeAll();
        try { SourceController.engine(activity, site("cms", 1, "http://127.0.0.1:1/api.php"), context); fail(); }
        catch (IOException expected) { }
    }

    @Test
    public void pastedTextIsImportedAsIs() throws Exception {
        String pasted = "{\"sites\":[]}";
        // Surrounding whitespace is trimmed and the text is returned unchanged; pasted text has an
        // empty import origin.
        assertEquals(pasted, SourceController.fetchImport(activity, "  " + pasted + "\n"));
        assertEquals("", SourceController.importOrigin(pasted));
        // Input that is only blanks is rejected with an IOException.
        try { SourceController.fetchImport(activity, "  "); fail(); }
        catch (IOException expected) { }
    }
}
