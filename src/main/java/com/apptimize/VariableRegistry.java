package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for {@link VariableCache} and {@link SettingsStore}.
 *
 */
public class VariableRegistry implements VariableManager {
    // XOR-encoded string table
    private static final String[] STRINGS = decodeStrings(new String[]{"", "", "", "", ""});

    static final String TAG = VariableRegistry.class.getSimpleName();

    private SettingsStore dispatcher;

    VariableCache cache = new VariableCache();

    private EventRecorder eventRecorder;

    private AgentContext session;

    public VariableRegistry(ConfigSource configSource, AgentContext appContext) {
this.dispatcher = new SettingsStore(this, configSource, appContext);
        this.session = appContext;

        dispatcher.register(SettingsStore.objectKey, new RefreshListener(this));
        dispatcher.register(SettingsStore.objectKey, new SyncListener(this));

        try {
            eventRecorder = new MethodBinder(this)
                              .bind(STRINGS[1], VariableRegistry.class.getDeclaredMethod("", VariableScope.class, Map.class))
                              .bind(STRINGS[3], VariableRegistry.class.getDeclaredMethod("", VariableScope.class))
                              .build(appContext.getEventQueue());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.error(TAG, STRINGS[2], e);
        }

        refresh();
    }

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
    public synchronized void refresh(){
        dispatcher.loadAll();
    }

    @Override
    public void stop(){
        session.getEventQueue().drain();

        dispatcher.saveDelayed();
    }

    @Override
    public synchronized void flush(){
        session.getEventQueue().drain();

        eventRecorder.flush(currentTime());
    }

    @Override
    public long currentTime() {
        return TimeUtil.fromValues(cache.unmodifiableValues());
    }

    protected synchronized boolean track (VariableScope namespace, Map<String, Object> parameters) {
        Map<String, Object> values = new HashMap<>(parameters);
        boolean updated = cache.putAll(namespace, values);

        if (updated) {
            eventRecorder.record(STRINGS[0], currentTime(), new Object[]{namespace, values});
        }

        return updated;
    }

    protected synchronized void reset (VariableScope namespace) {
        cache.removeByNamespace(namespace);

        eventRecorder.record(STRINGS[4], currentTime(), new Object[]{namespace});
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
