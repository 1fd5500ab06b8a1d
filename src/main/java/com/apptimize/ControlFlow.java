/*
 * A single static int that other classes read directly; nothing in this class sets it.
 */
package com.apptimize;

/**
 * Loop switch read by the JSON helpers; it stays at its default.
 */
final class ControlFlow {
    static int flag;
}
