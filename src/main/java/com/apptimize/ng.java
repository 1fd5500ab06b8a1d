package com.apptimize;

class ValueSlot<T> {
    private ValueProvider<T> loader;
    private VariableProvider<T> provider;
}
