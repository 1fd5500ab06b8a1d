/*
 * Looks up a typed value by variable name, possibly throwing JSONException.
 */
package com.apptimize;

public interface ValueProvider<T> {
    T get(String variableName) throws org.json.JSONException;
}
