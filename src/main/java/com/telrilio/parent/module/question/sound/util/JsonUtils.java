package com.telrilio.parent.module.question.sound.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient readers for the scoring engine's JSON: a missing key, a null holder or a value of
 * another type gives a default instead of an exception.
 */
public class JsonUtils {

    /**
     * @return the object under key, or null
     */
    public static JSONObject getJsonObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    /**
     * @return the object at index, or null
     */
    public static JSONObject getJsonObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    /**
     * @return the array under key, or an empty array
     */
    public static JSONArray getJsonArray(JSONObject json, String key) {
        JSONArray array = json == null ? null : json.optJSONArray(key);
        // Callers always get an array to loop over, never null.
        return array == null ? new JSONArray() : array;
    }

    /**
     * @return the value under key as text, or null when the key is absent or holds null
     */
    public static String getString(JSONObject json, String key) {
        // has and isNull are checked first because optString turns a JSON null into the text
        // "null".
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.optString(key, null);
    }

    /**
     * @return the value under key as an int (a fraction is cut off), or 0
     */
    public static int getInt(JSONObject json, String key) {
        // optInt also converts numeric strings. Text that is not a number gives 0.
        return json == null ? 0 : json.optInt(key, 0);
    }

    /**
     * @return the value under key as a double, or 0
     */
    public static double getDouble(JSONObject json, String key) {
        return json == null ? 0 : json.optDouble(key, 0);
    }
}
