/*
 * Keeps listeners in a copy-on-write list, so a listener can be added while another thread
 * iterates over the list.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's in-app settings of the editor link; its listeners hear when they change.
 */
class InAppConfig {
    private final List<InAppConfigListener> listeners = new CopyOnWriteArrayList<>();

    void addListener(InAppConfigListener listener) {
        listeners.add(listener);
    }
}
