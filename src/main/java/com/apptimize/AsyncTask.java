package com.apptimize;

public abstract class AsyncTask implements Runnable
{
    public static boolean active;
    public static int count;
    String name;

    public String getName() {
        return name;
    }

    public AsyncTask() {
        name = DebugHooks.nameOf(this);
    }

}
