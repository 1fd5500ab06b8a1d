package com.apptimize;

/**
 * Run when a fragment goes away: forgets its observers and events.
 */
class ViewTracker4 extends AsyncTask {
    final ViewTracker tracker;
    final FragmentRef fragment;

    ViewTracker4(ViewTracker tracker, FragmentRef fragment) {
        this.tracker = tracker;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        tracker.viewCache.remove(fragment);
    }
}
