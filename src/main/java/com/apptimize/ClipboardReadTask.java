/*
 * Async task that gets the system clipboard service through the reader's context, reads the
 * primary clip and stores it in the reader's clip reference.
 */
package com.apptimize;

import android.content.ClipboardManager;
import android.os.Looper;

class ClipboardReadTask extends AsyncTask {
    
    final ClipboardReader reader;
    
    ClipboardReadTask(ClipboardReader reader2) {
        this.reader = reader2;
    }
    
    @Override
    public void run() {
        // Prepares a Looper on the running thread before the clipboard service is fetched.
        // Looper.prepare throws if the thread already has a Looper.
        Looper.prepare();
        try {
            ClipboardManager manager = (ClipboardManager) this.reader.ctx.getSystemService(ClipboardReadTask.strings[2]);
            // With no clipboard service, a warning is logged and the clip reference is left
            // unchanged.
            if (manager == null) {
                ApptimizeLog.warningForced(DeviceUtils.className, ClipboardReadTask.strings[1]);
                return;
            }
            this.reader.clipRef.set(manager.getPrimaryClip());
        } catch (SecurityException e) {
            ApptimizeLog.warningForced(DeviceUtils.className, ClipboardReadTask.strings[0]);
        }
    }
    
    private static final String[] strings;

	static {
		strings = new String[] {decode(""), decode(""), decode("")};
	}

	// XOR-decodes a hidden string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
				case 0:
					key = 106;
					break;
				case 1:
					key = 62;
					break;
				case 2:
					key = 60;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 93;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}
}
