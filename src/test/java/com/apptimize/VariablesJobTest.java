package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpStubServer;

/**
 * Issue 5: the app declares variables and reads their values. Stored values get in as the program
 * puts them: a variant (VisitableSegment) holding the value components (DoubleExperience,
 * CompositeEntry) is enrolled into the EnrollmentManager that the setup
 * built, the store that the controller reads through findEntry. A stored string is left out: its
 * component's type name is hidden (""), so no declared string variable matches it.
 */
@RunWith(RobolectricTestRunner.class)
public class VariablesJobTest {
    private HttpStubServer server;
    private ApptimizeOptions options;
    private ApptimizeController core;

    @Before
    public void startSdk() throws Exception {
        server = new HttpStubServer();
        options = TestSdk.options(server);
        core = TestSdk.start(options);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void storeValues(Component... components) {
        core.getVariantSelector().setEnrollments(Collections.singletonList(new VisitableSegment(null, null, 5L, null,
                "variables", null, "variant", List.of(components), 50L, 1, 1)), false);
    }

    /** The type-mismatch errors reported through the ErrorReporter, kept with the app's results. */
    private int mismatchReports() {
        int count = 0;
        for (EnrollmentManager.Result result : core.getDataStore().getResults()) {
            if (EventKey.ERROR.getName().equals(result.name)) {
                for (EventItem item : result.event.getItems()) {
                    if (ErrorKind.VARIABLE_TYPE_MISMATCH.getCode().equals(item.getValue())) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private int participations() {
        int count = 0;
        for (EnrollmentManager.Result result : core.getDataStore().getResults()) {
            if (EnrollmentManager.Result.PARTICIPATION.equals(result.kind)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void variablesReadTheirDefaultThenTheStoredValue() {
        ApptimizeVar<List<String>> tags = new ApptimizeVar<>("tags", "list", "string", List.of("none"));
        assertEquals("blue", Apptimize.getString("blue", "color", options));
        assertEquals(Double.valueOf(2.5), Apptimize.getDouble(2.5, "price", options));
        assertEquals(List.of("none"), Apptimize.getValue(null, tags, options));

        storeValues(new DoubleExperience("price", 9.75, false, null, null),
                new DoubleExperience("rate", 4.0, true, null, null),
                new CompositeEntry("tags", "list", "string", List.of("a", "b"), false, null, null));
        assertEquals(Double.valueOf(9.75), Apptimize.getDouble(2.5, "price", options));
        // a variant that keeps the declared default
        assertEquals(Double.valueOf(1.5), Apptimize.getDouble(1.5, "rate", options));
        assertEquals(List.of("a", "b"), Apptimize.resolveVariable(tags).getResolvedValue());
        assertEquals(0, mismatchReports());
        assertEquals(1, participations());
    }

    @Test
    public void storedValueOfAnotherTypeGivesTheDefaultAndIsReported() {
        storeValues(new DoubleExperience("price", 9.75, false, null, null),
                new CompositeEntry("ids", "list", "double", List.of(1.0), false, null, null));

        // another type
        assertEquals("none", Apptimize.getString("none", "price", options));
        assertEquals(1, mismatchReports());
        // an element type is declared, but the stored value is no list or map
        ApptimizeVar<Object> prices = new ApptimizeVar<>("price", ApptimizeVar.TYPE_DOUBLE, "double", null);
        assertNull(Apptimize.getValue(null, prices, options));
        assertEquals(2, mismatchReports());
        // another element type
        ApptimizeVar<List<String>> ids = new ApptimizeVar<>("ids", "list", "string", List.of("x"));
        assertEquals(List.of("x"), Apptimize.resolveVariable(ids).getResolvedValue());
        assertEquals(3, mismatchReports());
        // a value that does not match is not taken: the user does not participate
        assertEquals(0, participations());
    }

    /** Waits until the registry's storage holds (or no longer holds) the text. */
    private static void awaitStored(String text, boolean held) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        String stored;
        do {
            Thread.sleep(50);
            stored = new ConfigSource(RuntimeEnvironment.getApplication(), "sdk-attributes.json").load().toString();
        } while (stored.contains(text) != held && System.currentTimeMillis() < deadline);
        assertEquals(held, stored.contains(text));
    }

    @Test
    public void valuesKeptByTheRegistrySurviveARestart() throws Exception {
        core.setAttribute(VariableScope.DEFAULT, "plan", "gold");
        core.setAttribute(VariableScope.INSTALLED, "level", 3);
        awaitStored("gold", true);

        ApptimizeController restarted = TestSdk.start(options);
        assertNotSame(core, restarted);
        assertEquals("gold", Apptimize.getAttribute("plan"));
        assertEquals(3, restarted.getAttributes(VariableScope.INSTALLED).get("level"));

        restarted.resetAttributes(VariableScope.INSTALLED);
        awaitStored("level", false);
        assertEquals(Collections.emptyMap(), TestSdk.start(options).getAttributes(VariableScope.INSTALLED));
        assertEquals("gold", Apptimize.getAttribute("plan"));
    }
}
