/*
 * The three condition-match states: MATCHED, UNMATCHED or DEFAULT.
 */
package com.apptimize;

/**
 * Condition-match part of a container's {@link ModeFlags}.
 */
enum ConditionMatch {
    MATCHED,
    UNMATCHED,
    DEFAULT
}
