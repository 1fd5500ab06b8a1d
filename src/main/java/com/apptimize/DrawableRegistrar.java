/*
 * Registers a text-mode binding named background that turns image URIs into drawables through a
 * resolver from the image loader and applies them with View.setBackground.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The background of views, given as the URI of an image the image loader has loaded.
 */
final class DrawableRegistrar {
    static void register(BindingRegistry registry, Resources resources, ImageLoader images) {
        registry.register(BindingFactory.create("background", BindingMode.TEXT, new DrawableConverter(images.createResolver()),
                MethodReference.of(View.class, Drawable.class, "setBackground")));
    }
}
