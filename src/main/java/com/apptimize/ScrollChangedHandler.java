/*
 * Scroll listener on a view tree that asks the tracker's screenshot manager for an update on every
 * scroll change.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollChangedHandler implements ViewTreeObserver.OnScrollChangedListener {

    final ViewTracker viewTracker;

    ScrollChangedHandler(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    public void onScrollChanged() {
        viewTracker.screenshotManager.requestUpdate();
    }
}
