/*
 * Runs the runnable held by its ScheduledTask directly on the current thread.
 */
package com.apptimize;

class ScheduledTaskRunner extends AsyncTask
{
    final ScheduledTask task;

	ScheduledTaskRunner(ScheduledTask task)
	{
		this.task = task;
	}

	@Override
	public void run() {
		this.task.runnable.run();
	}
}
