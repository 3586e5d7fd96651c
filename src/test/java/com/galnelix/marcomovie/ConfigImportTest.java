/*
 * Tests importing, switching, editing and deleting configs through the phone and TV screens,
 * against one Loopback server per test. setUp registers two named configs, a depot catalog listing
 * them, a zip package, broken JSON, a 404, and two CMS homes whose single video title shows which
 * address a site was loaded from. The builders make site apis point back to this server under
 * /cms/<key>, so importing a config and then opening a site's home both go through it. Tests type
 * or paste an address, wait on activity.config, configOrigin or a toast, and check the sites and
 * pages shown.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Importing configs, choosing configs and sites, the LAN servers. */
@RunWith(RobolectricTestRunner.class)
public class ConfigImportTest {
    /**
     * Started in setUp and closed in tearDown, so its base URL differs per test.
     */
    private Loopback http;

    /**
     * Same as named with no name; an empty name leaves the "name" key out entirely.
     */
    static String config(String base, String... keys) { return named(base, "", keys); }

    /**
     * Keys go into the JSON unescaped, so they must not contain quotes or backslashes. For example
     * named(base, "一号", "a", "b") gives sites a and b named 站点a and 站点b with apis base/cms/a and
     * base/cms/b.
     */
    static String named(String base, String name, String... keys) {
        StringBuilder sites = new StringBuilder();
        for (String key : keys) {
            if (sites.length() > 0) sites.append(',');
            sites.append("{\"key\":\"").append(key).append("\",\"name\":\"站点").append(key)
                    .append("\",\"type\":1,\"api\":\"").append(base).append("/cms/").append(key).append("\"}");
        }
        return "{" + (name.isEmpty() ? "" : "\"name\":\"" + name + "\",") + "\"sites\":[" + sites + "]}";
    }

    @Before
    public void setUp() throws Exception {
        http = new Loopback();
        // The /cms/ route also answers base/cms/a and base/cms/b, which site b's home showing 旧片
        // below relies on; /new/ serves the edited address.
        http.route("/one.json", q -> named(http.base, "一号", "a", "b"))
                .route("/two.json", q -> named(http.base, "二号", "c"))
                .route("/depots.json", q -> "{\"urls\":[{\"name\":\"仓一\",\"url\":\"" + http.base + "/one.json\"},"
                        + "{\"name\":\"仓二\",\"url\":\"" + http.base + "/two.json\"}]}")
                .route("/pack.zip", q -> zip(config(http.base, "z")))
                .route("/broken.json", q -> "{\"sites\": [")
                .route("/gone.json", q -> 404)
                .route("/cms/", q -> home("旧片"))
                .route("/new/", q -> home("新片"));
    }

