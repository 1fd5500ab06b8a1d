/*
 * Routes a handler message to the matching handle method on the handler's owner, chosen by the
 * message's what code. The cases run in a fixed order: refresh, init, pause, resume, test run,
 * flush, then default. ExperimentStore.mode decides whether only the matching step runs or that
 * step and every step after it.
 */
package com.apptimize;

import android.os.Message;

/**
 * Task for dispatching a handler message to its owner by message code.
 *
 */
class MessageHandlerTask extends AsyncTask {
    final MessageDispatchHandler handler;
    final Message msg;

    MessageHandlerTask(MessageDispatchHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // The mode is read once into a local, so every step in this run tests the same value.
        final int mode = ExperimentStore.mode;

        // With a non-zero mode every following step runs as well.
        switch (msg.what) {
            // For example, a MSG_PAUSE message with mode 0 calls only handlePause. With mode 1 it
            // calls handlePause, handleResume, handleTestRun, flushStore and then the default
            // handler.
            case ServiceController.MSG_REFRESH:
                handler.owner.handleRefresh(msg);
                if (mode == 0) {
                    return;
                }
                // falls through
            case ServiceController.MSG_INIT:
                handler.owner.handleInit(msg);
                if (mode == 0) {
                    return;
                }
                // falls through
            case ServiceController.MSG_PAUSE:
                handler.owner.handlePause(msg);
                if (mode == 0) {
                    return;
                }
                // falls through
            case ServiceController.MSG_RESUME:
                handler.owner.handleResume(msg);
                if (mode == 0) {
                    return;
                }
                // falls through
            case ServiceController.MSG_TEST_RUN:
                handler.owner.handleTestRun(msg);
                if (mode == 0) {
                    return;
                }
                // falls through
            case ServiceController.MSG_FLUSH_STORE:
                handler.owner.flushStore();
                if (mode == 0) {
                    return;
                }
                // falls through
            default:
                // Codes matching no case reach only this default handling.
                MessageDispatchHandler.handleMessageDefault(handler, msg);
                break;
        }
    }
}
