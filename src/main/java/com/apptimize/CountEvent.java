/*
 * Count event: a BaseEvent whose factory yields a COUNT builder; the constructor copies the
 * builder's int value, writeJson writes it as the body's single field, and writeExtra adds
 * nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class CountEvent extends BaseEvent {

    public static CountEventBuilder<?> factory() {
        return new CountEventBuilderImpl(EventType.COUNT);
    }

    private int value;

    protected CountEvent(CountEventBuilder<?> builder) {
        super(builder);
        value = builder.value;
    }

    @Override
    protected void writeJson(JSONObject target) throws JSONException {
        target.put("", value);
    }

    @Override
    protected void writeExtra(JSONObject target) {
    }
}
