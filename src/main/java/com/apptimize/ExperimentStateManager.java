/*
 * Holds a base configuration store and a pending store, and tracks which of the two is current.
 * While the pending store is current, incoming events are written to the base store, and a
 * rollback or a server config switches between them. For experiments, applying a configuration
 * runs observer tasks that end in mergeSnapshot, which walks the experiment with visitors to build
 * variant maps, counters, overrides, used segments and actions. Each new snapshot is posted to
 * listeners and sent through the replicator together with a checksum of its overrides and
 * segments. Shared fields are guarded by the instance lock.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Keeps the current experiment configuration and the snapshot derived from it, and passes
 * state changes on to listeners and to the bound remote counterpart.
 *
 * Most methods are synchronized to ensure thread safety.
 */
public class ExperimentStateManager implements StoredState {
    /**
     * Supplies options, the environment (device id, app version, executor posting) and the error
     * reporter used throughout.
     */
    private final AgentContext sdkContext;
    /**
     * Assigned once in the constructor; every replicated call in this class passes getStateHash()
     * as its second argument.
     */
    private StateReplicator replicator;
    /**
     * Wrapped in a fresh StepChain each time a sync or fetch task is run.
     */
    private final List<ConfigObserver> observers;
    private final ResultTracker resultTracker;
    private final EnrollmentManager enrollmentManager;
    private final RuleParameterCollector ruleParameterCollector;
    private final String userId;
    private final String appId;

    /**
     * Counts scheduleRefresh calls while a pending store is active; applyServerConfig resets it to
     * zero.
     */
    private int refreshCount = 0;
    /**
     * Fixed for the object's life; hasPendingState compares currentState against it by identity.
     */
    private final ConfigStateStore baseState;
    /**
     * Built from pendingSession; it becomes current at startup if it already holds a config, and
     * again in applyServerConfig.
     */
    private final ConfigStateStore pendingState;
    /**
     * Always refers to either baseState or pendingState.
     */
    ConfigStateStore currentState;
    /**
     * Null until the first applyConfig, merge or restore; getStateHash treats null as empty sets.
     */
    private ConfigSnapshot snapshot;
    private TagReader tagReader;
    private ConfigSource session;
    /**
     * A copy-on-write list lets readers iterate without the lock while addListener appends.
     */
    List<ConfigListener> listeners = new CopyOnWriteArrayList<>();
    private String configUrl;
    /**
     * Starts as an empty update, so getLatestUpdate returns a usable object before any
     * setLatestUpdate call.
     */
    private ConfigUpdate latestUpdate = new ConfigUpdate();
    static final String className = ExperimentStateManager.class.getSimpleName();
    /**
     * Filled by the static block; indices 0 to 17 serve as log messages and replicator keys.
     */
    private static final String[] strings = new String[18];

