/*
 * Drives the app's Emby login against an EmbyStandIn inside Robolectric. Each test builds a media
 * folder holding one film and launches the TV start. It then fills the login dialog through login
 * and checks the server's requests and reports lists, or what the dialog and config show. login
 * needs the start's address dialog to be open, because its first step clicks that dialog's cancel
 * action. tearDown closes the engines and then the server held in the emby field, so each test
 * must store its server there for it to be closed.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.galnelix.emby.EmbyStandIn;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EmbyTest {
    /**
     * A new folder for each test holds the media tree the server is built over, so films written
     * in one test are not seen by another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private EmbyStandIn emby;

    @After
    public void tearDown() {
        // The engines are static in SourceController, so they are closed here to keep them from
        // carrying into the next test; the server is closed only if the test got as far as
        // creating it.
        SourceController.closeEngines();
        if (emby != null) emby.close();
    }

    /**
     * Collects every EditText under view depth-first in child order, so the login dialog's inputs
     * arrive in layout order.
     */
    private static void fields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * What the import dialogs' 连接 Emby buttons run (the TV's QR dialog needs a LAN address, which this
     * machine may lack), then server, user and password, then 连接并保存.
     */
    private static Dialog login(MainActivity activity, String server, String user, String password) {
        // The start's address dialog is cancelled first.
        Loopback.tagged(activity.appDialog.getWindow().getDecorView(), "dialog-action:-2").performClick();
        EmbyEngine.connect(activity);
        // The condition never holds, so this simply runs the loop for the full 200 ms to let the
        // login dialog appear before it is fetched.
        Loopback.until(() -> false, 200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> inputs = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), inputs);
        // Indexes 0 to 2 assume at least three fields in the order server, user, password; fewer
        // fields throw IndexOutOfBoundsException.
        inputs.get(0).setText(server);
        inputs.get(1).setText(user);
        inputs.get(2).setText(password);
        ArrayList<View> buttons = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(buttons, "连接并保存", View.FIND_VIEWS_WITH_TEXT);
        // Only the first matching button is clicked; the dialog is returned so callers can watch
        // its text after the asynchronous login.
        buttons.get(0).performClick();
        return dialog;
    }

    private EmbyStandIn server() throws Exception {
        // newFolder creates media/电影 in one call; the server is given the parent media folder, so
        // 电影 becomes one of its views.
        File movies = folder.newFolder("media", "电影");
        // 64 KiB of zeros: the test never looks at the content, only at the .mp4 name.
        Files.write(new File(movies, "Big Film.mp4").toPath(), new byte[64 * 1024]);
        return new EmbyStandIn(movies.getParentFile(), "ann", "secret");
    }

    @Test
    public void addAServerBrowseAndPlayWithReports() throws Exception {
        emby = server();
        // true selects the TV start, whose opening address dialog login expects to find.
        MainActivity activity = Start.launch(true);
        login(activity, emby.address(), "ann", "secret");
        // The account becomes a site; its home lists the views, the items fill the grid.
        Loopback.until(() -> Loopback.tagged(activity, "home-video:0") != null, 15000);
        // The site name is "Emby · " followed by the user, and the account must be the first site.
        assertEquals("Emby · ann", activity.config.sites.get(0).name);
        assertTrue(Loopback.showsExactly(activity, "电影"));
        assertTrue(Loopback.showsExactly(activity, "Big Film"));
        // A view is a category.
        Loopback.press(activity, "home-tab:1");
        // The tab must list the view's children, seen as a ParentId query built from the same id
        // the server gives 电影.
        assertTrue(Loopback.until(() -> emby.requests.stream().anyMatch(r -> r.contains("ParentId=" + EmbyStandIn.id("电影"))), 15000));
        // Detail, play: the player gets the stream with the token as a header, and the session starts.
        Loopback.press(activity, "home-video:0");
        assertTrue(Loopback.until(() -> Loopback.tagged(activity, "detail-play") != null, 15000));
        Loopback.press(activity, "detail-play");
        String item = EmbyStandIn.id("电影/Big Film.mp4");
        // Either a bare stream path or one followed by a query string counts as the player
        // fetching the stream.
        assertTrue(Loopback.until(() -> emby.requests.contains("GET /Videos/" + item + "/stream") || emby.requests.stream().anyMatch(r -> r.startsWith("GET /Videos/" + item + "/stream?")), 15000));
        assertTrue(Loopback.until(() -> emby.reports.stream().anyMatch(r -> r.startsWith("/Sessions/Playing Start")), 15000));
        // Leaving the player reports the stop: on a TV, back first shrinks the video under the details.
        activity.onBackPressed();
        Loopback.press(activity, "mini-back");
        assertTrue(Loopback.until(() -> emby.reports.stream().anyMatch(r -> r.startsWith("/Sessions/Playing/Stopped")), 15000));
        // Search goes through the same engine.
        JSONObject found = new JSONObject(activity.engine(activity.config.sites.get(0)).search("big", 1));
        assertEquals(item, found.getJSONArray("list").getJSONObject(0).getString("vod_id"));
    }

    @Test
    public void aContainerTheDeviceCannotPlayDirectlyIsTranscoded() throws Exception {
        emby = server();
        // Written after server() so that media/电影 already exists; the .avi sits beside Big Film.
        Files.write(new File(folder.getRoot(), "media/电影/Old Film.avi").toPath(), new byte[1024]);
        MainActivity activity = Start.launch(true);
        login(activity, emby.address(), "ann", "secret");
        Loopback.until(() -> Loopback.tagged(activity, "home-video:0") != null, 15000);
        // Emby answers with its usual server-rooted, lower-case transcoding address.
        String item = EmbyStandIn.id("电影/Old Film.avi");
        SourceEngine engine = activity.engine(activity.config.sites.get(0));
        // vod_play_url has the form name$address, and the part after the first $ is the episode;
        // for "第1集$x", split gives ["第1集", "x"].
        String episode = new JSONObject(engine.detail(item)).getJSONArray("list").getJSONObject(0).getString("vod_play_url").split("\\$")[1];
        JSONObject played = new JSONObject(engine.player("", episode));
        // The URL itself is the failure message, so a failed run prints what the engine returned.
        assertTrue(played.getString("url"), played.getString("url").startsWith(emby.address() + "/emby/Videos/" + item + "/master.m3u8?"));
        // The token must travel only in the X-Emby-Token header, never as api_key in the URL.
        assertTrue(!played.getString("url").contains("api_key") && played.getJSONObject("header").has("X-Emby-Token"));
    }

    @Test
    public void aWrongPasswordShowsEmbysRefusalAndAddsNoSite() throws Exception {
        emby = server();
        MainActivity activity = Start.launch(true);
        Dialog dialog = login(activity, emby.address(), "ann", "wrong");
        assertTrue(Loopback.until(() -> Loopback.dump(dialog.getWindow().getDecorView()).contains("[Emby 拒绝访问，请检查账号或重新登录]"), 15000));
        assertTrue(dialog.isShowing());
        // A refused login leaves config null rather than holding an empty site list.
        assertEquals(null, activity.config);
    }
}
