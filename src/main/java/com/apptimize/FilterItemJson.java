/*
 * JSON object filled in its constructor. The matching and failing rule arrays are written only for
 * an ExperimentOverride; any other filter gets just its action id.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One filter of the editor's app state as SyncChannel.sendBatch reports it: the id of the action
 * it decides on and, for an override, which of its rules decide on this device: the matching
 * ones of its "any" list and the failing ones of its "all" list, each with the value it saw.
 */
final class FilterItemJson extends JSONObject {
    FilterItemJson(SyncChannel channel, Long actionId, FilterItem filter, RuleContext cache) throws JSONException {
        // With a null id, put removes the key instead of storing a value, so no actionId field
        // appears.
        put("actionId", actionId);
        if (filter instanceof ExperimentOverride) {
            ExperimentOverride override = (ExperimentOverride) filter;
            // Both arrays are judged against the same rule context, which is also used to write
            // each rule's seen value.
            put("matchingAny", Condition.toJsonArrayIfMatched(
                    Condition.filterMatching(override.getAnyConditions(), cache), cache));
            put("failingAll", Condition.toJsonArrayIfMatched(
                    Condition.filterNotMatching(override.getAllConditions(), cache), cache));
        }
    }
}
