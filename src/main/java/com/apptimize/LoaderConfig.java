/*
 * Both timeouts are set once, in final fields; the constructor passes any int through without
 * checking it.
 */
package com.apptimize;

/**
 * Timeouts of image downloads.
 */
public class LoaderConfig {
    final int connectTimeoutMillis;
    final int readTimeoutMillis;

    public LoaderConfig(int connectTimeoutMillis, int readTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }
}
