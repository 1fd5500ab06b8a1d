/*
 * Three states a Poller moves through; only POLL_PENDING lets a due poll open a new session.
 */
package com.apptimize;

/**
 * State of the editor link's Poller: PAUSED while the link is stopped, ACTIVE while it is open or
 * opening, POLL_PENDING while it waits to open again after the link was lost.
 */
enum PollerState {
    PAUSED,
    ACTIVE,
    POLL_PENDING
}
