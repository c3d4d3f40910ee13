/*
 * Presents an OutputStreamTask as an OutputStream, forwarding every write and close to the task so
 * writes update its progress and honour cancellation.
 */
package com.nortetix.fx;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {

    private OutputStreamTask task;

    public void setTask(OutputStreamTask task) {
        this.task = task;
    }

    public ProgressOutputStream(OutputStreamTask task) {
        this.task = task;
    }

    /**
     * Leaves the task unset, so setTask must be called before any write or close.
     */
    public ProgressOutputStream() {
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        task.write(b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        task.write(b);
    }

    @Override
    public void close() throws IOException {
        task.close();
    }

    @Override
    public void write(int b) throws IOException {
        task.write(b);
    }
}
