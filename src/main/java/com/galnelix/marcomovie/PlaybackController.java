/*
 * Runs the whole playback flow for MainActivity as static helpers that read and write the
 * activity's fields. It turns a chosen episode into a playable stream, by a plugin engine, a
 * parser service, an embedded-page scan or a hidden web page. It then builds the player page,
 * creates the player off the UI thread and attaches it. It also keeps the watch bookmark, the
 * controls, the lock and the D-pad seek in step. A typical call path is changeEpisode or
 * resolvePlayer, then openPlayer, playerPage, startPlayerInit, attachPlayer and clock. Player
 * errors re-enter playerPage or resolvePlayer with fallback flags set. Background results are
 * dropped unless two counters captured at the start still match: generation, which each player
 * page bumps, and playbackResolveSerial, which each clearPlaybackLoading bumps.
 */
package com.galnelix.marcomovie;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnelix.emby.EmbyAccounts;
import com.galnelix.emby.EmbyLibrary;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no state of its own, and the private constructor stops it being instantiated. The
 * activity-taking methods are called on the UI thread. The background work they start in lambdas
 * hands its results back through activity.ui.post.
 */
final class PlaybackController {
    /**
     * Smallest gap between two unforced bookmark writes in savePlaybackHistory. clock calls that
     * method every second, so without a force only about one write in fifteen ticks reaches the
     * history queue.
     */
    private static final long DISK_SAVE_INTERVAL_MS = 15000L;
    /**
     * The same executor instance that WatchHistory uses, exposed under this class's name, so
     * storage tasks submitted through either name run on one executor.
     */
    static final ExecutorService STORAGE_EXECUTOR = WatchHistory.STORAGE_EXECUTOR;
    // Background threads for resolving play urls and for building players.
    private static final ExecutorService PLAYER_RESOLVE = Executors.newCachedThreadPool(r -> {
        // Threads for PLAYER_RESOLVE, a cached pool: each submitted resolve takes an idle thread
        // or a new one, so several slow network resolves can overlap. The threads are daemons, so
        // they do not keep the process alive.
        Thread t = new Thread(r, "player-resolve");
        t.setDaemon(true);
        return t;
    });
    /**
     * One daemon thread, so player construction and setDataSource calls run one at a time in
     * submission order. Results that belong to an older page are discarded later by attachPlayer's
     * generation check, not here.
     */
    private static final ExecutorService PLAYER_INIT = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "player-init");
        t.setDaemon(true);
        return t;
    });

    private PlaybackController() {
    }

    /**
     * Callers pass the returned entry, not playingBookmark itself, to WatchHistory.enqueueUpsert,
     * so the queued write holds its own object while the live bookmark keeps changing.
     */
    static WatchHistory.Entry cloneBookmark(WatchHistory.Entry entry) {
        return WatchHistory.cloneEntry(entry);
    }

    /**
     * Refreshes playingBookmark from the running player, without writing to storage. It does
     * nothing unless a player exists, is prepared and has a bookmark. Any exception from the
     * player getters is swallowed, so a half-released player just leaves the previous values in
     * place.
     */
    static void updateInMemoryBookmark(MainActivity activity) {
        if (activity.player == null || !activity.prepared || activity.playingBookmark == null) return;
        try {
            int position = activity.player.getCurrentPosition();
            // The controls may map the raw player position to the position they display, and the
            // bookmark stores that displayed value.
            if (activity.playbackControls != null) position = activity.playbackControls.displayPosition(position);
            // A resume seek is still pending while the player reports under two seconds, so the
            // target position is stored instead of the early raw value. For example, with
            // pendingResumeMs 600000 and a reported 800, the bookmark keeps 600000.
            if (activity.playbackControls != null && activity.playbackControls.pendingResumeMs > 0
                    && position < 2000) {
                position = activity.playbackControls.pendingResumeMs;
            }
            // Keeps a real saved position from being replaced by a near-zero reading at startup.
            // For example, a bookmark at 45000 with the player at 300 stays at 45000, while a
            // bookmark at 500 would be overwritten.
            if (position < 1000 && activity.playingBookmark.position >= 1000) {
                position = activity.playingBookmark.position;
            }
            activity.playingBookmark.position = Math.max(0, position);
            int duration = activity.player.getDuration();
            // A duration of zero or less (unknown, or a live stream) leaves the last known
            // duration in place.
            if (duration > 0) activity.playingBookmark.duration = duration;
            activity.playingBookmark.updated = System.currentTimeMillis();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rounds down to whole seconds and clamps negatives to zero, switching to an hours form at one
     * hour. For example, 65000 gives "01:05", 3725000 gives "1:02:05", and -500 gives "00:00".
     */
    static String formatTime(int ms) {
        int seconds = Math.max(0, ms / 1000);
        if (seconds >= 3600) return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Closes the running magnet stream and nulls the field, so the next magnet playback starts a
     * new one. It does nothing when no magnet stream is running.
     */
    static void stopMagnet(MainActivity activity) {
        if (activity.magnetStream != null) {
            activity.magnetStream.close();
            activity.magnetStream = null;
        }
    }

    /**
     * Stops the hidden web resolver and nulls the field. Callbacks that arrive after the stop are
     * dropped by the ticket checks in resolveWebPage.
     */
    static void stopWeb(MainActivity activity) {
        if (activity.webResolver != null) {
            activity.webResolver.stop();
            activity.webResolver = null;
        }
    }

    /**
     * Loads a page in a WebResolver and waits for it to report a media url. The page is the parser
     * prefix followed by the episode url. Both listener callbacks run only if generation and
     * playbackResolveSerial still equal the values captured when the resolver started. Any newer
     * page or any clearPlaybackLoading therefore silences an old resolver.
     */
    static void resolveWebPage(MainActivity activity, Cms.Site site, Cms.Video video,
            Cms.Episode episode, String parser) {
        // A null parser means the episode url is loaded as it is. Otherwise the two are joined, so
        // a parser prefix that ends in a query key gets the episode url appended as that key's
        // value.
        String page = (parser == null ? "" : parser) + episode.url;
        if (!Cms.isHttp(page)) {
            activity.changingMiniEpisode = false;
            clearPlaybackLoading(activity);
            failInPlaceSwitch(activity, "解析页面地址不受支持。");
            return;
        }
        // Both counters are captured before the resolver starts. A callback that fires after the
        // user switched episodes, or after the overlay was cleared, is ignored.
        final int ticket = activity.generation;
        final int resolveTicket = activity.playbackResolveSerial;
        try {
            activity.webResolver = new WebResolver(activity, page, episode.headers, new WebResolver.Listener() {
                @Override
                public void media(String url, Map<String, String> headers) {
                    // Matches the checks in the other async paths, so a stale media url never
                    // opens a player over a newer page.
                    if (ticket != activity.generation || resolveTicket != activity.playbackResolveSerial) return;
                    // The resolver has delivered its result, so the field is nulled before
                    // clearPlaybackLoading removes the overlay that holds its view.
                    activity.webResolver = null;
                    clearPlaybackLoading(activity);
                    Cms.Episode resolved = new Cms.Episode();
                    resolved.name = episode.name;
                    resolved.url = url;
                    resolved.headers.putAll(headers);
                    resolved.media = episode.media;
                    // The resolved episode copies the name and media options but replaces the url
                    // and adds the sniffed headers. openPlayer then applies its own proxy and
                    // protocol handling to the new url.
                    openPlayer(activity, site, video, resolved);
                }

                @Override
                public void failed(String message) {
                    // On failure the resolver is stopped and the overlay removed before the
                    // message shows, so the loading screen does not stay up behind the error.
                    if (ticket != activity.generation || resolveTicket != activity.playbackResolveSerial) return;
                    activity.changingMiniEpisode = false;
                    clearPlaybackLoading(activity);
                    stopWeb(activity);
                    failInPlaceSwitch(activity, message);
                }
            });
            // The web view is added at one pixel by one pixel inside the loading overlay, so it is
            // attached to the window but not seen. Removing the overlay in clearPlaybackLoading
            // takes the view with it.
            activity.playbackLoading.addView(activity.webResolver.view(), new FrameLayout.LayoutParams(1, 1));
        } catch (Exception e) {
            // Reached when the WebResolver or its view cannot be created. The partly built
            // resolver is stopped and the user sees a device-level message.
            AppLog.w("PlaybackController", "WebResolver init failed", e);
            stopWeb(activity);
            activity.changingMiniEpisode = false;
            clearPlaybackLoading(activity);
            failInPlaceSwitch(activity, "这台设备无法打开网页播放组件。");
        }
    }

    /**
     * Reports a resolve or init failure without leaving the current screen. On a player page, the
     * message goes into playStatus and the controls are shown. A toast is shown in every case.
     */
    static void failInPlaceSwitch(MainActivity activity, String message) {
        if (activity.playerChrome != null) activity.playerChrome.setLoading(false);
        if (activity.current != null && activity.current.player) {
            if (activity.playStatus != null) activity.playStatus.setText(message);
            showControls(activity, true);
        }
        activity.toast(message);
    }

    /**
     * Finds the saved history entry for this episode of this video. It returns null for live
     * sites, for missing keys and when nothing matches. An entry matches on the same episode name,
     * or on the same line name and the same position in that line.
     */
    static WatchHistory.Entry lookupSavedBookmark(MainActivity activity, Cms.Site site, Cms.Video video,
            Cms.Line line, Cms.Episode episode) {
        if (activity == null || site == null || site.key == null || "live".equals(site.key)
                || video == null || video.id == null || episode == null) return null;
        // indexOf gives -1 when the episode is not in the line, and -1 never equals a stored
        // index, so only a name match can succeed then.
        int episodeIndex = line != null ? line.episodes.indexOf(episode) : -1;
        // The break after the first entry with this site and video id means only that entry is
        // checked. An older entry for the same video but another episode is never returned.
        for (WatchHistory.Entry entry : activity.watchHistory()) {
            if (!site.key.equals(entry.site) || !video.id.equals(entry.id)) continue;
            boolean episodeMatch = episode.name != null && episode.name.equals(entry.episode);
            boolean indexMatch = line != null && line.name != null && line.name.equals(entry.line)
                    && episodeIndex >= 0 && episodeIndex == entry.index;
            if (episodeMatch || indexMatch) return entry;
            break;
        }
        return null;
    }

    /**
     * Returns the first configured site whose api contains "push" in any letter case and that the
     * activity reports as available, or null.
     */
    private static Cms.Site findPushSite(MainActivity activity) {
        if (activity == null || activity.config == null) return null;
        for (Cms.Site candidate : activity.config.sites) {
            if (candidate.api != null && candidate.api.toLowerCase(Locale.ROOT).contains("push")
                    && activity.available(candidate)) return candidate;
        }
        return null;
    }

    /**
     * Guesses whether a line serves a netdisk source by checking the lowercased site name, line
     * name and url against a fixed keyword list. Matching is by substring, so a url that merely
     * contains a short keyword such as "123" or "pan" also counts. Callers use it to skip such
     * lines during automatic failover and to choose a login hint in the error text.
     */
    private static boolean looksLikeNetdiskLine(Cms.Site site, Cms.Line line, String url) {
        String text = (site != null && site.name != null ? site.name : "") + " "
                + (line != null && line.name != null ? line.name : "") + " " + (url == null ? "" : url);
        text = text.toLowerCase(Locale.ROOT);
        return text.contains("原画") || text.contains("原畫") || text.contains("网盘") || text.contains("百度")
                || text.contains("摆渡") || text.contains("夸克") || text.contains("夸父")
                || text.contains("阿里") || text.contains("天翼") || text.contains("移动")
                || text.contains("115") || text.contains("123") || text.contains("uc")
                || text.contains("pan") || text.contains("quark") || text.contains("baidu");
    }
    /**
     * Finds the counterpart of the current episode in another line. It looks first for the same
     * name ignoring case, then for the same position, then falls back to the target's first
     * episode. For example, episode 5 of the current line maps to the first episode of a
     * three-episode target. It returns null only for a null or empty target.
     */
    private static Cms.Episode findMatchingEpisode(Cms.Line target, Cms.Line currentLine, Cms.Episode currentEpisode) {
        if (target == null || target.episodes.isEmpty()) return null;
        if (currentEpisode != null && currentEpisode.name != null) {
            for (Cms.Episode e : target.episodes) {
                if (currentEpisode.name.equalsIgnoreCase(e.name)) return e;
            }
        }
        int index = 0;
        if (currentLine != null && currentEpisode != null) {
            index = currentLine.episodes.indexOf(currentEpisode);
        }
        if (index >= 0 && index < target.episodes.size()) return target.episodes.get(index);
        return target.episodes.get(0);
    }
    /**
     * Starts playback of an episode, choosing between two routes. Sites that report supported()
     * are played directly or sent through a parser. Other sites ask their engine for a player
     * response on PLAYER_RESOLVE and may fail over across lines. The active line and episode, and
     * a resume point taken from history, are set before either route starts.
     */
    static void resolvePlayer(MainActivity activity, Cms.Site site, Cms.Video video,
            Cms.Line line, Cms.Episode episode) {
        // From the mini player this drops back to the detail page first. changingMiniEpisode
        // survives releasePlayer, so attachPlayer's prepared listener can shrink the new player
        // back into mini mode.
        if (activity.miniMode) {
            activity.changingMiniEpisode = true;
            showEpisodeDetails(activity, site, video);
        }
        activity.activeLine = line;
        activity.activeEpisode = episode;
        // resumeAt of zero means no explicit choice was made, so the saved bookmark is used.
        // Positive or negative values from changeEpisode or togglePlayback are left alone.
        if (activity.resumeAt == 0) {
            WatchHistory.Entry saved = lookupSavedBookmark(activity, site, video, line, episode);
            if (saved != null) activity.resumeAt = saved.resume();
        }
        // Engine route. The engine's player call returns JSON that MediaOptions turns into an
        // episode. Its outcome is checked back on the UI thread against both tickets.
        if (!site.supported()) {
            // A resolve is already showing its overlay, so this request is dropped. The active
            // line, episode and resumeAt set above stay changed.
            if (activity.playbackLoading != null) return;
            showPlaybackLoading(activity);
            PluginDialogStyler.watch(activity);
            // The tickets are read after showPlaybackLoading. That call does not change the
            // serial, so the overlay and this request share it.
            final int ticket = activity.playbackResolveSerial;
            final int generation = activity.generation;
            // Submitted through RequestScope and added to pageRequests at the end, so the page's
            // request list also holds this future.
            Future<?> future = RequestScope.submit(PLAYER_RESOLVE, () -> {
                try {
                    String flag = line != null ? line.name : "";
                    String id = episode.url != null ? episode.url : "";
                    Cms.Site pushSiteRef = null;
                    if (id.regionMatches(true, 0, "push://", 0, 7) && (pushSiteRef = findPushSite(activity)) != null) {
                        String rawId = id.substring(7);
                        Cms.Listing pushDetail = Cms.listing(activity.engine(pushSiteRef).detail(rawId));
                        if (!pushDetail.videos.isEmpty()
                                && !pushDetail.videos.get(0).lines.isEmpty()
                                && !pushDetail.videos.get(0).lines.get(0).episodes.isEmpty()) {
                            Cms.Line firstLine = pushDetail.videos.get(0).lines.get(0);
                            flag = firstLine.name;
                            id = firstLine.episodes.get(0).url;
                        }
                    }
                    // playable, playerJson and parseException record the best result so far. A
                    // later success on another line overwrites them and clears the exception.
                    Cms.Episode playable = null;
                    Exception parseException = null;
                    JSONObject playerJson = null;
                    try {
                        // The engine call uses the push site when one resolved the id. The
                        // original site is used otherwise.
                        String body = activity.engine(pushSiteRef != null ? pushSiteRef : site).player(flag, id);
                        playerJson = new JSONObject(body);
                        playable = MediaOptions.episode(pushSiteRef != null ? pushSiteRef : site, episode, playerJson);
                        // If the player response is itself a push url, one more detail and player
                        // round trip follows on the push site. Only one level is followed, so a
                        // further push url is left as it is.
                        if (playable.url.regionMatches(true, 0, "push://", 0, 7)) {
                            Cms.Site deepPush = findPushSite(activity);
                            if (deepPush != null) {
                                String deepId = playable.url.substring(7);
                                Cms.Listing deepDetail = Cms.listing(activity.engine(deepPush).detail(deepId));
                                if (!deepDetail.videos.isEmpty() && !deepDetail.videos.get(0).lines.isEmpty()
                                        && !deepDetail.videos.get(0).lines.get(0).episodes.isEmpty()) {
                                    Cms.Line dl = deepDetail.videos.get(0).lines.get(0);
                                    String dlName = dl.name;
                                    String dlUrl = dl.episodes.get(0).url;
                                    String dBody = activity.engine(deepPush).player(dlName, dlUrl);
                                    JSONObject deepJson = new JSONObject(dBody);
                                    playable = MediaOptions.episode(deepPush, episode, deepJson);
                                    playerJson = deepJson;
                                }
                            }
                        }
                    } catch (Exception engineError) {
                        parseException = engineError;
                    }
                    // 空 url / 解析失败时再按线路轮询
                    boolean resolved = playable != null && playable.url != null && !playable.url.trim().isEmpty()
                            && (Cms.isMedia(playable.url.trim()) || playable.url.trim().startsWith("magnet:?")
                                    || (playerJson != null && (playerJson.optInt("parse", 0) != 0 || playerJson.optInt("jx", 0) != 0)));
                    // The check above treats a result as resolved when its trimmed url is
                    // non-empty and is media, a magnet link, or comes with a JSON parse or jx
                    // flag. actualLine and actualEpisode track which line finally supplied the
                    // result.
                    Cms.Line actualLine = line;
                    Cms.Episode actualEpisode = episode;
                    // Failover only runs when the current line gave nothing usable, the video has
                    // another line and the current line does not look like a netdisk line. Those
                    // often fail only because the user is not logged in.
                    if (!resolved && video != null && video.lines != null && video.lines.size() > 1
                            && !looksLikeNetdiskLine(site, line, id)) {
                        for (Cms.Line alt : video.lines) {
                            // Lines are tried in list order, skipping the current and empty ones.
                            // The first line whose response passes the same test as resolved ends
                            // the loop.
                            if (alt == null || alt == line || alt.episodes.isEmpty()) continue;
                            Cms.Episode altEp = findMatchingEpisode(alt, line, episode);
                            if (altEp == null || altEp.url == null) continue;
                            if (looksLikeNetdiskLine(site, alt, altEp.url)) continue;
                            try {
                                // Alternative lines are always asked through the original site's
                                // engine, even if the first attempt went through a push site.
                                String altBody = activity.engine(site).player(alt.name, altEp.url);
                                JSONObject altJson = new JSONObject(altBody);
                                Cms.Episode altResolved = MediaOptions.episode(site, altEp, altJson);
                                String altUrl = altResolved.url == null ? "" : altResolved.url.trim();
                                if (!altUrl.isEmpty() && (Cms.isMedia(altUrl)
                                        || altUrl.startsWith("magnet:?")
                                        || altJson.optInt("parse", 0) != 0
                                        || altJson.optInt("jx", 0) != 0)) {
                                    playable = altResolved;
                                    playerJson = altJson;
                                    parseException = null;
                                    actualLine = alt;
                                    actualEpisode = altEp;
                                    break;
                                }
                            } catch (Exception ignored) {
                                // 继续尝试下一条线路
                            }
                        }
                    }
                    // An engine error counts only if nothing at all was built. A result from the
                    // first call survives a failure in the later deep-push step.
                    if (parseException != null && playable == null) throw parseException;
                    // A missing response is replaced by an empty JSON object, so the optInt and
                    // optString reads below cannot hit null.
                    final JSONObject finalPlayerJson = playerJson != null ? playerJson : new JSONObject();
                    final Cms.Site finalParseSite = pushSiteRef != null ? pushSiteRef : site;
                    final Cms.Episode finalEpisodeRef = actualEpisode != null ? actualEpisode : episode;
                    // outcome is normally playable. The MediaOptions rebuild from the original
                    // episode runs only when playable is still null.
                    final Cms.Episode outcome = playable != null ? playable
                            : MediaOptions.episode(finalParseSite, finalEpisodeRef, finalPlayerJson);
                    final Cms.Line finalLineRef = actualLine;
                    // True only when failover picked a different line. The UI then adopts that
                    // line and episode and tells the user.
                    final boolean switchedLine = finalLineRef != line && finalLineRef != null;
                    activity.ui.post(() -> {
                        // The result applies only to the request that started it and only while
                        // the activity lives. Otherwise the stale branch at the end runs.
                        if (ticket == activity.playbackResolveSerial && generation == activity.generation
                                && !activity.isFinishing()) {
                            try {
                                // The active line and episode change only here on the UI thread,
                                // never from the worker.
                                if (switchedLine) {
                                    activity.activeLine = finalLineRef;
                                    activity.activeEpisode = finalEpisodeRef;
                                    activity.toast("当前线路响应异常，已自动切换至 " + finalLineRef.name);
                                }
                                // A null url becomes an empty string, so the checks below need no
                                // null tests.
                                String url = outcome.url == null ? "" : outcome.url.trim();
                                // Empty result: fall back to the episode's own url when it is already playable.
                                if (url.isEmpty() && finalEpisodeRef.url != null) {
                                    // The episode's own url is rewritten through the local proxy,
                                    // and it is used only if that gives a direct media url or a
                                    // magnet link.
                                    String candidate = LocalProxy.rewrite(finalEpisodeRef.url.trim());
                                    if (Cms.isMedia(candidate) || candidate.startsWith("magnet:?")) {
                                        outcome.url = candidate;
                                        url = candidate;
                                    }
                                }
                                // `parse: 1` or `jx: 1` marks an entry that must go through a web parser.
                                if (finalPlayerJson.optInt("parse", 0) != 0 || finalPlayerJson.optInt("jx", 0) != 0) {
                                    // A parse or jx entry needs a web parser. It prefers the
                                    // response's playUrl and falls back to the site's playUrl.
                                    String svcParser = finalPlayerJson.optString("playUrl", site.playUrl);
                                    if ((svcParser == null || svcParser.isEmpty())
                                            && activity.config != null && !activity.config.parses.isEmpty()) {
                                        // No parser url from the source: use the configured parsers.
                                        clearPlaybackLoading(activity);
                                        // resolveCmsWithParser returns at once while an overlay
                                        // exists, so the overlay is cleared first. This also bumps
                                        // the serial, and the new request captures the new value.
                                        resolveCmsWithParser(activity, site, video, outcome, "");
                                        return;
                                    }
                                    // The overlay stays up and the serial is unchanged, so the web
                                    // resolver's callbacks still pass their ticket checks. An
                                    // empty parser loads the outcome url itself.
                                    resolveWebPage(activity, site, video, outcome, svcParser);
                                    return;
                                }
                                // Every remaining case either opens a player or reports an error,
                                // so the loading overlay is removed first.
                                clearPlaybackLoading(activity);
                                if (url.isEmpty()) {
                                    activity.changingMiniEpisode = false;
                                    // A source may explain an empty result in msg, message or tip,
                                    // checked in that order. Its text wins over the generic hints
                                    // below.
                                    String hint = finalPlayerJson.optString("msg",
                                            finalPlayerJson.optString("message", finalPlayerJson.optString("tip", ""))).trim();
                                    if (!hint.isEmpty()) {
                                        failInPlaceSwitch(activity, hint);
                                    } else if (looksLikeNetdiskLine(site, finalLineRef, finalEpisodeRef.url)) {
                                        failInPlaceSwitch(activity,
                                                "该网盘线路未返回播放地址，请先在「网盘与账号」扫码登录对应网盘，或点击右上角 ⇄ 切换其他线路");
                                    } else {
                                        failInPlaceSwitch(activity, "当前线路未返回有效播放地址，请点击右上角 ⇄ 切换其他线路");
                                    }
                                    return;
                                }
                                // Direct media and magnet links go to openPlayer, which picks the
                                // right player page.
                                if (Cms.isMedia(url) || url.startsWith("magnet:?")) {
                                    openPlayer(activity, site, video, outcome);
                                    return;
                                }
                                // A non-empty url that is neither media nor magnet is treated as
                                // an unsupported protocol, with a netdisk-specific hint when the
                                // line looks like one.
                                activity.changingMiniEpisode = false;
                                if (looksLikeNetdiskLine(site, finalLineRef, url)) {
                                    failInPlaceSwitch(activity,
                                            "该网盘线路需先在「网盘与账号」登录授权，或点击右上角 ⇄ 切换其他线路");
                                } else {
                                    failInPlaceSwitch(activity, "来源返回的播放协议暂不支持，请切换其他线路");
                                }
                            } catch (Exception handleError) {
                                // Any exception while handling the response on the UI thread is
                                // logged and shown as a generic read failure, and the overlay is
                                // cleared.
                                AppLog.w("PlaybackController", "parse player response failed", handleError);
                                activity.changingMiniEpisode = false;
                                clearPlaybackLoading(activity);
                                failInPlaceSwitch(activity, "播放信息无法读取，请重试");
                            }
                            return;
                        }
                        // Stale result: close the Emby session it opened.
                        JSONObject embySession = outcome.media.optJSONObject("embySession");
                        // A stale Emby-account result may already hold a server playback session.
                        // It is stopped at position 0 so no play state stays open on the server
                        // for a stream that never started.
                        if (embySession != null && site.api.startsWith("emby://account/")) {
                            try { EmbyAccounts.open(activity, site.api).track(embySession).stop(0); }
                            catch (Exception ignored) { }
                        }
                    });
                } catch (Exception e) {
                    // Engine or parse errors thrown in the worker are shown only if both tickets
                    // still match. Otherwise they are only logged.
                    AppLog.w("PlaybackController", "engine.player failed", e);
                    activity.ui.post(() -> {
                        if (ticket != activity.playbackResolveSerial || generation != activity.generation) return;
                        activity.changingMiniEpisode = false;
                        clearPlaybackLoading(activity);
                        failInPlaceSwitch(activity, activity.message(e));
                    });
                }
            });
            activity.pageRequests.add(future);
            return;
        }
        // Supported sites: play directly, else prefer a direct stream on another line before using a parser.
        String rewritten = LocalProxy.rewrite(episode.url);
        // The query and fragment are dropped and the rest lowercased, so a url ending in
        // "/v/1.HTML?p=2" gives the path "/v/1.html", which counts as a web page below.
        String path = rewritten == null ? "" : rewritten.split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
        boolean webPage = path.endsWith(".html") || path.endsWith(".htm") || path.endsWith(".shtml")
                || path.contains("/share/");
        // A direct stream always plays. Otherwise a site that needs a parser, a url that is not
        // media, or a page-like url sends the episode to the search below.
        if (!Cms.isDirectStreamUrl(rewritten) && (site.requiresParser || !Cms.isMedia(rewritten) || webPage)) {
            if (video != null && video.lines != null) {
                for (Cms.Line alt : video.lines) {
                    // Another line is tried only if its matching episode is a direct stream. The
                    // first such line wins, and the detail page on the back stack is moved to it.
                    if (alt == line) continue;
                    Cms.Episode altEpisode = findMatchingEpisode(alt, line, episode);
                    if (altEpisode != null && Cms.isDirectStreamUrl(LocalProxy.rewrite(altEpisode.url))) {
                        activity.activeLine = alt;
                        activity.activeEpisode = altEpisode;
                        rememberEpisodeOnBackStack(activity, alt, altEpisode);
                        openPlayer(activity, site, video, altEpisode);
                        return;
                    }
                }
            }
            // No line has a direct stream, so the parser path runs with the site's own playUrl as
            // the first parser.
            resolveCmsWithParser(activity, site, video, episode, site.playUrl);
            return;
        }
        // Direct streams and plain media urls skip resolving and open at once.
        openPlayer(activity, site, video, episode);
    }

    /** 从网页 HTML 嵌入的播放器配置里提取 m3u8 / mp4 播放地址，找不到返回空串。 */
    private static String extractEmbeddedStreamUrl(String pageUrl, String html) {
        // Empty or null html means there is nothing to scan. Both regexes are compiled again on
        // each call.
        if (html == null || html.isEmpty()) return "";
        // The first pattern looks for a quoted .m3u8 or .mp4 value assigned to url, main, playurl,
        // src or vid, with an optional query string, ignoring case.
        Matcher matcher = Pattern.compile("(?:const|var|let)?\\s*(?:url|main|playurl|src|vid)\\s*[:=]\\s*[\"']([^\"']+\\.(?:m3u8|mp4)(?:\\?[^\"']*)?)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (!matcher.find()) {
            // The fallback pattern takes the first quoted .m3u8 or .mp4 address that is absolute,
            // protocol-relative or starts at the root.
            matcher = Pattern.compile("[\"']((?:https?:)?//[^\"']+\\.(?:m3u8|mp4)(?:\\?[^\"']*)?|/[^\"'\\s<>]+\\.(?:m3u8|mp4)(?:\\?[^\"'\\s<>]*)?)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
            if (!matcher.find()) return "";
        }
        // Escaped slashes from JSON inside script blocks are turned back into plain slashes.
        String found = matcher.group(1).trim().replace("\\/", "/");
        if (found.isEmpty()) return "";
        try {
            // A protocol-relative match gets an https: prefix, and http(s) matches return as they
            // are. Anything else is resolved against the page url, so "/hls/a.m3u8" found on an
            // http page becomes that page's scheme and host plus "/hls/a.m3u8". A non-http page or
            // a bad URI gives "".
            if (found.startsWith("//")) return "https:" + found;
            if (Cms.isHttp(found)) return found;
            if (pageUrl != null && Cms.isHttp(pageUrl)) {
                return new URI(pageUrl).resolve(found).toString();
            }
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Finds a stream for an episode that needs parsing, on PLAYER_RESOLVE. It tries three ways in
     * order: a stream address embedded in the episode page, the JSON parser services, and finally
     * a web parser page. It refuses to start while an overlay is showing, so callers must clear
     * the overlay before calling it.
     */
    static void resolveCmsWithParser(MainActivity activity, Cms.Site site, Cms.Video video, Cms.Episode episode,
            String playUrl) {
        if (activity.playbackLoading != null) return;
        showPlaybackLoading(activity);
        PluginDialogStyler.watch(activity);
        final int ticket = activity.playbackResolveSerial;
        final int generation = activity.generation;
        Future<?> future = RequestScope.submit(PLAYER_RESOLVE, () -> {
            // finalPlayUrl only copies playUrl and is read only when playUrl is not null.
            String finalPlayUrl = playUrl;
            // First the episode page is fetched with the site headers and scanned for an embedded
            // stream. On success the episode plays with headers inherited from the site, and no
            // parser is contacted.
            if (episode.url != null && Cms.isHttp(episode.url)) {
                try {
                    String pageHtml = Cms.fetch(episode.url, site.headers);
                    String detected = extractEmbeddedStreamUrl(episode.url, pageHtml);
                    if (Cms.isDirectStreamUrl(detected)) {
                        Cms.Episode stream = new Cms.Episode();
                        stream.name = episode.name;
                        stream.url = detected;
                        // The new episode gets only the inherited site headers. Any headers set on
                        // the original episode are not copied.
                        stream.headers.putAll(Cms.inheritedHeaders(site.api, detected, site.headers));
                        activity.ui.post(() -> {
                            if (ticket != activity.playbackResolveSerial || generation != activity.generation
                                    || activity.isFinishing()) return;
                            clearPlaybackLoading(activity);
                            openPlayer(activity, site, video, stream);
                        });
                        return;
                    }
                } catch (Exception ignored) { }
            }
            // The site's own playUrl, if it is http, goes first as a type 1 parser with the site's
            // name and headers. The configured parsers follow, keeping only those with http urls.
            List<Cms.Parse> parses = new ArrayList<>();
            if (playUrl != null && Cms.isHttp(playUrl)) {
                Cms.Parse direct = new Cms.Parse();
                direct.name = site.name;
                direct.url = playUrl;
                direct.type = 1;
                direct.headers.putAll(site.headers);
                parses.add(direct);
            }
            if (activity.config != null && activity.config.parses != null) {
                for (Cms.Parse parser : activity.config.parses) {
                    if (parser != null && Cms.isHttp(parser.url)) parses.add(parser);
                }
            }
            // The web-parser page starts as the given playUrl, or empty when none was given.
            String nextPlayUrl = playUrl == null ? "" : finalPlayUrl;
            // Try up to four parsers; a JSON reply with a media url is played directly.
            for (int index = 0; index < Math.min(4, parses.size()); index++) {
                // An interrupted worker stops without posting anything, so a cancelled request
                // never touches the UI.
                if (Thread.currentThread().isInterrupted()) return;
                Cms.Parse parser = parses.get(index);
                // The first type 0 parser met while no parser page is set becomes the page for the
                // web fallback.
                if (parser.type == 0 && nextPlayUrl.isEmpty()) nextPlayUrl = parser.url;
                // Only types 1, 2 and 3 are queried as JSON services, plus whatever sits at index
                // 0. For example, in [site type 1, A type 0, B type 2], A is only remembered as a
                // page and B is queried.
                if (parser.type != 1 && parser.type != 2 && parser.type != 3 && index != 0) continue;
                try {
                    // The episode url is URL-encoded and appended to the parser url. A reply that
                    // is not a JSON object, or that throws, moves on to the next parser.
                    String response = Cms.fetch(parser.url + URLEncoder.encode(episode.url, "UTF-8"), parser.headers);
                    if (response == null || !response.trim().startsWith("{")) continue;
                    JSONObject json = new JSONObject(response.trim());
                    // Only a reply whose url field is direct media is accepted. The episode is
                    // then rebuilt from the whole JSON, so its headers and options apply.
                    if (Cms.isMedia(json.optString("url", "").trim())) {
                        Cms.Episode media = MediaOptions.episode(site, episode, json);
                        activity.ui.post(() -> openEpisodeIfCurrent(ticket, activity, generation, site, video, media));
                        return;
                    }
                } catch (Exception ignored) { }
            }
            final String parserPage = nextPlayUrl;
            activity.ui.post(() -> {
                if (ticket != activity.playbackResolveSerial || generation != activity.generation
                        || activity.isFinishing()) return;
                // With a parser page, or an empty page and an http episode url, the web resolver
                // takes over and the overlay stays. A plain media url plays directly. Otherwise
                // the user is told no parser worked.
                if (Cms.isHttp(parserPage + episode.url)) resolveWebPage(activity, site, video, episode, parserPage);
                else if (Cms.isMedia(episode.url)) {
                    clearPlaybackLoading(activity);
                    openPlayer(activity, site, video, episode);
                } else {
                    activity.changingMiniEpisode = false;
                    clearPlaybackLoading(activity);
                    failInPlaceSwitch(activity, "此剧集需要外部解析，未找到可用解析接口");
                }
            });
        });
        activity.pageRequests.add(future);
    }

    /**
     * The common UI-thread end of a background resolve. It opens the player only if neither
     * counter moved and the activity is not finishing, and clears the overlay first.
     */
    static void openEpisodeIfCurrent(int ticket, MainActivity activity, int generation, Cms.Site site,
            Cms.Video video, Cms.Episode episode) {
        if (ticket != activity.playbackResolveSerial || generation != activity.generation
                || activity.isFinishing()) return;
        clearPlaybackLoading(activity);
        openPlayer(activity, site, video, episode);
    }

    /**
     * Remembers the focused view so clearPlaybackLoading can give focus back. It then stops any
     * marker lookup and covers the root with a focusable full-size loading view. Callers check
     * playbackLoading first, because calling this twice would stack two overlays and lose the
     * first.
     */
    static void showPlaybackLoading(MainActivity activity) {
        activity.playbackLoadingFocus = activity.getCurrentFocus();
        if (activity.markerHost != null) activity.markerHost.abort();
        activity.playbackLoading = new PlaybackLoading(activity);
        activity.root.addView(activity.playbackLoading, new FrameLayout.LayoutParams(-1, -1));
        if (activity.playerChrome != null) activity.playerChrome.update();
        activity.playbackLoading.requestFocus();
    }

    /**
     * Bumps playbackResolveSerial even when no overlay is showing, which invalidates every pending
     * resolve and web-resolver callback. The overlay is then removed, and focus goes back to the
     * saved view only while that view is still attached.
     */
    static void clearPlaybackLoading(MainActivity activity) {
        activity.playbackResolveSerial++;
        if (activity.playbackLoading != null) {
            if (activity.playbackLoading.getParent() instanceof ViewGroup) {
                ((ViewGroup) activity.playbackLoading.getParent()).removeView(activity.playbackLoading);
            }
            activity.playbackLoading = null;
            if (activity.playerChrome != null) activity.playerChrome.update();
            if (activity.playbackLoadingFocus != null && UiCompat.isAttached(activity.playbackLoadingFocus)) {
                activity.playbackLoadingFocus.requestFocus();
            }
            activity.playbackLoadingFocus = null;
        }
    }

    static void openPlayer(MainActivity activity, Cms.Site site, Cms.Video video, Cms.Episode episode) {
        if (episode.url != null) {
            episode.url = episode.url.trim();
            // A protocol-relative url gets https: before it is checked and rewritten.
            if (episode.url.startsWith("//")) episode.url = "https:" + episode.url;
            // webview:// marks a page whose stream has to be sniffed by WebResolver.
            if (episode.url.regionMatches(true, 0, "webview://", 0, 10)) {
                // The prefix is stripped ignoring case. The rest is loaded as a page under a
                // loading overlay, so a sniffed stream comes back through resolveWebPage's media
                // callback.
                episode.url = episode.url.substring("webview://".length()).trim();
                // The overlay is created only when none exists, which avoids stacking two.
                if (activity.playbackLoading == null) showPlaybackLoading(activity);
                resolveWebPage(activity, site, video, episode, "");
                return;
            }
            // Proxy urls need the local proxy running before they are rewritten.
            if (activity.config != null
                    && (episode.url.regionMatches(true, 0, "proxy://", 0, 8)
                        || episode.url.contains("/proxy"))) {
                try { activity.ensureProxy(activity.config); } catch (Exception ignored) {}
            }
            episode.url = LocalProxy.rewrite(episode.url);
        }
        // Magnet links never reach the media check, because they get their own file-picking page.
        if (episode.url != null && episode.url.startsWith("magnet:?")) {
            magnetPlayer(activity, site, video, episode);
            return;
        }
        if (!Cms.isMedia(episode.url)) {
            if (activity.playerChrome != null) activity.playerChrome.setLoading(false);
            activity.notice("这条剧集需要解析或使用了特殊协议，基础版尚未支持。");
            return;
        }
        // The screen's builder calls playerPage, so the page is rebuilt from the same site, video
        // and episode whenever the screen is rendered again.
        MainActivity.Screen screen = new MainActivity.Screen(() -> playerPage(activity, site, video, episode));
        screen.player = true;
        // The second argument is true only when the current screen is not already a player page.
        activity.open(screen, activity.current == null || !activity.current.player);
    }

    /**
     * Opens a page that streams a magnet link. The listener reports progress text, offers a file
     * choice, hands the ready local stream to openPlayer, or shows an error with a retry button.
     * Each callback works only while generation still equals its value when the page was rendered.
     */
    static void magnetPlayer(MainActivity activity, Cms.Site site, Cms.Video video, Cms.Episode episode) {
        activity.open(new MainActivity.Screen(() -> {
            activity.renderPage(video.title, "MAGNET PLAYBACK");
            TextView state = activity.text("正在获取磁力文件列表…", 17.0F, -6184534);
            activity.body.addView(state);
            // Read inside the render, so a later page render or a new player page silences this
            // listener.
            int generation = activity.generation;
            try {
                activity.magnetStream = MagnetStream.start(activity, episode.url,
                        new MagnetStream.Listener() {
                            @Override
                            public void progress(String message) {
                                if (generation == activity.generation) state.setText(message);
                            }

                            @Override
                            public void files(List<MagnetStream.MediaFile> files, int count,
                                    MagnetStream.Selection selection) {
                                if (generation != activity.generation) return;
                                // The dialog lists the file names in list order. `count`
                                // preselects an item, and choosing one passes its index to the
                                // selection. Cancel and dismiss both go back.
                                String[] names = new String[files.size()];
                                for (int i = 0; i < names.length; i++) names[i] = files.get(i).name;
                                new AppDialog.Builder(activity).setTitle("选择要播放的视频")
                                        .setSingleChoiceItems(names, count, (dialog, which) -> {
                                            dialog.dismiss();
                                            selection.select(which);
                                        })
                                        .setNegativeButton("取消", (dialog, which) -> activity.onBackPressed())
                                        .setOnCancelListener(dialog ->
                                                activity.onBackPressed()).show();
                            }

                            @Override
                            public void ready(String url, String mimeType, String name) {
                                if (generation != activity.generation) return;
                                Cms.Episode media = new Cms.Episode();
                                media.name = name;
                                media.url = url;
                                media.headers.putAll(episode.headers);
                                try {
                                    // The media options are copied through a JSON round trip with
                                    // the stream's mimeType added. If that fails, the media
                                    // options keep their default value.
                                    media.media = new JSONObject(episode.media.toString())
                                            .put("mimeType", mimeType);
                                } catch (Exception ignored) { }
                                // The magnet page is replaced by the previous screen before
                                // openPlayer, so going back from the player skips the magnet page.
                                if (!activity.back.isEmpty()) activity.current = activity.back.pop();
                                openPlayer(activity, site, video, media);
                            }

                            @Override
                            public void error(String message) {
                                if (generation != activity.generation) return;
                                state.setText(message);
                                // Retry calls refresh, which re-renders the page and restarts
                                // MagnetStream.
                                activity.addButton(activity.body, activity.button("重试", "primary",
                                        activity::refresh));
                            }
                        });
            } catch (Exception e) {
                AppLog.w("PlaybackController", "MagnetStream start failed", e);
                state.setText("磁力播放初始化失败：" + e.getClass().getSimpleName());
            }
        }), true);
    }

    /**
     * Switches episode from the player or the mini player. resume becomes resumeAt: positive seeks
     * there, negative starts from zero, and zero uses the saved bookmark.
     */
    static void changeEpisode(MainActivity activity, Cms.Site site, Cms.Video video, Cms.Line line,
            Cms.Episode episode, int resume) {
        // Set before showEpisodeDetails, because releasePlayer clears miniMode but not this flag.
        // The prepared listener then shrinks the new player.
        activity.changingMiniEpisode = activity.miniMode;
        activity.resumeAt = resume;
        if (activity.miniMode) showEpisodeDetails(activity, site, video);
        else {
            rememberEpisodeOnBackStack(activity, line, episode);
            // Switching in fullscreen reuses the player page instead of opening a second one.
            if (activity.current != null && activity.current.player) {
                prepareInPlaceSwitch(activity, line, episode);
            }
        }
        // In mini mode, showEpisodeDetails has already cleared miniMode, so resolvePlayer does not
        // call it a second time.
        resolvePlayer(activity, site, video, line, episode);
    }

    /** Points the detail page on the back stack at the newly chosen episode. */
    static void rememberEpisodeOnBackStack(MainActivity activity, Cms.Line line, Cms.Episode episode) {
        // Only the screen just below the top of the back stack is changed. Nothing happens when
        // the stack is empty or the episode is not in the line.
        if (activity.back.isEmpty() || line == null || episode == null) return;
        MainActivity.Screen parent = activity.back.peek();
        if (parent == null) return;
        int index = line.episodes.indexOf(episode);
        if (index >= 0) {
            boolean descending = activity.prefs.getBoolean("episodes_descending", false);
            // The page number depends on the sort order the user chose, so the page holding the
            // episode opens when the user goes back.
            int page = EpisodeSelection.pageFor(index, line.episodes.size(), descending);
            parent.selection.select(line.name, page, line.episodes.size());
            // The focus key has the form "episode:<line name>:<index>", for example "episode:A:3".
            parent.focus = "episode:" + line.name + ":" + index;
            parent.episodeFocus = index;
            parent.episodeFocusLine = line.name;
        }
    }

    /** Releases only the player so the current player page is reused for the next episode. */
    static void prepareInPlaceSwitch(MainActivity activity, Cms.Line line, Cms.Episode episode) {
        // Saves history before the player is released, because savePlaybackHistory needs a
        // prepared player to read the last position. Any running seek is dropped without being
        // performed.
        finishSeek(activity, false);
        // Forced, so the position of the episode being left is written even if a write happened in
        // the last fifteen seconds.
        savePlaybackHistory(activity, true);
        stopWeb(activity);
        stopMagnet(activity);
        if (activity.player != null) {
            try {
                activity.player.release();
            } catch (Exception e) {
                AppLog.w("PlaybackController", "player.release failed", e);
            }
            activity.player = null;
        }
        activity.prepared = false;
        activity.playing = false;
        // The page, controls and chrome stay, and only the chrome's episode labels change.
        // playerPage later rebuilds the page for the new episode.
        if (activity.playerChrome != null) activity.playerChrome.switchEpisode(episode, line);
    }

    /**
     * Leaves the player for the video's detail page. On a phone, bars and orientation go back to
     * portrait use, and the saved size is swapped when it is still landscape.
     */
    static void showEpisodeDetails(MainActivity activity, Cms.Site site, Cms.Video video) {
        releasePlayer(activity);
        if (!activity.isTvDevice()) {
            activity.applyMobileSystemBars(false);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            // Swaps the stored width and height, so layout sees portrait size before the activity
            // reports its real size. For example, 1920 by 1080 becomes 1080 by 1920.
            if (activity.usableWidth > activity.usableHeight && activity.usableHeight > 0) {
                int tmp = activity.usableWidth;
                activity.usableWidth = activity.usableHeight;
                activity.usableHeight = tmp;
            }
        }
        // The player screen is replaced by the screen below it. With an empty back stack, a new
        // detail screen is built instead.
        if (activity.current != null && activity.current.player) {
            activity.current = activity.back.isEmpty()
                    ? new MainActivity.Screen(() -> activity.detail(site, video)) : activity.back.pop();
        }
        if (activity.current != null) {
            activity.detail(site, video, video);
            activity.restore(activity.current);
        }
    }

    /**
     * Exits the player screen by hand, undoing the lock, bars and orientation first. With a
     * non-empty back stack it releases the player and renders the previous screen. With an empty
     * one it defers to onBackPressed, which this method does not release itself.
     */
    static void leavePlayback(MainActivity activity) {
        activity.playerLocked = false;
        if (activity.hideLockButton != null) {
            activity.ui.removeCallbacks(activity.hideLockButton);
            activity.hideLockButton = null;
        }
        if (!activity.isTvDevice()) {
            activity.applyMobileSystemBars(false);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            if (activity.usableWidth > activity.usableHeight && activity.usableHeight > 0) {
                int tmp = activity.usableWidth;
                activity.usableWidth = activity.usableHeight;
                activity.usableHeight = tmp;
            }
        }
        if (!activity.back.isEmpty()) {
            releasePlayer(activity);
            activity.current = activity.back.pop();
            activity.renderReturn(activity.current);
            activity.restore(activity.current);
        } else activity.onBackPressed();
    }

    /**
     * Shrinks a running player into mini mode. It unlocks first, hides the controls, subtitles and
     * danmaku, and shows MiniDetails. It is ignored without controls or when already mini.
     */
    static void minimizePlayback(MainActivity activity) {
        if (activity.playbackControls == null || activity.miniMode) return;
        if (activity.playerLocked) setPlayerLocked(activity, false);
        activity.miniMode = true;
        showControls(activity, false);
        if (activity.playerChrome != null) activity.playerChrome.syncClockViews();
        activity.playbackControls.subtitle.setVisibility(View.GONE);
        activity.playbackControls.danmaku.setVisibility(View.GONE);
        // A new MiniDetails is created each time. expandPlayback removes and nulls it.
        activity.miniDetails = new MiniDetails(activity);
    }

    /**
     * Returns from mini mode to full size, removing MiniDetails and the clipped outline.
     */
    static void expandPlayback(MainActivity activity) {
        if (!activity.miniMode) return;
        activity.miniMode = false;
        if (activity.miniDetails != null) {
            activity.miniDetails.remove();
            activity.miniDetails = null;
        }
        UiCompat.setClipToOutline(activity.playbackLayer, false);
        // Back to full size: the playback layer fills the root again.
        activity.playbackLayer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        activity.playbackControls.subtitle.setVisibility(View.VISIBLE);
        activity.playbackControls.danmaku.setVisibility(View.VISIBLE);
        if (activity.playerChrome != null) activity.playerChrome.syncClockViews();
        // Resizing and focusing wait for a post, so they use the layout after the new full-size
        // parameters are applied.
        activity.playbackLayer.post(() -> {
            if (activity.playbackControls != null) {
                activity.playbackControls.resize(activity.playbackControls.videoWidth,
                        activity.playbackControls.videoHeight);
                showControls(activity, true);
                activity.playbackControls.timeline.requestFocus();
            }
        });
    }

    /**
     * Builds a fresh full-screen player page for the episode. It rewrites urls, sets up the
     * bookmark and Emby reporting, bumps generation, and creates the video output, chrome and
     * controls. It then starts player init, at once or when a surface exists. Every listener
     * created here captures the new generation as its ticket.
     */
    static void playerPage(MainActivity activity, Cms.Site site, Cms.Video video, Cms.Episode episode) {
        // Rewritten again because error fallbacks call this method with episodes whose url may
        // have changed since openPlayer.
        episode.url = LocalProxy.rewrite(episode.url);
        try {
            // Danmaku and subtitle urls go through the local proxy as well.
            String rawDanmaku = episode.media.optString("danmaku");
            if (rawDanmaku != null && !rawDanmaku.isEmpty()) {
                episode.media.put("danmaku", LocalProxy.rewrite(rawDanmaku));
            } else {
                // With no danmaku url from the source, it asks CspEngine for a recently captured
                // plugin danmaku url, which is consumed by this call.
                String intercepted = CspEngine.consumeRecentPluginDanmaku(25000);
                if (!intercepted.isEmpty()) {
                    episode.media.put("danmaku", LocalProxy.rewrite(intercepted));
                }
            }
            JSONArray subtitles = episode.media.optJSONArray("subtitles");
            if (subtitles != null) for (int i = 0; i < subtitles.length(); i++) {
                JSONObject subtitle = subtitles.optJSONObject(i);
                if (subtitle != null) subtitle.put("url", LocalProxy.rewrite(subtitle.optString("url")));
            }
        } catch (Exception ignored) { }
        // A rebuilt fullscreen page on a phone keeps the lock state.
        final boolean startLocked = !activity.isTvDevice() && activity.current != null
                && activity.current.player && !activity.miniMode && activity.playerLocked;
        // A reporter for the same Emby session survives the rebuild.
        EmbyLibrary.Reporter playerReporter = null;
        JSONObject sessionBody = episode.media.optJSONObject("embySession");
        // The reporter is kept only if it belongs to this same Emby session. It is detached so the
        // stopEmbySession inside releasePlayer does not stop it.
        if (activity.embyReporter != null && activity.embyReporter.matches(sessionBody)) {
            playerReporter = activity.embyReporter;
            activity.embyReporter = null;
        }
        // releasePlayer resets playerLocked and stops any attached reporter. That is why the lock
        // state and the reporter were captured and detached above.
        releasePlayer(activity);
        activity.embyReporter = playerReporter;
        activity.playingBookmark = null;
        // A new reporter is opened only for Emby-account sites that supplied a session body and
        // when none was kept above. Failures leave reporting off.
        if (site.api.startsWith("emby://account/") && sessionBody != null) {
            try {
                if (activity.embyReporter == null) activity.embyReporter =
                        EmbyAccounts.open(activity, site.api).track(sessionBody);
            } catch (Exception ignored) { }
        }
        // Bookmark key: video id, else the episode url, else the title.
        String videoKey = video != null && video.id != null && !video.id.trim().isEmpty() ? video.id.trim()
                : activity.activeEpisode != null && activity.activeEpisode.url != null
                && !activity.activeEpisode.url.trim().isEmpty()
                ? activity.activeEpisode.url.trim()
                : video != null && video.title != null ? video.title.trim() : "";
        // Videos without an id take the key, so lookupSavedBookmark, which needs video.id, can
        // find this entry next time.
        if (video != null && !videoKey.isEmpty() && (video.id == null || video.id.trim().isEmpty())) {
            video.id = videoKey;
        }
        // Live sites and missing line or episode state get no bookmark, so savePlaybackHistory
        // does nothing during that playback.
        if (site.key != null && !site.key.equals("live") && !videoKey.isEmpty()
                && activity.activeLine != null && activity.activeEpisode != null) {
            WatchHistory.Entry saved = PlaybackController.lookupSavedBookmark(activity, site, video,
                    activity.activeLine, activity.activeEpisode);
            // A positive resumeAt wins; a negative one forces a start from zero; otherwise the saved bookmark.
            int resume = activity.resumeAt > 0 ? activity.resumeAt
                    : activity.resumeAt < 0 || saved == null ? 0 : saved.resume();
            // The new bookmark starts at the chosen resume point. Its duration comes from the
            // saved entry, because the player does not know it yet.
            activity.playingBookmark = new WatchHistory.Entry();
            activity.playingBookmark.site = site.key;
            activity.playingBookmark.id = videoKey;
            activity.playingBookmark.title = video.title;
            activity.playingBookmark.poster = video.poster;
            activity.playingBookmark.line = activity.activeLine.name;
            activity.playingBookmark.episode = activity.activeEpisode.name;
            // The position inside the line is stored, and lookupSavedBookmark uses it when names
            // change.
            activity.playingBookmark.index = activity.activeLine.episodes.indexOf(activity.activeEpisode);
            activity.playingBookmark.position = Math.max(0, resume);
            activity.playingBookmark.duration = saved != null ? Math.max(0, saved.duration) : 0;
            activity.playingBookmark.updated = System.currentTimeMillis();
            // Counts as a save, so the first unforced savePlaybackHistory waits the full interval.
            activity.lastBookmarkSave = activity.playingBookmark.updated;
            WatchHistory.Entry pending = cloneBookmark(activity.playingBookmark);
            if (activity.prefs != null && pending != null) {
                // Written at once, before the player is prepared, so opening an episode records it
                // in history even if playback never starts.
                WatchHistory.enqueueUpsert(activity.historyPersistence(), pending);
            }
            CloudSyncDialog.scheduleAutoPush(activity, false);
        }
        // Each player page starts a new generation; callbacks from older pages are ignored.
        activity.generation++;
        // The ticket for every listener on this page. Any later playerPage makes all of them
        // inert.
        final int ticket = activity.generation;
        // Keeps the screen on while playing. releasePlayer clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!activity.isTvDevice()) {
            activity.applyMobileSystemBars(true);
            if (startLocked) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                // A page rebuilt while locked keeps the current orientation. Otherwise phones
                // follow the sensor between the two landscape directions.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        // A new root replaces the whole window content. scroll is nulled, because this page has no
        // scroll container.
        activity.root = new FrameLayout(activity);
        activity.root.setBackgroundColor(Color.BLACK);
        activity.root.setFocusable(true); activity.root.setFocusableInTouchMode(true);
        activity.root.setTag("player-surface");
        activity.scroll = null;
        // Software decoding (by setting or as fallback) also switches the output layer.
        boolean forceSoftware = activity.prefs.getInt("decoder_mode", 0) == 2
                || (episode.media.optBoolean("_softwareFallback")
                        && episode.media.optInt("_fallbackMode", 2) == 2);
        // Texture output follows the setting or any forced software decode. For example,
        // decoder_mode 2 forces it even when video_output is 0.
        boolean textureOutput = activity.prefs.getInt("video_output", 0) == 1 || forceSoftware;
        VideoOutput output = new VideoOutput(activity, textureOutput);
        // Starts with HDR window mode off. The player's HDR callbacks turn it on later.
        VideoOutput.setWindowHdrMode(activity, false);
        activity.playbackLayer = new FrameLayout(activity);
        activity.playbackLayer.setTag("playback-layer");
        activity.root.addView(activity.playbackLayer, new FrameLayout.LayoutParams(-1, -1));
        activity.playbackLayer.addView(output, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // The last argument marks the live site, and the chrome is built in live form for it.
        activity.playerChrome = new PlayerChrome(activity, video, episode, "live".equals(site.key));
        // Apply cutout and navigation-bar insets so the HUD never sits under a notch.
        if (!activity.isTvDevice()) {
            final PlayerChrome chrome = activity.playerChrome;
            activity.root.setOnApplyWindowInsetsListener((root, insets) -> {
                int left, top, right, bottom;
                // On API 30 and later, the safe area joins system bars, cutout and gesture insets.
                // Navigation bar insets are then added while ignoring visibility, so a hidden bar
                // still leaves room.
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.systemGestures());
                    left = bars.left; top = bars.top; right = bars.right; bottom = bars.bottom;
                    Insets navigation = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
                    left = Math.max(left, navigation.left);
                    right = Math.max(right, navigation.right);
                    bottom = Math.max(bottom, navigation.bottom);
                } else {
                    // Older releases use the system window insets. From API 28, they are widened
                    // by the cutout's safe insets when a cutout is reported.
                    left = insets.getSystemWindowInsetLeft(); top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight();
                    bottom = insets.getSystemWindowInsetBottom();
                    if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                        DisplayCutout cutout = insets.getDisplayCutout();
                        left = Math.max(left, cutout.getSafeInsetLeft());
                        top = Math.max(top, cutout.getSafeInsetTop());
                        right = Math.max(right, cutout.getSafeInsetRight());
                        bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                    }
                }
                // The insets go to the chrome and are returned unconsumed, so child views still
                // receive them.
                chrome.safeInsets(left, top, right, bottom);
                return insets;
            });
            // Asked for again after setContentView, because insets are only delivered to an
            // attached view.
            activity.root.requestApplyInsets();
        }
        activity.playbackControls = new PlaybackControls(activity, activity.playerChrome.dock,
                activity.playerChrome.progress, output, site, video, episode);
        TouchPlayerGesture.attach(activity, output);
        // Kept in a final local so the listener and the init runnable refer to this page's
        // controls even if the field changes later.
        final PlaybackControls playbackControls = activity.playbackControls;
        // On a size change, relayout the chrome and the video once the new size is known.
        activity.root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            // Acts only on a real size change. It stores the new size, asks for insets again, and
            // posts a relayout that still checks the ticket.
            if (width > 0 && height > 0 && (width != activity.usableWidth || height != activity.usableHeight)) {
                activity.usableWidth = width;
                activity.usableHeight = height;
                view.requestApplyInsets();
                view.post(() -> {
                    if (ticket != activity.generation || activity.isFinishing()) return;
                    if (activity.playerChrome != null) activity.playerChrome.relayout();
                    if (activity.playbackControls != null) {
                        activity.playbackControls.resize(activity.playbackControls.videoWidth,
                                activity.playbackControls.videoHeight);
                    }
                });
            }
        });
        // The new root becomes the activity content, which detaches the previous page's views.
        activity.setContentView(activity.root);
        if (!activity.isTvDevice()) activity.root.requestApplyInsets();
        // The system player needs a surface before it can be built.
        final boolean systemEngine = episode.media.optBoolean("_systemFallback")
                || activity.prefs.getInt("player_engine", 0) == 1;
        // One-element arrays shared by the listener, startPlayerInit and attachPlayer. They hold
        // the latest surface and whether an init is already running for this page.
        final Surface[] surfaceHolder = new Surface[1];
        final boolean[] playerStarted = new boolean[1];
        final Runnable startPlayerInit = () -> startPlayerInit(playerStarted, ticket, activity, site, episode,
                systemEngine, surfaceHolder, playbackControls, output, video);
        // The output reports surface changes. An existing player is switched to the new surface or
        // to none. Without a player, a surface starts the init, which matters for the system
        // engine.
        output.listen(new VideoOutput.Listener() {
            @Override
            public void available(Surface surface) {
                // The surface is stored before the ticket check, so attachPlayer can still see it.
                surfaceHolder[0] = surface;
                if (ticket != activity.generation) return;
                if (activity.player != null) activity.player.setSurface(surface);
                else startPlayerInit.run();
            }

            @Override
            public void destroyed() {
                // Cleared here so attachPlayer never binds a destroyed surface.
                surfaceHolder[0] = null;
                if (ticket == activity.generation && activity.player != null) {
                    activity.player.setSurface(null);
                }
            }
        });
        // Other engines start without waiting. attachPlayer binds the surface later, or the
        // available callback does.
        if (!systemEngine) startPlayerInit.run();
        // A page rebuilt while locked starts with controls and overlay hidden at once, without
        // animation, and with the unlock pill hidden.
        if (startLocked) {
            activity.playerLocked = true;
            activity.controlsVisible = false;
            if (activity.playbackControls != null) activity.playbackControls.visible(false);
            if (activity.playerOverlay != null) {
                activity.playerOverlay.animate().cancel();
                activity.playerOverlay.setAlpha(0f);
                activity.playerOverlay.setVisibility(View.GONE);
            }
            if (activity.hideControls != null) activity.ui.removeCallbacks(activity.hideControls);
            setUnlockButtonVisible(activity, false, false);
            activity.root.requestFocus();
        } else {
            // Unlocked pages put focus on the timeline. Live pages then hide the controls straight
            // away.
            activity.playbackControls.timeline.requestFocus();
            if ("live".equals(site.key)) showControls(activity, false);
        }
    }

    /** Builds the player and its data source off the UI thread, then hands it to attachPlayer. */
    static void startPlayerInit(boolean[] started, int ticket, MainActivity activity, Cms.Site site, Cms.Episode episode, boolean systemEngine, Surface[] surfaceHolder, PlaybackControls playbackControls, VideoOutput output, Cms.Video video) {
        // Runs at most once per page, unless attachPlayer resets started because the system engine
        // had no surface.
        if (started[0] || ticket != activity.generation) return;
        started[0] = true;
        PLAYER_INIT.execute(() -> {
            MoviePlayer nextPlayer = null;
            try {
                // Headers inherited from the site for this url, then merged with the episode's own
                // headers.
                Map<String, String> headers = Cms.inheritedHeaders(site.api, episode.url, site.headers);
                Cms.mergeHeaders(headers, episode.headers);
                int engine = activity.prefs.getInt("player_engine", 0);
                // The ijk player is used when engine 2 is chosen, or in auto mode (0) when the
                // media is marked live or has playerType 2.
                boolean ijkLive = engine == 2
                        || (engine == 0 && (episode.media.optBoolean("live")
                                || episode.media.optInt("playerType", 0) == 2));
                // The fallback flags set by the error listener come first, so a rebuilt page
                // really switches to the system player or to software decoding.
                if (episode.media.optBoolean("_systemFallback") || engine == 1) {
                    nextPlayer = new SystemPlayer(activity);
                } else if (episode.media.optBoolean("_softwareFallback")) {
                    nextPlayer = new MoviePlayer(activity,
                            episode.media.optInt("_fallbackMode", 2), ijkLive);
                } else if (ijkLive) {
                    nextPlayer = MoviePlayer.createIjk(activity);
                } else {
                    nextPlayer = new MoviePlayer(activity);
                }
                nextPlayer.configureDefaultAudio();
                // http urls are normalised before parsing. Other schemes pass through as they are.
                nextPlayer.setDataSource(activity, Uri.parse(Cms.isHttp(episode.url) ? Cms.normalizeHttp(episode.url) : episode.url), headers);
                nextPlayer.setOptions(episode.media);
                final MoviePlayer prepared = nextPlayer;
                // The attach happens on the UI thread, and there the ticket decides whether the
                // built player is used or released.
                activity.ui.post(() -> attachPlayer(ticket, activity,
                        prepared, systemEngine, surfaceHolder, started,
                        playbackControls, output, site, video, episode));
            } catch (Exception e) {
                AppLog.w("PlaybackController", "player init failed", e);
                // A player that failed after construction is released on this worker thread, so
                // its resources are not held.
                final MoviePlayer failed = nextPlayer;
                if (failed != null) {
                    failed.release();
                }
                final Exception finalErr = e;
                activity.ui.post(() -> {
                    // The error shows only while this page is still current. Otherwise it is only
                    // logged.
                    if (ticket != activity.generation) return;
                    if (activity.playerChrome != null) activity.playerChrome.setLoading(false);
                    activity.playStatus.setText(activity.message(finalErr));
                    showControls(activity, true);
                });
            }
        });
    }

    /** On the UI thread: binds surface and listeners to the new player, then prepares it asynchronously. */
    static void attachPlayer(int ticket, MainActivity activity, MoviePlayer nextPlayer, boolean systemEngine,
            Surface[] surfaceHolder, boolean[] playerStarted, PlaybackControls playbackControls,
            VideoOutput output, Cms.Site site, Cms.Video video, Cms.Episode episode) {
        // A player built for an old page or a finishing activity is released and never attached.
        if (ticket != activity.generation || activity.isFinishing()) {
            nextPlayer.release();
            return;
        }
        // Without a valid surface, the system engine cannot be used. started is reset, so the next
        // surface callback runs a new init.
        if (systemEngine && (surfaceHolder[0] == null || !surfaceHolder[0].isValid())) {
            playerStarted[0] = false;
            nextPlayer.release();
            return;
        }
        final MoviePlayer toAttach = nextPlayer;
        final PlaybackControls controlsHere = playbackControls;
        final VideoOutput outputHere = output;
        final Cms.Video videoHere = video;
        final Cms.Site siteHere = site;
        // Assigned before the listeners are set, because the completion and error listeners
        // compare activity.player with this instance.
        activity.player = toAttach;
        if (surfaceHolder[0] != null && surfaceHolder[0].isValid()) toAttach.setSurface(surfaceHolder[0]);
        // Subtitle text goes to this page's subtitle view. The sequence callback records the last
        // subtitle only for the current page.
        toAttach.bindSubtitles(controlsHere.subtitle, sequence -> {
            if (ticket == activity.generation) controlsHere.lastSubtitle = String.valueOf(sequence);
        });
        toAttach.setOnHdrChangedListener(hdr -> {
            if (ticket != activity.generation || activity.isFinishing()) return;
            outputHere.setHdrContent(hdr);
            VideoOutput.setWindowHdrMode(activity, hdr && outputHere.usesSurfaceView());
        });
        // All setup that needs a prepared player happens here, including the history write, the
        // clock loop and the mini or hide choice.
        toAttach.setOnPreparedListener(ready -> {
            if (ticket != activity.generation) return;
            activity.prepared = true;
            boolean hdr = ready.isHdrVideo();
            outputHere.setHdrContent(hdr);
            VideoOutput.setWindowHdrMode(activity, hdr && outputHere.usesSurfaceView());
            if (activity.playerChrome != null) activity.playerChrome.setLoading(false);
            // Only start playing while the activity is in the foreground.
            activity.playing = activity.foreground;
            if (activity.foreground) ready.start(); else ready.pause();
            controlsHere.prepared();
            // Writes the bookmark without the throttle, with the position corrected by
            // updateInMemoryBookmark.
            savePlaybackHistoryOnPrepared(activity);
            activity.playStatus.setText(activity.foreground
                    ? "live".equals(siteHere.key)
                    ? (activity.isTvDevice() ? "正在直播 · 上下换台 · 菜单键工具条" : "正在直播 · 单击显示选台工具栏")
                    : (activity.isTvDevice() ? "正在播放 · 确认暂停 · 上下键显示工具条" : "正在播放 · 双击暂停 · 左右滑快进 · 上下滑调亮度音量")
                    : (activity.isTvDevice() ? "已暂停 · 按确认继续" : "已暂停 · 双击继续"));
            // Starts this page's one-second clock loop. It stops when generation changes.
            clock(activity, ticket);
            // Returns to mini mode after an episode change made from the mini player.
            if (activity.changingMiniEpisode) {
                activity.changingMiniEpisode = false;
                minimizePlayback(activity);
            } else if (activity.foreground) {
                if (activity.playerLocked) {
                    showControls(activity, false);
                } else if ("live".equals(siteHere.key)) {
                    showControls(activity, false);
                    // Channel numbers count from one, so index 0 shows as channel 1. Without a
                    // live session, only the title is shown.
                    activity.toast("频道 " + (activity.liveSession == null ? "" : activity.liveSession.index + 1 + " · ") + videoHere.title);
                } else {
                    scheduleHide(activity);
                }
            }
        });
        toAttach.setOnVideoSizeChangedListener((source, width, height) -> {
            if (ticket == activity.generation) controlsHere.resize(width, height);
        });
        toAttach.setOnCompletionListener(finished -> {
            // Ignored when a newer page or a replacement player owns the screen.
            if (ticket != activity.generation || activity.player != toAttach) return;
            if (activity.markerHost != null) activity.markerHost.abort();
            // Mark the bookmark as finished; without a duration record at least one second.
            if (activity.playingBookmark != null) {
                // The position is raised to the duration, so the bookmark reads as finished. With
                // no duration, a position of 0 becomes 1000, because savePlaybackHistory skips a
                // position of zero.
                int durationAtEnd = toAttach.getDuration();
                if (durationAtEnd > 0) {
                    activity.playingBookmark.duration = durationAtEnd;
                    activity.playingBookmark.position = Math.max(activity.playingBookmark.position, durationAtEnd);
                } else if (activity.playingBookmark.position <= 0) {
                    activity.playingBookmark.position = 1000;
                }
            }
            // Forced, so the finished state is written even right after another save.
            savePlaybackHistory(activity, true);
            activity.playing = false;
            stopEmbySession(activity);
            activity.playStatus.setText("播放结束");
            controlsHere.completed();
        });
        toAttach.setOnErrorListener((source, what, extra) -> {
            // Returning true for stale players tells the player the error was handled, so it
            // raises nothing further.
            if (ticket != activity.generation || activity.player != toAttach) return true;
            if (activity.markerHost != null) activity.markerHost.abort();
            // Decoder errors in automatic mode: try software decoding first, then the system player.
            if (PlaybackFailure.decoderFallback(what)
                    && activity.prefs.getInt("decoder_mode", 0) == 0) {
                // A decoder error in automatic mode arrives here. Software fallback has already
                // failed, or the isUnsupportedDolbyVisionProfile5 check is true, so the system
                // player is the next step unless it is already in use or chosen by the user.
                // Otherwise the error falls through to the quality and line fallbacks.
                if (episode.media.optBoolean("_softwareFallback")
                        || toAttach.isUnsupportedDolbyVisionProfile5()) {
                    if (!episode.media.optBoolean("_systemFallback")
                            && activity.prefs.getInt("player_engine", 0)
                                    != 1) {
                        try {
                            episode.media.put("_systemFallback", true);
                        } catch (Exception ignored) {
                        }
                        // The current position is kept as resumeAt, so the rebuilt page continues
                        // from the failing point and does not restart.
                        activity.resumeAt = toAttach.getCurrentPosition();
                        activity.playStatus.setText("正在切换至系统硬件播放器…");
                        // Posted, so the page is rebuilt after this callback returns, not while
                        // the failing player is still inside its listener.
                        activity.ui.post(() -> {
                            if (ticket == activity.generation) playerPage(activity, site, video, episode);
                        });
                        return true;
                    }
                } else {
                    // The first decoder failure switches to software decoding with the mode the
                    // player suggests. This sets the flags that startPlayerInit and playerPage
                    // read.
                    try {
                        episode.media.put("_softwareFallback", true);
                        episode.media.put("_fallbackMode", toAttach.softFallbackMode());
                    } catch (Exception ignored) {
                    }
                    activity.resumeAt = toAttach.getCurrentPosition();
                    activity.playStatus.setText("正在尝试内置软解码…");
                    activity.ui.post(() -> {
                        if (ticket == activity.generation) playerPage(activity, site, video, episode);
                    });
                    return true;
                }
            }
            // Next quality entry of the same line.
            JSONArray qualities = episode.media.optJSONArray("qualities");
            int currentIndex = episode.media.optInt("_qualityIdx", 0);
            // Moves to the next entry in the qualities list. For example, _qualityIdx 0 with three
            // entries tries entry 1. An entry without a url ends this step.
            if (qualities != null && currentIndex + 1 < qualities.length()) {
                JSONObject next = qualities.optJSONObject(currentIndex + 1);
                String nextUrl = next != null ? next.optString("url", "") : "";
                if (!nextUrl.isEmpty()) {
                    try {
                        episode.media.put("_qualityIdx", currentIndex + 1);
                        // Decoder fallback flags are cleared, so the new quality starts again with
                        // normal decoding.
                        episode.media.remove("_softwareFallback");
                        episode.media.remove("_systemFallback");
                    } catch (Exception ignored) { }
                    episode.url = LocalProxy.rewrite(nextUrl);
                    JSONObject nextHeaders = next.optJSONObject("headers");
                    // The headers are replaced, not merged, keeping only non-empty values from the
                    // quality entry.
                    episode.headers.clear();
                    if (nextHeaders != null) {
                        for (Iterator<String> it = nextHeaders.keys(); it.hasNext(); ) {
                            String key = it.next();
                            String value = nextHeaders.optString(key, "");
                            if (!value.isEmpty()) episode.headers.put(key, value);
                        }
                    }
                    String label = next.optString("name", "备用线路");
                    activity.playStatus.setText("正在切换至 " + label + "…");
                    activity.ui.post(() -> {
                        if (ticket == activity.generation) playerPage(activity, site, video, episode);
                    });
                    return true;
                }
            }
            // Hop to the next line, at most three times and never more than there are other lines.
            if (video != null && video.lines != null && video.lines.size() > 1
                    && activity.activeLine != null) {
                int lineIdx = video.lines.indexOf(activity.activeLine);
                int hopCount = episode.media.optInt("_lineHopCount", 0);
                // The hop count comes from the current episode's media and is capped at three, and
                // at the number of other lines. With three lines, hops are allowed while the count
                // is below 2.
                if (lineIdx >= 0 && hopCount < Math.min(3, video.lines.size() - 1)) {
                    // Lines are tried in a ring. After the last line comes the first.
                    Cms.Line nextLine = video.lines.get((lineIdx + 1) % video.lines.size());
                    Cms.Episode nextEp = findMatchingEpisode(nextLine,
                            activity.activeLine,
                            activity.activeEpisode != null ? activity.activeEpisode : episode);
                    if (nextEp != null && nextLine != activity.activeLine) {
                        try {
                            // The raised count goes on the next episode's media. Those options are
                            // where a later error reads the count.
                            nextEp.media.put("_lineHopCount", hopCount + 1);
                        } catch (Exception ignored) {
                        }
                        activity.resumeAt = toAttach.getCurrentPosition();
                        activity.playStatus.setText("当前线路异常，正在切换至 " + nextLine.name + "…");
                        activity.ui.post(() -> {
                            if (ticket == activity.generation) {
                                // The back stack is moved first, so leaving the player returns to
                                // the new line's episode. resolvePlayer then runs the full resolve
                                // for it.
                                rememberEpisodeOnBackStack(activity, nextLine, nextEp);
                                resolvePlayer(activity, site, video, nextLine, nextEp);
                            }
                        });
                        return true;
                    }
                }
            }
            // Every fallback is used up. Emby reporting stops, the player counts as not prepared,
            // and the failure text with its code stays visible along with the controls.
            stopEmbySession(activity);
            activity.prepared = false;
            activity.playing = false;
            if (activity.playerChrome != null) {
                activity.playerChrome.setLoading(false);
            }
            activity.playStatus.setText(toAttach.getFailureMessage(what) + "（" + what + "）");
            showControls(activity, true);
            return true;
        });
        activity.playStatus.setText("正在加载播放…");
        toAttach.prepareAsync();
    }

    /**
     * The lock only applies on phones. TVs never report it as locked.
     */
    static boolean isPlayerLocked(MainActivity activity) {
        return activity != null && !activity.isTvDevice() && activity.playerLocked;
    }

    /**
     * Locks or unlocks the touch player. It is ignored on TV and when already in the requested
     * state.
     */
    static void setPlayerLocked(MainActivity activity, boolean locked) {
        if (activity == null || activity.isTvDevice() || activity.playerLocked == locked) return;
        if (locked) {
            // Any running seek, touch gesture and open controls dialog end before the lock takes
            // effect, so none of them continues behind the lock.
            finishSeek(activity, false);
            if (activity.touchPlayerGesture != null) activity.touchPlayerGesture.cancelActiveGesture();
            if (activity.playbackControls != null) {
                activity.playbackControls.sliderSeeking = false;
                activity.playbackControls.touchSeeking = false;
                if (activity.playbackControls.activeDialog != null) {
                    activity.playbackControls.activeDialog.dismiss();
                    activity.playbackControls.activeDialog = null;
                    activity.playbackControls.dialogOpen = false;
                }
            }
            showControls(activity, false);
            activity.playerLocked = true;
            // Fixes the current orientation while locked.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            setUnlockButtonVisible(activity, true, true);
            if (activity.touchPlayerGesture != null) activity.touchPlayerGesture.showBriefNotice("已锁定播放界面 · 防误触开启");
        } else {
            activity.playerLocked = false;
            // Unlocking picks portrait or sensor landscape from the current orientation.
            activity.setRequestedOrientation(activity.isPortrait()
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setUnlockButtonVisible(activity, false, false);
            showControls(activity, true);
            if (activity.touchPlayerGesture != null) activity.touchPlayerGesture.showBriefNotice("已解锁播放界面");
        }
    }

    /**
     * Shows or hides the unlock pill, cancelling any pending auto-hide first. The pill can only be
     * visible while locked. autoHide hides it after 3.5 seconds if the lock is still on.
     */
    static void setUnlockButtonVisible(MainActivity activity, boolean visible, boolean autoHide) {
        if (activity == null) return;
        if (activity.hideLockButton != null) activity.ui.removeCallbacks(activity.hideLockButton);
        if (activity.playerChrome != null && activity.playerChrome.unlockPill != null) {
            View pill = activity.playerChrome.unlockPill;
            pill.animate().cancel();
            pill.setAlpha(1f);
            pill.setVisibility(visible && activity.playerLocked ? View.VISIBLE : View.GONE);
        }
        if (visible && autoHide && activity.playerLocked) {
            activity.hideLockButton = () -> {
                if (activity.playerLocked) setUnlockButtonVisible(activity, false, false);
            };
            activity.ui.postDelayed(activity.hideLockButton, 3500);
        }
    }

    /**
     * Tap handler while locked that flips the pill. A shown pill gets auto-hide again.
     */
    static void toggleUnlockButton(MainActivity activity) {
        if (activity == null || !activity.playerLocked) return;
        boolean shown = activity.playerChrome != null && activity.playerChrome.unlockPill != null
                && activity.playerChrome.unlockPill.getVisibility() == View.VISIBLE;
        setUnlockButtonVisible(activity, !shown, !shown);
    }

    /**
     * Shows the pill with auto-hide and a short notice. It does nothing when not locked.
     */
    static void revealLockedHint(MainActivity activity) {
        if (activity == null || !activity.playerLocked) return;
        setUnlockButtonVisible(activity, true, true);
        if (activity.touchPlayerGesture != null) activity.touchPlayerGesture.showBriefNotice("屏幕已锁定 · 点击解锁恢复操作");
    }

    /**
     * Full controls, not the progress-only mode.
     */
    static void showControls(MainActivity activity, boolean show) {
        showControls(activity, show, false);
    }

    /**
     * Shows or hides the player controls and overlay. mobileProgressOnly gives a progress-only
     * chrome, but only when isTvDevice is true. Showing also schedules the automatic hide, and
     * hiding cancels it.
     */
    static void showControls(MainActivity activity, boolean show, boolean mobileProgressOnly) {
        // Hiding ends a running seek without performing it.
        if (!show) finishSeek(activity, false);
        // Mini mode never shows controls. A locked player only reveals the unlock pill.
        if (activity.miniMode && show) return;
        // While locked, showing the controls only reveals the unlock button.
        if (activity.playerLocked && show) {
            setUnlockButtonVisible(activity, true, true);
            return;
        }
        boolean wasVisible = activity.controlsVisible;
        activity.controlsVisible = show;
        if (activity.playerChrome != null) activity.playerChrome.setProgressOnlyMode(show && mobileProgressOnly && activity.isTvDevice());
        if (activity.playbackControls != null) activity.playbackControls.visible(show);
        if (activity.playerChrome != null) activity.playerChrome.update();
        if (activity.playerOverlay != null) {
            activity.playerOverlay.animate().cancel();
            if (show) {
                activity.playerOverlay.setAlpha(1f);
                activity.playerOverlay.setTranslationY(0f);
                activity.playerOverlay.setVisibility(View.VISIBLE);
                // Fades in over 150 ms only on phones, only when reduced is off and only when the
                // controls were hidden before.
                if (!wasVisible && !activity.reduced && !activity.isTvDevice()) {
                    activity.playerOverlay.setAlpha(0f);
                    activity.playerOverlay.animate().alpha(1f).setDuration(150).start();
                }
            } else {
                if (!activity.reduced && !activity.isTvDevice()) {
                    // Fades out over 140 ms and sets GONE at the end. It does so only if nothing
                    // showed the controls again during the fade.
                    UiCompat.startWithEndAction(activity.playerOverlay.animate().alpha(0f).setDuration(140),
                        activity.playerOverlay, 140, () -> {
                            if (!activity.controlsVisible && activity.playerOverlay != null) {
                                activity.playerOverlay.setVisibility(View.GONE);
                            }
                        });
                } else {
                    activity.playerOverlay.setAlpha(0f);
                    activity.playerOverlay.setVisibility(View.GONE);
                }
                // Focus goes back to the root, so dispatchPlaybackKey sees focus == root and arrow
                // keys seek again.
                activity.root.requestFocus();
            }
        }
        if (show) {
            // On TV, a fresh show puts focus on the timeline, so left and right seek at once.
            if (!wasVisible && activity.playbackControls != null && activity.isTvDevice()) {
                activity.playbackControls.timeline.requestFocus();
            }
            scheduleHide(activity);
        } else if (activity.hideControls != null) activity.ui.removeCallbacks(activity.hideControls);
    }

    /**
     * Replaces any pending hide with a new one five seconds from now.
     */
    static void scheduleHide(MainActivity activity) {
        if (activity.hideControls != null) activity.ui.removeCallbacks(activity.hideControls);
        activity.hideControls = () -> {
            // Hide only while playing and no dialog is open.
            if (activity.prepared && activity.playing
                    && (activity.playbackControls == null || !activity.playbackControls.dialogOpen)) {
                showControls(activity, false);
            }
        };
        // At run time it hides only while prepared and playing, with no dialog open. Paused
        // playback keeps the controls up.
        activity.ui.postDelayed(activity.hideControls, 5000);
    }

    /**
     * Once a second it refreshes the bookmark, the throttled history write, Emby progress and the
     * HUD, then posts itself again. The loop stops when the ticket is stale, the player is gone or
     * it is not prepared. An exception skips the rest of one tick but still posts the next.
     */
    static void clock(MainActivity activity, int ticket) {
        if (ticket != activity.generation || activity.player == null || !activity.prepared) return;
        updateInMemoryBookmark(activity);
        savePlaybackHistory(activity, false);
        try {
            // Reports position and paused state to Emby on every tick.
            if (activity.embyReporter != null) {
                activity.embyReporter.update(activity.player.getCurrentPosition(), !activity.player.isPlaying());
            }
            // During a D-pad seek, the preview is redrawn and the player position is not shown.
            // During a touch or slider seek, the position display is left alone.
            if (activity.seekGesture.active) previewSeek(activity);
            else if (activity.playbackControls == null || !activity.playbackControls.isUserSeeking()) {
                int position = activity.player.getCurrentPosition();
                if (activity.playbackControls != null)
                    position = activity.playbackControls.displayPosition(position);
                int duration = activity.player.getDuration();
                // Without a duration from the player, use the bookmark's.
                if (duration <= 0 && activity.playingBookmark != null && activity.playingBookmark.duration > 0)
                    duration = activity.playingBookmark.duration;
                if (activity.playerChrome != null)
                    activity.playerChrome.updatePlaybackHud(position, duration, activity.isLive());
                if (activity.controlsVisible && activity.playClock != null) {
                    // Unknown durations show as live text on live streams and as "--:--"
                    // otherwise. The clock text is set only when it changed.
                    String text = formatTime(position) + " / "
                            + (duration > 0 ? formatTime(duration)
                            : (activity.isLive() ? "直播" : "--:--"));
                    if (!text.contentEquals(activity.playClock.getText())) activity.playClock.setText(text);
                }
                if (activity.playbackControls != null) activity.playbackControls.tick();
            }
            if (activity.playerChrome != null) activity.playerChrome.update();
        } catch (Exception ignored) {
        }
        activity.ui.postDelayed(() -> clock(activity, ticket), 1000);
    }

    /**
     * Toggles play and pause on a prepared player, writing history on pause and updating the
     * status text and Emby.
     */
    static void togglePlayback(MainActivity activity) {
        if (activity.player == null || !activity.prepared) return;
        // An Emby source without a live session is resolved again from the start of the session.
        if (activity.embyReporter == null && activity.playbackControls != null
                && activity.playbackControls.site.api.startsWith("emby://account/")) {
            // Emby playback whose reporter is gone is resolved again with resumeAt -1, which
            // starts from zero.
            activity.resumeAt = -1;
            resolvePlayer(activity, activity.playbackControls.site,
                    activity.playbackControls.video, activity.activeLine, activity.activeEpisode);
            return;
        }
        try {
            if (activity.player.isPlaying()) {
                activity.player.pause();
                activity.playing = false;
                savePlaybackHistory(activity, true);
                activity.playStatus.setText(activity.isTvDevice() ? "已暂停 · 按确认继续" : "已暂停 · 双击继续");
            } else {
                // Within 300 ms of the end, playback restarts from zero. For example, at 59800 of
                // 60000 it seeks to 0 before start.
                if (activity.player.getDuration() > 0
                        && activity.player.getCurrentPosition() >= activity.player.getDuration() - 300) {
                    activity.player.seekTo(0);
                }
                activity.player.start();
                activity.playing = true;
                activity.playStatus.setText(activity.isTvDevice() ? "正在播放 · 确认暂停 · 上下键显示工具条" : "正在播放 · 双击暂停 · 左右滑快进 · 上下滑调亮度音量");
            }
            if (activity.playerChrome != null) activity.playerChrome.update();
            if (activity.embyReporter != null) activity.embyReporter.update(
                    activity.player.getCurrentPosition(), !activity.playing);
        } catch (Exception e) {
            AppLog.w("PlaybackController", "togglePlayback failed", e);
        }
    }

    /**
     * Starts or redirects a D-pad seek. It needs a prepared player with a known duration.
     */
    static void beginSeek(MainActivity activity, int direction) {
        if (activity.player == null || !activity.prepared || activity.player.getDuration() <= 0) return;
        // A seek already running continues from its preview target. For example, after reversing
        // direction at a target of 90000, the new seek starts from 90000 and not from the playing
        // position.
        int base = activity.seekGesture.active ? activity.seekGesture.target : activity.player.getCurrentPosition();
        // Remember the status text so it can be restored after the seek.
        if (!activity.seekGesture.active) activity.seekStatus = activity.playStatus.getText().toString();
        // TV seeks use the progress-only chrome and focus the timeline.
        boolean explicitSeek = activity.isTvDevice();
        activity.seekGesture.begin(direction, base, activity.player.getDuration(), SystemClock.uptimeMillis());
        showControls(activity, true, explicitSeek);
        if (activity.playbackControls != null && explicitSeek)
            activity.playbackControls.timeline.requestFocus();
        previewSeek(activity);
        // seekPulse is restarted 100 ms from now, with no older pulse left queued.
        activity.ui.removeCallbacks(activity.seekPulse);
        activity.ui.postDelayed(activity.seekPulse, 100);
    }

    /**
     * Shows the seek target on the timeline, the clock, the status and the chrome's seek hint. The
     * hint names the speed, with an acceleration marker, and falls back to a fixed fifteen-second
     * label when the speed is zero.
     */
    static void previewSeek(MainActivity activity) {
        if (!activity.seekGesture.active || activity.playbackControls == null) return;
        activity.playbackControls.timeline.setProgress(activity.seekGesture.target);
        activity.playClock.setText(formatTime(activity.seekGesture.target) + " / " + formatTime(activity.seekGesture.duration));
        long now = SystemClock.uptimeMillis();
        int speed = activity.seekGesture.speed(now);
        boolean accelerated = activity.seekGesture.accelerated(now);
        String hint = (activity.seekGesture.direction > 0 ? "快进" : "快退")
                + (speed > 0 ? (accelerated ? " · 加速 " : " · ") + speed + " 秒/秒" : " · 15 秒")
                + " · 松开跳转";
        if (activity.playStatus != null) activity.playStatus.setText(hint);
        if (activity.playerChrome != null && activity.playerChrome.seekHint != null)
            activity.playerChrome.seekHint.setText(hint);
    }

    /**
     * Ends a D-pad seek. perform seeks to the final target and force-saves the bookmark. false
     * drops the target and shows the real position again.
     */
    static void finishSeek(MainActivity activity, boolean perform) {
        if (!activity.seekGesture.active) return;
        // Brought up to the current time first, so the time the key was held counts toward the
        // final target.
        activity.seekGesture.advance(SystemClock.uptimeMillis());
        int target = activity.seekGesture.target;
        // Cancelled before the player seeks, so clock ticks no longer draw the preview.
        activity.seekGesture.cancel();
        activity.ui.removeCallbacks(activity.seekPulse);
        if (perform && activity.player != null && activity.prepared) {
            activity.player.seekTo(target);
            if (activity.playingBookmark != null) activity.playingBookmark.position = Math.max(0, target);
            savePlaybackHistory(activity, true);
        }
        // Restores the status text saved in beginSeek.
        if (activity.playStatus != null) activity.playStatus.setText(activity.seekStatus);
        if (activity.playerChrome != null && activity.playerChrome.seekHint != null)
            activity.playerChrome.seekHint.setText("");
        if (activity.player != null && activity.prepared && activity.playbackControls != null) {
            // A cancelled seek shows the real playing position, not the dropped target.
            if (!perform) target = activity.player.getCurrentPosition();
            int duration = activity.player.getDuration();
            activity.playbackControls.timeline.setProgress(target);
            activity.playClock.setText(formatTime(target) + " / " + formatTime(duration));
            if (activity.playerChrome != null) activity.playerChrome.updatePlaybackHud(
                    activity.playbackControls.displayPosition(target), duration, activity.isLive());
        }
        // Only a performed seek restarts the hide timer. A cancelled one leaves the controls as
        // they are.
        if (perform) scheduleHide(activity);
    }

    /**
     * Runs once when the player is prepared. Unlike savePlaybackHistory, it has no throttle and
     * does not skip a position of zero. Private mode writes nothing.
     */
    static void savePlaybackHistoryOnPrepared(MainActivity activity) {
        if (activity.privateMode) return;
        if (activity.player == null || !activity.prepared || activity.playingBookmark == null) return;
        updateInMemoryBookmark(activity);
        activity.lastBookmarkSave = activity.playingBookmark.updated;
        WatchHistory.Entry pending = cloneBookmark(activity.playingBookmark);
        if (activity.prefs != null && pending != null) {
            WatchHistory.enqueueUpsert(activity.historyPersistence(), pending);
        }
        CloudSyncDialog.scheduleAutoPush(activity, false);
    }

    /** Writes the bookmark at most every 15 seconds unless forced. */
    static void savePlaybackHistory(MainActivity activity, boolean force) {
        // Private mode writes nothing, and there must be a prepared player and a bookmark.
        if (activity.privateMode) return;
        if (activity.player == null || !activity.prepared || activity.playingBookmark == null) return;
        updateInMemoryBookmark(activity);
        // A position of zero is never written, so an episode that has not really started does not
        // overwrite history.
        if (activity.playingBookmark.position < 1000 && activity.playingBookmark.position == 0) return;
        long now = System.currentTimeMillis();
        // Unforced calls within fifteen seconds of the last save are skipped. For example, with a
        // save at 100000 ms, a call at 110000 is skipped and one at 116000 writes.
        if (!force && now - activity.lastBookmarkSave < DISK_SAVE_INTERVAL_MS) return;
        activity.lastBookmarkSave = now;
        // The queued copy is taken after the timestamp update, so the record and the throttle
        // agree.
        WatchHistory.Entry pending = cloneBookmark(activity.playingBookmark);
        if (activity.prefs != null && pending != null) {
            WatchHistory.enqueueUpsert(activity.historyPersistence(), pending);
        }
        // force is passed on to cloud sync as well.
        CloudSyncDialog.scheduleAutoPush(activity, force);
    }

    /** Reports the stop position to Emby and drops the reporter. */
    static void stopEmbySession(MainActivity activity) {
        // Reads the position before stopping, and sends 0 when the player is gone or unprepared.
        if (activity.embyReporter == null) return;
        int position = 0;
        try { if (activity.player != null && activity.prepared) position = activity.player.getCurrentPosition(); }
        catch (Exception ignored) { }
        activity.embyReporter.stop(position);
        activity.embyReporter = null;
    }

    /**
     * Tears down the current playback. It saves history and stops Emby while the player still
     * exists. It then clears the lock, mini mode and controls, releases the player, and resets HDR
     * and keep-screen-on. It does not touch the page views.
     */
    static void releasePlayer(MainActivity activity) {
        if (activity.markerHost != null) activity.markerHost.abort();
        finishSeek(activity, false);
        if (activity.hideLockButton != null) {
            activity.ui.removeCallbacks(activity.hideLockButton);
            activity.hideLockButton = null;
        }
        activity.playerLocked = false;
        activity.touchPlayerGesture = null;
        activity.clearLiveNumber();
        // Runs before player.release, because both calls read the player's position.
        savePlaybackHistory(activity, true);
        stopEmbySession(activity);
        activity.miniMode = false;
        activity.miniDetails = null;
        // The controls are closed before the player they drive is released.
        if (activity.playbackControls != null) activity.playbackControls.close();
        activity.playbackControls = null;
        activity.prepared = false;
        activity.playing = false;
        if (activity.player != null) {
            try {
                activity.player.release();
            } catch (Exception e) {
                AppLog.w("PlaybackController", "player.release failed", e);
            }
            activity.player = null;
        }
        // Window HDR mode and keep-screen-on are reset even when no player existed.
        VideoOutput.setWindowHdrMode(activity, false);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Handles remote and keyboard keys on the full player. It returns true when the key was used,
     * and false otherwise, so normal dispatch runs. Mini mode, an open dialog or any non-player
     * screen pass every key through.
     */
    static boolean dispatchPlaybackKey(MainActivity activity, KeyEvent event) {
        if (activity.current == null || !activity.current.player || activity.miniMode || (activity.playbackControls != null && activity.playbackControls.dialogOpen)) return false;
        int key = event.getKeyCode();
        // On TV, D-pad up first offers the markers panel, and is consumed if the panel opens.
        if (activity.isTvDevice() && key == KeyEvent.KEYCODE_DPAD_UP && activity.playbackControls != null
                && activity.playbackControls.markers().open(event)) return true;
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        View focus = activity.getCurrentFocus();
        boolean horizontal = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
        // Any other key ends a running seek; back cancels it.
        if (activity.seekGesture.active && !horizontal && down) finishSeek(activity, key != KeyEvent.KEYCODE_BACK);
        // Before this, a key press that is not left or right ended a running seek: back dropped
        // it, any other key performed it.
        boolean confirm = key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER;
        // Confirm toggles playback when the controls are hidden or focus is on the root or the
        // timeline. Both down and up events are consumed, and only the first down acts.
        if (confirm && (!activity.controlsVisible || focus == activity.root || (activity.playbackControls != null && focus == activity.playbackControls.timeline))) {
            if (down && event.getRepeatCount() == 0) {
                togglePlayback(activity);
                showControls(activity, true);
            }
            return true;
        }
        // Up, down or menu while the controls are hidden or in progress-only mode bring up the
        // full controls with the main action focused.
        if (!(activity.controlsVisible && (activity.playerChrome == null || !activity.playerChrome.progressOnlyMode))
                && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_MENU)) {
            if (down) {
                showControls(activity, true, false);
                if (activity.playbackControls != null) activity.playbackControls.focusPrimaryAction();
            }
            return true;
        }
        // Menu with full controls: from the timeline it moves to the main action, and from
        // elsewhere it hides the controls.
        if (activity.controlsVisible && key == KeyEvent.KEYCODE_MENU) {
            if (down && event.getRepeatCount() == 0) {
                if (activity.playbackControls != null && focus == activity.playbackControls.timeline)
                    activity.playbackControls.focusPrimaryAction();
                else showControls(activity, false);
            }
            return true;
        }
        // Left and right seek on non-live content when a seek is running, the controls are hidden,
        // or focus is on the root or the timeline. Otherwise they move focus as usual.
        if (horizontal && !activity.isLive() && (activity.seekGesture.active || !activity.controlsVisible
                || focus == activity.root || (activity.playbackControls != null && focus == activity.playbackControls.timeline))) {
            int direction = key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            // A first press or a change of direction starts a seek; releasing the key performs it.
            if (down) {
                // Key repeats do not restart a seek. Only a first press, or a first press in the
                // other direction, calls beginSeek.
                if ((!activity.seekGesture.active && event.getRepeatCount() == 0)
                        || (activity.seekGesture.active && activity.seekGesture.direction != direction
                            && event.getRepeatCount() == 0)) {
                    beginSeek(activity, direction);
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && activity.seekGesture.active
                    && activity.seekGesture.direction == direction) {
                // Releasing the key that started the seek performs it, unless the system cancelled
                // the event.
                finishSeek(activity, !event.isCanceled());
            }
            return true;
        }
        // PLAY_PAUSE always toggles. PLAY toggles only when paused and PAUSE only when playing,
        // and the controls are shown either way.
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (down && event.getRepeatCount() == 0) {
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || key == KeyEvent.KEYCODE_MEDIA_PLAY && !activity.playing
                        || key == KeyEvent.KEYCODE_MEDIA_PAUSE && activity.playing) togglePlayback(activity);
                showControls(activity, true);
            }
            return true;
        }
        // Any other key while the controls are up restarts the hide timer and is passed on.
        if (activity.controlsVisible && down) scheduleHide(activity);
        return false;
    }
}
