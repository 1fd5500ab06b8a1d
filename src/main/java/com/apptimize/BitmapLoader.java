/*
 * Loads images from a disk cache or the network and reports them by callback. load queues a fetch
 * task and submits a drain task to the executor; processQueue empties the queue and hands each
 * task to the same executor. Each fetch decodes the cached file when it exists. Otherwise it
 * downloads the image with the configured timeouts, decodes it and stores the bytes through the
 * DiskCache. fetch reports the result with its batch number, and loadSynchronously returns it or
 * null.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

/**
 * Loads images off the UI thread: from the disk cache when a file is there, else by an HTTP GET
 * of the image's URL, which is then kept in the disk cache.
 */
class BitmapLoader {
    private static final String DIRECTORY = "image-cache";

    final Context context;
    private final FetchCallbacks callbacks;
    private final ExecutorService executor;
    private final LoaderConfig config;
    private final DiskCache diskCache;
    private final Queue<ImageFetchTask> queue = new ArrayDeque<ImageFetchTask>();

    BitmapLoader(FetchCallbacks callbacks, Context context, ExecutorService executor, LoaderConfig config,
            DiskCache diskCache) {
        this.callbacks = callbacks;
        this.context = context;
        this.executor = executor;
        this.config = config;
        this.diskCache = diskCache;
    }

    static File directoryFor(Context context) {
        File directory = new File(context.getCacheDir(), DIRECTORY);
        // Creates the directory on every call; if that fails, later lookups simply find no file.
        directory.mkdirs();
        return directory;
    }

    String fileNameFor(URI uri) {
        try {
            StringBuilder name = new StringBuilder();
            // The hex of a SHA-256 digest gives a 64-character name; %02x formats a negative byte
            // such as -1 as ff, so each byte takes exactly two digits.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(uri.toString().getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback when SHA-256 is unavailable: the hex of the string's hashCode, which two
            // different URIs can share.
            return Integer.toHexString(uri.toString().hashCode());
        }
    }

    File fileFor(URI uri) {
        return new File(directoryFor(context), fileNameFor(uri));
    }

    /**
     * Loads the image in the background and reports it with the batch number.
     */
    void load(URI uri, int batchNumber) {
        // The queue is shared across threads, so every add and poll holds its lock.
        synchronized (queue) {
            queue.add(new ImageFetchTask(this, uri, batchNumber));
        }
        executor.execute(new QueueDrainTask(this));
    }

    void processQueue() {
        while (true) {
            ImageFetchTask task;
            synchronized (queue) {
                task = queue.poll();
            }
            if (task == null) {
                return;
            }
            // Submits outside the lock, so the queue is not held while the executor accepts the
            // task.
            executor.execute(task);
        }
    }

    void execute(AsyncTask task) {
        executor.execute(task);
    }

    void fetch(URI uri, int batchNumber) {
        try {
            Bitmap bitmap = loadOrThrow(uri);
            callbacks.onLoaded(uri, bitmap, batchNumber);
        } catch (IOException e) {
            callbacks.onFailed(uri, batchNumber, e);
        }
    }

    /**
     * Loads the image on the calling thread; null if it cannot be loaded.
     */
    Bitmap loadSynchronously(URI uri) {
        try {
            return loadOrThrow(uri);
        } catch (IOException e) {
            ApptimizeLog.warning(ImageLoader.logTag, "Could not load " + uri, e);
            return null;
        }
    }

    private Bitmap loadOrThrow(URI uri) throws IOException {
        File file = fileFor(uri);
        if (file.isFile()) {
            Bitmap cached = BitmapFactory.decodeFile(file.getPath());
            // A file that does not decode, such as one cut short, falls through to a fresh
            // download.
            if (cached != null) {
                return cached;
            }
        }
        byte[] data = download(uri);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Bytes that do not decode throw here, so they are never passed to the disk cache.
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        diskCache.store(uri, data);
        return bitmap;
    }

    private byte[] download(URI uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(config.connectTimeoutMillis);
            connection.setReadTimeout(config.readTimeoutMillis);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            // Any status but 200 fails, including 204 and 206.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads the whole body into memory in 8 KiB chunks until the stream ends.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                // The stream is closed before the connection is disconnected, on success and on
                // failure alike.
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
