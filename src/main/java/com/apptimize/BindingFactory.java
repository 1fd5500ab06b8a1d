/*
 * Describes one editable view property and moves its value between view and JSON. getValue reads
 * through the method reference and converts the result to the JSON side. setValue coerces a JSON
 * value with the mode, converts it and calls the setter, logging rather than throwing on failure.
 * describe packs the type name, property name and current value into the layout of
 * ConverterSerializer.firstPayload for the editor.
 */
package com.apptimize;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One editable property of a kind of view: its name, the mode of its JSON-side value, the
 * converter between JSON side and view side, and the reflective setter/getter on the view.
 */
public class BindingFactory<V, S, T> {
    private final String name;
    private final BindingMode<? extends S> mode;
    private final Converter<S, T> converter;
    private final MethodReference<? extends T, V> method;

    private BindingFactory(String name, BindingMode<? extends S> mode, Converter<S, T> converter,
            MethodReference<? extends T, V> method) {
        this.name = name;
        this.mode = mode;
        this.converter = converter;
        this.method = method;
    }

    public static <V, S, T> BindingFactory<V, S, T> create(String name, BindingMode<? extends S> mode,
            Converter<S, T> converter, MethodReference<? extends T, V> method) {
        return new BindingFactory<V, S, T>(name, mode, converter, method);
    }

    public String getName() {
        return name;
    }

    /**
     * True if this property exists on the given view.
     */
    boolean appliesTo(View view) {
        // The method reference's value type is the view class the property belongs to, so an
        // instance of a subclass, such as a Button for a TextView property, also matches.
        return method.getValueType().isInstance(view);
    }

    Class<V> getViewClass() {
        return method.getValueType();
    }

    /**
     * The property's current value on the view, JSON side.
     */
    public S getValue(View view) throws JSONException, InvalidDataException {
        final T raw;
        try {
            raw = method.getValue(method.getValueType().cast(view));
        } catch (IllegalArgumentException | ClassCastException e) {
            // Wraps a failed cast or reflective call in InvalidDataException named after the
            // property, so callers handle a single checked type.
            throw new InvalidDataException(name, e);
        }
        return converter.toJson(raw);
    }

    /**
     * Sets the property on the view from a JSON-side value.
     */
    @SuppressWarnings("unchecked")
    public void setValue(View view, Object value) {
        try {
            ((MethodReference<T, V>) method).setValue(method.getValueType().cast(view), converter.fromJson(mode.coerce(value)));
        } catch (JSONException | InvalidDataException | IllegalArgumentException | ClassCastException e) {
            // A bad value only logs a warning; the caller gets no exception.
            ApptimizeLog.warning(ViewObserver.logTag, name, e);
        }
    }

    /**
     * The property's description for the editor: type, name and current value.
     */
    JSONObject describe(View view) throws JSONException, InvalidDataException {
        Map<BindingMode<?>, Object> fields = new HashMap<BindingMode<?>, Object>();
        fields.put(BindingMode.TYPE, mode.getType().getSimpleName());
        fields.put(BindingMode.NAME, name);
        fields.put(BindingMode.VALUE, getValue(view));
        return ConverterSerializer.firstPayload.format(fields);
    }
}
