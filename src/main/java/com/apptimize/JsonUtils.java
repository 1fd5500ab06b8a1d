/*
 * Converts between org.json trees and plain Java collections in both directions. unwrapJson
 * recurses through toList and toMap, turning arrays into lists, objects into maps, Integer into
 * Long and JSONObject.NULL into null, while toJsonObject and toJsonArray go the other way, with
 * unwrapValue recursing into nested maps and collections. toTypedMap keeps only the top-level
 * values of one class, and jsonEquals unwraps both sides before a deep comparison.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static Object unwrapJson(Object obj) {
        if (obj instanceof JSONArray) {
            return toList((JSONArray) obj);
        } else if (obj instanceof JSONObject) {
            return toMap((JSONObject) obj);
        } else if (obj instanceof Integer) {
            // Integers are widened to Long, so a number read back as int and one read as long
            // unwrap to the same type.
            return ((Integer) obj).longValue();
        } else if (JSONObject.NULL.equals(obj)) {
            // JSON null becomes Java null, so lists hold null entries and maps keep the key with a
            // null value, since opt returns JSONObject.NULL rather than null for a stored null.
            return null;
        } else {
            return obj;
        }
    }

    public static List<Object> toList(JSONArray array) {
        int flag = ControlFlow.flag;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(JsonUtils.unwrapJson(array.opt(i)));
            // With a nonzero ControlFlow.flag the loop stops after the first element; the same
            // check ends the loops in the other converters.
            if (flag != 0) {
                break;
            }
        }
        return list;
    }

    public static Map<Object, Object> toMap(JSONObject object) {
        int flag = ControlFlow.flag;
        Map<Object, Object> map = new HashMap<>();
        for (Iterator<?> keys = object.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            try {
                if (key == null && flag == 0) {
                    continue;
                }
            } catch (NullPointerException e) {
                throw e;
            }
            Object value = object.opt(key);
            try {
                if (value == null && flag == 0) {
                    continue;
                }
            } catch (NullPointerException e) {
                throw e;
            }
            map.put(key, JsonUtils.unwrapJson(object.opt(key)));
            if (flag != 0) {
                break;
            }
        }
        return map;
    }

    public static Map<String, Object> toStringMap(JSONObject object) {
        // Passing Object.class keeps every value as stored, so nested JSONObject, JSONArray and
        // JSONObject.NULL values are not unwrapped here.
        return JsonUtils.toTypedMap(object, Object.class);
    }

    public static <T> Map<String, T> toTypedMap(JSONObject object, Class<T> clazz) {
        int flag = ControlFlow.flag;
        Map<String, T> map = new HashMap<>();
        for (Iterator<?> keys = object.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            Object value = object.opt(key);
            try {
                // Values that are not instances of the class are dropped without error, and kept
                // values are the stored objects themselves, not unwrapped.
                if (clazz.isInstance(value))
                    map.put(key, clazz.cast(value));
            } catch (NullPointerException e) {
                throw e;
            }
            if (flag != 0) {
                break;
            }
        }
        return map;
    }

    public static <T> Map<String, T> getTypedMapOrEmpty(String key, JSONObject object, Class<T> clazz) throws JSONException {
        try {
            // A missing key yields a new empty map, while a key whose value is not a JSON object
            // makes getJSONObject throw JSONException.
            if (!object.has(key)) {
                return new HashMap<>();
            }
        } catch (NullPointerException e) {
            throw e;
        }

        return JsonUtils.toTypedMap(object.getJSONObject(key), clazz);
    }

    private static final String NULL_KEY_MESSAGE = decode("");

    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        int flag = ControlFlow.flag;
        JSONObject result = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys must be strings: a non-String key fails this cast with ClassCastException and a
            // null key throws NullPointerException below.
            String key = (String) entry.getKey();
            try {
                if (key == null) {
                    throw new NullPointerException(NULL_KEY_MESSAGE);
                }
            } catch (NullPointerException e) {
                throw e;
            }
            result.put(key, unwrapValue(entry.getValue()));
            if (flag != 0) {
                break;
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(Collection<Object> collection) throws JSONException {
        int flag = ControlFlow.flag;
        JSONArray result = new JSONArray();
        for (Object value : collection) {
            result.put(unwrapValue(value));
            if (flag != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Only Collection and Map values are converted, recursing into toJsonArray or toJsonObject;
     * arrays and all other values pass through as they are.
     */
    private static Object unwrapValue(Object value) throws JSONException {
        try {
            if (value instanceof Collection) {
                return toJsonArray((Collection<Object>) value);
            }
        } catch (NullPointerException e) {
            throw e;
        }
        try {
            if (value instanceof Map) {
                return toJsonObject((Map<?, ?>) value);
            }
        } catch (NullPointerException e) {
            throw e;
        }
        return value;
    }

    public static boolean jsonEquals(Object objectA, Object objectB) {
        Object a = unwrapJson(objectA);
        // Plain collections pass through unwrapJson unchanged, so a JSONArray holding 1 unwraps to
        // a list of 1L while an existing list of Integer 1 keeps its Integer.
        Object b = unwrapJson(objectB);
        return ValueComparator.deepEquals(a, b);
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        int[] key = {13, 7, 6, 15, 11};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            // XOR with the same key is its own inverse, and i % 5 cycles through the five key
            // values in order.
            chars[i] = (char) (chars[i] ^ key[i % 5]);
            i++;
        }
        return new String(chars).intern();
    }
}
