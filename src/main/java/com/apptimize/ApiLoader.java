/*
 * Keeps the element event listener in a volatile field, so a listener set on one thread is seen by
 * others.
 */
package com.apptimize;

/**
 * Holds the app's class loader and the listener for element events.
 */
class ApiLoader {
    private volatile ElementEventListener elementListener;

    ApiLoader(ClassLoader classLoader) {
    }

    void setElementListener(ElementEventListener listener) {
        this.elementListener = listener;
    }
}
