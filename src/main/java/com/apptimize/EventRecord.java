/*
 * Holder of a recorded event with the experiment name it was recorded for (actionContext) and its
 * metadata; all three fields are final.
 */
package com.apptimize;

/**
 * An event as it was recorded: the event, the name of the experiment it was recorded for and
 * the settings kept with it.
 */
public class EventRecord {
    final EventBase event;
    final String actionContext;
    final NamedValues metadata;

    public EventRecord(EventBase event, String actionContext, NamedValues metadata) {
        this.event = event;
        this.actionContext = actionContext;
        this.metadata = metadata;
    }
}
