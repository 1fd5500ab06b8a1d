/*
 * Declares dynamic variables and keeps every declaration in one static registry keyed by name, in
 * order of first declaration, so the editor can list them; nothing here removes entries. The
 * public constructor always records the variable, while declare records it only when no variable
 * with the same name, type and nested type is there yet. Each variable starts at its default, and
 * later values come in through setResolvedValue.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dynamic variable that the app declares: its name, its type (and the type of its elements for a
 * list or a map) and its default value. The SDK gives the value that the user's variant sets, else
 * the default. Declared variables are kept so that the editor can list them.
 */
public class ApptimizeVar<T> {
    /**
     * Guarded by its own monitor in the constructor and in getDeclared; one name can map to
     * several variables of different types.
     */
    private static final Map<String, List<ApptimizeVar<?>>> declared = new LinkedHashMap<>();

    final String name;
    final String type;
    final String nestedType;
    final T defaultValue;
    /**
     * Volatile, so a value resolved on one thread is seen by readers on another.
     */
    private volatile T value;

    /** Type names of the variables. */
    static final String TYPE_STRING = "string";
    static final String TYPE_DOUBLE = "double";

    public ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this(name, type, nestedType, defaultValue, true);
    }

    private ApptimizeVar(String name, String type, String nestedType, T defaultValue, boolean always) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        synchronized (declared) {
            List<ApptimizeVar<?>> vars = declared.get(name);
            if (vars == null) {
                vars = new ArrayList<>();
                declared.put(name, vars);
            }
            // For example, calling declare("color", "string", null, "red") twice leaves one entry
            // under color, while two calls of the public constructor leave two; a null nested type
            // matches only null.
            if (always || !containsType(vars, type, nestedType)) {
                vars.add(this);
            }
        }
    }

    /**
     * A variable read by name with the given default: it is declared once per name and type,
     * however often it is read.
     */
    static <T> ApptimizeVar<T> declare(String name, String type, String nestedType, T defaultValue) {
        return new ApptimizeVar<T>(name, type, nestedType, defaultValue, false);
    }

    private static boolean containsType(List<ApptimizeVar<?>> vars, String type, String nestedType) {
        for (ApptimizeVar<?> var : vars) {
            if (equal(var.type, type) && equal(var.nestedType, nestedType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The declared variables by name (a name can be declared with several types). */
    static Map<String, List<ApptimizeVar<?>>> getDeclared() {
        // Copies each list under the lock, so the caller can iterate while other threads go on
        // declaring.
        synchronized (declared) {
            Map<String, List<ApptimizeVar<?>>> copy = new LinkedHashMap<>();
            for (Map.Entry<String, List<ApptimizeVar<?>>> entry : declared.entrySet()) {
                copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            }
            return Collections.unmodifiableMap(copy);
        }
    }

    /** The value last resolved for the user; the default until resolved. */
    T getResolvedValue() {
        return value;
    }

    void setResolvedValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ApptimizeVar{" + name + ": " + type + (nestedType != null ? "<" + nestedType + ">" : "") + " = " + value + "}";
    }
}
