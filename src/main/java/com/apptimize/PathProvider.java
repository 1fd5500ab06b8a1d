/*
 * A LookupProvider of the "path" kind, with the given path as what it looks up.
 */
package com.apptimize;

/**
 * The value the data holds under a name.
 */
public class PathProvider extends LookupProvider {
    public PathProvider(String path) {
        super("path", path);
    }
}
