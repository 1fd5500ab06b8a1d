/*
 * Identity wrapper for a fragment: equals compares the wrapped objects with == and hashCode uses
 * the identity hash, so the fragment's own equals is never consulted.
 */
package com.apptimize;

/**
 * A fragment of the app, as a key: two refs are equal when they hold the same fragment.
 */
public final class FragmentRef {
    private final Object fragment;

    public FragmentRef(Object fragment) {
        this.fragment = fragment;
    }

    public Object get() {
        return fragment;
    }

    @Override
    public boolean equals(Object other) {
        // Two refs that both hold null are equal.
        return other instanceof FragmentRef && ((FragmentRef) other).fragment == fragment;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(fragment);
    }
}
