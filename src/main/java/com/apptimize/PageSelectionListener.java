package com.apptimize;

class PageSelectionListener implements PagerCallback {


    final ViewTracker viewTracker;

    private PageSelectionListener(final ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onPageSelected(Object fragment, int position) {
        ViewNode fragmentNode =  viewTracker.objectCache.findNode(fragment);
        if (fragmentNode != null) {
            viewTracker.scheduler.schedule(new FragmentViewTask(this,fragment,position, fragmentNode));

            viewTracker.reporter.flush();
        }
    }
}
