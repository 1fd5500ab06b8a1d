/*
 * Timing event: a BaseEvent from a TIMING builder that copies the builder's three long values at
 * construction and writes each into its JSON body; writeExtra adds nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimingEvent extends BaseEvent {

    public static TimingEventBuilder<?> factory() {
        return new TimingEventBuilderImpl(EventType.TIMING);
    }

    private long valueA, valueB, valueC;

    protected TimingEvent(TimingEventBuilder<?> builder) {
        super(builder);
        valueA = builder.valueA;
        valueB = builder.valueB;
        valueC = builder.valueC;
    }

    @Override
    protected void writeJson(JSONObject target) throws JSONException {
        target.put("", valueA);
        target.put("", valueB);
        target.put("", valueC);
    }

    @Override
    protected void writeExtra(JSONObject target) {
    }
}
