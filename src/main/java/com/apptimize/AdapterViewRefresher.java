/*
 * Turns adapter data events into view refreshes. It is registered as a DataSetObserver, and for
 * each event it posts a task through UiThreadDispatcher against the adapter view instead of
 * touching the node inside the observer callback.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.view.View;

/**
 * Watches an adapter and refreshes the tracked views of its adapter view, on the UI thread,
 * when the data changes or is invalidated.
 */
class AdapterViewRefresher extends DataSetObserver {
    private final UiThreadDispatcher dispatcher;
    private final View adapterView;
    private final AdapterViewNode node;

    AdapterViewRefresher(UiThreadDispatcher dispatcher, View adapterView, AdapterViewNode node) {
        this.dispatcher = dispatcher;
        this.adapterView = adapterView;
        this.node = node;
    }

    @Override
    public void onChanged() {
        // A data change posts a refresh task and an invalidation posts a redraw task. Both tasks
        // get this observer and the node.
        dispatcher.post(adapterView, new AdapterViewRefreshTask(this, node));
    }

    @Override
    public void onInvalidated() {
        dispatcher.post(adapterView, new AdapterViewRedrawTask(this, node));
    }
}
