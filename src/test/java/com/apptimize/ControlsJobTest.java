/*
 * Drives the public Apptimize facade against a local HTTP stub and an editor WebSocket server to
 * check the app-facing controls end to end. Each test starts the SDK through start, which points
 * the metadata, results and editor addresses at the stubs and lets the SDK thread drain. Facade
 * calls are queued rather than run inline, so every check first idles the SDK thread. Assertions
 * then read the forced variants by reflection, read the runtime state, or count the requests the
 * stub received. The last test routes messages from a ServiceController client through a bound
 * ApptimizeService into a recording ReceiverManager.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.EditorStandIn;
import stubs.HttpStubServer;

/** The app's controls of the SDK: force a variant, refresh, shut down, offline, the kill switch, service messages. */
@RunWith(RobolectricTestRunner.class)
public class ControlsJobTest {
    /** Metadata that the parsers accept (see MetadataJobTest). */
    static final String META = "{\"\":3,\"revision\":7}";

    /**
     * Apptimize.offline is static and a test here sets it to true, so it is cleared before each
     * start to keep that test's state from leaking into the next.
     */
    private static ApptimizeController start(HttpStubServer server, EditorStandIn editor) {
        Apptimize.offline = false;
        // When no editor server is given, the editor address is null, so those tests run with no
        // editor link at all.
        ApptimizeController core = TestSdk.start(new ApptimizeOptions()
                .setMetadataUrl(server.baseUrl() + "/metadata").setResultsUrl(server.baseUrl() + "/results")
                .setEditorUrl(editor == null ? null : "ws://127.0.0.1:" + editor.port() + "/"));
        // Settling here lets the download queued by the start finish, so a caller's baseline count
        // already includes it.
        settle();
        return core;
    }

    /** Waits until what the SDK's thread queued (a task queuing the next, three deep) has run. */
    private static void settle() {
        // Each TestSdk.idle runs only what is queued at that moment, so three rounds are needed to
        // reach the third task in the chain.
        for (int i = 0; i < 3; i++) {
            TestSdk.idle();
        }
    }

    /**
     * Reads the private forcedVariants field of the variant selector. A rename of that field
     * breaks these tests when they run, not when they compile.
     */
    private static Set<Long> forced(ApptimizeController core) {
        return ReflectionHelpers.getField(core.getVariantSelector(), "forcedVariants");
    }

    /**
     * A request counts only when its method matches exactly and its body holds the given text.
     */
    private static int count(HttpStubServer server, String method, String text) {
        int n = 0;
        for (HttpStubServer.Request request : server.received()) {
            n += request.method.equals(method) && request.bodyText().contains(text) ? 1 : 0;
        }
        return n;
    }

    /**
     * Counts GET requests, which these tests take as metadata downloads; result uploads are POSTs
     * and are left out.
     */
    private static int downloads(HttpStubServer server) {
        return count(server, "GET", "");
    }

    @Test
    public void forceRefreshAndShutdownGoThroughTheFacade() throws Exception {
        // Try-with-resources closes both servers even when an assertion fails.
        try (HttpStubServer server = new HttpStubServer(); EditorStandIn editor = new EditorStandIn()) {
            server.put("/metadata", META);
            ApptimizeController core = start(server, editor);
            // Setting up an activity brings the app to the foreground, which is what opens the
            // editor link.
            Robolectric.buildActivity(Activity.class).setup();
            assertFalse(editor.awaitFrames(1, 10000).isEmpty()); // in the foreground the editor link is open

            Apptimize.forceVariant(42L);
            Apptimize.forceVariant(null);
            TestSdk.idle();
            // Only 42 is left: the forceVariant(null) call added nothing.
            assertEquals(Collections.singleton(42L), forced(core));

            // The baseline is taken after the start's own download, so the +1 below belongs to the
            // refresh alone.
            int before = downloads(server);
            Apptimize.refresh();
            settle();
            assertEquals(before + 1, downloads(server));

            // Shutdown clears the forced variants and closes the link. The steps below then show
            // that a later refresh downloads nothing.
            Apptimize.shutdown();
            TestSdk.idle();
            assertTrue(forced(core).isEmpty());
            assertFalse(core.getRuntimeState().isConnected());
            // the session is over and the link stays closed, also in the foreground
            Apptimize.refresh();
            // Marks the runtime inactive. With the session over, the transport is expected to
            // settle in PAUSED rather than open the link again.
            core.getRuntimeState().setActive(false);
            settle();
            // The count is unchanged from before the shutdown, so the refresh after it started no
            // download.
            assertEquals(before + 1, downloads(server));
            assertEquals(PollerState.PAUSED.name(), core.getRuntimeState().transport.getState());
        }
    }

    @Test
    public void offlineStopsTheTrafficAndOnlineRestoresIt() throws Exception {
        try (HttpStubServer server = new HttpStubServer(); EditorStandIn editor = new EditorStandIn()) {
            server.put("/metadata", META);
            ApptimizeController core = start(server, editor);
            Robolectric.buildActivity(Activity.class).setup();
            editor.awaitFrames(1, 10000);
            // The backend is cast to ResultUploader so the test can call flush itself instead of
            // waiting on the uploader's timer.
            ResultUploader uploader = (ResultUploader) Apptimize.backend;

            Apptimize.setOffline(true);
            Apptimize.track("purchase");
            TestSdk.idle();
            // Going offline closes the editor link at once.
            assertFalse(core.getRuntimeState().isConnected());
            uploader.flush(); // what the uploader's timer runs
            assertEquals(0, count(server, "POST", "purchase"));

            Apptimize.setOffline(false);
            TestSdk.idle();
            // Once back online, a flush sends the event that was held during the offline period,
            // exactly once.
            uploader.flush();
            assertEquals(1, count(server, "POST", "purchase"));
            // The loop ends when the editor has seen a second connection or after 10 seconds,
            // whichever comes first.
            for (long end = System.currentTimeMillis() + 10000; editor.connections() < 2 && System.currentTimeMillis() < end; ) {
                editor.awaitFrames(editor.frames().size() + 1, 50); // the link opens again
            }
            assertEquals(2, editor.connections());
        }
    }

