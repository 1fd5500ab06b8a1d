/*
 * Closes the FrameWriter's socket if one is open and clears the reference so later writes find no
 * socket. An IOException or RuntimeException from closing is logged locally with an entry from the
 * static messages table and then forwarded to the writer's error handler. The messages table is
 * built once at class load by XOR-transforming each encoded entry.
 */
package com.apptimize;

import java.io.IOException;

class CloseSocketTask extends AsyncTask
{
    final FrameWriter writer;
    private static final String[] messages;
    
    CloseSocketTask(final FrameWriter writer) {
        this.writer = writer;
    }
    
    @Override
    public void run() {
        // An already-cleared socket makes the task return at once, so a second run does nothing.
        if (this.writer.socket == null) {
            return;
        }
        try {
            this.writer.socket.close();
            // The field is cleared only after close returns normally; if close throws, the
            // reference stays set.
            this.writer.socket = null;
            return;
        }
        catch (IOException ex) {
            ApptimizeLog.debugLocal(FrameWriter.TAG, CloseSocketTask.messages[0], ex);
            this.writer.errorHandler.onError(ex);
            return;
        }
        catch (RuntimeException ex) {
            ApptimizeLog.debugLocal(FrameWriter.TAG, CloseSocketTask.messages[1], ex);
            this.writer.errorHandler.onError(ex);
        }
    }
    
    static {
        final String[] encoded = { "", "" };
        final String[] decoded = new String[encoded.length];
        // Each entry is transformed on its own, with the key index starting again at 0, and the
        // result is interned before being stored in the array.
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            int i = 0;
            // each character is XORed with a five-value repeating key
            while (i < chars.length) {
                final int key;
                // The key depends only on the position; for index 7, 7 % 5 is 2, so key 92 is
                // applied.
                switch (i % 5) {
                    case 0: {
                        key = 21;
                        break;
                    }
                    case 1: {
                        key = 18;
                        break;
                    }
                    case 2: {
                        key = 92;
                        break;
                    }
                    case 3: {
                        key = 79;
                        break;
                    }
                    default: {
                        key = 94;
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
