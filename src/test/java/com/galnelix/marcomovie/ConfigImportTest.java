package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 10: importing configs, choosing configs and sites, the LAN servers. */
@RunWith(RobolectricTestRunner.class)
public class ConfigImportTest {
    private LocalHttp http;

    static String config(String base, String... keys) { return named(base, "", keys); }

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
        http = new LocalHttp();
        http.route("/one.json", q -> named(http.base, "一号", "a", "b"))
                .route("/two.json", q -> named(http.base, "二号", "c"))
                .route("/depots.json", q -> "{\"urls\":[{\"name\":\"仓一\",\"url\":\"" + http.base + "/one.json\"},"
                        + "{\"name\":\"仓二\",\"url\":\"" + http.base + "/two.json\"}]}")
                .route("/pack.zip", q -> zip(config(http.base, "z")))
                .route("/broken.json", q -> "{\"sites\": [")
                .route("/gone.json", q -> 404)
                .route("/cms/", q -> "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"}],\"list\":[]}");
    }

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

    static EditText firstEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEdit(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void typeAndImport(MainActivity activity, String value) {
        firstEdit(activity.getWindow().getDecorView()).setText(value);
        LocalHttp.click(activity, "导入");
    }

    /** TV: the remote-input address dialog (shown where no LAN address is found for the QR code). */
    static void tvImport(MainActivity activity, String url) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag("address-input")).setText(url);
        LocalHttp.click(activity, "导入");
    }

    @Test
    public void phoneImportsAConfigFromAUrlAndHomeShowsItsSites() {
        MainActivity activity = Start.launch(false);
        typeAndImport(activity, http.base + "/one.json");
        LocalHttp.waitUntil("the import", 10, () -> activity.config != null);
        assertEquals("配置导入成功（共 2 个片源）", LocalHttp.toast());
        assertEquals(http.base + "/one.json", activity.configOrigin);
        LocalHttp.waitUntil("the home of the first site", 10, () -> LocalHttp.find(activity, "站点a ▾") != null);
        // Pasted text from the clipboard, through the import dialog.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("config", config(http.base, "c")));
        MobileShell.showMobileImportDialog(activity);
        LocalHttp.click(activity, "一键读取手机剪贴板并直接导入");
        LocalHttp.waitUntil("the pasted config", 10, () -> activity.config.sites.size() == 1);
        assertEquals("c", activity.config.sites.get(0).key);
        LocalHttp.waitUntil("the home of the pasted config", 10, () -> LocalHttp.find(activity, "站点c ▾") != null);
    }

    @Test
    public void aPackageImportsFromAZipUrlOrALocalFile() throws Exception {
        MainActivity activity = Start.launch(false);
        typeAndImport(activity, http.base + "/pack.zip");
        LocalHttp.waitUntil("the package", 10, () -> activity.config != null);
        assertEquals("z", activity.config.sites.get(0).key);
        assertTrue(activity.configOrigin, activity.configOrigin.startsWith("file:"));
        // A local file, picked through the system document picker.
        java.io.File file = new java.io.File(activity.getCacheDir(), "picked.json");
        java.nio.file.Files.write(file.toPath(), config(http.base, "a", "b").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        activity.pickConfig();
        android.content.Intent picker = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        LocalHttp.waitUntil("the local file", 10, () -> activity.config.sites.size() == 2);
        assertEquals("配置导入成功（共 2 个片源）", LocalHttp.toast());
    }

    @Test
    public void tvSwitchesAndDeletesSavedConfigsAndDepots() {
        MainActivity activity = Start.launch(true);
        tvImport(activity, http.base + "/one.json");
        LocalHttp.waitUntil("the first config", 10, () -> activity.config != null);
        activity.importDialog();
        tvImport(activity, http.base + "/two.json");
        LocalHttp.waitUntil("the second config", 10, () -> activity.config.sites.size() == 1);
        activity.settings();
        LocalHttp.click(activity, "内容与连接");
        LocalHttp.click(activity, "已添加源与线路管理");
        LocalHttp.waitUntil("the saved configs", 10, () -> LocalHttp.find(activity, "一号") != null);
        LocalHttp.click(activity, "一号");
        LocalHttp.click(activity, "切换到此源");
        LocalHttp.waitUntil("the switch", 10, () -> activity.config.sites.size() == 2);
        assertEquals(http.base + "/one.json", activity.configOrigin);
        // The one not in use is deleted.
        activity.chooseOrImport();
        LocalHttp.waitUntil("the saved configs", 10, () -> LocalHttp.find(activity, "二号") != null);
        LocalHttp.click(activity, "二号");
        LocalHttp.click(activity, "删除");
        LocalHttp.click(activity, "删除");
        LocalHttp.waitUntil("the deletion", 10, () -> LocalHttp.toast().equals("已删除 二号"));
        // A multi-depot catalog opens its first depot; the depot switcher moves to another.
        activity.importDialog();
        tvImport(activity, http.base + "/depots.json");
        LocalHttp.waitUntil("the catalog", 10, () -> activity.config.depots.length() == 2);
        assertEquals("a", activity.config.sites.get(0).key);
        activity.settings();
        LocalHttp.click(activity, "内容与连接");
        LocalHttp.click(activity, "切换影视仓线路");
        LocalHttp.click(activity, "仓二");
        LocalHttp.waitUntil("the depot switch", 10, () -> activity.config.sites.get(0).key.equals("c"));
        assertEquals(2, activity.config.depots.length());
    }

    @Test
    public void phoneSwitchesEditsAndRestoresASite() {
        MainActivity activity = Start.launch(false);
        typeAndImport(activity, http.base + "/one.json");
        LocalHttp.waitUntil("the home", 10, () -> LocalHttp.find(activity, "站点a ▾") != null);
        LocalHttp.click(activity, "站点a ▾");
        LocalHttp.click(activity, "站点b");
        assertEquals("已保存默认偏好源", LocalHttp.toast());
        LocalHttp.click(activity, "站点b");
        LocalHttp.waitUntil("the home of site b", 10, () -> LocalHttp.find(activity, "站点b ▾") != null);
        assertEquals("b", activity.prefs.getString("selected_site", ""));
        // Edit: rename site b, then restore its default.
        SourcePicker.manage(activity);
        LocalHttp.click(activity, "站点b");
        LocalHttp.click(activity, "编辑片源");
        firstEdit(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("乙站");
        LocalHttp.click(activity, "保存");
        assertEquals("已保存片源修改", LocalHttp.toast());
        assertEquals("乙站", activity.config.sites.get(1).name);
        SourcePicker.manage(activity);
        LocalHttp.click(activity, "乙站");
        LocalHttp.click(activity, "编辑片源");
        LocalHttp.click(activity, "恢复默认");
        assertEquals("站点b", activity.config.sites.get(1).name);
    }

    @Test
    public void aBrokenConfigOrADeadUrlKeepsThePreviousConfig() {
        MainActivity activity = Start.launch(false);
        typeAndImport(activity, http.base + "/one.json");
        LocalHttp.waitUntil("the import", 10, () -> activity.config != null);
        Cms.Config before = activity.config;
        MobileShell.importTextOrUrl(activity, http.base + "/gone.json");
        LocalHttp.waitUntil("the failure", 10, () -> LocalHttp.toast().startsWith("配置读取失败："));
        assertTrue(LocalHttp.toast(), LocalHttp.toast().contains("404"));
        MobileShell.importTextOrUrl(activity, http.base + "/broken.json");
        LocalHttp.waitUntil("the failure", 10, () -> LocalHttp.toast().startsWith("配置读取失败："));
        assertSame(before, activity.config);
        assertEquals(http.base + "/one.json", activity.configOrigin);
    }
}
