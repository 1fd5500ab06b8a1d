/*
 * When run, posts a ListenerNotifier through ThreadUtil under the manager's class-name tag, so
 * listener notification happens in a separate posted task.
 */
package com.apptimize;

class NotifyListenersTask extends AsyncTask
{
    final ExperimentStateManager manager;
    
    NotifyListenersTask(final ExperimentStateManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void run() {
        ThreadUtil.post(ExperimentStateManager.className, new ListenerNotifier(this));
    }
}
