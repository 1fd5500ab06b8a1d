/*
 * Holds a user's enrollment state and the results recorded against it. A state manager joined
 * through attach supplies the active variant ids, the current definition and a snapshot. Enroll
 * and refreshVariables pick the definition's variants that are active or forced, and
 * setEnrollments swaps in the new set, rebuilds the key tables and, outside the lock, tells
 * observers and listeners what changed. markAccessed and the record methods append results stamped
 * with the enrolled variant ids, which uploads take and may restore. One lock on this instance
 * guards the mutable state, and app listeners run as posted tasks.
 */
package com.apptimize;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's enrollments: the variants the user is in, the values (stored entries) that those
 * variants set, the user's attributes by scope, the user, session and install ids, the results
 * that the user's events and participations make, and the app's listeners for runs and
 * enrollment changes.
 */
class EnrollmentManager implements Apptimize.EventTracker, ConfigListener, AppLifecycleListener {
    static final String TAG = EnrollmentManager.class.getSimpleName();

    /**
     * Per-scope attribute store; every attribute method below delegates to it without taking this
     * manager's lock.
     */
    private final VariableRegistry attributes;
    private final String installationId;
    private final String sessionId;
    /**
     * Volatile because setUserIdentifier writes it without the lock while getEnrollmentData reads
     * it under the lock.
     */
    private volatile String userId;

    private ExperimentStateManager stateManager;
    /**
     * Kept with trackArgs and sender so refreshVariables can reapply the last definition when the
     * state manager offers none.
     */
    private Experiment definition;
    private String trackArgs;
    private String sender;
    private Experiment editorState;

