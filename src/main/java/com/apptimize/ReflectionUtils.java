/*
 * Groups static helpers for values, maps, exceptions, files and class loading. The only shared
 * state is TAG and the STRINGS table of text, which unmask builds once during class
 * initialization. valuesEqual builds on nullSafeEquals. readFirstToken relaxes StrictMode
 * disk-read checks only around its own read and restores the earlier policy in a finally block.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class ReflectionUtils
{
    /**
     * Adds one for each non-null argument. For example, countNonNull(a, null, b) gives 2 when the
     * loop visits all three arguments.
     */
    public static int countNonNull(Object... things)
    {
        int b = Fetcher.state;
        int count = 0;
        for (Object thing : things)
        {
            count += thing != null ? 1 : 0;
            if (b != 0) break;
        }

        return count;
    }

    /**
     * Keeps entries whose key is an instance of keyType and casts each key so the result is typed
     * by U. Values are carried over by reference and the input map is not changed. Null keys are
     * dropped because isInstance(null) is false. For example, {1:a, "x":b} with Integer.class
     * gives {1:a}.
     */
    public static <T, U extends T, V> Map<U, V> filterByKeyType(Map<T, V> map, Class<U> keyType)
    {
        int b = Fetcher.state;
        Map<U, V> result = new HashMap<U, V>();

        for (Map.Entry<T, V> entry : map.entrySet())
        {
            if (keyType.isInstance(entry.getKey()))
            {
                result.put(keyType.cast(entry.getKey()), entry.getValue());
            }

            if (b != 0) break;
        }

        return result;
    }

    /**
     * Prints a header of class name and message before the trace, so the class name appears twice:
     * once here and once in the trace's own first line. A null message prints as null.
     */
    public static String stackTraceToString(Exception e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(e.getClass().getName() + STRINGS[7] + e.getMessage());
        e.printStackTrace(pw);

        return sw.toString();
    }

    /**
     * Depth-first: a directory's children are deleted before the directory itself, because
     * File.delete fails on a non-empty directory. Failures go unnoticed because the boolean result
     * of delete is not checked.
     */
    public static void deleteRecursively(File file)
    {
        int b = Fetcher.state;
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error. In that case only the delete below is tried,
            // and it fails if the directory still has entries.
            if (files != null)
            {
                for (File f : files)
                {
                    if (f != null) deleteRecursively(f);
                    if (b != 0) break;
                }
            }
        }

        file.delete();
    }

    /**
     * Two nulls are equal, and a null is never equal to a non-null. Otherwise x.equals decides.
     */
    public static boolean nullSafeEquals(Object x, Object y)
    {
        if (x == null)
        {
            return y == null;
        }

        return x.equals(y);
    }

    /**
     * Two numbers go to ValueComparator.numbersEqual, because Integer 1 and Long 1 are not equal
     * under equals. Any other pair, including one number and one non-number, uses nullSafeEquals.
     */
    public static boolean valuesEqual(Object x, Object y)
    {
        if (x instanceof Number && y instanceof Number)
        {
            return ValueComparator.numbersEqual((Number)x, (Number)y);
        }

        return nullSafeEquals(x, y);
    }

    /**
     * Returns null if the file is missing or reading fails, an empty string if the file has no
     * token, and otherwise the first token with surrounding whitespace trimmed.
     */
    public static String readFirstToken(final File file)
    {
        String result = null;

        // Allows disk reads on this thread, such as the main thread, for the length of the try.
        // The earlier policy is put back in the finally block even if logging or reading throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try
        {

            if (file.exists())
            {
                ApptimizeLog.debugLocal(TAG, STRINGS[6] + file.getAbsolutePath());

                Scanner scanner = null;
                try
                {
                    // Opens the file using the charset name in STRINGS[3] and splits its content
                    // on the pattern in STRINGS[5].
                    scanner =
                        new Scanner(file, STRINGS[3]).useDelimiter(STRINGS[5]);
                    result = scanner.hasNext() ? scanner.next().trim() : "";
                }
                catch (Exception e)
                {
                    // A failure is logged rather than thrown, and result stays null.
                    ApptimizeLog.error(TAG, STRINGS[1] + file.getAbsolutePath(), e);
                }
                finally
                {
                    // Closing in finally releases the file handle even when next throws.
                    if (scanner != null)
                        scanner.close();
                }
            }
            else
            {
                ApptimizeLog.debugLocal(TAG, STRINGS[4] + file.getAbsolutePath());
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(policy);
        }

        // This is logged on every path, so a null result shows in the log as the text null.
        ApptimizeLog.debugLocal(TAG, STRINGS[2] + file.getAbsolutePath() + STRINGS[0] + result + "");

        return result;
    }

    /**
     * Returns null instead of throwing when no class has that name. Other failures, such as
     * linkage or initializer errors, are not caught and propagate.
     */
    public static Class<?> classForName(String name)
    {
        Class<?> klass = null;

        try
        {
            // The one-argument Class.forName also initializes the class it finds, running its
            // static initializers.
            klass = Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // Ignore.
        }

        return klass;
    }

    public static String getLabel()
    {
        return STRINGS[8];
    }

    // Stored strings are XOR-masked with a repeating five-value cycle.
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0: mask = 108; break;
                case 1: mask = 113; break;
                case 2: mask = 117; break;
                case 3: mask = 31; break;
                default: mask = 112; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }

    /**
     * The log tag is the simple class name, ReflectionUtils.
     */
    private static final String TAG = ReflectionUtils.class.getSimpleName();
    /**
     * Nine entries built by unmask when the class loads. Indexes 0 to 7 serve the log text and
     * scanner settings above, and index 8 is returned by getLabel.
     */
    private static final String[] STRINGS = new String[]{ unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask("") };
}
