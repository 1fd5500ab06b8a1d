/*
 * A thin read-only view: read() returns whatever map the store currently exposes through
 * getTags().
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Reads the tag lists that a tag store currently holds, by tag list URL.
 */
class TagReader {
    private final TagStore store;

    TagReader(TagStore store) {
        this.store = store;
    }

    public Map<String, Set<String>> read() {
        return store.getTags();
    }
}
