/*
 * Interface with a refresh hook and a shared log tag; interface fields are implicitly public,
 * static and final.
 */
package com.apptimize;

/**
 * The object behind a ProxyInvocationHandler.
 */
interface ProxyTarget {
    String TAG = ProxyTarget.class.getSimpleName();

    void refresh();
}
