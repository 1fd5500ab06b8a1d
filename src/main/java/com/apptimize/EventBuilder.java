/*
 * Gathers the parts of a SampleEvent: build hands the builder itself to SampleEvent, which reads
 * the limit, ids and items gathered here.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Builds a {@link SampleEvent}: at most {@code limit} samples, and the ids seen. */
abstract class EventBuilder<T extends EventBuilder<T>> extends BaseEvent.Builder<T> {
    int limit;
    /**
     * LinkedHashSet drops a repeated id while keeping the order in which ids were first added.
     */
    final Set<Long> uniqueIds = new LinkedHashSet<Long>();
    final List<SampleItem> items = new ArrayList<SampleItem>();

    EventBuilder(EventType type) {
        super(type);
    }

    @Override
    SampleEvent build() {
        return new SampleEvent(this);
    }
}