    static {
        // Log messages and binding keys are stored XOR-encoded and decoded once here.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Each character is XORed with a key chosen by its position modulo 5, so the five keys
        // repeat; position 7, for example, leaves remainder 2 and uses 17.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 6;
                        break;
                    case 1:
                        key = 59;
                        break;
                    case 2:
                        key = 17;
                        break;
                    case 3:
                        key = 2;
                        break;
                    default:
                        key = 105;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning makes equal decoded keys share one instance.
            strings[index] = new String(chars).intern();
        }
    }

    public ExperimentStateManager(ConfigStateStore store, ConfigSource session, ConfigSource pendingSession, List<ConfigObserver> observers,
                                  EnrollmentManager enrollmentManager, RuleParameterCollector ruleParameterCollector,
                                  ResultTracker resultTracker, String userId, String configUrl,
                                  String apptimizeId, AgentContext sdkContext, TagReader tagReader) {

        this.currentState = store;
        this.baseState = store;
        this.session = session;
        this.observers = observers;
        this.enrollmentManager = enrollmentManager;
        this.ruleParameterCollector = ruleParameterCollector;
        this.resultTracker = resultTracker;
        this.userId = userId;
        this.appId = apptimizeId;
        this.sdkContext = sdkContext;
        this.tagReader = tagReader;

        setConfigUrl(configUrl);

        ApptimizeLog.info(className, strings[16]);

        // The pending store is loaded here. If it already holds a config it becomes current, so
        // hasPendingState reports true from the start, and its key is cleared.
        pendingState = new ConfigStateStore(pendingSession, sdkContext, true);
        if (pendingState.getCurrent() != null) {
            currentState = pendingState;
            pendingState.clearKey();
        }

        try {
            // Each bind pairs a key with a method looked up by parameter types; any failed lookup
            // throws NoSuchMethodException before build, so the whole chain falls to the catch.
            replicator = new ReplicatorBuilder(this)
                    .bind(strings[15], ExperimentStateManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .bind(strings[14], ExperimentStateManager.class.getDeclaredMethod(""))
                    .bind(strings[13], ExperimentStateManager.class.getDeclaredMethod("", Map.class))
                    .build(sdkContext.getOptions());
        } catch (NoSuchMethodException ex) {
            ApptimizeLog.errorForced(ExperimentStateManager.className, strings[12], ex);
            // A method that cannot be bound leaves the recorder without mirrored calls.
            replicator = new ReplicatorBuilder(this).build(sdkContext.getOptions());
        }

        setConfigUrl(configUrl);
    }

    @Override
    public synchronized long getStateHash() {
        // Folds the override-id checksum and then the segment checksum into one Adler32 value;
        // swapping the two updates would change the result.
        Adler32 checksum = new Adler32();
        Set<Long> overrides = new HashSet<>();
        Set<String> segments = new HashSet<>();
        // A missing snapshot hashes two empty sets, so the value is still defined before the first
        // merge.
        if (snapshot != null) {
            overrides = snapshot.getOverrideIds();
            segments = snapshot.getUsedSegments();
        }
        CryptoUtils.updateChecksum(checksum, CryptoUtils.checksum(overrides));
        CryptoUtils.updateChecksum(checksum, CryptoUtils.checksum(segments));
        return checksum.getValue();
    }

    /**
     * StoredState hooks that have empty bodies in this class.
     */
    @Override
    public void load() {}
    @Override
    public void schedule() {}
    @Override
    public void reportHash() {}

    /**
     * Applies the experiment directly while no pending state is active; otherwise records it
     * in the base state and runs the task.
     */
    public synchronized void submitEvent(Experiment experiment, String trackArgs, String sender, ConfigUpdate update, Set<Long> currentOverrides, boolean reinit, RuleContext ruleContext, AsyncTask task) {
        // Without a pending store, the event goes through applyEvent with publish false, so an
        // unchanged config can be stored without a sync.
        if (!hasPendingState()) {
            applyEvent(experiment, trackArgs, sender, false, update, currentOverrides, reinit, ruleContext, task);
        } else {
            // The final flag is false here, unlike the true used in applyEvent.
            ConfigState newConfig = new ConfigState(appId, trackArgs, sender,
                    sdkContext.getEnvironment().getDeviceId(), sdkContext.getEnvironment().getAppVersion(), experiment,
                    currentOverrides, ReflectionUtils.getLabel(), false);

            // The config goes into the base store rather than the current one, so it takes effect
            // only after a rollback makes the base store current again.
            baseState.setCurrent(newConfig);

            if (task != null) {
                task.run();
            }
        }
    }

    /**
     * Re-applies the stored configuration. Experiments are merged into a new snapshot once
     * their data is fetched; other definitions get a snapshot built from the session.
     */
    public synchronized void applyConfig(ConfigUpdate update, Set<Long> currentOverrides, boolean reinit, final RuleContext ruleContext, final AsyncTask task) {

        // This local shadows the field and holds the stored config, not the store.
        ConfigState currentState = this.currentState.getCurrent();
        if (currentState != null) {
            final ActionDefinition definition = currentState.getDefinition();
            // Experiments take the fetch chain ending in ProcessMetaDataTask, which is handed the
            // task. The early return keeps the task from also running here.
            if (definition instanceof Experiment) {
                runFetchTask(definition, new ProcessMetaDataTask(this, definition, update, currentState, currentOverrides, reinit, ruleContext, task));
                return;
            } else {
                // Disk writes are permitted for the session load and snapshot build, and the
                // previous policy is restored in finally even if they throw.
                StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
                try {
                    ConfigSnapshot old = snapshot;
                    snapshot = SnapshotFactory.create(session.load(), sdkContext);
                    notifyChange(old, snapshot, ChangeSource.LOCAL);
                } finally {
                    StrictMode.setThreadPolicy(policy);
                }
                
                // The snapshot is already replaced and the change posted before the fetch chain
                // and FinishTask run.
                runFetchTask(definition, new FinishTask(this, task));

                return;
            }
        }
        // With no stored config the task runs at once; it is called without a null check, so
        // callers must pass one.
        ApptimizeLog.debugForced(className, strings[0]);
        task.run();
    }

    // Skips the update when a newer definition is already stored.
    synchronized void handleUpdate(ActionDefinition definition, ConfigUpdate update, ConfigState state, Set<Long> currentOverrides, boolean reinit, RuleContext ruleContext) {

        // Definition types are compared as versions. A stored type 5 with an incoming type 4
        // returns early, while equal types still merge.
        ConfigState latestState = getCurrentConfig();
        if (latestState != null && latestState.getDefinition().getType() > definition.getType()) {
            return;
        }

        // The cast requires the definition to be an Experiment.
        mergeSnapshot((Experiment)definition, update, state, currentOverrides, reinit, ruleContext);
    }


    public void setConfigUrl(String url) {
        // The URL is handed to PayloadVisitor in each merge, so a change applies from the next
        // merge.
        this.configUrl = url;
    }

    /**
     * The address the metadata is downloaded from.
     */
    public String getConfigUrl() {
        return configUrl;
    }

    /**
     * Creates a sync task for the definition that runs the continuation afterwards.
     */
    static AsyncTask newSyncTask(ActionDefinition definition, StepChain<ConfigObserver> src, AsyncTask continuation) {
        return new SyncTask(src, continuation, definition);
    }

    /**
     * Creates a fetch task for the definition that runs the continuation afterwards.
     */
    static AsyncTask newFetchTask(ActionDefinition definition, StepChain<ConfigObserver> src, AsyncTask continuation) {
        return new PostprocessorChainTask(src, continuation, definition);
    }

    private void runSyncTask(ActionDefinition definition, AsyncTask continuation) {
        // Builds a new chain over the observers on every call and runs it immediately, followed by
        // the continuation.
        newSyncTask(definition,StepChain.of(observers), continuation).run();
    }

    private void runFetchTask(ActionDefinition definition, AsyncTask continuation) {
        newFetchTask(definition,StepChain.of(observers), continuation).run();
    }

    // While a pending state is active, the first call clears it and the second rolls back.
    void scheduleRefresh() {
        // Does nothing when refresh is disabled in the options or the base store is current.
        if (!sdkContext.getOptions().isRefreshEnabled()) {
            return;
        }
        if (!hasPendingState()) {
            return;
        }
        // Starting from 0, the first counted call reaches 1 and clears the current key, and the
        // second reaches 2 and rolls back. After the rollback, hasPendingState is false, so later
        // calls stop here until applyServerConfig resets the counter.
        refreshCount++;
        if (refreshCount == 2) {
            rollback();
        } else if (refreshCount == 1) {
            currentState.clearKey();
        }
    }

    public void applyServerConfig(Experiment experiment) {
        // The store switch, counter reset, key clear and flush request happen together under the
        // lock; enrollment and replication follow outside it.
        synchronized (this) {
            refreshCount = 0;
            ApptimizeLog.info(className, strings[3]);
            currentState = pendingState;
            currentState.clearKey();
            currentState.flushSoon();
        }
        // Enrolls with empty track arguments and a null sender.
        enrollmentManager.enroll(experiment, "", null, true);

        try {
            // The experiment is sent as a map built from its JSON. A conversion failure is logged
            // and reported, but the switch and enrollment stay in effect.
            replicator.call(strings[2], getStateHash(), JsonUtils.toMap(experiment.toJson()));
        } catch (JSONException ex) {
            ApptimizeLog.warningForced(className, strings[4], ex);
            sdkContext.getErrorReporter().report(EventKey.ERROR, ex);
        }
    }

    public void rollback() {
        ConfigState configState;
        ActionDefinition definition = null;
        // Switches back to the base store under the lock and reads its config, so enrollment below
        // uses the config that was current at the switch.
        synchronized (this) {
            currentState.clearKey();
            currentState = baseState;
            configState = currentState.getCurrent();
            if(configState != null) {
                definition = configState.getDefinition();
            }
        }

        // instanceof is false for null, so a missing config or definition skips enrollment.
        if (definition instanceof Experiment) {
            enrollmentManager.enroll((Experiment) definition, configState.getTrackArgs(), configState.getSender(), true);
        }
        // The lone null is wrapped in an Object[] so that varargs passes one null argument rather
        // than a null array.
        replicator.call(strings[17], getStateHash(), new Object[]{null});
    }

    public void onConfigReceived(Map<Object, Object> receivedMap) {
        // A null map is treated as a request to roll back to the base store.
        if (receivedMap == null) {
            rollback();
            return;
        }

        Experiment experiment = null;
        try {
            experiment = Experiment.fromJson(JsonUtils.toJsonObject(receivedMap), sdkContext);
        } catch (JSONException ex) {
            ApptimizeLog.warningForced(className, strings[7], ex);
            sdkContext.getErrorReporter().report(EventKey.ERROR, ex);
        }
        // If parsing fails, experiment stays null, so nothing is applied and no rollback happens.
        if (experiment != null) {
            applyServerConfig(experiment);
        }
    }

    /**
     * Stores the new configuration directly unless it is forced or newer than the current one;
     * in that case the experiment is synced first.
     */
    synchronized void applyEvent(Experiment experiment, String trackArgs, String publisher, boolean publish, ConfigUpdate update, Set<Long> oldOverrides, boolean reinit, RuleContext ruleContext, final AsyncTask task) {
        // The config is compared against the current store, which may be either the base or the
        // pending one.
        ConfigState oldConfig = currentState.getCurrent();
        ConfigState newConfig = new ConfigState(appId, trackArgs, publisher,
                sdkContext.getEnvironment().getDeviceId(), sdkContext.getEnvironment().getAppVersion(), experiment,
                oldOverrides, ReflectionUtils.getLabel(), true);

        // Without publish, an unchanged config is stored without syncing. For example, an old and
        // a new experiment of the same type with equal track arguments and device id are stored
        // directly and the task runs.
        if (!publish && !isNewer(oldConfig, newConfig)) {
            currentState.setCurrent(newConfig);
            if (task != null) task.run();
            return;
        }

        // Otherwise the observer sync chain runs first, and ApplyNewMetaDataTask receives the
        // experiment's type along with the new config.
        runSyncTask(experiment, new ApplyNewMetaDataTask(this, experiment.getType(), newConfig, experiment, update, oldOverrides, reinit, ruleContext, task));
    }

    /**
     * Keys are kept and each component becomes a map of its JSON; the first failing entry aborts
     * with JSONException.
     */
    private static Map<String, Map<Object, Object>> serializeExperiments(Map<String, VariantComponent> experiments) throws JSONException {
        Map<String, Map<Object, Object>> map = new HashMap<>();
        for (Map.Entry<String, VariantComponent> entry : experiments.entrySet()) {
            map.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
        }
        return map;
    }

    private Map<String, VariantComponent> deserializeExperiments(Map<String, Map<Object, Object>> experiments)
            throws SdkException, JSONException {
        Map<String, VariantComponent> map = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : experiments.entrySet()) {
            try {
                // A component that is not a VariantComponent raises ClassCastException, which is
                // rethrown as JSONException so restoreState's handler logs and reports it.
                map.put(entry.getKey(), (VariantComponent) Component.fromJson(JsonUtils.toJsonObject(entry.getValue()), sdkContext));
            } catch (ClassCastException ex) {
                throw new JSONException(ex.getMessage());
            }
        }
        return map;
    }

    // Bound for remote invocation in the constructor; receives the state sent by saveState().
    private synchronized void restoreState(Map<Object, Object> config, Map<String, Map<Object, Object>> unsafeExperiments, Map<String, Map<Object, Object>> safeExperiments, Map<String, Long> counters, Set<Long> overrideSet, Set<String> summarySet, List<Object> actions) {
        try {
            // All arguments are converted before the assignment, so any failure leaves the old
            // snapshot in place and posts no change.
            ConfigSnapshot old = snapshot;
            snapshot = new ConfigSnapshot(ConfigState.fromJson(JsonUtils.toJsonObject(config), sdkContext),
                        deserializeExperiments(unsafeExperiments),
                        deserializeExperiments(safeExperiments),
                        counters,
                        overrideSet,
                        summarySet,
                        Action.fromJsonArray(JsonUtils.toJsonArray(actions)));
            // Marked REMOTE, and no replicator call follows, so a restored state is not sent out
            // again.
            notifyChange(old, snapshot, ChangeSource.REMOTE);
        } catch (JSONException ex) {
            ApptimizeLog.warningForced(className, strings[5], ex);
            sdkContext.getErrorReporter().report(EventKey.ERROR, ex);
        } catch (SdkException ex) {
            ApptimizeLog.warningForced(className, strings[6], ex);
            sdkContext.getErrorReporter().report(EventKey.ERROR, ex);
        }
    }

    //Called in the mergeSnapshot()
    private synchronized void saveState(ConfigState state, Map<String, VariantComponent> unsafeExperiments, Map<String, VariantComponent> safeExperiments, Map<String, Long> counters, Set<Long> overrides, Set<String> summaries, List<Action> actions) {
        // Listeners are notified before replication, and a serialization failure below does not
        // undo the new snapshot.
        ConfigSnapshot old = snapshot;
        snapshot = new ConfigSnapshot(state, unsafeExperiments, safeExperiments, counters, overrides, summaries, actions);

        notifyChange(old, snapshot, ChangeSource.LOCAL);

    try {
        // The argument order matches restoreState's parameters: state map, unsafe and safe
        // experiments, counters, overrides, summaries and actions.
        replicator.call(strings[10], getStateHash(),
                JsonUtils.toMap(state.toJson()),
                serializeExperiments(unsafeExperiments),
                serializeExperiments(safeExperiments),
                counters,
                overrides,
                summaries,
                JsonUtils.toList(Action.toJsonArray(actions)));
    } catch (JSONException ex) {
        ApptimizeLog.warningForced(className, strings[11], ex);
        sdkContext.getErrorReporter().report(EventKey.ERROR, ex);
    }
}

    synchronized void mergeSnapshot(Experiment experiment, ConfigUpdate update, ConfigState config, Set<Long> oldOverrides, boolean reinit, RuleContext ruleContext) {
        // A copy is taken because leftover snapshots are appended to it below.
        List<Snapshot> newActions = new ArrayList<>(update.getSnapshotList());
        Map<Long, Snapshot> oldActions = update.getSnapshotMap();

        // The tracker is updated first so that the results read into the context include this
        // experiment's properties.
        resultTracker.update(experiment.getProperties(), ruleContext);
        // The context combines the tracker's results, freshly read tags and the experiment type as
        // version.
        RuleContext cache = ruleContext
                .withResults(resultTracker.getResults())
                .withTags(tagReader.read())
                .withVersion(experiment.getType());


        Map<Long, Snapshot> validActions = new HashMap<>();
        Map<String, VariantComponent> safeExperiments = new HashMap<>();
        Map<String, VariantComponent> unsafeExperiments = new HashMap<>();
        Map<String, Long> counters = new HashMap<>();
        Set<Long> overrides = new HashSet<>();
        Set<String> summaries = new HashSet<>();
        List<Action> actions = new ArrayList<>();
        ParametersBuilder parameters = ParametersBuilder.create();

        //check if experiment is targeted
        boolean untracked = !matchesAll(experiment.getConditions(), cache);
        // oldOverrides must not be null, since isEmpty is called on it.
        if (reinit || oldOverrides.isEmpty()) {
            // Rules are only rebuilt on reinit or when no overrides are known yet.
            buildRules(experiment, safeExperiments, counters, actions, cache, sdkContext);
        }
        // These names become the snapshot's summaries and so feed getStateHash.
        Set<String> usedSegments = collectKeys(experiment, oldOverrides, cache);
        // Fills validActions, unsafeExperiments, overrides, counters, actions and parameters in
        // place.
        buildPayload(experiment, oldActions, validActions, unsafeExperiments, overrides, counters, actions, parameters, oldOverrides, cache, userId, configUrl, sdkContext);

        for (ExperimentOverride override : experiment.getOverrides()) {
            // matchesAny runs first and iterates its list without a null check, so
            // getAnyConditions must not return null. A null all-list passes, so every tracked
            // override with one gets its action added.
            if ((matchesAny(override.getAnyConditions(), cache) || matchesAll(override.getAllConditions(), cache)) && !untracked) {
                actions.add(override.getAction());
            }
        }

        //puts all the leftover actions that don't have corresponding callbacks back into newActions
        for (Map.Entry<Long, Snapshot> entry : oldActions.entrySet()) {
            final Long entryKey = entry.getKey();
            // For example, old snapshot ids {1, 2} with only 1 marked valid by the payload walk
            // appends snapshot 2 to newActions.
            if (!validActions.containsKey(entryKey)) {
                newActions.add(entry.getValue());
            }
        }

        // Parameters are handed over before the snapshot is saved and the update posted.
        ruleParameterCollector.collect(parameters.build());
        // The supplied config, not the current store's, becomes the snapshot state.
        saveState(config, unsafeExperiments, safeExperiments, counters, overrides, usedSegments, actions);
        notifyUpdate(new ConfigUpdate(validActions, newActions, -1L));
        ApptimizeLog.verboseForced(className, strings[9] + usedSegments);
        ApptimizeLog.infoForced(className, strings[8]);
    }

    /**
     * Checks if the provided conditions all match. Returns true if the conditions are null or empty.
     */
    private static boolean matchesAll(List<Condition> conditions, RuleContext cache) {
        // An evaluation that yields null counts as a failure, so [true, null] returns false.
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Boolean matches = condition.evaluate(cache);
            if (matches == null || !matches) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if any of the provided conditions match. Returns false if the conditions are empty.
     */
    private static boolean matchesAny(List<Condition> conditions, RuleContext cache) {
        // A null result counts as no match; the list itself must not be null.
        for (Condition condition : conditions) {
            Boolean matches = condition.evaluate(cache);
            if (matches != null && matches) {
                return true;
            }
        }
        return false;
    }

    //This is what decides what keys go into summaries (called in mergeSnapshot()).
    private static Set<String> collectKeys(Experiment experiment, Set<Long> enabledOverrides, RuleContext results) {
        // The collector holds the same filter instances that the visitor uses, so both see the
        // same filtering state during the walk.
        SegmentCollector collector = new SegmentCollector();
        OverrideFilter overrideFilter = new OverrideFilter(enabledOverrides);
        collector.overrideFilter = overrideFilter;
        FeatureStateResolver conditionFilter = new FeatureStateResolver(results);
        collector.conditionFilter = conditionFilter;
        SegmentVisitor visitor = new SegmentVisitor(collector);
        visitor.addFilter(overrideFilter);
        visitor.addFilter(conditionFilter);
        // The walk fills collector.names, which is returned as the set of used segments.
        experiment.accept(visitor);

        return collector.names;
    }


    private static void buildPayload(Experiment experiment, Map<Long, Snapshot> oldActions, Map<Long, Snapshot> validActions, Map<String, VariantComponent> unsafeExperiments, Set<Long> overrides, Map<String, Long> counters, List<Action> actions, ParametersBuilder parameters, Set<Long> oldOverrides, RuleContext results, String userId, String configUrl, AgentContext sdkContext) {
        // Three handlers receive each visited item: the summary builder, the payload builder and
        // the parameter collector.
        PayloadBuilder payloadBuilder = new PayloadBuilder(oldActions, validActions, overrides, unsafeExperiments, counters, actions, sdkContext);
        SummaryBuilder summaryBuilder = new SummaryBuilder(null);
        ResultHandler parameterCollector = new ResultHandler(parameters);
        CompositeHandler handler = new CompositeHandler(summaryBuilder, new CompositeHandler(payloadBuilder, parameterCollector));
        FeatureStateResolver evaluator = new FeatureStateResolver(results);
        RangeCondition visitorFilter = new RangeCondition();
        TrackingFilter trackingFilter = new TrackingFilter();
        OverrideFilter permits = new OverrideFilter(oldOverrides);
        SegmentStack segmentStack = new SegmentStack();
        PayloadVisitor checks = new PayloadVisitor(userId, configUrl, handler);

        // Filters are registered in this order: condition evaluation, override permits, range,
        // tracking, segment stack.
        checks.addFilter(evaluator);
        checks.addFilter(permits);
        checks.addFilter(visitorFilter);
        checks.addFilter(trackingFilter);
        checks.addFilter(segmentStack);

        // The shared instances are cross-linked so the tracking filter, summary builder and
        // payload builder consult the same evaluator, permits and range state as the visitor; the
        // range filter also reads from the visitor itself.
        trackingFilter.rangeCondition = visitorFilter;
        trackingFilter.conditionFilter = evaluator;
        trackingFilter.overrideFilter = permits;
        visitorFilter.bucketValue = checks;
        summaryBuilder.conditionFilter = evaluator;
        summaryBuilder.overrideFilter = permits;
        summaryBuilder.trackingFilter = trackingFilter;
        parameterCollector.enabledFilter = trackingFilter;
        payloadBuilder.segmentStack = segmentStack;
        payloadBuilder.trackingFilter = trackingFilter;
        // The walk must come after all wiring, since the handlers read these fields while
        // visiting.
        experiment.accept(checks);
        return;
    }

    private static void buildRules(Experiment experiment, Map<String, VariantComponent> safeExperiments, Map<String, Long> counters, List<Action> actions, RuleContext results, AgentContext sdkContext) {
        // Fills safeExperiments, counters and actions in place.
        VariantTracker ruleBuilder = new VariantTracker(safeExperiments, counters, actions, sdkContext);
        ScreenStack ruleFilter = new ScreenStack();
        ruleBuilder.screenStack = ruleFilter;
        FeatureStateResolver evaluator = new FeatureStateResolver(results);
        ruleBuilder.trackingState = evaluator;
        // The evaluator filter is added before the screen stack.
        experiment.accept(new RuleVisitor(ruleBuilder).addFilter(evaluator).addFilter(ruleFilter));
    }

    /**
     * Returns true for a missing old config, a higher type, a non-experiment old definition, or
     * changed track arguments or device id. For example, two type 2 experiments with equal track
     * arguments but different device ids return true.
     */
    private static boolean isNewer(ConfigState oldConfig, ConfigState newConfig) {
        if (oldConfig == null) {
            return true;
        }

        if (newConfig.getDefinition().getType() > oldConfig.getDefinition().getType()) {
            return true;
        }

        if (!(oldConfig.getDefinition() instanceof Experiment)) {
            return true;
        }

        // The new config's track arguments and device id are dereferenced, so they must not be
        // null once this point is reached.
        if (!newConfig.getTrackArgs().equals(oldConfig.getTrackArgs())) {
            return true;
        }

        if (!newConfig.getDeviceId().equals(oldConfig.getDeviceId())) {
            return true;
        }
        return false;
    }

    public synchronized void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    private synchronized void notifyUpdate(ConfigUpdate configUpdate) {
        // Listeners are reached through the callback executor; the replicated call carries only
        // the hash.
        sdkContext.getEnvironment().post(ExecutorHolder.CALLBACK, new UpdateNotification(this, configUpdate));
        replicator.call(strings[1], getStateHash());
    }

    private synchronized void notifyClear() {
        sdkContext.getEnvironment().post(ExecutorHolder.CALLBACK, new NotifyListenersTask(this));
    }

    private synchronized void notifyChange(ConfigSnapshot old, ConfigSnapshot updated, ChangeSource source) {
        // The change is handed to the callback executor with both snapshots and its source rather
        // than delivered here.
        sdkContext.getEnvironment().post(ExecutorHolder.CALLBACK, new ChangeNotification(this, old, updated, source));
    }

    final synchronized boolean hasPendingState() {
        // Identity comparison: true whenever the pending store is current, whatever it holds.
        return currentState != baseState;
    }

    public synchronized ConfigState getCurrentConfig() {
        // May return null when the current store holds no config.
        return currentState.getCurrent();
    }

    public synchronized Set<Long> getActiveExperimentIds() {
        // Returns an empty set before any snapshot exists.
        return snapshot != null ? snapshot.getOverrideIds() : Collections.<Long>emptySet();
    }

    /**
     * The per-variant snapshots of the last merge, for the next one to start from.
     */
    public synchronized ConfigUpdate getLatestUpdate() {
        return latestUpdate;
    }

    synchronized void setLatestUpdate(ConfigUpdate update) {
        latestUpdate = update;
    }

    /**** START Expose snapshot information ****/
    public synchronized ConfigSnapshot getSnapshot(){
        // May return null before the first merge, restore or applyConfig.
        return snapshot;
    }
    /**** END Expose snapshot information ****/
}
