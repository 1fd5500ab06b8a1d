/*
 * Reads one-shot records from a state_records folder under the app's files directory. Both loaders
 * share load, which takes the date from the file's modification time, optionally reads the whole
 * file as UTF-8 text, and then deletes the file, so each record can be loaded only once. getFile
 * creates the folder for a caller that writes; the loaders never create it and return null when
 * the file is absent.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The folder of records that one run of the SDK leaves for the next. Loading a record takes it
 * out of the folder.
 */
final class CacheStorage {
    private static final String DIRECTORY = "state_records";

    static File getDirectory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    static File getFile(Context context, String name) {
        File directory = getDirectory(context);
        // The mkdirs result is ignored; it is false when the folder already exists, which is the
        // normal case after the first call.
        directory.mkdirs();
        return new File(directory, name);
    }

    /**
     * Reads the named record with its text and removes it; null if there is none.
     */
    static CacheRecord loadEntry(Context context, AgentContext services, String name) {
        return load(context, services, name, true);
    }

    /**
     * Reads when the named record was written and removes it; null if there is none.
     */
    static CacheRecord loadSecondaryEntry(Context context, AgentContext services, String name) {
        return load(context, services, name, false);
    }

    private static CacheRecord load(Context context, AgentContext services, String name, boolean withMessage) {
        // Disk access is allowed on this thread for the whole load; the finally block restores the
        // earlier policy even on the early null return.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            File file = new File(getDirectory(context), name);
            if (!file.isFile()) {
                return null;
            }
            Date date = new Date(file.lastModified());
            String message = null;
            if (withMessage) {
                try {
                    message = new String(CryptoUtils.readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // A failed read is reported, and the record is still deleted and returned with
                    // a null message.
                    services.getErrorReporter().report(EventKey.ERROR, e);
                }
            }
            // Deletion happens on every path that found a file, so a second load of the same name
            // returns null.
            file.delete();
            return new CacheRecord(date, message);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
