/*
 * Turns a log call into a JSON message holding the level, the tag, the message and an optional
 * stack trace, and sends it on the controller's sync channel. It sends only after activate has
 * been called and while a controller with a channel exists.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes the SDK's log messages to the editor link once the editor asked for them (activate, by
 * SyncChannel). The Local log variants do not come here.
 */
final class RemoteLog {
    /**
     * Volatile, so an activation made on one thread is seen by loggers on other threads; nothing
     * here ever clears it.
     */
    private static volatile boolean active;

    static void activate() {
        active = true;
    }

    static void send(String level, String tag, String message, Throwable th) {
        if (!active) {
            return;
        }
        ApptimizeController core = Apptimize.core;
        SyncChannel channel = core != null ? core.getRuntimeState() : null;
        if (channel == null) {
            return;
        }
        JSONObject log = new JSONObject();
        try {
            log.put("level", level);
            log.put("tag", tag);
            log.put("message", message);
            if (th != null) {
                log.put("exception", ApptimizeLog.getStackTraceString(th));
            }
        } catch (JSONException e) {
            // A message that cannot be built is dropped, so the logging call never throws.
            return;
        }
        channel.sendMessage(log);
    }
}
