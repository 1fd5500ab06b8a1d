package com.apptimize;

/**
 * The owner of {@link RefreshNodeTask}s: it hands them a node to work on.
 */
interface NodeVisitor {
}
