package com.apptimize;

/**
 * Condition-match part of a container's {@link ModeFlags}.
 */
enum Action2 {
    MATCHED,
    UNMATCHED,
    DEFAULT
}
