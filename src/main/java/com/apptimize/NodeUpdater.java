package com.apptimize;

/**
 * The owner of {@link NodeUpdateTask}s: it hands them a node to work on.
 */
interface NodeUpdater {
}
