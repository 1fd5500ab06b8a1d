package com.apptimize;

import org.json.JSONObject;

/**
 * Callbacks acting upon responses.
 */
public interface ResponseCallback {

    /**
     * @param response The received JSONObject.
     */
    void onReceived(JSONObject response);

    void onOpened();

    void onClosed();
}
