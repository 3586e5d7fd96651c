package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Netdisk accounts on the phone's 我的云盘 page, through the config plugin: the stand-in in
 * stubs/netdisk, compiled into a plugin jar here, against a sign-in service on 127.0.0.1 that
 * hands out QR payloads and confirms the ones the test has scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class NetdiskAccountTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Loopback service;
    private final Set<String> scanned = ConcurrentHashMap.newKeySet();
    private final Set<String> refused = ConcurrentHashMap.newKeySet();

    @Before
    public void startService() throws Exception {
        service = new Loopback();
        service.handlers.put("/qr", exchange -> {
            String type = exchange.getRequestURI().getQuery().substring("type=".length());
            if (refused.contains(type)) Loopback.reply(exchange, 503, "text/plain", new byte[0]);
            else Loopback.reply(exchange, 200, "text/plain", ("scan:" + type).getBytes(StandardCharsets.UTF_8));
            return true;
        });
        service.handlers.put("/status", exchange -> {
            String type = exchange.getRequestURI().getQuery().substring("type=".length());
            String answer = scanned.contains("scan:" + type) ? "ok secret-" + type : "waiting";
            Loopback.reply(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
            return true;
        });
    }

    @After
    public void stopService() {
        SourceController.closeEngines();
        service.close();
    }

    /** The app with a config whose config-center site is the stand-in plugin, on its 我的云盘 page. */
    private MainActivity myDrives() throws Exception {
        File plugin = new File("stubs/netdisk/com/github/ralmelia/spider");
        byte[] jar = PluginJar.jar(temp.newFolder("classes"), new File(plugin, "Init.java"), new File(plugin, "PanConfig.java"));
        service.file("/spider.jar", "application/java-archive", jar);
        JSONObject site = new JSONObject().put("key", "panconfig").put("name", "我的云盘┃配置").put("type", 3)
                .put("api", "csp_PanConfig").put("ext", service.url(""));
        service.text("/config.json", "application/json", new JSONObject().put("spider", service.url("/spider.jar") + ";md5;" + CspEngineTest.md5(jar))
                .put("sites", new JSONArray().put(site)).toString());
        MainActivity activity = Start.launch(false);
        String address = service.url("/config.json");
        activity.saveConfig(Cms.parseConfig(SourceController.fetchImport(activity, address), address), address);
        shadowOf(Looper.getMainLooper()).idle();
        Loopback.click(activity, "home-netdisk-button");
        return activity;
    }

    private static View tile(MainActivity activity, String drive) {
        return activity.getWindow().getDecorView().findViewWithTag("netdisk-tile-" + drive);
    }

    /** The state pill of the drive's tile. */
    private static String state(MainActivity activity, String drive) {
        for (String state : new String[]{"已登录 · 启用", "已登录", "未登录"}) if (Loopback.text(tile(activity, drive), state, false) != null) return state;
        return null;
    }

    /** Scans the QR code that the plugin's dialog shows, as the drive's phone app would. */
    private static String scan(View dialog) throws Exception {
        Bitmap code = ((BitmapDrawable) Loopback.first(dialog, ImageView.class).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
    }

    private static void closePluginDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drivesSignInByQrTokenAndCookieAndSignOut() throws Exception {
        MainActivity activity = myDrives();
        assertEquals("未登录", state(activity, "quark"));

        // QR: the quark tile asks the plugin for a code; once scanned, the service confirms it.
        Loopback.click(tile(activity, "quark"), "扫码登录");
        Loopback.waitFor("the plugin's QR code", () -> Loopback.find(activity, "等待扫码…") != null);
        scanned.add(scan(Loopback.dialogRoot()));
        Loopback.waitFor("quark signed in", () -> "已登录 · 启用".equals(state(activity, "quark")));
        closePluginDialog();

        // Token: the all-drives row lists the plugin's services; UC's TV token is a QR of its own.
        Loopback.click(activity, "全部云盘授权开关面板");
        Loopback.click(activity, "UC网盘 TV Token 扫码登录");
        Loopback.waitFor("the token QR code", () -> Loopback.find(activity, "等待扫码…") != null);
        scanned.add(scan(Loopback.dialogRoot()));
        Loopback.waitFor("uc signed in", () -> "已登录 · 启用".equals(state(activity, "uc")));
        closePluginDialog();

        // Cookie: the tile's 配置 button opens the plugin's form, which keeps what is pasted.
        Loopback.click(tile(activity, "baidu"), "配置 Token / Cookie");
        Loopback.waitFor("the push form", () -> Loopback.find(activity, "推送 Cookie / Token") != null);
        Loopback.first(Loopback.dialogRoot(), EditText.class).setText("BDUSS=pasted");
        Loopback.click(activity, "百度 Cookie");
        Loopback.waitFor("baidu signed in", () -> "已登录 · 启用".equals(state(activity, "baidu")));
        closePluginDialog();

        // Sign out: a signed-in tile opens the plugin's account switches; its name row signs out.
        Loopback.click(tile(activity, "quark"), "账号与启用开关");
        Loopback.waitFor("the account switches", () -> Loopback.find(activity, "夸克网盘 已登录") != null);
        Loopback.click(activity, "夸克网盘 已登录");
        Loopback.waitFor("quark signed out", () -> "未登录".equals(state(activity, "quark")));
        assertEquals("已登录 · 启用", state(activity, "uc"));
    }

    @Test
    public void aRefusedSignInShowsTheEnginesMessageAndKeepsTheDriveSignedOut() throws Exception {
        refused.add("baidu");
        MainActivity activity = myDrives();
        Loopback.click(tile(activity, "baidu"), "扫码登录");
        Loopback.waitFor("the notice", () -> Loopback.find(activity, "来源交互失败：IOException") != null);
        assertEquals("未登录", state(activity, "baidu"));
    }
}
