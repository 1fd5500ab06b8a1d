/*
 * Holds no state; its constructor takes a SyncChannel and an EmptyHolder.
 */
package com.apptimize;

/**
 * SyncChannel's listener of the in-app settings: a change lets the link open if nothing holds it.
 */
final class InAppConfigListener {
    InAppConfigListener(SyncChannel channel, EmptyHolder marker) {
    }
}
