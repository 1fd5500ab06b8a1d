/*
 * Two queries by name: whether a key exists, and the value stored under that key.
 */
package com.apptimize;

/**
 * Named values that the object-type rule operators (value missing or present, key defined or
 * undefined) test.
 */
public interface Lookup {

    boolean hasKey(String key);

    Object getValue(String key);
}
