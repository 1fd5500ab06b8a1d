/*
 * Tracks whether the app is in the foreground by keeping started activities in a weak set and
 * moving a state between STARTED, STOPPING and STOPPED. When the last activity stops, the state
 * becomes STOPPING and the background timer is scheduled. completeStop finalizes STOPPED and
 * notifies listeners, unless a new start has already turned STOPPING back into STARTED. The state
 * and the set are guarded by the instance lock, while listener callbacks run outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements ForegroundMonitor {
    private DelayTimer backgroundTimer;
    private List<StateCachingListener> listeners = new CopyOnWriteArrayList<>();
    private AppState state;
    private final DiskStateCache stateCache;
    /**
     * The set is weak-keyed, so entries for activities no longer referenced elsewhere can be
     * collected. Whether it is empty decides every foreground or background transition.
     */
    private Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private static final String TAG = ForegroundTracker.class.getSimpleName();

    private static final String[] STRINGS = {decode(""), decode("")};



    public ForegroundTracker(final ListenerRegistry notifier,
                             final AgentContext context,
                             final DiskStateCache stateCache) {
        int flowCounter = FlowControl.counter;
        backgroundTimer = context.getTimerFactory().newTimer(new BackgroundTimerTask(this));
        // Starts as STOPPED, so the first activity start counts as a transition and notifies
        // listeners.
        this.state = AppState.STOPPED;
        this.stateCache = stateCache;

        if (notifier != null) {
            // With a null notifier, no activity state observer is registered.
            notifier.setConfigListener(new ActivityStateObserver(this, null));
        }
        if (AsyncTask.counterEnabled) {
            flowCounter++;
            FlowControl.counter = flowCounter;
        }
    }

    @Override
    public void addListener(AppLifecycleListener listener) {
        // Each listener is wrapped with the disk state cache. The copy-on-write list lets the
        // notify loops iterate without holding the lock.
        listeners.add(new StateCachingListener(stateCache, listener));
    }

    @Override
    public synchronized boolean isInForeground() {
        return state != AppState.STOPPED;
    }

    /**
     * Moves a pending stop to stopped and notifies the listeners.
     */
    final void completeStop() {
        int flowCounter = FlowControl.counter;
        boolean shouldNotify = false;

        synchronized (this) {
            // Only STOPPING is finalized. If an activity started in the meantime, the state is
            // STARTED and nothing happens. Notifying also needs FlowControl.counter to have been
            // zero on entry.
            if (state == AppState.STOPPING) {
                shouldNotify = true;
                state = AppState.STOPPED;
                if (flowCounter != 0) {
                    shouldNotify = false;
                }
            }
        }

        // Listeners are called after the synchronized block, so their callbacks don't run while
        // this instance's lock is held.
        if (shouldNotify) {
            for (AppLifecycleListener l : listeners) {
                l.onAppStopped();
            }
        }
    }

    private synchronized void onBackgrounded() {
        // A second background transition while already stopping or stopped only logs a warning and
        // does not reschedule the timer.
        if (state != AppState.STOPPING &&
                state != AppState.STOPPED) {
            state = AppState.STOPPING;
            backgroundTimer.schedule(600L);
        } else {
            ApptimizeLog.warningForced(TAG, STRINGS[1]);
        }
    }

    // called when the first activity of the app has been started
    private void onFirstActivityStarted(Activity activity) {
        int flowCounter = FlowControl.counter;
        boolean shouldNotify = false;

        synchronized (this) {
            // With a zero counter, STARTED only warns, STOPPING silently returns to STARTED, and
            // only STOPPED notifies. A nonzero counter makes every case fall through to the
            // notifying branch.
            switch (state) {
                case STARTED:
                    ApptimizeLog.warningForced(TAG, STRINGS[0]);
                    if (flowCounter == 0) {
                        break;
                    }
                    // falls through
                case STOPPING:
                    // The timer is not cancelled here; completeStop later finds STARTED and leaves
                    // it alone.
                    state = AppState.STARTED;
                    if (flowCounter == 0) {
                        break;
                    }
                    // falls through
                case STOPPED:
                    shouldNotify = true;
                    state = AppState.STARTED;
                    break;
                default:
                    break;
            }
        }

        if (shouldNotify) {
            for (AppLifecycleListener l : listeners) {
                l.onAppStarted(activity);
                // With a nonzero counter, only the first listener is notified.
                if (flowCounter != 0) {
                    break;
                }
            }
        }
    }

    final void onActivityStarted(final Activity activity) {
        boolean becameForeground = false;
        synchronized (this) {
            // Emptiness is checked before adding, so only the start that takes the set from zero
            // activities to one triggers onFirstActivityStarted. A repeated start for a present
            // activity finds the set non-empty.
            becameForeground = resumedActivities.isEmpty();
            resumedActivities.add(activity);
        }

        if (becameForeground) {
            onFirstActivityStarted(activity);
        }
    }

    final void onActivityStopped(final Activity activity) {
        boolean becameBackground = false;
        synchronized (this) {
            // A stop for an activity that was never recorded, or was already collected, is
            // ignored, so unmatched stops can't push the app to the background.
            if (!resumedActivities.contains(activity)) {
                return;
            }
            resumedActivities.remove(activity);
            // Backgrounds only when this removal empties the set; for example, two started
            // activities need two stops.
            becameBackground = resumedActivities.isEmpty();
        }
        if (becameBackground) {
            onBackgrounded();
        }
    }

    // Decodes a masked string literal.
    private static String decode(String encoded) {
        // XORs each char with a key chosen by index modulo 5; for example, index 4 uses 99. The
        // result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
