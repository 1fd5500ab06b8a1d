/*
 * Wraps a JSON body with its targeting and trigger as a block-type component; fromJson reads
 * nothing from the JSON and only forwards it to the constructor.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Component of the block type.
 */
public class BlockComponent extends JsonBodyComponent {

    BlockComponent(JSONObject body, Targeting targeting, Trigger trigger) {
        super(body, targeting, trigger);
    }

    public static BlockComponent fromJson(JSONObject json, Targeting targeting, Trigger trigger) {
        return new BlockComponent(json, targeting, trigger);
    }

    @Override
    public String getType() {
        // Entry 7 of Component's decoded string table, the same entry Component.fromJson matches
        // to build a BlockComponent.
        return stringTable[7];
    }
}
