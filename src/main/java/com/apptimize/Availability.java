/*
 * Lists the three exclusion-match states of a container's mode flags.
 */
package com.apptimize;

/**
 * Exclusion-match part of a container's {@link ModeFlags}.
 */
enum Availability {
    AVAILABLE,
    UNAVAILABLE,
    DEFAULT
}
