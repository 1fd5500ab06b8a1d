/*
 * Builds a JSON object with two entries, a fixed value under one message key and the URI's string
 * form under another, and sends it through the ScreenshotManager. sendMessage is called only if
 * both puts succeed, and a JSONException is logged as a warning. The four message strings are
 * decoded once at class load.
 */
package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class SendUriTask extends AsyncTask
{
    private static final String[] messages;
    final URI uri;
    final ScreenshotManager screenshotManager;
    
    SendUriTask(final ScreenshotManager screenshotManager, final URI uri) {
        this.screenshotManager = screenshotManager;
        this.uri = uri;
    }
    
    @Override
    public void run() {
        try {
            final JSONObject jsonObject = new JSONObject();
            // messages[1] is the key for the fixed value messages[3], and messages[0] is the key
            // for the URI string.
            jsonObject.put(SendUriTask.messages[1], SendUriTask.messages[3]);
            jsonObject.put(SendUriTask.messages[0], this.uri.toString());
            this.screenshotManager.sendMessage(jsonObject);
        }
        catch (JSONException ex) {
            // The exception is logged and swallowed, so the task's caller gets no failure signal.
            ApptimizeLog.warning(ScreenshotManager.TAG, SendUriTask.messages[2], ex);
        }
    }
    
    static {
        final String[] encoded = { "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        // Each entry is transformed separately, with the key index starting again at 0.
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            int i = 0;
            // each character is XORed with a five-value repeating key
            while (i < chars.length) {
                final int key;
                // For example, index 12 gives 12 % 5 = 2, which selects key 77.
                switch (i % 5) {
                    case 0: {
                        key = 66;
                        break;
                    }
                    case 1: {
                        key = 31;
                        break;
                    }
                    case 2: {
                        key = 77;
                        break;
                    }
                    case 3: {
                        key = 5;
                        break;
                    }
                    default: {
                        key = 82;
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ key);
                ++i;
            }
            decoded[n] = new String(chars).intern();
        }
        messages = decoded;
    }
}
