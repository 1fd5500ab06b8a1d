/*
 * A single-method callback that returns a RuleContext.
 */
package com.apptimize;

/**
 * Gives the context that the tag list rules are resolved against.
 */
interface TagListener {
    RuleContext getConfig();
}
