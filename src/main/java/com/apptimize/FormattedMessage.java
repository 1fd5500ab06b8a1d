/*
 * Pairs a name with an argument array, read back through static accessors; the constructor keeps
 * the given array reference.
 */
package com.apptimize;

class FormattedMessage
{
    private Object[] args;
    private String name;

    public FormattedMessage(final String name, final Object[] args) {
        this.name = name;
        this.args = args;
    }

    static String getName(final FormattedMessage message) {
        return message.name;
    }

    static Object[] getArgs(final FormattedMessage message) {
        return message.args;
    }
}
