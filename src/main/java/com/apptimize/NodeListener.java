package com.apptimize;

/**
 * The owner of {@link NodeInitTask}s: it hands them a node to work on.
 */
interface NodeListener {
}
