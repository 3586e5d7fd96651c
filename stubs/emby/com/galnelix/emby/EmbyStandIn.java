// Stand-in for an Emby server (none can be had here): a tiny HTTP server on 127.0.0.1 with the endpoints EmbyLibrary calls, serving a folder of media.
package com.galnelix.emby;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user with one password. Each folder directly in the media folder is a view (library); a file
 * in a view is a Movie, a folder in a view is a Series whose files are its episodes. Ids are the
 * URL-safe Base64 of the path relative to the media folder. Every call but the login needs the
 * X-Emby-Token that the login handed out (401 otherwise). Playback reports are kept in
 * {@link #reports} as "Path EventName PositionTicks".
 */
public final class EmbyStandIn implements AutoCloseable {
    private final File media;
    private final String user, password, userId = "u1";
    private final HttpServer server;
    /**
     * Only the latest login's token is accepted, because each login replaces it; a real Emby
     * server gives every login its own session token, and earlier ones stay valid.
     */
    private volatile String token;
    public final List<String> reports = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public EmbyStandIn(File media, String user, String password) throws IOException {
        this.media = media.getCanonicalFile();
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/emby/", this::handle);
        server.start();
    }

    /** The server root, as a user types it. */
    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    public static String id(String relative) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(relative.getBytes(StandardCharsets.UTF_8));
    }

    private File file(String id) throws IOException {
        File target = new File(media, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8)).getCanonicalFile();
        if (!target.getPath().startsWith(media.getPath()) || !target.exists()) throw new IOException("no such item");
        return target;
    }

    private String relative(File file) { return media.toURI().relativize(file.toURI()).getPath().replaceAll("/$", ""); }

    private JSONObject item(File file) throws Exception {
        String id = id(relative(file));
        boolean series = file.isDirectory();
        String name = file.getName().replaceFirst("\\.[^.]+$", "");
        JSONObject item = new JSONObject().put("Id", id).put("Name", name).put("Type", series ? "Series" : "Movie")
                .put("ImageTags", new JSONObject());
        if (!series) item.put("MediaSources", new JSONArray().put(new JSONObject().put("Id", id)));
        return item;
    }

    private static File[] sorted(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/emby".length());
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        requests.add(exchange.getRequestMethod() + " " + path + (raw == null ? "" : "?" + raw));
        byte[] body;
        try (InputStream input = exchange.getRequestBody()) { body = input.readAllBytes(); }
        try {
            if (path.equals("/Users/AuthenticateByName") && exchange.getRequestMethod().equals("POST")) {
                JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (!user.equals(login.optString("Username")) || !password.equals(login.optString("Pw"))) { send(exchange, 401, "Invalid user or password"); return; }
                token = UUID.randomUUID().toString().replace("-", "");
                json(exchange, new JSONObject().put("AccessToken", token).put("User", new JSONObject().put("Id", userId).put("Name", user)));
                return;
            }
            if (token == null || !token.equals(exchange.getRequestHeaders().getFirst("X-Emby-Token"))) { send(exchange, 401, "Access token is invalid or expired."); return; }
            String users = "/Users/" + userId;
            if (path.equals(users + "/Views")) {
                JSONArray views = new JSONArray();
                // Every view is reported with CollectionType "movies", even one that holds series,
                // where Emby reports each library's own type, such as "tvshows".
                for (File view : sorted(media)) if (view.isDirectory()) views.put(new JSONObject().put("Id", id(relative(view))).put("Name", view.getName()).put("CollectionType", "movies"));
                json(exchange, new JSONObject().put("Items", views).put("TotalRecordCount", views.length()));
            } else if (path.equals(users + "/Items")) {
                List<File> found = new ArrayList<>();
                // Only ParentId, SearchTerm, StartIndex and Limit are read. Recursive,
                // IncludeItemTypes and the other filters that Emby honours are ignored, so only
                // the direct entries of the views are listed or searched, and episodes inside a
                // series are never found here.
                String parent = query.getOrDefault("ParentId", ""), term = query.getOrDefault("SearchTerm", "").toLowerCase(Locale.ROOT);
                for (File view : parent.isEmpty() ? sorted(media) : new File[]{file(parent)})
                    if (view.isDirectory()) for (File entry : sorted(view))
                        if (entry.getName().toLowerCase(Locale.ROOT).contains(term)) found.add(entry);
                int start = Integer.parseInt(query.getOrDefault("StartIndex", "0")), limit = Integer.parseInt(query.getOrDefault("Limit", "100"));
                JSONArray items = new JSONArray();
                for (int i = start; i < Math.min(found.size(), start + limit); i++) items.put(item(found.get(i)));
                json(exchange, new JSONObject().put("Items", items).put("TotalRecordCount", found.size()));
            } else if (path.startsWith(users + "/Items/")) {
                json(exchange, item(file(path.substring((users + "/Items/").length()))));
            } else if (path.startsWith("/Shows/") && path.endsWith("/Episodes")) {
                File show = file(path.substring("/Shows/".length(), path.length() - "/Episodes".length()));
                JSONArray items = new JSONArray();
                int number = 0;
                // Every episode is put in season 1 and numbered by the sorted order of file names.
                // Emby takes season and episode numbers from the item's metadata instead.
                for (File episode : sorted(show)) if (episode.isFile()) items.put(item(episode).put("Type", "Episode").put("ParentIndexNumber", 1).put("IndexNumber", ++number));
                json(exchange, new JSONObject().put("Items", items).put("TotalRecordCount", items.length()));
            } else if (path.startsWith("/Items/") && path.endsWith("/PlaybackInfo")) {
                String id = path.substring("/Items/".length(), path.length() - "/PlaybackInfo".length());
                if (!file(id).isFile()) { json(exchange, new JSONObject().put("ErrorCode", "NoCompatibleStream")); return; }
                // A container that the device profile plays directly is streamed as it is; any other is offered as
                // HLS at a server-rooted address, whose one segment is the file itself (nothing is transcoded here).
                JSONObject profile = new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONObject("DeviceProfile");
                JSONObject direct = profile == null ? null : profile.optJSONArray("DirectPlayProfiles").optJSONObject(0);
                String name = file(id).getName(), session = UUID.randomUUID().toString().replace("-", "");
                boolean plays = direct == null || Arrays.asList(direct.optString("Container").split(",")).contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
                JSONObject source = new JSONObject().put("Id", id).put("SupportsDirectStream", plays);
                if (!plays) source.put("SupportsTranscoding", true).put("TranscodingUrl", "/videos/" + id + "/master.m3u8?MediaSourceId=" + id + "&PlaySessionId=" + session + "&api_key=" + token);
                json(exchange, new JSONObject().put("PlaySessionId", session).put("MediaSources", new JSONArray().put(source)));
            } else if (path.startsWith("/Videos/") && path.endsWith("/master.m3u8")) {
                // The playlist is the same for every item: one segment with a stated length of 10
                // seconds, whatever the file's real duration, pointing at the whole file. Emby's
                // playlists list the real segments of a transcoding.
                send(exchange, 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nstream?Static=true\n#EXT-X-ENDLIST\n");
            } else if (path.startsWith("/Sessions/Playing")) {
                JSONObject report = new JSONObject(new String(body, StandardCharsets.UTF_8));
                reports.add(path + " " + report.optString("EventName") + " " + report.optLong("PositionTicks"));
                send(exchange, 204, "");
            } else if (path.startsWith("/Videos/") && path.endsWith("/stream")) {
                stream(exchange, file(path.substring("/Videos/".length(), path.length() - "/stream".length())));
            } else {
                send(exchange, 404, "Not found");
            }
        } catch (IOException missing) {
            send(exchange, 404, String.valueOf(missing.getMessage()));
        } catch (Exception broken) {
            send(exchange, 500, String.valueOf(broken));
        }
    }

    /** The file's bytes, or the part that a single "bytes=a-b" range asks for. */
    private static void stream(HttpExchange exchange, File file) throws IOException {
        long length = file.length(), start = 0, end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] parts = range.substring(6).split("-", 2);
            if (!parts[0].isEmpty()) start = Long.parseLong(parts[0]);
            if (parts.length > 1 && !parts[1].isEmpty()) end = Math.min(end, Long.parseLong(parts[1]));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Every stream is labelled video/mp4 whatever its container, where Emby sends the media
        // type of the file itself.
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        long count = Math.max(0, end - start + 1);
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (OutputStream out = exchange.getResponseBody(); RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(start);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) break;
                try { out.write(buffer, 0, read); } catch (IOException gone) { return; }
                count -= read;
            }
        }
    }

    private static void json(HttpExchange exchange, JSONObject value) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, value.toString());
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
