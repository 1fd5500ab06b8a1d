/*
 * Converts between view CharSequence values and JSON strings. fromJson returns the string
 * unchanged.
 */
package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {
    @Override
    public String toJson(final CharSequence charSequence) {
        // A null sequence becomes an empty string, so toJson never returns null.
        return charSequence == null ? "" : charSequence.toString();
    }

    @Override
    public CharSequence fromJson(final String string) {
        return string;
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getViewType() {
        return CharSequence.class;
    }
}
