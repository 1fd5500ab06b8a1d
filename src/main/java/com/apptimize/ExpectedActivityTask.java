package com.apptimize;

import android.app.Activity;

class ExpectedActivityTask extends AsyncTask {
    
    final Activity expectedActivity;
	final UiThreadDispatcher dispatcher;

	ExpectedActivityTask(UiThreadDispatcher dispatcher2, Activity expectedActivity2) {
		this.dispatcher = dispatcher2;
		this.expectedActivity = expectedActivity2;
	}

	@Override
	public void run() {
		ThreadUtil.execute(UiThreadDispatcher.TAG, new ExpectedActivityDrainTask(this));
	}
}
