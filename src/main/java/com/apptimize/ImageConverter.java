/*
 * A DrawableConverter that adds nothing but the BINDING_MODE constant, a string binding mode for
 * the image field of serialized values.
 */
package com.apptimize;

/**
 * An image value: the URI of a bitmap, looked up in a drawable cache like any drawable.
 */
public class ImageConverter extends DrawableConverter {
    /** The mode of the image field of a serialized value. */
    public static final BindingMode<String> BINDING_MODE = new BindingMode<String>(String.class);

    public ImageConverter(DrawableCache cache) {
        super(cache);
    }
}
