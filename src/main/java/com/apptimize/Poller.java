/*
 * Keeps at most one WebSocket session to the editor and tracks it through state and connected
 * under the object's lock. open creates a session only when none exists; the SessionListener's
 * events come back through opened, receive and ended, each ignoring a session that is no longer
 * the current one. When the current session ends while not PAUSED, state becomes POLL_PENDING and
 * the timer is told, and a later poll opens a new session. While unconnected, send queues messages
 * in the change repository, and opened sends them first.
 */
package com.apptimize;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The editor link's transport: a WebSocket client to the editor's address (from the settings).
 * start opens the link, stop closes it; a lost link is opened again after a pause (TimerCallback,
 * RetryScheduler, PollTask). Messages that arrive go to the callback; messages sent while the link
 * is down wait in the ClientChangeRepository until it is open.
 */
class Poller {
    static final String TAG = Poller.class.getSimpleName();

    private final String url;
    private final ClientChangeRepository changes;
    private final ResponseCallback callback;
    final RetryScheduler scheduler;
    private final PollerTimer timer;
    /**
     * PAUSED until start or pollNow; stop returns it to PAUSED, which keeps ended from scheduling
     * a retry.
     */
    PollerState state = PollerState.PAUSED;
    private SocketSession session;
    /**
     * True only from opened until the session ends or stop runs; while true, session is non-null,
     * which send relies on.
     */
    private boolean connected;

    Poller(String url, ClientChangeRepository changes, ResponseCallback callback, AgentContext context) {
        this.url = url;
        this.changes = changes;
        this.callback = callback;
        this.scheduler = new RetryScheduler(this, context);
        this.timer = new TimerCallback(this);
    }

    /** Opens the link unless it is open or opening; a pending retry happens now. */
    synchronized void start() {
        timer.onStateChanged();
    }

    /** Closes the link and opens it no more until start. */
    synchronized void stop() {
        state = PollerState.PAUSED;
        if (session != null) {
            // Dropping the session here means its later end event no longer matches, so it
            // schedules nothing.
            session.close();
            session = null;
        }
        connected = false;
    }

    /** Drops the current link; it is opened again after the retry pause. */
    synchronized void reset() {
        if (session != null) {
            // The session is kept, so its end event matches in ended, which then sets POLL_PENDING
            // and asks the timer for a retry unless the state is PAUSED.
            session.close();
        }
    }

    synchronized String getState() {
        return state.name();
    }

    synchronized boolean isConnected() {
        return connected;
    }

    /** Sends the message as one frame, or keeps it until the link is open. */
    synchronized void send(JSONObject message) {
        if (!connected) {
            changes.add(message);
            return;
        }
        session.sendMessage(message.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the link after a pause. */
    synchronized void resume() {
        open();
    }

    /** Opens the link now. */
    synchronized void pollNow() {
        state = PollerState.ACTIVE;
        open();
    }

    /** A retry is due (PollTask): opens the link if it still waits for one. */
    synchronized void poll() {
        // Any other state means the retry is no longer wanted, for example stop set PAUSED while
        // it waited, so nothing is opened.
        if (state == PollerState.POLL_PENDING) {
            pollNow();
        }
    }

    private void open() {
        // A session already open or opening is kept rather than replaced.
        if (session != null) {
            return;
        }
        URI uri = null;
        try {
            // URI.create throws on a malformed address; that is logged and uri stays null.
            uri = URI.create(url);
        } catch (RuntimeException e) {
            ApptimizeLog.errorLocal(TAG, "no valid editor address: " + url, e);
        }
        // An address with no host cannot be opened; state goes to PAUSED so no retry loop starts.
        if (uri == null || uri.getHost() == null) {
            ApptimizeLog.errorLocal(TAG, "no editor address to open the link to: " + url);
            state = PollerState.PAUSED;
            return;
        }
        SessionListener listener = new SessionListener();
        session = new SocketSession(uri, listener);
        // The listener learns its session before start, so the identity checks can tell its events
        // from those of an older session.
        listener.session = session;
        session.start();
    }

    private synchronized boolean opened(SocketSession opened) {
        if (opened != session) {
            return false;
        }
        // Setting connected and draining the queue under one lock keeps a send from another thread
        // from slipping ahead of the queued messages.
        connected = true;
        for (JSONObject message : changes.drain()) {
            opened.sendMessage(message.toString().getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    private void receive(SocketSession from, String text) {
        // Only the identity check is locked; parsing and the callback run without the Poller's
        // lock held.
        synchronized (this) {
            if (from != session) {
                return;
            }
        }
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            // Text that is not a JSON object is logged and dropped; the link stays open.
            ApptimizeLog.warningLocal(TAG, "editor message is no JSON object", e);
            return;
        }
        callback.onReceived(message);
    }

    private void ended(SocketSession ended, boolean wasOpen, Throwable error) {
        if (error != null) {
            ApptimizeLog.warningLocal(TAG, "editor link lost", error);
        }
        synchronized (this) {
            // An end from an older session changes nothing here, though it still reports onClosed
            // below if it had opened.
            if (ended == session) {
                session = null;
                connected = false;
                if (state != PollerState.PAUSED) {
                    state = PollerState.POLL_PENDING;
                    timer.onTimeout();
                }
            }
        }
        // onClosed is called only for a session whose onOpen got through, so each onClosed pairs
        // with one onOpened.
        if (wasOpen) {
            callback.onClosed();
        }
    }

    /** Takes the events of one session. */
    private final class SessionListener implements SocketSession.Listener {
        SocketSession session;
        /**
         * Volatile so the value set in onOpen is seen by onEnd even when it runs on another
         * thread.
         */
        private volatile boolean open;

        @Override
        public void onOpen() {
            // A stale session's open is ignored and the callback is not told.
            if (opened(session)) {
                open = true;
                callback.onOpened();
            }
        }

        @Override
        public void onTextMessage(String text) {
            receive(session, text);
        }

        @Override
        public void onBinaryMessage(byte[] data) {
            receive(session, new String(data, StandardCharsets.UTF_8));
        }

        @Override
        public void onClose(int code, String reason) {
            ApptimizeLog.debugLocal(TAG, "editor closed the link: " + code + " " + reason);
            // Closes this side in answer to the editor's close.
            session.close();
        }

        @Override
        public void onEnd(Throwable error) {
            ended(session, open, error);
        }
    }
}
