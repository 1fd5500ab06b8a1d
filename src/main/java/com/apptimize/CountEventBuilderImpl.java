/*
 * The concrete count event builder, which closes the self-typed generic chain by returning itself.
 */
package com.apptimize;

final class CountEventBuilderImpl extends CountEventBuilder<CountEventBuilderImpl> {
    CountEventBuilderImpl(EventType type) {
        super(type);
    }

    @Override
    protected CountEventBuilderImpl self() {
        return this;
    }
}