    @Test
    public void aDisablingAnswerTurnsTheSdkOffSaysSoAndKeepsItOffAtTheNextStart() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            // the kill switch's lists are read under the hidden (empty) keys and name the SDK's hidden (empty) label
            server.put("/metadata", "{\"\":[\"\"]}");
            // The log is cleared so that the count below sees only the warnings from this start.
            ShadowLog.clear();
            start(server, null);
            // The refused metadata leaves the call guard reporting the SDK as disabled.
            assertTrue(Apptimize.callGuard.isDisabled());
            int said = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                said += item.type == Log.WARN && item.msg.contains("disabled by the server") ? 1 : 0;
            }
            assertEquals(1, said); // once, though the refused metadata was tried twice
            int before = downloads(server);
            Apptimize.refresh();
            settle();
            assertEquals(before, downloads(server)); // it shut down

            // the next start on the same app data is off at once, and the guarded calls do nothing
            server.put("/metadata", META);
            // A second start on the same app data comes up disabled, even though the metadata is
            // now acceptable: the disabled state outlives the first session.
            ApptimizeController core = start(server, null);
            assertTrue(Apptimize.callGuard.isDisabled());
            before = downloads(server);
            // These guarded facade calls do nothing. No variant is forced, no download starts, and
            // setOffline(true) is ignored too, which is why the POST below still reaches the
            // server.
            Apptimize.forceVariant(42L);
            Apptimize.refresh();
            Apptimize.setOffline(true);
            settle();
            assertTrue(forced(core).isEmpty());
            assertEquals(before, downloads(server));
            // The event is recorded on the controller directly and flushed by hand.
            core.recordEvent("purchase");
            ((ResultUploader) Apptimize.backend).flush();
            assertEquals(1, count(server, "POST", "purchase")); // still online
        }
    }

    /** The service's receiver, recording what reaches it. */
    static final class Receiver extends ReceiverManager {
        final List<String> calls = new ArrayList<>();

        @Override
        void handleRefresh(Message msg) {
            calls.add("refresh");
            super.handleRefresh(msg);
        }

        @Override
        void handleInit(Message msg) {
            calls.add("init");
            super.handleInit(msg);
        }

        @Override
        synchronized void handlePause(Message msg) {
            calls.add("pause");
            super.handlePause(msg);
        }

        @Override
        synchronized void handleResume(Message msg) {
            calls.add("resume");
            super.handleResume(msg);
        }

        @Override
        void handleTestRun(Message msg) {
            // The test name is read from the message's bundle, which shows the data arrives along
            // with the message.
            calls.add("testRun " + msg.getData().getString(TEST_NAME));
            super.handleTestRun(msg);
        }

        @Override
        void flushStore() {
            calls.add("flush");
            super.flushStore();
        }
    }

    @Test
    public void eachServiceMessageReachesItsHandler() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            server.put("/metadata", META);
            ApptimizeController core = start(server, null);
            Receiver receiver = new Receiver();
            // The controller gets a Messenger whose handler dispatches to the recording receiver
            // on the main looper. Handlers therefore run only when that looper is idled.
            core.setMessenger(new Messenger(new MessageDispatchHandler(receiver, Looper.getMainLooper())));
            ApptimizeService service = Robolectric.setupService(ApptimizeService.class);
            Application app = RuntimeEnvironment.getApplication();
            // Registers the service's binder with the shadow application, so that binding to this
            // component connects to it.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, ApptimizeService.class), service.onBind(new Intent()));

            // another process's side: the messages wait until the service is bound
            ServiceController client = new ServiceController(app);
            // The resume task runs before any message is sent; its resume is expected to be the
            // first call the receiver records.
            new ResumeTask(client).run();
            Bundle test = new Bundle();
            test.putString(ReceiverManager.TEST_NAME, "checkout");
            // 99 is a code with no handler. The expected list below shows it reaches no handler
            // and breaks nothing.
            int[] whats = {ServiceController.MSG_REFRESH, ServiceController.MSG_INIT, ServiceController.MSG_PAUSE,
                    ServiceController.MSG_TEST_RUN, ServiceController.MSG_FLUSH_STORE, 99};
            for (int what : whats) {
                client.send(what, what == ServiceController.MSG_TEST_RUN ? test : null);
            }
            // Nothing has arrived yet: the bind and the queued messages wait for the main looper.
            assertTrue(receiver.calls.isEmpty());
            int before = downloads(server);
            // Idling the main looper completes the bind and delivers the held messages in the
            // order they were sent.
            ShadowLooper.idleMainLooper();

            assertTrue(client.resumed);
            assertEquals(Arrays.asList("resume", "refresh", "init", "pause", "testRun checkout", "flush"), receiver.calls);
            settle();
            assertEquals(before + 1, downloads(server)); // the refresh message starts a download
        }
    }
}
