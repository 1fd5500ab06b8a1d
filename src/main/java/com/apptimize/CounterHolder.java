/*
 * A mutable int box, so a thread-local can hold a count that is changed in place.
 */
package com.apptimize;

/**
 * One thread's nesting count of a NestingCounter.
 */
final class CounterHolder {
    int count;
}
