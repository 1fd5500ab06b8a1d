/*
 * Advances the tracker's change tree to the current experiment list, but only after the image
 * loader reports those experiments as cached. Otherwise it logs a verbose message and stops. When
 * built with applyImmediately, it then posts a layout callback, which is given this task, through
 * the tracker's scheduler.
 */
package com.apptimize;

import java.util.List;

class LayoutApplyTask extends AsyncTask {
    final ViewTracker tracker;
    final boolean applyImmediately;
    private static final String message = decode("");

    LayoutApplyTask(final ViewTracker tracker, final boolean applyImmediately) {
        this.tracker = tracker;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        final List experiments = tracker.enrollmentManager.getExperiments();
        // Returning here leaves the change tree unchanged and posts no layout callback, even when
        // applyImmediately is set.
        if (!tracker.imageLoader.isCached(experiments)) {
            ApptimizeLog.verbose(ViewTracker.className, message);
            return;
        }

        tracker.changeTree.advance(tracker.enrollmentManager.getExperiments());

        // The callback is posted only after advance has returned, so it runs after the tree was
        // updated.
        if (applyImmediately) {
            // Schedule the layout callback
            tracker.scheduler.postDeferred(new LayoutCallback(this));
        }
    }

    // Reverses the XOR encoding of the stored string
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // The key is picked by index modulo 5, so index 5 reuses the key of index 0.
            switch (index % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
