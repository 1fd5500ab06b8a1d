/*
 * On page selection, looks up the fragment's cached view node. If there is one, it dispatches a
 * task for that fragment and position and then flushes the screenshot manager.
 */
package com.apptimize;

class PageSelectionListener implements PagerCallback {


    final ViewTracker viewTracker;

    PageSelectionListener(final ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onPageSelected(Object fragment, int position) {
        ViewNode fragmentNode =  viewTracker.objectCache.get(fragment);
        if (fragmentNode != null) {
            viewTracker.scheduler.dispatch(new FragmentViewTask(this,fragment,position, fragmentNode));

            viewTracker.screenshotManager.flush();
        }
    }
}
