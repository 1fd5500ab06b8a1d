/*
 * Keeps the current ConfigState in memory, persists it through a SettingsStore and mirrors changes
 * through a StateReplicator. The constructor registers two slot providers with the store, builds
 * the replicator and only then calls load. setCurrent replaces the value and passes its JSON map
 * and hash to the replicator, and the private map method rebuilds a value from such a map.
 * getCurrent, setCurrent and that method all synchronize on this object, the same lock the slots
 * hold while calling take.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;

public class ConfigStateStore implements StoredState
{
    static final String TAG;
    private final SettingsStore store;
    private StateReplicator replicator;
    private AgentContext settings;
    private boolean useDebug;
    /**
     * Written under this object's lock by setCurrent and the map method; it stays null until one
     * of them, or a slot, sets it.
     */
    ConfigState currentValue;
    static final String[] strings;
    
    static {
        // Strings are stored XOR-masked with a five-value key.
        final String[] array = { "", "", "", "", "", "", "", "", "", "" };
        for (int n = 0; n < array.length; n++) {
            final char[] chars = array[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 68;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 13;
                        break;
                    case 3:
                        key = 72;
                        break;
                    default:
                        key = 104;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            array[n] = new String(chars).intern();
        }
        strings = array;
        // TAG is the simple class name; this class and ConfigStateSlot both log under it.
        TAG = ConfigStateStore.class.getSimpleName();
    }
    
    public ConfigStateStore(final ConfigSource session, final AgentContext settings, final boolean useDebug) {
        this.store = new SettingsStore(this, session, settings);
        this.settings = settings;
        this.useDebug = useDebug;
        // Both slots are registered before load runs at the end of the constructor, so each can
        // receive its stored value.
        this.store.register(SettingsStore.objectParser, new PrimaryConfigVariable(this, settings));
        this.store.register(SettingsStore.objectParser, new SecondaryConfigVariable(this, settings));
        try {
            // The replicator's name differs with useDebug; both forms end with this class's name.
            final String string = useDebug
                    ? ConfigStateStore.strings[8] + getClass().getName()
                    : ConfigStateStore.strings[9] + getClass().getName();
            this.replicator = new ReplicatorBuilder(this).bind(ConfigStateStore.strings[7], ConfigStateStore.class.getDeclaredMethod("", Map.class)).named(string).build(settings.getOptions());
        }
        catch (NoSuchMethodException ex) {
            ApptimizeLog.errorForced(ConfigStateStore.TAG, ConfigStateStore.strings[6], ex);
            // A method that cannot be bound leaves the recorder without mirrored calls.
            this.replicator = new ReplicatorBuilder(this).build(settings.getOptions());
        }
        // load runs last, so the store, settings and replicator are all assigned before any slot
        // can call take.
        this.load();
    }
    
    @Override
    public long getStateHash() {
        long checksum;
        try {
            // With no current value, a fixed constant is returned instead of a checksum, so an
            // empty store still has a stable hash.
            if (this.currentValue == null) {
                checksum = 334071097L;
            }
            else {
                checksum = CryptoUtils.checksum(JsonUtils.toMap(this.currentValue.toJson()));
            }
            return checksum;
        }
        catch (JSONException ex) {
            ApptimizeLog.error(ConfigStateStore.TAG, ConfigStateStore.strings[2], ex);
            this.settings.getEventReporter().report(EventKey.CONFIG_ERROR, ex);
            // When serialization fails, 0 is returned after the error is logged and reported.
            return 0L;
        }
    }
    
    @Override
    public void load() {
        this.store.loadAll();
    }
    
    @Override
    public void schedule() {
        this.store.saveDelayed();
    }
    
    @Override
    public void reportHash() {
        this.replicator.flush(this.getStateHash());
    }
    
    void flushSoon() {
        // Nothing is scheduled when storage is disabled in the options; otherwise a save is
        // scheduled with a delay of 50.
        if (this.settings.getOptions().isStorageEnabled()) {
            this.store.scheduleSave(50L);
        }
    }
    
    /**
     * Saves the current value now, on the caller's thread.
     */
    void saveNow() {
        this.store.saveAll();
    }

    void clearKey() {
        this.store.remove(ConfigStateStore.strings[3]);
    }
    
    protected synchronized ConfigState getCurrent() {
        return this.currentValue;
    }
    
    // Looked up reflectively by name in the constructor.
    private synchronized void a(final Map<Object, Object> map) {
        try {
            // Rebuilds the state from a map of the shape setCurrent sends. If parsing fails, the
            // previous value is kept and the error is reported.
            this.currentValue = ConfigState.fromJson(JsonUtils.toJsonObject(map), this.settings);
        }
        catch (SdkException ex) {
            ApptimizeLog.warningForced(ConfigStateStore.TAG, ConfigStateStore.strings[4], ex);
            this.settings.getEventReporter().report(EventKey.CONFIG_ERROR, ex);
        }
        catch (JSONException ex) {
            ApptimizeLog.warningForced(ConfigStateStore.TAG, ConfigStateStore.strings[5], ex);
            this.settings.getEventReporter().report(EventKey.CONFIG_ERROR, ex);
        }
    }
    
    protected synchronized void setCurrent(final ConfigState currentValue) {
        this.currentValue = currentValue;
        try {
            // toJson is called on the new value directly, so callers must not pass null.
            final Map map = JsonUtils.toMap(this.currentValue.toJson());
            // The hash is taken after the assignment above, so the replicator receives the new
            // value's hash together with its map.
            this.replicator.call(ConfigStateStore.strings[0], this.getStateHash(), new Object[] { map });
        }
        catch (JSONException ex) {
            ApptimizeLog.warningForced(ConfigStateStore.TAG, ConfigStateStore.strings[1], ex);
            // On failure the new value stays set, but no call is passed to the replicator.
            this.settings.getEventReporter().report(EventKey.CONFIG_ERROR, ex);
        }
    }
}
