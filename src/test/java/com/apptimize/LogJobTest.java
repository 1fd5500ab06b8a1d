/*
 * Checks how ApptimizeLog routes each message: whether it reaches the Android log (captured by
 * Robolectric's ShadowLog) under the level chosen in ApptimizeOptions or through setLevel, whether
 * it also reaches the editor over its WebSocket link once RemoteLog is activated, and that
 * EventLogger's trace starts with the SDK but writes nothing. Each test starts the SDK through
 * TestSdk, logs, and reads entries back with logged, which matches on the end of the message.
 * RemoteLog.active is static state that outlives a test, so deactivateRemoteLog clears it by
 * reflection after every test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.EditorStandIn;

/**
 * The SDK's log under the level that the app chose, its remote copy on the editor link, and the
 * debug trace. RateLimiter.bypass stays at its default, false: on that path
 * ApptimizeLog drops every message that is not Forced and filters the Forced ones by the level.
 */
@RunWith(RobolectricTestRunner.class)
public class LogJobTest {
    private static final String TAG = "LogJobTest";

    /**
     * Runs after every test, so a remote log activated in one test does not carry into the next
     * test's messages.
     */
    @After
    public void deactivateRemoteLog() throws Exception {
        setRemoteLogActive(false);
    }

    @Test
    public void theLevelFromTheOptionsFiltersTheLog() {
        // With INFO chosen, the WARNING and INFO messages pass and DEBUG falls below the level;
        // the unforced error is dropped even though ERROR is above INFO.
        TestSdk.start(new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.INFO));
        ApptimizeLog.warningForced(TAG, "above-level");
        ApptimizeLog.infoForced(TAG, "at-level");
        ApptimizeLog.debugForced(TAG, "below-level");
        ApptimizeLog.error(TAG, "not-forced");

