/*
 * Checks how the SDK follows the app's activities, using Robolectric activity controllers. start
 * finds, by reflection on the Application's registered lifecycle callbacks, the
 * ActivityLifecycleDispatcher the setup installed. From its listeners it takes the foreground
 * tracker and the view tracker's UI dispatcher, then adds a listener that counts app starts and
 * stops. Tests move activities through their lifecycle and check the counters, the tracker's
 * foreground flag, the background timer's pending run, the foreground marker file, and which
 * activity a queued task ran on. Queued tasks run only when the main looper is idled.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.EditorStandIn;

/** The SDK follows the app's activities, its foreground state, and runs UI tasks on the right activity. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleJobTest {
    private ApptimizeRuntime runtime;
    private ForegroundTracker tracker;
    private UiThreadDispatcher scheduler;
    /**
     * Each entry has the form name@index, where index is the activity's position in the list the
     * test passed to queue.
     */
    private final List<String> ran = new ArrayList<>();
    /**
     * Both counters are incremented by the listener that start adds to the tracker.
     */
    private final AtomicInteger started = new AtomicInteger();
    private final AtomicInteger stopped = new AtomicInteger();
    /** What the app's metadata-state listener heard of foregroundings (willRefreshMetadata). */
    private final List<Boolean> foregrounded = new CopyOnWriteArrayList<>();

    /** Starts the SDK and finds the parts the setup joined to the app's lifecycle callbacks. */
    private ApptimizeController start(ApptimizeOptions options) {
        ApptimizeController core = TestSdk.start(options);
        // mActivityLifecycleCallbacks is a private field of Application, so this lookup depends on
        // that field name.
        List<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        for (Object callback : callbacks) {
            if (callback instanceof ActivityLifecycleDispatcher) {
                runtime = ((ActivityLifecycleDispatcher) callback).runtime;
            }
        }
        for (ActivityListener listener : runtime.listeners) {
            if (listener instanceof ActivityStateObserver) {
                tracker = ((ActivityStateObserver) listener).tracker;
            } else if (listener instanceof ActivityLifecycleAdapter) {
                scheduler = ((ActivityLifecycleAdapter) listener).viewTracker.scheduler;
            }
        }
        // the setup registers the foreground tracker and the view tracker as lifecycle listeners
        assertNotNull(tracker);
        assertNotNull(scheduler);
        // Counts the app starts and stops the tracker reports.
        tracker.addListener(new AppLifecycleListener() {
            @Override
            public void onAppStarted(Activity activity) {
                started.incrementAndGet();
            }

            @Override
            public void onAppStopped() {
                stopped.incrementAndGet();
            }
        });
        return core;
    }

    /** Queues, from the SDK's thread, a task that records the activity it runs on. */
    private void queue(final String name, final List<Activity> activities) {
        // runAndWait returns only after the task has been handed to the dispatcher.
        Dispatcher.runAndWait(new Runnable() {
            @Override
            public void run() {
                scheduler.processEvent(new QueuedActivityTask() {
                    @Override
                    public void onActivity(Activity activity) {
                        // indexOf gives -1 for an activity that is not in the list, so a task run
                        // on an unexpected activity still shows up in the recorded entry.
                        ran.add(name + "@" + activities.indexOf(activity));
                    }
                });
            }
        });
    }

    /** What the app's listener heard of foregroundings, once the listeners' queue has run. */
    private List<Boolean> foregroundings() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queues a marker behind the pending listener callbacks; the test relies on them having
        // run by the time the marker does.
        ExecutorHolder.CALLBACK.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return foregrounded;
    }

    /** The background timer's pending run, once the app's last activity has stopped. */
    private ScheduledFuture<?> backgroundRun() {
        // Reads the tracker's private backgroundTimer. Its pending run is read right after the
        // last stop, before it fires.
        DelayTimer timer = ReflectionHelpers.getField(tracker, "backgroundTimer");
        return timer.pending;
    }

    @Test
    public void followsTheAppToTheForegroundAndBackAfterTheDelay() throws Exception {
        try (EditorStandIn editor = new EditorStandIn()) {
            ApptimizeController core = start(new ApptimizeOptions().setEditorUrl("ws://127.0.0.1:" + editor.port() + "/"));
            // The call guard's cacheFile exists while the app is in the foreground.
            File foregroundFile = ReflectionHelpers.getField(Apptimize.callGuard, "cacheFile");
            assertFalse(tracker.isInForeground());

            ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).create().start().resume();
            List<Activity> activities = Arrays.asList(a.get());
            assertTrue(tracker.isInForeground());
            assertEquals(1, started.get());
            assertTrue(foregroundFile.exists());
            // in the foreground the editor link opens
            assertFalse(editor.awaitFrames(1, 10000).isEmpty());

            queue("task", activities);
            // The queued task runs on the resumed activity, index 0, once the main looper is
            // idled.
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList("task@0"), ran);

            a.pause().stop();
            // The stop only schedules the background run; until it fires, the app counts as still
            // in the foreground.
            ScheduledFuture<?> run = backgroundRun();
            assertTrue(tracker.isInForeground());
            assertEquals(0, stopped.get());
            // Waiting on the future lets the delayed background transition run.
            run.get(10, TimeUnit.SECONDS);
            assertFalse(tracker.isInForeground());
            assertEquals(1, stopped.get());
            // In the background the marker file is deleted and the editor link is paused and
            // closed.
            assertFalse(foregroundFile.exists());
            assertEquals(PollerState.PAUSED.name(), core.getRuntimeState().transport.getState());
            assertFalse(core.getRuntimeState().isConnected());
        }
    }

    @Test
    public void eachActivityCallbackReachesTheListenersOnce() {
        start(new ApptimizeOptions());
        final List<String> calls = new ArrayList<>();
        // The listener records every callback, and the assertion below expects each one exactly
        // once, in lifecycle order.
        runtime.setConfigListener(new ActivityListener() {
            public void onActivityCreated(Activity activity) {
                calls.add("created");
            }

            public void onActivityStarted(Activity activity) {
                calls.add("started");
            }

            public void onActivityResumed(Activity activity) {
                calls.add("resumed");
            }

            public void onActivityPaused(Activity activity) {
                calls.add("paused");
            }

            public void onActivityStopped(Activity activity) {
                calls.add("stopped");
            }

            public void onActivitySaveInstanceState(Activity activity) {
                calls.add("saved");
            }

            public void onActivityDestroyed(Activity activity) {
                calls.add("destroyed");
            }
        });
        Robolectric.buildActivity(Activity.class).create().start().resume().pause().stop()
                .saveInstanceState(new Bundle()).destroy();
        assertEquals(Arrays.asList("created", "started", "resumed", "paused", "stopped", "saved", "destroyed"), calls);
    }

    @Test
    public void aStopIsReportedOnlyAfterTheDelayAndNotWhenTheAppComesBackInTime() throws Exception {
        start(new ApptimizeOptions());
        Apptimize.getCore().addMetadataStateListener(new Apptimize.MetadataStateChangedListener() {
            @Override
            public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
            }

            @Override
            public void onApptimizeForegrounded(boolean willRefreshMetadata) {
                foregrounded.add(willRefreshMetadata);
            }
        });
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).create().start().resume();
        // moving from one activity to the next is no stop
        a.pause();
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).create().start().resume();
        a.stop();
        // B was resumed before A stopped, so the app stays in the foreground and no second start
        // is counted.
        assertTrue(tracker.isInForeground());
        assertEquals(1, started.get());
        // the app's listener hears the foregrounding once; no metadata download starts with it
        assertEquals(Arrays.asList(false), foregroundings());

        b.pause().stop();
        ScheduledFuture<?> run = backgroundRun();
        // The remaining delay must lie between 300 and 600 ms.
        long delay = run.getDelay(TimeUnit.MILLISECONDS);
        assertTrue("delay " + delay, delay > 300 && delay <= 600);
        assertEquals(0, stopped.get());
        run.get(10, TimeUnit.SECONDS);
        assertEquals(1, stopped.get());
        assertFalse(tracker.isInForeground());

        // back within the delay: started again, and the timer's run reports no stop
        b.restart().resume();
        assertEquals(2, started.get());
        assertEquals(Arrays.asList(false, false), foregroundings());
        b.pause().stop();
        run = backgroundRun();
        // The restart comes before the timer fires, so there is no new start, and the timer's run
        // reports no stop.
        b.restart();
        assertEquals(2, started.get());
        run.get(10, TimeUnit.SECONDS);
        assertEquals(1, stopped.get());
        assertTrue(tracker.isInForeground());
    }

    @Test
    public void aQueuedTaskRunsOnItsActivityWhenItResumesAndNotOnAnother() {
        start(new ApptimizeOptions());
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).create().start().resume();
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class);
        List<Activity> activities = Arrays.asList(a.get(), b.get());

        // queued for A; B is resumed before the UI thread gets to it
        queue("forA", activities);
        a.pause();
        b.create().start().resume();
        a.stop();
        ShadowLooper.idleMainLooper();
        // The task ran on neither activity: it does not run on B, and A is not resumed.
        assertEquals(new ArrayList<String>(), ran);

        // queued while no activity is resumed: it waits, and the stopped B does not run it
        b.pause().stop();
        // With no activity resumed, this task waits as well.
        queue("waiting", activities);
        ShadowLooper.idleMainLooper();
        assertEquals(new ArrayList<String>(), ran);

        // When A resumes, both waiting tasks run on it in the order they were queued.
        a.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("forA@0", "waiting@0"), ran);
    }
}
