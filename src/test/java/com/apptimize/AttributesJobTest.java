package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.EditorStandIn;

/** The app's attributes and user id, the SDK's install and session ids, and the SDK's property readers. */
@RunWith(RobolectricTestRunner.class)
public class AttributesJobTest {

    /**
     * Opens the preferences file named after KeyValueStore's class, which is the file the
     * assertions read to see what the SDK stored.
     */
    private static SharedPreferences sdkPreferences() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(KeyValueStore.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Arguments alternate key and value, so map("level", 3) gives {level=3}. Each key is cast to
     * String, and an odd count of arguments runs past the end of the array.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void theAppsAttributeAndUserIdGoThroughTheSetUpSdk() {
        ApptimizeController core = TestSdk.start(new ApptimizeOptions());

        core.setAttribute(VariableScope.DEFAULT, "plan", "gold");
        // The static getAttribute sees the value that was set on core, so the facade reads the
        // DEFAULT scope of the started controller.
        assertEquals("gold", Apptimize.getAttribute("plan"));

        Apptimize.setCustomerUserId("user-1");
        // The id checks come after TestSdk.idle, because they expect to find the user id in
        // enrollment data and in preferences only once the SDK has been idled.
        TestSdk.idle();
        assertEquals("user-1", core.getDataStore().getEnrollmentData().get("userId"));
        assertEquals("user-1", sdkPreferences().getString(CustomerIdCallback.KEY, null));
        assertNotNull(core.getSessionId());
        assertEquals(core.getInstallationId(), sdkPreferences().getString(InstallIdCallback.KEY, null));
    }

    @Test
    public void eachScopeKeepsItsOwnAttributesAndTheEditorIsToldTheirNames() throws Exception {
        try (EditorStandIn editor = new EditorStandIn()) {
            ApptimizeController core = TestSdk.start(
                    new ApptimizeOptions().setEditorUrl("ws://127.0.0.1:" + editor.port() + "/"));
            // the app comes to the foreground: the editor link opens
            Robolectric.buildActivity(Activity.class).setup();

            core.setAttribute(VariableScope.DEFAULT, "plan", "gold");
            core.setAttributes(VariableScope.INSTALLED, map("channel", "store", "age", 30));
            core.setAttribute(VariableScope.LATEST, "plan", "silver");
            assertEquals("gold", core.getAttributeOf(VariableScope.DEFAULT, "plan"));
            assertEquals("silver", core.getAttributeOf(VariableScope.LATEST, "plan"));
            // plan was set only in DEFAULT and LATEST, so INSTALLED gives null; a scope does not
            // fall back to another scope here.
            assertNull(core.getAttributeOf(VariableScope.INSTALLED, "plan"));
            assertEquals(map("channel", "store", "age", 30), core.getAttributes(VariableScope.INSTALLED));

            // an update merges into the app's scope; a null value removes one attribute
            core.updateAttributes(map("level", 3));
            assertEquals(map("plan", "gold", "level", 3), core.getAttributes(VariableScope.DEFAULT));
            core.setAttribute(VariableScope.DEFAULT, "level", null);
            assertEquals(map("plan", "gold"), core.getAttributes(VariableScope.DEFAULT));

            // a reset empties its own scope only
            core.resetAttributes(VariableScope.INSTALLED);
            assertTrue(core.getAttributes(VariableScope.INSTALLED).isEmpty());
            // getAttribute without a scope gives DEFAULT's "gold", not LATEST's "silver".
            assertEquals("gold", core.getAttribute("plan"));
            assertEquals("silver", core.getAttributeOf(VariableScope.LATEST, "plan"));

            // each change sends the editor the names of the attributes there are then
            List<Set<String>> told = awaitNameLists(editor, 6, 10000);
            assertEquals(6, told.size());
            assertEquals(new HashSet<>(Arrays.asList("d.plan")), told.get(0));
            assertEquals(new HashSet<>(Arrays.asList("d.plan", "i.channel", "i.age")), told.get(1));
            assertEquals(new HashSet<>(Arrays.asList("d.plan", "l.plan")), told.get(5));
        }
    }

    /** The name lists (a message's one array, its key being a hidden string) that reached the editor. */
    private static List<Set<String>> awaitNameLists(EditorStandIn editor, int count, long timeoutMillis)
            throws Exception {
        // One deadline covers the whole wait, and each awaitFrames call gets only the time
        // remaining before it.
        long end = System.currentTimeMillis() + timeoutMillis;
        List<Set<String>> lists = new ArrayList<>();
        // Each pass asks for one more frame and rebuilds the lists from all frames returned, so no
        // frame is counted twice. The loop stops at count lists or at the deadline, and a short
        // result shows up as a size failure in the caller.
        for (int frames = 1; lists.size() < count && System.currentTimeMillis() < end; frames++) {
            lists.clear();
            for (EditorStandIn.Frame frame : editor.awaitFrames(frames, end - System.currentTimeMillis())) {
                JSONObject message = new JSONObject(frame.text());
                for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                    // Every key whose value is an array adds one set. optJSONArray gives null for
                    // any other value, and those values are skipped.
                    JSONArray names = message.optJSONArray(keys.next());
                    if (names != null) {
                        Set<String> set = new HashSet<>();
                        for (int i = 0; i < names.length(); i++) {
                            set.add(names.getString(i));
                        }
                        lists.add(set);
                    }
                }
            }
        }
        return lists;
    }

