package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The side of a process that talks to the SDK's service: binds it and sends it messages.
 * Messages sent before the service is connected wait and go out once it is.
 */
class ServiceController {
    static final String TAG = ServiceController.class.getSimpleName();

    static final int MSG_REFRESH = 1;
    static final int MSG_INIT = 2;
    static final int MSG_PAUSE = 3;
    static final int MSG_RESUME = 4;
    static final int MSG_TEST_RUN = 5;
    static final int MSG_FLUSH_STORE = 6;

    final Object lock = new Object();
    /** Whether this process has told the service that it resumed. */
    boolean resumed;

    private final Context context;
    private final CountDownLatch connected = new CountDownLatch(1);
    private final List<Message> waiting = new ArrayList<>();
    private Messenger service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            List<Message> toSend;
            synchronized (lock) {
                service = new Messenger(binder);
                toSend = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (Message message : toSend) {
                deliver(message);
            }
            new LatchCountDownTask(ServiceController.this, connected).run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                service = null;
            }
        }
    };

    ServiceController(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the SDK's service, once.
     */
    boolean bind() {
        synchronized (lock) {
            if (bound) {
                return true;
            }
            bound = context.bindService(new Intent(context, ApptimizeService.class), connection, Context.BIND_AUTO_CREATE);
            return bound;
        }
    }

    /**
     * Tells the service that this process resumed, binding it first if needed.
     */
    void sendResume() {
        bind();
        send(MSG_RESUME, null);
    }

    /**
     * Sends a message to the service, or keeps it until the service is connected.
     */
    void send(int what, Bundle data) {
        Message message = Message.obtain(null, what);
        if (data != null) {
            message.setData(data);
        }
        synchronized (lock) {
            if (service == null) {
                waiting.add(message);
                return;
            }
        }
        deliver(message);
    }

    private void deliver(Message message) {
        Messenger target;
        synchronized (lock) {
            target = service;
        }
        if (target == null) {
            synchronized (lock) {
                waiting.add(message);
            }
            return;
        }
        try {
            target.send(message);
        } catch (RemoteException e) {
            ApptimizeLog.warning(TAG, String.valueOf(message.what), e);
        }
    }
}
