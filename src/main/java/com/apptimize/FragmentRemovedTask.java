/*
 * Async task that removes the fragment's entry from the tracker's fragment cache, matched by
 * FragmentRef's identity equality.
 */
package com.apptimize;

/**
 * Run when a fragment goes away: forgets its observers and events.
 */
class FragmentRemovedTask extends AsyncTask {
    final ViewTracker tracker;
    final FragmentRef fragment;

    FragmentRemovedTask(ViewTracker tracker, FragmentRef fragment) {
        this.tracker = tracker;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        tracker.fragmentCache.remove(fragment);
    }
}
