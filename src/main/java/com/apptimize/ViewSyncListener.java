/*
 * Every callback only hands work on, and nothing is applied on the calling thread here. Update,
 * action and dialog messages all share dispatch, while the three change messages share preview.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * ViewTracker's listener of the editor link: the editor's changes to preview are applied on the
 * current activity (WysiwygActivityTask), its other view messages go to the screenshot side
 * (MessageDispatchTask), and applied changes lay the views out again.
 */
final class ViewSyncListener implements SyncListener {
    final ViewTracker tracker;

    ViewSyncListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onChangesApplied() {
        // The false argument is passed to queueLayout unchanged for every applied batch.
        tracker.queueLayout(false);
    }

    @Override
    public void onUpdateMessage(JSONObject message) {
        dispatch(message);
    }

    @Override
    public void onActionMessage(JSONObject message) {
        dispatch(message);
    }

    @Override
    public void onDialogMessage(JSONObject message) {
        dispatch(message);
    }

    @Override
    public void onAppChangesMessage(JSONObject message) {
        preview(message);
    }

    @Override
    public void onTestChangesMessage(JSONObject message) {
        preview(message);
    }

    @Override
    public void onRemoveChangesMessage(JSONObject message) {
        preview(message);
    }

    private void dispatch(JSONObject message) {
        // The scheduler's dispatch takes this task, while preview goes through processEvent
        // instead.
        tracker.scheduler.dispatch(new MessageDispatchTask(this, message));
    }

    private void preview(JSONObject message) {
        // Each preview message gets its own WysiwygActivityTask holding this listener and the
        // message.
        tracker.scheduler.processEvent(new WysiwygActivityTask(this, message));
    }
}
