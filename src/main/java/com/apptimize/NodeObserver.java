package com.apptimize;

/**
 * The owner of {@link InvalidateNodeTask}s: it hands them a node to work on.
 */
interface NodeObserver {
}
