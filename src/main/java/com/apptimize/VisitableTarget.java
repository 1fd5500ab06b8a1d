/*
 * Exposes the conditions that decide a rule-carrying node.
 */
package com.apptimize;

import java.util.List;

/**
 * A node of the experiment tree that carries one list of rules (a property decided by them).
 */
public interface VisitableTarget {

    List<Condition> getConditions();
}
