/*
 * Base of the value sources a rule reads: each writes its own JSON entry and gets a value from the
 * rule's data, and by default strings compare as text.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a targeting rule takes the value it tests from.
 */
public abstract class Provider {
    static final String TAG = Provider.class.getSimpleName();

    /**
     * Writes the provider's entry into the rule's JSON.
     */
    public abstract void toJson(JSONObject json) throws JSONException;

    /**
     * The value for the given data, or null if the data has none.
     */
    public abstract Object getValue(RuleContext data);

    /**
     * Whether the provider's string values are versions, compared number by number rather
     * than as text.
     */
    public boolean comparesAsVersions(RuleContext data) {
        return false;
    }

    /**
     * Called when the data has no value for the provider.
     */
    public void onMissingValue() {
        // Logs the provider's toString at debug level; subclasses may override this for other
        // handling.
        ApptimizeLog.debug(TAG, String.valueOf(this));
    }
}
