/*
 * Single-value enum that tags where the data of a RuleContext came from.
 */
package com.apptimize;

/**
 * Where the data of a RuleContext came from; SYNC: built for a message of the editor link.
 */
public enum CacheEntrySource {
    SYNC
}
