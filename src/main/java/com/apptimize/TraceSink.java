package com.apptimize;

/**
 * This class is an EventSink which passes recorded events on to the store and
 * notifies a registered tracer when started.
 */
class TraceSink extends EventSink {

    private ExperimentStore sink;
    private EventPipeline tracer = null;

    public TraceSink(ExperimentStore sink) {
        this.sink = sink;
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public void flush() {

    }

    @Override
    public void recordEvent(String actionName, String uniqueId, long time, Object[] params) {
        sink.find(actionName).resolve().run();
    }

    @Override
    public void recordError(String message, String name, long time, Object[] params) {
    }

    @Override
    public void register(EventPipeline tracer) {
        this.tracer = tracer;
    }

    @Override
    public void start() {
        if (tracer != null) {
            tracer.invoke();
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void clear() {

    }
}
