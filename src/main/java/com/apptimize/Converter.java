package com.apptimize;

import org.json.JSONException;

/**
 * Converts a property value between the form the editor and the metadata use (S, the JSON side)
 * and the form a view takes or returns (T, the view side).
 */
public interface Converter<S, T> {

    /**
     * View side to JSON side.
     */
    S toJson(T value) throws JSONException, InvalidDataException;

    /**
     * JSON side to view side.
     */
    T fromJson(S value) throws JSONException, InvalidDataException;

    /**
     * Class of the JSON-side values.
     */
    Class<S> getType();

    /**
     * Class of the view-side values.
     */
    Class<T> getViewType();
}
