/*
 * Generic builder for count events; the self type lets the base builder's chained setters return
 * the concrete subclass.
 */
package com.apptimize;

/** Builds a {@link CountEvent}. */
abstract class CountEventBuilder<T extends CountEventBuilder<T>> extends BaseEvent.Builder<T> {
    /**
     * The count passed into the built event; it is 0 unless set.
     */
    int value;

    CountEventBuilder(EventType type) {
        super(type);
    }

    @Override
    CountEvent build() {
        return new CountEvent(this);
    }
}
