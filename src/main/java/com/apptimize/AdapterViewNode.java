/*
 * Callback that rebuilds the tracked views of one adapter view. AdapterViewRefresher schedules it.
 */
package com.apptimize;

/**
 * The tracked views of an adapter view, which are built again when the adapter's data changes.
 */
interface AdapterViewNode {
    void refresh();
}
