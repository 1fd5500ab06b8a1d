package com.apptimize;

/**
 * Base of the fetchers: each fetches one value.
 */
abstract class Flags<T> {
    static int state;

    public abstract T fetch();
}
