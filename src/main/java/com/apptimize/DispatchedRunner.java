/*
 * Executes a DispatchTask's wrapped runnable, recording the current thread as the dispatcher's
 * running thread while it runs and calling the optional DebugHooks before and after callbacks.
 */
package com.apptimize;

class DispatchedRunner extends AsyncTask
{
    final DispatchTask task;
    
    DispatchedRunner(final DispatchTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        synchronized (this) {
            // remember the previous running thread so it can be restored afterwards
            final Thread runningThread = this.task.dispatcher.runningThread;
            this.task.dispatcher.runningThread = Thread.currentThread();
            try {
                if (DebugHooks.hook != null) {
                    DebugHooks.hook.beforeTask(this.task.runnable);
                }
                this.task.runnable.run();
            }
            finally {
                if (DebugHooks.hook != null) {
                    DebugHooks.hook.afterTask();
                }
                this.task.dispatcher.runningThread = runningThread;
            }
        }
    }
}
