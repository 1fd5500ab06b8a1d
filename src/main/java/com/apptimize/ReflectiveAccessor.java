/*
 * Reads and writes one typed value on a target object, and exposes the target type and the backing
 * method.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ReflectiveAccessor<T, V> {

    T getValue(V view);

    void setValue(V view, T value);

    Class<V> getValueType();

    Method getMethod() throws NoSuchMethodException;

}
