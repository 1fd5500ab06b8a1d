/*
 * Writes one frame's bytes to the FrameWriter's socket and flushes them while holding the writer's
 * lock, so writes made under that lock do not interleave; a cleared socket makes the task return
 * without writing.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class WriteFrameTask extends AsyncTask
{
    final FrameWriter writer;
    final byte[] frame;
    
    WriteFrameTask(final FrameWriter writer, final byte[] frame) {
        this.writer = writer;
        this.frame = frame;
    }
    
    @Override
    public void run() {
        try {
            synchronized (this.writer.lock) {
                if (this.writer.socket == null) {
                    return;
                }
                final OutputStream outputStream = this.writer.socket.getOutputStream();
                outputStream.write(this.frame);
                outputStream.flush();
            }
        }
        catch (IOException ex) {
            this.writer.errorHandler.onError(ex);
        }
        catch (RuntimeException ex2) {
            this.writer.errorHandler.onError(ex2);
        }
    }
}
