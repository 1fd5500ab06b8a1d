/*
 * Drains the results kept by the enrollment manager and filters them by the event types that the
 * current RemoteConfig allows and blocks. The remaining results are posted in one JSON body,
 * together with the installation id and user id. A self-rescheduling timer task calls flush while
 * the uploader is started, and start and setOffline also trigger runs. On a non-2xx answer or an
 * exception, only the results that were in the request are handed back to the enrollment manager
 * for the next flush.
 */
package com.apptimize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The facade's backend, the event sink of the results: it takes the results that the
 * {@link EnrollmentManager} keeps and posts them as JSON to the results address of the settings,
 * on the services' timer once every sync interval of the server's settings ({@link RemoteConfig}).
 * A result of an event type that those settings do not allow, or that they block, is dropped and
 * not sent; results whose upload failed are kept for the next one. Nothing is sent while offline.
 * It also gives the tag store the rules' context, these settings and the metadata refresh.
 */
class ResultUploader extends EventSink implements Apptimize.Backend, ConfigProvider {
    static final String TAG = ResultUploader.class.getSimpleName();

    private final EnrollmentManager enrollmentManager;
    private final String url;
    private final ApiClient apiClient;
    /**
     * Runs the flush task, which schedules its next run itself while started is true.
     */
    final DelayTimer timer;
    /** The server's settings in force. */
    volatile RemoteConfig settings = RemoteConfig.DEFAULT;
    private volatile boolean offline;
    private volatile boolean started;
    private EventPipeline pipeline;

    ResultUploader(EnrollmentManager enrollmentManager, String url, ApiClient apiClient, AgentContext context, boolean offline) {
        this.enrollmentManager = enrollmentManager;
        this.url = url;
        this.apiClient = apiClient;
        this.offline = offline;
        // The task flushes first and schedules afterwards, so each interval is counted from the
        // end of a flush. After stop, the chain ends at the next run.
        this.timer = context.getTimerFactory().newTimer(new AsyncTask() {
            @Override
            public void run() {
                flush();
                if (started) {
                    timer.schedule(interval());
                }
            }
        });
    }

    private long interval() {
        Long interval = settings.getSyncIntervalMs();
        // Falls back to the default settings' interval when the server's settings give none.
        return interval != null ? interval : RemoteConfig.DEFAULT.getSyncIntervalMs();
    }

    /** Uploads the kept results now. */
    @Override
    synchronized void flush() {
        // Returns before taking any results, so while offline or without an address the results
        // stay kept for later.
        if (offline || url == null) {
            return;
        }
        // Reads the volatile settings once, so the allowed and blocked checks both use the same
        // config even if settings is replaced during the flush.
        RemoteConfig config = settings;
        Set<EventType> allowed = config.getEventTypes();
        List<String> blocked = config.getBlockedTypes();
        List<EnrollmentManager.Result> sent = new ArrayList<>();
        JSONArray array = new JSONArray();
        for (EnrollmentManager.Result result : enrollmentManager.takeResults()) {
            // A result with no type always passes. A typed result is skipped if its type is
            // missing from the allowed set or its key is in the blocked list. Skipped results have
            // already been taken and are never restored.
            if (result.type != null && (!allowed.contains(result.type)
                    || blocked != null && blocked.contains(result.type.getKey()))) {
                ApptimizeLog.debug(TAG, "not sent: " + result);
                continue;
            }
            // A result that fails to serialize is also left out of sent, so it is not restored
            // either.
            try {
                array.put(result.toJson());
                sent.add(result);
            } catch (JSONException e) {
                ApptimizeLog.warning(TAG, "not written: " + result, e);
            }
        }
        // When nothing is left to post, no request is made.
        if (sent.isEmpty()) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("installationId", enrollmentManager.getInstallationId());
            body.put("userId", enrollmentManager.getEnrollmentData().get("userId"));
            body.put("results", array);
            int status = apiClient.postJson(url, body);
            // Any status from 200 to 299 counts as delivered; for example, 204 returns here and
            // the taken results stay removed.
            if (status >= 200 && status < 300) {
                ApptimizeLog.debug(TAG, sent.size() + " results sent");
                return;
            }
            ApptimizeLog.warning(TAG, "results upload answered " + status);
        } catch (IOException | JSONException | RuntimeException e) {
            ApptimizeLog.warning(TAG, "results upload failed", e);
        }
        // Reached after a non-2xx status or an exception. Only the results that were in the
        // request are put back for the next flush.
        enrollmentManager.restoreResults(sent);
    }

    @Override
    void register(EventPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /** Uploads once every sync interval from now on. */
    @Override
    void start() {
        // Set before scheduling, so the task's own check for rescheduling sees it.
        started = true;
        if (pipeline != null) {
            // Invokes the pipeline only if register was called before start.
            pipeline.invoke();
        }
        timer.schedule(interval());
    }

    @Override
    void stop() {
        // Does not cancel the pending timer run; that run still flushes once and then stops
        // rescheduling.
        started = false;
    }

    /** Drops the kept results. */
    @Override
    void clear() {
        // Taking the results and ignoring them empties the kept list.
        enrollmentManager.takeResults();
    }

    @Override
    void recordEvent(String name, String encryptedName, long timestamp, Object[] params) {
        enrollmentManager.recordEvent(name);
    }

    @Override
    void recordError(String reason, String stack, long timestamp, Object[] params) {
        // The stack travels as an attribute under the key stack. Whether the REQUIRED type passes
        // flush depends on the allowed set in the settings.
        enrollmentManager.recordEvent(reason, EventType.REQUIRED, Collections.<String, Object>singletonMap("stack", stack));
    }

    /** The number of results waiting for upload. */
    @Override
    int getState() {
        return enrollmentManager.getResults().size();
    }

    /** The rules' context: the user's, as the enrollment manager keeps it now. */
    @Override
    public ConfigCache getCache() {
        // Builds a new cache on every call from the enrollment manager's current config.
        return new ConfigCache(enrollmentManager.getCurrentConfig());
    }

    @Override
    public RemoteConfig getSettings() {
        return settings;
    }

    /** Downloads the metadata again. */
    @Override
    public void refresh() {
        SdkCore.getInstance().refresh();
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    /** Offline, nothing is sent; back online, what waits is sent now. */
    @Override
    public void setOffline(boolean offline) {
        this.offline = offline;
        // Going online while started schedules an immediate run, which also restarts the periodic
        // chain because the task reschedules itself.
        if (!offline && started) {
            timer.schedule(0);
        }
    }
}
