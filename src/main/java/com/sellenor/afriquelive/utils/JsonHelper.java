/*
 * Converts a JSON object into plain Java collections. getMap picks an object by key, then toMap
 * and toValue walk it recursively. Objects become HashMaps, arrays become ArrayLists and JSON null
 * becomes Java null, while strings, numbers and booleans stay as they are.
 */
package com.sellenor.afriquelive.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonHelper {

    /**
     * The object under key as a Map (nested objects as Maps, arrays as Lists), null when there is
     * no object under key.
     */
    public static Map<String, Object> getMap(JSONObject json, String key) throws JSONException {
        // optJSONObject gives null both when the key is absent and when its value is not an
        // object, such as a string or an array.
        JSONObject object = json.optJSONObject(key);
        if (object == null)
            return null;
        return toMap(object);
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A HashMap does not keep the key order of the JSON text.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            map.put(k, toValue(object.get(k)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject)
            return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is a sentinel object, not null; mapping it lets callers test values with
        // == null.
        if (value == JSONObject.NULL)
            return null;
        return value;
    }
}
