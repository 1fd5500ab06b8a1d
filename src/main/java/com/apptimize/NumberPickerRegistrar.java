/*
 * Registers two integer bindings for NumberPicker with the given registry, each converting values
 * with a new IntConverter and pointing at a NumberPicker method that takes an int, named by a
 * decoded string.
 */
package com.apptimize;

import android.widget.NumberPicker;

public class NumberPickerRegistrar {

    private static final String[] strings;

    // the strings are stored XOR-encoded and decoded once here
    static {
        String[] encoded = {"", "", "", ""};
        char[] key = {82, 10, 52, 22, 103};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % key.length]);
            }
            strings[n] = new String(chars).intern();
        }
    }

    public static void register(BindingRegistry registry) {

        // The first binding pairs name strings[2] with method strings[3], the second pairs
        // strings[1] with strings[0]; registration follows the order of these calls.
        registry.register(BindingFactory.create(strings[2], BindingMode.INTEGER, new IntConverter(),
                MethodReference.of(NumberPicker.class, int.class, strings[3])));

        registry.register(BindingFactory.create(strings[1], BindingMode.INTEGER, new IntConverter(),
                MethodReference.of(NumberPicker.class, int.class, strings[0])));
    }

}
