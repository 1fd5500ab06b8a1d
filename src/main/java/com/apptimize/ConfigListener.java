/*
 * Single-callback interface that is called after the experiment configuration changes.
 */
package com.apptimize;

/**
 * Told when the experiment configuration has changed.
 */
interface ConfigListener {
    void onConfigChanged();
}
