/*
 * Keeps values in one flat map whose keys join a VariableScope prefix with a name, so several
 * scopes share one store. Writes go through putAll and removeByNamespace. Those methods drop a
 * cached unmodifiable snapshot only when they change something. Reads such as getNamespaceValues
 * and filter iterate that snapshot, which unmodifiableValues rebuilds on demand. Mutators and the
 * snapshot accessor synchronize on the instance. StoreFlags.stop is read at the start of each
 * loop, and when it is set the loop ends after its first entry.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores JSON data. Each key is prefixed with a string. Allows storage of values while storing them
 * against a compound key of name and prefix.
 */
public class PrefixedStore {

    private static String qualifyKey(VariableScope namespace, String key) {
        // Plain concatenation with no separator added: prefix "a_" and key "b" give "a_b".
        return namespace.getPrefix() + key;
    }

    private Map<String, Object> values;

    /**
     * Snapshot handed out by unmodifiableValues; null means it must be rebuilt before the next
     * read.
     */
    private Map<String, Object> unmodifiableCache = null;

    PrefixedStore() {
        values = new HashMap<String, Object>();
    }

    private PrefixedStore(Map<String, Object> values) {
        // Copies the given map, so later changes to the caller's map do not reach this store.
        this.values = new HashMap<String, Object>(values);
    }

    static PrefixedStore fromJson(JSONObject json) {
        return new PrefixedStore(JsonUtils.toStringMap(json));
    }

    /**
     * Qualifies each top-level JSON key under VariableScope.DEFAULT, whereas fromJson keeps keys
     * unchanged.
     */
    static PrefixedStore fromJsonPrefixed(JSONObject json) {
        boolean b = StoreFlags.stop;
        Map<String, Object> values = new HashMap<String, Object>();
        Map<String, Object> source = JsonUtils.toStringMap(json);
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            values.put(PrefixedStore.qualifyKey(VariableScope.DEFAULT, entry.getKey()), entry.getValue());
            if (b) break;
        }
        return new PrefixedStore(values);
    }

    synchronized JSONObject toJson() {
        return new JSONObject(values);
    }

    /**
     * Adds the map of values to the store.
     *
     * Returns true if the value was changed in any way.
     */
    synchronized boolean putAll(VariableScope namespace, Map<String, Object> tmp) {
        boolean b = StoreFlags.stop;
        // Set once any entry is written or removed; the return value and the cache reset both
        // depend on it.
        boolean changed = false;
        for (Map.Entry<String, Object> entry : tmp.entrySet()) {
            String qualifiedKey = PrefixedStore.qualifyKey(namespace, entry.getKey());
            Object value = entry.getValue();
            Object oldValue = values.get(qualifiedKey);

            // An entry equal to the stored one, per ReflectionUtils.valuesEqual, is skipped unless
            // the stop flag is set.
            if (!ReflectionUtils.valuesEqual(value, oldValue) || b) {
                // A null value removes the key, so getValue then returns null, as it does for a
                // key never stored.
                if (value == null) {
                    values.remove(qualifiedKey);
                    if (b) {
                        values.put(qualifiedKey, value);
                    }
                } else {
                    values.put(qualifiedKey, value);
                }
                changed = true;
            }
            if (b) {
                break;
            }
        }
        // The cache is kept when nothing changed, so repeated reads reuse the same snapshot.
        if (changed) {
            unmodifiableCache = null;
        }
        return changed;
    }

    /**
     * Removes all the entries in a namespace
     */
    synchronized void removeByNamespace(VariableScope namespace) {
        boolean b = StoreFlags.stop;
        Iterator<Map.Entry<String, Object>> i =
                values.entrySet().iterator();
        boolean changed = false;
        while (i.hasNext()) {
            Map.Entry<String, Object> entry = i.next();
            // A non-null unqualified key marks an entry of this namespace; removing through the
            // iterator avoids modifying the map while iterating over it.
            if (namespace.getUnqualifiedKey(entry.getKey()) != null) {
                changed = entry.getValue() != null;
                i.remove();
            }
            if (b) {
                break;
            }
        }
        if (changed) {
            unmodifiableCache = null;
        }
    }

    synchronized Object getValue(VariableScope namespace, String name) {
        // Returns null when the qualified key is absent.
        return values.get(PrefixedStore.qualifyKey(namespace, name));
    }

    /**
     * Returns all values in the given namespace, with namespace stripped from the names.
     */
    public Map<String, Object> getNamespaceValues(VariableScope namespace) {
        // Not synchronized itself; it iterates the snapshot from unmodifiableValues, which later
        // writes replace rather than modify.
        boolean b = StoreFlags.stop;
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : unmodifiableValues().entrySet()) {
            String unqualifiedKey = namespace.getUnqualifiedKey(entry.getKey());
            if (unqualifiedKey != null) {
                result.put(unqualifiedKey, entry.getValue());
            }
            if (b) {
                break;
            }
        }

        // A new map is built on each call, so callers never see the store's own map.
        return Collections.unmodifiableMap(result);
    }


    public static VariableFilter newFilter() {
        return new DefaultVariableFilter();
    }


    /**
     * Returns all values that match the given filter. Keys will contain the full prefix.
     */
    public Map<String, Object> filter(VariableFilter filter) {
        boolean b = StoreFlags.stop;
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : unmodifiableValues().entrySet()) {
            // The filter receives entries with full qualified keys, and the result keeps those
            // keys.
            if (filter.matches(entry)) {
                result.put(entry.getKey(), entry.getValue());
            }
            if (b) {
                break;
            }
        }

        return Collections.unmodifiableMap(result);
    }

    synchronized Map<String, Object> unmodifiableValues() {
        if (unmodifiableCache == null) {
            // Copies values before wrapping, so the snapshot stays fixed after later writes until
            // one of them clears the cache.
            unmodifiableCache = Collections.unmodifiableMap(new HashMap<String, Object>(values));
        }
        return unmodifiableCache;
    }

}
