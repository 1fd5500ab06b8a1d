/*
 * Registers a boolean binding named clipChildren, which applies its value to a view group through
 * ViewGroup.setClipChildren.
 */
package com.apptimize;

import android.view.ViewGroup;

/**
 * Whether view groups clip their children.
 */
final class ContainerRegistrar {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("clipChildren", BindingMode.BOOLEAN, BooleanConverter.forClass(Boolean.class),
                MethodReference.of(ViewGroup.class, boolean.class, "setClipChildren")));
    }
}
