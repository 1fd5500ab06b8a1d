/*
 * Answers a property name for one view: finds the view's binding in the registry, returns the
 * original stored in the overrides map if that binding has one, and otherwise reads the live value
 * through the binding. A name with no binding, or a read that fails, gives null.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * Resolves a property name to the view's own value of that property: the stored original where
 * a change has overridden it, else the value the view has now.
 */
public class ViewValueResolver implements ValueResolver {
    private final BindingRegistry registry;
    private final View view;
    private final Map<BindingFactory<?, ?, ?>, Object> overrides;

    public ViewValueResolver(BindingRegistry registry, View view, Map<BindingFactory<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object resolve(String name) {
        BindingFactory<?, ?, ?> factory = registry.findBinding(view, name);
        if (factory == null) {
            return null;
        }
        // containsKey is used rather than a null check on get, so an original stored as null is
        // returned instead of being read from the view.
        if (overrides.containsKey(factory)) {
            return overrides.get(factory);
        }
        try {
            return factory.getValue(view);
        } catch (JSONException | InvalidDataException e) {
            ApptimizeLog.verbose(ViewObserver.logTag, name + ": " + e);
            return null;
        }
    }
}
