/*
 * Calls onConfigChanged on each listener registered with the manager reached through the
 * NotifyListenersTask.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerNotifier extends AsyncTask
{
    final NotifyListenersTask task;
    
    ListenerNotifier(final NotifyListenersTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        final boolean flag = BuildConfig.flag;
        final Iterator<ConfigListener> iterator = this.task.manager.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onConfigChanged();
            // BuildConfig.flag is read once before the loop; when it is true only the first
            // listener is notified.
            if (flag) {
                return;
            }
        }
    }
}