    /**
     * A home with one category and one video, the title telling the two homes apart.
     */
    private static String home(String title) {
        return "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"}],\"list\":[{\"vod_id\":\"1\",\"vod_name\":\"" + title + "\"}]}";
    }

    /**
     * One entry named config.json; the zip stream is closed before toByteArray so the archive is
     * complete.
     */
    static byte[] zip(String configJson) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
                out.putNextEntry(new java.util.zip.ZipEntry("config.json"));
                out.write(configJson.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            return bytes.toByteArray();
        } catch (java.io.IOException e) { throw new RuntimeException(e); }
    }

    @After
    public void tearDown() { http.close(); }

    static void typeAndImport(MainActivity activity, String value) {
        // Uses the first EditText in the window, which is where the address goes on the phone's
        // start screen.
        Loopback.first(activity.getWindow().getDecorView(), EditText.class).setText(value);
        Loopback.click(activity, "导入");
    }

    /** TV: the remote-input address dialog (shown where no LAN address is found for the QR code). */
    static void tvImport(MainActivity activity, String url) {
        // The address dialog is the most recently shown dialog, found by its "address-input" tag.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag("address-input")).setText(url);
        Loopback.click(activity, "导入");
    }

    @Test
    public void phoneImportsAConfigFromAUrlAndHomeShowsItsSites() {
        MainActivity activity = Start.launch(false);
        typeAndImport(activity, http.base + "/one.json");
        // The success toast reports the number of sites, two for one.json.
        Loopback.waitFor("the import", 10, () -> activity.config != null);
        assertEquals("配置导入成功（共 2 个片源）", Loopback.toast());
        // configOrigin keeps the imported URL, which the failure test later expects to stay
        // unchanged.
        assertEquals(http.base + "/one.json", activity.configOrigin);
        // The "站点a ▾" header only appears once the home of the first site has loaded.
        Loopback.waitFor("the home of the first site", 10, () -> Loopback.find(activity, "站点a ▾") != null);
        // Pasted text from the clipboard, through the import dialog.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("config", config(http.base, "c")));
        MobileShell.showMobileImportDialog(activity);
        Loopback.click(activity, "一键读取手机剪贴板并直接导入");
        // The pasted config has one site, c, so the size change marks its import.
        Loopback.waitFor("the pasted config", 10, () -> activity.config.sites.size() == 1);
        assertEquals("c", activity.config.sites.get(0).key);
        Loopback.waitFor("the home of the pasted config", 10, () -> Loopback.find(activity, "站点c ▾") != null);
    }

    @Test
    public void aPackageImportsFromAZipUrlOrALocalFile() throws Exception {
        MainActivity activity = Start.launch(false);
        typeAndImport(activity, http.base + "/pack.zip");
        Loopback.waitFor("the package", 10, () -> activity.config != null);
        assertEquals("z", activity.config.sites.get(0).key);
        // After a zip import the origin is a file: URI, not the zip's URL.
        assertTrue(activity.configOrigin, activity.configOrigin.startsWith("file:"));
        // A local file, picked through the system document picker.
        java.io.File file = new java.io.File(activity.getCacheDir(), "picked.json");
        java.nio.file.Files.write(file.toPath(), config(http.base, "a", "b").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // pickConfig starts the document picker; the test takes the intent it started and returns
        // the file's Uri as a successful result.
        activity.pickConfig();
        android.content.Intent picker = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        Loopback.waitFor("the local file", 10, () -> activity.config.sites.size() == 2);
        assertEquals("配置导入成功（共 2 个片源）", Loopback.toast());
    }

    @Test
    public void tvSwitchesAndDeletesSavedConfigsAndDepots() {
        // true launches the TV layout, whose import goes through tvImport.
        MainActivity activity = Start.launch(true);
        tvImport(activity, http.base + "/one.json");
        Loopback.waitFor("the first config", 10, () -> activity.config != null);
        // importDialog is reopened so a second config is saved beside the first.
        activity.importDialog();
        tvImport(activity, http.base + "/two.json");
        Loopback.waitFor("the second config", 10, () -> activity.config.sites.size() == 1);
        activity.settings();
        Loopback.click(activity, "内容与连接");
        Loopback.click(activity, "已添加源与线路管理");
        Loopback.waitFor("the saved configs", 10, () -> Loopback.find(activity, "一号") != null);
        Loopback.click(activity, "一号");
        Loopback.click(activity, "切换到此源");
        // one.json has two sites, so the size 2 marks the switch back.
        Loopback.waitFor("the switch", 10, () -> activity.config.sites.size() == 2);
        assertEquals(http.base + "/one.json", activity.configOrigin);
        // The one not in use is deleted.
        activity.chooseOrImport();
        Loopback.waitFor("the saved configs", 10, () -> Loopback.find(activity, "二号") != null);
        Loopback.click(activity, "二号");
        // The first 删除 is the config's option and the second confirms in what it opens.
        Loopback.click(activity, "删除");
        Loopback.click(activity, "删除");
        Loopback.waitFor("the deletion", 10, () -> Loopback.toast().equals("已删除 二号"));
        // A multi-depot catalog opens its first depot; the depot switcher moves to another.
        activity.importDialog();
        tvImport(activity, http.base + "/depots.json");
        // A catalog of "urls" loads its first depot, one.json, so the first site is a while both
        // depots stay listed.
        Loopback.waitFor("the catalog", 10, () -> activity.config.depots.length() == 2);
        assertEquals("a", activity.config.sites.get(0).key);
        activity.settings();
        Loopback.click(activity, "内容与连接");
        Loopback.click(activity, "切换影视仓线路");
        Loopback.click(activity, "仓二");
        // Switching to 仓二 loads two.json, whose only site is c; the depot list itself stays at
        // two.
        Loopback.waitFor("the depot switch", 10, () -> activity.config.sites.get(0).key.equals("c"));
        assertEquals(2, activity.config.depots.length());
    }

    @Test
    public void phoneSwitchesEditsAndRestoresASite() {
        MainActivity activity = Start.launch(false);
        typeAndImport(activity, http.base + "/one.json");
        Loopback.waitFor("the home", 10, () -> Loopback.find(activity, "站点a ▾") != null);
        Loopback.click(activity, "站点a ▾");
        Loopback.click(activity, "站点b");
        // The first click on 站点b shows the saved-preference toast; a second one is needed before
        // the home changes to site b.
        assertEquals("已保存默认偏好源", Loopback.toast());
        Loopback.click(activity, "站点b");
        Loopback.waitFor("the home of site b", 10, () -> Loopback.find(activity, "站点b ▾") != null
                && Loopback.shows(activity.getWindow().getDecorView(), "旧片"));
        // The choice is kept in the selected_site preference.
        assertEquals("b", activity.prefs.getString("selected_site", ""));
        // Edit: rename site b and move it to a new address, whose titles its home then shows; then restore its default.
        SourcePicker.manage(activity);
        Loopback.click(activity, "站点b");
        Loopback.click(activity, "编辑片源");
        EditText name = Loopback.first(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        name.setText("乙站");
        ((EditText) ((android.view.ViewGroup) name.getParent()).getChildAt(1)).setText(http.base + "/new/b");
        Loopback.click(activity, "保存");
        assertEquals("已保存片源修改", Loopback.toast());
        assertEquals("乙站", activity.config.sites.get(1).name);
        // Site b now loads from /new/b, whose home shows 新片.
        Loopback.waitFor("the new address's home", 10, () -> Loopback.shows(activity.getWindow().getDecorView(), "新片"));
        // An ext that opens as JSON but isn't is refused before it is stored, so the config still loads.
        SourcePicker.manage(activity);
        Loopback.click(activity, "乙站");
        Loopback.click(activity, "编辑片源");
        name = Loopback.first(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        ((EditText) ((android.view.ViewGroup) name.getParent()).getChildAt(4)).setText("{bad");
        Loopback.click(activity, "保存");
        assertEquals("扩展参数不是有效的 JSON", Loopback.toast());
        // Re-importing the same subscription keeps the edit.
        Cms.Config edited = activity.config;
        MobileShell.showMobileImportDialog(activity);
        Loopback.first(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(http.base + "/one.json");
        Loopback.click(activity, "导入输入内容");
        // A new Config instance marks the re-import, since its contents may look the same.
        Loopback.waitFor("the re-import", 10, () -> activity.config != edited);
        // The local rename survives importing the same URL again.
        assertEquals("乙站", activity.config.sites.get(1).name);
        SourcePicker.manage(activity);
        Loopback.click(activity, "乙站");
        Loopback.click(activity, "编辑片源");
        Loopback.click(activity, "恢复默认");
        // Restoring the default puts the name from the config back.
        assertEquals("站点b", activity.config.sites.get(1).name);
    }

    @Test
    public void aBrokenConfigOrADeadUrlKeepsThePreviousConfig() {
        MainActivity activity = Start.launch(false);
        typeAndImport(activity, http.base + "/one.json");
        Loopback.waitFor("the import", 10, () -> activity.config != null);
        Cms.Config before = activity.config;
        MobileShell.importTextOrUrl(activity, http.base + "/gone.json");
        Loopback.waitFor("the failure", 10, () -> Loopback.toast().startsWith("配置读取失败："));
        // The failure toast includes the HTTP status 404.
        assertTrue(Loopback.toast(), Loopback.toast().contains("404"));
        MobileShell.importTextOrUrl(activity, http.base + "/broken.json");
        Loopback.waitFor("the failure", 10, () -> Loopback.toast().startsWith("配置读取失败："));
        // assertSame proves the very same Config instance is still in use after both failures, not
        // an equal copy.
        assertSame(before, activity.config);
        assertEquals(http.base + "/one.json", activity.configOrigin);
    }
}
