/*
 * Handlers for messages from other processes, each given an android Message. Refresh and test runs
 * go to the SDK, init registers the sender's reply Messenger, and pause and resume keep a count of
 * resumed activities. The store is reached through Apptimize.getCore.
 */
package com.apptimize;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts on the messages that the app's other processes send to the SDK's service: a refresh of
 * the metadata, a process that registers to hear from the SDK, the pause and resume of their
 * activities, a test that ran there, and the flush of the experiments' waiting actions.
 */
class ReceiverManager {
    static final String TAG = ReceiverManager.class.getSimpleName();
    /** Key of the test's name in a test-run message's data. */
    static final String TEST_NAME = "test_name";

    /**
     * Copy-on-write, so the list can be read while handlers add to it.
     */
    private final List<Messenger> clients = new CopyOnWriteArrayList<>();
    private int resumedActivities;

    void handleRefresh(Message msg) {
        Dispatcher.post(new RefreshTask());
    }

    void handleInit(Message msg) {
        // A null replyTo is ignored, and a Messenger already listed is not added twice.
        if (msg.replyTo != null && !clients.contains(msg.replyTo)) {
            clients.add(msg.replyTo);
        }
    }

    synchronized void handlePause(Message msg) {
        // The count never goes below zero: a pause with none resumed leaves it at 0, and resume,
        // pause, pause ends at 0.
        if (resumedActivities > 0) {
            resumedActivities--;
        }
    }

    synchronized void handleResume(Message msg) {
        resumedActivities++;
    }

    void handleTestRun(Message msg) {
        Bundle data = msg.getData();
        String testName = data == null ? null : data.getString(TEST_NAME);
        ExperimentStore store = getStore();
        // Without a test name or a store, nothing runs.
        if (testName != null && store != null) {
            store.find(testName).resolve().run();
        }
    }

    void flushStore() {
        ExperimentStore store = getStore();
        if (store != null) {
            store.flush();
        }
    }

    private static ExperimentStore getStore() {
        ApptimizeController core = Apptimize.getCore();
        // Null when the core is not set up, which every caller checks.
        return core == null ? null : core.getExperimentStore();
    }
}
