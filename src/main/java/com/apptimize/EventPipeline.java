/*
 * One-method callback: invoke takes no arguments and returns nothing.
 */
package com.apptimize;

/**
 * Told when an event sink starts.
 */
interface EventPipeline {
    void invoke();
}
