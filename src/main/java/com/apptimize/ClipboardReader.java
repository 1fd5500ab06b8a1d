/*
 * Thread whose run delegates to ClipboardReadTask, passing itself so the task can reach ctx and
 * clipRef. The result is handed back through the AtomicReference so that another thread can read
 * it.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread that reads the primary clip (reading needs a looper thread), leaving it in {@link #clipRef}.
 */
class ClipboardReader extends Thread {
    final Context ctx;
    final AtomicReference<ClipData> clipRef;

    ClipboardReader(Context ctx, AtomicReference<ClipData> clipRef) {
        this.ctx = ctx;
        this.clipRef = clipRef;
    }

    @Override
    public void run() {
        new ClipboardReadTask(this).run();
    }
}
