package com.apptimize;

class ValueSlot<T> {
    private ValueProvider<T> loader;
    private VariableProvider<T> provider;

    ValueSlot(EmptyHolder marker) {
    }

    /** The coder that turns the stored text into the value. */
    static <T> ValueProvider<T> getProvider(ValueSlot<T> slot) {
        return slot.loader;
    }

    static <T> void setProvider(ValueSlot<T> slot, ValueProvider<T> coder) {
        slot.loader = coder;
    }

    /** The holder of the value and of its storage key. */
    static <T> VariableProvider<T> getLoader(ValueSlot<T> slot) {
        return slot.provider;
    }

    static <T> void setLoader(ValueSlot<T> slot, VariableProvider<T> holder) {
        slot.provider = holder;
    }
}
