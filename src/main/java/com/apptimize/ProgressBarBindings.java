/*
 * Registers three ProgressBar bindings with a registry, two integer-valued and one boolean-valued,
 * each tying a name from the decoded string table to a ProgressBar method taking that primitive
 * type; the table is built once at class load, so register can run any time after.
 */
package com.apptimize;

import android.widget.ProgressBar;

public class ProgressBarBindings {
    private static final String[] strings;

    static {
        // Each entry is decoded once here and stored at the same index, which register reads by
        // position.
        String[] encoded = { "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Decodes a stored string constant by XOR-ing each character with a rotating mask.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every five characters, so index 7 uses 7 % 5 = 2 and mask 72;
            // XOR-ing twice with the same mask restores a character.
            switch (index % 5) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 110;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 119;
                    break;
                default:
                    mask = 8;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public static void register(BindingRegistry reg) {
        reg.register(BindingFactory.create(strings[3],
                BindingMode.INTEGER,
                new IdentityConverter(),
                MethodReference.of(ProgressBar.class, Integer.TYPE, strings[5])));

        reg.register(BindingFactory.create(strings[1],
                BindingMode.INTEGER,
                new IdentityConverter(),
                MethodReference.of(ProgressBar.class, Integer.TYPE, strings[0])));

        reg.register(BindingFactory.create(strings[4],
                BindingMode.BOOLEAN,
                BooleanConverter.forClass(Boolean.class),
                MethodReference.of(ProgressBar.class, Boolean.TYPE, strings[2])));

    }
}
