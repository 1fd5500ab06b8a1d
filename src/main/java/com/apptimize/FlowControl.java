/*
 * Holds one package-visible static int counter, which starts at zero.
 */
package com.apptimize;

class FlowControl {
    static int counter;
}
