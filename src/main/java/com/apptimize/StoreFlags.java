/*
 * Holds one shared static boolean, which is false until some code sets it.
 */
package com.apptimize;

/**
 * Loop switch read by the prefixed store; it stays at its default.
 */
final class StoreFlags {
    static boolean stop;
}
