/*
 * Refreshes tracking for one fragment. It first drops the fragment's entry from the object cache.
 * It then either builds a view node for the fragment's root and attaches listeners with it, or
 * collects the fragment's events and attaches listeners with no node. When debugFlag is nonzero,
 * both paths can run in turn.
 */
package com.apptimize;

import android.view.View;

class FragmentRefreshTask extends AsyncTask {
    final ViewTracker tracker;
    final Object      fragment;
    final View        root;
    final Integer     pageAdapterPosition;

    FragmentRefreshTask(final ViewTracker tracker,
                        final Object fragment,
                        final View root,
                        final Integer pageAdapterPosition) {
        this.tracker = tracker;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        tracker.objectCache.remove(fragment);

        final Boolean isTracked = tracker.trackedObjects.get(fragment);
        // A fragment with no entry in trackedObjects counts as untracked. When tracking is
        // disabled, every fragment takes this branch.
        if (!tracker.enabled || ((isTracked != null) && isTracked)) {
            final ViewNode objectTracker = tracker.getObjectViewer(fragment,
                                                                        root,
                                                                        pageAdapterPosition);
            tracker.attachListeners(objectTracker, root);
            // With debugFlag nonzero, the return is skipped, so the event lookup and a second
            // attachListeners call with a null node follow.
            if (ViewTracker.debugFlag == 0) {
                return;
            }
        }

        tracker.getObjectEvents(fragment, pageAdapterPosition);
        tracker.attachListeners(null, root);
    }

}
