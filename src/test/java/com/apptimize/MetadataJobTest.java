/*
 * Drives the SDK's metadata session against an HttpStubServer: a good download is applied, kept in
 * the data store and present at the next setup; a download that keeps failing is tried twice,
 * reported as a CONFIG_ERROR result and leaves the session FAILED; a body that does not parse is
 * refused while the last good metadata stays. start sets the SDK up and, on the dispatcher,
 * records the kept config and adds listeners that feed the states queue and the processed latch.
 * awaitState consumes that queue until the wanted flags appear. The SessionState checks read
 * SdkCore's singleton, so they describe the latest start.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpStubServer;

/**
 * The metadata is downloaded from the stand-in, applied, kept for the next start and reported.
 * The parsers read their JSON keys under the hidden (empty) names, so the metadata that they
 * accept is schema 3 without experiments; metadata with experiments cannot parse.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataJobTest {
    /**
     * Its revision, 7, is what getDefinition().getType() reads back in the assertions below.
     */
    static final String META = "{\"\":3,\"revision\":7}";
    static final EnumSet<Apptimize.ApptimizeMetadataStateFlags> AVAILABLE =
            EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE);
    static final EnumSet<Apptimize.ApptimizeMetadataStateFlags> RECEIVED =
            EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE, Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE);

    /**
     * Filled by the metadata listener and drained by awaitState, in the order the flags arrive.
     */
    final BlockingQueue<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> states = new LinkedBlockingQueue<>();
    /**
     * A single count: only the first processing after setup is awaited.
     */
    final CountDownLatch processed = new CountDownLatch(1);
    /** The metadata in force when the SDK was set up, before its metadata session ran. */
    ConfigState keptAtSetup;

    /** Sets the SDK up and adds the app's listeners before its metadata session runs. */
    ApptimizeController start(HttpStubServer server) {
        return start(new ApptimizeOptions().setMetadataUrl(server.baseUrl() + "/metadata")
                .setResultsUrl(server.baseUrl() + "/guid"));
    }

    ApptimizeController start(ApptimizeOptions options) {
        Apptimize.setup(RuntimeEnvironment.getApplication(), TestSdk.APP_KEY, options);
        // runAndWait returns only once the runnable has run on the dispatcher, so keptAtSetup and
        // both listeners are in place when start returns.
        Dispatcher.runAndWait(new Runnable() {
            @Override
            public void run() {
                keptAtSetup = Apptimize.getCore().getDataStore().getConfigState();
                Apptimize.getCore().addMetadataStateListener(new Apptimize.MetadataStateChangedListener() {
                    @Override
                    public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
                        states.add(flags);
                    }

                    @Override
                    public void onApptimizeForegrounded(boolean willRefreshMetadata) {
                    }
                });
                Apptimize.getCore().addExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
                    @Override
                    public void onExperimentsProcessed() {
                        processed.countDown();
                    }
                });
            }
        });
        return Apptimize.getCore();
    }

    /** Waits until the listener hears the given flags. */
    void awaitState(EnumSet<Apptimize.ApptimizeMetadataStateFlags> expected) throws InterruptedException {
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags;
        do {
            // Flags that differ from the wanted ones are discarded, so intermediate states are
            // skipped; each poll waits up to 10 s and a null fails the test.
            flags = states.poll(10, TimeUnit.SECONDS);
            assertNotNull("no metadata state " + expected, flags);
        } while (!flags.equals(expected));
        // Lets queued SDK work settle, so assertions after the state change see its effects.
        TestSdk.idle();
    }

    static int metadataRequests(HttpStubServer server) {
        int n = 0;
        // received() holds every request since the server opened, so callers compare against a
        // count taken before.
        for (HttpStubServer.Request request : server.received()) {
            n += "/metadata".equals(request.path) ? 1 : 0;
        }
        return n;
    }

    static int reports(ApptimizeController core) {
        int n = 0;
        // Counts the CONFIG_ERROR results kept in the data store, the form a failed download is
        // reported in.
        for (EnrollmentManager.Result result : core.getDataStore().getResults()) {
            n += EventKey.CONFIG_ERROR.getName().equals(result.name) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void metadataIsFetchedAppliedKeptAndThereAtTheNextStart() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            server.put("/metadata", META);
            ApptimizeController core = start(server);
            awaitState(RECEIVED);
            // Experiment processing follows the applied metadata; waiting on it makes the config
            // read below stable.
            assertTrue(processed.await(10, TimeUnit.SECONDS));
            assertEquals(RECEIVED, core.getMetadataStateFlags());
            assertEquals(7, core.getDataStore().getConfigState().getDefinition().getType());
            assertFalse(SdkCore.getInstance().hasState(SessionState.FAILED));

            // the next start on the same app data has it before any download, and the same install id; the server is down
            server.fail("/metadata", 500);
            // A second setup on the same application data, now with every download failing.
            ApptimizeController restarted = start(server);
            // A new controller, yet the installation id persisted from the first start is the
            // same.
            assertNotSame(core, restarted);
            assertEquals(core.getInstallationId(), restarted.getInstallationId());
            assertNotNull(keptAtSetup);
            assertEquals(7, keptAtSetup.getDefinition().getType());
            // The restart begins AVAILABLE with the kept metadata while REFRESHING, then drops to
            // AVAILABLE alone when the download fails; UP_TO_DATE does not return.
            awaitState(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE, Apptimize.ApptimizeMetadataStateFlags.REFRESHING));
            awaitState(AVAILABLE);
            assertEquals(AVAILABLE, restarted.getMetadataStateFlags());
            assertTrue(SdkCore.getInstance().hasState(SessionState.FAILED));
        }
    }

    @Test
    public void aFailingDownloadIsTriedTwiceThenReportedAndFailed() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            server.fail("/metadata", 500);
            ApptimizeController core = start(server);
            // With nothing kept, the flags go from REFRESHING to empty.
            awaitState(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.REFRESHING));
            awaitState(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
            // Two requests: the first try and one retry, after which the session gives up.
            assertEquals(2, metadataRequests(server));
            assertTrue(SdkCore.getInstance().hasState(SessionState.FAILED));
            assertFalse(SdkCore.getInstance().hasState(SessionState.IN_PROGRESS));
            // Null because no metadata was ever applied in this test.
            assertNull(core.getDataStore().getConfigState());
            assertEquals(1, reports(core));
        }
    }

    @Test
    public void metadataThatDoesNotParseIsRefusedAndTheLastGoodStays() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            server.put("/metadata", META);
            ApptimizeController core = start(server);
            awaitState(RECEIVED);
            // not JSON, an unknown schema, and schema 4 whose parser reads its keys under ""
            String[] refused = {"not json", "{\"\":9}", "{\"\":4,\"revision\":8}"};
            // Each refused body is fetched twice, like a failing download, and the session ends
            // FAILED while revision 7 stays applied.
            for (String body : refused) {
                server.put("/metadata", body);
                int before = metadataRequests(server);
                Apptimize.refresh();
                awaitState(AVAILABLE);
                assertEquals(body, before + 2, metadataRequests(server));
                assertTrue(body, SdkCore.getInstance().hasState(SessionState.FAILED));
                assertEquals(body, 7, core.getDataStore().getConfigState().getDefinition().getType());
                // Restores the good metadata and refreshes back to RECEIVED, so every body in the
                // loop starts from the same state.
                server.put("/metadata", META);
                Apptimize.refresh();
                awaitState(RECEIVED);
            }
        }
    }
}
