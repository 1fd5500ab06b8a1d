/*
 * Adapts a converter of any view type into one whose view side is SerializableValue, so callers
 * can handle every converted value the same way.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Makes a converter produce {@link SerializableValue}s, keeping the payload with the value.
 */
final class ConverterFactory {
    static <S, T> Converter<S, SerializableValue> wrap(final Converter<S, T> converter) {
        return new Converter<S, SerializableValue>() {
            @Override
            @SuppressWarnings("unchecked")
            public S toJson(SerializableValue value) throws JSONException, InvalidDataException {
                // The cast is unchecked because of erasure, so a value of the wrong type fails
                // with ClassCastException inside the wrapped converter, not here.
                return converter.toJson((T) value.getValue());
            }

            @Override
            public SerializableValue fromJson(S payload) throws JSONException, InvalidDataException {
                // The wrapper keeps the original payload next to the converted value; its first
                // argument is null.
                return new SerializableValue(null, payload, converter.fromJson(payload));
            }

            @Override
            public Class<S> getType() {
                return converter.getType();
            }

            @Override
            public Class<SerializableValue> getViewType() {
                return SerializableValue.class;
            }
        };
    }
}
