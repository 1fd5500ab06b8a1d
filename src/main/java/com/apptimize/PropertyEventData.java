/*
 * One-entry map from the property's name to its encrypted value, serving as the event's
 * properties.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The properties of a set-property event: the property's name and its encrypted value.
 */
class PropertyEventData extends HashMap<String, Object> {

    PropertyEventData(PropertyUpdater updater, String name, String encryptedValue) {
        put(name, encryptedValue);
    }
}
