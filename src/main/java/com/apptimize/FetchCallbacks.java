/*
 * Forwards each loaded bitmap with its batch number to the image loader. A failure is only logged,
 * with its URI and cause, and never reaches the loader.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands the bitmaps the loader has fetched to the image loader.
 */
class FetchCallbacks {
    final ImageLoader imageLoader;

    FetchCallbacks(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    void onLoaded(URI uri, Bitmap bitmap, int batchNumber) {
        imageLoader.onBitmapLoaded(uri, bitmap, batchNumber);
    }

    void onFailed(URI uri, int batchNumber, Exception cause) {
        ApptimizeLog.warningForced(ImageLoader.logTag, "Could not load " + uri, cause);
    }
}
