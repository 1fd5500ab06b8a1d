package com.apptimize;

import android.os.Message;

/**
 * Task for passing a message to {@link MessageHandler} for processing.
 *
 */
class HandlerMessageTask extends AsyncTask {
    final MessageHandler handler;
    final Message msg;

    HandlerMessageTask(MessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        handler.processMessage(msg);
    }
}