        assertEquals(Log.WARN, logged("above-level").type);
        assertEquals(Log.INFO, logged("at-level").type);
        assertNull(logged("below-level"));
        assertNull(logged("not-forced"));
    }

    @Test
    public void eachLevelLogsAtItsPriorityFromTheChosenLevelUp() {
        TestSdk.start(new ApptimizeOptions());
        // Crosses every chosen level with every message level, sending both the remote and the
        // Local variant; for example, with INFO chosen and DEBUG sent, DEBUG's ordinal is below
        // INFO's, so both messages must be absent.
        for (ApptimizeOptions.LogLevel chosen : ApptimizeOptions.LogLevel.values()) {
            ApptimizeLog.setLevel(chosen);
            for (ApptimizeOptions.LogLevel at : ApptimizeOptions.LogLevel.values()) {
                // Naming the message after the pair makes every text unique for logged's suffix
                // match and shows the pair in a failing assertion's message.
                String message = chosen + "-" + at;
                logForced(at, message, false);
                logForced(at, message + "-local", true);
                for (String text : new String[] {message, message + "-local"}) {
                    ShadowLog.LogItem item = logged(text);
                    if (at.ordinal() < chosen.ordinal()) {
                        assertNull(text, item);
                    } else {
                        // The expected priority holds only if the LogLevel order matches Android's
                        // consecutive priorities from Log.VERBOSE upward: WARNING, ordinal 3,
                        // gives VERBOSE (2) + 3 = 5, which is Log.WARN.
                        assertEquals(text, Log.VERBOSE + at.ordinal(), item.type);
                    }
                }
            }
        }
        // with a throwable: logged with it, and dropped when not forced
        ApptimizeLog.setLevel(ApptimizeOptions.LogLevel.INFO);
        ApptimizeLog.infoForced(TAG, "info-thrown", new IllegalStateException("info-cause"));
        ApptimizeLog.warningForcedLocal(TAG, "warning-thrown", new IllegalStateException("warning-cause"));
        ApptimizeLog.errorForced(TAG, "error-thrown", new IllegalStateException("error-cause"));
        // errorLocal is not Forced, so it is dropped whatever the level, and with it the
        // throwable.
        ApptimizeLog.errorLocal(TAG, "error-not-forced", new IllegalStateException());
        assertEquals("info-cause", logged("info-thrown").throwable.getMessage());
        assertEquals(Log.WARN, logged("warning-thrown").type);
        assertEquals("warning-cause", logged("warning-thrown").throwable.getMessage());
        assertEquals(Log.ERROR, logged("error-thrown").type);
        assertNull(logged("error-not-forced"));
    }

    @Test
    public void onceActivatedTheLogReachesTheEditorButLocalMessagesDoNot() throws Exception {
        // try-with-resources closes the editor's server even when an assertion fails inside.
        try (EditorStandIn editor = new EditorStandIn()) {
            TestSdk.start(new ApptimizeOptions().setEditorUrl("ws://127.0.0.1:" + editor.port() + "/"));
            // setup() takes the activity through create, start and resume, which brings the app to
            // the foreground.
            Robolectric.buildActivity(Activity.class).setup(); // the app in the foreground opens the link
            // A frame carrying the app key shows the link is open before any message is logged.
            assertNotNull(awaitFrame(editor, TestSdk.APP_KEY));
            // Cleared after the link opens, so "before-activation" is logged while inactive,
            // whatever the connection set.
            setRemoteLogActive(false);
            ApptimizeLog.errorForced(TAG, "before-activation");
            // what SyncChannel does on the editor's flush message (a hidden type: see the report)
            RemoteLog.activate();
            ApptimizeLog.errorForcedLocal(TAG, "local-only");
            ApptimizeLog.error(TAG, "not-forced");
            ApptimizeLog.debugForced(TAG, "below-level"); // WARNING is the options' default level
            ApptimizeLog.errorForced(TAG, "to-editor", new IllegalStateException("editor-cause"));

            // Waiting for the last message sent means the earlier ones have had their chance to
            // arrive before the absence checks below.
            String last = awaitFrame(editor, "to-editor");
            assertNotNull(last);
            assertTrue(last.contains("editor-cause"));
            String all = "";
            // Joins the text of every frame the editor holds, so each check below covers the whole
            // exchange and not only the last frame.
            for (EditorStandIn.Frame frame : editor.frames()) {
                all += frame.text();
            }
            assertTrue(all.contains("below-level")); // the editor gets it before the level filter
            assertFalse(all.contains("before-activation"));
            assertFalse(all.contains("local-only"));
            assertFalse(all.contains("not-forced"));
            assertNotNull(logged("local-only"));
            assertNull(logged("below-level"));
        }
    }

    @Test
    public void theSetupStartsTheTraceWhichWritesNothingWithItsFlagAtDefault() {
        // Cleared first, so the assertion below proves TestSdk.start set the flag rather than an
        // earlier test.
        EventLogger.started = false;
        TestSdk.start(new ApptimizeOptions());
        assertTrue(EventLogger.started);
        // PriorityThrottle.eventLoggingEnabled is false: init set nothing up and nothing is traced
        EventLogger.sendSnapshot();
        EventLogger.logMessage("trace-line");
        assertTrue(ShadowLog.getLogsForTag(EventLogger.TAG).isEmpty());
        // stop clears the static flag again, leaving it false for later tests.
        EventLogger.stop();
        assertFalse(EventLogger.started);
    }

    private static String awaitFrame(EditorStandIn editor, String text) throws InterruptedException {
        // Polls for at most 20 s, asking the editor for frames in 50 ms waits; do-while makes at
        // least one check even if the clock has passed the deadline.
        long end = System.currentTimeMillis() + 20000;
        do {
            for (EditorStandIn.Frame frame : editor.awaitFrames(Integer.MAX_VALUE, 50)) {
                if (frame.text().contains(text)) {
                    return frame.text();
                }
            }
        } while (System.currentTimeMillis() < end);
        // Null on timeout, so the callers' assertNotNull fails instead of hanging.
        return null;
    }

    private static void logForced(ApptimizeOptions.LogLevel at, String message, boolean local) {
        // Picks the Forced or ForcedLocal method for the level; ERROR falls to default, as would
        // any level not named.
        switch (at) {
            case VERBOSE:
                if (local) ApptimizeLog.verboseForcedLocal(TAG, message); else ApptimizeLog.verboseForced(TAG, message);
                break;
            case DEBUG:
                if (local) ApptimizeLog.debugForcedLocal(TAG, message); else ApptimizeLog.debugForced(TAG, message);
                break;
            case INFO:
                if (local) ApptimizeLog.infoForcedLocal(TAG, message); else ApptimizeLog.infoForced(TAG, message);
                break;
            case WARNING:
                if (local) ApptimizeLog.warningForcedLocal(TAG, message); else ApptimizeLog.warningForced(TAG, message);
                break;
            default:
                if (local) ApptimizeLog.errorForcedLocal(TAG, message); else ApptimizeLog.errorForced(TAG, message);
                break;
        }
    }

    /** The Android log's entry whose message ends with the text, or null. */
    private static ShadowLog.LogItem logged(String text) {
        // Scans the whole captured log in order and returns the earliest entry whose message ends
        // with the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.endsWith(text)) {
                return item;
            }
        }
        return null;
    }

    private static void setRemoteLogActive(boolean active) throws Exception {
        // The field is private, so it is opened by reflection; the null target works because the
        // field is static.
        Field field = RemoteLog.class.getDeclaredField("active");
        field.setAccessible(true);
        field.set(null, active);
    }
}
