package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Task for creating {@link ApptimizeRuntime} and assigning the
 * instance to the variable referenced with {@link AtomicReference}.
 *
 */
final class ManagerInitTask extends AsyncTask {
    final Context appCtx;
    final Context ctx;
    final AtomicReference managerReference;

    ManagerInitTask(Context appCtx, Context ctx, AtomicReference managerRef) {
        this.appCtx = appCtx;
        this.ctx = ctx;
        this.managerReference = managerRef;
    }

    @Override
    public void run() {
        ApptimizeRuntime runtime = new ApptimizeRuntime((Application) appCtx, ctx.getClassLoader());
        managerReference.set(runtime);
    }
}
