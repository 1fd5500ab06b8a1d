/*
 * Holds one snapshot of the downloaded metadata and the context it was received in, and converts
 * it to and from a JSON object for storage. fromJson requires a definition object, reads override
 * ids from an optional array, and defaults every string to null and applied to true. toJson writes
 * the same keys back: it leaves out null strings, but it always writes the definition, an
 * overrides array (possibly empty) and the applied flag. The constructor copies the override set
 * and makes it read-only, so an instance does not change after it is built.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metadata in force: the definition downloaded for the app key, with what it was received
 * for (app, tracking arguments, sender, device, app version), the variants forced at the time,
 * and the label of the SDK build that received it.
 */
public final class ConfigState {
    /**
     * fromJson and toJson share these key names. Renaming one changes the stored format, and
     * states saved earlier would then lose that field.
     */
    private static final String APP_ID = "appId";
    private static final String TRACK_ARGS = "trackArgs";
    private static final String SENDER = "sender";
    private static final String DEVICE_ID = "deviceId";
    private static final String APP_VERSION = "appVersion";
    private static final String DEFINITION = "definition";
    private static final String OVERRIDES = "overrides";
    private static final String SOURCE_LABEL = "sourceLabel";
    private static final String APPLIED = "applied";

    private final String appId;
    private final String trackArgs;
    private final String sender;
    private final String deviceId;
    private final String appVersion;
    private final ActionDefinition definition;
    private final Set<Long> overrides;
    private final String sourceLabel;
    private final boolean applied;

    /**
     * @param applied false when the definition was only recorded, not applied (while a preview
     *                was in force)
     */
    public ConfigState(String appId, String trackArgs, String sender, String deviceId, String appVersion,
                       ActionDefinition definition, Set<Long> overrides, String sourceLabel, boolean applied) {
        this.appId = appId;
        this.trackArgs = trackArgs;
        this.sender = sender;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.definition = definition;
        // A null set becomes an empty set. Any other set is copied, so later changes to the
        // caller's set do not reach this state.
        this.overrides = overrides == null ? Collections.<Long>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(overrides));
        this.sourceLabel = sourceLabel;
        this.applied = applied;
    }

    public static ConfigState fromJson(JSONObject json, AgentContext context) throws SdkException, JSONException {
        JSONObject definitionJson = json.optJSONObject(DEFINITION);
        // The definition is the only field whose absence fails the parse; a missing key or a value
        // that is not an object both land here. The exception message is the key name.
        if (definitionJson == null) {
            throw new SdkException(DEFINITION);
        }
        ActionDefinition definition = ActionDefinition.fromJson(definitionJson, context);
        Set<Long> overrides = new HashSet<>();
        JSONArray overridesJson = json.optJSONArray(OVERRIDES);
        if (overridesJson != null) {
            for (int i = 0; i < overridesJson.length(); i++) {
                // An entry that getLong cannot read as a number throws JSONException and fails the
                // whole parse. Duplicate ids collapse into one entry of the set.
                overrides.add(overridesJson.getLong(i));
            }
        }
        return new ConfigState(
                json.optString(APP_ID, null),
                json.optString(TRACK_ARGS, null),
                json.optString(SENDER, null),
                json.optString(DEVICE_ID, null),
                json.optString(APP_VERSION, null),
                definition,
                overrides,
                json.optString(SOURCE_LABEL, null),
                json.optBoolean(APPLIED, true));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt(APP_ID, appId);
        json.putOpt(TRACK_ARGS, trackArgs);
        json.putOpt(SENDER, sender);
        json.putOpt(DEVICE_ID, deviceId);
        json.putOpt(APP_VERSION, appVersion);
        // definition is written with put and is not null-checked, so toJson needs a state built
        // with a non-null definition.
        json.put(DEFINITION, definition.toJson());
        JSONArray overridesJson = new JSONArray();
        for (Long id : overrides) {
            overridesJson.put(id);
        }
        // The overrides array is always written, empty when there are none, so fromJson rebuilds
        // the same set.
        json.put(OVERRIDES, overridesJson);
        json.putOpt(SOURCE_LABEL, sourceLabel);
        json.put(APPLIED, applied);
        return json;
    }

    public String getTrackArgs() {
        return trackArgs;
    }

    public String getSender() {
        return sender;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public ActionDefinition getDefinition() {
        return definition;
    }

    public String getSourceLabel() {
        return sourceLabel;
    }
}
