/*
 * Thin helpers over org.json. Parsing throws JSONException on bad text, and on a key that is
 * missing or not an array. The per-element lookup falls back to a default instead of throwing.
 */
package com.ai.workshop.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static JSONObject string2JSONObject(String str) throws JSONException {
        return new JSONObject(str);
    }

    public static JSONArray getJsonArrayFromJSONObject(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.getJSONArray(key);
    }

    /**
     * 取数组第index个对象中key的值，没有时返回defaultValue
     */
    public static String getStringFromJSONArray(JSONArray jsonArray, int index, String key, String defaultValue) {
        JSONObject jsonObject = jsonArray.optJSONObject(index);
        // optJSONObject gives null for an index out of range or an element that is not an object,
        // and then the default is returned.
        return jsonObject == null ? defaultValue : jsonObject.optString(key, defaultValue);
    }
}
