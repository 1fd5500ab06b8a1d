/*
 * Holds an event name and, when run, dispatches an EventTrackRunnable that wraps this task.
 */
package com.apptimize;

final class EventTrackTask extends AsyncTask
{
    final String eventName;

    EventTrackTask(String eventName)
    {
        this.eventName = eventName;
    }

    @Override
    public void run()
    {
        Dispatcher.dispatch(new EventTrackRunnable(this));
    }
}
