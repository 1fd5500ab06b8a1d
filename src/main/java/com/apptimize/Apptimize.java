/*
 * Public entry point of the SDK. setup only posts the real initialization to the Dispatcher
 * thread. There, initialize builds the parts in dependency order and publishes them through static
 * volatile fields that later calls read. Most public calls wrap their work in a small fetcher or
 * task object and run it at once on the caller's thread. setup, shutdown and handleDisabled post
 * their work instead, and getCore waits on the Dispatcher so that it sees the fields as they stand
 * after earlier posted work.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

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

    /** Flags read by other files; plain static fields at their default value. */
    static boolean singlePass;
    static boolean controlFlowFlag;

    private Apptimize() {
    }

    /**
     * Starts the SDK: the setup runs on the SDK's own thread, so this returns at once. Call it
     * once, from the app's Application or first Activity.
     *
     * @param context the app's context
     * @param appKey the app's key
     * @param options the app's settings, the servers' base addresses among them
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        // Returns at once. The context, key and options are held by InitLauncher and used later on
        // the dispatcher thread, so core may still be null right after this call.
        Dispatcher.post(new InitializeRunnable(new InitLauncher(context, appKey, options)));
    }

    /**
     * The setup itself, on the SDK's thread: creates the SDK's parts, joins them, sets the
     * facade's fields and starts the metadata session.
     */
    static void initialize(Context context, String appKey, ApptimizeOptions options) {
        // The log level is set first, so the rest of the setup logs at the app's chosen level.
        ApptimizeLog.setLevel(options.getLogLevel());
        AgentContext agentContext = new AgentContext(context, options, new AgentService());
        DiskStateCache diskStateCache = new DiskStateCache(context, agentContext, true, false);
        // The call guard is published before any other part is built, so it stays set even if a
        // later step of the setup throws.
        callGuard = diskStateCache;

        String installId = DeviceUtils.getInstallId(context, agentContext);
        // The customer id saved by an earlier run, or null if none was saved.
        String userId = KeyValueStore.getInstance().getString(context, CustomerIdCallback.KEY, null);

        // Metadata, pending metadata, attributes and tags each get their own file-backed
        // ConfigSource.
        ConfigSource metadataSource = new ConfigSource(context, "sdk-metadata.json");
        ConfigSource pendingSource = new ConfigSource(context, "sdk-metadata-pending.json");
        ConfigSource attributeSource = new ConfigSource(context, "sdk-attributes.json");
        ConfigSource tagSource = new ConfigSource(context, "sdk-tags.json");

        // The enrollment manager is built before the state manager and joined to it by attach
        // below, because each of them needs the other.
        EnrollmentManager enrollment = new EnrollmentManager(new VariableRegistry(attributeSource, agentContext), installId, userId);

        UiThreadDispatcher uiDispatcher = new UiThreadDispatcher();
        // The same timeout value is used for both LoaderConfig arguments.
        ImageLoader imageLoader = new ImageLoader(context, uiDispatcher, ExecutorHolder.executor,
                new LoaderConfig(SdkCore.TIMEOUT_MS, SdkCore.TIMEOUT_MS), agentContext);
        TagStore tagStore = new TagStore(tagSource, agentContext, environment.clock(), uiDispatcher, ExecutorHolder.executor);

        RuleParameterCollector ruleParameterCollector = new RuleParameterCollector();
        // These observers are handed to the state manager: the image loader, an action runner that
        // shares ruleParameterCollector with the state manager, and the tag store's store.
        List<ConfigObserver> observers = new ArrayList<>();
        observers.add(imageLoader);
        observers.add(new ActionRunner(ruleParameterCollector));
        observers.add(tagStore.getStore());
        ConfigStateStore metadataStore = new ConfigStateStore(metadataSource, agentContext, false);
        // The user key is the customer id when one is saved, else the install id. With no saved
        // id, for example, the install id is used.
        ExperimentStateManager stateManager = new ExperimentStateManager(metadataStore, metadataSource, pendingSource,
                observers, enrollment, ruleParameterCollector, new ResultTracker(), userId != null ? userId : installId,
                options.getMetadataUrl(), appKey, agentContext, tagStore.openReader());
        // Closes the two-way link between enrollment and the state manager now that both exist.
        enrollment.attach(stateManager);
        SdkCore sdkCore = new SdkCore(agentContext, stateManager, enrollment, appKey);

        // The static offline flag is read here, so a setOffline made before setup carries into the
        // channel, as it also does into the uploader below.
        SyncChannel syncChannel = new SyncChannel(DeviceUtils.getSdkVersion(), appKey,
                DeviceUtils.getDeviceModel(options, installId), options.getEditorUrl(), new ClientChangeRepository(),
                enrollment, sdkCore, agentContext, offline);

        // Tests the FLAG_DEBUGGABLE bit of the application flags, which is true only for
        // debuggable builds.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ApptimizeController controller = new ApptimizeController(enrollment, syncChannel, agentContext, context, appKey,
                metadataSource, attributeSource, options, new Properties(), debuggable);
        controller.initializeServices();
        // The handler runs on the main looper, so messages from other processes are handled on the
        // UI thread.
        controller.setMessenger(new Messenger(new MessageDispatchHandler(new ReceiverManager(), Looper.getMainLooper())));
        controller.setExperimentStore(new ExperimentStore());

        ApptimizeRuntime runtime = ApptimizeRuntime.getInstance(context);
        ViewTracker viewTracker = new ViewTracker(context.getClassLoader(), runtime, syncChannel, agentContext,
                enrollment, uiDispatcher, imageLoader, true);
        // The foreground tracker gets the same DiskStateCache that serves as callGuard.
        ForegroundTracker foregroundTracker = new ForegroundTracker(runtime, agentContext, diskStateCache);
        foregroundTracker.addListener(new ForegroundListener(syncChannel, null));
        foregroundTracker.addListener(enrollment);
        EventLogger.init(agentContext, context, enrollment, viewTracker);
        EventLogger.start();
        // The install id is reported once in each setup, and the outcome goes only to the
        // reporter.
        new GuidReporter(options.getResultsUrl(), new ApiClient()).report(installId);
        ResultUploader uploader = new ResultUploader(enrollment, options.getResultsUrl(), new ApiClient(), agentContext, offline);
        // From here on backend is non-null, and the uploader is started only after it is
        // registered as the tag store's listener.
        backend = uploader;
        tagStore.setListener(uploader);
        uploader.start();

        // eventTracker and core are written last, after every part except sdkCore has been built
        // and started. Because the fields are volatile, a thread that sees core non-null also sees
        // the parts built before it.
        eventTracker = enrollment;
        core = controller;
        sdkCore.start();
    }

    /**
     * Runs a code-block test: the variant the user is enrolled in, else the baseline. A
     * RuntimeException that the run threw is thrown here.
     */
    public static void runTest(ApptimizeTest test, String testName, ApptimizeOptions options) {
        // The fetcher returns an exception rather than throwing it, and this rethrows it on the
        // caller's thread.
        RuntimeException thrown = new ExceptionFetcher(test, testName, options).fetch();
        if (thrown != null) {
            throw thrown;
        }
    }

    /** Resolves a declared variable for the user. */
    public static ApptimizeVar resolveVariable(ApptimizeVar apptimizeVar) {
        return new ApptimizeVarFetcher(apptimizeVar).fetch();
    }

    /** The value of a string variable, else its default. */
    public static String getString(String defaultValue, String varName, ApptimizeOptions options) {
        return new StringVarFetcher(defaultValue, varName, options).fetch();
    }

    /** The value of a double variable, else its default. */
    public static Double getDouble(double defaultValue, String varName, ApptimizeOptions options) {
        return new DoubleVarFetcher(defaultValue, varName, options).fetch();
    }

    /** The value of a declared variable. */
    public static Object getValue(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        return new ObjectVarFetcher(defaultValue, apptimizeVar, options).fetch();
    }

    /** The metadata applied, by time. */
    public static Map<Long, Map<String, Object>> getMetadataByTime(ApptimizeOptions options) {
        return new NestedMapFetcher(options).fetch();
    }

    /** The instant updates and winners that the user sees. */
    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdates(ApptimizeOptions options) {
        return new InstantUpdateFetcher(options).fetch();
    }

    /** One of the user's attributes. */
    public static Object getAttribute(String attributeName) {
        return new AttributeFetcher(attributeName).fetch();
    }

    /** The messenger through which the app's other processes talk to the SDK. */
    public static Messenger getMessenger(ApptimizeService service) {
        return new MessengerFetcher(service).fetch();
    }

    /** The binder of the SDK's service. */
    public static IBinder getBinder(ApptimizeService service) {
        return new BinderFetcher(service).fetch();
    }

    /** Tracks a named event. */
    public static void track(String eventName) {
        new EventTrackTask(eventName).run();
    }

    /** Tracks a named event with a value. */
    public static void track(String eventName, double value) {
        new NumericEventTask(eventName, value).run();
    }

    /** Sets the app's own id of the user; null removes it. */
    public static void setCustomerUserId(String id) {
        new IdTask(id).run();
    }

    /** Puts the SDK offline (no server traffic) or back online. */
    public static void setOffline(boolean offline) {
        new OfflineModeTask(offline).run();
    }

    /** Puts the user in the given variant. */
    public static void forceVariant(Long variantId) {
        new SetVariantTask(variantId).run();
    }

    /** Downloads the metadata now. */
    public static void refresh() {
        new RefreshTask().run();
    }

    /** Stops the SDK. */
    public static void shutdown() {
        // Posted rather than run inline, so shutdown runs on the dispatcher thread after work that
        // was already queued.
        Dispatcher.post(new ShutdownTask());
    }

    /** Applies the app's new options. */
    public static void updateOptions(ApptimizeOptions options) {
        new ApptimizeOptionsTask(options, ApptimizeReason.APP).run();
    }

    /**
     * The controller that the setup built, for the app's listeners and the user's data; null if
     * the SDK was not set up. Waits for the SDK's thread, so a setup asked for before has run.
     */
    public static ApptimizeController getCore() {
        final AtomicReference<ApptimizeController> result = new AtomicReference<>();
        // runAndWait blocks the caller until the runnable has run on the dispatcher thread. The
        // AtomicReference carries the value back to the calling thread.
        Dispatcher.runAndWait(new Runnable() {
            @Override
            public void run() {
                result.set(core);
            }
        });
        return result.get();
    }

    /** Called by the kill switch when the server turns the SDK off: stops what runs. */
    static void handleDisabled() {
        ApptimizeLog.warningForced(TAG, "SDK disabled by the server; shutting down");
        // Posted, like shutdown, so the stop happens on the dispatcher thread rather than on the
        // thread that detected the switch.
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
        VARIANT_CHANGED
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

        boolean isOffline();
    }

    /** The SDK's clock holder. */
    static final class Environment {
        /**
         * One Clock serves the whole SDK; initialize hands it to TagStore.
         */
        private final Clock clock = new Clock();

        Clock clock() {
            return clock;
        }
    }

    /** Measures of the SDK's start. */
    static final class StartupMetrics {
        void recordInitDuration(long durationMs) {
            // The duration is logged at debug level only.
            ApptimizeLog.debug(TAG, "setup took " + durationMs + " ms");
        }
    }
}
