/*
 * Base of code-block tests: a subclass puts the original code in baseline and each variant in its
 * own public no-argument method.
 */
package com.apptimize;

/**
 * A code-block test of the app: {@link #baseline()} holds the original code, and each variant is a
 * public no-argument method of the subclass, named as the variant's method name in the metadata.
 * The SDK runs the method of the variant that the user is enrolled in.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
