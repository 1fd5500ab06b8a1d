/*
 * Keeps registered view properties in registration order and resolves a name against a view.
 * findBinding scans every factory and keeps the one whose view class is most specific. bindingsFor
 * keeps a factory only if it is that winner for its name. describeProperties turns the winners
 * into editor descriptions, skipping any that fail.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All registered view properties. A property is found by its name and the class of the view;
 * where several classes of a view declare the same name, the most specific one wins.
 */
public class BindingRegistry {
    private final List<BindingFactory<?, ?, ?>> factories = new ArrayList<BindingFactory<?, ?, ?>>();
    private ViewObserverContext holder;

    public void attach(ViewObserverContext holder) {
        this.holder = holder;
    }

    public synchronized void register(BindingFactory<?, ?, ?> factory) {
        factories.add(factory);
    }

    /**
     * The properties that exist on the view, one per name.
     */
    synchronized List<BindingFactory<?, ?, ?>> bindingsFor(View view) {
        List<BindingFactory<?, ?, ?>> result = new ArrayList<BindingFactory<?, ?, ?>>();
        for (BindingFactory<?, ?, ?> factory : factories) {
            // Calls findBinding again under the same lock, which Java's reentrant monitors allow.
            if (factory.appliesTo(view) && findBinding(view, factory.getName()) == factory) {
                result.add(factory);
            }
        }
        return result;
    }

    public synchronized BindingFactory<?, ?, ?> findBinding(View view, String name) {
        BindingFactory<?, ?, ?> best = null;
        for (BindingFactory<?, ?, ?> factory : factories) {
            // For a TextView, a text property of TextView beats one of View whatever the
            // registration order; with the same class registered twice, the later one wins,
            // because isAssignableFrom is true for equal classes.
            if (factory.getName().equals(name) && factory.appliesTo(view)
                    && (best == null || best.getViewClass().isAssignableFrom(factory.getViewClass()))) {
                best = factory;
            }
        }
        return best;
    }

    /**
     * The editor's description of every property of the view that can be read.
     */
    public JSONArray describeProperties(View view) {
        JSONArray properties = new JSONArray();
        for (BindingFactory<?, ?, ?> factory : bindingsFor(view)) {
            try {
                properties.put(factory.describe(view));
            } catch (JSONException | InvalidDataException e) {
                ApptimizeLog.verbose(ViewObserver.logTag, factory.getName() + ": " + e);
            }
        }
        return properties;
    }
}
