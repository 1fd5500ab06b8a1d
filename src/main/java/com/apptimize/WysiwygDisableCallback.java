/*
 * When enrollment finishes, queues a layout pass on the ViewTracker with false as its argument.
 */
package com.apptimize;

class WysiwygDisableCallback implements EnrollmentDoneCallback
{
    final ViewTracker tracker;
    
    WysiwygDisableCallback(final ViewTracker tracker) {
        this.tracker = tracker;
    }
    
    @Override
    public void onDone() {
        this.tracker.queueLayout(false);
    }

    /**
     * The EmptyHolder argument is ignored; this constructor only delegates to the one-argument
     * constructor.
     */
    WysiwygDisableCallback(final ViewTracker tracker, final EmptyHolder marker) {
        this(tracker);
    }
}
