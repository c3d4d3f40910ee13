/*
 * Wraps an OutputStream so each write advances this task's progress against a size given up front.
 * Once the task is cancelled, a write throws an InterruptedIOException carrying the bytes written
 * so far. Unlike the input variant, it extends Task directly and has no executor logic.
 */
package com.nortetix.fx;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javafx.concurrent.Task;

public abstract class OutputStreamTask extends Task {

    private int nWritten = 0;
    private int      size = 0;
    OutputStream out;

    public OutputStream getOutputStream() {
        return out;
    }

    public OutputStreamTask(OutputStream out, int size) {
        this.out = out;
        this.size = size;
    }

    public void write(int b) throws IOException {
        out.write(b);
        // The count grows only after the delegate write returns, so a failed write is not counted.
        nWritten++;
        updateProgress(nWritten, size);
        // Cancellation is checked after writing, so the bytes already passed to the stream are
        // included in bytesTransferred.
        if (isCancelled()) {
            InterruptedIOException exc = new InterruptedIOException("progress");
            exc.bytesTransferred = nWritten;
            // Cancellation is thrown straight to the writer so the copy stops.
            throw exc;
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        nWritten += len;
        updateProgress(nWritten, size);
        if (isCancelled()) {
            InterruptedIOException exc = new InterruptedIOException("progress");
            exc.bytesTransferred = nWritten;
            throw exc;
        }
    }

    public void write(byte[] b) throws IOException {
        out.write(b);
        // The whole array length counts, so three 1024-byte arrays report 3072.
        nWritten += b.length;
        updateProgress(nWritten, size);
        if (isCancelled()) {
            InterruptedIOException exc = new InterruptedIOException("progress");
            exc.bytesTransferred = nWritten;
            throw exc;
        }
    }

    public void close() throws IOException {
        out.close();
    }
}
