/*
 * JSON object filled in its constructor, mapping each direct child's index, as a string, to the
 * child's class name.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class of each child of a view, by the child's index.
 */
class ChildrenJson extends JSONObject {

    ChildrenJson(ViewObserver tracker, View view) throws JSONException {
        // A view that is not a ViewGroup gives an empty object; GONE children are included, unlike
        // in ChildCounter. For example, a TextView followed by a Button gives the keys "0" and
        // "1".
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                put(Integer.toString(i), group.getChildAt(i).getClass().getName());
            }
        }
    }
}
