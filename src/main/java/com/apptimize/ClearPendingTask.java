/*
 * Clears the owner's pending reference, reached through the TimerCallback, then asks that owner to
 * reschedule, with both steps done while holding this task's own monitor.
 */
package com.apptimize;

class ClearPendingTask extends AsyncTask
{
    final TimerCallback parent;
    
    ClearPendingTask(final TimerCallback parent) {
        this.parent = parent;
    }
    
    @Override
    public void run() {
        synchronized (this) {
            this.parent.owner.pending = null;
            this.parent.owner.reschedule();
        }
    }
}
