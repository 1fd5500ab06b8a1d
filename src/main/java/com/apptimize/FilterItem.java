package com.apptimize;

/**
 * A node whose rules decide whether an action of the visual editor applies.
 */
public interface FilterItem {
    /**
     * The id of the action the rules decide on; null if it has none.
     */
    Long getActionId();
}
