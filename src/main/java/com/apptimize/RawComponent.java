/*
 * Component that holds the JSON it was read from, with default targeting and trigger, and reads
 * its type name from that JSON.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Component of a type this SDK does not know, or that could not be read: it keeps the JSON it
 * came from and writes it back unchanged. It has no rules.
 */
public class RawComponent extends Component {
    final JSONObject json;

    RawComponent(JSONObject json, EmptyHolder marker) {
        super(Targeting.DEFAULT, Trigger.DEFAULT);
        this.json = json;
    }

    @Override
    protected void writeBody(JSONObject json) {
        // toJson() returns the kept JSON; there is no body to add.
    }

    @Override
    public String getType() {
        // Key from string table entry 6; gives null when the JSON lacks it.
        return json.optString(stringTable[6], null);
    }
}
