package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the app's metadata from the address the state manager holds, hands it to the
 * state manager to be applied and kept, and keeps the state of the download (running, failed,
 * metadata received) that the metadata state flags report.
 */
class SdkCore {
    static final String TAG = SdkCore.class.getSimpleName();
    static final int TIMEOUT_MS = 30000;

    private static volatile SdkCore instance;

    private final AgentContext context;
    private final ExperimentStateManager manager;
    private final EnrollmentManager enrollmentManager;
    private final TagListener contextSource;
    private final String appId;
    final Session session = new Session();
    private volatile boolean stopped;

    /**
     * The state of the download in this run of the SDK.
     */
    static final class Session {
        private final Map<SessionState, Boolean> states = new EnumMap<>(SessionState.class);

        synchronized void set(SessionState state, boolean value) {
            states.put(state, value);
        }

        synchronized boolean get(SessionState state) {
            Boolean value = states.get(state);
            return value != null && value;
        }

        /**
         * Forgets the downloads of this run: the next state is that of a run that has not
         * downloaded yet.
         */
        synchronized void reset() {
            states.clear();
        }
    }

    SdkCore(AgentContext context, ExperimentStateManager manager, EnrollmentManager enrollmentManager, String appId) {
        this.context = context;
        this.manager = manager;
        this.enrollmentManager = enrollmentManager;
        this.contextSource = new EnrollmentTagListener(enrollmentManager);
        this.appId = appId;
        instance = this;
    }

    static SdkCore getInstance() {
        return instance;
    }

    /**
     * Applies the metadata kept from an earlier run, if any, then starts a download.
     */
    void start() {
        Dispatcher.post(new AsyncTask() {
            @Override
            public void run() {
                if (manager.getCurrentConfig() != null) {
                    manager.applyConfig(manager.getLatestUpdate(), Collections.<Long>emptySet(), false,
                            currentContext(), new StateUpdateTask(SdkCore.this, false));
                }
                updateState();
            }
        });
        refresh();
    }

    /**
     * Queues a download of the metadata on the SDK's thread.
     */
    void refresh() {
        if (stopped) {
            return;
        }
        Dispatcher.post(new RefreshSessionTask(this, context));
    }

    /**
     * Forgets this run's downloads and reports the state anew.
     */
    void reset() {
        Dispatcher.post(new ResetStateTask(this));
    }

    /**
     * Stops downloading; what is kept is saved.
     */
    void stop() {
        stopped = true;
        manager.currentState.schedule();
    }

    void setStates(SessionState first, boolean firstValue, SessionState second, boolean secondValue,
                   SessionState third, boolean thirdValue) {
        session.set(first, firstValue);
        session.set(second, secondValue);
        session.set(third, thirdValue);
        updateState();
    }

    void setStates(SessionState first, boolean firstValue, SessionState second, boolean secondValue) {
        session.set(first, firstValue);
        session.set(second, secondValue);
        updateState();
    }

    boolean hasState(SessionState state) {
        return session.get(state);
    }

    /**
     * Downloads the metadata and hands it on to be applied.
     *
     * @return false if the metadata could not be had or was refused
     */
    boolean fetch() {
        if (stopped || (Apptimize.backend != null && Apptimize.backend.isOffline())) {
            return false;
        }
        String url = manager.getConfigUrl();
        if (url == null) {
            ApptimizeLog.warning(TAG, "no metadata address");
            return false;
        }
        String body;
        String tag;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("Accept", "application/json");
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    ApptimizeLog.warning(TAG, "metadata request answered " + status);
                    return false;
                }
                tag = connection.getHeaderField("ETag");
                try (InputStream in = connection.getInputStream()) {
                    body = readText(in);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            ApptimizeLog.warning(TAG, "metadata request failed", e);
            return false;
        }

        ActionDefinition definition;
        try {
            JSONObject json = new JSONObject(body);
            // the answer also carries the kill switch, which may turn the SDK off
            Apptimize.callGuard.updateFromJson(json);
            definition = ActionDefinition.fromJson(json, context);
        } catch (Exception e) {
            // JSONException or SdkException: the metadata is refused, what is in force stays.
            ApptimizeLog.warning(TAG, "metadata refused", e);
            context.getErrorReporter().report(EventKey.CONFIG_ERROR, e);
            return false;
        }
        apply(definition, url, tag != null ? tag : "");
        return true;
    }

    private void apply(ActionDefinition definition, String url, String tag) {
        ConfigUpdate update = manager.getLatestUpdate();
        Set<Long> overrides = Collections.emptySet();
        AsyncTask done = new StateUpdateTask(this, true);
        if (definition instanceof Experiment) {
            manager.submitEvent((Experiment) definition, url, tag, update, overrides, false, currentContext(), done);
        } else {
            ConfigState state = new ConfigState(appId, url, tag,
                    context.getEnvironment().getDeviceId(), context.getEnvironment().getAppVersion(),
                    definition, overrides, ReflectionUtils.getLabel(), true);
            manager.currentState.setCurrent(state);
            manager.currentState.saveNow();
            manager.applyConfig(update, overrides, false, currentContext(), done);
        }
    }

    private RuleContext currentContext() {
        RuleContext entry = contextSource.getConfig();
        if (entry == null) {
            entry = new RuleContext(null, null, null, null, null, null, null, -1);
        }
        return entry;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reports that the download failed.
     */
    void onFetchFailed() {
        ApptimizeLog.warningForced(TAG, "metadata download failed; the metadata in force stays");
        context.getErrorReporter().report(EventKey.CONFIG_ERROR, manager.getConfigUrl());
    }

    /**
     * Tells the enrollment manager the metadata state: available when metadata is in force,
     * up to date when it was received in this run, refreshing while a download runs.
     */
    void updateState() {
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags = EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class);
        if (manager.getCurrentConfig() != null) {
            flags.add(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE);
        }
        if (session.get(SessionState.COMPLETED)) {
            flags.add(Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE);
        }
        if (session.get(SessionState.IN_PROGRESS)) {
            flags.add(Apptimize.ApptimizeMetadataStateFlags.REFRESHING);
        }
        enrollmentManager.setMetadataState(flags);
    }

    /**
     * Runs once metadata has been applied: received metadata is kept and up to date; then the
     * state is reported.
     */
    static final class StateUpdateTask extends AsyncTask {
        final SdkCore core;
        final boolean received;

        StateUpdateTask(SdkCore core, boolean received) {
            this.core = core;
            this.received = received;
        }

        @Override
        public void run() {
            if (received) {
                core.manager.currentState.flushSoon();
                if (core.manager.getCurrentConfig() != null) {
                    core.session.set(SessionState.COMPLETED, true);
                }
            }
            core.updateState();
        }
    }
}
