package com.apptimize;

/**
 * Holds the app's class loader and the listener for element events.
 */
class ApiLoader {
    final ClassLoader classLoader;
    private volatile ElementEventListener elementListener;

    ApiLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    void setElementListener(ElementEventListener listener) {
        this.elementListener = listener;
    }
}
