/*
 * First compares the preview's version with the change tree's current id. It then advances the
 * tree with the preview's styles, updates every tracked view node against it, and notifies the
 * tracker.
 */
package com.apptimize;

/**
 * Applies the changes of an editor preview once their images are loaded, unless the tree has
 * moved on since the preview arrived, and refreshes every tracked screen.
 */
class StyleUpdateCallback extends AsyncTask {
    final StyleApplyTask task;

    StyleUpdateCallback(StyleApplyTask task) {
        this.task = task;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        final ViewTracker tracker = task.tracker;
        // A null styleVersion skips this check and always applies. Otherwise, a differing current
        // id drops the preview without changing anything.
        if (task.styleVersion != null && !task.styleVersion.equals(tracker.changeTree.currentId())) {
            return;
        }
        tracker.changeTree.advance(task.styles);
        for (ViewNode node : tracker.getAllViewers()) {
            node.update(tracker.changeTree);
        }
        tracker.notifyChanged();
    }
}
