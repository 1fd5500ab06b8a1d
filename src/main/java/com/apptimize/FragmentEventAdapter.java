/*
 * Fragment listener that forwards view creation to the view tracker and treats onItemChanged as
 * the fragment going away, removing it from the tracker.
 */
package com.apptimize;

import android.view.View;

class FragmentEventAdapter implements FragmentListener {

    final ViewTracker viewTracker;

    FragmentEventAdapter(final ViewTracker viewTracker) {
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
