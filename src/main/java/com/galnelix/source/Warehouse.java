/*
 * Resolves a multi-depot catalog into one usable config. resolve decodes the root text and returns
 * it unchanged once validated if it is not a catalog; otherwise Walk fetches children through the
 * caller's Reader, descends into nested catalogs and returns the first child that passes the
 * Validator. depots turns each catalog's entries into absolute, de-duplicated http(s) URLs. The
 * chosen config is tagged with every depot found and the root URL, and retainDirectory merges old
 * and new depot lists when a config is replaced.
 */
package com.galnelix.source;

import java.io.IOException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure multi-depot parser/resolver. Fetching and validation are supplied
 * by the caller through callbacks.
 */
public final class Warehouse {
    /**
     * Keys written into the returned config: the top-level catalog URL, the URL the chosen child
     * came from, and the flat depot list.
     */
    public static final String ROOT = "_marco_warehouse";
    public static final String ORIGIN = "_marco_origin";
    public static final String DEPOTS = "_marco_depots";

    public interface Reader { String read(String url) throws Exception; }
    public interface Decoder { JSONObject decode(String text) throws Exception; }
    public interface Validator { void validate(String body, String url) throws Exception; }

    private Warehouse() {}

    /**
     * Reads the urls, storeHouse and depots arrays in that order, at most 256 items each, and
     * returns {name, url} objects.
     */
    public static JSONArray depots(JSONObject root, String originUrl) throws Exception {
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        String[] keys = {"urls", "storeHouse", "depots"};
        for (String key : keys) {
            JSONArray raw = root.optJSONArray(key);
            if (raw == null) continue;
            for (int i = 0; i < Math.min(256, raw.length()); i++) {
                JSONObject item = raw.optJSONObject(i);
                if (item == null) continue;
                String value = item.optString("url", item.optString("sourceUrl", item.optString("api", ""))).trim();
                // Accepts absolute http(s) URLs, root or relative paths, or a bare token ending in
                // a short extension such as depot.json?x=1.
                boolean plausible = value.startsWith("http://") || value.startsWith("https://")
                        || value.startsWith("/") || value.startsWith("./") || value.startsWith("../")
                        || value.matches("[^\\s]+\\.[a-zA-Z0-9]{1,8}(?:[?#].*)?");
                if (value.length() == 0 || !plausible) continue;
                try {
                    URL resolved = (originUrl != null && originUrl.length() != 0)
                            ? new URL(new URL(originUrl), value) : new URL(value);
                    if (!"http".equals(resolved.getProtocol()) && !"https".equals(resolved.getProtocol())) continue;
                    if (resolved.getUserInfo() != null || resolved.getHost().length() == 0) continue;
                    // Converting the host to ASCII makes Unicode and ASCII spellings of one host
                    // de-duplicate to one string; rebuilding from the file part also drops any
                    // #fragment.
                    String ascii = new URL(resolved.getProtocol(), IDN.toASCII(resolved.getHost()),
                            resolved.getPort(), resolved.getFile()).toString();
                    if (!seen.add(ascii)) continue;
                    // The default name counts only accepted entries, so skipped items leave no
                    // gaps.
                    String name = item.optString("name", item.optString("sourceName", "仓库 " + (out.length() + 1)));
                    out.put(new JSONObject().put("name", name).put("url", ascii));
                } catch (IllegalArgumentException | MalformedURLException ignored) {}
            }
        }
        return out;
    }

    /**
     * An empty sites or lives array does not count as a formal source, but any api key does.
     */
    public static boolean isCatalog(JSONObject root) {
        JSONArray sites = root.optJSONArray("sites");
        JSONArray lives = root.optJSONArray("lives");
        boolean hasFormalSource = (sites != null && sites.length() != 0)
                || (lives != null && lives.length() != 0) || root.has("api");
        return !hasFormalSource && (root.has("urls") || root.has("storeHouse") || root.has("depots"));
    }

