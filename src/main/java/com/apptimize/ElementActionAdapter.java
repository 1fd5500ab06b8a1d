package com.apptimize;

import android.view.View;

class ElementActionAdapter implements FragmentListener {

    final ViewTracker viewTracker;

    private ElementActionAdapter(final ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onViewChanged(TrackedFragment fragment, View view) {
        viewTracker.onFragmentViewCreated(fragment, view);
    }

    @Override
    public void onItemChanged(TrackedFragment fragment) {
        viewTracker.removeFragment(fragment);
    }
}
