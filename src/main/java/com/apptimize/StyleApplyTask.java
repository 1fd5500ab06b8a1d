/*
 * Holds a style version and a style list, and dispatches a style update callback, given this task,
 * through the tracker's scheduler.
 */
package com.apptimize;

import java.util.List;

class StyleApplyTask extends AsyncTask {
    final ViewTracker tracker;
    final Integer styleVersion;
    final List     styles;

    StyleApplyTask(final ViewTracker tracker,
                   final Integer styleVersion,
                   final List styles) {
        this.tracker = tracker;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        tracker.scheduler.dispatch(new StyleUpdateCallback(this));
    }

}
