/*
 * Two yes-or-no queries about the device and developer mode; implementations decide how to answer
 * them.
 */
package com.apptimize;

/**
 * Whether the SDK may be running for the app's developer.
 */
interface DeveloperModeInfo {
    boolean isMatchingDevice();

    boolean mightBeDeveloperMode();
}
