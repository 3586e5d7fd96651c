package com.galnelix.marcomovie;

import com.galnelix.catpaw.CatPawHost;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** CatPaw engine backed by the local {@link CatPawHost} executor. */
final class CatPawEngine implements SourceEngine {
    private final CatPawHost host;
    private final String api;
    CatPawEngine(MainActivity activity, Cms.Site site) { host = new CatPawHost(activity); api = site.api; }

    private String query(String... values) throws Exception {
        StringBuilder url = new StringBuilder(api);
        for (int i = 0; i < values.length; i += 2) {
            url.append(url.indexOf("?") < 0 ? '?' : '&')
               .append(URLEncoder.encode(values[i], "UTF-8"))
               .append('=')
               .append(URLEncoder.encode(values[i + 1], "UTF-8"));
        }
        return host.read(url.toString());
    }
    @Override public String home() throws Exception { return query(); }
    @Override public String homeVideos() throws Exception { return query(); }
    @Override public String category(String tid, int page) throws Exception { return query("ac", "detail", "t", tid, "pg", String.valueOf(page)); }
    @Override public String category(String tid, int page, Map<String, String> selected) throws Exception {
        // The selected filter map is serialized to a JSON object string and sent URL-encoded as
        // the ext parameter.
        return query("ac", "detail", "t", tid, "pg", String.valueOf(page), "filter", "true", "ext", new JSONObject(selected).toString());
    }
    @Override public String detail(String id) throws Exception { return query("ac", "detail", "ids", id); }
    @Override public String search(String keyword, int page) throws Exception { return query("wd", keyword, "pg", String.valueOf(page)); }
    @Override public String player(String flag, String id) throws Exception {
        JSONObject result = new JSONObject(query("play", id, "flag", flag));
        resolveLocal(result);
        return result.toString();
    }

    private Object resolveLocal(Object value) throws Exception {
        if (value instanceof String && ((String) value).startsWith("catpaw://")) {
            return host.resolve((String) value);
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                object.put(key, resolveLocal(object.opt(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, resolveLocal(array.opt(i)));
            }
        }
        return value;
    }

    @Override public boolean requiresExternalRuntime() { return false; }
}
