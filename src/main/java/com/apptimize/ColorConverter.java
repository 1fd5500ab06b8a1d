/*
 * Converts a color of type T to and from a JSON object of fractional channels; subclasses supply
 * only the mapping to and from 0–255 channel values.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ColorConverter<T> implements Converter<JSONObject, T> {
    protected abstract int[] toRgb(T t);
    protected abstract T fromRgb(int r, int g, int b);

    @Override
    public JSONObject toJson(T t) throws JSONException {
        int[] rgb = toRgb(t);

        JSONObject result = new JSONObject();
        // Dividing by 255.0 keeps a double, so 51 becomes 0.2.
        result.put("", rgb[0]/255.0);
        result.put("", rgb[1]/255.0);
        result.put("", rgb[2]/255.0);
        result.put("", rgb[3]/255.0);
        return result;
    }

    @Override
    public T fromJson(JSONObject jsonObject) throws JSONException {
        final double a = 0.01; //small epsilon
        // The epsilon keeps truncation from dropping a step: 50.9999 becomes 51.0099 and casts to
        // 51.
        int r = (int) (jsonObject.getDouble("") * 255 + a);
        int g = (int) (jsonObject.getDouble("") * 255 + a);
        int b = (int) (jsonObject.getDouble("") * 255 + a);
        return fromRgb(r, g, b);
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }
}
