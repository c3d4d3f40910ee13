/*
 * Wraps an InputStream so each read, skip, reset and close updates this task's progress and, once
 * the task is cancelled, throws an InterruptedIOException to the caller. A running byte count is
 * reported against an expected size, and close also shuts down the executor through
 * StartFinishTask.
 */
package com.nortetix.fx;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class InputStreamTask<V> extends StartFinishTask<V> {

    public static final Logger log          = Logger.getLogger(InputStreamTask.class.getName());
    private             int    nread        = 0;
    /**
     * Expected total, taken from available(), which is an estimate of the bytes readable without
     * blocking, unless the two-argument constructor overrides it.
     */
    private             int    size;
    private             InputStream in;

    public InputStream getInputStream() {
        return in;
    }

    public InputStreamTask(InputStream in) {
        this.in = in;
        try {
            size = in.available();
        } catch (IOException ioe) {
            size = 0;
        }
    }

    public InputStreamTask(InputStream in, int size) {
        this(in);
        this.size = size;
    }

    public int read() throws IOException {
        int c = in.read();
        if (c >= 0) {
            // Only a real byte counts; -1 at end of stream leaves the count alone.
            updateProgress(++nread, size);
        }
        // Runs after every read, including end of stream, so a cancellation is thrown even when no
        // bytes arrived.
        checkCancelled();
        return c;
    }

    public int read(byte[] b) throws IOException {
        int nr = in.read(b);
        if (nr > 0) {
            // Reads of 512 and then 300 bytes report progress 812 of size; a result of 0 or -1
            // adds nothing.
            updateProgress(nread += nr, size);
        }
        checkCancelled();
        return nr;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int nr = in.read(b, off, len);
        if (nr > 0) {
            updateProgress(nread += nr, size);
        }
        checkCancelled();
        return nr;
    }

    public long skip(long n) throws IOException {
        long nr = in.skip(n);
        if (nr > 0) {
            updateProgress(nread = (int) (nread + nr), size);
        }
        checkCancelled();
        return nr;
    }

    @Override
    public void close() throws IOException {
        try {
            in.close();
        } catch (IOException e) {
            log.log(Level.SEVERE, "An error occurred while closing an InputStreamTask", e);
            throw e;
        } finally {
            // In finally so the executor is shut down and cancellation is thrown even when closing
            // the stream fails.
            super.close();
            checkCancelled();
        }
    }

    public synchronized void reset() throws IOException {
        in.reset();
        // With size 100 and 70 bytes available after reset, the count becomes 30; this assumes
        // size was the stream's full available count.
        nread = size - in.available();
        updateProgress(nread, size);
        checkCancelled();
    }

    /**
     * Throws the cancellation to the reader so the copy stops.
     */
    private void checkCancelled() throws InterruptedIOException {
        if (isCancelled()) {
            InterruptedIOException exc = new InterruptedIOException("progress");
            // The count travels with the exception so the reader can tell how far the transfer
            // got.
            exc.bytesTransferred = nread;
            throw exc;
        }
    }
}
