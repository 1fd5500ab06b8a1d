/*
 * Holds three long values, zero until set; build passes the builder itself to the TimingEvent
 * constructor.
 */
package com.apptimize;

/** Builds a {@link TimingEvent} from three times. */
abstract class TimingEventBuilder<T extends TimingEventBuilder<T>> extends BaseEvent.Builder<T> {
    long valueA;
    long valueB;
    long valueC;

    TimingEventBuilder(EventType type) {
        super(type);
    }

    @Override
    TimingEvent build() {
        return new TimingEvent(this);
    }
}
