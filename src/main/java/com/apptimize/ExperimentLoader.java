/*
 * Before or after a definition is processed, finds the tags an Experiment needs, schedules a fetch
 * for each tag the store does not yet hold, and otherwise runs the caller's handler at once. Both
 * observer callbacks go through loadInternal and differ only in the load mode given to the
 * completion handlers. The needed set comes from TagStore.query, using rule state looked up in the
 * store listener's cache by the definition's type value.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the tags an Experiment needs by submitting fetch tasks to the tag
 * store's executor, and runs the handler right away when none are missing.
 */
class ExperimentLoader implements ConfigObserver {

    /**
     * Passed as the message argument when the tag query fails.
     */
    private static final String logTag = decode("");
    final TagStore tagStore;

    ExperimentLoader(final TagStore tagStore) {
        this.tagStore = tagStore;
    }

    @Override
    public void runPreprocessor(ActionDefinition actionDefinition, final AsyncTask handler) {
        loadInternal(actionDefinition, handler, LoadMode.ASYNC);
    }

    /**
     * For an Experiment the type value is its priority, so the rule state is looked up by
     * priority.
     */
    private RuleContext lookupState(final ActionDefinition action) {
        int typeId = action.getType();
        return tagStore.listener.getCache().lookup(typeId);
    }

    private void submitTask(final String key, final AsyncTask handler) {
        // Submitting only queues the work; the handler is not run here but travels inside the
        // FetchTask.
        tagStore.executor.submit(new FetchTask(this, key, handler));
    }

    private void loadInternal(final ActionDefinition actionDefinition, final AsyncTask handler, final LoadMode mode) {
        boolean active = RuntimeFlags.active;

        if (actionDefinition instanceof Experiment) {
            final Set<String> tags;
            try {
                // query declares no checked exception; this keeps the catch below legal
                if (false) {
                    throw (SdkException) null;
                }
                tags = TagStore.query((Experiment) actionDefinition, lookupState(actionDefinition));
            } catch (SdkException e) {
                // A failed query is logged and the handler still runs, so processing continues
                // without loading any tags.
                ApptimizeLog.warningForced(TagStore.TAG, logTag, e);

                handler.run();
                return;
            }

            // The store receives the full needed set before the missing ones are worked out.
            tagStore.retainTags(tags);

            // Copies before removeAll so the queried set itself is not modified; needing a, b and
            // c with only b stored leaves a and c missing.
            final Set<String> missing = new HashSet<>(tags);
            missing.removeAll(tagStore.tags.keySet());
            if (!missing.isEmpty()) {
                // One counter starts at the number of missing tags and is shared by every
                // completion handler, each of which also holds the original handler and mode; with
                // a and c missing, it starts at 2.
                final AtomicInteger count = new AtomicInteger(missing.size());
                for (final String key : missing) {
                    submitTask(key, new CompletionHandler(this, count, handler, mode));
                    if (active) {
                        break;
                    }
                }
            } else {
                // With nothing to fetch, the handler runs synchronously on the calling thread.
                handler.run();
            }
        } else {
            // Other definition types need no tags.
            handler.run();
        }
    }

    @Override
    public void runPostprocessor(ActionDefinition actionDefinition, final AsyncTask handler) {
        loadInternal(actionDefinition, handler, LoadMode.SYNC);
    }

    /**
     * Decodes an encoded string by XOR-ing each char with a position-dependent mask.
     */
    private static String decode(String encoded) {
        // The masks repeat every five positions, so index 5 uses 62 just like index 0.
        char[] chars = encoded.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            int mask;
            switch (idx % 5) {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 22;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ mask);
        }
        return new String(chars).intern();
    }
}
