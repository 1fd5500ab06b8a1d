/*
 * Two-value enum that tells local snapshot changes from replayed ones.
 */
package com.apptimize;

/**
 * Where a change of the experiment snapshot came from: this instance, or another instance
 * whose change was replayed here.
 */
enum ChangeSource {
    LOCAL,
    REMOTE
}
