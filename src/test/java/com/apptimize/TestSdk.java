package com.apptimize;

import org.robolectric.RuntimeEnvironment;

import stubs.EditorStandIn;
import stubs.HttpStubServer;

/** Starts the SDK through its one public setup call, as an app does; getCore waits for the setup. */
final class TestSdk {
    static final String APP_KEY = "app-key";

    private TestSdk() {
    }

    static ApptimizeController start(ApptimizeOptions options) {
        Apptimize.setup(RuntimeEnvironment.getApplication(), APP_KEY, options);
        return Apptimize.getCore();
    }

    /** Options that point the metadata and results addresses at the stand-in. */
    static ApptimizeOptions options(HttpStubServer server) {
        return new ApptimizeOptions().setMetadataUrl(server.baseUrl() + "/metadata")
                .setResultsUrl(server.baseUrl() + "/guid");
    }

    /** The same, with the editor link pointed at the editor's stand-in. */
    static ApptimizeOptions options(HttpStubServer server, EditorStandIn editor) {
        return options(server).setEditorUrl("ws://127.0.0.1:" + editor.port() + "/editor");
    }

    /** Waits until the SDK's worker thread has run what was queued before. */
    static void idle() {
        Dispatcher.runAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
