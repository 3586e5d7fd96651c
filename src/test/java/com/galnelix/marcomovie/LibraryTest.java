package com.galnelix.marcomovie;

import static com.galnelix.marcomovie.LocalVod.click;
import static com.galnelix.marcomovie.LocalVod.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites, watch history and the private space, from the phone's own pages. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void favouriteIsAddedFromTheDetailPageAndRemoved() throws Exception {
        MainActivity activity = Start.launch(false);
        try (LocalVod vod = new LocalVod()) {
            activity.openListing(vod.install(activity), LocalVod.stub());
            waitFor(() -> activity.root.findViewWithTag("detail-play") != null);
            click(activity.root.findViewWithTag("detail-favorite"));
            assertEquals("已加入收藏片库", ShadowToast.getTextOfLatestToast());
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
            waitFor(() -> !activity.watchHistory().isEmpty());
            assertEquals(LocalVod.TITLE, activity.watchHistory().get(0).title);
        }
        activity.prefs.edit().putString("watch_history", "{not json").apply();
        assertTrue(activity.watchHistory().isEmpty());
        assertTrue(activity.prefs.getBoolean(WatchHistory.CORRUPTED_PREF, false));
        boolean keptAside = false;
        for (String key : activity.prefs.getAll().keySet())
            keptAside |= key.startsWith("watch_history_corrupt_") && "{not json".equals(activity.prefs.getString(key, ""));
        assertTrue(keptAside);
    }

    @Test
    public void wrongPinIsRefusedAtTheLogo() throws Exception {
        MainActivity activity = Start.launch(false);
        byte[] salt = new byte[16];
        activity.getSharedPreferences("private-lock", 0).edit()
                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("hash", Base64.encodeToString(PrivacyPin.derive("1234", salt), Base64.NO_WRAP)).apply();
        ArrayList<View> logos = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(logos, "Marco Movie", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (int i = 0; i < 5; i++) click(logos.get(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(LocalVod.find(dialog.getWindow().getDecorView(), "输入密码进入隐私空间") != null);
        EditText pin = findEdit(dialog.getWindow().getDecorView());
        pin.setText("9999");
        ((AppDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.privateMode);
        assertTrue(dialog.isShowing());
    }

    private static EditText findEdit(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            EditText found = findEdit(((android.view.ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
