/*
 * Drives the live-TV flow: it lists live sources, loads a chosen source's catalog into group and
 * channel pages, and turns a picked stream into a synthetic site, video and episode that the
 * playback code plays. The loaded catalog is kept in activity.liveSession, which later channel
 * stepping, channel and line pickers and number entry read to retune. Remote keys type a pending
 * channel number, committed on confirm or on a delayed callback, or step to neighbouring channels.
 * On TV devices the source list is handed to TvLiveScreen instead.
 */
package com.galnelix.marcomovie;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveController {
    private LiveController() {
    }

    /**
     * Builds the source list from the config's raw text and origin, falling back to
     * activity.configOrigin when the config origin is null or empty, plus the user's saved live
     * URL and name from prefs. A missing config or prefs becomes an empty string, and a null
     * activity gives an empty list.
     */
    static List<LiveCatalog.Source> sourcesFor(MainActivity activity) {
        if (activity == null) return Collections.emptyList();
        return LiveCatalog.sourcesFor(
            activity.config != null ? activity.config.raw : "",
            activity.config != null
                && activity.config.origin != null
                && !activity.config.origin.isEmpty()
                ? activity.config.origin
                : activity.configOrigin,
            activity.prefs != null ? activity.prefs.getString("live_url", "") : "",
            activity.prefs != null ? activity.prefs.getString("live_name", "自定义直播源") : "");
    }

    /**
     * TV devices get TvLiveScreen and nothing else is rendered here; other devices get an import
     * button followed by a grid of source buttons.
     */
    static void liveSources(MainActivity activity) {
        if (activity.isTvDevice()) {
            new TvLiveScreen(activity).show();
            return;
        }
        activity.renderPage("直播", "LIVE TV");
        LinearLayout row = activity.row();
        activity.addButton(row, activity.button("＋ 导入直播源 (M3U / TXT / JSON)", "live-import",
            () -> SourceController.showLiveImportDialog(activity)));
        activity.body.addView(row);
        activity.gap(activity.body, 10);
        try {
            List<LiveCatalog.Source> sources = sourcesFor(activity);
            if (sources.isEmpty()) {
                activity.paragraph("当前没有直播频道列表。可点击上方「＋ 导入直播源」导入 M3U、TXT 或 JSON 直播源。");
                return;
            }
            LinearLayout current = null;
            for (int i = 0; i < sources.size(); i++) {
                // A new row starts at every third source, so 7 sources fill rows of 3, 3 and 1.
                if (i % 3 == 0) {
                    current = activity.row();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.bottomMargin = activity.dp(10);
                    activity.body.addView(current, params);
                }
                LiveCatalog.Source source = sources.get(i);
                Button button = activity.button(source.name, "live-source:" + source.name,
                    () -> activity.open(new MainActivity.Screen(() -> liveGroups(activity, source)), true));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                // Every column but the third gets a right margin, so a short last row keeps the
                // gap after its final button.
                if (i % 3 != 2) params.rightMargin = activity.dp(10);
                current.addView(button, params);
            }
        } catch (Exception exception) {
            AppLog.w("LiveController", "parse live sources failed", exception);
            activity.paragraph("无法读取直播配置。");
        }
    }

    /**
     * Loads the catalog through activity.load, with loadCatalog as the work and the lambda as the
     * result handler that renders the group grid.
     */
    static void liveGroups(MainActivity activity, LiveCatalog.Source source) {
        activity.renderPage(source.name, "LIVE CHANNELS");
        activity.load("读取频道分组…", () -> loadCatalog(activity, source), catalog -> {
            // The session is replaced on every group-list load and holds channels from all groups,
            // so later stepping crosses group boundaries.
            activity.liveSession = new LiveSession(source, catalog);
            activity.paragraph(catalog.channelCount() + " 个频道 · 选择分组");
            LinearLayout current = null;
            for (int i = 0; i < catalog.groups.size(); i++) {
                // Groups are laid out four per row, with the same row and margin rules as the
                // source grid.
                if (i % 4 == 0) {
                    current = activity.row();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.bottomMargin = activity.dp(10);
                    activity.body.addView(current, params);
                }
                LiveCatalog.Group group = catalog.groups.get(i);
                Button button = activity.button(group.name + "  ·  " + group.channels.size(),
                    "group:" + group.name,
                    () -> activity.open(new MainActivity.Screen(
                        () -> liveChannels(activity, source, group, 0)), true));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (i % 4 != 3) params.rightMargin = activity.dp(10);
                current.addView(button, params);
            }
        });
    }

    /**
     * Works on a copy so the URL rewrite below leaves the caller's source unchanged. Plugin and
     * local-proxy sources need the experimental_csp preference (default true) and a running proxy;
     * plugin content is fetched through the engine's liveContent for the given site and id.
     */
    static LiveCatalog.Catalog loadCatalog(MainActivity activity, LiveCatalog.Source source)
        throws Exception {
        LiveCatalog.Source working = source.copy();
        if (working.plugin != null || working.isLocalProxy()) {
            if (!activity.prefs.getBoolean("experimental_csp", true)) {
                throw new IOException("请先启用来源扩展");
            }
            activity.ensureProxy(activity.config);
            // Only non-plugin URLs are rewritten through LocalProxy; plugin sources keep their URL
            // as is.
            if (working.plugin == null) working.url = LocalProxy.rewrite(working.url);
        }
        return LiveCatalog.load(working, (site, id) -> activity.engine(site).liveContent(id));
    }

    /**
     * Pages are zero-based with 40 channels each; for 95 channels, page 2 covers indices 80 to 94,
     * end is clamped to 95 and no next button appears.
     */
    static void liveChannels(MainActivity activity, LiveCatalog.Source source,
        LiveCatalog.Group group, int page) {
        activity.renderPage(group.name, "LIVE CHANNELS");
        int pageSize = 40;
        int start = page * pageSize;
        int end = Math.min(group.channels.size(), start + pageSize);
        LinearLayout current = null;
        for (int i = start; i < end; i++) {
            // Row breaks are counted from the page start so every page begins with a fresh row of
            // four.
            if ((i - start) % 4 == 0) {
                current = activity.row();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = activity.dp(10);
                activity.body.addView(current, params);
            }
            LiveCatalog.Channel channel = group.channels.get(i);
            Button button = activity.button(channel.streams.size() > 1
                    ? channel.name + "  ·  " + channel.streams.size() + "源" : channel.name,
                    "channel:" + i,
                () -> {
                    // A single-stream channel plays at once; otherwise a dialog lists one numbered
                    // line per stream and plays the one picked.
                    if (channel.streams.size() == 1) {
                        playLive(activity, source, channel, channel.streams.get(0));
                        return;
                    }
                    String[] labels = new String[channel.streams.size()];
                    for (int line = 0; line < labels.length; line++) {
                        labels[line] = "线路 " + (line + 1);
                    }
                    new AppDialog.Builder(activity)
                        .setTitle(channel.name)
                        .setItems(labels,
                            (dialog, which) -> playLive(activity, source, channel,
                                channel.streams.get(which)))
                        .show();
                });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if ((i - start) % 4 != 3) params.rightMargin = activity.dp(10);
            current.addView(button, params);
        }
        LinearLayout pager = activity.row();
        // The previous button appears only after the first page, and the next button only while
        // channels remain beyond end.
        if (page > 0) {
            activity.addButton(pager, activity.button("上一页", "previous",
                () -> activity.open(new MainActivity.Screen(
                    () -> liveChannels(activity, source, group, page - 1)), true)));
        }
        if (end < group.channels.size()) {
            activity.addButton(pager, activity.button("下一页", "next",
                () -> activity.open(new MainActivity.Screen(
                    () -> liveChannels(activity, source, group, page + 1)), true)));
        }
        activity.body.addView(pager);
    }

    private static boolean isPlayableLiveUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        String trimmed = url.trim();
        if (trimmed.regionMatches(true, 0, "webview://", 0, 10)) return true;
        return Cms.isMedia(LocalProxy.rewrite(trimmed));
    }

    /**
     * Direct means the proxy-rewritten URL starts with one of the network schemes listed below,
     * compared case-insensitively; a null rewrite result counts as not direct.
     */
    private static boolean isDirectExoLiveUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        String rewritten = LocalProxy.rewrite(url.trim());
        if (rewritten == null) return false;
        String lower = rewritten.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://")
            || lower.startsWith("rtsp://") || lower.startsWith("rtsps://")
            || lower.startsWith("udp://") || lower.startsWith("rtp://");
    }

    private static int resolveLivePlayerType(LiveCatalog.Source source,
        LiveCatalog.Channel channel, LiveCatalog.Stream stream) {
        // Stream options win over channel options, which win over source options.
        String[] candidates = {
            stream != null ? stream.options.get("playerType") : null,
            channel != null ? channel.options.get("playerType") : null,
            source != null ? source.options.get("playerType") : null};
        // The first candidate that parses as an integer wins, so a stream value "x" with a channel
        // value "2" gives 2; with no usable value the result is 0.
        for (String text : candidates) {
            if (text == null || text.trim().isEmpty()) continue;
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /**
     * Refuses to play when the search context no longer matches the config, private mode and
     * engine epoch, or when the preferred stream is not in the channel. It then rebuilds the
     * session around the channel before playing.
     */
    static void playFromCatalog(MainActivity activity, LiveCatalog.Source source,
        LiveCatalog.Catalog catalog, LiveCatalog.Channel channel,
        LiveCatalog.Stream preferred, TvSearchContext search) {
        if (!search.matches(activity.config, activity.privateMode, activity.engineEpoch)) {
            activity.notice("来源已更改，请重新打开直播。");
            return;
        }
        if (preferred == null || !channel.streams.contains(preferred)) {
            activity.notice("所选线路不在当前频道中。");
            return;
        }
        try {
            activity.liveSession = LiveSession.forChannel(source, catalog, channel);
        } catch (IllegalArgumentException ignored) {
            activity.notice("频道列表已失效，请返回后重试。");
            return;
        }
        playLive(activity, source, channel, preferred);
    }

    /**
     * Picks a stream, wraps it as a type-1 site with key "live" plus a video and episode, and
     * opens it in the player or web-page resolver.
     */
    static void playLive(MainActivity activity, LiveCatalog.Source source,
        LiveCatalog.Channel channel, LiveCatalog.Stream preferred) {
        LiveCatalog.Stream stream = preferred;
        // The index is synced only when the session holds this same source object; indexOf gives
        // -1 when the channel is not in the session.
        if (activity.liveSession != null && activity.liveSession.source == source) {
            activity.liveSession.index = activity.liveSession.channels.indexOf(channel);
        }
        if (activity.config != null) {
            try {
                // Proxy start failures are ignored so playback is still attempted.
                activity.ensureProxy(activity.config);
            } catch (Exception ignored) {
            }
        }
        if (channel != null && !channel.streams.isEmpty()
            && (stream == null || !isDirectExoLiveUrl(stream.url))) {
            for (LiveCatalog.Stream candidate : channel.streams) {
                if (isDirectExoLiveUrl(candidate.url)) {
                    stream = candidate;
                    break;
                }
            }
            if (stream == null || !isPlayableLiveUrl(stream.url)) {
                for (LiveCatalog.Stream candidate : channel.streams) {
                    if (isPlayableLiveUrl(candidate.url)) {
                        stream = candidate;
                        break;
                    }
                }
            }
            if (stream == null) stream = channel.streams.get(0);
        }
        // Clears the previous line, episode and resume position so the live episode does not
        // inherit them.
        activity.activeLine = null;
        activity.activeEpisode = null;
        activity.resumeAt = 0;
        String playUrl = LocalProxy.rewrite(stream.url);
        Cms.Site site = new Cms.Site();
        // The "live" key is what isLive checks to recognise live playback.
        site.key = "live";
        site.name = source.name;
        site.api = playUrl;
        site.type = 1;
        site.playUrl = "";
        site.headers.putAll(stream.headers);
        Cms.Video video = new Cms.Video();
        video.title = channel.name;
        Cms.Episode episode = new Cms.Episode();
        episode.name = stream.label == null || stream.label.trim().isEmpty()
            ? "直播" : stream.label.trim();
        episode.url = playUrl;
        episode.headers.putAll(stream.headers);

        try {
            // live is always flagged; playerType is added only when the resolved value is
            // positive.
            episode.media.put("live", true);
            int pt = resolveLivePlayerType(source, channel, stream);
            if (pt > 0) episode.media.put("playerType", pt);

            // The quality list holds only direct, non-webview streams, and qualityIdx is the
            // chosen stream's position in that filtered list, not in the channel. For streams
            // webview, http A and http B with B chosen, the list is A and B with index 1.
            // Unlabeled entries are named by their channel position.
            if (channel != null && channel.streams.size() > 1) {
                JSONArray qualities = new JSONArray();
                int qualityIdx = 0;
                for (int i = 0; i < channel.streams.size(); i++) {
                    LiveCatalog.Stream s = channel.streams.get(i);
                    if (!isDirectExoLiveUrl(s.url)) continue;
                    if (s.url != null && s.url.regionMatches(true, 0, "webview://", 0, 10)) continue;
                    if (s == stream) qualityIdx = qualities.length();
                    JSONObject q = new JSONObject();
                    q.put("name", s.label != null && !s.label.trim().isEmpty()
                        ? s.label.trim() : "\u7ebf\u8def " + (i + 1));
                    q.put("url", LocalProxy.rewrite(s.url));
                    if (!s.headers.isEmpty())
                        q.put("headers", new JSONObject(s.headers));
                    qualities.put(q);
                }
                // Qualities are attached only when at least two usable streams remain.
                if (qualities.length() > 1) {
                    episode.media.put("qualities", qualities);
                    episode.media.put("_qualityIdx", qualityIdx);
                }
            }
        } catch (Exception ignored) {}

        if (playUrl != null && playUrl.regionMatches(true, 0, "webview://", 0, 10)) {
            episode.url = playUrl.substring(10).trim();
            site.api = episode.url;
            if (activity.playbackLoading == null) PlaybackController.showPlaybackLoading(activity);
            PlaybackController.resolveWebPage(activity, site, video, episode, "");
            return;
        }
        // When a player screen is already showing, non-media URLs go through openPlayer, while
        // media URLs replace the current screen in place and render playerPage directly rather
        // than through activity.open.
        if (activity.current != null && activity.current.player) {
            if (!Cms.isMedia(episode.url)) {
                PlaybackController.openPlayer(activity, site, video, episode);
                return;
            }
            MainActivity.Screen screen = new MainActivity.Screen(
                () -> PlaybackController.playerPage(activity, site, video, episode));
            screen.player = true;
            activity.current = screen;
            screen.render.run();
        } else {
            activity.openPlayer(site, video, episode);
        }
    }

    /**
     * Live playback is recognised only by the controls' site key being "live".
     */
    static boolean isLive(MainActivity activity) {
        return activity.playbackControls != null
            && "live".equals(activity.playbackControls.site.key);
    }

    /**
     * Returns false when there is no session or it has no channels; otherwise it tunes the wrapped
     * neighbour on its first stream.
     */
    static boolean liveStep(MainActivity activity, int delta) {
        if (activity.liveSession == null || activity.liveSession.channels.isEmpty()) {
            return false;
        }
        tuneLive(activity, activity.liveSession.step(delta), 0);
        return true;
    }

    /**
     * Out-of-range indexes are ignored, and the stream index is clamped to the channel's last
     * stream; every session channel has at least one stream.
     */
    static void tuneLive(MainActivity activity, int index, int stream) {
        if (activity.liveSession == null || index < 0
            || index >= activity.liveSession.channels.size()) return;
        LiveCatalog.Channel channel = activity.liveSession.channels.get(index);
        playLive(activity, activity.liveSession.source, channel,
            channel.streams.get(Math.min(stream, channel.streams.size() - 1)));
    }

    /**
     * Labels are 1-based channel numbers, and the current channel is preselected.
     */
    static void chooseLiveChannel(MainActivity activity) {
        if (activity.liveSession == null) return;
        String[] labels = new String[activity.liveSession.channels.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = (index + 1) + " · "
                + activity.liveSession.channels.get(index).name;
        }
        int current = activity.liveSession.index;
        activity.playbackControls.choose("选择频道", labels, current,
            index -> tuneLive(activity, index, 0));
    }

    /**
     * Needs a current channel; the picker opens with no preselection and tunes the chosen line on
     * the same channel.
     */
    static void chooseLiveStream(MainActivity activity) {
        if (activity.liveSession == null || activity.liveSession.index < 0) return;
        LiveCatalog.Channel channel = activity.liveSession.channels.get(activity.liveSession.index);
        String[] labels = new String[channel.streams.size()];
        for (int stream = 0; stream < labels.length; stream++) {
            String label = channel.streams.get(stream).label;
            labels[stream] = "线路 " + (stream + 1)
                + (label == null || label.trim().isEmpty() ? "" : " · " + label.trim());
        }
        activity.playbackControls.choose("直播线路", labels, -1,
            stream -> tuneLive(activity, activity.liveSession.index, stream));
    }

    /**
     * Cancels the pending auto-commit, empties the typed digits and removes the number overlay.
     */
    static void clearLiveNumber(MainActivity activity) {
        activity.ui.removeCallbacks(activity.tuneLiveNumber);
        if (activity.liveSession != null) activity.liveSession.clear();
        if (activity.root != null) {
            View overlay = activity.root.findViewWithTag("live-number");
            if (overlay != null) activity.root.removeView(overlay);
        }
    }

    static void commitLiveNumber(MainActivity activity) {
        if (!isLive(activity) || activity.liveSession == null) {
            clearLiveNumber(activity);
            return;
        }
        // The number is read before clearLiveNumber because clearing empties the digits it parses.
        int index = activity.liveSession.selectedNumber();
        clearLiveNumber(activity);
        if (index >= 0) tuneLive(activity, index, 0);
        else activity.toast("没有这个频道号");
    }

    /**
     * Returns true when the key is consumed; it steps aside while not live, in mini mode, with no
     * session or while a playback dialog is open.
     */
    static boolean liveKey(MainActivity activity, KeyEvent event) {
        if (!isLive(activity) || activity.miniMode || activity.liveSession == null
            || activity.playbackControls.dialogOpen) return false;
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // Maps top-row and numpad digit keys to 0 to 9, and every other key to -1.
        int digit = code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9
            ? code - KeyEvent.KEYCODE_0
            : code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9
                ? code - KeyEvent.KEYCODE_NUMPAD_0 : -1;
        if (digit >= 0) {
            // Only the first key-down acts, but both down and up events of a digit are consumed.
            if (down && event.getRepeatCount() == 0) {
                activity.liveSession.digit(digit);
                TextView overlay = activity.root.findViewWithTag("live-number");
                if (overlay == null) {
                    overlay = activity.text("", 30, 0xFFF5F5F7);
                    overlay.setTag("live-number");
                    overlay.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(10));
                    overlay.setBackground(activity.bg(0xEE25252B, 18));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2,
                        Gravity.RIGHT | Gravity.TOP);
                    params.setMargins(0, activity.dp(30), activity.dp(40), 0);
                    activity.root.addView(overlay, params);
                }
                overlay.setText(activity.liveSession.digits);
                // Each new digit restarts the 1200 ms wait before tuneLiveNumber runs.
                activity.ui.removeCallbacks(activity.tuneLiveNumber);
                activity.ui.postDelayed(activity.tuneLiveNumber, 1200);
            }
            return true;
        }
        // Confirm and back are intercepted only while a number is pending: back cancels it and
        // confirm commits it.
        if (!activity.liveSession.digits.isEmpty()
            && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_BACK)) {
            if (down && event.getRepeatCount() == 0) {
                if (code == KeyEvent.KEYCODE_BACK) clearLiveNumber(activity);
                else commitLiveNumber(activity);
            }
            return true;
        }
        // Channel keys always step; D-pad up and down step only while the playback controls are
        // hidden.
        boolean up = code == KeyEvent.KEYCODE_CHANNEL_UP
            || !activity.controlsVisible && code == KeyEvent.KEYCODE_DPAD_UP;
        boolean downward = code == KeyEvent.KEYCODE_CHANNEL_DOWN
            || !activity.controlsVisible && code == KeyEvent.KEYCODE_DPAD_DOWN;
        if (!up && !downward) return false;
        if (down && event.getRepeatCount() == 0) {
            clearLiveNumber(activity);
            // Channel up and D-pad down move forward; channel down and D-pad up move back.
            liveStep(activity, code == KeyEvent.KEYCODE_CHANNEL_UP ? 1
                : code != KeyEvent.KEYCODE_CHANNEL_DOWN && !up ? 1 : -1);
        }
        // Both down and up events of a stepping key are consumed, though only the first down
        // tunes.
        return true;
    }
}
