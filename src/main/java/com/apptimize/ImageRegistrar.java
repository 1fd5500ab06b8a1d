/*
 * Registers the image binding: an ImageView's image is set through setImageDrawable and read back
 * through getDrawable, with values converted by an ImageConverter over the image loader's
 * resolver.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The image of image views, given as the URI of an image the image loader has loaded.
 */
final class ImageRegistrar {
    static void register(BindingRegistry registry, ImageLoader images) {
        registry.register(BindingFactory.create("image", BindingMode.TEXT, new ImageConverter(images.createResolver()),
                MethodReference.of(ImageView.class, Drawable.class, "setImageDrawable", "getDrawable")));
    }
}
