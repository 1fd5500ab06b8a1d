/*
 * Event that carries a read-only copy of code blocks. Its numeric value is the block count, and
 * addFields writes the blocks as an array of name and actions objects.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event that records the code blocks that ran.
 */
public class CodeBlockEvent extends EventBase {
    static final String TYPE = "codeBlock";
    private static final String BLOCKS = "blocks";
    private static final String NAME = "name";
    private static final String ACTIONS = "actions";

    private final List<CodeBlock> blocks;

    public CodeBlockEvent(long timeInMs, List<CodeBlock> blocks) {
        // The event's value is the number of blocks, for example 3 for three blocks; the copy on
        // the next line keeps later changes to the caller's list out.
        super(timeInMs, blocks.size());
        this.blocks = Collections.unmodifiableList(new ArrayList<>(blocks));
    }

    public List<CodeBlock> getBlocks() {
        return blocks;
    }

    @Override
    protected void addFields(JSONObject json) throws JSONException {
        JSONArray blocksJson = new JSONArray();
        for (CodeBlock block : blocks) {
            // Each element has the form {"name": ..., "actions": [...]}, with the actions
            // serialized by Action.toJsonArray.
            blocksJson.put(new JSONObject()
                    .put(NAME, block.name)
                    .put(ACTIONS, Action.toJsonArray(block.body.actions)));
        }
        // The key is written even when there are no blocks, giving an empty array.
        json.put(BLOCKS, blocksJson);
    }

    @Override
    protected String getTypeName() {
        return TYPE;
    }
}
