/*
 * Exposes the owner's version field as a stored value under ExperimentManager.tag followed by
 * .version. Reads and writes lock on the owner object.
 */
package com.apptimize;

/**
 * Keeps the revision number of an {@link ExperimentManager}'s state in storage.
 */
final class RevisionSlot implements VariableProvider<Long> {
    final ExperimentManager owner;

    RevisionSlot(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public String getKey() {
        return ExperimentManager.tag + ".version";
    }

    @Override
    public void setValue(Long value) {
        // A null from storage leaves the current version untouched.
        if (value == null) {
            return;
        }
        synchronized (owner) {
            owner.version = value;
        }
    }

    @Override
    public Long getValue() {
        synchronized (owner) {
            return owner.version;
        }
    }

    @Override
    public boolean shouldClear() {
        return false;
    }
}
