/*
 * Persists registered values to key-value storage and restores them. Each registration pairs a
 * coder, which turns stored text into a value, with a holder that owns the key and the live value.
 * loadAll reads every key in one reader session, then decodes each value and pushes it into its
 * holder. saveAll snapshots the holders while locked on the shared StoredState, then writes or
 * deletes each key in one writer session. scheduleSave defers saving through a DelayedTask built
 * around a SaveCallback, and stop makes loadAll and saveAll return at once.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore
{
    private final String tag;
    /**
     * These are shared coders for JSON objects, JSON arrays and longs, assigned once in the static
     * initializer.
     */
    public static ValueProvider<JSONObject> objectParser;
    public static ValueProvider<JSONArray> arrayParser;
    public static ValueProvider<Long> longParser;
    private final ConfigSource provider;
    private final DelayedTask sink;
    private AgentContext config;
    private List<ValueSlot<?>> entries;
    /**
     * Set by stop and never cleared, so a stopped store never loads or saves again, though remove
     * ignores this flag.
     */
    private boolean stopped;
    private final StoredState listener;
    /**
     * Log prefixes: index 0 is used for save failures, index 1 for JSON parse failures on load,
     * and index 2 for number parse failures on load.
     */
    private static final String[] strings;
    
    static {
        // Strings are stored XOR-masked with a five-value key.
        final String[] array = { "", "", "" };
        for (int n = 0; n < array.length; n++) {
            final char[] chars = array[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 123;
                        break;
                    case 1:
                        key = 37;
                        break;
                    case 2:
                        key = 41;
                        break;
                    case 3:
                        key = 71;
                        break;
                    default:
                        key = 43;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            array[n] = new String(chars).intern();
        }
        strings = array;
        SettingsStore.objectParser = new JSONObjectValueCoder();
        SettingsStore.arrayParser = new JsonArrayParser();
        SettingsStore.longParser = new LongValueParser();
    }
    
    public SettingsStore(final StoredState listener, final ConfigSource provider, final AgentContext config) {
        this.tag = SettingsStore.class.getSimpleName();
        this.entries = new ArrayList<ValueSlot<?>>();
        this.stopped = false;
        this.listener = listener;
        this.provider = provider;
        this.config = config;
        // One task is created per store, and every scheduleSave call arms this same task.
        this.sink = config.getScheduler().createTask(new SaveCallback(this));
    }
    
    public <T> void register(final ValueProvider<T> provider, final VariableProvider<T> loader) {
        final ValueSlot valueSlot = new ValueSlot<>(null);
        ValueSlot.setCoder(valueSlot, provider);
        ValueSlot.setHolder(valueSlot, loader);
        this.entries.add(valueSlot);
    }
    
    public void loadAll() {
        final boolean b = RuntimeFlags.debugEnabled;
        try {
            if (this.stopped) {
                return;
            }
        }
        catch (NumberFormatException ex) {
            throw ex;
        }
        // All text is gathered first and decoded only after the reader closes, so parse failures
        // never interrupt the storage session.
        final Map<String, String> hashMap = new HashMap<>();
        // This lets the calling thread touch the disk under StrictMode, and the finally block
        // restores the previous policy even if reading throws.
        final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            final SettingsReader settings = this.provider.getStorage().openReader();
            try {
                for (final ValueSlot<?> valueSlot : this.entries) {
                    final String value = settings.read(ValueSlot.getHolder(valueSlot).getKey());
                    // If two slots share a key, both store the same text here and both later
                    // receive it.
                    hashMap.put(ValueSlot.getHolder(valueSlot).getKey(), value);
                    if (b) {
                        break;
                    }
                }
                settings.commit();
            }
            finally {
                settings.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
        for (final ValueSlot<?> valueSlot2 : this.entries) {
            this.applyValue(hashMap.get(ValueSlot.getHolder(valueSlot2).getKey()), valueSlot2);
            if (b) {
                break;
            }
        }
    }
    
    /**
     * Decodes text with the slot's coder and stores the result in the holder, while null text
     * stores null without calling the coder. On a JSON or number parse failure setValue is
     * skipped, so the holder keeps its previous value and only a warning naming the key is logged.
     */
    private <T> void applyValue(final String text, final ValueSlot<T> valueSlot) {
        try {
            T value = null;
            if (text != null) {
                value = ValueSlot.getCoder(valueSlot).get(text);
            }
            ValueSlot.getHolder(valueSlot).setValue(value);
        }
        catch (JSONException ex) {
            ApptimizeLog.warning(this.tag, SettingsStore.strings[1] + ValueSlot.getHolder(valueSlot).getKey(), ex);
        }
        catch (NumberFormatException ex2) {
            ApptimizeLog.warning(this.tag, SettingsStore.strings[2] + ValueSlot.getHolder(valueSlot).getKey(), ex2);
        }
    }
    
    /**
     * Writes nothing when the store is stopped or storage is disabled in the context options.
     */
    final void saveAll() {
        final boolean b = RuntimeFlags.debugEnabled;
        if (this.stopped) {
            return;
        }
        if (!this.config.getOptions().isStorageEnabled()) {
            return;
        }
        final Map<String, String> hashMap = new HashMap<>();
        // The StoredState lock is held only while holder values are read, and the disk writes
        // happen after it is released.
        synchronized (this.listener) {
            for (final ValueSlot<?> valueSlot : this.entries) {
                // A holder asking to be cleared maps to null, which deletes its key below, the
                // same as a null value.
                if (ValueSlot.getHolder(valueSlot).shouldClear()) {
                    hashMap.put(ValueSlot.getHolder(valueSlot).getKey(), null);
                }
                else {
                    try {
                        final Object value = ValueSlot.getHolder(valueSlot).getValue();
                        if (value == null) {
                            hashMap.put(ValueSlot.getHolder(valueSlot).getKey(), null);
                        }
                        else {
                            hashMap.put(ValueSlot.getHolder(valueSlot).getKey(), value.toString());
                        }
                    }
                    catch (JSONException ex) {
                        ApptimizeLog.warning(this.tag, SettingsStore.strings[0] + ValueSlot.getHolder(valueSlot).getKey(), ex);
                        this.config.getEventReporter().report(EventKey.SERIALIZE_ERROR, new SaveErrorEvent(this, valueSlot, ex));
                    }
                }
                if (b) {
                    break;
                }
            }
        }
        final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            final StorageWriter writer = this.provider.getStorage().openWriter();
            try {
                // A null value removes the stored entry.
                for (final Map.Entry<String, String> entry : hashMap.entrySet()) {
                    if (entry.getValue() != null) {
                        writer.write(entry.getKey(), entry.getValue());
                    }
                    else {
                        writer.delete(entry.getKey());
                    }
                    if (b) {
                        break;
                    }
                }
                writer.commit();
                // Reached only after a successful commit; if a write or the commit throws,
                // reportHash is skipped but the writer still closes.
                this.listener.reportHash();
            }
            finally {
                writer.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
    }
    
    /**
     * Deletes one key immediately, bypassing the scheduled save. It checks the storage option but
     * not the stopped flag.
     */
    public void remove(final String key) {
        if (this.config.getOptions().isStorageEnabled()) {
            final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
            try {
                final StorageWriter writer = this.provider.getStorage().openWriter();
                try {
                    writer.delete(key);
                    writer.commit();
                }
                finally {
                    writer.close();
                }
            }
            finally {
                StrictMode.setThreadPolicy(allowThreadDiskWrites);
            }
        }
    }
    
    /**
     * When storage is disabled nothing is queued; otherwise the shared task is set to fire after
     * delayMillis.
     */
    public void scheduleSave(final long delayMillis) {
        try {
            if (this.config.getOptions().isStorageEnabled()) {
                this.sink.runAfter(delayMillis);
            }
        }
        catch (NumberFormatException ex) {
            throw ex;
        }
    }
    
    public void saveDelayed() {
        this.scheduleSave(2000L);
    }
    
    public void stop() {
        this.stopped = true;
    }
}
