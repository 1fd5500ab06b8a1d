/*
 * Holds one static flag, false unless code elsewhere sets it.
 */
package com.apptimize;

/**
 * Switch toggled by the experiment parser's loops; it stays at its default. (The load
 * continuations themselves are AsyncTasks, see {@link ConfigObserver}.)
 */
final class ParserFlags {
    static boolean toggleFlag;
}
