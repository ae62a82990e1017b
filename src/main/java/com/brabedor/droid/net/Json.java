/*
 * Null-tolerant readers over org.json that model parsers can chain without checks. parse accepts
 * only a top-level object or array, get turns JSON null into Java null, and the typed readers
 * build on get, giving null, "", 0 or false when a field is missing or of another type. link and
 * described combine these with AnimeApi.absolute for URL fields and for fields that are either a
 * plain value or a value with a description.
 */
package com.brabedor.droid.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Null-safe readers over org.json: a missing object or field gives an empty value. */
public final class Json {

    private Json() {}

    /** A JSONObject or JSONArray; anything else is not JSON the app can use. */
    public static Object parse(String text) throws JSONException {
        // nextValue reads only the first value, so any text after it is not checked.
        Object value = new JSONTokener(text).nextValue();
        if (value instanceof JSONObject || value instanceof JSONArray) return value;
        throw new JSONException("not a JSON object or array");
    }

    /** The value, or null when it is missing or JSON null. */
    public static Object get(JSONObject o, String key) {
        Object value = o != null ? o.opt(key) : null;
        // JSONObject.NULL is a sentinel object, not null; folding it here makes every reader treat
        // a JSON null like a missing key.
        return value == JSONObject.NULL ? null : value;
    }

    public static JSONObject obj(JSONObject o, String key) {
        Object value = get(o, key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONArray arr(JSONObject o, String key) {
        Object value = get(o, key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /** Text of the field; numbers give their JSON text, missing or null gives "". */
    public static String str(JSONObject o, String key) {
        Object value = get(o, key);
        return value != null ? value.toString() : "";
    }

    public static double num(JSONObject o, String key) {
        // optDouble also parses numeric strings; anything else gives 0.
        return o != null ? o.optDouble(key, 0) : 0;
    }

    public static boolean bool(JSONObject o, String key) {
        return o != null && o.optBoolean(key, false);
    }

    /** A URL field made absolute against the API server. */
    public static String link(JSONObject o, String key) {
        return AnimeApi.absolute(str(o, key));
    }

    /** A plain string, or an object with value and description: the description, else the value. */
    public static String described(JSONObject o, String key) {
        JSONObject object = obj(o, key);
        // A plain string or number field is returned as its text.
        if (object == null) return str(o, key);
        String description = str(object, "description");
        return description.length() > 0 ? description : str(object, "value");
    }
}
