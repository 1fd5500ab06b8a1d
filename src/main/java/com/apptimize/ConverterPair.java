/*
 * Composes two converters into a single converter from A to C by way of B.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Chains two converters: the view side of the first is the JSON side of the second.
 */
final class ConverterPair {
    static <A, B, C> Converter<A, C> pair(final Converter<A, B> first, final Converter<B, C> second) {
        return new Converter<A, C>() {
            @Override
            public A toJson(C value) throws JSONException, InvalidDataException {
                // toJson runs the second converter first and then the first (C to B to A), which
                // is the reverse of the order fromJson uses.
                return first.toJson(second.toJson(value));
            }

            @Override
            public C fromJson(A value) throws JSONException, InvalidDataException {
                return second.fromJson(first.fromJson(value));
            }

            @Override
            public Class<A> getType() {
                // The composed JSON type is the first converter's and the view type is the
                // second's, so B never shows outside.
                return first.getType();
            }

            @Override
            public Class<C> getViewType() {
                return second.getViewType();
            }
        };
    }
}
