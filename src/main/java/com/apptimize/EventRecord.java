package com.apptimize;

/**
 * An event as it was recorded: the event, the name of the experiment it was recorded for and
 * the settings kept with it.
 */
public class EventRecord {
    final EventBase event;
    final String actionContext;
    final Settings2 metadata;

    public EventRecord(EventBase event, String actionContext, Settings2 metadata) {
        this.event = event;
        this.actionContext = actionContext;
        this.metadata = metadata;
    }
}
