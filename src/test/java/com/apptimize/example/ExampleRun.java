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
            Robolectric.buildActivity(ExampleAppActivity.class, intent).setup();
            HttpStubServer.Request metadata = server.await("GET", "/metadata", 10000);
            System.out.println("metadata requested: " + (metadata != null ? metadata.path : "no"));
        }
    }
}
