/*
 * Holds one fragment listener that can be replaced at any time; volatile so a listener set on one
 * thread is seen by others.
 */
package com.apptimize;

/**
 * Hands fragment events to the fragment listener (the view tracker's adapter).
 */
class EventDispatcher {
    private volatile FragmentListener listener;

    EventDispatcher(UiThreadDispatcher scheduler, AgentContext context) {
    }

    void setListener(FragmentListener listener) {
        this.listener = listener;
    }
}
