/*
 * Holds an event name with a numeric value and, when run, dispatches a NumericEventRunnable that
 * wraps this task to do the tracking.
 */
package com.apptimize;

final class NumericEventTask extends AsyncTask
{
    final String eventName;

    final double value;

    NumericEventTask(String eventName, double value)
    {
        this.eventName = eventName;
        this.value = value;
    }

    @Override
    public void run()
    {
        Dispatcher.dispatch(new NumericEventRunnable(this));
    }
}
