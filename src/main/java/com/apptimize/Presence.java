/*
 * Three activity values for a container's mode flags.
 */
package com.apptimize;

/**
 * Activity part of a container's {@link ModeFlags}.
 */
enum Presence {
    ACTIVE,
    INACTIVE,
    DEFAULT
}
