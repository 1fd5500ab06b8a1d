/*
 * Writes events as JSON to an append-mode file in the app's files directory, and does nothing
 * unless PriorityThrottle.eventLoggingEnabled is set and start has been called. All state is
 * static: init stores the collaborators and starts a timer running FlushTask every second, start
 * and stop toggle the started flag, and stop also closes the file. Each logging method builds a
 * JSONObject and passes it to the synchronized write, which opens the file on first use and
 * prefixes each output line with the prefix, session sequence number and a running line counter.
 * init must run first: write returns while context is null, and sendSnapshot reads sessionStore
 * and viewTracker.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {
    // Strings are stored masked and unmasked when the class is loaded.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")
    };
    private static Context context;
    private static AgentContext config;
    private static EnrollmentManager sessionStore;
    private static ViewTracker viewTracker;
    /**
     * Checked by sendSnapshot, the logging methods and write; while false, those calls return
     * without writing.
     */
    static boolean started = false;
    /**
     * Set once the config state has been written, so sendSnapshot skips writing it again while the
     * flag stays true.
     */
    private static boolean initialized = false;
    static long idleTicks = 0;
    static final String TAG = EventLogger.class.getSimpleName();
    /**
     * Created by the first init that passes the enabled check; later init calls reuse it rather
     * than scheduling a second task.
     */
    private static java.util.Timer timer = null;
    /**
     * Opened lazily by write and set back to null by stop, so the next write after a restart
     * reopens the file.
     */
    private static OutputStreamWriter writer = null;
    /**
     * Grows by one per output line and is not reset when the file is closed, so line numbering
     * continues across stop and start.
     */
    private static int lineCount = 0;
    /**
     * Session sequence number read from config when the file is opened and repeated on every
     * output line.
     */
    private static int sequence = 0;

    /**
     * XORs each character with one of five masks, chosen by index modulo 5, and interns the
     * result.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 21;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 46;
                    break;
                default:
                    mask = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Returns before storing anything when event logging is disabled; each enabled call replaces
     * all four collaborators.
     */
    public static void init(
            final AgentContext config_,
            final Context context_,
            final EnrollmentManager sessionStore_,
            final ViewTracker viewTracker_) {
        // <editor-fold desc="init">
        if (!PriorityThrottle.eventLoggingEnabled) {
            return;
        }
        config = config_;
        context = context_;
        sessionStore = sessionStore_;
        viewTracker = viewTracker_;
        // The timer first fires FlushTask after 1000 ms and then every 1000 ms.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new FlushTask(), 1000, 1000);
        }
        // </editor-fold>
    }
    public static void start() {
        started = true;
    }
    public static void stop() {
        // Logged before started is cleared, because logMessage and write return while started is
        // false and the closing message would otherwise be lost.
        logMessage(STRINGS[10]);
        started = false;
        // Close errors are ignored, and the finally block nulls writer either way so a later write
        // reopens the file.
        if (writer != null) {
            try {
                writer.close();
            } catch (final IOException e) {
            } finally {
                writer = null;
            }
        }
    }
    public static void resetTime() {
        idleTicks = 0;
    }
    public static void sendSnapshot() {
        // <editor-fold desc="sendSnapshot">
        if (!PriorityThrottle.eventLoggingEnabled) {
            return;
        }
        if (!started) {
            return;
        }
        Log.i(TAG, STRINGS[13]);
        // The config state is written only while initialized is false; if it is null or toJson
        // throws, the flag stays false and the next snapshot tries again.
        if (!initialized) {
            ConfigState configState = sessionStore.getConfigState();
            if (configState != null) {
                try {
                    write(STRINGS[11], configState.toJson());
                    initialized = true;
                } catch (final JSONException e) {
                }
            }
        }
        // The config snapshot, when present, is written on every call, after which the current
        // view state reports itself.
        final ConfigSnapshot snapshot = sessionStore.getConfigSnapshot();
        if (snapshot != null) {
            write(STRINGS[12], snapshot.toJson());
        }
        viewTracker.getCurrentState().report();
        // </editor-fold>
    }
    /**
     * Shorthand for logWithDetails with no details and no extras.
     */
    public static void log(final String tag, final Object val) {
        // <editor-fold desc="log">
        logWithDetails(tag, val, null, (Object[])null);
        // </editor-fold>
    }
    public static void logWithDetails(final String tag, final Object val, final Object details, final Object[] extras) {
        // <editor-fold desc="logWithDetails">
        if (!PriorityThrottle.eventLoggingEnabled) {
            return;
        }
        if (!started) {
            return;
        }
        // A null value becomes a fixed placeholder string, and any value containing either of two
        // filter strings is dropped without writing anything.
        final String valString = (val == null) ? STRINGS[1] : val.toString();
        if (valString.contains(STRINGS[2]) || valString.contains(STRINGS[0])) {
            return;
        }
        try {
            // The event maps tag to the value, adds details when present and each non-null extra
            // under a key built from its index; null extras are skipped.
            final JSONObject event = new JSONObject().put(tag, valString);
            try {
                if (details != null) {
                    event.put("", details.toString());
                }
            } catch (final JSONException e) {
                throw e;
            }
            if (extras != null) {
                for (int i = 0; i < extras.length; i++) {
                    try {
                        if (extras[i] != null) {
                            event.put("" + i, extras[i].toString());
                        }
                    } catch (final JSONException e) {
                        throw e;
                    }
                }
            }
            write("", event);
        } catch (final JSONException e) {
            // On any JSON failure an empty object is written instead, so the call still leaves an
            // entry in the file.
            write("", new JSONObject());
        }
        // </editor-fold>
    }
    /**
     * Like log, but the entry also carries the current stack trace.
     */
    public static void logWithStack(final String tag, final Object val) {
        // <editor-fold desc="logWithStack">
        logWithStackDetails(tag, val, null, (Object[])null);
        // </editor-fold>
    }
    public static void logWithStackDetails(final String tag, final Object val, final Object details, final Object[] extras) {
        // <editor-fold desc="logWithStackDetails">
        if (!PriorityThrottle.eventLoggingEnabled) {
            return;
        }
        if (!started) {
            return;
        }
        final String valString = (val == null) ? STRINGS[9] : val.toString();
        if (valString.contains(STRINGS[6]) || valString.contains(STRINGS[8])) {
            return;
        }
        try {
            // The stack is captured inside this method, so its first frames are the logger's own
            // calls rather than the caller's.
            final JSONObject event = new JSONObject().put(tag, valString).put(STRINGS[7], Arrays.toString(Thread.currentThread().getStackTrace()));
            try {
                if (details != null) {
                    event.put("", details.toString());
                }
            } catch (final JSONException e) {
                throw e;
            }
            if (extras != null) {
                for (int i = 0; i < extras.length; i++) {
                    try {
                        if (extras[i] != null) {
                            event.put("" + i, extras[i].toString());
                        }
                    } catch (final JSONException e) {
                        throw e;
                    }
                }
            }
            write("", event);
        } catch (final JSONException e) {
            write("", new JSONObject());
        }
        // </editor-fold>
    }
    public static void logMessage(final String message) {
        // <editor-fold desc="logMessage">
        if (!PriorityThrottle.eventLoggingEnabled) {
            return;
        }
        if (!started) {
            return;
        }
        try {
            // Pairs the message with the current stack trace; write itself calls this method to
            // record the sequence number when it opens the file.
            write("", new JSONObject().put(STRINGS[14], message).put(STRINGS[15], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (final JSONException e) {
            write("", new JSONObject());
        }
        // </editor-fold>
    }
    public static void logList(final String flushState, final List<Action> actions) {
        // <editor-fold desc="logList">
        if (!PriorityThrottle.eventLoggingEnabled) {
            return;
        }
        if (!started) {
            return;
        }
        try {
            final JSONArray actionStatus = new JSONArray();
            // A null actions list throws NullPointerException, which the JSONException handler
            // does not catch; each action contributes its own toJson to the array.
            for (final Action a : actions) {
                actionStatus.put(a.toJson());
            }
            write("", new JSONObject().put(STRINGS[5], flushState).put(STRINGS[4], Arrays.toString(Thread.currentThread().getStackTrace())).put(STRINGS[3], actionStatus));
        } catch (final JSONException e) {
            write("", new JSONObject());
        }
        // </editor-fold>
    }

    // <editor-fold desc="write">
    public static synchronized void write(final String prefix, final JSONObject message) {
        // Synchronized so the timer thread and app threads cannot interleave lines or race on
        // lineCount and the writer.
        if (!PriorityThrottle.eventLoggingEnabled) {
            return;
        }
        if (!started) {
            return;
        }
        // context is set only by init, so writes made before init are dropped.
        if (context == null) {
            return;
        }
        final String id = "" + prefix + sequence + "" + lineCount + "";
        // The file is opened in append mode, so earlier entries are kept across stop, start and
        // process restarts.
        if (writer == null) {
            try {
                ApptimizeLog.verbose(TAG, STRINGS[17] + context.getFilesDir().getAbsolutePath());
                final File logFile = new File(context.getFilesDir().getAbsolutePath(), STRINGS[20]);
                writer = new OutputStreamWriter(new FileOutputStream(logFile, true), STRINGS[25]);
                System.out.println(STRINGS[16] + writer + STRINGS[23] + logFile);
                sequence = config.getSession().getSequenceNumber();
                // This nested call re-enters write on the same thread, which the reentrant lock
                // allows; writer is already set, so the sequence line is written before the
                // message that triggered the open.
                logMessage(STRINGS[22] + sequence);
            } catch (final Exception e) {
                // If opening fails before writer is assigned, writer stays null, this message is
                // skipped and the next write tries again.
                ApptimizeLog.error(TAG, STRINGS[18], e);
            }
        }
        if (writer != null) {
            try {
                // The message is pretty-printed with an indent of 4 and split into lines; with
                // lineCount at 5, a three-line object gets numbers 5, 6 and 7 and leaves lineCount
                // at 8.
                final String[] splitted = message.toString(4).split(STRINGS[21]);
                for (int i = 0; i < splitted.length; ++i) {
                    final String id_ = "" + prefix + sequence + "" + lineCount + STRINGS[19] + splitted[i];
                    ++lineCount;
                    if (writer != null) {
                        try {
                            writer.write(id_ + "\n");
                        } catch (Exception e) {
                        }
                    }
                }
                // Flushed after each message so written lines reach the file even if the process
                // ends without stop being called.
                try {
                    writer.flush();
                } catch (Exception e) {
                }
            } catch (final JSONException e) {
                // If the message cannot be printed, it is reported through ApptimizeLog and
                // nothing reaches the file.
                ApptimizeLog.error(TAG, STRINGS[24] + prefix + STRINGS[26] + message, e);
            }
        }
        try {
            // A prefix test decides whether this write marks the config state as written.
            if (prefix.startsWith("")) {
                initialized = true;
            }
        } catch (final Exception e) {
            throw e;
        }
        try {
            // A second prefix test decides whether this write zeroes idleTicks.
            if (!prefix.startsWith("")) {
                resetTime();
            }
        } catch (final Exception e) {
            throw e;
        }
        // </editor-fold>
    }
}
