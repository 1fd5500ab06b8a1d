/*
 * Keeps a map from URL to tag set, persisted through a SettingsStore and mirrored through a
 * StateReplicator. Each change copies the current map, swaps in an unmodifiable copy, records the
 * call with the new checksum on the replicator and schedules a delayed save. The constructor wires
 * the settings store, loader and replicator and then loads stored state; tag reads and writes
 * synchronize on the instance.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class TagStore implements StoredState {
    // Strings are stored masked and unmasked when the class is loaded.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode("")
    };
    static final String TAG = TagStore.class.getSimpleName();
    private final AgentContext config;
    private final SettingsStore store;
    final Clock clock;
    final ExecutorService executor;
    final UiThreadDispatcher taskRunner;
    ConfigProvider listener;
    /**
     * Replaced whole by replace rather than edited in place.
     */
    Map<String, Set<String>> tags = Collections.emptyMap();
    private StateReplicator replicator;
    private final ExperimentLoader loader;
    final TagClient client = new TagClient();

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 33;
                    break;
                case 1:
                    mask = 113;
                    break;
                case 2:
                    mask = 94;
                    break;
                case 3:
                    mask = 104;
                    break;
                default:
                    mask = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public ConfigObserver getStore() {
        return loader;
    }
    public synchronized void setListener(ConfigProvider listener) {
        this.listener = listener;
    }
    public TagStore(ConfigSource session, AgentContext config, Clock clock,
                    UiThreadDispatcher taskRunner, ExecutorService executor) {
        store = new SettingsStore(this, session, config);
        this.clock = clock;
        loader = new ExperimentLoader(this);
        this.config = config;
        this.executor = executor;
        this.taskRunner = taskRunner;
        store.register(SettingsStore.objectParser, new TagListSlot(this));
        try {
            // Binds a key to a declared method of this class that takes one Map.
            replicator = new ReplicatorBuilder(this)
                .bind(STRINGS[3], TagStore.class.getDeclaredMethod("", Map.class))
                .build(config.getWorker());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorForced(TAG, STRINGS[2], e);
            // A method that cannot be bound leaves the recorder without mirrored calls.
            replicator = new ReplicatorBuilder(this).build(config.getWorker());
        }
        // Loading runs last, once all fields and the replicator are set.
        load();
    }
    @Override
    public synchronized long getStateHash() {
        // The checksum covers the current map; being synchronized, it sees the map as of the last
        // finished change.
        return CryptoUtils.checksum(tags);
    }
    @Override
    public synchronized void load() {
        store.loadAll();
    }
    @Override
    public void schedule() {
        store.saveDelayed();
    }
    @Override
    public void reportHash() {
        // Hands the current checksum to the replicator.
        replicator.flush(getStateHash());
    }
    private synchronized void replace(Map<String, Set<String>> newTags) {
        // The copy is shallow: the sets are shared with callers, but swapping in a new map leaves
        // maps already returned by getTags unchanged.
        tags = Collections.unmodifiableMap(new HashMap<String, Set<String>>(newTags));
        // The recorded call carries the checksum of the new map, computed after the swap.
        replicator.call(STRINGS[0], getStateHash(), new Object[]{tags});
        schedule();
    }
    public synchronized void putTags(String url, Set<String> urlTags) {
        // Putting a URL that already exists overwrites its set; for example {a: S1} plus
        // putTags(b, S2) becomes {a: S1, b: S2}.
        Map<String, Set<String>> newTags = new HashMap<String, Set<String>>(tags);
        newTags.put(url, urlTags);
        replace(newTags);
    }
    synchronized void retainTags(Set<String> urls) {
        Map<String, Set<String>> newTags = new HashMap<String, Set<String>>(tags);
        // Drops every URL not in urls; an empty set clears the map.
        newTags.keySet().retainAll(urls);
        replace(newTags);
    }
    public synchronized Map<String, Set<String>> getTags() {
        return tags;
    }
    public TagReader openReader() {
        return new TagReader(this);
    }
    /**
     * Walks the experiment with a SearchVisitor feeding a TargetSetCollector; if the walk returns
     * true it throws SdkException, otherwise it returns the collected set. It reads no instance
     * state.
     */
    static Set<String> query(Experiment experiment, RuleContext context) throws SdkException {
        TargetSetCollector collector = new TargetSetCollector(context);
        if (experiment.accept(new SearchVisitor(collector))) {
            throw new SdkException(STRINGS[1]);
        }
        return collector.collected;
    }
}
