/*
 * JSON-body component whose type name is entry 1 of the shared string table.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Component of the property type.
 */
public class PropertyComponent extends JsonBodyComponent {

    PropertyComponent(JSONObject body, Targeting targeting, Trigger trigger) {
        super(body, targeting, trigger);
    }

    public static PropertyComponent fromJson(JSONObject json, Targeting targeting, Trigger trigger) {
        return new PropertyComponent(json, targeting, trigger);
    }

    @Override
    public String getType() {
        return stringTable[1];
    }
}
