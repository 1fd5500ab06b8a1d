/*
 * Runs experiment test methods by reflection, reads variables and validated configuration
 * properties, and passes analytics, attribute and listener calls through to one shared
 * `EnrollmentManager`. A test run looks up the test's variant entry, resolves a public no-argument
 * method on the test object, and falls back to `baseline()` when the method is missing or declares
 * checked exceptions. Errors thrown by the test are returned to the caller instead of being
 * thrown. Static helpers read and check `Properties` against key and alias tables built in the
 * static initializer, which fills `STRINGS` before any method can use it. The messenger and
 * experiment store are set after construction, through package-private setters.
 */
package com.apptimize;

import android.content.Context;
import android.os.Messenger;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeController {
    /**
     * Tag for every log call here: the class's simple name, set near the end of the static
     * initializer.
     */
    private static final String TAG;
    public static String defaultName;
    /**
     * Keys that `validateProperties` accepts. It is filled once in the static initializer and
     * wrapped as unmodifiable, so callers cannot add keys.
     */
    static final Set<String> allowedKeys;
    /**
     * Maps allowed values of an alias property to the value `getApiKey` returns. Each alias table
     * gets at most two entries in the static initializer.
     */
    static final Map<String, String> primaryAliases;
    /**
     * Alias table used by `getServerHost` through `lookupMapped`.
     */
    static final Map<String, String> secondaryAliases;
    /**
     * Alias table used by `getRegion` through `lookupMapped`.
     */
    static final Map<String, String> tertiaryAliases;
    private final SyncChannel syncChannel;
    private final EnrollmentManager dataStore;
    private final AgentContext services;
    private final Context context;
    private final String appKey;
    private final ConfigSource metadataSource;
    private final ConfigSource attributeSource;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean debuggable;
    /**
     * Decoded message and key text, 74 slots. The static initializer fills all of them before any
     * other static member of this class can run.
     */
    private static final String[] STRINGS;
    /**
     * Written by `setMessenger` and read by `getMessenger` without a lock; `volatile` makes a
     * write visible to other threads at once.
     */
    private volatile Messenger messenger;
    /**
     * Like `messenger`: set after construction, read from any thread, and null until
     * `setExperimentStore` runs.
     */
    private volatile ExperimentStore experimentStore;

    /**
     * Runs one variant method of a test and never lets a `RuntimeException` escape. It returns
     * null after a normal run or a handled failure, or returns the `RuntimeException` for the
     * caller to deal with. When `testDef` is null, the method name in slot 42 is used and nothing
     * is marked as accessed.
     */
    public static RuntimeException runTestMethod(ApptimizeTest apptimizeTest, SimpleVariantComponent testDef, String testName, EnrollmentManager dataStore) {
        // Set before the `try`, so the outer catch can name a method in its log even if reading
        // `testDef` throws.
        String methodName = STRINGS[42];

        try {
            Method method;
            if (testDef != null) {
                methodName = testDef.getValue();
            }

            // `getMethod` finds only public methods, inherited ones included, that take no
            // parameters. A method that is private or takes arguments counts as missing.
            try {
                method = apptimizeTest.getClass().getMethod(methodName);
            } catch (NoSuchMethodException noSuchMethodException) {
                method = null;

                String alternateName = null;
                String origMethodName = methodName;
                if (methodName.contains(STRINGS[46])) {
                    alternateName = methodName.replace(STRINGS[58], STRINGS[40]);
                } else if (methodName.contains(STRINGS[47])) {
                    alternateName = methodName.replace(STRINGS[30], STRINGS[35]);

                    // On this branch the error message below reports the rewritten name, not the
                    // name that was asked for.
                    origMethodName = alternateName;
                }

                if (alternateName != null) {
                    try {
                        method = apptimizeTest.getClass().getMethod(alternateName);

                        methodName = alternateName;
                    } catch (NoSuchMethodException e) {
                        method = null;
                    }
                }

                // Neither name resolved, so the test falls back to `baseline()`. The name is
                // changed first so that, if `baseline()` throws, the outer catch logs it under
                // that name.
                if (method == null) {
                    ApptimizeLog.errorForced(TAG, STRINGS[31] + origMethodName + STRINGS[45] + testName + STRINGS[52]);
                    methodName = STRINGS[59];
                    apptimizeTest.baseline();
                    return null;
                }
            }

            if (testDef != null) {
                ApptimizeLog.infoForced(TAG, STRINGS[51] + testName + STRINGS[38] + methodName + STRINGS[57]);
            }

            // A method that declares any checked exception is refused and `baseline()` runs
            // instead. For example, `throws IOException` fails the `isAssignableFrom` test, while
            // `throws IllegalStateException` passes.
            for (Class<?> exceptionType : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    ApptimizeLog.errorForced(TAG, STRINGS[34] + methodName + STRINGS[33] + testName + STRINGS[56]);
                    methodName = STRINGS[49];

                    apptimizeTest.baseline();
                    return null;
                }

                // While `AgentContext.flags` is nonzero, only the first declared exception type is
                // checked.
                if (AgentContext.flags != 0) {
                    break;
                }
            }

            // The method is marked as accessed only once it is known to be callable, and only for
            // a real variant entry with a store to record it in.
            if (testDef != null && dataStore != null) {
                dataStore.markAccessed(Component.joinParts(STRINGS[43], null, testName));
            }

            try {
                method.invoke(apptimizeTest);
            } catch (IllegalAccessException e) {
                ApptimizeLog.errorForced(TAG, STRINGS[39] + methodName + STRINGS[29] + testName + STRINGS[60], e);
                methodName = STRINGS[50];

                apptimizeTest.baseline();
            } catch (InvocationTargetException e) {
                // A `RuntimeException` from the test body is unwrapped and returned. Any other
                // cause, such as an `Error`, is only logged, and the method returns null without
                // running `baseline()`.
                if (e.getCause() instanceof RuntimeException) {
                    ApptimizeLog.errorForced(TAG, STRINGS[41] + methodName + STRINGS[48] + testName + STRINGS[32], e);

                    return (RuntimeException) e.getCause();
                }

                ApptimizeLog.errorForced(TAG, STRINGS[55] + methodName + STRINGS[54] + testName + STRINGS[53], e);
            }
        } catch (RuntimeException re) {
            ApptimizeLog.errorForced(TAG, STRINGS[44] + methodName + STRINGS[36] + testName + STRINGS[37], re);

            return re;
        }

        return null;
    }

    /**
     * Only stores the collaborators; no I/O happens here. `initializeServices` must be called
     * separately to prepare storage and the environment.
     */
    public ApptimizeController(EnrollmentManager dataStore, SyncChannel syncChannel, AgentContext services, Context context, String appKey, ConfigSource metadataSource, ConfigSource attributeSource, ApptimizeOptions options, Properties properties, boolean debuggable) {
        int flags = AgentContext.flags;
        this.dataStore = dataStore;
        this.syncChannel = syncChannel;
        this.services = services;
        this.context = context;
        this.appKey = appKey;
        this.metadataSource = metadataSource;
        this.attributeSource = attributeSource;
        this.options = options;
        this.properties = properties;
        this.debuggable = debuggable;
        // flip the shared state flag when agent flags are set
        if (flags != 0) {
            SharedStateFlag.value = !SharedStateFlag.value;
        }
    }

    /**
     * Looks up the test's variant entry and runs it through `runTestMethod`. A missing entry, or
     * one that is not a `SimpleVariantComponent`, leaves `testDef` null, so the default method
     * from slot 42 runs.
     */
    public RuntimeException runTestByName(String testName, ApptimizeTest test) {
        SimpleVariantComponent testDef;
        try {
            VariantComponent data = dataStore.findEntry(Component.joinParts(STRINGS[15], null, testName));
            testDef = null;
            if (data == null) {
                ApptimizeLog.debugForced(TAG, STRINGS[14] + testName + STRINGS[17]);
            }
            if (data != null || AgentContext.flags != 0) {
                if (data instanceof SimpleVariantComponent) {
                    testDef = (SimpleVariantComponent) data;
                } else {
                    ApptimizeLog.infoForced(TAG, STRINGS[16] + testName + STRINGS[13]);
                }
            }
        } catch (Exception e) {
            ApptimizeLog.warning(TAG, STRINGS[12], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException re) {
                return re;
            }
        }
        return runTestMethod(test, testDef, testName, this.dataStore);
    }

    /**
     * A direct key takes priority: if the key in slot 26 is present, the value stored under slot
     * 27 is returned as it is. Otherwise the alias property is mapped through `primaryAliases`,
     * and the result is null if neither key is set.
     */
    public static String getApiKey(Properties properties2) {
        if (properties2.containsKey(STRINGS[26])) {
            return properties2.getProperty(STRINGS[27]);
        }
        return lookupMapped(properties2, STRINGS[25], primaryAliases);
    }

    /**
     * Same order as `getApiKey`: direct key first, then the alias property through
     * `secondaryAliases`. The result is null when neither key is set.
     */
    public static String getServerHost(Properties properties2) {
        if (properties2.containsKey(STRINGS[3])) {
            return properties2.getProperty(STRINGS[5]);
        }
        return lookupMapped(properties2, STRINGS[4], secondaryAliases);
    }

    /**
     * Same order as `getApiKey`: direct key first, then the alias property through
     * `tertiaryAliases`.
     */
    public static String getRegion(Properties properties2) {
        if (properties2.containsKey(STRINGS[19])) {
            return properties2.getProperty(STRINGS[21]);
        }
        return lookupMapped(properties2, STRINGS[20], tertiaryAliases);
    }

    /**
     * Returns null when `aliasKey` is absent. When it is present, its value must exactly match a
     * key of `aliasesMap` (case and spaces count), or an `InvalidPropertyException` naming both
     * the key and the value is thrown.
     */
    private static String lookupMapped(Properties properties2, String aliasKey, Map<String, String> aliasesMap) {
        if (properties2.containsKey(aliasKey)) {
            String value = properties2.getProperty(aliasKey);
            if (aliasesMap.containsKey(value)) {
                return aliasesMap.get(value);
            }
            throw new InvalidPropertyException(STRINGS[1] + aliasKey + STRINGS[0] + value);
        }
        return null;
    }

    /**
     * Returns null unless a server host resolves; that check can itself throw from `lookupMapped`.
     * A parsed value below 3000 is raised to 3000 with a warning: "1500" and "-5" both give 3000,
     * and "5000" stays 5000.
     */
    public static Long getRefreshInterval(Properties properties2) {
        if (getServerHost(properties2) == null) {
            return null;
        }
        String intervalValue = properties2.getProperty(STRINGS[22]);
        if (intervalValue == null) {
            return null;
        }
        // `Long.parseLong` rejects text that is empty, non-numeric or outside the `long` range.
        // Each of these becomes an `InvalidPropertyException`.
        try {
            Long interval = Long.parseLong(intervalValue);
            if (interval == null) {
                return null;
            }
            if (interval.longValue() < 3000) {
                ApptimizeLog.warningForced(TAG, STRINGS[24]);
                interval = 3000L;
            }
            return interval;
        } catch (NumberFormatException e) {
            throw new InvalidPropertyException(STRINGS[23]);
        }
    }

    /**
     * Same rules as `getRefreshInterval`, with a different key: null without a server host or
     * value, a floor of 3000, and `InvalidPropertyException` on text that cannot be parsed.
     */
    public static Long getHeartbeatInterval(Properties properties2) {
        if (getServerHost(properties2) == null) {
            return null;
        }
        String intervalValue = properties2.getProperty(STRINGS[8]);
        if (intervalValue == null) {
            return null;
        }
        try {
            Long interval = Long.parseLong(intervalValue);
            if (interval == null) {
                return null;
            }
            if (interval.longValue() < 3000) {
                ApptimizeLog.warningForced(TAG, STRINGS[10]);
                interval = 3000L;
            }
            return interval;
        } catch (NumberFormatException e) {
            throw new InvalidPropertyException(STRINGS[9]);
        }
    }

    /**
     * Three possible results: null when the key is absent, otherwise `Boolean.valueOf`, which is
     * true only for "true" in any letter case. "yes" and "1" give false.
     */
    public static Boolean getOptionalBoolean(Properties properties) {
        String booleanString = properties.getProperty(STRINGS[11]);
        if (booleanString == null) {
            return null;
        }
        return Boolean.valueOf(booleanString);
    }

    public static String getStringOption(Properties properties) {
        return properties.getProperty(STRINGS[18]);
    }

    /**
     * An absent key gives false. A present value counts as true only for "true", in any letter
     * case.
     */
    public static boolean getFlagOption(Properties properties) {
        String booleanString = properties.getProperty(STRINGS[61]);
        if (booleanString == null) {
            return false;
        }
        return Boolean.valueOf(booleanString).booleanValue();
    }

    /**
     * Same parsing as `getFlagOption`, for a different key; absent or anything other than "true"
     * gives false.
     */
    public static boolean isEnabledProperty(Properties properties) {
        String booleanString = properties.getProperty(STRINGS[28]);
        if (booleanString == null) {
            return false;
        }
        return Boolean.valueOf(booleanString).booleanValue();
    }

    /**
     * Sets up storage and the environment from the sources and context passed to the constructor.
     */
    public void initializeServices() {
        initialize(this.metadataSource, this.attributeSource, this.context, this.services);
    }

    /**
     * The order matters: both config storages are flushed before the key-value store is
     * initialized, stale files are cleaned up next, and only then is the environment built from
     * the context and installed.
     */
    public static void initialize(ConfigSource primary, ConfigSource secondary, Context contextRef, AgentContext services) {
        flushTransformsToDisk(primary, secondary);
        KeyValueStore.getInstance().initialize(contextRef);
        DiskStateCache.cleanupStaleFiles(contextRef, services);
        EnvironmentHolder.install(AppEnvironment.from(contextRef));
    }

    /**
     * `allowThreadDiskWrites` relaxes the thread's StrictMode policy for the two flushes. The
     * `finally` restores the old policy even if a flush throws, so the relaxation never outlasts
     * this call.
     */
    public static void flushTransformsToDisk(ConfigSource primary, ConfigSource secondary) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primary.getStorage().flush();
            secondary.getStorage().flush();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public EnrollmentManager getDataStore() {
        return this.dataStore;
    }

    /**
     * Returns the sync channel given to the constructor. The attribute setters below call it after
     * each change.
     */
    public SyncChannel getRuntimeState() {
        return this.syncChannel;
    }

    public AgentService getAgentService() {
        return this.services.getAgentService();
    }

    public void recordEvent(String name) {
        this.dataStore.recordEvent(name);
    }

    public void recordEvent(String name, double value) {
        this.dataStore.recordEvent(name, value);
    }

    public void recordValue(String name, double value) {
        this.dataStore.recordValue(name, value);
    }

    /**
     * Hands the store a private `HashMap` copy, so later changes to the caller's map do not reach
     * it. A null map throws a `NullPointerException` from the copy constructor.
     */
    public void recordEvent(String name, EventType type, Map<String, Object> attributes) {
        HashMap<String, Object> attributesCopy = new HashMap<>(attributes);
        this.dataStore.recordEvent(name, type, attributesCopy);
    }

    /**
     * Returns the variable's default value when the entry is missing or its type does not match.
     * Type mismatches are also reported to the error reporter; a missing entry is only logged.
     */
    @SuppressWarnings("unchecked")
    public <T> T getVariableValue(ApptimizeVar<T> variable) {
        Object defaultValue = VariableAccessors.getDefaultValue(variable);
        String name = VariableAccessors.getName(variable);
        VariantComponent entry = this.dataStore.findEntry(name);
        if (entry == null) {
            ApptimizeLog.debugForced(TAG, STRINGS[66] + Component.reorderName(name) + STRINGS[68]);
            return (T) defaultValue;
        }
        // The entry's declared type must equal the variable's type. A mismatch returns the default
        // instead of a value that would fail the unchecked cast at the caller.
        if (!entry.getType().equals(VariableAccessors.getType(variable))) {
            ApptimizeLog.errorForced(TAG, STRINGS[64] + Component.reorderName(name) + STRINGS[70] + entry.getType() + STRINGS[71]);
            this.services.getErrorReporter().report(ErrorKind.VARIABLE_TYPE_MISMATCH);
            return (T) defaultValue;
        }
        // Only container variables have an element type. For those, the entry must be a
        // `CompositeEntry` whose element type matches exactly.
        String elementType = VariableAccessors.getNestedType(variable);
        if (elementType != null) {
            if (!(entry instanceof CompositeEntry)) {
                ApptimizeLog.errorForced(TAG, STRINGS[65] + Component.reorderName(name) + STRINGS[67]);
                this.services.getErrorReporter().report(ErrorKind.VARIABLE_TYPE_MISMATCH);
                return (T) defaultValue;
            }
            String actualElementType = ((CompositeEntry) entry).getElementType();
            if (!elementType.equals(actualElementType)) {
                ApptimizeLog.errorForced(TAG, STRINGS[62] + Component.reorderName(name) + STRINGS[73] + actualElementType + STRINGS[69]);
                this.services.getErrorReporter().report(ErrorKind.VARIABLE_TYPE_MISMATCH);
                return (T) defaultValue;
            }
        }
        // The variable is marked accessed only after every type check passes, so a mismatched read
        // records no access.
        this.dataStore.markAccessed(name);
        Object value;
        // An entry flagged `usesDefault` yields the variable's own default, not the stored value.
        // The exception is when `AgentContext.flags` is nonzero.
        if (entry.usesDefault()) {
            value = defaultValue;
            if (AgentContext.flags != 0) {
                value = entry.getValue();
            }
        } else {
            value = entry.getValue();
        }
        ApptimizeLog.infoForced(TAG, STRINGS[72] + Component.reorderName(name) + STRINGS[63] + value);
        return (T) value;
    }

    /**
     * Each attribute change is followed by `sendVariableNames` on the sync channel, when one
     * exists, so the update is pushed after the store holds the new values.
     */
    public void updateAttributes(Map<String, Object> attributes) {
        this.dataStore.updateAttributes(attributes);
        SyncChannel runtime = getRuntimeState();
        if (runtime != null) {
            runtime.sendVariableNames();
        }
    }

    /**
     * Same pattern as `updateAttributes`: update the store first, then notify the sync channel if
     * it is not null.
     */
    public void setAttribute(VariableScope scope, String attribute, Object value) {
        this.dataStore.setAttribute(scope, attribute, value);
        SyncChannel runtime = getRuntimeState();
        if (runtime != null) {
            runtime.sendVariableNames();
        }
    }

    /**
     * Same store-then-notify order as `setAttribute`, for many attributes in one scope.
     */
    public void setAttributes(VariableScope scope, Map<String, Object> attributes) {
        this.dataStore.setAttributes(scope, attributes);
        SyncChannel runtime = getRuntimeState();
        if (runtime != null) {
            runtime.sendVariableNames();
        }
    }

    /**
     * Clears the scope in the store, then notifies the sync channel if it is not null.
     */
    public void resetAttributes(VariableScope scope) {
        this.dataStore.resetAttributes(scope);
        SyncChannel runtime = getRuntimeState();
        if (runtime != null) {
            runtime.sendVariableNames();
        }
    }

    public Map<String, Object> getAttributes(VariableScope scope) {
        return this.dataStore.getAttributes(scope);
    }

    /**
     * Reads from `VariableScope.DEFAULT`; use `getAttributeOf` for any other scope.
     */
    public Object getAttribute(String attribute) {
        return getAttributeOf(VariableScope.DEFAULT, attribute);
    }

    public Object getAttributeOf(VariableScope scope, String attribute) {
        return this.dataStore.getAttribute(scope, attribute);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.dataStore.getTestInfos();
    }

    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdates() {
        return this.dataStore.getInstantUpdates();
    }

    public Map<Long, Map<String, Object>> getMetadataByTime() {
        return this.dataStore.getMetadataByTime();
    }

    /**
     * A null identifier is traced using the placeholder in slot 6. The null itself is still passed
     * on to the callback registration and to the store.
     */
    public void setUserIdentifier(String identifier) {
        StringBuilder message = new StringBuilder().append(STRINGS[7]);
        String shownIdentifier = identifier == null ? STRINGS[6] : identifier;
        DebugHooks.trace(message.append(shownIdentifier).toString());
        DeviceUtils.registerCallback(this.context, identifier);
        this.dataStore.setUserIdentifier(identifier);
    }

    public String getSessionId() {
        return this.dataStore.getSessionId();
    }

    public String getInstallationId() {
        return this.dataStore.getInstallationId();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener experimentRunListener) {
        this.dataStore.addExperimentRunListener(experimentRunListener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener testRunListener) {
        this.dataStore.addTestRunListener(testRunListener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.dataStore.addEnrollmentListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.dataStore.addExperimentsProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.dataStore.removeExperimentsProcessedListener(listener);
    }

    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> getMetadataStateFlags() {
        return this.dataStore.getMetadataStateFlags();
    }

    public void removeMetadataStateListener(Apptimize.MetadataStateChangedListener listener) {
        this.dataStore.removeMetadataStateListener(listener);
    }

    public void addMetadataStateListener(Apptimize.MetadataStateChangedListener listener) {
        this.dataStore.addMetadataStateListener(listener);
    }

    public Context getContext() {
        return this.context;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public boolean isDebuggable() {
        return this.debuggable;
    }

    /**
     * Wraps the arguments in a new `SimpleVariantComponent`, so the method name comes from that
     * component's `getValue()`. `testLabel` is used as the test name for logging and for the
     * access key.
     */
    public RuntimeException runTestWithArgs(ApptimizeTest test, String testLabel, String testName) {
        return runTestMethod(test, new SimpleVariantComponent(testLabel, testName, false, null, null), testLabel, this.dataStore);
    }

    /** The messenger through which other processes talk to the SDK; null until one is set. */
    public Messenger getMessenger() {
        return this.messenger;
    }

    void setMessenger(Messenger messenger) {
        this.messenger = messenger;
    }

    /** Forced variants are part of the user's enrollments. */
    public EnrollmentManager getVariantSelector() {
        return this.dataStore;
    }

    /**
     * Null until `setExperimentStore` is called.
     */
    public ExperimentStore getExperimentStore() {
        return this.experimentStore;
    }

    void setExperimentStore(ExperimentStore experimentStore) {
        this.experimentStore = experimentStore;
    }

    /**
     * Checks every name returned by `propertyNames()`, which includes names from a defaults table.
     * The first name that is not allowed, or whose value is not a `String` (so `getProperty`
     * returns null), throws an `InvalidPropertyException` naming the key. Names not yet checked
     * are left untouched.
     */
    public static void validateProperties(Properties properties) {
        Enumeration<?> names = properties.propertyNames();
        while (true) {
            if (!names.hasMoreElements()) {
                return;
            }
            String key = (String) names.nextElement();
            String value = properties.getProperty(key);
            if (value == null || !allowedKeys.contains(key)) {
                throw new InvalidPropertyException(STRINGS[2] + key);
            }
            // Trims the value in place, so later getters see "5000" rather than " 5000 ".
            properties.setProperty(key, value.trim());
            // While `AgentContext.flags` is nonzero, only the first property is checked and
            // trimmed.
            if (AgentContext.flags != 0) {
                return;
            }
        }
    }

    static {
        // A state machine fills the table. Each pass decodes the current text and, from `state`,
        // picks the slot: the `default` case (state -1) writes slot 0, case k writes slot k+1, and
        // case 72 writes the last slot, 73. A plain `break` only leaves the `switch`, so the loop
        // runs again with the next state.
        String[] strings = new String[74];
        String[] target = strings;
        String encoded = "";
        int state = -1;
        decoding:
        while (true) {
            String decoded = decode(toChars(encoded));
            switch (state) {
                case 0:
                    target[1] = decoded;
                    target = strings;
                    encoded = "";
                    state = 1;
                    break;
                case 1:
                    target[2] = decoded;
                    target = strings;
                    encoded = "";
                    state = 2;
                    break;
                case 2:
                    target[3] = decoded;
                    target = strings;
                    encoded = "";
                    state = 3;
                    break;
                case 3:
                    target[4] = decoded;
                    target = strings;
                    encoded = "";
                    state = 4;
                    break;
                case 4:
                    target[5] = decoded;
                    target = strings;
                    encoded = "";
                    state = 5;
                    break;
                case 5:
                    target[6] = decoded;
                    target = strings;
                    encoded = "";
                    state = 6;
                    break;
                case 6:
                    target[7] = decoded;
                    target = strings;
                    encoded = "";
                    state = 7;
                    break;
                case 7:
                    target[8] = decoded;
                    target = strings;
                    encoded = "";
                    state = 8;
                    break;
                case 8:
                    target[9] = decoded;
                    target = strings;
                    encoded = "";
                    state = 9;
                    break;
                case 9:
                    target[10] = decoded;
                    target = strings;
                    encoded = "";
                    state = 10;
                    break;
                case 10:
                    target[11] = decoded;
                    target = strings;
                    encoded = "";
                    state = 11;
                    break;
                case 11:
                    target[12] = decoded;
                    target = strings;
                    encoded = "";
                    state = 12;
                    break;
                case 12:
                    target[13] = decoded;
                    target = strings;
                    encoded = "";
                    state = 13;
                    break;
                case 13:
                    target[14] = decoded;
                    target = strings;
                    encoded = "";
                    state = 14;
                    break;
                case 14:
                    target[15] = decoded;
                    target = strings;
                    encoded = "";
                    state = 15;
                    break;
                case 15:
                    target[16] = decoded;
                    target = strings;
                    encoded = "";
                    state = 16;
                    break;
                case 16:
                    target[17] = decoded;
                    target = strings;
                    encoded = "";
                    state = 17;
                    break;
                case 17:
                    target[18] = decoded;
                    target = strings;
                    encoded = "";
                    state = 18;
                    break;
                case 18:
                    target[19] = decoded;
                    target = strings;
                    encoded = "";
                    state = 19;
                    break;
                case 19:
                    target[20] = decoded;
                    target = strings;
                    encoded = "";
                    state = 20;
                    break;
                case 20:
                    target[21] = decoded;
                    target = strings;
                    encoded = "";
                    state = 21;
                    break;
                case 21:
                    target[22] = decoded;
                    target = strings;
                    encoded = "";
                    state = 22;
                    break;
                case 22:
                    target[23] = decoded;
                    target = strings;
                    encoded = "";
                    state = 23;
                    break;
                case 23:
                    target[24] = decoded;
                    target = strings;
                    encoded = "";
                    state = 24;
                    break;
                case 24:
                    target[25] = decoded;
                    target = strings;
                    encoded = "";
                    state = 25;
                    break;
                case 25:
                    target[26] = decoded;
                    target = strings;
                    encoded = "";
                    state = 26;
                    break;
                case 26:
                    target[27] = decoded;
                    target = strings;
                    encoded = "";
                    state = 27;
                    break;
                case 27:
                    target[28] = decoded;
                    target = strings;
                    encoded = "";
                    state = 28;
                    break;
                case 28:
                    target[29] = decoded;
                    target = strings;
                    encoded = "";
                    state = 29;
                    break;
                case 29:
                    target[30] = decoded;
                    target = strings;
                    encoded = "";
                    state = 30;
                    break;
                case 30:
                    target[31] = decoded;
                    target = strings;
                    encoded = "";
                    state = 31;
                    break;
                case 31:
                    target[32] = decoded;
                    target = strings;
                    encoded = "";
                    state = 32;
                    break;
                case 32:
                    target[33] = decoded;
                    target = strings;
                    encoded = "";
                    state = 33;
                    break;
                case 33:
                    target[34] = decoded;
                    target = strings;
                    encoded = "";
                    state = 34;
                    break;
                case 34:
                    target[35] = decoded;
                    target = strings;
                    encoded = "";
                    state = 35;
                    break;
                case 35:
                    target[36] = decoded;
                    target = strings;
                    encoded = "";
                    state = 36;
                    break;
                case 36:
                    target[37] = decoded;
                    target = strings;
                    encoded = "";
                    state = 37;
                    break;
                case 37:
                    target[38] = decoded;
                    target = strings;
                    encoded = "";
                    state = 38;
                    break;
                case 38:
                    target[39] = decoded;
                    target = strings;
                    encoded = "";
                    state = 39;
                    break;
                case 39:
                    target[40] = decoded;
                    target = strings;
                    encoded = "";
                    state = 40;
                    break;
                case 40:
                    target[41] = decoded;
                    target = strings;
                    encoded = "";
                    state = 41;
                    break;
                case 41:
                    target[42] = decoded;
                    target = strings;
                    encoded = "";
                    state = 42;
                    break;
                case 42:
                    target[43] = decoded;
                    target = strings;
                    encoded = "";
                    state = 43;
                    break;
                case 43:
                    target[44] = decoded;
                    target = strings;
                    encoded = "";
                    state = 44;
                    break;
                case 44:
                    target[45] = decoded;
                    target = strings;
                    encoded = "";
                    state = 45;
                    break;
                case 45:
                    target[46] = decoded;
                    target = strings;
                    encoded = "";
                    state = 46;
                    break;
                case 46:
                    target[47] = decoded;
                    target = strings;
                    encoded = "";
                    state = 47;
                    break;
                case 47:
                    target[48] = decoded;
                    target = strings;
                    encoded = "";
                    state = 48;
                    break;
                case 48:
                    target[49] = decoded;
                    target = strings;
                    encoded = "";
                    state = 49;
                    break;
                case 49:
                    target[50] = decoded;
                    target = strings;
                    encoded = "";
                    state = 50;
                    break;
                case 50:
                    target[51] = decoded;
                    target = strings;
                    encoded = "";
                    state = 51;
                    break;
                case 51:
                    target[52] = decoded;
                    target = strings;
                    encoded = "";
                    state = 52;
                    break;
                case 52:
                    target[53] = decoded;
                    target = strings;
                    encoded = "";
                    state = 53;
                    break;
                case 53:
                    target[54] = decoded;
                    target = strings;
                    encoded = "";
                    state = 54;
                    break;
                case 54:
                    target[55] = decoded;
                    target = strings;
                    encoded = "";
                    state = 55;
                    break;
                case 55:
                    target[56] = decoded;
                    target = strings;
                    encoded = "";
                    state = 56;
                    break;
                case 56:
                    target[57] = decoded;
                    target = strings;
                    encoded = "";
                    state = 57;
                    break;
                case 57:
                    target[58] = decoded;
                    target = strings;
                    encoded = "";
                    state = 58;
                    break;
                case 58:
                    target[59] = decoded;
                    target = strings;
                    encoded = "";
                    state = 59;
                    break;
                case 59:
                    target[60] = decoded;
                    target = strings;
                    encoded = "";
                    state = 60;
                    break;
                case 60:
                    target[61] = decoded;
                    target = strings;
                    encoded = "";
                    state = 61;
                    break;
                case 61:
                    target[62] = decoded;
                    target = strings;
                    encoded = "";
                    state = 62;
                    break;
                case 62:
                    target[63] = decoded;
                    target = strings;
                    encoded = "";
                    state = 63;
                    break;
                case 63:
                    target[64] = decoded;
                    target = strings;
                    encoded = "";
                    state = 64;
                    break;
                case 64:
                    target[65] = decoded;
                    target = strings;
                    encoded = "";
                    state = 65;
                    break;
                case 65:
                    target[66] = decoded;
                    target = strings;
                    encoded = "";
                    state = 66;
                    break;
                case 66:
                    target[67] = decoded;
                    target = strings;
                    encoded = "";
                    state = 67;
                    break;
                case 67:
                    target[68] = decoded;
                    target = strings;
                    encoded = "";
                    state = 68;
                    break;
                case 68:
                    target[69] = decoded;
                    target = strings;
                    encoded = "";
                    state = 69;
                    break;
                case 69:
                    target[70] = decoded;
                    target = strings;
                    encoded = "";
                    state = 70;
                    break;
                case 70:
                    target[71] = decoded;
                    target = strings;
                    encoded = "";
                    state = 71;
                    break;
                case 71:
                    target[72] = decoded;
                    target = strings;
                    encoded = "";
                    state = 72;
                    break;
                // Last string slot. `STRINGS` and `TAG` are published only now, and the set of
                // allowed keys and the alias tables are built next.
                case 72:
                    target[73] = decoded;
                    STRINGS = strings;
                    TAG = ApptimizeController.class.getSimpleName();
                    defaultName = decode(toChars(""));
                    Set<String> allKeys = new HashSet<>();
                    Set<String> keyTarget = allKeys;
                    String encodedKey = "";
                    // Second state machine: the `default` case, then cases 0 to 8, each add one
                    // decoded key, so `allowedKeys` holds at most ten distinct keys. Duplicates
                    // collapse in the `HashSet`.
                    int keyState = -1;
                    while (true) {
                        String key = decode(toChars(encodedKey));
                        switch (keyState) {
                            case 0:
                                keyTarget.add(key);
                                keyTarget = allKeys;
                                encodedKey = "";
                                keyState = 1;
                                continue;
                            case 1:
                                keyTarget.add(key);
                                keyTarget = allKeys;
                                encodedKey = "";
                                keyState = 2;
                                continue;
                            case 2:
                                keyTarget.add(key);
                                keyTarget = allKeys;
                                encodedKey = "";
                                keyState = 3;
                                continue;
                            case 3:
                                keyTarget.add(key);
                                keyTarget = allKeys;
                                encodedKey = "";
                                keyState = 4;
                                continue;
                            case 4:
                                keyTarget.add(key);
                                keyTarget = allKeys;
                                encodedKey = "";
                                keyState = 5;
                                continue;
                            case 5:
                                keyTarget.add(key);
                                keyTarget = allKeys;
                                encodedKey = "";
                                keyState = 6;
                                continue;
                            case 6:
                                keyTarget.add(key);
                                keyTarget = allKeys;
                                encodedKey = "";
                                keyState = 7;
                                continue;
                            case 7:
                                keyTarget.add(key);
                                keyTarget = allKeys;
                                encodedKey = "";
                                keyState = 8;
                                continue;
                            // Last key. The set is frozen here and construction of the alias
                            // tables begins; this branch never falls through to `default`, because
                            // the inner loop only continues or breaks out of `decoding`.
                            case 8:
                                keyTarget.add(key);
                                allowedKeys = Collections.unmodifiableSet(allKeys);
                                Map<String, String> aliases = new HashMap<>();
                                Map<String, String> aliasTarget = aliases;
                                Map<String, String> primary = null;
                                Map<String, String> secondary = null;
                                String encodedAlias = "";
                                // Third state machine: states -1 and 0 fill the primary map, 1 and
                                // 2 the secondary, and 3 and 4 the tertiary. After each freeze a
                                // new `HashMap` is started, so a frozen view wraps a map that is
                                // no longer written to.
                                int aliasState = -1;
                                while (true) {
                                    String alias = decode(toChars(encodedAlias));
                                    String aliasValue = decode(toChars(""));
                                    switch (aliasState) {
                                        case 0:
                                            aliasTarget.put(alias, aliasValue);
                                            primary = Collections.unmodifiableMap(aliases);
                                            aliases = new HashMap<>();
                                            aliasTarget = aliases;
                                            encodedAlias = "";
                                            aliasState = 1;
                                            continue;
                                        case 1:
                                            aliasTarget.put(alias, aliasValue);
                                            aliasTarget = aliases;
                                            encodedAlias = "";
                                            aliasState = 2;
                                            continue;
                                        case 2:
                                            aliasTarget.put(alias, aliasValue);
                                            secondary = Collections.unmodifiableMap(aliases);
                                            aliases = new HashMap<>();
                                            aliasTarget = aliases;
                                            encodedAlias = "";
                                            aliasState = 3;
                                            continue;
                                        case 3:
                                            aliasTarget.put(alias, aliasValue);
                                            aliasTarget = aliases;
                                            encodedAlias = "";
                                            aliasState = 4;
                                            continue;
                                        // Last alias entry: all three alias fields are assigned,
                                        // and `break decoding` leaves both enclosing loops, ending
                                        // the initializer.
                                        case 4:
                                            aliasTarget.put(alias, aliasValue);
                                            primaryAliases = primary;
                                            secondaryAliases = secondary;
                                            tertiaryAliases = Collections.unmodifiableMap(aliases);
                                            break decoding;
                                        default:
                                            aliasTarget.put(alias, aliasValue);
                                            aliasTarget = aliases;
                                            encodedAlias = "";
                                            aliasState = 0;
                                            continue;
                                    }
                                }
                            default:
                                keyTarget.add(key);
                                keyTarget = allKeys;
                                encodedKey = "";
                                keyState = 0;
                                continue;
                        }
                    }
                // First pass (state -1): fills slot 0 and moves on to state 0.
                default:
                    target[0] = decoded;
                    target = strings;
                    encoded = "";
                    state = 0;
                    break;
            }
        }
    }

    // Turns an encoded string into chars; a one-character string gets its character masked.
    private static char[] toChars(String s) {
        // Only a one-character array is changed: its character is XORed with 0x6c before `decode`.
        // Any other length, zero included, is returned unchanged.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x6c;
        return chars;
    }

    // Unmasks every character with a five-step repeating key and interns the result.
    private static String decode(char[] chars) {
        // XORs each character with a key chosen by index mod 5, in the order 105, 58, 116, 6, 108.
        // For example, index 7 gives 7 % 5 = 2, so key 116. The array is changed in place, and the
        // result is interned, so equal decoded texts share one `String` instance.
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
