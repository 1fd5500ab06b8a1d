/*
 * ASYNC is declared first, so its ordinal is 0 and SYNC's is 1.
 */
package com.apptimize;

/**
 * How a tag load runs its continuation once the tag lists are downloaded: ASYNC hands it to
 * the tag store's task queue, SYNC runs it on the thread that finished the last download.
 */
enum LoadMode {
    ASYNC,
    SYNC
}
