/*
 * Each key's event name is its constant name lower-cased with the root locale, so JSON_ERROR is
 * recorded as json_error whatever the device language.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The SDK's own diagnostic events, as tracked and reported through the {@link AgentContext}.
 */
enum EventKey {
    CACHED_ENTRY,
    CACHE_STATE,
    CONFIG_ERROR,
    SERIALIZE_ERROR,
    SET_PROPERTY,
    DEBUG_CERTIFICATE,
    ERROR,
    FEATURE_DETECTED,
    JSON_ERROR;

    /** The event's name in the recorded events. */
    String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
