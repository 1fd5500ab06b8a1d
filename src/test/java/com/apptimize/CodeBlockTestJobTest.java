/*
 * Each test starts the SDK against a fresh HTTP stub, puts a variant into the variant selector
 * with storeDefinition, and then calls runTest with a Checkout. It checks which Checkout methods
 * ran, what the test-run, experiment-run and enrollment listeners heard, and how many
 * participation results the data store holds. The cases cover no definition, a valid variant, an
 * unchecked failure, a missing or checked method, a stored value of another kind, and
 * runTestWithArgs, which returns the failure instead of throwing it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.HttpStubServer;

/**
 * Issue 4: the app hands the SDK a code-block test; the SDK runs the variant the user is enrolled in.
 * The stored definition gets in as the program puts it: a variant (VisitableSegment) holding a
 * SimpleVariantComponent is enrolled into the EnrollmentManager that the setup built, which is the
 * store that the controller reads through findEntry. (The hidden key prefix is "", so the
 * component's key is the test's name.)
 */
@RunWith(RobolectricTestRunner.class)
public class CodeBlockTestJobTest {
    static final String TEST = "checkout";

    /**
     * Each method appends its name to ran, so a test can compare the exact order of runs.
     * variantFails throws an unchecked exception, and variantChecked declares a checked one.
     */
    public static class Checkout extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("variantA");
        }

        public void variantFails() {
            ran.add("variantFails");
            throw new IllegalStateException("variant failed");
        }

        public void variantChecked() throws Exception {
            ran.add("variantChecked");
        }
    }

    private HttpStubServer server;
    private ApptimizeOptions options;
    private ApptimizeController core;

    @Before
    public void startSdk() throws Exception {
        // The server, options and controller are new for every test, and the server is closed
        // after each test.
        server = new HttpStubServer();
        options = TestSdk.options(server);
        core = TestSdk.start(options);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Enrolls the user in a variant of the test whose stored definition names the method. */
    private void storeDefinition(String methodName) {
        storeDefinition(7L, TEST, methodName);
    }

    private void storeDefinition(long variantId, String testName, String methodName) {
        List<Component> components = Collections.<Component>singletonList(
                new SimpleVariantComponent(testName, methodName, false, null, null));
        // The experiment name is the test's name, the variant name is "variant-" plus the method,
        // the experiment id is 70, and cycle and phase are 1. The listener test shows that a later
        // call displaces the variant an earlier call enrolled.
        core.getVariantSelector().setEnrollments(Collections.singletonList(new VisitableSegment(null, null, variantId,
                null, testName, null, "variant-" + methodName, components, 70L, 1, 1)), true);
    }

    private static boolean errorLogged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A log item matches only if it is at ERROR level and has a non-null message
            // containing every part.
            boolean all = item.type == Log.ERROR;
            for (String part : parts) {
                all &= item.msg != null && item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private int participations() {
        int count = 0;
        for (EnrollmentManager.Result result : core.getDataStore().getResults()) {
            // Only PARTICIPATION results named for TEST are counted.
            if (EnrollmentManager.Result.PARTICIPATION.equals(result.kind) && TEST.equals(result.name)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void runsBaselineWithoutDefinitionThenTheEnrolledVariantAndTellsTheRunListener() throws Exception {
        final BlockingQueue<Object[]> runs = new LinkedBlockingQueue<>();
        core.addTestRunListener(new Apptimize.OnTestRunListener() {
            @Override
            public void onTestRun(ApptimizeTestInfo info, Apptimize.IsFirstTestRun first) {
                runs.add(new Object[]{info, first});
            }
        });

        final BlockingQueue<String> experimentRuns = new LinkedBlockingQueue<>();
        core.addExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                experimentRuns.add(experimentName + "/" + variantName + "/" + firstRun);
            }
        });

        Checkout test = new Checkout();
        // With nothing enrolled, runTest runs baseline.
        Apptimize.runTest(test, TEST, options);
        assertEquals(Collections.singletonList("baseline"), test.ran);

        storeDefinition("variantA");
        // Two runs of the enrolled variant give two test-run events, first YES and then NO, and
        // experiment-run messages ending in true and then false, yet only one participation
        // result.
        Apptimize.runTest(test, TEST, options);
        Apptimize.runTest(test, TEST, options);
        assertEquals(List.of("baseline", "variantA", "variantA"), test.ran);

        // poll waits up to ten seconds and returns null on timeout, which assertNotNull then
        // reports.
        Object[] first = runs.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        ApptimizeTestInfo info = (ApptimizeTestInfo) first[0];
        assertEquals(TEST, info.getTestName());
        assertEquals("variant-variantA", info.getEnrolledVariantName());
        // Variant id 7 comes from the default overload of storeDefinition.
        assertEquals(Long.valueOf(7L), info.getEnrolledVariantId());
        assertTrue(info.userHasParticipated());
        assertSame(Apptimize.IsFirstTestRun.YES, first[1]);
        Object[] second = runs.poll(10, TimeUnit.SECONDS);
        assertNotNull(second);
        assertSame(Apptimize.IsFirstTestRun.NO, second[1]);
        assertEquals(TEST + "/variant-variantA/true", experimentRuns.poll(10, TimeUnit.SECONDS));
        assertEquals(TEST + "/variant-variantA/false", experimentRuns.poll(10, TimeUnit.SECONDS));
        // the baseline run without a definition was no participation
        assertEquals(1, participations());
    }

    @Test
    public void enrollmentListenerHearsWhyTheUserLeftAVariant() throws Exception {
        final BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        core.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                changes.add("in " + info.getEnrolledVariantId());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                changes.add("out " + info.getEnrolledVariantId() + " " + reason);
            }
        });
        storeDefinition(7L, TEST, "variantA");
        // With the same test and a new variant id, the listener hears out 7 with VARIANT_CHANGED,
        // then in 9.
        storeDefinition(9L, TEST, "variantFails");
        // A different test name removes checkout's variant, so out 9 comes with TEST_REMOVED,
        // followed by in 11.
        storeDefinition(11L, "other", "variantA");
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            heard.add(changes.poll(10, TimeUnit.SECONDS));
        }
        assertEquals(List.of("in 7", "out 7 VARIANT_CHANGED", "in 9", "out 9 TEST_REMOVED", "in 11"), heard);
    }

    @Test
    public void runtimeExceptionOfTheVariantIsRethrownToTheApp() {
        storeDefinition("variantFails");
        Checkout test = new Checkout();
        try {
            // The variant's IllegalStateException reaches the caller unchanged, and baseline is
            // not run after it.
            Apptimize.runTest(test, TEST, options);
            fail("the variant's exception was not rethrown");
        } catch (IllegalStateException e) {
            assertEquals("variant failed", e.getMessage());
        }
        assertEquals(Collections.singletonList("variantFails"), test.ran);
    }

    @Test
    public void missingOrCheckedVariantFallsBackToBaselineAndLogsTheError() {
        Checkout test = new Checkout();
        // No method named variantGone exists, so baseline runs and an ERROR log names both the
        // method and the test.
        storeDefinition("variantGone");
        Apptimize.runTest(test, TEST, options);
        assertEquals(Collections.singletonList("baseline"), test.ran);
        assertTrue(errorLogged("variantGone", TEST));

        // variantChecked exists but declares a checked exception; it is not run either, and the
        // call falls back to baseline.
        storeDefinition("variantChecked");
        Apptimize.runTest(test, TEST, options);
        assertEquals(List.of("baseline", "baseline"), test.ran);
        assertTrue(errorLogged("variantChecked", TEST));
        // a variant that did not run is no participation
        assertEquals(0, participations());
    }

    @Test
    public void storedValueThatIsNoTestDefinitionRunsBaseline() {
        // A DoubleExperience under the test's name is not a SimpleVariantComponent, so runTest
        // finds no method to choose and runs baseline.
        List<Component> components = Collections.<Component>singletonList(
                new DoubleExperience(TEST, 1.5, false, null, null));
        core.getVariantSelector().setEnrollments(Collections.singletonList(new VisitableSegment(null, null, 8L, null,
                TEST, null, "numbers", components, 80L, 1, 1)), false);
        Checkout test = new Checkout();
        Apptimize.runTest(test, TEST, options);
        assertEquals(Collections.singletonList("baseline"), test.ran);
    }

    @Test
    public void runTestWithArgsRunsTheGivenDefinition() {
        Checkout test = new Checkout();
        // runTestWithArgs returns null after a successful run and hands back the variant's
        // RuntimeException instead of throwing it.
        assertNull(core.runTestWithArgs(test, TEST, "variantA"));
        assertEquals(Collections.singletonList("variantA"), test.ran);
        RuntimeException thrown = core.runTestWithArgs(test, TEST, "variantFails");
        assertTrue(thrown instanceof IllegalStateException);
        // A missing method falls back to baseline and returns null.
        assertNull(core.runTestWithArgs(test, TEST, "variantGone"));
        assertEquals(List.of("variantA", "variantFails", "baseline"), test.ran);
    }
}
