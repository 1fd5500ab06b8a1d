package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {
    @Override
    public String fromCharSequence(final CharSequence charSequence) {
        return charSequence == null ? "" : charSequence.toString();
    }

    @Override
    public CharSequence toCharSequence(final String string) {
        return string;
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }
}
