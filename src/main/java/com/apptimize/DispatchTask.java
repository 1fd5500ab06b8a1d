/*
 * When run, posts a DispatchedRunner wrapping this task through ThreadUtil under the dispatcher's
 * tag, and that runner later executes the wrapped task.
 */
package com.apptimize;

class DispatchTask extends AsyncTask
{
    final UiThreadDispatcher dispatcher;
    final AsyncTask runnable;

	DispatchTask(UiThreadDispatcher dispatcher, AsyncTask runnable)
	{
		this.dispatcher = dispatcher;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		ThreadUtil.post(UiThreadDispatcher.TAG, new DispatchedRunner(this));
	}
}
