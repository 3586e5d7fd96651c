package com.galnelix.marcomovie;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preference schema for the "movie" preferences: the user settings that backup, restore and
 * "restore defaults" carry, the clamps that turn a stored value into the one actually used, and
 * the checks a restored backup goes through. Reading and writing go through activity.prefs.
 */
final class Prefs {
    private Prefs() {
    }

    /**
     * Appearance and playback settings. Sources, sign-ins, sync state, history and the phone-only
     * mobile_* keys are not listed: restore keeps them and the phone's reset removes the mobile
     * keys on its own.
     */
    static final String[] KEYS = {
            "aspect", "audio_effect", "auto_next", "buffer_seconds", "danmaku_default", "decoder_mode",
            "episodes_descending", "experimental_csp", "home_ambient", "home_columns",
            "nav_scale_percent", "only_allow_https_plugins", "picture_effect", "play_speed",
            "player_always_show_clock", "player_engine", "prefer_aac", "reduced", "reduced_transparency",
            "repeat_mode", "search_threads", "search_timeout", "show_hero_banner", "software_audio",
            "startup_animation", "subtitle_bottom", "subtitle_offset_x", "subtitle_size", "subtitle_style",
            "subtitle_weight", "tunneled_playback", "tv_ambient_percent", "tv_dock_position",
            "tv_navigation_mode", "tv_player_style", "tv_player_top_right_hud", "ui_scale_percent",
            "video_output", "wallpaper_dim", "wallpaper_enabled"};

    private static final Set<String> BOOLEANS = new HashSet<>(Arrays.asList(
            "auto_next", "danmaku_default", "episodes_descending", "experimental_csp", "home_ambient",
            "only_allow_https_plugins", "player_always_show_clock", "prefer_aac", "reduced",
            "reduced_transparency", "show_hero_banner", "software_audio", "startup_animation",
            "tunneled_playback", "tv_player_top_right_hud", "wallpaper_enabled"));

    /**
     * Inclusive bounds of the choice settings, taken from the values their pickers store. A
     * restored value outside them is skipped.
     */
    private static final Map<String, int[]> RANGES = new HashMap<>();
    static {
        RANGES.put("aspect", new int[]{0, 4});
        RANGES.put("audio_effect", new int[]{0, 3});
        RANGES.put("picture_effect", new int[]{0, 3});
        RANGES.put("buffer_seconds", new int[]{15, 50});
        RANGES.put("decoder_mode", new int[]{0, 2});
        // player_engine stores 0 (Exo), 1 (system) or 2 (IJK mode).
        RANGES.put("player_engine", new int[]{0, 2});
        RANGES.put("video_output", new int[]{0, 1});
        RANGES.put("repeat_mode", new int[]{0, 2});
        RANGES.put("home_columns", new int[]{5, 8});
        RANGES.put("search_threads", new int[]{2, 6});
        RANGES.put("tv_ambient_percent", new int[]{0, 100});
        RANGES.put("tv_dock_position", new int[]{0, 1});
        RANGES.put("tv_navigation_mode", new int[]{0, 1});
        RANGES.put("tv_player_style", new int[]{0, 1});
        // The phone offers 90-120 and the TV 100-120.
        RANGES.put("ui_scale_percent", new int[]{90, 120});
    }

    /** SubtitleOverlayView.STYLE_NAMES holds 8 presets. */
    private static final int SUBTITLE_STYLE_LAST = 7;

    /** Navigation text and button size, 85 % to 140 % as the pickers offer. */
    static int clampNavScale(int value) {
        return clamp(value, 85, 140);
    }

    /** Per-source search wait, 10 to 30 seconds as the pickers offer. */
    static int clampSearchTimeoutSeconds(int value) {
        return clamp(value, 10, 30);
    }

    /** The background style shares the subtitle_style presets. */
    static int clampSubtitleBgStyle(int value) {
        return clampSubtitleStyle(value);
    }

