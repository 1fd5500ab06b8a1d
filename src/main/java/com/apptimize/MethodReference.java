/*
 * Reaches a view property by reflection. The setter is looked up by name with one parameter of the
 * value type, and the getter is either given by name or derived from the setter's name. Both
 * lookups run again on every get and set, since nothing is cached. Reflection failures come back
 * as IllegalArgumentException, naming the class and the setter.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A view property reached by reflection through its setter (one argument of the value type) and
 * the getter that goes with it ("getX" or "isX" for "setX").
 */
public class MethodReference<T, V> implements ReflectiveAccessor<T, V> {
    private final Class<V> viewClass;
    private final Class<T> valueType;
    private final String setterName;
    private final String getterName;

    private MethodReference(Class<V> viewClass, Class<T> valueType, String setterName, String getterName) {
        this.viewClass = viewClass;
        this.valueType = valueType;
        this.setterName = setterName;
        this.getterName = getterName;
    }

    public static <T, V> MethodReference<T, V> of(Class<V> viewClass, Class<T> valueType, String setterName) {
        return new MethodReference<T, V>(viewClass, valueType, setterName, null);
    }

    /**
     * For a property whose getter is not named after its setter.
     */
    public static <T, V> MethodReference<T, V> of(Class<V> viewClass, Class<T> valueType, String setterName,
            String getterName) {
        return new MethodReference<T, V>(viewClass, valueType, setterName, getterName);
    }

    @Override
    public Class<V> getValueType() {
        return viewClass;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // getMethod finds only public methods, inherited ones included, and needs the exact
        // parameter type, so int.class and Integer.class match different methods.
        return viewClass.getMethod(setterName, valueType);
    }

    Method getGetter() throws NoSuchMethodException {
        if (getterName != null) {
            return viewClass.getMethod(getterName);
        }
        // For setText the property is Text, so getText is tried and then isText; a name without
        // the set prefix is used whole, so show gives getshow.
        String property = setterName.startsWith("set") ? setterName.substring(3) : setterName;
        try {
            return viewClass.getMethod("get" + property);
        } catch (NoSuchMethodException e) {
            // If neither name exists, this NoSuchMethodException goes to the caller.
            return viewClass.getMethod("is" + property);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue(V view) {
        try {
            return (T) getGetter().invoke(view);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // A getter that throws arrives wrapped twice: its exception inside an
            // InvocationTargetException, inside this IllegalArgumentException.
            throw new IllegalArgumentException(viewClass.getName() + "." + setterName, e);
        }
    }

    @Override
    public void setValue(V view, T value) {
        try {
            // A null value for a primitive parameter, such as int, makes invoke throw
            // IllegalArgumentException, which this catch does not wrap.
            getMethod().invoke(view, value);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException(viewClass.getName() + "." + setterName, e);
        }
    }
}
