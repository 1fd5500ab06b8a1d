/*
 * Does the tracking work for an EventTrackTask on the dispatcher. Unless a call guard takes the
 * call, it passes the task's event name to the global event tracker. It logs a forced warning
 * instead when the tracker or the name is missing.
 */
package com.apptimize;

class EventTrackRunnable extends AsyncTask
{
    EventTrackRunnable(EventTrackTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        // A non-null callGuard whose log call returns true takes over the call, and nothing is
        // tracked. The tracker check comes before the name check, so a missing tracker is reported
        // even when the name is null.
        if (Apptimize.callGuard == null || !Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, MESSAGES[0] + task.eventName))
        {
            if (Apptimize.eventTracker == null)
            {
                ApptimizeLog.warningForced(Apptimize.TAG, MESSAGES[3] + task.eventName +
                    MESSAGES[2]);
            }
            else if (task.eventName == null)
            {
                ApptimizeLog.warningForced(Apptimize.TAG, MESSAGES[1]);
            }
            else Apptimize.eventTracker.trackEvent(task.eventName);
        }
    }

    /**
     * The task that supplies eventName; run reads it and nothing else.
     */
    final EventTrackTask task;

    // Stored strings are XOR-masked with a repeating five-value cycle.
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0: mask = 108; break;
                case 1: mask = 7; break;
                case 2: mask = 50; break;
                case 3: mask = 63; break;
                default: mask = 33; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }

    /**
     * Message pieces: index 0 is put before the name in the guard log, indexes 3 and 2 wrap the
     * name when there is no tracker, and index 1 is logged for a null name.
     */
    private static final String[] MESSAGES = new String[]{ unmask(""), unmask(""), unmask(""), unmask("") };
}