    @Test
    public void theUserIdAndInstallIdOutliveARestartAndARemovedUserIdIsGone() {
        ApptimizeController core = TestSdk.start(new ApptimizeOptions());
        // A fresh start has no user id but already has an install id.
        assertNull(core.getDataStore().getEnrollmentData().get("userId"));
        String installId = core.getInstallationId();
        assertNotNull(installId);

        Apptimize.setCustomerUserId("user-9");
        TestSdk.idle();

        // the SDK starts again on the same app data
        ApptimizeController restarted = TestSdk.start(new ApptimizeOptions());
        assertEquals("user-9", restarted.getDataStore().getEnrollmentData().get("userId"));
        // The install id from the first start is read back rather than made anew.
        assertEquals(installId, restarted.getInstallationId());
        assertNotNull(restarted.getSessionId());

        // A null id removes the stored key and leaves no user id after yet another start.
        Apptimize.setCustomerUserId(null);
        TestSdk.idle();
        assertFalse(sdkPreferences().contains(CustomerIdCallback.KEY));
        assertNull(TestSdk.start(new ApptimizeOptions()).getDataStore().getEnrollmentData().get("userId"));
    }

    // The property keys are hidden strings (all ""): the one known key is "", and it is at once the
    // server host and both intervals.

    @Test
    public void validatePropertiesTrimsKnownKeysAndRefusesUnknownOnesAndNonStrings() {
        Properties properties = new Properties();
        // validateProperties strips the surrounding spaces of the value in place.
        properties.setProperty("", "  5000 ");
        ApptimizeController.validateProperties(properties);
        assertEquals("5000", properties.getProperty(""));

        // One unknown key makes the whole set throw, even though the known value is valid.
        properties.setProperty("refresh", "5000");
        assertThrows(InvalidPropertyException.class, () -> ApptimizeController.validateProperties(properties));

        Properties notString = new Properties();
        // put, unlike setProperty, stores an Integer, and validateProperties refuses a value that
        // is not a string.
        notString.put("", 5000);
        assertThrows(InvalidPropertyException.class, () -> ApptimizeController.validateProperties(notString));
    }

    @Test
    public void intervalsAreRaisedToThreeSecondsAndANonNumberIsRefused() {
        Properties none = new Properties();
        // With nothing set, every reader gives null rather than a default.
        assertNull(ApptimizeController.getServerHost(none));
        assertNull(ApptimizeController.getRefreshInterval(none));
        assertNull(ApptimizeController.getHeartbeatInterval(none));

        Properties shortInterval = new Properties();
        shortInterval.setProperty("", "1000");
        // 1000 is below the floor and comes back as 3000, while 45000 is returned unchanged.
        assertEquals(Long.valueOf(3000), ApptimizeController.getRefreshInterval(shortInterval));
        assertEquals(Long.valueOf(3000), ApptimizeController.getHeartbeatInterval(shortInterval));

        Properties longInterval = new Properties();
        longInterval.setProperty("", "45000");
        assertEquals(Long.valueOf(45000), ApptimizeController.getRefreshInterval(longInterval));
        assertEquals(Long.valueOf(45000), ApptimizeController.getHeartbeatInterval(longInterval));

        Properties notNumber = new Properties();
        notNumber.setProperty("", "soon");
        // A non-number throws InvalidPropertyException instead of giving null.
        assertThrows(InvalidPropertyException.class, () -> ApptimizeController.getRefreshInterval(notNumber));
        assertThrows(InvalidPropertyException.class, () -> ApptimizeController.getHeartbeatInterval(notNumber));
    }
}
