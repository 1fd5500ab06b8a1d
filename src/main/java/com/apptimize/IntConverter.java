/*
 * Converts JSON numbers to Integer with intValue, which drops any fraction, so 2.7 becomes 2. A
 * null stays null, and an Integer goes back unchanged because it is already a Number.
 */
package com.apptimize;

/**
 * Number values of the metadata to the int a view setter takes, and back.
 */
public class IntConverter implements Converter<Number, Integer> {
    @Override
    public Number toJson(Integer value) {
        return value;
    }

    @Override
    public Integer fromJson(Number value) {
        return value == null ? null : value.intValue();
    }

    @Override
    public Class<Number> getType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getViewType() {
        return Integer.class;
    }
}
