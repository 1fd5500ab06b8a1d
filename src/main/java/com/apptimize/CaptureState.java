/*
 * Mutable holder for one capture's settings, tied to the ScreenCapturer that owns it; a new
 * instance starts inactive with a scale of 1.0.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * Holds the state of an image capture.
 */
public class CaptureState {
    public boolean active;
    public double scale;
    public ByteArrayOutputStream buffer;
    public Rect bounds;
    public static boolean enabled;

    final ScreenCapturer owner;

    public CaptureState(ScreenCapturer owner) {
        this.owner = owner;
        active = false;
        scale = 1.0;
    }
}
