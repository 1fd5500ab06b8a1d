package com.apptimize;

public class StringCharSequenceConverter2 implements Converter<String, CharSequence>
{
    @Override
    public String fromView(final CharSequence charSequence) {
        return charSequence.toString();
    }
    
    @Override
    public CharSequence toView(final String s) {
        return s;
    }
    
    @Override
    public Class<String> valueType() {
        return String.class;
    }
    
    @Override
    public Class<CharSequence> viewType() {
        return CharSequence.class;
    }
}
