/*
 * capture and encode are synchronized on the capturer and share its CaptureState. capture records
 * the bounds and the scale there and marks the state active while the view draws. encode keeps its
 * PNG stream in the same state.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Draws a view with Android's Canvas into a bitmap, scaled down so that its longer side is at
 * most {@link #MAX_SIZE} pixels, and encodes bitmaps as PNG.
 */
class ScreenCapturer {
    static final int MAX_SIZE = 1024;

    final CaptureState state = new CaptureState(this);

    synchronized Bitmap capture(View root) {
        int width = root.getWidth();
        int height = root.getHeight();
        // A view that has not been laid out has zero size, and null tells the caller there is
        // nothing to capture.
        if (width <= 0 || height <= 0) {
            return null;
        }
        // Marked active for the duration of the drawing, so code that reads the shared state can
        // tell a capture is under way.
        state.active = true;
        try {
            state.bounds = new Rect(0, 0, width, height);
            // For example, a 1080x2400 view gets a scale of 1024/2400, about 0.427, which gives a
            // bitmap of about 460x1024. Views no larger than 1024 on both sides keep a scale of 1.
            state.scale = Math.min(1.0, MAX_SIZE / (double) Math.max(width, height));
            // Truncation could reach zero for an extreme aspect ratio, so each side is kept at 1
            // pixel or more.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * state.scale)),
                    Math.max(1, (int) (height * state.scale)), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale((float) state.scale, (float) state.scale);
            root.draw(canvas);
            return bitmap;
        } finally {
            // Cleared in finally, so an exception while drawing does not leave the state marked
            // active.
            state.active = false;
        }
    }

    synchronized byte[] encode(Bitmap bitmap) throws UploadException {
        state.buffer = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, state.buffer)) {
            throw new UploadException("PNG encoding failed");
        }
        return state.buffer.toByteArray();
    }
}
