/*
 * Converts between a stored String form and a CharSequence view value: toJson calls toString,
 * fromJson returns the String unchanged, and the two getters report both classes.
 */
package com.apptimize;

public class StringCharSequenceConverter2 implements Converter<String, CharSequence>
{
    @Override
    public String toJson(final CharSequence charSequence) {
        // A null charSequence throws NullPointerException here.
        return charSequence.toString();
    }
    
    @Override
    public CharSequence fromJson(final String s) {
        return s;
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
