/*
 * Builds the three filter dimensions (class, area, year) for a video list and applies the user's
 * selections. definitions() reads an optional "filters" section of a JSON body into server-backed
 * definitions. Any dimension it lacks falls back to a local definition, seeded with defaults plus
 * values split out of the loaded videos. remoteValues() turns a selection map keyed by dimension
 * into request parameters keyed by each remote definition's key. apply() filters videos in memory
 * for the non-remote definitions through matchesVideo and matches, where an empty selected value
 * means no filter.
 */
package com.galnelix.marcomovie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VideoFilters {
    /**
     * DIMENSIONS and LABELS are parallel arrays: definitions() finds a label by the dimension's
     * index in DIMENSIONS, so the two orders must stay matched.
     */
    static final String[] DIMENSIONS = {"class", "area", "year"};
    static final String[] LABELS = {"类型", "国家 / 地区", "年份"};

    static boolean allowedKey(String key) {
        // remoteValues consults this only for local definitions, and each of the three dimension
        // names is listed, so any local selection can be sent as a parameter.
        return Arrays.asList("class", "genre", "area", "region", "country", "year", "lang", "by").contains(key);
    }

    /**
     * Key is trimmed and lowercased, and year is tested before area and area before class, so a
     * name hitting several groups takes the first. For example key " Region " becomes "region" and
     * maps to "area"; an unrecognised filter gives "", which definitions() skips.
     */
    static String dimension(String key, String name) {
        String id = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        String label = name == null ? "" : name.trim();
        if (id.equals("year") || id.equals("yr") || label.contains("年份") || label.contains("年代")) {
            return "year";
        }
        if (Arrays.asList("area", "region", "country").contains(id)
            || label.contains("地区") || label.contains("国家") || label.contains("产地") || label.contains("区域")) {
            return "area";
        }
        if (Arrays.asList("class", "genre", "type", "cateid", "plot", "style").contains(id)
            || label.contains("类型") || label.contains("题材") || label.contains("剧情")
            || label.contains("分类") || label.contains("风格")) {
            return "class";
        }
        return "";
    }

    static List<Definition> definitions(String body, String website, List<Cms.Video> videos) {
        Map<String, Definition> remote = new LinkedHashMap<String, Definition>();
        try {
            // "filters" may be one array for every site or an object keyed by website; any other
            // shape yields no remote definitions, and a body that is not JSON is caught below so
            // all three dimensions fall back to local lists.
            Object root = new JSONObject(body).opt("filters");
            JSONArray arr = root instanceof JSONArray ? (JSONArray) root
                : root instanceof JSONObject ? ((JSONObject) root).optJSONArray(website) : null;
            // At most 32 filter items and 256 values per item are read, bounding work on large
            // responses.
            if (arr != null) for (int i = 0; arr != null && i < Math.min(arr.length(), 32); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String key = item.optString("key"), dim = dimension(key, item.optString("name"));
                // Items with an unknown dimension, an empty key or a key over 64 characters are
                // dropped.
                if (dim.isEmpty() || key.isEmpty() || key.length() > 64) continue;
                JSONArray values = item.optJSONArray("value");
                if (values == null) values = item.optJSONArray("values");
                Definition d = new Definition(dim, key, LABELS[Arrays.asList(DIMENSIONS).indexOf(dim)], true);
                Set<String> seen = new HashSet<String>();
                // Seeding with the empty string rejects blank values, and seen.add also drops a
                // repeated value, keeping the first label given for it.
                seen.add("");
                for (int j = 0; values != null && j < Math.min(values.length(), 256); j++) {
                    JSONObject o = values.optJSONObject(j);
                    // A value entry may be a plain string, used as both value and label, or an
                    // object using v/value and n/name, with the label defaulting to the value.
                    String value = o == null ? values.optString(j) : o.optString("v", o.optString("value"));
                    String label = o == null ? value : o.optString("n", o.optString("name", value));
                    // Server catch-all labels are dropped because every Definition already starts
                    // with its own catch-all choice.
                    if (!label.equals("全部") && !label.equals("不限") && !value.isEmpty() && !label.isEmpty() && seen.add(value))
                        d.choices.add(new Choice(label, value));
                }
                // size() > 1 means at least one real choice beside the catch-all. The first
                // definition per dimension wins unless a later one's key equals the dimension
                // name; for keys "genre" then "class", the "class" one replaces it.
                if (d.choices.size() > 1 && (!remote.containsKey(dim) || key.equalsIgnoreCase(dim))) remote.put(dim, d);
            }
        } catch (JSONException ignored) {}
        List<Definition> out = new ArrayList<Definition>();
        // The result always has exactly three definitions in DIMENSIONS order, each remote when
        // the server supplied one.
        for (int i = 0; i < DIMENSIONS.length; i++) {
            String dim = DIMENSIONS[i];
            Definition d = remote.get(dim);
            if (d == null) {
                d = new Definition(dim, dim, LABELS[i], false);
                Set<String> values = new LinkedHashSet<String>();
                if (dim.equals("class")) Collections.addAll(values, "剧情", "喜剧", "动作", "爱情", "科幻", "悬疑", "犯罪", "惊悚", "动画", "纪录片");
                if (dim.equals("area")) Collections.addAll(values, "中国大陆", "中国香港", "中国台湾", "美国", "英国", "日本", "韩国", "法国", "印度", "泰国");
                // Fallback years run from the current year Y down to Y-15, sixteen values, newest
                // first.
                if (dim.equals("year")) for (int current = Calendar.getInstance().get(Calendar.YEAR), y = current; y >= current - 15; y--) values.add(String.valueOf(y));
                for (Cms.Video video : videos) {
                    String raw = dim.equals("class") ? video.genre : dim.equals("area") ? video.area : video.year;
                    if (raw == null) continue;
                    // Fields are split on spaces, slashes, commas, semicolons and pipes in ASCII
                    // or full-width form, so "Action / Comedy" gives two values; the LinkedHashSet
                    // keeps defaults first and drops duplicates, and pieces over 24 characters or
                    // beyond 256 collected values are skipped.
                    for (String value : raw.split("[ /、,，;；|]+")) {
                        value = value.trim();
                        if (value.isEmpty() || value.length() > 24 || values.size() >= 256) continue;
                        values.add(value);
                    }
                }
                // Local choices use the same string as label and value.
                for (String value : values) d.choices.add(new Choice(value, value));
            }
            out.add(d);
        }
        return out;
    }

    static Map<String, String> remoteValues(List<Definition> definitions, Map<String, String> values) {
        return remoteValues(definitions, values, false);
    }

    /**
     * Remote definitions emit the selection under their server key; local ones emit only when
     * includeLocal is set, under the dimension name, with three long area names shortened to the
     * forms normalizeAreaText also produces.
     */
    static Map<String, String> remoteValues(List<Definition> definitions,
                                            Map<String, String> values,
                                            boolean includeLocal) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Definition definition : definitions) {
            String value = values.get(definition.dimension);
            if (value == null || value.isEmpty()) continue;
            if (definition.remote) result.put(definition.key, value);
            else if (includeLocal && allowedKey(definition.dimension)) {
                if (definition.dimension.equals("area")) {
                    value = value.replace("中国大陆", "大陆").replace("中国香港", "香港")
                        .replace("中国台湾", "台湾");
                }
                result.put(definition.dimension, value);
            }
        }
        return result;
    }

    /**
     * True when some non-remote definition has a selection, i.e. when apply() would actually
     * filter.
     */
    static boolean hasLocal(List<Definition> definitions, Map<String, String> values) {
        for (Definition definition : definitions) {
            String value = values.get(definition.dimension);
            if (!definition.remote && value != null && !value.isEmpty()) return true;
        }
        return false;
    }

    /**
     * A video survives only if it matches every local selection; remote definitions are skipped
     * since the server applied them. The selected value is turned back into its label first, and a
     * value not among the choices yields the catch-all label, which is then matched as text.
     */
    static List<Cms.Video> apply(List<Cms.Video> videos, List<Definition> definitions, Map<String, String> selected) {
        List<Cms.Video> out = new ArrayList<Cms.Video>();
        for (Cms.Video video : videos) {
            boolean keep = true;
            for (Definition definition : definitions) {
                String value = selected.get(definition.dimension);
                if (definition.remote || value == null || value.isEmpty()) continue;
                keep = matchesVideo(video, definition.labelFor(value), definition.dimension);
                if (!keep) break;
            }
            if (keep) out.add(video);
        }
        return out;
    }

    /**
     * Removes generic category words and separators; a genre made only of those counts as empty,
     * so matchesVideo falls back to wider text.
     */
    private static boolean meaningfulGenre(String genre) {
        if (genre == null) return false;
        String text = genre.replace("电影", "").replace("电视剧", "").replace("连续剧", "")
            .replace("剧集", "").replace("综艺", "").replace("动漫", "").replace("影视", "");
        text = text.replaceAll("[ /、,，;；|]+", "").trim();
        return !text.isEmpty();
    }

    /**
     * Joins trimmed non-blank fields with single spaces; all-blank input gives "", which matches()
     * rejects.
     */
    private static String joinFields(String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) continue;
            if (text.length() > 0) text.append(' ');
            text.append(value.trim());
        }
        return text.toString();
    }

    /**
     * Year and area use their own field when non-blank, otherwise free-text fields. Class checks
     * genre, or tag and remarks, when the genre is meaningful; otherwise it searches genre, tag,
     * remarks, description and title together.
     */
    static boolean matchesVideo(Cms.Video video, String label, String dimension) {
        if (video == null) return false;
        if (dimension.equals("year")) {
            return video.year != null && !video.year.trim().isEmpty()
                ? matches(video.year, label, "year")
                : matches(joinFields(video.remarks, video.tag, video.title), label, "year");
        }
        if (dimension.equals("area")) {
            return video.area != null && !video.area.trim().isEmpty()
                ? matches(video.area, label, "area")
                : matches(joinFields(video.remarks, video.tag, video.description, video.title), label, "area");
        }
        if (meaningfulGenre(video.genre)) {
            return matches(video.genre, label, "class") || matches(joinFields(video.tag, video.remarks), label, "class");
        }
        return matches(joinFields(video.genre, video.tag, video.remarks, video.description, video.title), label, "class");
    }

    /**
     * Maps synonyms and language or show-type words to one region name; applied to both text and
     * label, so differently written forms of the same region still meet.
     */
    private static String normalizeAreaText(String text) {
        return text
            .replace("中国大陆", "大陆").replace("内地", "大陆")
            .replace("国产", "大陆").replace("国语", "大陆").replace("普通话", "大陆")
            .replace("中国香港", "香港").replace("港剧", "香港").replace("港片", "香港").replace("粤语", "香港")
            .replace("中国台湾", "台湾").replace("台剧", "台湾")
            .replace("欧美", "美国").replace("好莱坞", "美国").replace("美剧", "美国")
            .replace("韩剧", "韩国").replace("韩语", "韩国")
            .replace("日剧", "日本").replace("日语", "日本").replace("日漫", "日本")
            .replace("英剧", "英国").replace("泰剧", "泰国");
    }

    static boolean matches(String text, String label, String dimension) {
        // Blank text or blank label never matches.
        if (text == null || text.trim().isEmpty() || label == null || label.trim().isEmpty()) return false;
        if (dimension.equals("area")) {
            text = normalizeAreaText(text);
            label = normalizeAreaText(label);
        }
        if (dimension.equals("year")) {
            // The label must not touch another digit on either side, so "2019" matches "2019-05"
            // but not "120190"; Pattern.quote keeps the label literal.
            return text.matches(".*(?<![0-9])" + Pattern.quote(label) + "(?![0-9]).*");
        }
        // Area and class use a case-insensitive substring test under Locale.ROOT.
        String source = text.toLowerCase(Locale.ROOT);
        String keyword = label.toLowerCase(Locale.ROOT);
        if (source.contains(keyword)) return true;
        // Class labels longer than two characters are retried with one trailing suffix character
        // removed, if at least two characters remain; a three-character label ending in one of
        // those becomes a two-character core.
        if (dimension.equals("class") && keyword.length() > 2) {
            String core = keyword.replaceAll("[片剧漫]$", "");
            return core.length() >= 2 && source.contains(core);
        }
        return false;
    }

    static final class Definition {
        /**
         * remote marks definitions supplied by the server; key is the parameter name sent for
         * them.
         */
        final String dimension, key, label; boolean remote;
        final List<Choice> choices = new ArrayList<Choice>();
        Definition(String dimension, String key, String label, boolean remote) {
            this.dimension = dimension; this.key = key; this.label = label; this.remote = remote;
            // Every definition begins with a catch-all choice whose value is empty, which is why
            // an empty selection means no filter and choices.size() counts it.
            choices.add(new Choice("全部", ""));
        }

        /**
         * Returns the label of the first choice with an equal value, or the catch-all label when
         * none matches.
         */
        String labelFor(String value) {
            for (Choice choice : choices) if (choice.value.equals(value)) return choice.label;
            return "全部";
        }
    }

    static final class Choice {
        final String label, value;
        Choice(String label, String value) { this.label = label; this.value = value; }
    }
}
