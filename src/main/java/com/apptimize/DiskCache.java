/*
 * Writes downloaded image bytes to files chosen by the bitmap loader and records each URI in a set
 * of used images. flush hands a copy of that set to a StaleFileCleaner on the loader's executor,
 * which receives the set of files still needed.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * The image files kept between runs: stores downloaded images, notes which are in use and, once
 * a batch of images is complete, deletes the files of images no longer used.
 */
class DiskCache {
    final ImageLoader imageLoader;
    private final Set<URI> used = new HashSet<URI>();

    DiskCache(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    synchronized void markUsed(URI uri) {
        used.add(uri);
    }

    void store(URI uri, byte[] data) {
        // The URI is marked before writing, so it counts as used even if the write fails.
        markUsed(uri);
        // Disk writes are permitted for this thread during the store, and the previous policy is
        // restored in finally, so the caller's StrictMode policy does not flag this write.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream out = new FileOutputStream(imageLoader.bitmapLoader.fileFor(uri));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged, and the caller receives no error.
            ApptimizeLog.warning(ImageLoader.logTag, "Could not store " + uri, e);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    void flush() {
        Set<URI> needed;
        synchronized (this) {
            // The set is copied under the lock, so the cleaner works on a fixed set while markUsed
            // keeps adding to the original.
            needed = new HashSet<URI>(used);
        }
        imageLoader.bitmapLoader.execute(new StaleFileCleaner(imageLoader.bitmapLoader, needed));
    }
}
