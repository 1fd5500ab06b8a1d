/*
 * A component of the function type whose JSON body is kept whole by JsonBodyComponent and written
 * back beside the shared fields; fromJson only wraps the given object.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Component of the function type.
 */
public class FunctionComponent extends JsonBodyComponent {

    FunctionComponent(JSONObject body, Targeting targeting, Trigger trigger) {
        super(body, targeting, trigger);
    }

    public static FunctionComponent fromJson(JSONObject json, Targeting targeting, Trigger trigger) {
        return new FunctionComponent(json, targeting, trigger);
    }

    @Override
    public String getType() {
        return stringTable[8];
    }
}
