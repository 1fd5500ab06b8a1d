/*
 * Registers a boolean binding named checked, which applies its value through
 * CompoundButton.setChecked and so covers every subclass of CompoundButton.
 */
package com.apptimize;

import android.widget.CompoundButton;

/**
 * The state of check boxes, switches and the other two-state buttons.
 */
final class ControlRegistrar {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("checked", BindingMode.BOOLEAN, BooleanConverter.forClass(Boolean.class),
                MethodReference.of(CompoundButton.class, boolean.class, "setChecked")));
    }
}
