/*
 * Completion handler for one tag fetch; it reaches the loader's tag store, the URL and the
 * continuation through the request's task.
 */
package com.apptimize;

import java.util.Set;

/**
 * Result of one tag list download: keeps the list in the tag store under its URL, then runs the
 * fetch's continuation. A failed download keeps nothing; the continuation runs all the same.
 */
class FetchCallback {
    final FetchRequestTask request;

    FetchCallback(FetchRequestTask request) {
        this.request = request;
    }

    public void onSuccess(Set<String> tags) {
        // Stored before the continuation runs, so the continuation sees the new tags.
        request.task.loader.tagStore.putTags(request.task.url, tags);
        request.task.callback.run();
    }

    public void onFailure(Exception e) {
        // Only the URL and the exception are logged; the tag store is left unchanged.
        ApptimizeLog.warning(TagStore.TAG, request.task.url, e);
        request.task.callback.run();
    }
}