    /** Enrolled variants by variant id, in enrollment order. */
    private final Map<Long, VisitableSegment> enrolled = new LinkedHashMap<>();
    /** When each enrolled variant was enrolled. */
    private final Map<Long, Long> enrolledTimes = new HashMap<>();
    /** The values the enrolled variants set, by key. */
    private final Map<String, VariantComponent> entries = new HashMap<>();
    /** The variant that set each key. */
    private final Map<String, Long> variantByKey = new HashMap<>();
    /** Variant ids (or, for entries of no known variant, keys) that the user has run. */
    private final Set<Object> participated = new HashSet<>();
    /** Variants that the app forced. */
    private final Set<Long> forcedVariants = new HashSet<>();
    /** Kept results, oldest first, until they are taken for upload. */
    private final List<Result> results = new ArrayList<>();
    /** Metadata applied, by time. */
    private final Map<Long, Map<String, Object>> metadataByTime = new LinkedHashMap<>();
    /** View event descriptors registered by the visual editor's tracker. */
    private final List<ParamMap> viewEvents = new ArrayList<>();
    /**
     * Replaced by a copy in setMetadataState and copied again by the getter, so callers never hold
     * the stored set.
     */
    private EnumSet<Apptimize.ApptimizeMetadataStateFlags> metadataState =
            EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class);

    /**
     * Copy-on-write lists let the notify loops iterate outside the lock while listeners are added
     * or removed.
     */
    private final List<EnrollmentObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Package-visible, unlike the other lists; addCallback fills it.
     */
    final List<EnrollmentDoneCallback> callbacks = new CopyOnWriteArrayList<>();
    private final List<Apptimize.OnTestRunListener> testRunListeners = new CopyOnWriteArrayList<>();
    private final List<Apptimize.OnExperimentRunListener> experimentRunListeners = new CopyOnWriteArrayList<>();
    private final List<Apptimize.OnTestEnrollmentChangedListener> enrollmentListeners = new CopyOnWriteArrayList<>();
    private final List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();
    private final List<Apptimize.MetadataStateChangedListener> metadataStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Each instance gets a new random session id; the first observer registered is an
     * EnrollmentListener built on this manager.
     */
    EnrollmentManager(VariableRegistry attributes, String installationId, String userId) {
        this.attributes = attributes;
        this.installationId = installationId;
        this.userId = userId;
        this.sessionId = UUID.randomUUID().toString();
        addListener(new EnrollmentListener(this));
    }

    // ---- the state manager and the enrollments ----

    /** Joins the state manager whose configuration and snapshot decide the enrollments. */
    void attach(ExperimentStateManager stateManager) {
        // Only the field write is locked; registering with the state manager happens outside,
        // matching the lock order noted in enroll.
        synchronized (this) {
            this.stateManager = stateManager;
        }
        stateManager.addListener(this);
    }

    private synchronized ExperimentStateManager attachedManager() {
        return stateManager;
    }

    @Override
    public void onConfigChanged() {
        // Every configuration change re-enrolls with notification on, so observers and listeners
        // hear the differences.
        refreshVariables();
    }

    ConfigState getConfigState() {
        // Null until attach has run, as is the snapshot below.
        ExperimentStateManager manager = attachedManager();
        return manager != null ? manager.getCurrentConfig() : null;
    }

    ConfigSnapshot getConfigSnapshot() {
        ExperimentStateManager manager = attachedManager();
        return manager != null ? manager.getSnapshot() : null;
    }

    /** The applied definition; null while none is applied. */
    synchronized Experiment getCurrent() {
        return definition;
    }

    /**
     * Applies a definition: the user is enrolled in its variants that the state manager has
     * active for the user, and in those the app forced. Listeners hear of the changes.
     */
    void enroll(Experiment experiment, String trackArgs, String sender, boolean notify) {
        List<VisitableSegment> segments = new ArrayList<>();
        ExperimentStateManager manager = attachedManager();
        // The state manager is asked outside this manager's lock: it calls in here under its own.
        Set<Long> active = new HashSet<>();
        if (manager != null) {
            // Copied into a fresh set so the forced ids added below never touch the manager's own
            // collection.
            active.addAll(manager.getActiveExperimentIds());
        }
        synchronized (this) {
            // Stored even when null; a null definition leaves segments empty, so setEnrollments
            // then unenrolls every variant.
            this.definition = experiment;
            this.trackArgs = trackArgs;
            this.sender = sender;
            if (experiment != null) {
                // Forced ids join the active set, but a variant is enrolled only if this
                // definition contains it. Example: active {1, 2}, forced {5} and definition
                // variants 1, 3, 5 give segments 1 and 5.
                active.addAll(forcedVariants);
                for (VisitableSegment segment : experiment.collectVariants()) {
                    if (active.contains(segment.getVariantId())) {
                        segments.add(segment);
                    }
                }
                // The summary holds the definition's type as its version and every active or
                // forced id, including ids the definition lacks (2 in the example above).
                Map<String, Object> summary = new HashMap<>();
                summary.put("version", experiment.getType());
                summary.put("variants", new ArrayList<>(active));
                // Keyed by wall-clock millis; two applications in the same millisecond share a
                // key, so the later summary replaces the earlier and keeps its place in insertion
                // order.
                metadataByTime.put(System.currentTimeMillis(), Collections.unmodifiableMap(summary));
            }
        }
        // Called after the lock is released, so setEnrollments takes it afresh.
        setEnrollments(segments, notify);
    }

    /** Re-reads the enrollments from the state manager's current configuration. */
    void refreshVariables() {
        Experiment experiment;
        String args;
        String from;
        ConfigState state = getConfigState();
        // The state manager's definition wins when it is an Experiment; otherwise the last applied
        // definition, args and sender are reapplied, which is how forcing takes effect without new
        // config.
        if (state != null && state.getDefinition() instanceof Experiment) {
            experiment = (Experiment) state.getDefinition();
            args = state.getTrackArgs();
            from = state.getSender();
        } else {
            synchronized (this) {
                experiment = definition;
                args = trackArgs;
                from = sender;
            }
        }
        // Always notifies, unlike callers of enroll that may pass false.
        enroll(experiment, args, from, true);
    }

    /**
     * Sets the variants the user is enrolled in and the values they set; observers hear of each
     * variant that is new and of each that is gone.
     */
    void setEnrollments(Collection<VisitableSegment> segments, boolean notify) {
        List<VisitableSegment> added = new ArrayList<>();
        List<VisitableSegment> removed = new ArrayList<>();
        // Test names of the incoming set; an outgoing variant whose test is still here was
        // swapped, not dropped.
        Set<String> stillEnrolledTests = new HashSet<>();
        synchronized (this) {
            Map<Long, VisitableSegment> next = new LinkedHashMap<>();
            for (VisitableSegment segment : segments) {
                // With duplicate variant ids, the last segment wins but keeps the first one's
                // position.
                next.put(segment.getVariantId(), segment);
                stillEnrolledTests.add(segment.getExperimentName());
            }
            for (Map.Entry<Long, VisitableSegment> old : enrolled.entrySet()) {
                if (!next.containsKey(old.getKey())) {
                    removed.add(old.getValue());
                    // Dropping the time and the participation means a later re-enrollment counts
                    // as new, and its first access is reported as first again.
                    enrolledTimes.remove(old.getKey());
                    participated.remove(old.getKey());
                }
            }
            // One timestamp for every variant added in this call; variants already enrolled keep
            // their original time.
            long now = System.currentTimeMillis();
            for (Map.Entry<Long, VisitableSegment> segment : next.entrySet()) {
                if (!enrolled.containsKey(segment.getKey())) {
                    added.add(segment.getValue());
                    enrolledTimes.put(segment.getKey(), now);
                }
            }
            enrolled.clear();
            enrolled.putAll(next);
            // Rebuilt from scratch in enrollment order; when two variants set the same key, the
            // later one wins in both entries and variantByKey.
            entries.clear();
            variantByKey.clear();
            for (VisitableSegment segment : next.values()) {
                for (Component component : segment.getComponents()) {
                    if (component instanceof VariantComponent) {
                        VariantComponent entry = (VariantComponent) component;
                        entries.put(entry.getKey(), entry);
                        variantByKey.put(entry.getKey(), segment.getVariantId());
                    }
                }
            }
        }
        // Notifications happen after the lock is released; with notify false the state, including
        // enrollment times, still changes silently.
        if (notify) {
            for (VisitableSegment segment : removed) {
                // Example: variant 4 of test A replaced by variant 6 of A gives VARIANT_CHANGED
                // for 4; if no variant of A remains, TEST_REMOVED.
                Apptimize.UnenrollmentReason reason = stillEnrolledTests.contains(segment.getExperimentName())
                        ? Apptimize.UnenrollmentReason.VARIANT_CHANGED
                        : Apptimize.UnenrollmentReason.TEST_REMOVED;
                for (EnrollmentObserver observer : observers) {
                    observer.onUnenrolled(segment, reason);
                }
            }
            // All removals are reported before any additions.
            for (VisitableSegment segment : added) {
                for (EnrollmentObserver observer : observers) {
                    observer.onEnrolled(segment);
                }
            }
            // Posted on every notified call, even when nothing was added or removed.
            for (Apptimize.OnExperimentsProcessedListener listener : experimentsProcessedListeners) {
                post(new ExperimentsProcessedTask(listener));
            }
            // Runs only after observers have heard of every change.
            new CallbackDispatcher(this).dispatch();
        }
    }

    /** Tells the app's enrollment listeners that the user joined a variant. */
    void notifyEnrolled(VisitableSegment segment) {
        // The same info object goes to every listener's task.
        ApptimizeTestInfo info = testInfo(segment);
        for (Apptimize.OnTestEnrollmentChangedListener listener : enrollmentListeners) {
            post(new EnrollNotifyTask(listener, info));
        }
    }

    /** Tells the app's enrollment listeners that the user left a variant. */
    void notifyUnenrolled(VisitableSegment segment, Apptimize.UnenrollmentReason reason) {
        // For a segment setEnrollments just removed, its enrollment time is already gone, so the
        // info carries the current time instead.
        ApptimizeTestInfo info = testInfo(segment);
        for (Apptimize.OnTestEnrollmentChangedListener listener : enrollmentListeners) {
            post(new UnenrollNotifyTask(this, listener, info, reason));
        }
    }

    /**
     * There is no duplicate check, so an observer added twice hears each change twice.
     */
    synchronized void addListener(EnrollmentObserver observer) {
        observers.add(observer);
    }

    void addCallback(EnrollmentDoneCallback callback) {
        callbacks.add(callback);
    }

    /** Forces the variant for the user; it is enrolled from the next applied definition on. */
    void forceVariant(Long variantId) {
        // A null id is ignored without logging or refreshing.
        if (variantId == null) {
            return;
        }
        synchronized (this) {
            // Forced ids accumulate until clear empties them all; there is no per-id removal.
            forcedVariants.add(variantId);
        }
        ApptimizeLog.infoForced(TAG, "variant " + variantId + " forced");
        // Reapplies at once rather than waiting for new config; the id only enrolls if the current
        // definition contains it.
        refreshVariables();
    }

    /** Drops the forced variants. */
    void clear() {
        synchronized (this) {
            // With nothing forced it returns before refreshing, so listeners hear nothing.
            if (forcedVariants.isEmpty()) {
                return;
            }
            forcedVariants.clear();
        }
        refreshVariables();
    }

    // ---- stored entries ----

    /**
     * The value that the user's variants give to the key: the enrolled variants' own first, then
     * the state manager's snapshot (the variants' values, then the values for everyone).
     * Null if none is given.
     */
    VariantComponent findEntry(String key) {
        // The enrolled variants' own table is read under the lock; the snapshot is fetched outside
        // it.
        synchronized (this) {
            VariantComponent entry = entries.get(key);
            if (entry != null) {
                return entry;
            }
        }
        ConfigSnapshot snapshot = getConfigSnapshot();
        // Before attach there is no snapshot, so only enrolled values can be found.
        if (snapshot == null) {
            return null;
        }
        // Unsafe experiments are consulted before safe ones for the same key.
        VariantComponent entry = snapshot.getUnsafeExperiments().get(key);
        return entry != null ? entry : snapshot.getSafeExperiments().get(key);
    }

    /**
     * Marks the key's value as used: the user participates in its variant. The app's run
     * listeners hear of it, with whether it was the first run since enrollment.
     */
    void markAccessed(String key) {
        VariantComponent entry;
        VisitableSegment segment;
        boolean first;
        ApptimizeTestInfo info;
        // findEntry reaches the state manager for its snapshot outside the lock, so it runs before
        // this method takes the lock.
        entry = findEntry(key);
        synchronized (this) {
            // Only keys set by an enrolled variant map to an id; keys found only in the snapshot
            // leave segment null.
            Long variantId = variantByKey.get(key);
            segment = variantId != null ? enrolled.get(variantId) : null;
            // The set mixes variant ids and bare keys; add returns false once present, so first is
            // true once per variant until it is unenrolled. Example: keys a and b both set by
            // variant 7; accessing a makes first true, b afterwards false.
            first = participated.add(variantId != null ? (Object) variantId : key);
            if (segment != null) {
                info = testInfo(segment);
            } else {
                // With no enrolled segment, the info is built from the key, naming the variant by
                // the entry's value when it is a SimpleVariantComponent.
                String variantName = entry instanceof SimpleVariantComponent ? ((SimpleVariantComponent) entry).getValue() : null;
                info = new ApptimizeTestInfo(key, null, variantName, null, System.currentTimeMillis());
            }
            info.setParticipated();
            // Only the first run keeps a participation result, named by the test or the key, with
            // value 1.0 and the key as its one attribute; this happens even when no entry was
            // found.
            if (first) {
                Map<String, Object> attributesOfRun = new HashMap<>();
                attributesOfRun.put("key", key);
                keep(new Result(Result.PARTICIPATION, segment != null ? segment.getExperimentName() : key, null,
                        new EventWithItems(System.currentTimeMillis(), 1.0, EventItem.fromMap(attributesOfRun))));
            }
        }
        // Run listeners hear of enrolled variants and of simple snapshot entries; an unknown key
        // notifies nobody, though its participation was kept.
        if (segment != null || entry instanceof SimpleVariantComponent) {
            for (Apptimize.OnTestRunListener listener : testRunListeners) {
                post(new TestRunNotifyTask(this, listener, info, first));
            }
        }
        // Experiment run listeners need an enrolled segment.
        if (segment != null) {
            for (Apptimize.OnExperimentRunListener listener : experimentRunListeners) {
                post(new ExperimentRunNotifyTask(this, listener, segment, first));
            }
        }
    }

    // ---- results ----

    @Override
    public void trackEvent(String eventName) {
        recordEvent(eventName);
    }

    @Override
    public void trackEvent(String eventName, double value) {
        recordEvent(eventName, value);
    }

    void recordEvent(String name) {
        // A plain event counts as 1.0 with no attributes.
        keep(new Result(Result.EVENT, name, null, new EventWithItems(System.currentTimeMillis(), 1.0, new ArrayList<EventItem>())));
    }

    void recordEvent(String name, double value) {
        keep(new Result(Result.EVENT, name, null, new EventWithItems(System.currentTimeMillis(), value, new ArrayList<EventItem>())));
    }

    void recordValue(String name, double value) {
        keep(new Result(Result.VALUE, name, null, new EventWithItems(System.currentTimeMillis(), value, new ArrayList<EventItem>())));
    }

    void recordEvent(String name, EventType type, Map<String, Object> eventAttributes) {
        keep(new Result(Result.EVENT, name, type, new EventWithItems(System.currentTimeMillis(), 1.0, EventItem.fromMap(eventAttributes))));
    }

    private synchronized void keep(Result result) {
        // Stamps each result with the ids enrolled when it is kept, under the lock setEnrollments
        // holds, so they match one enrollment set; markAccessed reenters here while already
        // holding the lock.
        result.variantIds.addAll(enrolled.keySet());
        results.add(result);
        ApptimizeLog.debug(TAG, "kept " + result);
    }

    /** The kept results, oldest first. */
    synchronized List<Result> getResults() {
        // A copy, so results kept later do not appear in the returned list.
        return Collections.unmodifiableList(new ArrayList<>(results));
    }

    /** Takes the kept results for upload; they are no longer kept here. */
    synchronized List<Result> takeResults() {
        // Copy and clear happen under one lock hold, so a result kept concurrently lands either in
        // this batch or in the next.
        List<Result> taken = new ArrayList<>(results);
        results.clear();
        return taken;
    }

    /** Puts back results whose upload failed, before any kept since. */
    synchronized void restoreResults(List<Result> failed) {
        // Inserted at the front so older results stay first. Example: take [a, b], keep c, restore
        // [a, b] gives [a, b, c]. Restoring the same list twice keeps it twice.
        results.addAll(0, failed);
    }

    // ---- attributes ----

    void updateAttributes(Map<String, Object> values) {
        // Values go to the DEFAULT scope, the same scope getCustomProperties reads.
        attributes.track(VariableScope.DEFAULT, values);
    }

    void setAttribute(VariableScope scope, String attribute, Object value) {
        // A single pair is wrapped in a map so both setters use the same track call.
        Map<String, Object> values = new HashMap<>();
        values.put(attribute, value);
        attributes.track(scope, values);
    }

    void setAttributes(VariableScope scope, Map<String, Object> values) {
        attributes.track(scope, values);
    }

    void resetAttributes(VariableScope scope) {
        attributes.reset(scope);
    }

    Map<String, Object> getAttributes(VariableScope scope) {
        return attributes.getValues(scope);
    }

    Object getAttribute(VariableScope scope, String attribute) {
        return attributes.getValue(scope, attribute);
    }

    /** The attributes whose prefixed keys the filter matches. */
    Map<String, Object> getVariables(VariableFilter filter) {
        return attributes.getValuesFor(filter);
    }

    // ---- the context that the metadata's rules are evaluated against ----

    /** The user's facts: the ids, and the tests and variants the user is in. */
    synchronized Map<String, Object> getEnrollmentData() {
        Map<String, Object> data = new HashMap<>();
        // The lists follow enrollment order, and a test with two enrolled variants appears twice
        // in testNames.
        data.put("userId", userId);
        data.put("installationId", installationId);
        data.put("sessionId", sessionId);
        List<Long> variantIds = new ArrayList<>(enrolled.keySet());
        List<String> testNames = new ArrayList<>();
        for (VisitableSegment segment : enrolled.values()) {
            testNames.add(segment.getExperimentName());
        }
        data.put("variantIds", variantIds);
        data.put("testNames", testNames);
        return data;
    }

    /** The variants the user has run, by variant id, with the time of enrollment. */
    synchronized Map<String, Object> getParticipationData() {
        Map<String, Object> data = new HashMap<>();
        for (Object participation : participated) {
            // Only variant ids are reported; participations recorded by bare key are skipped.
            if (participation instanceof Long) {
                data.put(String.valueOf(participation), enrolledTimes.get(participation));
            }
        }
        return data;
    }

    /** The variant the user is in, by test name. */
    synchronized Map<String, Object> getVariantData() {
        Map<String, Object> data = new HashMap<>();
        for (VisitableSegment segment : enrolled.values()) {
            // If two enrolled variants share a test, the later in enrollment order names it.
            data.put(segment.getExperimentName(), segment.getName());
        }
        return data;
    }

    /** The attributes that the app set for the user. */
    Map<String, Object> getCustomProperties() {
        return attributes.getValues(VariableScope.DEFAULT);
    }

    /** The metadata applied last: its version and the variants then active. */
    synchronized Map<String, Object> getMetadata() {
        Map<String, Object> latest = null;
        // Walks to the last value in insertion order, the summary of the latest enroll call that
        // had a definition.
        for (Map<String, Object> applied : metadataByTime.values()) {
            latest = applied;
        }
        // Empty map until a definition has been applied.
        return latest != null ? latest : Collections.<String, Object>emptyMap();
    }

    /** The kept results: the number of each named event. */
    synchronized Map<String, Object> getResultData() {
        Map<String, Object> data = new HashMap<>();
        for (Result result : results) {
            // Participations are skipped, and events and values are both counted by name, ignoring
            // their numbers. Example: events buy, buy and value price give buy=2, price=1.
            if (!Result.PARTICIPATION.equals(result.kind)) {
                Object count = data.get(result.name);
                // Only Integers are stored, so the cast holds.
                data.put(result.name, count == null ? 1 : ((Integer) count) + 1);
            }
        }
        return data;
    }

    /** The user's context as it is now, for the rules of tag list downloads. */
    RuleContext getCurrentConfig() {
        Experiment current = getCurrent();
        // Each part is read under a separate lock hold, so a change between reads can show in some
        // parts and not others; the type is -1 when no definition is applied.
        return new RuleContext(getEnrollmentData(), getParticipationData(), getVariantData(), getCustomProperties(),
                getMetadata(), getResultData(), null, current != null ? current.getType() : -1);
    }

    /** The view changes that the user's variants make, as the state manager's snapshot holds them. */
    List<Action> getExperiments() {
        ConfigSnapshot snapshot = getConfigSnapshot();
        // Empty before attach.
        return snapshot != null ? snapshot.getActions() : Collections.<Action>emptyList();
    }

    /** Keeps the app state that the editor sent. */
    synchronized void setAppState(Experiment appState) {
        this.editorState = appState;
    }

    // ---- tests, metadata ----

    /** The tests the user is enrolled in, by test name. */
    synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> infos = new LinkedHashMap<>();
        for (VisitableSegment segment : enrolled.values()) {
            ApptimizeTestInfo info = testInfo(segment);
            // Participation is taken from the participated set; the enrollment time comes from
            // testInfo.
            if (participated.contains(segment.getVariantId())) {
                info.setParticipated();
            }
            // Keyed by test name, so a second variant of the same test replaces the first.
            infos.put(info.getTestName(), info);
        }
        return infos;
    }

    /** The tests whose variant the user sees without participating in a test: none are kept. */
    synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdates() {
        // A new empty map on every call.
        return new HashMap<>();
    }

    synchronized Map<Long, Map<String, Object>> getMetadataByTime() {
        // An ordered copy, so later enrolls do not change it.
        return Collections.unmodifiableMap(new LinkedHashMap<>(metadataByTime));
    }

    synchronized EnumSet<Apptimize.ApptimizeMetadataStateFlags> getMetadataStateFlags() {
        return EnumSet.copyOf(metadataState);
    }

    void setMetadataState(EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
        synchronized (this) {
            // An equal set changes nothing and notifies nobody.
            if (metadataState.equals(flags)) {
                return;
            }
            metadataState = EnumSet.copyOf(flags);
        }
        for (Apptimize.MetadataStateChangedListener listener : metadataStateListeners) {
            // Each listener's task gets its own copy of the flags.
            post(new MetadataStateNotifyTask(listener, EnumSet.copyOf(flags)));
        }
    }

    // ---- the visual editor's view events ----

    synchronized void registerEvents(List<ParamMap> events) {
        // Duplicates are allowed here; removeAll in unregisterEvents drops every equal entry at
        // once.
        viewEvents.addAll(events);
    }

    synchronized void unregisterEvents(List<ParamMap> events) {
        viewEvents.removeAll(events);
    }

    // ---- ids ----

    void setUserIdentifier(String identifier) {
        String previous = this.userId;
        // Only logged; enrollments, results and the session id stay as they are. The comparison
        // treats two nulls as equal.
        this.userId = identifier;
        if (previous == null ? identifier != null : !previous.equals(identifier)) {
            ApptimizeLog.debug(TAG, "user id changed");
        }
    }

    String getSessionId() {
        return sessionId;
    }

    String getInstallationId() {
        return installationId;
    }

    // ---- listeners ----

    void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentRunListeners.add(listener);
    }

    void addTestRunListener(Apptimize.OnTestRunListener listener) {
        testRunListeners.add(listener);
    }

    void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentListeners.add(listener);
    }

    void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.add(listener);
    }

    void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.remove(listener);
    }

    void addMetadataStateListener(Apptimize.MetadataStateChangedListener listener) {
        metadataStateListeners.add(listener);
    }

    void removeMetadataStateListener(Apptimize.MetadataStateChangedListener listener) {
        metadataStateListeners.remove(listener);
    }

    /**
     * The app came to the foreground: the metadata-state listeners hear of it. No metadata
     * download starts with a foregrounding in this SDK.
     */
    @Override
    public void onAppStarted(Activity activity) {
        // The listener list is copied when the task is built, so listeners added afterwards are
        // not in this task.
        post(new ForegroundNotifyTask(this, new ArrayList<>(metadataStateListeners), false));
    }

    @Override
    public void onAppStopped() {
    }

    // ---- helpers ----

    private ApptimizeTestInfo testInfo(VisitableSegment segment) {
        // Falls back to the current time when no enrollment time is recorded, as after
        // unenrollment or for a segment never enrolled.
        Long time = enrolledTimes.get(segment.getVariantId());
        return new ApptimizeTestInfo(segment.getExperimentName(), null, segment.getName(), segment.getVariantId(),
                time != null ? time : System.currentTimeMillis());
    }

    /** The app's listeners run one after another, in order, off the SDK's thread. */
    private static void post(Runnable task) {
        ExecutorHolder.CALLBACK.execute(task);
    }

    /** A kept result: an event, a value or a participation, with the user's variants then. */
    static final class Result {
        /**
         * Result kinds; getResultData skips PARTICIPATION and counts the other two alike.
         */
        static final String EVENT = "event";
        static final String VALUE = "value";
        static final String PARTICIPATION = "participation";

        final String kind;
        final String name;
        final EventType type;
        final EventWithItems event;
        /**
         * Filled by keep, not by the constructor.
         */
        final List<Long> variantIds = new ArrayList<>();

        Result(String kind, String name, EventType type, EventWithItems event) {
            this.kind = kind;
            this.name = name;
            this.type = type;
            this.event = event;
        }

        JSONObject toJson() throws JSONException {
            // Starts from the event's own JSON; the keys put below replace any of the same name
            // there, and eventType is added only when a type is set.
            JSONObject json = event.toJson();
            json.put("kind", kind);
            json.put("name", name);
            if (type != null) {
                json.put("eventType", type.getKey());
            }
            json.put("variants", new org.json.JSONArray(variantIds));
            return json;
        }

        @Override
        public String toString() {
            // Used by keep's debug log.
            return kind + " " + name + (type != null ? " (" + type.getKey() + ")" : "") + " = " + event.getNumericValue() + " in " + variantIds;
        }
    }

    private static final class EnrollNotifyTask extends AsyncTask {
        final Apptimize.OnTestEnrollmentChangedListener listener;
        final ApptimizeTestInfo info;

        EnrollNotifyTask(Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo info) {
            this.listener = listener;
            this.info = info;
        }

        @Override
        public void run() {
            listener.onEnrolledInTest(info);
        }
    }

    private static final class ExperimentsProcessedTask extends AsyncTask {
        final Apptimize.OnExperimentsProcessedListener listener;

        ExperimentsProcessedTask(Apptimize.OnExperimentsProcessedListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.onExperimentsProcessed();
        }
    }

    private static final class MetadataStateNotifyTask extends AsyncTask {
        final Apptimize.MetadataStateChangedListener listener;
        /**
         * A private copy made for each listener in setMetadataState.
         */
        final EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags;

        MetadataStateNotifyTask(Apptimize.MetadataStateChangedListener listener, EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
            this.listener = listener;
            this.flags = flags;
        }

        @Override
        public void run() {
            listener.onMetadataStateChanged(flags);
        }
    }
}
