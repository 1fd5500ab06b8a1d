/*
 * A DataInputStream that adds readFully(int), which returns a newly allocated array of exactly the
 * requested number of bytes. If the stream cannot supply that many, it throws an IOException
 * reporting how many bytes it got.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExactReadInputStream extends DataInputStream
{
    private static final String errorMessageFormat;
    
    static {
        // The format is stored XOR-masked with a five-value key.
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        errorMessageFormat = new String(chars).intern();
    }
    
    public ExactReadInputStream(final InputStream in) {
        super(in);
    }
    
    /**
     * A single read may return fewer bytes than asked for, so read is called again, each time
     * asking only for the bytes still missing. A length of 0 returns an empty array without
     * reading, and a negative length fails when the array is allocated.
     */
    public byte[] readFully(final int length) throws IOException {
        final boolean debugEnabled = SyncChannel.debugEnabled;
        final byte[] array = new byte[length];
        int offset = 0;
        while (offset < length) {
            final int read = this.read(array, offset, length - offset);
            if (read == -1 && !debugEnabled) {
                break;
            }
            offset += read;
            if (debugEnabled) {
                break;
            }
        }
        // This fires when the stream ends early. For example, asking for 10 bytes from a stream
        // that holds 6 leaves offset at 6, and the message is formatted with 6 and 10.
        if (offset != length) {
            throw new IOException(String.format(ExactReadInputStream.errorMessageFormat, offset, length));
        }
        return array;
    }
}
