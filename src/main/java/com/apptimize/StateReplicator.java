/*
 * Keeps a process-wide registry of replicators for each channel name, held through weak
 * references. When the owner calls call(), the new hash is recorded and the same named method is
 * replayed on every other live member of the channel. Replay uses MethodCaller's lookup and
 * invoke, and runs on the member's executor when it has one. A member whose recorded hash already
 * equals the incoming one skips the replay.
 */
package com.apptimize;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Records an owner's state changes as named calls and replays them on the other instances of
 * the same channel, so that every instance ends with the same state. Each call carries the hash
 * of the state it leads to; an instance whose state already has that hash is left alone.
 */
final class StateReplicator extends MethodCaller {
    static final String TAG = StateReplicator.class.getSimpleName();

    /** The instances of each channel; an instance no longer in use drops out. */
    private static final Map<String, List<WeakReference<StateReplicator>>> channels = new HashMap<>();

    private final String channel;
    /**
     * lastHash counts only once hashKnown is set, so a fresh instance replays the first call it
     * gets, even one whose hash is zero.
     */
    private long lastHash;
    private boolean hashKnown;

    StateReplicator(Object owner, String channel, Map<String, Method> methods, Object worker) {
        super(TAG, owner, methods, worker);
        this.channel = channel;
        // Registration takes the channels lock, the same lock others() takes, so a scan never sees
        // a member list while it is being changed.
        synchronized (channels) {
            List<WeakReference<StateReplicator>> members = channels.get(channel);
            if (members == null) {
                members = new ArrayList<>();
                channels.put(channel, members);
            }
            members.add(new WeakReference<>(this));
        }
    }

    /**
     * Records that the owner ran the named change and now has the given state hash; the other
     * instances of the channel run the same change.
     */
    void call(String name, long hash, Object... args) {
        // The hash is recorded under this instance's lock, and the fan-out happens after that lock
        // is released. Replaying into other members therefore never holds two replicator locks at
        // once.
        synchronized (this) {
            lastHash = hash;
            hashKnown = true;
        }
        for (StateReplicator other : others()) {
            other.replay(name, hash, args);
        }
    }

    /**
     * Records the owner's current state hash, such as after it was saved or reloaded.
     */
    synchronized void flush(long hash) {
        lastHash = hash;
        hashKnown = true;
    }

    private List<StateReplicator> others() {
        synchronized (channels) {
            List<WeakReference<StateReplicator>> members = channels.get(channel);
            List<StateReplicator> result = new ArrayList<>();
            if (members != null) {
                // Cleared references are pruned during the scan, so a channel's list shrinks only
                // when some member sends on it.
                for (Iterator<WeakReference<StateReplicator>> i = members.iterator(); i.hasNext(); ) {
                    StateReplicator member = i.next().get();
                    if (member == null) {
                        i.remove();
                    } else if (member != this) {
                        result.add(member);
                    }
                }
            }
            return result;
        }
    }

    private void replay(final String name, final long hash, final Object[] args) {
        // When method() gives null, the call is dropped before the hash is touched, so this
        // member's recorded state stays as it was.
        final Method method = method(name);
        if (method == null) {
            return;
        }
        synchronized (this) {
            // Example: if this member last recorded 42 and 42 arrives, nothing runs. If 43
            // arrives, 43 is recorded before the method is invoked, so a second replay of 43 that
            // arrives meanwhile is skipped.
            if (hashKnown && lastHash == hash) {
                return;
            }
            lastHash = hash;
            hashKnown = true;
        }
        Runnable invocation = new Runnable() {
            @Override
            public void run() {
                invoke(method, name, args);
            }
        };
        // With no executor, the method runs on the sender's thread, inside the sender's loop over
        // the channel.
        if (executor != null) {
            executor.execute(invocation);
        } else {
            invocation.run();
        }
    }
}
