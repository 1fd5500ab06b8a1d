/*
 * When run, passes the stored JSON message to applyJson on the owner's tracker.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends AsyncTask {
    
	final JSONObject message;
	final ViewSyncListener owner;

	MessageDispatchTask(ViewSyncListener owner2, JSONObject message2) {
		this.owner = owner2;
		this.message = message2;
	}
    
	@Override
	public void run() {
		this.owner.tracker.applyJson(this.message);
	}
}
