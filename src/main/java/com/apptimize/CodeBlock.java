/*
 * Immutable pair of a block name and a Body whose action list is a read-only copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named block of the app's code together with the actions it ran.
 */
public class CodeBlock {
    /**
     * The actions a block ran.
     */
    public static class Body {
        final List<Action> actions;

        Body(List<Action> actions) {
            // Copying first means later changes to the caller's list do not reach the block; a
            // null list throws NullPointerException.
            this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
        }
    }

    final String name;
    final Body body;

    public CodeBlock(String name, List<Action> actions) {
        this.name = name;
        this.body = new Body(actions);
    }
}