    public static String resolve(String rootText, String rootUrl, Reader reader,
                                 Decoder decoder, Validator validator) throws Exception {
        JSONObject root = decoder.decode(rootText);
        if (!isCatalog(root)) {
            validator.validate(rootText, rootUrl);
            return rootText;
        }
        Walk walk = new Walk(reader, decoder, validator);
        // Marking the root seen stops a child that points back at it from being fetched again.
        walk.seen.add(rootUrl);
        JSONObject selected = walk.visit(root, rootUrl, "", 0);
        JSONArray all = new JSONArray();
        for (JSONObject item : walk.entries.values()) all.put(item);
        // The selected child config is mutated to carry every depot found at any level, not only
        // those on the chosen path.
        return selected.put(DEPOTS, all).put(ROOT, rootUrl == null ? "" : rootUrl).toString();
    }

    /** Preserves the user-visible directory while swapping in a new child set. */
    public static String retainDirectory(String newText, String fallbackOrigin, String oldText,
                                         Decoder decoder) throws Exception {
        JSONObject oldConfig = decoder.decode(oldText);
        JSONObject newConfig = decoder.decode(newText);
        // Old entries come first; a url present in both keeps its old position but takes the new
        // object, and new urls are appended.
        Map<String, JSONObject> merged = new LinkedHashMap<>();
        for (JSONObject source : new JSONObject[]{oldConfig, newConfig}) {
            JSONArray items = source.optJSONArray(DEPOTS);
            if (items == null) continue;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) merged.put(item.optString("url"), item);
            }
        }
        JSONArray depots = new JSONArray();
        for (JSONObject item : merged.values()) depots.put(item);
        // ORIGIN falls back to fallbackOrigin only when the new config lacks it.
        return newConfig.put(DEPOTS, depots)
                .put(ROOT, oldConfig.optString(ROOT))
                .put(ORIGIN, newConfig.optString(ORIGIN, fallbackOrigin)).toString();
    }

    /**
     * State for one resolve call: URLs already tried, depot entries from all levels in discovery
     * order, a 60-second deadline and a fetch count capped at 32.
     */
    private static final class Walk {
        final Reader reader; final Decoder decoder; final Validator validator;
        final Set<String> seen = new HashSet<>();
        final Map<String, JSONObject> entries = new LinkedHashMap<>();
        final long deadline = System.nanoTime() + 60_000_000_000L;
        int requests;
        Walk(Reader reader, Decoder decoder, Validator validator) {
            this.reader = reader; this.decoder = decoder; this.validator = validator;
        }
        JSONObject visit(JSONObject catalog, String catalogUrl, String parentName, int depth) throws Exception {
            if (depth >= 6) throw new IOException("多仓嵌套超过 6 层");
            JSONArray children = depots(catalog, catalogUrl);
            for (int i = 0; i < children.length(); i++) {
                JSONObject item = children.getJSONObject(i);
                // Names gain the parent path, e.g. "A / B / C" two levels down; the first entry
                // stored for a URL keeps its name.
                if (parentName.length() > 0) item.put("name", parentName + " / " + item.optString("name"));
                if (!entries.containsKey(item.optString("url"))) entries.put(item.optString("url"), item);
            }
            // Try children in order until one yields a usable config or the request budget runs out.
            for (int i = 0; i < children.length(); i++) {
                if (requests >= 32 || System.nanoTime() >= deadline
                        || Thread.currentThread().isInterrupted()) break;
                JSONObject item = children.getJSONObject(i);
                String url = item.optString("url");
                if (!seen.add(url)) continue;
                requests++;
                try {
                    String body = reader.read(url);
                    JSONObject nested = decoder.decode(body);
                    // If the nested catalog yields nothing, its IOException is caught below and
                    // the next sibling is tried under the same budget.
                    if (isCatalog(nested)) return visit(nested, url, item.optString("name"), depth + 1);
                    validator.validate(body, url);
                    return nested.put(ORIGIN, url);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception ignored) {}
            }
            throw new IOException("多仓没有可读取的子仓库，地址失效或存在循环引用");
        }
    }
}
