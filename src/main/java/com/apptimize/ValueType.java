/*
 * Plain constants; declaration order fixes each constant's ordinal() value.
 */
package com.apptimize;

/**
 * Kind of value a targeting rule's operator compares against.
 */
public enum ValueType {
    SINGLE,
    LIST,
    SET,
    MAP,
    GROUP,
    OBJECT,
    UNKNOWN
}
