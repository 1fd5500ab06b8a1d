/*
 * Holds a revision's snapshots (those keyed by variant id and a list of those set aside) plus a
 * revision number, and converts them to and from JSON. The constructor copies both collections and
 * wraps them read-only, so the getters return views that cannot be changed. fromJson requires all
 * three keys and fails with JSONException if any is missing. toJson writes map keys as decimal
 * strings, which fromJson turns back into longs.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-variant snapshots of a revision: those in use by variant id, those set aside, and
 * the revision's number.
 */
public final class ConfigUpdate {
    private static final String SNAPSHOTS = "snapshots";
    private static final String PENDING = "pending";
    private static final String VERSION = "version";

    private final Map<Long, Snapshot> snapshotMap;
    private final List<Snapshot> snapshotList;
    private final long version;

    public ConfigUpdate() {
        // The empty update: no snapshots and version 0.
        this(Collections.<Long, Snapshot>emptyMap(), Collections.<Snapshot>emptyList(), 0L);
    }

    public ConfigUpdate(Map<Long, Snapshot> snapshotMap, List<Snapshot> snapshotList, long version) {
        this.snapshotMap = Collections.unmodifiableMap(new HashMap<>(snapshotMap));
        this.snapshotList = Collections.unmodifiableList(new ArrayList<>(snapshotList));
        this.version = version;
    }

    public static ConfigUpdate fromJson(JSONObject json, AgentContext context) throws JSONException {
        Map<Long, Snapshot> snapshotMap = new HashMap<>();
        JSONObject mapJson = json.getJSONObject(SNAPSHOTS);
        for (Iterator<String> keys = mapJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON object keys are strings, and Long.valueOf turns each back into a variant id;
            // "42" becomes 42L. A key that is not a number throws NumberFormatException, not
            // JSONException.
            snapshotMap.put(Long.valueOf(key), Snapshot.fromJson(mapJson.getJSONObject(key), context));
        }
        List<Snapshot> snapshotList = new ArrayList<>();
        JSONArray listJson = json.getJSONArray(PENDING);
        for (int i = 0; i < listJson.length(); i++) {
            // List order is kept, so the set-aside list round-trips in the same order.
            snapshotList.add(Snapshot.fromJson(listJson.getJSONObject(i), context));
        }
        return new ConfigUpdate(snapshotMap, snapshotList, json.getLong(VERSION));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject mapJson = new JSONObject();
        for (Map.Entry<Long, Snapshot> entry : snapshotMap.entrySet()) {
            // Variant id 42 is written under the key "42". The output follows HashMap iteration,
            // so map order is not kept.
            mapJson.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        JSONArray listJson = new JSONArray();
        for (Snapshot snapshot : snapshotList) {
            listJson.put(snapshot.toJson());
        }
        JSONObject json = new JSONObject();
        json.put(SNAPSHOTS, mapJson);
        json.put(PENDING, listJson);
        json.put(VERSION, version);
        return json;
    }

    /**
     * The snapshots in use, by variant id.
     */
    public Map<Long, Snapshot> getSnapshotMap() {
        return snapshotMap;
    }

    /**
     * The snapshots set aside (not in use by this revision).
     */
    public List<Snapshot> getSnapshotList() {
        return snapshotList;
    }

    public long getVersion() {
        return version;
    }
}
