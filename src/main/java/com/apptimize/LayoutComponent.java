/*
 * A component of the layout type whose JSON body is kept whole by JsonBodyComponent and written
 * back beside the shared fields; fromJson only wraps the given object.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Component of the layout type.
 */
public class LayoutComponent extends JsonBodyComponent {

    LayoutComponent(JSONObject body, Targeting targeting, Trigger trigger) {
        super(body, targeting, trigger);
    }

    public static LayoutComponent fromJson(JSONObject json, Targeting targeting, Trigger trigger) {
        return new LayoutComponent(json, targeting, trigger);
    }

    @Override
    public String getType() {
        return stringTable[5];
    }
}
