package com.apptimize;

import org.robolectric.RuntimeEnvironment;

/** Starts the SDK through its one public setup call, as an app does, and waits for its worker. */
final class TestSdk {
    static final String APP_KEY = "app-key";

    private TestSdk() {
    }

    static ApptimizeController start(ApptimizeOptions options) {
        Apptimize.setup(RuntimeEnvironment.getApplication(), APP_KEY, options);
        idle();
        return Apptimize.getCore();
    }

    /** Waits until the SDK's worker thread has run what was queued before. */
    static void idle() {
        Dispatcher.runAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
