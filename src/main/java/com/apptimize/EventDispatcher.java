package com.apptimize;

import android.view.View;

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

    void onFragmentViewCreated(Object fragment, View view) {
        FragmentListener current = listener;
        if (current != null) {
            current.onViewChanged(new FragmentRef(fragment), view);
        }
    }

    void onFragmentRemoved(Object fragment) {
        FragmentListener current = listener;
        if (current != null) {
            current.onItemChanged(new FragmentRef(fragment));
        }
    }
}
