package com.apptimize;

class WysiwygDisableCallback implements Callback3
{
    final ViewTracker tracker;
    
    private WysiwygDisableCallback(final ViewTracker tracker) {
        this.tracker = tracker;
    }
    
    @Override
    public void onDone() {
        ViewTracker.access$4000(this.tracker, false);
    }

    WysiwygDisableCallback(final ViewTracker tracker, final AccessMarker marker) {
        this(tracker);
    }
}
