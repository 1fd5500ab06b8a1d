/*
 * Abstract sink for timestamped events and errors; subclasses supply registration with an
 * EventPipeline, start, stop, flush, clear and a numeric state.
 */
package com.apptimize;

abstract class EventSink {

    abstract void flush();

    abstract void register(EventPipeline eventPipelines);

    abstract void start();

    abstract void stop();

    abstract void clear();

    abstract void recordEvent(String name, String encryptedName, long timestamp, Object[] defFinal);

    abstract void recordError(String reason, String stack, long timestamp, Object[] defFinal);

    abstract int getState();
}
