package com.apptimize.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpStubServer;

/** Runs the README's example app under Robolectric: `mvn -B test -Dtest=ExampleRun`. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runTheExampleApp() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleAppActivity.class)
                    .putExtra(ExampleAppActivity.EXTRA_SERVER, server.baseUrl());
            server.put("/metadata", "{\"\":3}");
            ExampleAppActivity app = Robolectric.buildActivity(ExampleAppActivity.class, intent).setup().get();
            HttpStubServer.Request metadata = server.await("GET", "/metadata", 10000);
            System.out.println("metadata requested: " + (metadata != null ? metadata.path : "no"));
            // the listener hears the states on the SDK's callback thread: wait for the received metadata
            long end = System.currentTimeMillis() + 10000;
            while (!app.metadataStates.toString().contains("UP_TO_DATE") && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
    }
}
