/*
 * Sets up the runtime for an application. It registers a lifecycle dispatcher and then, if the
 * core can run, creates the API loader and posts a resume task for a top activity that is already
 * focused. Config listeners collect in a copy-on-write list, and element listeners are passed to
 * the loader only once it exists.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("UnusedDeclaration")
public class ApptimizeRuntime implements ListenerRegistry {

    private static final String TAG = ApptimizeRuntime.class.getSimpleName();

    private static final String[] STRINGS = {decode(""), decode("")};

    List<ActivityListener> listeners = new CopyOnWriteArrayList<>();

    private ApiLoader apiLoader;

    ApptimizeRuntime(Application application, final ClassLoader classLoader) {
        final ActivityLifecycleDispatcher dispatcher =
                new ActivityLifecycleDispatcher(this,null);
        // Registered before the canRun check, so the dispatcher is in place even when the rest of
        // setup is skipped.
        application.registerActivityLifecycleCallbacks(dispatcher);

        if (!ApptimizeCore.canRun()) {
            ApptimizeLog.warning(TAG, String.format(STRINGS[0]));
            return;
        }

        // apiLoader stays null when the early return is taken, which is why setEventListener
        // checks it.
        apiLoader = new ApiLoader(classLoader);

        if (DeviceUtils.isActivityFocused(application)) {
            Activity topActivity = DeviceUtils.findActivity(application);

            if (topActivity != null) {
                // The top activity resumed before the callbacks were registered, so a resume task
                // is posted for it here.
                Dispatcher.post(new ActivityResumeTask(this, dispatcher, topActivity));
            }
        }
    }

    public static ApptimizeRuntime getInstance(Context context) {
        Context appContext = context.getApplicationContext();

        if (appContext instanceof Application) {
            // the init task stores the created instance in runtimeRef
            final AtomicReference<ApptimizeRuntime> runtimeRef = new AtomicReference<>();

            Dispatcher.execute(new ManagerInitTask(appContext, context, runtimeRef));
            // Returns whatever the init task has stored in runtimeRef by the time execute returns,
            // or null if nothing was stored.
            return runtimeRef.get();
        } else {
            // A context whose application context is not an Application gets a forced warning and
            // no runtime.
            ApptimizeLog.warningForced(TAG, STRINGS[1]);
            return null;
        }
    }

    @Override
    synchronized public void setConfigListener(final ActivityListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setEventListener(ElementEventListener listener) {
        if (apiLoader != null) {
            apiLoader.setElementListener(listener);
        }
    }

    // Decodes a hidden string literal.
    private static String decode(String encoded) {
        // Each char is XORed with a key that cycles through five values by index modulo 5; for
        // example, index 3 uses 100.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
