package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class Snapshot {
    public final VisitableSegment segment;

    public final NamedValues settings;

    /**
     * Constructor
     * @param state the state
     * @param settings the settings
     */
    public Snapshot(VisitableSegment state, NamedValues settings) {
        if (state == null || settings == null)
            throw new NullPointerException();
        this.segment = state;
        this.settings = settings;
    }

    /**
     * Create a Snapshot with newly created settings
     * @param state the state
     * @return the snapshot
     */
    public static Snapshot ofState(VisitableSegment state) {
        return new Snapshot(state, NamedValues.create());
    }

    /**
     * Create a Snapshot with a new state, but keeps the settings from an existing snapshot. The new state must have the same id
     * @param state the state
     * @param current the previous snapshot
     * @return the snapshot
     */
    public static Snapshot withState(VisitableSegment state, Snapshot current) {
        if (state.getVariantId() != current.segment.getVariantId())
            throw new IllegalStateException(strings2[0]);
        return new Snapshot(state, current.settings);
    }

    /**
     * Create the Snapshot from a JSONObject
     * @param snapshotO the snapshot
     * @param appContext the context
     * @return the snapshot
     */
    public static Snapshot fromJson(JSONObject snapshotO, AgentContext appContext) throws JSONException {
        NamedValues settings = NamedValues.fromJson(snapshotO.getJSONObject(strings2[1]));
        VisitableSegment state = VisitableSegment.fromJson(snapshotO.getJSONObject(strings2[2]), appContext);
        return new Snapshot(state, settings);
    }

    /**
     * Get a JSONObject representing this snapshot.
     * @return JSONObject
     */
    public JSONObject toJson() throws JSONException {
        JSONObject snapshotO = new JSONObject();
        snapshotO.put(strings2[3], segment.toJson());
        snapshotO.put(strings2[4], settings.toJson());
        return snapshotO;
    }

    /**
     * Clears the settings if every key builder of the state is a backend one, otherwise prunes them.
     */
    void flush() {
        boolean isBackend = true;
        for (Component x: segment.getComponents()) {
            boolean b = x instanceof SdkComponent;
            if (!b) {
                isBackend = false;
                break;
            }
        }
        if (isBackend) {
            this.settings.clear();
        }
        else {
            this.settings.prune();
        }
    }

    // XOR-decodes a masked string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            char key;
            switch (i % 5) {
                case 0: key = 22; break;
                case 1: key = 45; break;
                case 2: key = 76; break;
                case 3: key = 41; break;
                default: key = 8;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    private static final String[] strings2;
    static {
        String[] decoded = new String[5];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        strings2 = decoded;
    }
}
