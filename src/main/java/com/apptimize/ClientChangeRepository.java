/*
 * add and drain forward directly to a ten-entry RingBuffer of outgoing JSON messages, with no
 * locking of their own.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the messages that the app sends to the editor while the link is down (the last ten);
 * the Poller sends them once the link is open.
 */
public class ClientChangeRepository {
    private final RingBuffer<JSONObject> pending = new RingBuffer<>(10);

    public ClientChangeRepository() {
    }

    void add(JSONObject message) {
        pending.add(message);
    }

    List<JSONObject> drain() {
        return pending.drain();
    }
}
