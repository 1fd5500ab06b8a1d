/*
 * Concrete EventBuilder for sample events. self returns this, so the chained setters it inherits
 * keep this type.
 */
package com.apptimize;

final class SampleEventBuilder extends EventBuilder<SampleEventBuilder> {
    SampleEventBuilder(EventType type) {
        super(type);
    }

    @Override
    protected SampleEventBuilder self() {
        return this;
    }
}
