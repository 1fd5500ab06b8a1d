/*
 * Abstract producer: subclasses implement fetch to return one value of type T.
 */
package com.apptimize;

/**
 * Base of the fetchers: each fetches one value.
 */
abstract class Fetcher<T> {
    static int state;

    public abstract T fetch();
}
