/*
 * Built once per setup, it gathers the shared services that other parts reach through its getters.
 * The worker, timer, event recorder and error reporter are made along with the object, and the
 * error reporter is wired to that same recorder. The network monitor, session and environment are
 * built from the application context in the constructor.
 */
package com.apptimize;

import android.content.Context;

/**
 * The services that the SDK's parts share: the app's options, the worker thread, timers,
 * the diagnostic event tracker and error reporter, the network state, the run's session and
 * the app's environment.
 */
public class AgentContext {
    /** Flag read by other files; a plain static field at its default value. */
    static int flags;

    private final ApptimizeOptions options;
    private final AgentService agentService;
    private final AgentWorker worker = new AgentWorker();
    private final TaskScheduler timerFactory = new TaskScheduler();
    private final EventRecorder eventTracker = new EventRecorder();
    private final ErrorReporter errorReporter = new ErrorReporter(eventTracker);
    private final NetworkMonitor network;
    private final AgentSession session;
    private final AppEnvironment environment;

    public AgentContext(Context context, ApptimizeOptions options, AgentService agentService) {
        // The application context lives as long as the process, so long-lived services built from
        // it hold no activity.
        Context appContext = context.getApplicationContext();
        this.options = options;
        this.agentService = agentService;
        this.network = new NetworkMonitor(appContext);
        // The AgentSession constructor raises the stored run counter, so every AgentContext built
        // counts as a new run.
        this.session = new AgentSession(appContext);
        this.environment = AppEnvironment.from(appContext);
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public AgentService getAgentService() {
        return agentService;
    }

    AgentWorker getWorker() {
        return worker;
    }

    /** Makes the delayed tasks that run on the services' timer. */
    AgentWorker getScheduler() {
        // This is the same instance that getWorker returns, so both getters lead to one worker.
        return worker;
    }

    TaskScheduler getTimerFactory() {
        return timerFactory;
    }

    EventRecorder getEventTracker() {
        return eventTracker;
    }

    /**
     * getEventReporter and getErrorReporter return the same ErrorReporter.
     */
    ErrorReporter getEventReporter() {
        return errorReporter;
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    NetworkMonitor getNetwork() {
        return network;
    }

    AgentSession getSession() {
        return session;
    }

    AppEnvironment getEnvironment() {
        return environment;
    }
}