    /** Distance above the bottom in dp; the overlay scales it over 0..180. */
    static int clampSubtitleBottom(int value) {
        return clamp(value, 0, 180);
    }

    /** Horizontal offset in percent of the overlay's travel, left or right. */
    static int clampSubtitleOffsetX(int value) {
        return clamp(value, -100, 100);
    }

    /** Text size in thousandths of the view height: 25..65 as the size slider and pinch allow. */
    static int clampSubtitleSize(int value) {
        return clamp(value, 25, 65);
    }

    /** Index into SubtitleOverlayView.STYLE_NAMES. */
    static int clampSubtitleStyle(int value) {
        return clamp(value, 0, SUBTITLE_STYLE_LAST);
    }

    /** Font weight slider, 0..100. */
    static int clampSubtitleWeight(int value) {
        return clamp(value, 0, 100);
    }

    /** Wallpaper dimming in percent of full black. */
    static int clampWallpaperDim(int value) {
        return clamp(value, 0, 100);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** True only for the header that the backup export writes. */
    static boolean isBackupObject(String format, String schema, int version) {
        return "MarcoMovie-1".equals(format) && "marco-movie-backup".equals(schema) && version == 1;
    }

    /**
     * The export embeds a JSON object config as an object and anything else as its raw text.
     * Returns the config text, or null when the value is neither or blank.
     */
    static String extractBackupConfigJson(Object value) {
        if (value instanceof JSONObject) return value.toString();
        if (value instanceof String && !((String) value).trim().isEmpty()) return ((String) value).trim();
        return null;
    }

    /**
     * Returns the value to store for a restored setting as Boolean, Integer or Float, or null to
     * skip an unknown key or a value of the wrong type or outside its choices.
     */
    static Object sanitizeSetting(String key, Object value) {
        if (key == null || value == null || value == JSONObject.NULL) return null;
        if (BOOLEANS.contains(key)) return value instanceof Boolean ? value : null;
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        if ("play_speed".equals(key)) {
            // The speed pickers offer 0.5x to 2x.
            return number >= 0.5 && number <= 2.0 ? (float) number : null;
        }
        if (number != Math.rint(number) || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) return null;
        int whole = (int) number;
        switch (key) {
            case "nav_scale_percent": return clampNavScale(whole);
            case "search_timeout": return clampSearchTimeoutSeconds(whole);
            case "subtitle_bottom": return clampSubtitleBottom(whole);
            case "subtitle_offset_x": return clampSubtitleOffsetX(whole);
            case "subtitle_size": return clampSubtitleSize(whole);
            case "subtitle_style": return clampSubtitleStyle(whole);
            case "subtitle_weight": return clampSubtitleWeight(whole);
            case "wallpaper_dim": return clampWallpaperDim(whole);
            default:
                int[] range = RANGES.get(key);
                return range != null && whole >= range[0] && whole <= range[1] ? whole : null;
        }
    }

    /**
     * Returns the string to store for restored user data, or null to skip it. selected_site must
     * be a non-blank key; favorites keep the items with an id and a site, and search history keeps
     * the non-blank strings. Both lists may come as an array or as array text.
     */
    static String sanitizeUserData(String key, Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if ("selected_site".equals(key)) {
            return value instanceof String && !((String) value).trim().isEmpty() ? ((String) value).trim() : null;
        }
        boolean favorites = "favorites".equals(key);
        if (!favorites && !"global_search_history".equals(key)) return null;
        try {
            JSONArray items = value instanceof JSONArray ? (JSONArray) value : new JSONArray(String.valueOf(value));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                Object item = items.get(i);
                if (favorites) {
                    if (item instanceof JSONObject && !((JSONObject) item).optString("id").isEmpty()
                            && !((JSONObject) item).optString("site").isEmpty()) kept.put(item);
                } else if (item instanceof String && !((String) item).trim().isEmpty()) {
                    kept.put(item);
                }
            }
            return kept.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
