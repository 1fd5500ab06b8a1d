/*
 * An InvalidDataException raised for a Drawable. Its message is a fixed prefix, unmasked once when
 * the class loads, followed by the drawable's string form.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class DrawableException extends InvalidDataException
{
    private static final String messagePrefix;
    
    static {
        // The prefix is stored XOR-masked with a five-value key.
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        messagePrefix = new String(chars).intern();
    }
    
    public DrawableException(final Drawable drawable) {
        // String concatenation calls toString on the drawable, and a null drawable adds the text
        // "null" instead of throwing.
        super(DrawableException.messagePrefix + drawable);
    }
}
