/*
 * Keeps SDK state between runs as one JSON object of string keys and values in a file. Storage
 * loads the file lazily on first access into an insertion-ordered map and guards it with a
 * reentrant lock. openReader and openWriter take the lock, and the returned object releases it on
 * close or commit, so every reader and writer must be closed. Writers stage changes and apply them
 * on commit, which writes the whole map to a temporary file and renames it over the target; a
 * failed save marks the storage dirty so that flush can retry.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place in the app's storage where the SDK keeps its state between runs: one file of
 * key/value texts in the app's files directory.
 */
public class ConfigSource {
    static final String TAG = ConfigSource.class.getSimpleName();

    private final Storage storage;

    public ConfigSource(Context context, String name) {
        // The name is resolved inside the app's files directory; no file is touched until the
        // first read.
        this(new File(context.getFilesDir(), name));
    }

    public ConfigSource(File file) {
        this.storage = new Storage(file);
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Everything that is stored, key to value.
     */
    public Map<String, String> load() {
        // Returns a copy of the map, so later commits do not show in it.
        return storage.readAll();
    }

    /**
     * The stored key/value texts; readers and writers take turns on them.
     */
    public static final class Storage {
        private final File file;
        private final ReentrantLock lock = new ReentrantLock();
        /**
         * Null until first loaded; after that, the single in-memory copy that commits change and
         * save writes out.
         */
        private Map<String, String> values;
        /**
         * True after a failed save, and cleared by a successful one.
         */
        private boolean dirty;

        Storage(File file) {
            this.file = file;
        }

        public SettingsReader openReader() {
            // The lock is held until the reader is closed or committed; because it is reentrant,
            // the same thread can open again, but each open needs its own close.
            lock.lock();
            return new Reader();
        }

        public StorageWriter openWriter() {
            lock.lock();
            return new Writer();
        }

        /**
         * Writes to disk what a commit could not write.
         */
        public void flush() {
            lock.lock();
            try {
                // Nothing is written when the last save succeeded or nothing has been committed
                // since.
                if (dirty) {
                    save();
                }
            } finally {
                lock.unlock();
            }
        }

        Map<String, String> readAll() {
            lock.lock();
            try {
                return Collections.unmodifiableMap(new HashMap<>(values()));
            } finally {
                lock.unlock();
            }
        }

        private Map<String, String> values() {
            // Loads at most once. An unreadable or malformed file is logged and leaves only the
            // keys read before the failure, which may be none, and the file is not retried.
            if (values == null) {
                values = new LinkedHashMap<>();
                if (file.isFile()) {
                    try {
                        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            values.put(key, json.getString(key));
                        }
                    } catch (IOException | JSONException e) {
                        ApptimizeLog.warning(TAG, file.getName(), e);
                    }
                }
            }
            return values;
        }

        private void save() {
            JSONObject json = new JSONObject();
            try {
                // The whole document is rebuilt from memory each time, so a save rewrites every
                // key, not only the changed ones.
                for (Map.Entry<String, String> entry : values().entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                // Writing to a .tmp sibling first and then renaming means that an interrupted
                // write leaves the old file as it was.
                File temporary = new File(file.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(temporary)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // renameTo returns false instead of throwing, so a failure is turned into an
                // IOException to reach the dirty path.
                if (!temporary.renameTo(file)) {
                    throw new IOException(file.getPath());
                }
                dirty = false;
            } catch (IOException | JSONException e) {
                // The in-memory map keeps the committed changes, and flush tries the save again
                // later.
                dirty = true;
                ApptimizeLog.warning(TAG, file.getName(), e);
            }
        }

        private final class Reader implements SettingsReader {
            private boolean open = true;

            @Override
            public String read(String key) {
                // Reads from memory, loading the file on first use.
                return values().get(key);
            }

            @Override
            public void commit() {
                // A reader has nothing to save, so commit only releases the lock.
                close();
            }

            @Override
            public void close() {
                // The open flag makes close repeatable while releasing the lock exactly once.
                if (open) {
                    open = false;
                    lock.unlock();
                }
            }
        }

        private final class Writer implements StorageWriter {
            /**
             * Ordered staging map where a null value marks a delete; a later call for the same key
             * replaces an earlier one, so a write followed by a delete of k ends with k removed.
             */
            private final Map<String, String> changes = new LinkedHashMap<>();
            private boolean open = true;

            @Override
            public void write(String key, String value) {
                // A null value stages a delete, since commit treats null as removal.
                changes.put(key, value);
            }

            @Override
            public void delete(String key) {
                changes.put(key, null);
            }

            @Override
            public void commit() {
                // Changes are applied in order to the loaded map, and then the whole map is saved;
                // the lock stays held, so close must still be called.
                Map<String, String> current = values();
                for (Map.Entry<String, String> change : changes.entrySet()) {
                    if (change.getValue() == null) {
                        current.remove(change.getKey());
                    } else {
                        current.put(change.getKey(), change.getValue());
                    }
                }
                changes.clear();
                save();
            }

            @Override
            public void close() {
                if (open) {
                    open = false;
                    // Uncommitted changes are discarded; committed ones are already in memory and
                    // stay there.
                    changes.clear();
                    lock.unlock();
                }
            }
        }
    }
}
