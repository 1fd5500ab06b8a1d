/*
 * When run, hands ThreadUtil a new drain task wrapping this task, which carries the dispatcher and
 * the expected activity, under the dispatcher's tag.
 */
package com.apptimize;

import android.app.Activity;

class ExpectedActivityTask extends AsyncTask {
    
    final Activity expectedActivity;
	final UiThreadDispatcher dispatcher;

	ExpectedActivityTask(UiThreadDispatcher dispatcher, Activity expectedActivity) {
		this.dispatcher = dispatcher;
		this.expectedActivity = expectedActivity;
	}

	@Override
	public void run() {
		ThreadUtil.execute(UiThreadDispatcher.TAG, new ExpectedActivityDrainTask(this));
	}
}
