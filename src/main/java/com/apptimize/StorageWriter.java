/*
 * Typical use: write or delete as needed, commit to keep the changes, and close in every case.
 */
package com.apptimize;

/**
 * A write to a {@link ConfigSource}'s storage: the changes are kept until commit() writes them
 * all; close() drops the ones that were not committed. The storage stays locked for the writer
 * until it is closed.
 */
interface StorageWriter {

    void write(String key, String value);

    void delete(String key);

    void commit();

    void close();
}
