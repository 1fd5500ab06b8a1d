/*
 * An empty interface with no methods or constants.
 */
package com.apptimize;

public interface Marker {
}
