package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends AsyncTask {
    
	final JSONObject message;
	final ActivityTaskRunner2 owner;

	MessageDispatchTask(ActivityTaskRunner2 owner2, JSONObject message2) {
		this.owner = owner2;
		this.message = message2;
	}
    
	@Override
	public void run() {
		this.owner.tracker.applyJson(this.message);
	}
}
