package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the snapshot of a definition that is not an experiment: nothing to bucket, so no
 * variants, values or changes; only the metadata in force as it is kept in storage.
 */
final class SnapshotFactory {
    static final String TAG = SnapshotFactory.class.getSimpleName();

    /**
     * @param stored the entries of the storage that the metadata is kept in
     */
    static ConfigSnapshot create(Map<String, String> stored, AgentContext context) {
        ConfigState state = null;
        String text = stored.get(PrimaryConfigVariable.key());
        if (text != null) {
            try {
                state = ConfigState.fromJson(new JSONObject(text), context);
            } catch (JSONException | SdkException e) {
                ApptimizeLog.warning(TAG, e.getMessage(), e);
            }
        }
        return new ConfigSnapshot(state,
                Collections.<String, VariantComponent>emptyMap(),
                Collections.<String, VariantComponent>emptyMap(),
                Collections.<String, Long>emptyMap(),
                Collections.<Long>emptySet(),
                Collections.<String>emptySet(),
                Collections.<Action>emptyList());
    }
}
