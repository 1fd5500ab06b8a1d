/*
 * Forwards each global layout pass of the observed view tree to the tracker's screenshot manager.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    LayoutChangeListener(ViewTracker viewTracker)
    {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onGlobalLayout()
    {
        viewTracker.screenshotManager.onLayoutChanged();
    }

    final ViewTracker viewTracker;
}
