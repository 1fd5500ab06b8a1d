/*
 * Builds a message holding the view hierarchy and the manager's client id and sends it through the
 * manager. It then always hands the activity, screenshot bitmap and hierarchy on to
 * processScreenshot. The message's keys and one value come from a string table decoded when the
 * class loads.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HierarchyUploadTask extends AsyncTask {
    final Activity          activity;
    final ScreenshotManager manager;
    final JSONArray         viewHierarchy;
    final Bitmap            shotBitmap;

    HierarchyUploadTask(final ScreenshotManager manager,
                        final JSONArray viewHierarchy,
                        final Activity activity,
                        final Bitmap shotBitmap) {
        this.manager = manager;
        this.viewHierarchy = viewHierarchy;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        try {
            final JSONObject message = new JSONObject();
            // Entries 4, 3 and 1 act as keys and entry 2 as a value, so reordering the table
            // changes the message that is sent.
            message.put(messages[4], messages[2]);
            message.put(messages[3], viewHierarchy);
            message.put(messages[1], manager.clientId);
            // The send happens only if every put succeeded. A JSONException skips it and logs
            // entry 0 as a warning instead.
            manager.sendMessage(message);
        } catch (final JSONException e) {
            ApptimizeLog.warning(ScreenshotManager.TAG, messages[0]);
        }
        // Continue with the screenshot even if building the JSON failed
        manager.processScreenshot(activity, shotBitmap, viewHierarchy, false);
    }

    /**
     * Filled once at class initialization, and run reads the entries by fixed index.
     */
    private static final String[] messages = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    // Reverses the XOR encoding of the stored strings
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // The key depends on index modulo 5. Case 3 and the default hold the same key, so
            // positions 3 and 4 of each group of five are XORed alike.
            switch (index % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
