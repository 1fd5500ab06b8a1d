/*
 * Receives messages on the given Looper and hands each one to a MessageHandlerTask, which
 * ThreadUtil.runGuarded runs under ReceiverManager's tag. The static helper lets that task fall
 * back to Handler's default handleMessage, which the override here would otherwise hide.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageDispatchHandler extends Handler
{
    final ReceiverManager owner;
    
    MessageDispatchHandler(final ReceiverManager receiverManager, final Looper looper) {
        super(looper);
        this.owner = receiverManager;
    }
    
    @Override
    public void handleMessage(final Message message) {
        ThreadUtil.runGuarded(ReceiverManager.TAG, new MessageHandlerTask(this, message));
    }

    // Gives MessageHandlerTask access to Handler's own handleMessage
    static void handleMessageDefault(final MessageDispatchHandler handler, final Message message) {
        handler.callSuperHandleMessage(message);
    }

    /**
     * The helper is needed because super.handleMessage can only be called from inside this class.
     */
    private void callSuperHandleMessage(final Message message) {
        super.handleMessage(message);
    }
}
