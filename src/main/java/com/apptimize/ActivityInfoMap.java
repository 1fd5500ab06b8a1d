/*
 * Builds a string-keyed map that describes an activity. The class name goes under a key the caller
 * chooses, and the parent activity's class name and the page adapter position go under fixed keys
 * when they are given.
 */
package com.apptimize;

import java.util.HashMap;

final class ActivityInfoMap extends HashMap<String, Object> {
    final String classKey;
    @SuppressWarnings("rawtypes")
    final Class classValue;
    @SuppressWarnings("rawtypes")
    final Class parentActivityClass;
    final Integer pageAdapterPosition;

    private static final String[] STRINGS = {decode(""), decode("")};

    @SuppressWarnings("rawtypes")
    ActivityInfoMap(String classKey, Class classValue, Class parentActivityClass, Integer pageAdapterPosition) {
        this.classKey = classKey;
        this.classValue = classValue;
        this.parentActivityClass = parentActivityClass;
        this.pageAdapterPosition = pageAdapterPosition;
        // classValue must not be null, because its name is read without a check. A null
        // parentActivityClass or pageAdapterPosition just leaves that entry out.
        put(this.classKey, this.classValue.getName());
        if (this.parentActivityClass != null) {
            put(STRINGS[1], this.parentActivityClass.getName());
        }
        if (this.pageAdapterPosition != null) {
            put(STRINGS[0], this.pageAdapterPosition);
        }
    }

    // Decodes a hidden string literal.
    private static String decode(String encoded) {
        // XORs each char with one of five key values chosen by index modulo 5, so index 7 uses the
        // key for remainder 2, which is 74. The result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
