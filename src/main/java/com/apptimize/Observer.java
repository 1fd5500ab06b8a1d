/*
 * Declares a Node that watches one view; only signatures are fixed here, so the order of calls and
 * what each pass applies are decided by the implementations and their callers.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONObject;

/**
 * Watches one view: keeps the changes that reach it applied and the view's own values to restore.
 */
public interface Observer extends Node {
    void descend();

    void setSource(Node source, Integer id);

    void lock();

    void refresh();

    JSONObject toJson();

    void refreshChildren();

    void collectNodes(Set<Node> set);

    void release(boolean isAlive, Set<Node> activeNodes);

    void onPropertyChanged(BindingFactory<?, ?, ?> binding, Method method);

    void emitPrimaryRules();

    void emitSecondaryRules();
}
