/*
 * A single-method view that gives range checks the current bucket number.
 */
package com.apptimize;

/**
 * Holds the user's bucket for the bucketing rule being visited, for the ranges of its rules to
 * be tested against.
 */
interface BucketState {

    int getBucket();
}
