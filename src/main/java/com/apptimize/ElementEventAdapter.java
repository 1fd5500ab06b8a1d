/*
 * Forwards element events to a shared ViewTracker. A bound view is queued with its resolver
 * selector, an added object has its views sent, a removed object has them removed, an activity
 * change re-tracks the object, and an ignored object does nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ElementEventAdapter implements ElementEventListener {

    final ViewTracker viewTracker;

    ElementEventAdapter(final ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onViewBound(Object item, View view) {
        // A null view is dropped before the selector lookup, so nothing is queued for it.
        if (view != null) {
            final ViewResolver viewResolver =  viewTracker.observerContext.getViewResolver();
            final Integer selector = viewResolver.getSelector(item);
            viewTracker.queueObjectView(item, view, selector);
        }
    }

    @Override
    public void onObjectIgnored(Object item) {
        // nothing to do
    }

    @Override
    public void onObjectAdded(Object item) {
        viewTracker.sendObjectViews(item);
    }

    @Override
    public void onObjectRemoved(Object item) {
       viewTracker.removeObjectViews(item);
    }

    @Override
    public void onActivityChanged(Object item, Activity activity) {
        viewTracker.trackObject(item, activity);
    }
}
