package com.apptimize;

/**
 * Registers listeners for callbacks.
 */
public interface ListenerRegistry {
    void setConfigListener(ConfigListener listener);
    void setEventListener(EventListener listener);
}
