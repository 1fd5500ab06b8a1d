/*
 * Holds no state; its constructor takes an EmptyHolder and keeps nothing.
 */
package com.apptimize;

/**
 * The debug hook that ReflectiveHookInstaller puts on the stack-trace methods: it marks them as not to be
 * shown, which DebugLog.hasInvocations reports.
 */
final class NotAuthorizedHook {
    NotAuthorizedHook(EmptyHolder marker) {
    }
}
