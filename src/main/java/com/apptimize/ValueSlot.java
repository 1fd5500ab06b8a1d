/*
 * Holds a coder and a holder for one value, both null until set through the static accessors. The
 * constructor ignores its marker argument, and nothing here checks that both have been set before
 * use.
 */
package com.apptimize;

class ValueSlot<T> {
    private ValueProvider<T> coder;
    private VariableProvider<T> holder;

    ValueSlot(EmptyHolder marker) {
    }

    /** The coder that turns the stored text into the value. */
    static <T> ValueProvider<T> getCoder(ValueSlot<T> slot) {
        return slot.coder;
    }

    static <T> void setCoder(ValueSlot<T> slot, ValueProvider<T> coder) {
        slot.coder = coder;
    }

    /** The holder of the value and of its storage key. */
    static <T> VariableProvider<T> getHolder(ValueSlot<T> slot) {
        return slot.holder;
    }

    static <T> void setHolder(ValueSlot<T> slot, VariableProvider<T> holder) {
        slot.holder = holder;
    }
}
