/*
 * Registers LinearLayout's orientation as an integer binding; its getter, getOrientation, is
 * derived from the setter's name.
 */
package com.apptimize;

import android.widget.LinearLayout;

/**
 * How linear layouts arrange their children.
 */
final class LayoutRegistrar {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("orientation", BindingMode.INTEGER, new IntConverter(),
                MethodReference.of(LinearLayout.class, int.class, "setOrientation")));
    }
}
