/*
 * prepare replaces each value of the map in place with a frozen copy. Lists and maps are rebuilt
 * recursively and wrapped unmodifiable; every other value is kept as it is.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the values of a parameter map read from JSON immutable, down to nested lists and maps.
 */
final class FeatureData {
    static void prepare(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // setValue needs the caller's map to allow updating its entries.
            entry.setValue(freeze(entry.getValue()));
        }
    }

    private static Object freeze(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                // Recursion freezes nested values too; for example, [1, {"a": [2]}] becomes an
                // unmodifiable list whose map and inner list are also unmodifiable.
                list.add(freeze(item));
            }
            return Collections.unmodifiableList(list);
        }
        if (value instanceof Map) {
            // HashMap does not keep the source map's key order.
            Map<Object, Object> map = new HashMap<Object, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), freeze(entry.getValue()));
            }
            return Collections.unmodifiableMap(map);
        }
        return value;
    }
}
