package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the rule parameters that apply to the user each time metadata is evaluated, keeps
 * the latest ones and passes them on to whoever listens.
 */
class EventCollector {

    /**
     * Told of the parameters that apply.
     */
    interface Listener {
        void onParameters(Map<String, Object> parameters);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile Map<String, Object> latest = Collections.emptyMap();

    void collect(Map<String, Object> parameters) {
        latest = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
        for (Listener listener : listeners) {
            listener.onParameters(latest);
        }
    }

    Map<String, Object> getParameters() {
        return latest;
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }
}
