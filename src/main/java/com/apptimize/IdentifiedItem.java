/*
 * Anything that can report a long numeric id through getId.
 */
package com.apptimize;

/**
 * Something with a numeric id.
 */
interface IdentifiedItem {
    long getId();
}
