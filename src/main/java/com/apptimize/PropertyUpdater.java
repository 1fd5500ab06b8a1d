/*
 * Sends a property-set event to the owning EventRecorder, encrypting the value first and
 * remembering the last name passed in.
 */
package com.apptimize;

class PropertyUpdater {

    public String pendingName;
    final EventRecorder owner;

    private PropertyUpdater(EventRecorder owner) {
        this.owner = owner;
        pendingName = null;
    }

    public void setValue(String name, String value) {
        // A null name is ignored: nothing is tracked and pendingName keeps its old value.
        if (name == null) {
            return;
        }
        pendingName = name;

        final String encrypted;
        // An empty value skips encryption and is sent as an empty string.
        if ("".equals(value)) {
            encrypted = "";
        } else
            encrypted = CryptoUtils.encrypt(value);
        owner.track(EventKey.SET_PROPERTY, new PropertyEventData(this, name, encrypted));

    }
}
