/*
 * Parses with Long.valueOf, so non-decimal or overflowing text throws NumberFormatException.
 */
package com.apptimize;

/**
 * Parses {@code Long}s from decimal strings.
 */
final class LongValueParser implements ValueProvider<Long> {

    @Override
    public Long get(String text) {
        return Long.valueOf(text);
    }
}
