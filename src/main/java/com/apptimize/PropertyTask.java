package com.apptimize;

import java.util.HashMap;

/**
 * The properties of a set-property event: the property's name and its encrypted value.
 */
class PropertyTask extends HashMap<String, Object> {

    PropertyTask(PropertyUpdater updater, String name, String encryptedValue) {
        put(name, encryptedValue);
    }
}
