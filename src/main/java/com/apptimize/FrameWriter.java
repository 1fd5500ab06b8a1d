/*
 * Serializes socket output on one dedicated daemon thread. write queues a task per frame; close
 * queues a close task and shuts the executor down, so the close runs after every earlier frame.
 * Both methods synchronize on the writer and check the closed flag, so no frame is queued after
 * close.
 */
package com.apptimize;

import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Writes the editor link's frames to its socket one at a time, in order, on its own writer thread
 * (WriteFrameTask), and closes the socket there (CloseSocketTask). Errors go to the error handler.
 */
class FrameWriter {
    static final String TAG = FrameWriter.class.getSimpleName();

    /** Hears of a write or close that failed. */
    interface ErrorHandler {
        void onError(Exception e);
    }

    final Object lock = new Object();
    volatile Socket socket;
    final ErrorHandler errorHandler;
    private final ExecutorService executor;
    /**
     * Guarded by the writer's monitor; once true, write and close return without queueing
     * anything.
     */
    private boolean closed;

    FrameWriter(Socket socket, ErrorHandler errorHandler) {
        this.socket = socket;
        this.errorHandler = errorHandler;
        // A single-thread executor runs tasks one at a time in submission order, which keeps
        // frames whole and in order on the socket.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                // Daemon, so a writer thread blocked on the socket does not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Queues one whole frame; nothing is written once the writer is closed. */
    synchronized void write(byte[] frame) {
        if (closed) {
            return;
        }
        executor.execute(new WriteFrameTask(this, frame));
    }

    /** Closes the socket after the frames queued so far are written. */
    synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        executor.execute(new CloseSocketTask(this));
        // shutdown lets already queued tasks finish but refuses new ones; the closed flag stops
        // write from submitting afterwards, where the executor would reject the task.
        executor.shutdown();
    }
}
