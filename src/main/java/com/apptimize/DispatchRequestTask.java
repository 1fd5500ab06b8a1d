/*
 * Defers a call: when run, it passes the wrapped task to the UiThreadDispatcher's dispatch method.
 */
package com.apptimize;

class DispatchRequestTask extends AsyncTask
{
    final UiThreadDispatcher dispatcher;
    final AsyncTask runnable;

	DispatchRequestTask(UiThreadDispatcher dispatcher, AsyncTask runnable)
	{
		this.dispatcher = dispatcher;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		this.dispatcher.dispatch(this.runnable);
	}
}
