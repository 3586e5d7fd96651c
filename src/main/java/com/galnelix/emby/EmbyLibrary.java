/*
 * Wraps one Emby account's server API for a media browser and player, producing category, list and
 * detail results as JSON, turning a stored play URL into a playable stream, and reporting playback
 * progress. The constructor takes the config object that login returns, and every network call
 * goes through request, which sends the device id in the Authorization header and the token as
 * X-Emby-Token. detail emits play URLs under base/Videos/, which resolve checks against the same
 * base before it asks the server for a playback plan. The embySession state that resolve returns
 * is fed to track, whose Reporter posts Start, progress and Stopped events on one background
 * thread shared by all reporters.
 */
package com.galnelix.emby;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EmbyLibrary {
    public static final String PREFIX = "emby://account/";
    /**
     * Used by list both as the request Limit and as the divisor for pagecount.
     */
    private static final int PAGE_SIZE = 40;

    /**
     * base is the normalized server root ending in /emby, user is an id already checked by
     * segment, and account is the hex key from accountKey.
     */
    private final String base, user, token, device, account;

    /**
     * Hashes the normalized base and the raw user id, joined by a newline, so the same server
     * written with extra whitespace or trailing slashes gives the same key. SHA-256 yields 32
     * bytes, which become 64 lowercase hex characters.
     */
    public static String accountKey(JSONObject c) throws Exception {
        String source = normalize(c.getString("base")) + "\n" + c.getString("user");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes("UTF-8"));
        StringBuilder key = new StringBuilder();
        // Masking widens each byte to an int from 0 to 255, so every byte prints as exactly two
        // digits.
        for (byte value : hash) key.append(String.format(Locale.US, "%02x", value & 0xff));
        return key.toString();
    }

    /**
     * Returns the token header only for poster URLs shaped like those card builds; any other URL
     * throws.
     */
    public Map<String, String> imageHeaders(String url) throws Exception {
        URL image = new URL(url);
        // The fragment only tags the poster with its account and is not part of the request.
        String signed = url.substring(0, url.indexOf('#') < 0 ? url.length() : url.indexOf('#'));
        // The string prefix pins scheme, host and base path to this account, and the regex checks
        // only the path, so the maxWidth and tag query is still allowed.
        if (!signed.startsWith(base + "/Items/") || !image.getPath().matches(".*/Items/[a-zA-Z0-9_-]+/Images/Primary")) throw new IOException("Emby 海报地址与账户不匹配");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Emby-Token", token);
        return headers;
    }

    /**
     * accountKey normalizes the base on its own, and user goes through segment so it can be placed
     * in URL paths.
     */
    public EmbyLibrary(JSONObject config) throws Exception {
        account = accountKey(config);
        base = normalize(config.getString("base"));
        user = segment(config.getString("user"));
        token = config.getString("token");
        device = config.getString("device");
    }

    static String normalize(String value) throws Exception {
        URL url = new URL(value.trim());
        if ((!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) || url.getHost().length() == 0 || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null) throw new IOException("请输入 Emby 服务器根地址");
        String result = url.toExternalForm().replaceAll("/+$", "");
        return result.toLowerCase(Locale.US).endsWith("/emby") ? result : result + "/emby";
    }

    /**
     * Allows one or more ASCII letters, digits, '_' or '-', so the empty string is rejected; every
     * id is passed through here before it enters a URL.
     */
    private static String segment(String value) throws IOException {
        if (!value.matches("[a-zA-Z0-9_-]+")) throw new IOException("Emby 媒体或账户编号无效");
        return value;
    }

    /**
     * Form encoding, so a space becomes '+'.
     */
    private static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }


    /**
     * Makes one HTTP call, a POST of the JSON payload when one is given and otherwise a GET, and
     * returns the parsed body as a JSONObject.
     */
    private static JSONObject request(String address, String deviceId, String token, JSONObject payload) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // With redirects off, a 3xx reply is not followed and fails the 2xx check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Emby Client=\"Marco Movie\", Device=\"Android\", DeviceId=\"" + deviceId + "\", Version=\"1\"");
            // login passes an empty token, so no token header is sent before authentication.
            if (token.length() > 0) connection.setRequestProperty("X-Emby-Token", token);
            connection.setRequestProperty("Accept", "application/json");
            if (payload != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                OutputStream output = connection.getOutputStream();
                try { output.write(payload.toString().getBytes("UTF-8")); } finally { output.close(); }
            }
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) throw new IOException("Emby 拒绝访问，请检查账号或重新登录");
            if (status < 200 || status >= 300) throw new IOException("Emby 请求失败（HTTP " + status + "）");
            InputStream stream = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                for (int read; (read = stream.read(data)) != -1;) {
                    // The cap is checked before each write: a body of exactly 4 MiB passes, and
                    // one byte more throws.
                    if (out.size() + read > 4 * 1024 * 1024) throw new IOException("Emby 响应过大");
                    out.write(data, 0, read);
                }
                // An empty body yields an empty object, while a body that is not a JSON object
                // makes the parser throw.
                return out.size() == 0 ? new JSONObject() : new JSONObject(out.toString("UTF-8"));
            } finally { stream.close(); }
        } finally { connection.disconnect(); }
    }

    /**
     * Posts the user name and password and returns the config shape the constructor reads.
     * getString throws if AccessToken is absent, and the returned user id must pass segment.
     */
    public static JSONObject login(String server, String name, String password, String deviceId) throws Exception {
        String base = normalize(server);
        JSONObject response = request(base + "/Users/AuthenticateByName", deviceId, "", new JSONObject()
                .put("Username", name).put("Pw", password));
        String token = response.getString("AccessToken");
        if (token.length() == 0) throw new IOException("Emby 未返回登录凭据");
        return new JSONObject().put("base", base).put("token", token)
                .put("device", deviceId).put("user", segment(response.getJSONObject("User").getString("Id")));
    }

    /**
     * The token is attached only to addresses under this base's /Videos/, and any other address
     * gets an empty map; resolve treats that empty map as a mismatch.
     */
    public Map<String, String> headersFor(String address) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        if (address.startsWith(base + "/Videos/")) headers.put("X-Emby-Token", token);
        return headers;
    }

    /**
     * Decodes a raw query into an ordered map. null gives an empty map, a key without '=' maps to
     * "", and a repeated key keeps its first position but the last value, so "a=1&b&a=2" gives
     * {a=2, b=""}.
     */
    private static Map<String, String> query(String query) throws Exception {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (query == null) return values;
        for (String item : query.split("&")) {
            String[] parts = item.split("=", 2);
            values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length == 2 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    /**
     * Encodes each key and value and joins the pairs with '&' in map order.
     */
    private static String queryString(Map<String, String> values) throws Exception {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (result.length() > 0) result.append('&');
            result.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return result.toString();
    }

    /**
     * Takes a play URL such as the ones addEpisode builds, asks the server for a playback plan for
     * that item and media source, and returns the stream URL, its request headers and the session
     * state that report later sends.
     */
    public JSONObject resolve(String path, boolean compatibilityEnabled) throws Exception {
        URI source = new URI(path);
        String videoPath = new URI(base).getPath() + "/Videos/";
        // The first check compares the whole string with base, which pins the scheme and host, and
        // the second compares the parsed path.
        if (headersFor(path).isEmpty() || !source.getPath().startsWith(videoPath)) throw new IOException("Emby 播放地址与账户不匹配");
        String value = source.getPath().substring(videoPath.length());
        int slash = value.indexOf('/');
        // value looks like "a1/stream"; a value with no slash or an empty id is rejected.
        if (slash < 1) throw new IOException("Emby 剧集编号无效");
        String item = segment(value.substring(0, slash));
        Map<String, String> options = query(source.getRawQuery());
        // A missing MediaSourceId falls back to the item id, meaning no specific version was asked
        // for.
        String mediaSourceId = options.containsKey("MediaSourceId") ? options.get("MediaSourceId") : item;
        // Direct play is offered only for h264 video with aac or mp3 audio, and compatibility mode
        // narrows the containers to mp4 and m4v. Transcoding asks for HLS in ts with h264 and
        // stereo aac.
        JSONObject containers = new JSONObject().put("Name", "Marco Movie").put("MaxStreamingBitrate", 80_000_000)
                .put("DirectPlayProfiles", new JSONArray().put(new JSONObject().put("Type", "Video")
                        .put("Container", compatibilityEnabled ? "mp4,m4v" : "mp4,m4v,mkv,mov,ts")
                        .put("VideoCodec", "h264").put("AudioCodec", "aac,mp3")))
                .put("TranscodingProfiles", new JSONArray().put(new JSONObject().put("Type", "Video")
                        .put("Container", "ts").put("Protocol", "hls").put("VideoCodec", "h264")
                        .put("AudioCodec", "aac").put("Context", "Streaming").put("MaxAudioChannels", "2").put("MinSegments", 1)));
        JSONObject body = new JSONObject().put("UserId", user).put("IsPlayback", true)
                .put("AutoOpenLiveStream", false).put("EnableDirectPlay", false).put("EnableDirectStream", true)
                .put("EnableTranscoding", true).put("MaxStreamingBitrate", 80_000_000)
                .put("DeviceProfile", containers);
        // The media source is named only when one different from the item was requested.
        if (!mediaSourceId.equals(item)) body.put("MediaSourceId", mediaSourceId);
        JSONObject playback = request(base + "/Items/" + item + "/PlaybackInfo", device, token, body);
        if (!playback.optString("ErrorCode").isEmpty()) throw new IOException("Emby 无法为当前账号或设备提供播放方案");
        JSONArray sources = playback.optJSONArray("MediaSources");
        JSONObject target = null;
        // If several sources share the requested Id, the last one wins.
        if (sources != null) for (int i = 0; i < sources.length(); i++) {
            JSONObject item0 = sources.optJSONObject(i);
            if (item0 != null && mediaSourceId.equals(item0.optString("Id"))) target = item0;
        }
        // Only when no specific version was requested may the first source stand in; an explicit
        // MediaSourceId must be matched exactly.
        if (target == null && mediaSourceId.equals(item) && sources != null && sources.length() > 0) target = sources.optJSONObject(0);
        if (target == null || target.optString("Id").isEmpty()) throw new IOException("Emby 未返回所选媒体版本");
        if (target.optBoolean("RequiresOpening")) throw new IOException("当前 Emby 资源需要实时流打开协议");
        String session = playback.optString("PlaySessionId"), source1 = target.getString("Id");
        if (session.isEmpty()) throw new IOException("Emby 播放会话缺失");
        // Either flag selects the static stream, so DirectPlay support also leads to DirectStream.
        boolean direct = target.optBoolean("SupportsDirectStream") || target.optBoolean("SupportsDirectPlay");
        Map<String, String> streamOptions = new LinkedHashMap<String, String>();
        String stream;
        if (direct) {
            stream = base + "/Videos/" + item + "/stream";
            streamOptions.put("Static", "true");
        } else {
            if (!target.optBoolean("SupportsTranscoding") || target.optString("TranscodingUrl").isEmpty()) throw new IOException("Emby 没有可用的直连或转码方案");
            // The transcoding URL is resolved against base plus "/", and normalize() removes dot
            // segments before the prefix check. This means "../" cannot lead out of the video
            // path. A server-rooted path is taken as rooted at the Emby base, and the video prefix is
            // compared without regard to case.
            String transcodingUrl = target.getString("TranscodingUrl"), rootPath = new URI(base).getPath() + "/";
            if (transcodingUrl.startsWith("/") && !transcodingUrl.regionMatches(true, 0, rootPath, 0, rootPath.length())) transcodingUrl = transcodingUrl.substring(1);
            URI transcoded = new URL(new URL(base + "/"), transcodingUrl).toURI().normalize();
            URI root = new URI(base);
            // The scheme and authority must match base apart from case, and the path must start
            // with videoPath ignoring case.
            if (!root.getScheme().equalsIgnoreCase(transcoded.getScheme()) || !root.getAuthority().equalsIgnoreCase(transcoded.getAuthority()) || transcoded.getUserInfo() != null || !transcoded.getPath().regionMatches(true, 0, videoPath, 0, videoPath.length())) throw new IOException("Emby 转码地址与服务器不匹配");
            streamOptions.putAll(query(transcoded.getRawQuery()));
            // The token is sent as a header, never in the URL.
            for (String key : new ArrayList<String>(streamOptions.keySet())) if (key.equalsIgnoreCase("api_key") || key.equalsIgnoreCase("x-emby-token")) streamOptions.remove(key);
            // Rebuilding the URI drops the query and fragment. The kept query parameters are
            // appended again from streamOptions.
            stream = new URI(transcoded.getScheme(), transcoded.getAuthority(), videoPath + transcoded.getPath().substring(videoPath.length()), null, null).toString();
        }
        // These replace any same-named keys from the transcoding query, where the key case is
        // identical, so the chosen source, session and device always win.
        streamOptions.put("MediaSourceId", source1);
        streamOptions.put("PlaySessionId", session);
        streamOptions.put("DeviceId", device);
        // This state is the base of every progress body; report copies it and adds position, pause
        // flag and event.
        JSONObject state = new JSONObject().put("ItemId", item).put("MediaSourceId", source1)
                .put("PlaySessionId", session).put("PlayMethod", direct ? "DirectStream" : "Transcode").put("CanSeek", true);
        // The token travels in the returned header map, which headersFor fills only when the
        // stream lies under base/Videos/.
        return new JSONObject().put("parse", 0).put("url", stream + "?" + queryString(streamOptions))
                .put("header", new JSONObject(headersFor(stream))).put("embySession", state);
    }

    /**
     * Example: 1,500 ms becomes 15,000,000 ticks, and a negative position is sent as 0. A stopped
     * report goes to /Stopped, a "Start" event to /Sessions/Playing, and any other event to
     * /Progress.
     */
    public void report(JSONObject state, String event, long positionMs, boolean paused, boolean stopped) throws Exception {
        // Emby positions are in 100 ns ticks.
        JSONObject body = new JSONObject(state.toString()).put("PositionTicks", Math.max(0, positionMs) * 10_000L)
                .put("IsPaused", paused).put("EventName", event);
        String suffix = stopped ? "/Stopped" : (event.equals("Start") ? "" : "/Progress");
        request(base + "/Sessions/Playing" + suffix, device, token, body);
    }

    /**
     * A new Reporter is needed for each playback session; a stopped one ignores every later call.
     */
    public Reporter track(JSONObject state) { return new Reporter(this, state); }

    /**
     * Merges position updates so that each reporter has at most one task queued or running, and
     * that task keeps sending the latest snapshot until none is pending.
     */
    public static final class Reporter implements Runnable {
        private final EmbyLibrary library;
        private final JSONObject state;
        /**
         * A monotonic clock, so the 10 s throttle is unaffected by wall-clock changes.
         */
        private final long began = System.nanoTime();
        /**
         * Starting at -10,000 lets the first update pass the throttle: at now 0, the gap is
         * exactly 10,000.
         */
        private long position, lastUpdate = -10_000;
        private String event = "TimeUpdate";
        /**
         * running means a task is queued or active, pending means a newer snapshot is unsent, and
         * started means a non-stop report has been delivered.
         */
        private boolean running, pending, paused, stopped, started;
        /**
         * With zero core threads and a maximum of one, all reporters send one request at a time on
         * a daemon thread that ends after 15 s idle. When the 32 queue slots are full, execute
         * throws RejectedExecutionException.
         */
        private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0, 1, 15L,
                TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(32),
                new ThreadFactory() { public Thread newThread(Runnable task) {
                    Thread thread = new Thread(task, "emby-checkin");
                    thread.setDaemon(true);
                    return thread;
                }});

        private Reporter(EmbyLibrary library, JSONObject state) {
            this.library = library;
            this.state = state;
        }

        public synchronized boolean matches(JSONObject other) {
            // A stopped reporter matches nothing, so a later call with the same session state is
            // not routed to it.
            return !stopped && other != null && state.optString("PlaySessionId")
                    .equals(other.optString("PlaySessionId"));
        }

        public synchronized void update(long currentPosition, boolean isPaused) {
            if (stopped) return;
            position = Math.max(0, currentPosition);
            // paused starts false, so a first call with isPaused true counts as a change and is
            // sent as "Pause".
            boolean changed = paused != isPaused;
            paused = isPaused;
            long now = (System.nanoTime() - began) / 1_000_000L;
            // Progress is reported at most every 10 s unless the pause state changes.
            if (!changed && now - lastUpdate < 10_000) return;
            lastUpdate = now;
            event = changed ? (paused ? "Pause" : "Unpause") : "TimeUpdate";
            pending = true;
            schedule();
        }

        /**
         * Only the first call counts; after it, update returns at once and the stop report carries
         * this final position.
         */
        public synchronized void stop(long finalPosition) {
            if (stopped) return;
            stopped = true;
            position = Math.max(0, finalPosition);
            pending = true;
            schedule();
        }

        /**
         * Runs under the caller's lock. On rejection running is reset while pending stays true, so
         * the next update or stop submits the task again.
         */
        private void schedule() {
            if (running) return;
            running = true;
            try {
                EXECUTOR.execute(this);
            } catch (RejectedExecutionException ignored) {
                running = false;
            }
        }

        /**
         * The network call runs outside the lock, so update and stop never wait on HTTP.
         */
        public void run() {
            while (true) {
                final long value;
                final boolean isPaused, isStopped;
                final String reportEvent;
                synchronized (this) {
                    if (!pending) {
                        // running is cleared under the same lock that schedule uses, so a new
                        // pending snapshot is either picked up by this loop or submitted as a new
                        // task.
                        running = false;
                        return;
                    }
                    pending = false;
                    value = position;
                    isPaused = paused;
                    isStopped = stopped;
                    // Until one report is delivered, every event goes out as "Start", so the
                    // server learns of the session first.
                    reportEvent = started ? event : "Start";
                }
                boolean delivered = true;
                try {
                    library.report(state, reportEvent, value, isPaused, isStopped);
                } catch (Exception ignored) {
                    delivered = false;
                }
                if (delivered) synchronized (this) { if (!isStopped) started = true; }
            }
        }
    }

    /**
     * A GET relative to the account base, authenticated like every other request.
     */
    private JSONObject get(String path) throws Exception {
        return request(base + path, device, token, null);
    }

    /**
     * The poster URL carries the item's Primary tag, or "" when there is none, and ends with a
     * fragment naming the account; imageHeaders strips that fragment before checking the URL.
     */
    private JSONObject card(JSONObject item) throws Exception {
        String id = segment(item.getString("Id"));
        String tag = item.optJSONObject("ImageTags") == null ? "" : item.getJSONObject("ImageTags").optString("Primary");
        return new JSONObject().put("vod_id", id).put("vod_name", item.optString("Name"))
                .put("vod_year", item.optString("ProductionYear")).put("vod_content", item.optString("Overview"))
                .put("vod_pic", base + "/Items/" + id + "/Images/Primary?maxWidth=500&tag=" + encode(tag)
                        + "#mm-emby=" + account);
    }

    /**
     * Each library view becomes a category whose type_id is later passed to list as its category;
     * the home list itself is always empty.
     */
    public JSONObject home() throws Exception {
        JSONArray views = get("/Users/" + user + "/Views").getJSONArray("Items"), classes = new JSONArray();
        for (int i = 0; i < views.length(); i++) {
            JSONObject view = views.getJSONObject(i);
            classes.put(new JSONObject().put("type_id", view.getString("Id")).put("type_name", view.optString("Name")));
        }
        return new JSONObject().put("class", classes).put("list", new JSONArray());
    }

    public JSONObject list(String category, String keyword, int page) throws Exception {
        // Example: page 3 gives offset 80, and a page of 0 or below is read as page 1.
        int offset = Math.max(0, page - 1) * PAGE_SIZE;
        String request = "/Users/" + user + "/Items?Recursive=true&IncludeItemTypes=Movie,Series,Video"
                + "&Fields=Overview,ProductionYear&Limit=" + PAGE_SIZE + "&StartIndex=" + offset;
        // The category id must pass segment because it is placed raw in the query.
        if (category.length() > 0) request += "&ParentId=" + segment(category);
        if (keyword.length() > 0) request += "&SearchTerm=" + encode(keyword);
        JSONObject response = get(request);
        JSONArray source = response.getJSONArray("Items"), cards = new JSONArray();
        for (int i = 0; i < source.length(); i++) cards.put(card(source.getJSONObject(i)));
        // Without TotalRecordCount, the total is taken as the items seen so far. Example: total 85
        // gives (85 + 39) / 40 = 3 pages, and pagecount is never below the page requested.
        int total = response.optInt("TotalRecordCount", offset + source.length());
        return new JSONObject().put("list", cards).put("page", page)
                .put("pagecount", Math.max(page, (total + PAGE_SIZE - 1) / PAGE_SIZE));
    }

    /**
     * For a series, all episodes are fetched; any other item becomes a single entry. Entries are
     * joined with '#' into vod_play_url.
     */
    public JSONObject detail(String id) throws Exception {
        JSONObject item = get("/Users/" + user + "/Items/" + segment(id) + "?Fields=MediaSources,Overview");
        JSONObject info = card(item);
        List<String> urls = new ArrayList<String>();
        if (item.optString("Type").equals("Series")) {
            // Pages of 200 are requested while the offset stays below 10,000, which allows at most
            // 50 requests.
            for (int offset = 0; offset < 10_000; ) {
                JSONObject response = get("/Shows/" + segment(id) + "/Episodes?UserId=" + user
                        + "&Fields=MediaSources&Limit=200&StartIndex=" + offset);
                JSONArray episodes = response.getJSONArray("Items");
                for (int i = 0; i < episodes.length(); i++) addEpisode(urls, episodes.getJSONObject(i));
                offset += episodes.length();
                int total = response.optInt("TotalRecordCount", offset);
                // An empty page ends the loop even when the total claims more, and a missing total
                // stops it after the first page.
                if (episodes.length() == 0 || offset >= total) break;
            }
        } else addEpisode(urls, item);
        StringBuilder play = new StringBuilder();
        for (String url : urls) {
            if (play.length() > 0) play.append('#');
            play.append(url);
        }
        return new JSONObject().put("list", new JSONArray().put(info.put("vod_play_from", "Emby")
                .put("vod_play_url", play.toString())));
    }

    /**
     * Adds one "name$url" entry whose URL has the form that resolve parses, using the first media
     * source's Id or else the item id.
     */
    private void addEpisode(List<String> urls, JSONObject item) throws Exception {
        String id = segment(item.getString("Id"));
        JSONArray sources = item.optJSONArray("MediaSources");
        String source = sources == null || sources.length() == 0 ? id : sources.getJSONObject(0).optString("Id", id);
        // '#' and '$' separate play entries, so they are swapped for full-width forms.
        String name = item.optString("Name", "正片").replace('#', '＃').replace('$', '＄');
        if (item.has("ParentIndexNumber") && item.has("IndexNumber")) {
            // Example: season 1, episode 3 named "Pilot" becomes "S1E3 Pilot".
            name = "S" + item.getInt("ParentIndexNumber") + "E" + item.getInt("IndexNumber") + " " + name;
        }
        urls.add(name + "$" + base + "/Videos/" + id + "/stream?Static=true&MediaSourceId=" + encode(source));
    }
}
