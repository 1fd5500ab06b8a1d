/*
 * Pushes the tracker's change tree to each viewer returned by getAllViewers, reaching the tracker
 * through its LayoutApplyTask.
 */
package com.apptimize;

import java.util.Iterator;

class LayoutCallback extends AsyncTask
{
    final LayoutApplyTask task;
    
    LayoutCallback(final LayoutApplyTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        final int debugFlag = ViewTracker.debugFlag;
        final Iterator<ViewNode> iterator = this.task.tracker.getAllViewers().iterator();
        while (iterator.hasNext()) {
            iterator.next().update(this.task.tracker.changeTree);
            // debugFlag is read once before the loop; when it is nonzero only the first viewer is
            // updated, and when it is zero every viewer is.
            if (debugFlag != 0) {
                break;
            }
        }
    }
}
