/*
 * Task that, when run, notifies the manager's listeners through NotifyListenersTask, unless both
 * snapshots are the same object.
 */
package com.apptimize;

/**
 * Tells the manager's config listeners that the experiment snapshot changed.
 */
final class ChangeNotification extends AsyncTask {
    final ExperimentStateManager manager;
    final ConfigSnapshot previous;
    final ConfigSnapshot current;

    ChangeNotification(ExperimentStateManager manager, ConfigSnapshot previous, ConfigSnapshot current, ChangeSource source) {
        this.manager = manager;
        this.previous = previous;
        this.current = current;
    }

    @Override
    public void run() {
        // A reference comparison: two distinct but equal snapshots still lead to a notification,
        // while the same snapshot passed twice does not.
        if (previous == current) {
            return;
        }
        new NotifyListenersTask(manager).run();
    }
}
