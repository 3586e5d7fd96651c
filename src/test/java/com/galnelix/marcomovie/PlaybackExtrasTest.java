/*
 * Drives playback features of a locally served episode through the phone or TV interface. LocalVod
 * serves the media and config, and Start.launch opens the app. Each test opens a tool by its view
 * tag, picks an entry in the dialog it shows, and checks preferences, toasts, overlay text or the
 * player position. Files the app asks for come from pick, which answers the app's document picker
 * with a file written to the cache dir. Key presses and picks idle the main looper, so the app's
 * queued work runs before the next assertion.
 */
package com.galnelix.marcomovie;

import static com.galnelix.marcomovie.Loopback.click;
import static com.galnelix.marcomovie.Loopback.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Subtitles, danmaku, effects, intro/outro skip and TV markers during playback of a local episode. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExtrasTest {
    /**
     * Writes the text as UTF-8 into the app's cache dir and returns a file Uri, the form the
     * picker result carries.
     */
    private static Uri file(MainActivity activity, String name, String text) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return Uri.fromFile(file);
    }

    /** Answers the document picker that the app opened with the given file. */
    private static void pick(MainActivity activity, Uri uri) {
        // Takes the launch the app recorded and checks that it is an open-document request. It
        // then returns RESULT_OK with the Uri as data, and the idle lets the app read the file.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        Loopback.idle();
    }

    private static void waitToast(String prefix) {
        // Matches on a prefix, so a toast with trailing detail still counts; the check repeats
        // until the latest toast fits.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    private static void tool(MainActivity activity, String tag) {
        click(activity.root.findViewWithTag(tag));
    }

    private static void key(MainActivity activity, int code) {
        // Advances the clock 100 ms first, so work scheduled by the previous press has run and
        // each press gets a later time. Down and up share one time stamp and have no repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        Loopback.idle();
    }

    /** The play answer's two subtitles: the first shows at its time, the track menu switches, keeps the choice over an import and turns them off; the text is adjusted. */
    @Test
    public void subtitleTracksShowAndSwitchAndAnImportIsAdjusted() throws Exception {
        MainActivity activity = Start.launch(false);
        try (LocalVod vod = new LocalVod()) {
            // The SRT cue runs from 2 s to 50 s. The VTT cue runs from 1 s to 50 s and carries a
            // cue identifier and a cue setting.
            vod.files.put("/media/zh.srt", "1\n00:00:02,000 --> 00:00:50,000\n<i>你好</i>\n".getBytes("UTF-8"));
            vod.files.put("/media/en.vtt", "WEBVTT\n\nintro\n00:01.000 --> 00:50.000 align:center\nHello\n".getBytes("UTF-8"));
            // Appended to the play answer, this lists both subtitle files by relative url with a
            // display name each.
            vod.playExtra = ",\"subs\":[{\"url\":\"zh.srt\",\"name\":\"简体中文\"},{\"url\":\"en.vtt\",\"name\":\"English\"}]";
            LocalVod.play(activity, vod.install(activity, vod.t4Config()));
            SubtitleOverlayView overlay = activity.playbackControls.subtitle;
            // Before the cue's start nothing is shown.
            assertFalse(Loopback.shows(overlay, "你好"));
            waitFor(() -> Loopback.shows(overlay, "你好"));
            // The cue appeared close to its 2 s start: the position lies between 2 000 and 3 000
            // ms.
            assertEquals(2_500, activity.player.getCurrentPosition(), 500);
            tool(activity, "subtitles");
            click(Loopback.dialogRoot(), "English");
            waitFor(() -> Loopback.shows(overlay, "Hello"));
            // An import re-prepares the player; the chosen track stays chosen.
            tool(activity, "subtitles");
            click(Loopback.dialogRoot(), "导入字幕文件…");
            pick(activity, file(activity, "ep1.srt", "1\n00:00:01,000 --> 00:00:03,000\n你好\n"));
            waitToast("已加载字幕");
            // The import adds a third subtitle label next to the two from the play answer, and
            // English keeps its check mark at index 1 after the player is prepared again.
            waitFor(() -> activity.player.trackLabels(3).size() == 3 && Loopback.shows(overlay, "Hello"));
            assertEquals("✓ English", activity.player.trackLabels(3).get(1));
            tool(activity, "subtitles");
            click(Loopback.dialogRoot(), "关闭字幕");
            // Turning subtitles off clears the overlay at once, with no wait.
            assertFalse(Loopback.shows(overlay, "Hello"));
            // A drag up on the full-screen preview lifts the subtitle, clamped at the top of its range.
            tool(activity, "subtitles");
            click(Loopback.dialogRoot(), "方向键直调字幕");
            SubtitleOverlayView preview = Loopback.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SubtitleOverlayView.class);
            long now = SystemClock.uptimeMillis();
            // A drag from y 1500 to y 100 asks for far more lift than the range allows, so the
            // stored bottom offset stops at its top value of 180. The 24 is only the default for a
            // missing key.
            preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 1500, 0));
            preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
            preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 200, 100, 0));
            assertEquals(180, activity.prefs.getInt("subtitle_bottom", 24));
        }
    }

    /** The system engine takes SRT only: an imported .ass file is refused with its own message. */
    @Test
    public void systemPlayerReportsASubtitleItCannotRead() throws Exception {
        MainActivity activity = Start.launch(false);
        try (LocalVod vod = new LocalVod()) {
            // Under Robolectric the system MediaPlayer only prepares media registered here: this
            // entry is 100 000 ms long, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(vod.base + "/media/ep1.m3u8"), new ShadowMediaPlayer.MediaInfo(100_000, 0));
            // Engine 1 is the system player, stored before playback so the episode opens in it.
            activity.prefs.edit().putInt("player_engine", 1).apply();
            Cms.Site site = vod.install(activity);
            activity.openListing(site, LocalVod.stub());
            waitFor(() -> activity.root.findViewWithTag("detail-play") != null);
            click(activity.root.findViewWithTag("detail-play"));
            // The system engine waits for a video surface, which surfaceArrives supplies.
            LocalVod.surfaceArrives(activity);
            LocalVod.waitForPlayer(activity);
            tool(activity, "subtitles");
            click(Loopback.dialogRoot(), "导入字幕文件…");
            pick(activity, file(activity, "ep1.ass", "[Script Info]\nScriptType: v4.00+\n"));
            assertEquals("字幕加载失败：系统播放器仅支持外挂SRT字幕；请选择Media3播放其他字幕格式", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void danmakuFileIsLoadedAndToggledOff() throws Exception {
        MainActivity activity = Start.launch(false);
        try (LocalVod vod = new LocalVod()) {
            LocalVod.play(activity, vod.install(activity));
            tool(activity, "danmaku-tool");
            click(Loopback.dialogRoot(), "导入本地弹幕");
            // Two d entries, so the toast must count 2.
            pick(activity, file(activity, "dm.xml", "<i><d p=\"1,1,25,16777215\">第一条</d><d p=\"2,1,25,16777215\">第二条</d></i>"));
            waitToast("已加载 2 条弹幕");
            // Loading makes the danmaku layer visible, and turning it off hides it with GONE
            // rather than INVISIBLE.
            assertEquals(View.VISIBLE, activity.playbackControls.danmaku.getVisibility());
            tool(activity, "danmaku-tool");
            click(Loopback.dialogRoot(), "关闭弹幕");
            assertEquals(View.GONE, activity.playbackControls.danmaku.getVisibility());
        }
    }

    @Test
    public void pictureEffectIsAppliedAndReset() throws Exception {
        MainActivity activity = Start.launch(false);
        try (LocalVod vod = new LocalVod()) {
            // Stored before play starts, so the player comes up with this output setting.
            activity.prefs.edit().putInt("video_output", 1).apply();
            LocalVod.play(activity, vod.install(activity));
            tool(activity, "more");
            click(Loopback.dialogRoot(), "画面色彩");
            click(Loopback.dialogRoot(), "影院");
            // 影院 is stored as 2. The reset below must store 0, and it is checked against a default
            // of -1, so a removed key would fail.
            assertEquals(2, activity.prefs.getInt("picture_effect", 0));
            tool(activity, "more");
            click(Loopback.dialogRoot(), "画面色彩");
            click(Loopback.dialogRoot(), "原始画面");
            assertEquals(0, activity.prefs.getInt("picture_effect", -1));
        }
    }

    @Test
    public void phoneIntroSkipAppliesToTheNextPlay() throws Exception {
        MainActivity activity = Start.launch(false);
        try (LocalVod vod = new LocalVod()) {
            LocalVod.play(activity, vod.install(activity));
            tool(activity, "skip-intro-tool");
            // Clearing first makes the two +15 s steps give exactly 30 s for this title.
            click(Loopback.dialogRoot(), "清除本片");
            click(Loopback.dialogRoot(), "+15秒");
            click(Loopback.dialogRoot(), "+15秒");
            click(Loopback.dialogRoot(), "完成");
            tool(activity, "next-episode");
            // The next episode, 第2集, must be prepared and already past 30 000 ms, which shows the
            // skip set on episode one carried over.
            waitFor(() -> activity.prepared && "第2集".equals(activity.activeEpisode.name)
                    && activity.player.getCurrentPosition() >= 30_000);
        }
    }

    /** With the remote on the playing TV: up opens the marker overlay, the intro end is moved on and saved. */
    static void markIntro(MainActivity activity) {
        // The marker overlay opens from the hidden-controls state, so controls are hidden before
        // the first up press.
        activity.showControls(false);
        // The player window has the focus, as on a device.
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        Loopback.idle();
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull("marker overlay", activity.markerHost);
        // The remaining presses, each 100 ms after the last, set the intro end and center confirms
        // it; callers check the saved point near 20 s.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void tvMarkerIsRecordedForTheSessionAndCleared() throws Exception {
        MainActivity activity = Start.launch(true);
        try (LocalVod vod = new LocalVod()) {
            LocalVod.play(activity, vod.install(activity));
            markIntro(activity);
            // A CMS episode's address is no opaque id, so the marker is kept for this session.
            waitToast("已记录标记，仅当前会话有效");
            // For a 100 000 ms duration, the effective intro end lies within 200 ms of 20 150.
            assertEquals(20_150, activity.playbackControls.markers().effective(true, 100_000, 0), 200);
            // The records dialog is opened straight from PlaybackControls, and the latest dialog
            // is then searched for its clear-all row.
            PlaybackControls.showVideoSkipRecordsDialog(activity, null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            click(Loopback.find(dialog.getWindow().getDecorView(), "清空全部记录"));
            waitToast("已清除当前空间的片头片尾记录");
            // Clearing leaves no stored markers and closes the overlay.
            assertEquals(0, VideoMarkerRepository.count(activity));
            assertFalse(activity.markerHost != null);
        }
    }

    @Test
    public void tvMarkerOfAnOpaqueEpisodeIdIsJumpedOnTheNextPlay() throws Exception {
        MainActivity activity = Start.launch(true);
        try (LocalVod vod = new LocalVod()) {
            // The T4 config gives the episode an opaque id, so the marker is saved for this
            // episode and line rather than only for the session.
            LocalVod.play(activity, vod.install(activity, vod.t4Config()));
            markIntro(activity);
            waitToast("已保存本集本线路标记");
            // The first back shows the details over the playing video, the second leaves.
            activity.onBackPressed();
            activity.onBackPressed();
            waitFor(() -> activity.root.findViewWithTag("detail-play") != null);
            click(activity.root.findViewWithTag("detail-play"));
            LocalVod.waitForPlayer(activity);
            // On the replay the saved intro end is jumped to, putting the position past 20 s.
            waitFor(() -> activity.player.getCurrentPosition() >= 20_000);
        }
    }

    @Test
    public void audioEffectIsAppliedAndReset() throws Exception {
        MainActivity activity = Start.launch(false);
        try (LocalVod vod = new LocalVod()) {
            LocalVod.play(activity, vod.install(activity));
            tool(activity, "more");
            click(Loopback.dialogRoot(), "音效");
            click(Loopback.dialogRoot(), "人声清晰");
            // 人声清晰 is stored as 2 and turns an equalizer on. 原声 stores 0 and sets the equalizer
            // back to null.
            assertEquals(2, activity.prefs.getInt("audio_effect", 0));
            assertTrue(activity.playbackControls.effects.equalizer.getEnabled());
            tool(activity, "more");
            click(Loopback.dialogRoot(), "音效");
            click(Loopback.dialogRoot(), "原声");
            assertEquals(0, activity.prefs.getInt("audio_effect", -1));
            assertEquals(null, activity.playbackControls.effects.equalizer);
        }
    }
}
