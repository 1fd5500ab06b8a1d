/*
 * Caches a ViewNode and a list of ParamMap for each key, held together in one CacheEntry. Every
 * public method synchronizes on the cache. put and putList read the other half of the current
 * entry and build a new entry, so replacing one half keeps the other half.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class KeyedCache<K>
{
    /**
     * With useWeakKeys the cache uses a WeakHashMap, so an entry can disappear once its key has no
     * other strong reference. Otherwise it uses a plain HashMap.
     */
    public KeyedCache(boolean useWeakKeys)
    {
        if (useWeakKeys)
        {
            map = new WeakHashMap<K, CacheEntry>();
            if (!ViewGeometry.flag) return;
        }

        map = new HashMap<K, CacheEntry>();
    }

    /**
     * Returns null both for a missing key and for an entry whose node is null.
     */
    public synchronized ViewNode get(K key)
    {
        CacheEntry result = map.get(key);
        if (result != null) {
            return result.getNode();
        } else {
            return null;
        }
    }

    public synchronized void put(K key, ViewNode value)
    {
        // Reuses the key's existing list, which may be null, so storing a node does not drop its
        // params.
        map.put(key, CacheEntry.of(value, getList(key)));
    }

    /**
     * Returns null both for a missing key and for an entry holding no list.
     */
    public synchronized List<ParamMap> getList(K key)
    {
        CacheEntry result = map.get(key);
        if (result != null) {
            return result.getParams();
        } else {
            return null;
        }
    }

    public synchronized void putList(K key, List<ParamMap> value)
    {
        // Keeps the key's current node, so storing a list does not drop the node.
        map.put(key, CacheEntry.of(get(key), value));
    }

    public synchronized void remove(K key)
    {
        map.remove(key);
    }

    public synchronized Collection<ViewNode> values()
    {
        boolean b = ViewGeometry.flag;
        // Builds a new list of the non-null nodes; callers can change it without affecting the
        // cache.
        Collection<ViewNode> result = new ArrayList<ViewNode>();
        for (CacheEntry next : map.values())
        {
            if (next.getNode() != null) result.add(next.getNode());
            if (b)
            {
                AsyncTask.flag = !AsyncTask.flag;
                break;
            }
        }

        return result;
    }

    public synchronized Set<K> keys()
    {
        // Returns the map's live key view rather than a copy, so later changes to the cache show
        // through it, and iterating it is not covered by this lock.
        return map.keySet();
    }

    private Map<K, CacheEntry> map;
}
