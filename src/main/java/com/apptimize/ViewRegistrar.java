/*
 * Adds two View setters to the registry, each paired with a converter and a binding mode, so these
 * properties can be bound by name.
 */
package com.apptimize;

import android.view.View;

/**
 * Properties every view has: visibility and whether it is enabled.
 */
final class ViewRegistrar {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("visibility", BindingMode.INTEGER, new IntConverter(),
                MethodReference.of(View.class, int.class, "setVisibility")));
        // enabled uses the primitive boolean setter with a converter for the boxed Boolean.
        registry.register(BindingFactory.create("enabled", BindingMode.BOOLEAN, BooleanConverter.forClass(Boolean.class),
                MethodReference.of(View.class, boolean.class, "setEnabled")));
    }
}
