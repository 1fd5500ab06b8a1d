/*
 * Captures an owner, an ApiClient and a GUID. When run, it posts a ReportGuidRequest through
 * ThreadUtil.postLabeled with the reporter's tag and a static label, and that request performs the
 * send.
 */
package com.apptimize;

class ReportGuidTask extends AsyncTask
{
    final GuidReporter owner;
    final ApiClient apiClient;
    final String guid;
    private static final String label;

	ReportGuidTask(GuidReporter owner, ApiClient apiClient, String guid)
	{
		this.owner = owner;
		this.apiClient = apiClient;
		this.guid = guid;
	}

	@Override
	public void run() {
		ThreadUtil.postLabeled(GuidReporter.TAG, new ReportGuidRequest(this), label);
	}

	static {
		final char[] chars = "".toCharArray();
		int i = 0;
		// each character is XORed with a five-value repeating key
		while (i < chars.length) {
			final int key;
			// The key is chosen from the position; for example, index 6 gives 6 % 5 = 1, which
			// selects key 80.
			switch (i % 5) {
				case 0:
					key = 61;
					break;
				case 1:
					key = 80;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 27;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		label = new String(chars).intern();
	}
}
