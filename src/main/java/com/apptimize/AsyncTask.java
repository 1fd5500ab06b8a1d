/*
 * Abstract base for the Runnable tasks in this package; each instance records a name computed by
 * DebugHooks.nameOf at construction, exposed through getName.
 */
package com.apptimize;

public abstract class AsyncTask implements Runnable
{
    public static boolean active;
    public static int count;
    public static boolean flag;
    public static boolean toggled;
    public static boolean debugEnabled;
    public static boolean counterEnabled;
    String name;

    public String getName() {
        return name;
    }

    public AsyncTask() {
        name = DebugHooks.nameOf(this);
    }

}
