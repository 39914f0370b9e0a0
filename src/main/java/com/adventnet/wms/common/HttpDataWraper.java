package com.adventnet.wms.common;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * Writes objects as JSON text and reads them back: a Map is an object, a Collection an array,
 * strings, numbers and booleans stand as themselves and any other object as its toString().
 * getObject gives a Hashtable for an object, an ArrayList for an array, a Long for a 13-digit
 * time, and the text itself when it is not JSON.
 */
public class HttpDataWraper {

    public static String getString(Object data) {
        if (data instanceof String) {
            // Text passes through as it is, not quoted as a JSON string.
            return (String) data;
        }
        Object json = toJSON(data);
        // Null data gives the text "null".
        return json == null ? null : json.toString();
    }

    public static Object getObject(String data) {
        if (data == null) {
            return null;
        }
        String text = data.trim();
        // A 13-digit number such as "1234567890123" becomes a Long before any JSON check.
        if (text.matches("\\d{13}")) {
            return Long.valueOf(text);
        }
        if (!text.startsWith("{") && !text.startsWith("[")) {
            // Non-JSON text comes back untrimmed, exactly as it was passed.
            return data;
        }
        try {
            return fromJSON(new JSONTokener(text).nextValue());
        } catch (Exception e) {
            // Malformed JSON is returned as the original text rather than failing.
            return data;
        }
    }

    private static Object toJSON(Object data) {
        if (data instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                // Keys become text through String.valueOf, and a null value is written as JSON
                // null.
                object.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return object;
        }
        if (data instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) data) {
                array.put(toJSON(item));
            }
            return array;
        }
        if (data == null || data instanceof Number || data instanceof Boolean || data instanceof String) {
            return data == null ? JSONObject.NULL : data;
        }
        return data.toString();
    }

    private static Object fromJSON(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Hashtable<String, Object> table = new Hashtable<String, Object>();
            for (String key : object.keySet()) {
                Object value = fromJSON(object.get(key));
                // JSON nulls are left out of the Hashtable, which cannot hold null; in arrays they
                // stay as null items.
                if (value != null) {
                    table.put(key, value);
                }
            }
            return table;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object item : (JSONArray) json) {
                list.add(fromJSON(item));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
