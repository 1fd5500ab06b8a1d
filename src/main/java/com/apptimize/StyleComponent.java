/*
 * A JSON-bodied component whose type string is entry 10 of the inherited string table. fromJson
 * just wraps the JSON together with its targeting and trigger.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Component of the style type.
 */
public class StyleComponent extends JsonBodyComponent {

    StyleComponent(JSONObject body, Targeting targeting, Trigger trigger) {
        super(body, targeting, trigger);
    }

    public static StyleComponent fromJson(JSONObject json, Targeting targeting, Trigger trigger) {
        return new StyleComponent(json, targeting, trigger);
    }

    @Override
    public String getType() {
        return stringTable[10];
    }
}
