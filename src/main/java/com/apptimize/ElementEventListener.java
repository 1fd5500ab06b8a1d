/*
 * Callbacks for tracked objects being added, removed or ignored, for a view being bound to one,
 * and for its activity changing.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Receives events about tracked objects (such as fragments) and the views bound to them.
 */
interface ElementEventListener {
    void onViewBound(Object item, View view);

    void onObjectIgnored(Object item);

    void onObjectAdded(Object item);

    void onObjectRemoved(Object item);

    void onActivityChanged(Object item, Activity activity);
}
