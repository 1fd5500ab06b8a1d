/*
 * Forwards each Android activity lifecycle callback to the ActivityListener objects in the
 * runtime's listeners collection, in that collection's iteration order. Each callback reads
 * LifecycleFlags.mode once before its loop. When the mode is nonzero, the loop breaks after the
 * first listener, so only that listener is called.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * The listeners collection is looked up through this runtime on every callback rather than
     * held here.
     */
    final ApptimizeRuntime runtime;

    private ActivityLifecycleDispatcher(ApptimizeRuntime runtime) {
        this.runtime = runtime;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Mode is read once, so a change made by a listener during this pass does not alter how
        // many listeners this pass reaches.
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onActivityCreated(activity);
            if (mode != 0) break;
        }
    }

    public void onActivityStarted(Activity activity) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onActivityStarted(activity);
            if (mode != 0) break;
        }
    }

    public void onActivityResumed(Activity activity) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onActivityResumed(activity);
            if (mode != 0) break;
        }
    }

    public void onActivityPaused(Activity activity) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onActivityPaused(activity);
            if (mode != 0) break;
        }
    }

    public void onActivityStopped(Activity activity) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onActivityStopped(activity);
            if (mode != 0) break;
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            // Listeners get only the activity; the outState Bundle is not passed on.
            listener.onActivitySaveInstanceState(activity);
            if (mode != 0) break;
        }
    }

    public void onActivityDestroyed(Activity activity) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onActivityDestroyed(activity);
            if (mode != 0) break;
        }
    }

    /**
     * The marker argument is ignored and only selects this overload; construction goes through the
     * private constructor.
     */
    ActivityLifecycleDispatcher(ApptimizeRuntime runtime, EmptyHolder marker) {
        this(runtime);
    }
}
