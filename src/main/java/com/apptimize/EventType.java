/*
 * Event type constants. getKey lower-cases the name with the root locale, so COMBINED_MAIN becomes
 * combined_main regardless of the device's language setting.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The types of the events that the SDK records. COUNT, SAMPLE and TIMING are the kinds of the
 * SDK's metric records; the others are the event types that the remote configuration allows
 * or blocks by group (REQUIRED events are always allowed).
 */
public enum EventType {
    COUNT,
    SAMPLE,
    TIMING,
    PRIMARY,
    SECONDARY,
    AUXILIARY,
    COMBINED_MAIN,
    COMBINED_EXTRA,
    SUPPLEMENTARY,
    OPTIONAL,
    BUNDLE_MAIN,
    BUNDLE_EXTRA,
    BUNDLE_LAST,
    REQUIRED;

    /** The type's key in messages and uploads. */
    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
