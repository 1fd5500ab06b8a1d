/*
 * Walks a list step by step without mutation: every chain shares one unmodifiable copy of the list
 * and only moves an offset. A null chain stands for no steps, so callers test for null rather than
 * for emptiness.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable chain of steps: the first step and the rest. An empty chain is null, so the
 * task that walks it runs its continuation when it reaches null.
 */
final class StepChain<T> {
    private final List<T> items;
    private final int offset;

    private StepChain(List<T> items, int offset) {
        this.items = items;
        this.offset = offset;
    }

    /**
     * The chain over a copy of the list, or null if the list is null or empty.
     */
    static <T> StepChain<T> of(List<T> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        // Because the list is copied, later changes to the caller's list do not reach the chain.
        return new StepChain<>(Collections.unmodifiableList(new ArrayList<>(items)), 0);
    }

    T head() {
        return items.get(offset);
    }

    /**
     * The chain without its first step, or null when no step is left.
     */
    StepChain<T> tail() {
        // Example: with three items, offsets 0 and 1 yield a tail and offset 2 yields null.
        if (offset + 1 >= items.size()) {
            return null;
        }
        return new StepChain<>(items, offset + 1);
    }
}
