/*
 * Keeps only the files that the needed URIs map to. Each URI is turned into a file name with
 * fileNameFor, and delete is called on every entry of the loader's directory whose name is not in
 * that set.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class StaleFileCleaner extends AsyncTask {
    final BitmapLoader loader;
    final Set<URI>     neededUris;

    StaleFileCleaner(final BitmapLoader loader, final Set<URI> neededUris) {
        this.loader = loader;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        // Bare names are compared, not paths, so the match is against the directory's direct
        // children.
        final Set<String> usedFiles = new HashSet<String>();
        for (final URI uri : neededUris) {
            usedFiles.add(loader.fileNameFor(uri));
        }
        // Disk writes are allowed on this thread for the loop, and the previous policy comes back
        // in finally even if listing or deleting throws.
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            for (final File child : BitmapLoader.directoryFor(loader.context).listFiles()) {
                if (!usedFiles.contains(child.getName())) {
                    child.delete();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

}
