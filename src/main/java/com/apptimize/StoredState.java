package com.apptimize;

/**
 * Something whose state is kept in storage through a {@link SettingsStore}: it hashes its
 * state, loads it, saves it a little later, and tells the other instances of the hash it saved.
 */
public interface StoredState {

    /**
     * The checksum of the current state.
     */
    long getStateHash();

    /**
     * Reads the stored state.
     */
    void load();

    /**
     * Saves the state a little later.
     */
    void schedule();

    /**
     * Called once the state has been written; passes the saved state's hash on.
     */
    void reportHash();
}
