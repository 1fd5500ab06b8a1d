package com.apptimize;

import android.view.View;

class ElementActionAdapter implements FragmentListener {

    final ViewTracker viewTracker;

    ElementActionAdapter(final ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onViewChanged(FragmentRef fragment, View view) {
        viewTracker.onFragmentViewCreated(fragment, view);
    }

    @Override
    public void onItemChanged(FragmentRef fragment) {
        viewTracker.removeFragment(fragment);
    }
}
