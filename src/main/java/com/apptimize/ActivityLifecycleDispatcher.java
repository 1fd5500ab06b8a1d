package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    final ApptimizeRuntime runtime;

    private ActivityLifecycleDispatcher(ApptimizeRuntime runtime) {
        this.runtime = runtime;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onCreated(activity);
            if (mode != 0) break;
        }
    }

    public void onActivityStarted(Activity activity) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onStarted(activity);
            if (mode != 0) break;
        }
    }

    public void onActivityResumed(Activity activity) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onResumed(activity);
            if (mode != 0) break;
        }
    }

    public void onActivityPaused(Activity activity) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onPaused(activity);
            if (mode != 0) break;
        }
    }

    public void onActivityStopped(Activity activity) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onStopped(activity);
            if (mode != 0) break;
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onSaveInstanceState(activity);
            if (mode != 0) break;
        }
    }

    public void onActivityDestroyed(Activity activity) {
        int mode = LifecycleFlags.mode;
        for (ActivityListener listener : runtime.listeners) {
            listener.onDestroyed(activity);
            if (mode != 0) break;
        }
    }

    ActivityLifecycleDispatcher(ApptimizeRuntime runtime, AccessMarker marker) {
        this(runtime);
    }
}
