package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;

/**
 * The README's example: an app's first activity starts the SDK, then runs a code-block test,
 * reads a variable, tracks an event and sets the user's id, printing what came back. The servers'
 * base address comes in the launching intent (ExampleRun points it at a stand-in).
 */
public class ExampleAppActivity extends Activity {
    public static final String EXTRA_SERVER = "server";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String server = getIntent().getStringExtra(EXTRA_SERVER);
        ApptimizeOptions options = new ApptimizeOptions()
                .setLogLevel(ApptimizeOptions.LogLevel.INFO)
                .setMetadataUrl(server + "/metadata")
                .setResultsUrl(server + "/guid");
        Apptimize.setup(getApplicationContext(), "example-app-key", options);

        Apptimize.runTest(new ApptimizeTest() {
            @Override
            public void baseline() {
                System.out.println("code-block test 'checkout': baseline ran");
            }

            public void variation1() {
                System.out.println("code-block test 'checkout': variation1 ran");
            }
        }, "checkout", options);

        String color = Apptimize.getString("blue", "buttonColor", options);
        System.out.println("variable buttonColor = " + color);

        Apptimize.track("purchase", 9.99);
        System.out.println("tracked event purchase (9.99)");

        Apptimize.setCustomerUserId("user-42");
        System.out.println("attribute 'plan' = " + Apptimize.getAttribute("plan") + " (user id set to user-42)");
    }
}
