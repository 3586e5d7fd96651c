/*
 * Tests favourites, watch history, the phone library tab and the private space by driving the
 * app's screens under Robolectric, mostly with a LocalVod fixture whose video is site local, id
 * 42. State is read back from the activity's shared preferences (the favorites and watch_history
 * JSON) and through watchHistory(). Switching space recreates the activity, so latest tracks each
 * new MainActivity through lifecycle callbacks, and the tests wait for a new instance instead of
 * reusing the old reference. mine and logo find the TV's 我的 page and the logo that leads to the
 * PIN dialog.
 */
package com.galnelix.marcomovie;

import static com.galnelix.marcomovie.Loopback.click;
import static com.galnelix.marcomovie.Loopback.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites, watch history, the phone 片库 tab and the private space, from the app's own pages. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void favouriteIsAddedFromTheDetailPageAndRemoved() throws Exception {
        // Tests named for the TV launch with true and the phone ones with false.
        MainActivity activity = Start.launch(false);
        try (LocalVod vod = new LocalVod()) {
            // Opens the local video's detail page directly; the favourite button toggles, so the
            // second click removes the entry again.
            activity.openListing(vod.install(activity), LocalVod.stub());
            waitFor(() -> activity.root.findViewWithTag("detail-play") != null);
            click(activity.root.findViewWithTag("detail-favorite"));
            assertEquals("已加入收藏片库", ShadowToast.getTextOfLatestToast());
            // Favorites.contains looks through the stored JSON for a matching site key and id.
            assertTrue(Favorites.contains(activity.prefs.getString("favorites", "[]"), "local", "42"));
            click(activity.root.findViewWithTag("detail-favorite"));
            assertFalse(Favorites.contains(activity.prefs.getString("favorites", "[]"), "local", "42"));
        }
    }

    @Test
    public void playingRecordsHistoryAndAnUnreadableHistoryIsKeptAsideAndReset() throws Exception {
        MainActivity activity = Start.launch(false);
        try (LocalVod vod = new LocalVod()) {
            LocalVod.play(activity, vod.install(activity));
            // Polls until playback has recorded a history entry.
            waitFor(() -> !activity.watchHistory().isEmpty());
            assertEquals(LocalVod.TITLE, activity.watchHistory().get(0).title);
        }
        // Overwrites history with text that is not JSON to exercise recovery: reading returns
        // empty, sets the corrupted flag and keeps the original text under a key starting
        // watch_history_corrupt_.
        activity.prefs.edit().putString("watch_history", "{not json").apply();
        assertTrue(activity.watchHistory().isEmpty());
        assertTrue(activity.prefs.getBoolean(WatchHistory.CORRUPTED_PREF, false));
        // The kept key's suffix is not fixed here, so every key is scanned for that prefix
        // together with the exact value.
        boolean keptAside = false;
        for (String key : activity.prefs.getAll().keySet())
            keptAside |= key.startsWith("watch_history_corrupt_") && "{not json".equals(activity.prefs.getString(key, ""));
        assertTrue(keptAside);
    }

    @Test
    public void wrongPinIsRefusedAtTheLogo() throws Exception {
        MainActivity activity = Start.launch(false);
        // Writes a salt and the hash of PIN 1234 into the private-lock prefs, as if a PIN had been
        // set, so the logo asks for that PIN instead of offering to set one.
        byte[] salt = new byte[16];
        activity.getSharedPreferences("private-lock", 0).edit()
                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("hash", Base64.encodeToString(PrivacyPin.derive("1234", salt), Base64.NO_WRAP)).apply();
        ArrayList<View> logos = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(logos, "Marco Movie", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Five clicks on the logo open the PIN dialog.
        for (int i = 0; i < 5; i++) click(logos.get(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Loopback.find(dialog.getWindow().getDecorView(), "输入密码进入隐私空间") != null);
        EditText pin = Loopback.first(dialog.getWindow().getDecorView(), EditText.class);
        pin.setText("9999");
        ((AppDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong PIN gets a toast, the activity stays out of private mode, and the dialog stays
        // open for another try.
        waitFor(() -> "密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.privateMode);
        assertTrue(dialog.isShowing());
    }

    /** TV: the page behind 我的 (the left dock's nav-favorites) or the 收藏 page itself. */
    private static void mine(MainActivity activity) {
        while (!activity.back.isEmpty() || activity.current == null || activity.current.player) activity.onBackPressed();
        // The loop above backs out until no pages are stacked and the current page is set and is
        // not a player; idling then lets pending work run before nav-favorites is looked up.
        Loopback.idle();
        click(activity.root.findViewWithTag("nav-favorites"));
    }

    @Test
    public void miniPlayerHeartTogglesAFavouriteAndTheFavouritesPageKeepsTheNewest300() throws Exception {
        MainActivity activity = Start.launch(true);
        // Fills favourites with exactly Favorites.LIMIT entries from site old, v0 first, so one
        // more addition must push one out; the test expects the last stored, v299, to go, because
        // the new entry goes to the front.
        JSONArray older = new JSONArray();
        for (int i = 0; i < Favorites.LIMIT; i++) older.put(new JSONObject().put("site", "old").put("id", "v" + i).put("title", "旧片" + i));
        activity.prefs.edit().putString("favorites", older.toString()).apply();
        try (LocalVod vod = new LocalVod()) {
            LocalVod.play(activity, vod.install(activity));
            // No control of the first commit shrinks the player; its own entry to the mini player is called.
            PlaybackController.minimizePlayback(activity);
            Loopback.idle();
            View heart = activity.root.findViewWithTag("mini-favorite");
            // Three clicks add, remove and add again, with the label and the stored list checked
            // between them.
            click(heart);
            assertEquals("♥ 已收藏", Loopback.text(heart));
            click(heart);
            assertEquals("♡ 加入收藏", Loopback.text(heart));
            assertFalse(Favorites.contains(activity.prefs.getString("favorites", "[]"), "local", "42"));
            click(heart);
            // The newest comes first and the oldest of the 300 drops off.
            assertFalse(Favorites.contains(activity.prefs.getString("favorites", "[]"), "old", "v299"));
            // mini-back leaves the mini player for a page that is not a player.
            click(activity.root.findViewWithTag("mini-back"));
            assertFalse(activity.current.player);
            mine(activity);
            // 我的 may land on a hub with a mine-favorites entry or straight on the favourites page,
            // so the entry is clicked only if it is present.
            if (activity.root.findViewWithTag("mine-favorites") != null) click(activity.root.findViewWithTag("mine-favorites"));
            assertTrue(Loopback.shows(activity.root, "300 部收藏"));
            // Favourite cards are tagged with the site and id joined by a newline.
            View card = activity.root.findViewWithTag("favorite:local\n42");
            // A long press opens a dialog whose 取消收藏 action removes the card, which brings the
            // count to 299.
            card.performLongClick();
            click(Loopback.dialogRoot(), "取消收藏");
            assertTrue(Loopback.shows(activity.root, "299 部收藏"));
            assertFalse(Favorites.contains(activity.prefs.getString("favorites", "[]"), "local", "42"));
        }
    }

    @Test
    public void phoneLibraryTabContinuesAndRemovesHistoryAndListsFavouritesAndDownloads() throws Exception {
        MainActivity activity = Start.launch(false);
        try (LocalVod vod = new LocalVod()) {
            LocalVod.play(activity, vod.install(activity));
            // Seeks to 40 seconds before leaving, so the history row shows 第1集 · 00:40 and
            // resuming later must start at or after that point.
            activity.player.seekTo(40_000);
            activity.onBackPressed();
            waitFor(() -> activity.root.findViewWithTag("detail-play") != null);
            click(activity.root.findViewWithTag("detail-favorite"));
            // Backs out of the detail page to the phone tabs, where 片库 lists history, favourites
            // and downloads.
            activity.onBackPressed();
            Loopback.click(activity, "片库");
            assertTrue(Loopback.find(activity, "第1集 · 00:40") != null);
            Loopback.click(activity, "我的收藏");
            assertTrue(Loopback.find(activity, "已收藏 · 点击查看详情") != null);
            // Removing the only favourite leaves the empty message.
            Loopback.click(activity, "移除");
            assertTrue(Loopback.find(activity, "还没有收藏任何影片") != null);
            Loopback.click(activity, "我的下载");
            assertTrue(Loopback.find(activity, "还没有下载任务") != null);
            // Continue watching: the record opens the detail page and play resumes where it stopped.
            Loopback.click(activity, "观看历史");
            Loopback.click(activity, LocalVod.TITLE);
            waitFor(() -> activity.root.findViewWithTag("detail-play") != null);
            click(activity.root.findViewWithTag("detail-play"));
            LocalVod.waitForPlayer(activity);
            assertTrue(activity.player.getCurrentPosition() >= 40_000);
            // The two backs leave the player and then the detail page, returning to the tabs.
            activity.onBackPressed();
            activity.onBackPressed();
            Loopback.click(activity, "片库");
            // 删除 removes the single history record, and the empty text confirms it.
            Loopback.click(activity, "删除");
            waitFor(() -> Loopback.find(activity, "暂无观看历史记录") != null);
            assertTrue(activity.watchHistory().isEmpty());
        }
    }

    @Test
    public void tvHistoryPageIsClearedAfterConfirmation() throws Exception {
        MainActivity activity = Start.launch(true);
        try (LocalVod vod = new LocalVod()) {
            LocalVod.play(activity, vod.install(activity));
            mine(activity);
            click(activity.root.findViewWithTag("mine-history"));
            assertTrue(Loopback.shows(activity.root, "1 部观看记录"));
            // Clearing asks for confirmation, and the dialog's positive button carries it out.
            click(activity.root.findViewWithTag("history-clear"));
            ((AppDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> Loopback.shows(activity.root, "播放后会在这里记录集数和进度。"));
            assertTrue(activity.watchHistory().isEmpty());
        }
    }

    /** The MainActivity that each recreate() (a switch of space) brings up next. */
    private static AtomicReference<MainActivity> latest(MainActivity first) {
        // Starts with the given activity so latest is valid before any recreate; the callbacks
        // replace it each time a MainActivity is created and stay registered for the rest of the
        // test.
        AtomicReference<MainActivity> latest = new AtomicReference<>(first);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { if (a instanceof MainActivity) latest.set((MainActivity) a); }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        return latest;
    }

    @Test
    public void phoneLogoSetsAPinEntersThePrivateSpaceAndLeavesIt() throws Exception {
        MainActivity activity = Start.launch(false);
        AtomicReference<MainActivity> latest = latest(activity);
        // With no PIN stored, the dialog asks for a new four-digit PIN, and both fields get 2468.
        for (int i = 0; i < 5; i++) click(logo(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Loopback.find(dialog.getWindow().getDecorView(), "设置 4 位数字密码") != null);
        // The PIN fields share a parent, so every EditText under the first one's parent is filled.
        android.view.ViewGroup fields = (android.view.ViewGroup) Loopback.first(dialog.getWindow().getDecorView(), EditText.class).getParent();
        for (int i = 0; i < fields.getChildCount(); i++)
            if (fields.getChildAt(i) instanceof EditText) ((EditText) fields.getChildAt(i)).setText("2468");
        ((AppDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming recreates the activity in private mode; waiting for a different instance
        // avoids reading the old instance's flag.
        waitFor(() -> latest.get() != activity && latest.get().privateMode);
        MainActivity inside = latest.get();
        // Inside the private space, a single click on the logo recreates the activity outside
        // private mode.
        click(logo(inside));
        waitFor(() -> latest.get() != inside && !latest.get().privateMode);
    }

    private static View logo(MainActivity activity) {
        ArrayList<View> logos = new ArrayList<>();
        // The logo's content description changes with the mode, so the text searched for follows
        // privateMode.
        activity.getWindow().getDecorView().findViewsWithText(logos, activity.privateMode ? "退出隐私空间" : "Marco Movie",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return logos.get(0);
    }

    @Test
    public void tvPrivateSpaceKeepsHistoryAndMarkersInMemoryUntilLeft() throws Exception {
        MainActivity activity = Start.launch(true);
        AtomicReference<MainActivity> latest = latest(activity);
        try (LocalVod vod = new LocalVod()) {
            // Closes any dialog left open at launch before installing vod's t4Config.
            if (activity.appDialog != null && activity.appDialog.isShowing()) activity.onBackPressed();
            vod.install(activity, vod.t4Config());
            mine(activity);
            click(activity.root.findViewWithTag("mine-private"));
            // The TV PIN pad is clicked one key at a time: 1357 into the first field, then again
            // into the confirm field, then the dialog is confirmed.
            for (String key : "1357".split("")) Loopback.click(activity, "private-pin:" + key);
            Loopback.click(activity, "private-pin-confirm-field");
            for (String key : "1357".split("")) Loopback.click(activity, "private-pin:" + key);
            ((AppDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> latest.get() != activity && latest.get().privateMode);
            MainActivity inside = latest.get();
            // The private space keeps a subscription of its own.
            LocalVod.play(inside, vod.install(inside, vod.t4Config()));
            // markIntro records an intro marker in the new instance, and the toast says it lasts
            // for the current session only.
            PlaybackExtrasTest.markIntro(inside);
            waitFor(() -> "已记录标记，仅当前会话有效".equals(ShadowToast.getTextOfLatestToast()));
            // Inside the space there is one marker, and history holds the played video.
            assertEquals(1, VideoMarkerRepository.count(inside));
            assertFalse(inside.watchHistory().isEmpty());
            mine(inside);
            // mine-private now leaves the space and recreates the activity outside.
            click(inside.root.findViewWithTag("mine-private"));
            waitFor(() -> latest.get() != inside && !latest.get().privateMode);
            MainActivity outside = latest.get();
            // Outside, history and markers are empty, and no marker file exists, so the private
            // marker never reached that file.
            assertTrue(outside.watchHistory().isEmpty());
            assertEquals(0, VideoMarkerRepository.count(outside));
            assertFalse(new java.io.File(outside.getFilesDir(), "video-markers-v2.json").exists());
        }
    }

}
