package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Builds a {@link SampleEvent}: at most {@code limit} samples, and the ids seen. */
abstract class EventBuilder<T extends EventBuilder<T>> extends BaseEvent.Builder<T> {
    int limit;
    final Set<Long> uniqueIds = new LinkedHashSet<Long>();
    final List<SampleItem> items = new ArrayList<SampleItem>();

    EventBuilder(EventType type) {
        super(type);
    }

    T setLimit(int limit) {
        this.limit = limit;
        return self();
    }

    T addId(long id) {
        uniqueIds.add(id);
        return self();
    }

    /** Adds a sample unless the limit is reached (a limit of 0 or less keeps every sample). */
    T addItem(SampleItem item) {
        if (limit <= 0 || items.size() < limit) {
            items.add(item);
        }
        return self();
    }

    @Override
    SampleEvent build() {
        return new SampleEvent(this);
    }
}
