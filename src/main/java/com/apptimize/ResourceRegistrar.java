/*
 * Registers two integer bindings, minimumWidth and minimumHeight. Each value goes through a
 * density converter made from the given resources and is then applied through the View setter of
 * the same name.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

/**
 * Sizes of views, given in density-independent pixels and set in pixels of the screen.
 */
final class ResourceRegistrar {
    static void register(BindingRegistry registry, Resources resources) {
        registry.register(BindingFactory.create("minimumWidth", BindingMode.INTEGER, DensityConverter.forDensity(resources),
                MethodReference.of(View.class, int.class, "setMinimumWidth")));
        registry.register(BindingFactory.create("minimumHeight", BindingMode.INTEGER, DensityConverter.forDensity(resources),
                MethodReference.of(View.class, int.class, "setMinimumHeight")));
    }
}
