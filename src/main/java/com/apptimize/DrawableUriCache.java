/*
 * Gives each drawable a stable URI and stores drawables in the image loader's bitmapCache keyed by
 * that URI, so they can be fetched back by name. Both maps belong to imageLoader, and every access
 * here locks on that object, sharing its monitor with any other code that synchronizes on it.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriCache implements DrawableCache {
    private static final String[] strings;

    // the strings are stored XOR-encoded and decoded once here
    static {
        String[] encoded = {"", ""};
        char[] key = {5, 12, 96, 125, 50};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % key.length]);
            }
            strings[n] = new String(chars).intern();
        }
    }

    final ImageLoader imageLoader;

    DrawableUriCache(final ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public URI getUri(final Drawable drawable) throws URISyntaxException {
        synchronized (imageLoader) {
            if (imageLoader.uriByDrawable.containsKey(drawable)) {
                return imageLoader.uriByDrawable.get(drawable);
            }
            // The next number is the current map size: the first drawable gets 0, the second 1,
            // and so on; numbers stay distinct only while no entry is removed from uriByDrawable.
            final int n = imageLoader.uriByDrawable.size();
            final URI uri = new URI(strings[0], Integer.toString(n), null);
            imageLoader.uriByDrawable.put(drawable, uri);
            return uri;
        }
    }

    @Override
    public void put(final Drawable obj) {
        synchronized (imageLoader) {
            try {
                // getUri locks the same monitor again, which Java allows because the lock is
                // reentrant.
                imageLoader.bitmapCache.put(getUri(obj), obj);
            } catch (URISyntaxException e) {
                // A URI syntax failure is logged, then rethrown unchecked, since put declares no
                // checked exception.
                ApptimizeLog.error(ImageLoader.logTag, strings[1]);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Drawable get(final URI name) {
        synchronized (imageLoader) {
            return imageLoader.bitmapCache.get(name);
        }
    }

    @Override
    public Resources getResources() {
        return imageLoader.getResources();
    }
}
