/*
 * Static getters read an ApptimizeVar's default value, name, type and nested type fields directly;
 * getFullKey builds one key by passing type, nested type and name, in that order, to
 * Component.joinParts.
 */
package com.apptimize;

/**
 * Helper class to get fields from an {@link ApptimizeVar}.
 *
 */
public class VariableAccessors {

    public static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    public static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    public static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    public static String getNestedType(ApptimizeVar<?> var) {
        return var.nestedType;
    }

    public static String getFullKey(ApptimizeVar<?> var) {
        return Component.joinParts(var.type, var.nestedType, var.name);
    }
}
