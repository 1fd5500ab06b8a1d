/*
 * Holds two fixed inputs. isExpired compares the wall clock to the stored time on every call, so
 * the same object becomes expired once that moment passes.
 */
package com.apptimize;

/**
 * What the rollout decision depends on besides the device: whether the app overrides the
 * rollout, and the time from which the rollout is open to all.
 */
class RolloutConditions {
    private final boolean overridden;
    private final long expiresAtMillis;

    RolloutConditions(boolean overridden, long expiresAtMillis) {
        this.overridden = overridden;
        this.expiresAtMillis = expiresAtMillis;
    }

    boolean isOverridden() {
        return overridden;
    }

    boolean isExpired() {
        // The comparison is inclusive: at exactly expiresAtMillis the rollout already counts as
        // expired.
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
