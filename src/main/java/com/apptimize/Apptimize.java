package com.apptimize;

import java.util.EnumSet;

/**
 * The SDK's facade: holds the parts that the SDK's tasks reach through static fields, and the
 * listener types and enums that an app implements or receives.
 */
public final class Apptimize {
    /** The log tag of the facade and of the tasks that run the app's calls. */
    static final String TAG = Apptimize.class.getSimpleName();

    /** The controller that the setup built; null until the SDK is set up. */
    static volatile ApptimizeController core;

    /** The one clock holder of the SDK. */
    static final Environment environment = new Environment();

    /** Measures of the SDK's start. */
    static final StartupMetrics startupMetrics = new StartupMetrics();

    /** Where the app's named events go; null until the SDK is set up. */
    static volatile EventTracker eventTracker;

    /** The part that talks to the servers and that can be put offline; null until set up. */
    static volatile Backend backend;

    /** The offline state asked for while no backend exists yet. */
    static volatile boolean offline;

    /** Debug switch of the facade's tasks. */
    static boolean debug;

    /**
     * The one call guard (the kill switch): it tells whether the SDK is disabled, and logs the
     * call's message in that case. Null until the SDK is set up.
     */
    static volatile DiskStateCache callGuard;

    /** Decompiler flags read by other files; plain static fields at their default value. */
    static boolean singlePass;
    static boolean controlFlowFlag;

    private Apptimize() {
    }

    static ApptimizeController getCore() {
        return core;
    }

    /** Called by the kill switch when the server turns the SDK off: stops what runs. */
    static void handleDisabled() {
        ApptimizeLog.warningForced(TAG, "SDK disabled by the server; shutting down");
        Dispatcher.post(new ShutdownTask());
    }

    /** Logs a message of the SDK's own state under the facade's tag. */
    static void logMessage(String message) {
        ApptimizeLog.warningForced(TAG, message);
    }

    /** Listener for a code-block test run. */
    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    /** Listener for the run of an experiment's variant. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    /** Listener for the user's enrollment in tests. */
    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    /** Listener told each time the experiments have been processed for the user. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** Listener for the state of the SDK's metadata. */
    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(EnumSet<ApptimizeMetadataStateFlags> flags);

        void onApptimizeForegrounded(boolean willRefreshMetadata);
    }

    /** The state of the metadata. */
    public enum ApptimizeMetadataStateFlags {
        /** Metadata is present (loaded from storage or received). */
        AVAILABLE,
        /** Metadata was received from the server in this session. */
        UP_TO_DATE,
        /** A metadata request is running. */
        REFRESHING
    }

    /** Why the user left a test. */
    public enum UnenrollmentReason {
        /** The test is no longer in the metadata or no longer targets the user. */
        TEST_REMOVED,
        /** The user was put in another variant of the same test. */
        VARIANT_CHANGED,
        /** The user id changed. */
        USER_ID_CHANGED,
        /** Another reason. */
        OTHER
    }

    /** Whether a test run was the user's first run of that test. */
    public enum IsFirstTestRun {
        YES,
        NO
    }

    /** Takes the app's named events. */
    interface EventTracker {
        void trackEvent(String eventName);

        void trackEvent(String eventName, double value);
    }

    /** The part that talks to the servers. */
    interface Backend {
        void setOffline(boolean offline);
    }

    /** The SDK's clock holder. */
    static final class Environment {
        private final Clock clock = new Clock();

        Clock clock() {
            return clock;
        }
    }

    /** Measures of the SDK's start. */
    static final class StartupMetrics {
        private volatile long initDurationMs = -1;

        void recordInitDuration(long durationMs) {
            initDurationMs = durationMs;
            ApptimizeLog.debug(TAG, "setup took " + durationMs + " ms");
        }

        long getInitDuration() {
            return initDurationMs;
        }
    }
}
