/*
 * Launches MainActivity in phone and TV mode through Start.launch and checks the first screen each
 * one shows. It also checks that a screen pushed with open goes back to the previous one when back
 * is pressed.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void phoneStartsToTheImportWelcome() {
        MainActivity activity = Start.launch(false);
        assertTrue(!activity.isTvDevice());
        assertTrue(Loopback.shows(activity.getWindow().getDecorView(), "把今晚，留给好故事。"));
    }

    @Test
    public void tvStartsToTheImportDialog() {
        MainActivity activity = Start.launch(true);
        assertTrue(activity.isTvDevice());
        // On TV the first screen is a dialog, so its own window is searched rather than the
        // activity's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(Loopback.shows(dialog.getWindow().getDecorView(), "遥控输入配置地址"));
    }

    @Test
    public void backFromAPushedScreenReturnsToTheOneBefore() {
        MainActivity activity = Start.launch(false);
        MainActivity.Screen home = activity.current;
        // Passing true records the current screen on the back stack before the history page is
        // shown.
        activity.open(new MainActivity.Screen(() -> activity.renderPage("历史记录", "HISTORY")), true);
        assertTrue(Loopback.shows(activity.getWindow().getDecorView(), "历史记录"));
        activity.onBackPressed();
        // Idling the main looper runs any work the back press queued before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(home, activity.current);
        assertTrue(Loopback.shows(activity.getWindow().getDecorView(), "把今晚，留给好故事。"));
        // The single pushed entry was taken off by the back press.
        assertEquals(0, activity.back.size());
    }
}
