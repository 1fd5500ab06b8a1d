/*
 * Every callback except onChangesApplied receives the raw editor message as JSON, one method per
 * message kind, so each implementer decides how each kind is handled.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Takes the editor's messages that concern the app's views (SyncChannel.handleMessage).
 */
interface SyncListener {
    void onChangesApplied();

    void onUpdateMessage(JSONObject message);

    void onActionMessage(JSONObject message);

    void onDialogMessage(JSONObject message);

    void onAppChangesMessage(JSONObject message);

    void onTestChangesMessage(JSONObject message);

    void onRemoveChangesMessage(JSONObject message);
}
