package com.apptimize;

/**
 * Where the data of a CacheEntry2 came from; SYNC: built for a message of the editor link.
 */
public enum CacheEntrySource {
    SYNC
}
