/*
 * Calls onDone on each EnrollmentDoneCallback held by the dispatcher's owner, in the order the
 * iterator returns them.
 */
package com.apptimize;

import java.util.Iterator;

class NotifyCallbacksTask extends AsyncTask
{
    final CallbackDispatcher dispatcher;
    
    NotifyCallbacksTask(final CallbackDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
    
    @Override
    public void run() {
        final boolean flag = BuildConfig.flag;
        final Iterator<EnrollmentDoneCallback> iterator = this.dispatcher.owner.callbacks.iterator();
        while (iterator.hasNext()) {
            iterator.next().onDone();
            // BuildConfig.flag is read once before the loop; when it is true only the first
            // callback is invoked.
            if (flag) {
                return;
            }
        }
    }
}
