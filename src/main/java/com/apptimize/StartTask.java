/*
 * Marks the owner as started while holding its lock, then runs the owner's action after the lock
 * is released.
 */
package com.apptimize;

class StartTask extends AsyncTask
{
    final StartableAction owner;

	StartTask(StartableAction owner)
	{
		this.owner = owner;
	}

	@Override
	public void run() {
		synchronized (this.owner.lock) {
			this.owner.started = true;
		}
		this.owner.action.run();
	}
}
