/*
 * The concrete builder: self returns this, so the generic builder's type parameter resolves to
 * this class.
 */
package com.apptimize;

final class TimingEventBuilderImpl extends TimingEventBuilder<TimingEventBuilderImpl> {
    TimingEventBuilderImpl(EventType type) {
        super(type);
    }

    @Override
    protected TimingEventBuilderImpl self() {
        return this;
    }
}
