/*
 * Reads string, int and boolean values from a JSONObject that may be null, returning the caller's
 * fallback when the object is null, the key is absent or the value is JSON null.
 */
package com.galnelix.source;

import org.json.JSONObject;

/** Null-proof helpers for the JSONObject.opt family. */
public final class Json {
    private Json() {}

    public static String str(JSONObject object, String key, String fallback) {
        if (object == null || !object.has(key) || object.isNull(key)) return fallback;
        java.lang.Object value = object.opt(key);
        if (value == null || JSONObject.NULL.equals(value)) return fallback;
        // Any value type is stringified and trimmed, so a blank result such as "  " also yields
        // the fallback.
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? fallback : text;
    }

    public static String str(JSONObject object, String key) {
        return str(object, key, "");
    }

    public static int integer(JSONObject object, String key, int fallback) {
        if (object == null || !object.has(key) || object.isNull(key)) return fallback;
        // optInt also falls back when the value cannot be read as a number.
        return object.optInt(key, fallback);
    }

    public static boolean bool(JSONObject object, String key, boolean fallback) {
        if (object == null || !object.has(key) || object.isNull(key)) return fallback;
        return object.optBoolean(key, fallback);
    }
}
