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
        final int mode = ExperimentStore.mode;

        // With a non-zero mode every following step runs as well.
        switch (msg.what) {
            case 1:
                handler.owner.handleRefresh(msg);
                if (mode == 0) {
                    return;
                }
                // falls through
            case 2:
                handler.owner.handleInit(msg);
                if (mode == 0) {
                    return;
                }
                // falls through
            case 3:
                handler.owner.handlePause(msg);
                if (mode == 0) {
                    return;
                }
                // falls through
            case 4:
                handler.owner.handleResume(msg);
                if (mode == 0) {
                    return;
                }
                // falls through
            case 5:
                handler.owner.handleTestRun(msg);
                if (mode == 0) {
                    return;
                }
                // falls through
            case 6:
                handler.owner.flushStore();
                if (mode == 0) {
                    return;
                }
                // falls through
            default:
                MessageDispatchHandler._access$401(handler, msg);
                break;
        }
    }
}
