package com.apptimize;

/**
 * A read of a {@link ConfigSource}'s storage. The storage stays locked for the reader until
 * it is committed or closed.
 */
interface SettingsReader {

    /**
     * The value stored under the key, or null.
     */
    String read(String key);

    /**
     * Ends the read.
     */
    void commit();

    /**
     * Ends the read if it was not committed.
     */
    void close();
}
