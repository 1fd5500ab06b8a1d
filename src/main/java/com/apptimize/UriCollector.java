/*
 * Every get records the URI once, in first-request order, and then delegates to the normal cache.
 * reset clears the record, and getUris returns a copy of it.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A drawable cache that also notes every image URI asked for, so that the loader learns which
 * images a list of changes needs.
 */
class UriCollector extends DrawableUriCache {
    private final List<URI> uris = new ArrayList<URI>();

    UriCollector(ImageLoader imageLoader) {
        super(imageLoader);
    }

    @Override
    public Drawable get(URI uri) {
        // All three methods lock the image loader, so recording, clearing and copying never
        // interleave.
        synchronized (imageLoader) {
            // contains is a linear scan, which keeps each URI once at its first position.
            if (!uris.contains(uri)) {
                uris.add(uri);
            }
        }
        return super.get(uri);
    }

    void reset() {
        synchronized (imageLoader) {
            uris.clear();
        }
    }

    List<URI> getUris() {
        synchronized (imageLoader) {
            return new ArrayList<URI>(uris);
        }
    }
}
