/*
 * Adds one TEXT-mode binding to a BindingRegistry. The binding targets a SearchView method that
 * takes a CharSequence, and values are converted with StringCharSequenceConverter. Both string
 * arguments come from the decoded table.
 */
package com.apptimize;

import android.widget.SearchView;

public class SearchViewRegistrar
{
    private static final String[] strings = { decode(""), decode("") };

    // Stored strings are XOR-masked with a repeating five-value key
    private static String decode(final String masked) {
        final int[] key = { 123, 34, 74, 75, 127 };
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public static void register(BindingRegistry reg)
    {
        reg.register(BindingFactory.create(strings[0], BindingMode.TEXT, new StringCharSequenceConverter(), MethodReference.of(SearchView.class, CharSequence.class, strings[1])));
    }
}
