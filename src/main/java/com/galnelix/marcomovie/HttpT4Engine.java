/*
 * Serves each SourceEngine call as an HTTP request to a type-4 site's api URL, passing operation
 * parameters plus an optional "extend" value taken from the site's ext. The extension is resolved
 * lazily once: fetched if it is an HTTP URL, else used as text. Each response is parsed as a JSON
 * object and returned re-serialized.
 */
package com.galnelix.marcomovie;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Source engine for type-4 sites whose API is served over HTTP. */
public final class HttpT4Engine implements SourceEngine {
    private final Cms.Site site;
    private String extension;

    public static boolean eligible(Cms.Site site) {
        return site.type == 4 && Cms.isHttp(site.api);
    }

    public HttpT4Engine(Cms.Site site) {
        if (!eligible(site)) throw new IllegalArgumentException("Unsupported T4 source");
        this.site = site;
    }

    /**
     * Synchronized and cached so concurrent first calls share one fetch; if the fetch throws, the
     * field stays null and the next call retries.
     */
    private synchronized String extension() throws Exception {
        if (extension != null) return extension;
        String raw = site.ext == null || site.ext == JSONObject.NULL ? "" : site.ext.toString();
        extension = (Cms.isHttp(raw) ? Cms.fetch(raw, Cms.inheritedHeaders(site.api, raw, site.headers)) : raw).trim();
        return extension;
    }

    /**
     * Parameters alternate name, value; an odd count throws ArrayIndexOutOfBoundsException. A
     * repeated name keeps its first position but takes the later value.
     */
    private String call(String... parameters) throws Exception {
        String ext = extension();
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (int index = 0; index < parameters.length; index += 2) {
            values.put(parameters[index], parameters[index + 1]);
        }
        if (!ext.isEmpty()) {
            values.put("extend", ext);
        }
        String[] flat = new String[values.size() * 2];
        int flatIndex = 0;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            flat[flatIndex++] = entry.getKey();
            flat[flatIndex++] = entry.getValue();
        }
        // Long extensions are sent as a form body instead of in the query string.
        String body = ext.length() > 1000 ? Cms.fetch(site.api, site.headers, values)
                : Cms.fetch(Cms.query(site.api, flat), site.headers);
        // Parsing rejects bodies that are not a JSON object with a JSONException.
        return new JSONObject(body).toString();
    }

    @Override
    public String home() throws Exception { return call("filter", "true"); }

    @Override
    public String category(String category, int page) throws Exception {
        return category(category, page, Collections.emptyMap());
    }

    @Override
    public String category(String category, int page, Map<String, String> filters) throws Exception {
        // Filters are JSON-encoded, passed through basicAuthorization with its first six
        // characters dropped, and made URL-safe by swapping + and / for - and _; empty filters
        // encode "{}".
        String token = Cms.basicAuthorization(new JSONObject(filters).toString()).substring(6)
                .replace('+', '-').replace('/', '_');
        return call("ac", "detail", "t", category, "pg", Integer.toString(page), "ext", token);
    }

    @Override
    public String detail(String id) throws Exception { return call("ac", "detail", "ids", id); }

    @Override
    public String search(String keyword, int page) throws Exception {
        return call("wd", keyword, "quick", "false", "pg", Integer.toString(page));
    }

    @Override
    public String player(String flag, String id) throws Exception { return call("play", id, "flag", flag); }

    @Override
    public boolean requiresExternalRuntime() {
        return false;
    }
}
