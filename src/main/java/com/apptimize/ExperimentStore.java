/*
 * Keeps runnables grouped under trigger names, guarded by the store's monitor. find returns a
 * handle for one name; its resolve removes that name's list at once and returns a runnable that
 * runs the list later. flush runs every list, and release discards them all.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Actions of experiments that wait for a named trigger (such as a tracked event). Resolving a
 * name takes its actions out of the store; flushing runs all that wait; releasing drops them.
 */
class ExperimentStore {
    /** Flag read by other files; a plain static field at its default value. */
    static int mode;

    /**
     * LinkedHashMap keeps names in the order they were first added, which is the order flush runs
     * their actions.
     */
    private final Map<String, List<Runnable>> pending = new LinkedHashMap<>();

    Entry find(String name) {
        return new Entry(this, name);
    }

    private synchronized List<Runnable> take(String name) {
        List<Runnable> actions = pending.remove(name);
        // An unknown or already-taken name gives an empty list, so resolving a name twice runs its
        // actions only once.
        return actions == null ? new ArrayList<Runnable>() : actions;
    }

    /** Runs every waiting action, in the order they were queued. */
    void flush() {
        List<Runnable> actions = new ArrayList<>();
        // Actions are copied out and the map cleared under the lock, then run after it is
        // released, so no action runs while the store is locked.
        synchronized (this) {
            for (List<Runnable> named : pending.values()) {
                actions.addAll(named);
            }
            pending.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }

    /** Drops every waiting action. */
    synchronized void release() {
        pending.clear();
    }

    /** The actions waiting for one name. */
    static final class Entry {
        private final ExperimentStore store;
        private final String name;

        Entry(ExperimentStore store, String name) {
            this.store = store;
            this.name = name;
        }

        /** Takes the name's actions out of the store; the runnable runs them. */
        Runnable resolve() {
            // Taken now, not when the runnable runs, so a flush or release in between neither runs
            // nor drops these actions.
            final List<Runnable> actions = store.take(name);
            return new Runnable() {
                @Override
                public void run() {
                    for (Runnable action : actions) {
                        action.run();
                    }
                }
            };
        }
    }
}
