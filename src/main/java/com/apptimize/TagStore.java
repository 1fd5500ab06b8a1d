package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class TagStore implements VariableManager {
    // Strings are stored masked and unmasked when the class is loaded.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode("")
    };
    static final String TAG = TagStore.class.getSimpleName();
    private final AppContext config;
    private final Dispatcher refresher;
    final Clock clock;
    final ExecutorService executor;
    final UiThreadDispatcher taskRunner;
    ErrorHandler listener;
    Map<String, Set<String>> tags = Collections.emptyMap();
    private EventRecorder reporter;
    private final ExperimentLoader loader;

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
    public synchronized void setListener(ErrorHandler listener) {
        this.listener = listener;
    }
    public TagStore(Session session, AppContext config, Clock clock,
                    UiThreadDispatcher taskRunner, ExecutorService executor) {
        refresher = new Dispatcher(this, session, config);
        this.clock = clock;
        loader = new ExperimentLoader(this, null);
        this.config = config;
        this.executor = executor;
        this.taskRunner = taskRunner;
        refresher.register(Dispatcher.TAGS_EVENT, new TagStoreCallback(this));
        try {
            reporter = new MethodRegistrar(this)
                .addMethod(STRINGS[3], TagStore.class.getDeclaredMethod("", Map.class))
                .build(config.getSession());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorForced(TAG, STRINGS[2], e);
        }
        clear();
    }
    @Override
    public synchronized long size() {
        return TimeUtil.checksum(tags);
    }
    @Override
    public synchronized void clear() {
        refresher.loadAll();
    }
    @Override
    public void flush() {
        refresher.saveDelayed();
    }
    @Override
    public void persist() {
        reporter.sync(size());
    }
    private synchronized void replace(Map<String, Set<String>> tags_) {
        tags = Collections.unmodifiableMap(new HashMap<String, Set<String>>(tags_));
        reporter.call(STRINGS[0], size(), new Object[]{tags});
    }
    public synchronized void putTags(String name, Set<String> tags_) {
        Map<String, Set<String>> tags_2 = new HashMap<String, Set<String>>(tags);
        tags_2.put(name, tags_);
        replace(tags_2);
    }
    private synchronized void retainTags(Set<String> names) {
        Map<String, Set<String>> tags_ = new HashMap<String, Set<String>>(tags);
        tags_.keySet().retainAll(names);
        replace(tags_);
    }
    public synchronized Map<String, Set<String>> getTags() {
        return tags;
    }
    public TagReader openReader() {
        return new TagReader(this);
    }
    static Set<String> query(VisitableGroup group, ParamMap paramMap) {
        TargetSetCollector collector = new TargetSetCollector(paramMap);
        if (group.accept(new IdVisitor(collector))) {
            throw new SdkException(STRINGS[1]);
        }
        return collector.collected;
    }
}
