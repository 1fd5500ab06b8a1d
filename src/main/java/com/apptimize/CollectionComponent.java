/*
 * Collection-type component that keeps a JSON body with its targeting and trigger; fromJson only
 * forwards to the constructor.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Component of the collection type.
 */
public class CollectionComponent extends JsonBodyComponent {

    CollectionComponent(JSONObject body, Targeting targeting, Trigger trigger) {
        super(body, targeting, trigger);
    }

    public static CollectionComponent fromJson(JSONObject json, Targeting targeting, Trigger trigger) {
        return new CollectionComponent(json, targeting, trigger);
    }

    @Override
    public String getType() {
        // Entry 11 of the decoded table, the same entry Component.fromJson checks to choose this
        // class.
        return stringTable[11];
    }
}
