/*
 * Maps drawables to URIs and back, so a drawable a view holds can be named by URI and found again.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Drawables by URI: the loaded images, and a URI for any drawable a view holds.
 */
public interface DrawableCache {
    URI getUri(Drawable drawable) throws URISyntaxException;

    void put(Drawable drawable);

    Drawable get(URI uri);

    Resources getResources();
}
