/*
 * Registers three TextView bindings. Text and hint are text-mode strings turned into
 * CharSequences; with no getter named, each getter is derived from its setter's name. Text colour
 * pairs an RGB converter with an int colour converter, and names getCurrentTextColor as its getter
 * because the name derived from setTextColor is not used.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Text, hint and text colour of text views and the input fields built on them.
 */
final class InputRegistrar {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("text", BindingMode.TEXT, new StringCharSequenceConverter(),
                MethodReference.of(TextView.class, CharSequence.class, "setText")));
        registry.register(BindingFactory.create("hint", BindingMode.TEXT, new StringCharSequenceConverter(),
                MethodReference.of(TextView.class, CharSequence.class, "setHint")));
        registry.register(BindingFactory.create("textColor", new BindingModeBuilder().build(),
                ConverterPair.pair(new RgbConverter(), new IntColorConverter()),
                MethodReference.of(TextView.class, int.class, "setTextColor", "getCurrentTextColor")));
    }
}
