package com.apptimize;

/**
 * Registers listeners for callbacks.
 */
public interface ListenerRegistry {
    void setConfigListener(ActivityListener listener);
    void setEventListener(ElementEventListener listener);
}
