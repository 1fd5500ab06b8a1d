/*
 * Tracks SDK diagnostics: every call logs the key and properties at debug level. If the core
 * exists, it then records an event named after the key with type REQUIRED.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the SDK's own diagnostic events: each is logged and, once the SDK is set up, recorded
 * with the app's events so that it is uploaded with them.
 */
class EventRecorder {
    static final String TAG = EventRecorder.class.getSimpleName();

    void track(EventKey key) {
        track(key, Collections.<String, Object>emptyMap());
    }

    void track(EventKey key, Map<String, Object> properties) {
        ApptimizeLog.debug(TAG, key.getName() + " " + properties);
        ApptimizeController core = Apptimize.getCore();
        // Before the SDK is set up there is no core, so the event is only logged.
        if (core != null) {
            // The copy into a HashMap means the recorded properties are a mutable map, even when
            // the caller passed the immutable empty map.
            core.recordEvent(key.getName(), EventType.REQUIRED, new HashMap<String, Object>(properties));
        }
    }
}
