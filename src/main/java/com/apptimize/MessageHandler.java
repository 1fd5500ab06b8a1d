/*
 * A single callback that receives an Android Message to act on.
 */
package com.apptimize;

import android.os.Message;

/**
 * Processes a handler message.
 */
interface MessageHandler {
    void processMessage(Message msg);
}
