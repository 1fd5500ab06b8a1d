/*
 * Bridges Poller events to a SyncChannel: received messages go to handleMessage with the channel's
 * configuration, an opened link is greeted with the app and device identity, and a closed link
 * turns flushing off.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncChannel's callback of the editor link: once the link is open it tells the editor which app
 * and device it is; each message that arrives goes to SyncChannel.handleMessage; when the link
 * is closed, messages are held again until the editor asks for them.
 */
final class PollerCallback implements ResponseCallback {
    static final String TAG = PollerCallback.class.getSimpleName();

    final SyncChannel channel;

    PollerCallback(SyncChannel channel, EmptyHolder marker) {
        this.channel = channel;
    }

    @Override
    public void onReceived(JSONObject response) {
        channel.handleMessage(response, channel.configuration);
    }

    @Override
    public void onOpened() {
        // The hello has three fields, sdkKey, appKey and deviceId, all taken from the channel.
        JSONObject hello = new JSONObject();
        try {
            hello.put("sdkKey", channel.sdkKey);
            hello.put("appKey", channel.appKey);
            hello.put("deviceId", channel.deviceId);
        } catch (JSONException e) {
            ApptimizeLog.errorLocal(TAG, "hello not written", e);
            // If the hello cannot be built, nothing is sent.
            return;
        }
        channel.sendMessage(hello);
    }

    @Override
    public void onClosed() {
        channel.setFlushing(false);
    }
}
