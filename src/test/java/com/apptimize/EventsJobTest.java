/*
 * Checks that events tracked through the facade or the controller are kept in the data store and
 * later uploaded as JSON to the results stub. start points only the results address at the stub
 * and idles once. Tests then track events, idle so the recording runs, and call the uploader's
 * flush by hand in place of its timer. uploaded parses every POST body and indexes its results
 * array by name, while kept lists what the data store still holds. Together they show which
 * results left, which were dropped, and which stayed for a retry.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.HttpStubServer;

/** Tracked events are kept for the user's enrollments and uploaded to the results server. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobTest {

    private static ApptimizeController start(HttpStubServer server) {
        // The static offline flag is cleared because a test in this class sets it to true.
        Apptimize.offline = false;
        ApptimizeController core = TestSdk.start(new ApptimizeOptions().setResultsUrl(server.baseUrl() + "/results"));
        TestSdk.idle(); // the metadata session that the start queued has run
        return core;
    }

    private static ResultUploader uploader() {
        return (ResultUploader) Apptimize.backend;
    }

    /** The results that arrived at the stub, by name. */
    private static Map<String, JSONObject> uploaded(HttpStubServer server) throws JSONException {
        // If a name appears in several uploads, the later upload overwrites the earlier entry.
        Map<String, JSONObject> byName = new HashMap<>();
        for (HttpStubServer.Request request : server.received()) {
            if (!"POST".equals(request.method)) {
                continue;
            }
            JSONObject body = new JSONObject(request.bodyText());
            JSONArray results = body.optJSONArray("results");
            // The null check skips a POST whose body has no results array.
            for (int i = 0; results != null && i < results.length(); i++) {
                byName.put(results.getJSONObject(i).getString("name"), results.getJSONObject(i));
            }
        }
        return byName;
    }

    /**
     * Lists the names of the results the data store still holds.
     */
    private static List<String> kept(ApptimizeController core) {
        List<String> names = new ArrayList<>();
        for (EnrollmentManager.Result result : core.getDataStore().getResults()) {
            names.add(result.name);
        }
        return names;
    }

    @Test
    public void trackedEventsReachTheResultsServer() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            ApptimizeController core = start(server);
            Apptimize.track("purchase");
            Apptimize.track("revenue", 9.5);
            // A required event carrying one attribute; its attributes are expected in the uploaded
            // result.
            core.recordEvent("signup", EventType.REQUIRED, Collections.<String, Object>singletonMap("plan", "gold"));
            // The customer user id is set after the events, yet the upload body carries it at the
            // top level.
            Apptimize.setCustomerUserId("user-7");
            TestSdk.idle();
            assertTrue(kept(core).containsAll(Arrays.asList("purchase", "revenue", "signup")));

            uploader().flush(); // what the services' timer runs once every sync interval

            Map<String, JSONObject> uploaded = uploaded(server);
            // A track call without a value is uploaded with the value 1.0.
            assertEquals(1.0, uploaded.get("purchase").getDouble("value"), 0);
            assertEquals(9.5, uploaded.get("revenue").getDouble("value"), 0);
            assertTrue(uploaded.get("signup").toString().contains("{\"plan\":\"gold\"}"));
            // The last request received is taken to be the upload triggered by the flush.
            HttpStubServer.Request upload = server.received().get(server.received().size() - 1);
            JSONObject body = new JSONObject(upload.bodyText());
            assertEquals("POST", upload.method);
            assertEquals("user-7", body.getString("userId"));
            assertEquals(core.getInstallationId(), body.getString("installationId"));
            // what was sent is no longer kept
            assertTrue(kept(core).isEmpty());
        }
    }

    @Test
    public void anEventWithoutANameIsRefusedWithAWarning() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            ApptimizeController core = start(server);
            ShadowLog.clear();
            // Both track variants are given a null name.
            Apptimize.track(null);
            Apptimize.track(null, 2.0);
            TestSdk.idle();

            int warnings = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                warnings += item.type == Log.WARN ? 1 : 0;
            }
            // Exactly one warning is logged for each refused call.
            assertEquals(2, warnings);
            assertFalse(kept(core).contains(null));
        }
    }

    @Test
    public void typesThatTheSettingsDoNotAllowOrBlockAreNotSent() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            ApptimizeController core = start(server);
            // the default settings allow the required types only, such as the SDK's own reports
            // (here: no metadata address was set)
            uploader().settings = RemoteConfig.DEFAULT;
            core.recordEvent("optional", EventType.PRIMARY, Collections.<String, Object>emptyMap());
            Apptimize.track("plain");
            TestSdk.idle();
            uploader().flush();
            Map<String, JSONObject> uploaded = uploaded(server);
            // The SDK's own configuration-error report, a required type, goes out under the
            // default settings.
            assertTrue(uploaded.containsKey(EventKey.CONFIG_ERROR.getName()));
            assertTrue(uploaded.containsKey("plain"));
            assertFalse(uploaded.containsKey("optional"));

            // settings that block a type: its results are dropped, the others still go
            uploader().settings = new RemoteConfig(null, null, null, null, null, null, null, null, null,
                    new ArrayList<String>(), Collections.singletonList(EventType.REQUIRED.getKey()));
            core.recordEvent("blocked", EventType.REQUIRED, Collections.<String, Object>emptyMap());
            Apptimize.track("still-sent");
            TestSdk.idle();
            uploader().flush();
            uploaded = uploaded(server);
            assertFalse(uploaded.containsKey("blocked"));
            assertTrue(uploaded.containsKey("still-sent"));
            // Blocked results are removed from the store, not kept for a later upload.
            assertTrue(kept(core).isEmpty());
        }
    }

    @Test
    public void offlineNothingLeavesAndAFailedUploadKeepsTheResults() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            ApptimizeController core = start(server);
            Apptimize.setOffline(true);
            Apptimize.track("while-offline");
            TestSdk.idle();
            uploader().flush();
            assertFalse(uploaded(server).containsKey("while-offline"));
            // While offline, the result stays in the store for a later upload.
            assertTrue(kept(core).contains("while-offline"));

            // back online the upload is tried at once; the server fails it, so the results stay kept
            server.fail("/results", 500);
            Apptimize.setOffline(false);
            TestSdk.idle();
            // Waits for an empty task on the timer's executor. The test relies on the upload
            // queued by going online having been tried by the time this task finishes.
            uploader().timer.scheduler.executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(10, TimeUnit.SECONDS);
            assertTrue(uploaded(server).containsKey("while-offline"));
            // After the failed upload the result is still kept, so it can be sent again.
            assertTrue(kept(core).contains("while-offline"));
        }
    }
}
