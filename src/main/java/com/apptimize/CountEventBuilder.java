package com.apptimize;

/** Builds a {@link CountEvent}. */
abstract class CountEventBuilder<T extends CountEventBuilder<T>> extends BaseEvent.Builder<T> {
    int value;

    CountEventBuilder(EventType type) {
        super(type);
    }

    T setValue(int value) {
        this.value = value;
        return self();
    }

    T increment() {
        value++;
        return self();
    }

    @Override
    CountEvent build() {
        return new CountEvent(this);
    }
}
