package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpStubServer;

/** The one public setup call builds the SDK's parts, joins them, and the app's jobs go through them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static final class Test1 extends ApptimizeTest {
        int baselineRuns;

        @Override
        public void baseline() {
            baselineRuns++;
        }
    }

    @Test
    public void setupBuildsThePartsAndTheJobsGoThroughThem() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            ApptimizeOptions options = new ApptimizeOptions()
                    .setMetadataUrl(server.baseUrl() + "/metadata")
                    .setResultsUrl(server.baseUrl() + "/guid");

            Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", options);

            // asked right after the setup, the app gets the controller that the setup built
            ApptimizeController core = Apptimize.getCore();
            assertNotNull(core);
            assertSame(options, core.getOptions());
            assertEquals("app-key", core.getAppKey());
            assertSame(core.getDataStore(), Apptimize.eventTracker);
            assertNotNull(core.getRuntimeState());
            assertNotNull(core.getMessenger());
            assertNotNull(core.getExperimentStore());
            assertNotNull(core.getAgentService());
            assertNotNull(SdkCore.getInstance());
            assertNotNull(Apptimize.callGuard);
            assertFalse(Apptimize.callGuard.isDisabled());
            assertNotNull(core.getDataStore().getInstallationId());

            // the metadata session and the install-id report reach the servers' stand-in
            assertNotNull(server.await("GET", "/metadata", 10000));
            HttpStubServer.Request guid = server.await("POST", "/guid", 10000);
            assertNotNull(guid);
            assertTrue(guid.bodyText().contains(core.getDataStore().getInstallationId()));

            // a code-block test with no stored definition runs its baseline through the controller
            Test1 test = new Test1();
            Apptimize.runTest(test, "checkout", options);
            assertEquals(1, test.baselineRuns);

            // a variable that no variant sets reads its default
            assertEquals("blue", Apptimize.getString("blue", "color", options));
            assertEquals(Double.valueOf(2.5), Apptimize.getDouble(2.5, "price", options));

            // a tracked event is kept by the enrollment manager that the setup built
            Apptimize.track("purchase");
            Apptimize.track("revenue", 9.5);
            TestSdk.idle();
            // (the SDK's own reports, such as the stand-in's 404 for the metadata, are kept there too)
            Map<String, Double> tracked = new HashMap<>();
            for (EnrollmentManager.Result result : core.getDataStore().getResults()) {
                tracked.put(result.name, result.event.getNumericValue());
            }
            assertEquals(Double.valueOf(1.0), tracked.get("purchase"));
            assertEquals(Double.valueOf(9.5), tracked.get("revenue"));

            // the user id goes to the controller's enrollment manager
            Apptimize.setCustomerUserId("user-7");
            TestSdk.idle();
            assertEquals("user-7", core.getDataStore().getEnrollmentData().get("userId"));
        }
    }
}
