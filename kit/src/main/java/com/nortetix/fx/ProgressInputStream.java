/*
 * Presents an InputStreamTask as an InputStream, so code that copies streams drives the task's
 * progress and cancellation. Each call goes to the task, and the no-argument constructor needs
 * setTask before any read.
 */
package com.nortetix.fx;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {

    InputStreamTask task;

    public ProgressInputStream(InputStreamTask task) {
        this.task = task;
    }

    public ProgressInputStream() {
    }

    public void setTask(InputStreamTask task) {
        this.task = task;
    }

    @Override public int read() throws IOException {
        return task.read();
    }

    @Override public int read(byte[] b) throws IOException {
        return task.read(b);
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
        return task.read(b, off, len);
    }

    @Override public long skip(long n) throws IOException {
        return task.skip(n);
    }

    @Override public void close() throws IOException {
        task.close();
    }

    /**
     * Mark goes straight to the underlying stream; reset then goes through the task, which
     * recounts progress from what remains.
     */
    @Override public synchronized void mark(int readlimit) {
        task.getInputStream().mark(readlimit);
    }

    @Override public boolean markSupported() {
        return task.getInputStream().markSupported();
    }

    @Override public synchronized void reset() throws IOException {
        task.reset();
    }
}
