package com.apptimize;

/**
 * SyncChannel's listener of the in-app settings: a change lets the link open if nothing holds it.
 */
final class InAppConfigListener {
    final SyncChannel channel;

    InAppConfigListener(SyncChannel channel, EmptyHolder marker) {
        this.channel = channel;
    }

    void onConfigChanged() {
        channel.flush();
    }
}
