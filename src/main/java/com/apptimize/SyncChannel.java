/*
 * Keeps a two-way link between the SDK and a remote sync service through a Poller, and routes each
 * incoming message by its type string to the enrollment manager, the SDK core or a SyncListener.
 * Outgoing messages take two paths: most are wrapped in an envelope and sent at once, while status
 * and heartbeat messages wait in a ten-slot ring buffer until one incoming message type turns on
 * flushing and drains it. Three synchronized flags (closed, suspended, enabled) decide whether the
 * transport may start. Once shutdown sets closed, no shown path clears it.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All message keys, type names and log texts come from the STRINGS table by index, so changing a
 * wire key means changing the table entry, not the code that uses it.
 */
public class SyncChannel {
    static final String TAG = SyncChannel.class.getSimpleName();
    /** Flag read by other files; a plain static field at its default value. */
    static boolean debugEnabled;
    /**
     * Filled once in the static initializer and then only read, by fixed index, from every method
     * below.
     */
    private static final String[] STRINGS;

    static {
        // XOR-masked string table, decoded once at class load
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // The mask depends only on the character's position modulo 5. For example, positions
            // 2, 7 and 12 all use 73, and position 5 wraps back to 53.
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 110;
                        break;
                    default:
                        mask = 38;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interning makes each table entry the canonical instance for its text.
            STRINGS[index] = new String(chars).intern();
        }
    }

    final String sdkKey;
    final String appKey;
    final String deviceId;
    private final EnrollmentManager variableStore;
    private final SdkCore sdkCore;
    final Poller transport;
    /**
     * Holds status and heartbeat messages sent before flushing starts. Its capacity is fixed at
     * 10.
     */
    private final RingBuffer<JSONObject> pendingQueue = new RingBuffer<>(10);
    /**
     * Starts false and becomes true only when a particular incoming message type arrives. Access
     * goes through synchronized accessors because enqueue may run on a different thread from the
     * message handler.
     */
    private boolean flushing = false;
    /**
     * Not synchronized and may be null. handleMessage checks it before each listener call and
     * drops the message with a local warning when it is absent.
     */
    SyncListener listener;
    private boolean enabled = true;
    private boolean suspended;
    /**
     * Set only by shutdown and never reset, so after shutdown neither flush nor tryFlush can start
     * the transport again.
     */
    private boolean closed = false;
    AgentContext configuration;

    public SyncChannel(String sdkKey,
                       String appKey,
                       String deviceId,
                       String url,
                       ClientChangeRepository clientChangeRepo,
                       EnrollmentManager variableStore,
                       SdkCore sdkCore,
                       AgentContext configuration,
                       boolean suspended) {
        this.sdkKey = sdkKey;
        this.appKey = appKey;
        this.deviceId = deviceId;
        // The callback is bound to this channel, so the Poller's events come back into this object
        // while it is still being constructed.
        this.transport = new Poller(url,
                clientChangeRepo,
                new PollerCallback(this, null),
                configuration);
        this.variableStore = variableStore;
        this.sdkCore = sdkCore;
        this.configuration = configuration;
        this.suspended = suspended;

        // Registered at construction, so every change in the variable store reaches this channel
        // for as long as the store keeps the listener.
        variableStore.addListener(new SyncEnrollmentListener(this, null));
    }

    /**
     * Starts the transport only when not closed, not suspended and enabled is false. The checks
     * are the same as in tryFlush, but this one is public.
     */
    public synchronized void flush() {
        if (closed) {
            return;
        }
        if (suspended) {
            return;
        }
        if (enabled) {
            return;
        }

        transport.start();
    }

    synchronized void setFlushing(boolean flushing) {
        this.flushing = flushing;
    }

    private synchronized boolean isFlushing() {
        return flushing;
    }

    public void attach(InAppConfig inAppConfig) {
        inAppConfig.addListener(new InAppConfigListener(this, null));
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the flag and then acts on it: true stops the transport, false tries to start it
     * through the same gates as flush.
     */
    synchronized void setActive(boolean active) {
        enabled = active;
        if (active) {
            halt();
        } else {
            tryFlush();
        }
    }

    public synchronized void setSuspended(boolean suspended) {
        // Returns early when the value is unchanged, so a repeated call neither stops nor restarts
        // the transport.
        if (this.suspended == suspended) {
            return;
        }

        this.suspended = suspended;
        if (suspended) {
            halt();
        } else {
            tryFlush();
        }
    }

    public synchronized void shutdown() {
        closed = true;
        halt();
    }

    /**
     * Not synchronized itself, but each caller (setActive, setSuspended, shutdown) is synchronized
     * and holds the lock here.
     */
    private void halt() {
        transport.stop();
    }

    private synchronized void tryFlush() {
        if (closed) {
            return;
        }
        if (suspended) {
            return;
        }
        if (enabled) {
            return;
        }

        transport.start();
    }

    /**
     * Compares the type string against table entries in a fixed order and takes the first match.
     * An unmatched type logs a forced warning and resets the transport. A matched type whose
     * handler needs the listener is dropped when no listener is set.
     */
    public void handleMessage(JSONObject msg, AgentContext context) {
        String type = msg.optString(STRINGS[56]);

        if (type == null) {
            ApptimizeLog.error(TAG, STRINGS[45]);
            transport.reset();
            return;
        }

        if (type.equals(STRINGS[55])) {
            variableStore.refreshVariables();
            if (listener == null) {
                return;
            }
            listener.onChangesApplied();
        } else if (type.equals(STRINGS[61])) {
            logMessage(msg);
        } else if (type.equals(STRINGS[60])) {
            unsupported(msg);
        } else if (type.equals(STRINGS[33])) {
            refresh();
        } else if (type.equals(STRINGS[54])) {
            // acknowledged, nothing to do
        } else if (type.equals(STRINGS[41])) {
            sdkCore.reset();
        } else if (type.equals(STRINGS[35])) {
            if (listener == null) {
                ApptimizeLog.warningLocal(TAG, STRINGS[49]);
                return;
            }
            listener.onUpdateMessage(msg);
        } else if (type.equals(STRINGS[46])) {
            if (listener == null) {
                ApptimizeLog.warningLocal(TAG, STRINGS[38]);
                return;
            }
            listener.onActionMessage(msg);
        } else if (type.equals(STRINGS[47])) {
            if (listener == null) {
                ApptimizeLog.warningLocal(TAG, STRINGS[36]);
                return;
            }
            listener.onDialogMessage(msg);
        } else if (type.equals(STRINGS[52])) {
            if (listener == null) {
                ApptimizeLog.warningLocal(TAG, STRINGS[63]);
                return;
            }
            listener.onAppChangesMessage(msg);
        } else if (type.equals(STRINGS[44])) {
            if (listener == null) {
                ApptimizeLog.warningLocal(TAG, STRINGS[48]);
                return;
            }
            listener.onTestChangesMessage(msg);
            // For this type the listener is told twice, first with the message and then that
            // changes were applied.
            listener.onChangesApplied();
        } else if (type.equals(STRINGS[59])) {
            // Flushing is turned on before draining, so from now on enqueue sends directly instead
            // of buffering.
            setFlushing(true);
            RemoteLog.activate();
            drainQueue();
        } else if (type.equals(STRINGS[57])) {
            if (listener == null) {
                ApptimizeLog.warningLocal(TAG, STRINGS[42]);
                return;
            }
            listener.onRemoveChangesMessage(msg);
        } else if (type.equals(STRINGS[43])) {
            try {
                // getJSONObject throws JSONException when the key is missing or is not an object.
                // The catch below turns that into a local warning, and the app state is left
                // unchanged.
                JSONObject stateJson = msg.getJSONObject(STRINGS[31]);
                final Experiment appState =
                        Experiment.fromJson(stateJson, context);
                variableStore.setAppState(appState);
                // Sends the new state's filters together with a snapshot of the store's current
                // data, tagged as coming from sync.
                sendBatch(
                        appState.collectFilters(),
                        new RuleContext(variableStore.getEnrollmentData(),
                                variableStore.getParticipationData(),
                                variableStore.getVariantData(),
                                variableStore.getCustomProperties(),
                                variableStore.getMetadata(),
                                variableStore.getResultData(),
                                CacheEntrySource.SYNC,
                                -1));
            } catch (JSONException e) {
                ApptimizeLog.warningLocal(TAG,
                        STRINGS[50], e);
            }
        } else if (type.equals(STRINGS[53])) {
            sendVariableNames();
        } else if (type.equals(STRINGS[40])) {
            int errorCode = msg.optInt(STRINGS[58]);
            // Only code 8 shuts the channel down for good. The transport state is added to the
            // error text unless it equals one table entry, in which case an empty string is added
            // instead. Any other code warns and resets the transport.
            switch (errorCode) {
                case 8:
                    shutdown();
                    final String currentTransport =
                            transport.getState();
                    final String transportMessage =
                            STRINGS[37].equals(currentTransport) ? "" : STRINGS[34] + transport.getState();
                    ApptimizeLog.errorForcedLocal(TAG,
                            STRINGS[51]
                                    + transportMessage
                                    + STRINGS[32]);
                    break;
                default:
                    ApptimizeLog.warningForcedLocal(TAG, STRINGS[39] + msg);
                    transport.reset();
                    return;
            }
        } else {
            ApptimizeLog.warningForcedLocal(TAG, STRINGS[62] + msg);
            transport.reset();
        }
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * Wraps the payload under a fixed key in an envelope with a fixed type before sending. A
     * JSONException is logged and the message is dropped.
     */
    public void sendMessage(JSONObject msg) {
        JSONObject m = new JSONObject();
        try {
            m.put(STRINGS[16], STRINGS[19]);
            m.put(STRINGS[18], msg);
            transport.send(m);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[17], e);
        }
    }

    /**
     * Buffers the message until flushing begins, so messages sent early reach the server once
     * drainQueue runs.
     */
    public void enqueue(JSONObject msg) {
        if (isFlushing()) {
            sendMessage(msg);
        } else {
            pendingQueue.add(msg);
        }
    }

    private void drainQueue() {
        // Sends through sendMessage, so each buffered message gets the same envelope as a direct
        // one.
        for (JSONObject msg : pendingQueue.drain()) {
            sendMessage(msg);
        }
    }

    public void logMessage(JSONObject msg) {
        try {
            String text = msg.getString(STRINGS[10]);
            ApptimizeLog.infoForcedLocal(TAG, STRINGS[11] + text);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[9], e);
        }
    }

    private void unsupported(JSONObject msg) {
        // Always throws. The exception is not caught here, so it passes out of handleMessage to
        // whoever delivered the message.
        throw new UnsupportedOperationException(STRINGS[30]);
    }

    private void refresh() {
        variableStore.refreshVariables();
    }

    public void sendEvent(String eventName, EventType eventType, Map<String, Object> eventMetadata) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[27], STRINGS[26]);
            msg.put(STRINGS[24], eventName);
            msg.put(STRINGS[29], eventType.getKey());
            // Builds the metadata object from the map's entries.
            msg.put(STRINGS[28], new JSONObject(eventMetadata));
            sendMessage(msg);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[25]);
        }
    }

    public void sendStatus(String message) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[3], STRINGS[1]);
            msg.put(STRINGS[0], message);
            // Goes through enqueue, so a status sent before flushing starts is held in the ring
            // buffer.
            enqueue(msg);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[2]);
        }
    }

    public void sendHeartbeat(long timestamp) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[6], STRINGS[8]);
            msg.put(STRINGS[4], timestamp);
            enqueue(msg);
            // The event log entry is written even when the heartbeat is only buffered and not yet
            // sent.
            EventLogger.logMessage(STRINGS[7]);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[5]);
        }
    }

    public void sendBatch(List<FilterItem> filters, RuleContext cache) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[22], STRINGS[20]);
            JSONArray items = new JSONArray();
            // Filters whose action id is null are skipped. For example, three filters with one
            // null id give an array of two items.
            for (FilterItem filter : filters) {
                Long filteredActionId = filter.getActionId();
                if (filteredActionId != null) {
                    items.put(new FilterItemJson(this, filteredActionId, filter, cache));
                }
            }
            msg.put(STRINGS[23], items);
            sendMessage(msg);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[21]);
        }
    }

    public void sendVariableNames() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[68], STRINGS[65]);
            JSONArray names = new JSONArray();
            // Sends only the names (map keys), not the values. Unlike the batch above, this
            // message goes straight to the transport without the sendMessage envelope.
            Map<String, ?> variables = variableStore.getVariables(PrefixedStore.newFilter());
            for (String var : variables.keySet()) {
                names.put(var);
            }
            msg.put(STRINGS[66], names);
            transport.send(msg);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[67]);
        }
    }

    public void sendVariables() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[12], STRINGS[13]);
            JSONArray variables = new JSONArray();
            Map<?, ?> registry = ApptimizeVar.getDeclared();
            for (Object vars : registry.values()) {
                // Each registry value is cast to a list of variables. A value of any other type
                // throws ClassCastException, which the JSONException handler does not catch.
                for (ApptimizeVar var : (List<ApptimizeVar>) vars) {
                    String variableType = VariableAccessors.getType(var);
                    Object defaultValue = VariableAccessors.getDefaultValue(var);
                    variables.put(new VariableJson(this, var, variableType, defaultValue));
                }
            }
            msg.put(STRINGS[15], variables);
            // Sent directly without the envelope, like sendVariableNames.
            transport.send(msg);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[14]);
        }
    }

}
