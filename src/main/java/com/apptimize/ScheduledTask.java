/*
 * When run, posts a ScheduledTaskRunner through ThreadUtil.postLabeled with the scheduler tag and
 * a static label; that runner then executes the wrapped runnable, so this task adds one posting
 * step before the real work.
 */
package com.apptimize;

class ScheduledTask extends AsyncTask
{
    final TaskScheduler owner;
    final AsyncTask runnable;
    private static final String label;

	ScheduledTask(TaskScheduler owner, AsyncTask runnable)
	{
		this.owner = owner;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		ThreadUtil.postLabeled(TaskScheduler.TAG, new ScheduledTaskRunner(this), label);
	}

	static {
		final char[] chars = "".toCharArray();
		int i = 0;
		// each character is XORed with a five-value repeating key
		while (i < chars.length) {
			final int key;
			// Indexes 0 and 4 share key 8, so only positions 1 to 3 use distinct keys.
			switch (i % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 100;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 8;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		label = new String(chars).intern();
	}
}
