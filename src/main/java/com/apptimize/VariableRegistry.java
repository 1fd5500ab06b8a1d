/*
 * Keeps variable values per VariableScope in a PrefixedStore, persists them through a
 * SettingsStore and mirrors each change through a StateReplicator. The constructor creates the
 * store, registers two variable slots, binds two of its own methods to the replicator, and only
 * then loads saved state. track and reset change the cache, pass the call and the new state hash
 * to the replicator and schedule a delayed save. The read methods return results of the cache, and
 * most methods synchronize on the registry.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for {@link VariableCache} and {@link SettingsStore}.
 *
 */
public class VariableRegistry implements StoredState {
    // XOR-encoded string table
    private static final String[] STRINGS = decodeStrings(new String[]{"", "", "", "", ""});

    static final String TAG = VariableRegistry.class.getSimpleName();

    private SettingsStore store;

    /**
     * Cache keyed by scope; every value getter and the state hash read from it.
     */
    PrefixedStore cache = new PrefixedStore();

    /**
     * Assigned on both constructor paths, with or without bound methods, before load runs.
     */
    private StateReplicator replicator;

    private AgentContext session;

    public VariableRegistry(ConfigSource configSource, AgentContext appContext) {
this.store = new SettingsStore(this, configSource, appContext);
        this.session = appContext;

        // Both slots are registered under the same objectParser and each receives this registry.
        store.register(SettingsStore.objectParser, new PrimaryVariableSlot(this));
        store.register(SettingsStore.objectParser, new SecondaryVariableSlot(this));

        try {
            replicator = new ReplicatorBuilder(this)
                              .bind(STRINGS[1], VariableRegistry.class.getDeclaredMethod("", VariableScope.class, Map.class))
                              .bind(STRINGS[3], VariableRegistry.class.getDeclaredMethod("", VariableScope.class))
                              .build(appContext.getWorker());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.error(TAG, STRINGS[2], e);
            // A method that cannot be bound leaves the recorder without mirrored calls.
            replicator = new ReplicatorBuilder(this).build(appContext.getWorker());
        }

        // Loading runs last, after the store, its slots and the replicator all exist.
        load();
    }

    /**
     * XORs each character with the key entry at its index modulo 5 and interns the result; this
     * runs in static initialization, so the table is ready before any constructor uses it.
     */
    private static String[] decodeStrings(String[] encoded) {
        int[] key = {116, 24, 51, 96, 72};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    @Override
    public synchronized void load(){
        store.loadAll();
    }

    @Override
    public void schedule(){
        session.getWorker().checkThread();

        // Persistence is scheduled as a delayed save rather than written at once.
        store.saveDelayed();
    }

    @Override
    public synchronized void reportHash(){
        session.getWorker().checkThread();

        // Flushes the replicator with the checksum of all cached values at this moment.
        replicator.flush(getStateHash());
    }

    @Override
    public long getStateHash() {
        // Checksum over the values of every scope, so track and reset compute it after changing
        // the cache to send the new state.
        return CryptoUtils.mapChecksum(cache.unmodifiableValues());
    }

    protected synchronized boolean track (VariableScope namespace, Map<String, Object> parameters) {
        // The copy keeps later edits by the caller out of both the cache and the replicated
        // arguments.
        Map<String, Object> values = new HashMap<>(parameters);
        boolean updated = cache.putAll(namespace, values);

        // A call that changes nothing is neither replicated nor saved.
        if (updated) {
            replicator.call(STRINGS[0], getStateHash(), new Object[]{namespace, values});
            store.saveDelayed();
        }

        return updated;
    }

    protected synchronized void reset (VariableScope namespace) {
        // Unlike track, reset replicates and saves even when the scope held no values.
        cache.removeByNamespace(namespace);

        replicator.call(STRINGS[4], getStateHash(), new Object[]{namespace});
        store.saveDelayed();
    }

    protected synchronized Map<String,Object> getInstalledValues() {
        return cache.getNamespaceValues(VariableScope.INSTALLED);
    }

    protected synchronized Map<String,Object> getLatestValues() {
        return cache.getNamespaceValues(VariableScope.LATEST);
    }

    protected synchronized Map<String,Object> getAllValues() {
        return cache.unmodifiableValues();
    }

    protected synchronized Map<String,Object> getValuesFor(VariableFilter filter) {
        return cache.filter(filter);
    }

    protected synchronized Map<String,Object> getValues(VariableScope namespace) {
        return cache.getNamespaceValues(namespace);
    }

    protected synchronized Object getValue(VariableScope source, String key) {
        return cache.getValue(source, key);
    }
}
