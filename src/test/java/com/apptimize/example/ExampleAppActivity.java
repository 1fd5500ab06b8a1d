package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeController;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.VariableScope;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The README's example: an app's first activity starts the SDK, registers a metadata-state listener
 * and sets an attribute through the SDK's controller, then runs a code-block test, reads a variable,
 * tracks an event and sets the user's id, printing what came back. The servers'
 * base address comes in the launching intent (ExampleRun points it at a stand-in).
 */
public class ExampleAppActivity extends Activity {
    public static final String EXTRA_SERVER = "server";

    /** The metadata states that the listener heard. */
    public final List<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> metadataStates = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String server = getIntent().getStringExtra(EXTRA_SERVER);
        ApptimizeOptions options = new ApptimizeOptions()
                .setLogLevel(ApptimizeOptions.LogLevel.INFO)
                .setMetadataUrl(server + "/metadata")
                .setResultsUrl(server + "/guid");
        Apptimize.setup(getApplicationContext(), "example-app-key", options);

        ApptimizeController core = Apptimize.getCore();
        core.addMetadataStateListener(new Apptimize.MetadataStateChangedListener() {
            @Override
            public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
                System.out.println("listener heard metadata state " + flags);
                metadataStates.add(flags);
            }

            @Override
            public void onApptimizeForegrounded(boolean willRefreshMetadata) {
                System.out.println("listener heard the app come to the foreground (metadata refresh: "
                        + willRefreshMetadata + ")");
            }
        });
        core.setAttribute(VariableScope.DEFAULT, "plan", "gold");
        System.out.println("attribute 'plan' set to gold, read back: " + core.getAttribute("plan"));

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
        System.out.println("user id set to user-42; attribute 'plan' = " + Apptimize.getAttribute("plan"));
    }
}
