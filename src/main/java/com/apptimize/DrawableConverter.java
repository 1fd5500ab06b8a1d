/*
 * Converts drawables to URI strings and back through a drawable cache, so drawable properties can
 * travel as JSON text; null maps to null both ways.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A drawable property: the JSON side is the URI of the image, looked up in a drawable cache.
 */
public class DrawableConverter implements Converter<String, Drawable> {
    final DrawableCache cache;

    public DrawableConverter(DrawableCache cache) {
        this.cache = cache;
    }

    @Override
    public String toJson(Drawable drawable) throws InvalidDataException {
        if (drawable == null) {
            return null;
        }
        try {
            URI uri = cache.getUri(drawable);
            // The drawable goes into the cache after its URI is taken, so the cache holds the
            // drawable whose URI is returned.
            cache.put(drawable);
            return uri.toString();
        } catch (URISyntaxException e) {
            // A URI the cache cannot form is reported as a DrawableException carrying the
            // drawable.
            throw new DrawableException(drawable);
        }
    }

    @Override
    public Drawable fromJson(String uri) throws InvalidDataException {
        if (uri == null) {
            return null;
        }
        try {
            return cache.get(new URI(uri));
        } catch (URISyntaxException e) {
            // A malformed string is wrapped, with its cause, in InvalidDataException.
            throw new InvalidDataException(uri, e);
        }
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public Class<Drawable> getViewType() {
        return Drawable.class;
    }
}
