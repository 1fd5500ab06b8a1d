/*
 * Pairs the runnable to run with a started flag and a dedicated monitor object for guarding that
 * flag.
 */
package com.apptimize;

/**
 * An action that runs once started; {@link StartTask} marks it started and runs it.
 */
final class StartableAction {
    final Object lock = new Object();
    boolean started;
    final Runnable action;

    StartableAction(Runnable action) {
        this.action = action;
    }
}
