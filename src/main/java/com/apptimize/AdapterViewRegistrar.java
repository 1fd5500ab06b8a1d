/*
 * Registers one binding: an integer "dividerHeight" value, converted by IntConverter and applied
 * through ListView.setDividerHeight(int).
 */
package com.apptimize;

import android.widget.ListView;

/**
 * The divider of list views.
 */
final class AdapterViewRegistrar {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("dividerHeight", BindingMode.INTEGER, new IntConverter(),
                MethodReference.of(ListView.class, int.class, "setDividerHeight")));
    }
}
