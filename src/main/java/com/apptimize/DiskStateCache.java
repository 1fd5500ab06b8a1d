/*
 * Keeps state across runs of the app so it can switch itself off, based on a cache file and stored
 * entries. The constructor resolves the process name, loads two cached entries and reads a file
 * that writeCacheFile wrote and deleteCacheFile did not remove. When that file, or the entries,
 * match set conditions, it adds the current label to a stored set and deletes the file. Two stored
 * label sets decide whether the instance starts inactive or disabled, and updateFromJson can later
 * disable it. While disabled, log writes the caller's messages itself, and reportAndReset sends
 * the collected state to the event tracker.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiskStateCache {
    /**
     * Table of strings decoded once in the static initializer; every message, key, prefix and
     * charset below is looked up in it by index.
     */
    private static final String[] STRINGS;
    private static final String TAG;
    /**
     * Application context, kept so loadSet and saveSet can reach the PreferenceStore without
     * holding the caller's context.
     */
    private final Context appContext;
    private final boolean verbose;
    /**
     * True when the current label appears in the stored set loaded by the constructor; isActive
     * then returns false whatever disabled holds.
     */
    private final boolean inFirstList;
    /**
     * Set from the second stored set and again by updateFromJson; log gives it precedence when
     * choosing its message prefix.
     */
    private boolean inSecondList = false;
    /**
     * Read and written under this object's lock by the synchronized accessors and by
     * updateFromJson.
     */
    private boolean disabled = false;
    /**
     * Stays null when the constructor returns early because neither verbose nor record is set, or
     * the API level is below KITKAT.
     */
    private final File cacheFile;
    /**
     * First token read from the cache file, or one of the fixed table strings set by the
     * constructor's other two checks; null when none applied.
     */
    private String fileContent = null;
    /**
     * Empty when record is false or no running process matched our pid, and the name builders then
     * fall back to their process-less variants.
     */
    private String processName = "";
    CacheRecord currentEntry = null;
    CacheRecord fallbackEntry = null;

    public DiskStateCache(Context context, AgentContext args, boolean record, boolean verbose) {
        this.appContext = context.getApplicationContext();
        this.verbose = verbose;
        // With neither flag set, nothing is loaded and the instance is disabled from the start.
        if (!verbose && !record) {
            cacheFile = null;
            inFirstList = false;
            fileContent = null;
            inSecondList = false;
            disabled = true;
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            cacheFile = null;
            inFirstList = false;
            fileContent = null;
            inSecondList = false;
            disabled = true;
            Apptimize.logMessage(STRINGS[31]);
            return;
        }
        if (record) {
            try {
                // Scans the running processes for our own pid to get the process name; any
                // exception leaves the name empty.
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager)context.getSystemService(STRINGS[29]);
                for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        processName = info.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // the process name stays empty if it cannot be determined
            }
        }
        currentEntry = CacheStorage.loadEntry(context, args, buildEntryName());
        if (currentEntry != null) {
            ApptimizeLog.debugLocal(TAG, STRINGS[37] + currentEntry.getDate().getTime() + " " + currentEntry.getDate() + STRINGS[30] + currentEntry.getMessage());
        }
        fallbackEntry = CacheStorage.loadSecondaryEntry(context, args, buildSecondaryName());
        if (fallbackEntry != null) {
            ApptimizeLog.debugLocal(TAG, STRINGS[27] + fallbackEntry.getDate().getTime() + " " + fallbackEntry.getDate());
        }
        // Lifting the StrictMode disk-read policy lets the cache-directory lookup and file read
        // run on the calling thread; finally restores the old policy even if reading throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), buildFileName());
            fileContent = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        // A surviving cache file is recorded once and then deleted, so the same content is not
        // found again at the next construction.
        if (fileContent != null) {
            recordSession();
            cacheFile.delete();
        }
        if (currentEntry != null && currentEntry.getMessage() != null && currentEntry.getMessage().length() > 0) {
            String[] lines = currentEntry.getMessage().split("");
            if (lines.length > 0 && lines[0].equals(STRINGS[38])) {
                fileContent = STRINGS[33];
                recordSession();
            }
        }
        // Only reached when neither earlier check set fileContent. The current entry counts when
        // its time is earlier than the fallback's plus 60 000 ms; e.g. fallback at 100000 and
        // current at 150000 gives 150000 < 160000, so it is recorded.
        if (fileContent == null && currentEntry != null && fallbackEntry != null) {
            if (currentEntry.getDate().getTime() < fallbackEntry.getDate().getTime() + 1000 * 60) {
                fileContent = STRINGS[36];
                recordSession();
            }
        }
        Set<String> firstList = loadSet(STRINGS[34]);
        inFirstList = firstList.contains(ReflectionUtils.getLabel());
        ApptimizeLog.debugLocal(TAG, STRINGS[28] + inFirstList + STRINGS[32] + firstList);
        Set<String> secondSet = loadSet(STRINGS[35]);
        inSecondList = secondSet.contains(ReflectionUtils.getLabel());
        // Overwrites any earlier disabled value, so after setup disabled equals membership in the
        // second set.
        disabled = inSecondList;
    }

    /**
     * Returns null when the file is missing or unreadable. An empty file also gives null, because
     * Scanner.next throws NoSuchElementException, which the catch absorbs.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }
        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, STRINGS[39]);
            return scanner.useDelimiter(STRINGS[40]).next();
        }
        catch (Exception ex) {
            ApptimizeLog.debugLocal(TAG, STRINGS[41] + ReflectionUtils.stackTraceToString(ex));
        }
        finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return null;
    }

    /**
     * Adds the current label to a stored JSON set; a label already present leaves the set
     * unchanged.
     */
    private void recordSession() {
        String sessionId = ReflectionUtils.getLabel();
        ApptimizeLog.warningForced(TAG, STRINGS[9] + fileContent);
        Set<String> previousSessions = loadSet(STRINGS[10]);
        previousSessions.add(sessionId);
        saveSet(STRINGS[11], new JSONArray(previousSessions).toString());
    }

    /**
     * Parses both lists first. The finally block still applies the off list if saving the second
     * list throws. When the label is listed, the instance becomes disabled, and handleDisabled is
     * called only on the change from enabled, outside the lock.
     */
    public void updateFromJson(JSONObject json) {
        Set<String> offList = parseSet(json, STRINGS[6]);
        try {
            Set<String> secondsList = parseSet(json, STRINGS[7]);
            saveSet(STRINGS[8], new JSONArray(secondsList).toString());
        }
        finally {
            if (offList.contains(ReflectionUtils.getLabel())) {
                boolean wereEnabled = true;
                synchronized (this) {
                    if (disabled) {
                        wereEnabled = false;
                    }
                    disabled = true;
                    inSecondList = true;
                }
                if (wereEnabled) {
                    Apptimize.handleDisabled();
                }
            }
        }
    }

    /**
     * Names select per-process storage: an empty process name uses the plain variant, otherwise a
     * prefix plus the name.
     */
    private String buildEntryName() {
        String pName;
        if (processName.equals("")) {
            pName = STRINGS[19];
        } else {
            pName = STRINGS[18] + processName;
        }
        return pName;
    }

    private String buildFileName() {
        return (processName.equals("") ?
                STRINGS[21] + ReflectionUtils.getLabel()
                :
                STRINGS[20] + processName + "" + ReflectionUtils.getLabel());
    }

    private String getFallbackName() {
        return STRINGS[2];
    }

    private String buildSecondaryName() {
        return processName.equals("") ?
                STRINGS[0]
                :
                STRINGS[1] + processName;
    }

    public synchronized boolean isDisabled() {
        return disabled;
    }

    public String getCacheFilePath(Context context) {
        return CacheStorage.getFile(context, buildEntryName()).getAbsolutePath();
    }

    /**
     * RateLimiter.useStorageDirectory chooses whether the fallback file lives in the device
     * storage directory or in CacheStorage's directory.
     */
    public String getStoragePath(Context context) {
        if (RateLimiter.useStorageDirectory) {
            return new File(DeviceUtils.getStorageDirectory(context), getFallbackName()).getAbsolutePath();
        } else {
            return CacheStorage.getFile(context, getFallbackName()).getAbsolutePath();
        }
    }

    public synchronized void setDisabled(boolean disabled) {
        this.disabled = disabled;
     }


    /**
     * Log if appropriate
     *
     * @return true if message logged with DiskStateCache, false if caller should log.
     */
    public boolean log(ApptimizeOptions.LogLevel logLevel, String tag, String message) {
        if (!isDisabled()) {
            return false;
        }
        String enabledOrdisabled;
        if (inSecondList) {
            enabledOrdisabled = STRINGS[16] + ReflectionUtils.getLabel() + STRINGS[12];
        } else if (verbose) {
            enabledOrdisabled = STRINGS[13];
        } else {
            enabledOrdisabled = STRINGS[14];
        }
        String contentPart = fileContent != null ? STRINGS[17] + fileContent + "" : "";
        String payload = enabledOrdisabled + contentPart + STRINGS[15] + message;
        switch (logLevel) {
            case VERBOSE:
                ApptimizeLog.verboseForcedLocal(tag, payload);
                break;
            case DEBUG:
                ApptimizeLog.debugForcedLocal(tag, payload);
                break;
            case INFO:
                ApptimizeLog.infoForcedLocal(tag, payload);
                break;
            case WARNING:
                ApptimizeLog.warningForcedLocal(tag, payload);
                break;
            case ERROR:
                ApptimizeLog.errorForcedLocal(tag, payload);
                break;
        }
        return true;
    }

    /**
     * Returns false on any IOException, including an unsupported charset. A failed close returns
     * false from inside finally, and the outer finally still restores the StrictMode policy.
     */
    public synchronized boolean writeCacheFile(String message) {
        boolean success = true;
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(cacheFile);
                byte[] messageBytes = message.getBytes(STRINGS[5]);
                outputStream.write(messageBytes, 0, messageBytes.length);
                outputStream.flush();
            } catch (IOException e) {
                success = false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return success;
    }

    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Active only when the label is absent from the first set and the instance is not disabled.
     */
    public synchronized boolean isActive() {
        return !inFirstList && !disabled;
    }

    /**
     * A missing preference yields an empty set. Malformed JSON is logged, and the set returns
     * holding only the elements read before the error.
     */
    private synchronized Set<String> loadSet(String listName) {
        Set<String> result = new HashSet<String>();
        String stored = PreferenceStore.getInstance().getString(appContext, listName, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    result.add(array.getString(i));
                }
            } catch (JSONException e) {
                ApptimizeLog.error(TAG, STRINGS[3], e);
            }
        }
        return result;
    }

    private synchronized void saveSet(String tag, String payload) {
        PreferenceStore.getInstance().putString(appContext, tag, payload);
    }

    /**
     * A missing key or a non-array value gives an empty set. An element that getString rejects is
     * logged and skipped, and the rest are kept.
     */
    private static Set<String> parseSet(JSONObject json, String tag) {
        Set<String> result = new HashSet<String>();
        JSONArray array = json.optJSONArray(tag);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(array.getString(i));
                } catch (JSONException e) {
                    ApptimizeLog.error(TAG, STRINGS[4], e);
                }
            }
        }
        return result;
    }

    /**
     * The cached entry is reported once, then cleared so a second call skips it. fileContent is
     * reported with its text when non-empty, otherwise a bare CACHE_STATE event is sent only when
     * the label is in the first set.
     */
    public void reportAndReset(AgentContext args) {
        if (currentEntry != null) {
            Map<String,Object> properties = new HashMap<String,Object>();
            if (currentEntry.getMessage() != null && currentEntry.getMessage().length() > 0) {
                properties.put(STRINGS[22], currentEntry.getMessage());
            }
            args.getEventTracker().track(EventKey.CACHED_ENTRY, properties);
            currentEntry = null;
        }

        if (fileContent != null && fileContent.length() != 0) {
            Map<String,Object> properties = new HashMap<String,Object>();
            properties.put(STRINGS[23], fileContent);
            args.getEventTracker().track(EventKey.CACHE_STATE, properties);
        } else if (inFirstList) {
            args.getEventTracker().track(EventKey.CACHE_STATE);
        }
    }

    public static void cleanupStaleFiles(Context context, AgentContext args) {
        File[] files = CacheStorage.getDirectory(context).listFiles();
        // listFiles returns null when the directory cannot be listed, which is treated like an
        // empty directory.
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(STRINGS[24])
                    || file.getName().startsWith(STRINGS[26])
                    || file.getName().startsWith(STRINGS[25])) {
                // Loads each file whose name has one of the three prefixes by its bare name; the
                // returned entry is discarded.
                CacheStorage.loadEntry(context, args, file.getName());
            }
        }
    }

    // The string table is stored XOR-encoded and decoded once when the class is loaded.
    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        final String[] strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            // Interning makes each decoded entry the canonical String instance for its value.
            strings[index] = new String(decode(encoded[index].toCharArray())).intern();
        }
        STRINGS = strings;
        TAG = DiskStateCache.class.getSimpleName();
    }

    /**
     * XORs each char in place with a five-value key chosen by index modulo 5, e.g. index 7 uses 7
     * % 5 = 2, so 109. The passed array is modified and returned, and running it twice restores
     * the input.
     */
    private static char[] decode(final char[] array) {
        for (int i = 0; i < array.length; ++i) {
            final int n = i % 5;
            int n2;
            switch (n) {
                case 0: {
                    n2 = 62;
                    break;
                }
                case 1: {
                    n2 = 114;
                    break;
                }
                case 2: {
                    n2 = 109;
                    break;
                }
                case 3: {
                    n2 = 42;
                    break;
                }
                default: {
                    n2 = 33;
                    break;
                }
            }
            array[i] = (char)(array[i] ^ n2);
        }
        return array;
    }
}
