/*
 * Holds the running service in a volatile field, so every thread sees the latest value. attach
 * stores it, and detach clears it only when it is given the instance currently held.
 */
package com.apptimize;

/**
 * The SDK's Android service as the SDK's services know it: the running {@link ApptimizeService},
 * once Android has created it.
 */
public class AgentService {
    private volatile ApptimizeService service;

    public AgentService() {
    }

    void attach(ApptimizeService service) {
        this.service = service;
    }

    void detach(ApptimizeService service) {
        // The reference comparison stops a late detach from an older instance from clearing a
        // newer one.
        if (this.service == service) {
            this.service = null;
        }
    }
}
