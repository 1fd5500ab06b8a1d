/*
 * Supplies the Messenger held by the Apptimize core and logs an error under the service's tag when
 * the core has none.
 */
package com.apptimize;

import android.os.Messenger;

class MessengerFetcher extends Fetcher<Messenger>
{
    final ApptimizeService service;

    MessengerFetcher(ApptimizeService service)
    {
        this.service = service;
    }

    @Override
    public Messenger fetch()
    {
        // A null messenger is still returned after the error is logged, so callers must handle
        // null.
        Messenger result = Apptimize.getCore().getMessenger();
        if (result == null)
        {
            ApptimizeLog.error(ApptimizeService.TAG, MISSING_MSG);
        }

        return result;
    }

    /**
     * Error text for the missing-messenger case, built by unmask once during class initialization.
     */
    private static final String MISSING_MSG = unmask("");

    // Stored strings are XOR-masked with a repeating five-value cycle.
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0: mask = 103; break;
                case 1: mask = 64; break;
                case 2: mask = 77; break;
                case 3: mask = 46; break;
                default: mask = 100; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }
}
