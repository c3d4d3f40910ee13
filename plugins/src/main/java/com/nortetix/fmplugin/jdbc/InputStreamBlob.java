/*
 * Wraps an InputStream of known length as a read-only JDBC Blob that can only be read forward.
 * getBytes tracks a zero-based offset in position, skips ahead to the requested start, fills the
 * buffer with repeated reads, and closes the stream once the offset reaches the declared length.
 * getBinaryStream hands out the raw stream and moves the offset past the end, so a later getBytes
 * at any position inside the blob throws. free closes the stream, and every other Blob operation
 * throws AbstractMethodError.
 */
package com.nortetix.fmplugin.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

public class InputStreamBlob implements Blob {
    private InputStream stream;
    private long length;
    /**
     * Count of bytes already consumed from stream; getBytes may only start at or after this
     * offset.
     */
    private long position = 0L;


    public InputStreamBlob(InputStream stream, long length) {
        this.stream = stream;
        this.length = length;
    }

    @Override
    public long length() throws SQLException {
        return length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        pos -= 1; // 1-based position

        // Example: after 10 bytes have been read, position is 10, so getBytes(5, ...) becomes
        // offset 4 and throws.
        if (pos < position) {
            throw new IllegalArgumentException("Only forward sequential reads are supported");
        }

        try {
            while (pos > position) { // advance stream to pos
                long skipCount=  pos - position;
                // skip may move fewer bytes than asked, so the loop repeats until the offset
                // reaches pos.
                position += stream.skip(skipCount);
            }

            // The array is sized by the requested length, not by the bytes left, so a request that
            // runs past the end comes back shorter through the copy below.
            byte result[] = new byte[length];
            int totalBytesRead = 0;

            while (totalBytesRead < length) {
                int bytesRemaining = length - totalBytesRead;
                int bytesRead = stream.read(result, totalBytesRead, bytesRemaining);
                if (bytesRead == -1) { // end of stream: only the bytes read so far
                    result = Arrays.copyOf(result, totalBytesRead);
                    break;
                }
                totalBytesRead += bytesRead;
                position += bytesRead;
            }

            // Example: with length 25 and position 10, getBytes(16, 10) skips 5, reads 10, lands
            // on 25 and closes the stream.
            if (position == this.length) {
                stream.close();
            }

            return result;

        } catch (IOException e) {
            // The IOException is kept as the cause so callers see the read failure as an
            // SQLException.
            SQLException sqlException = new SQLException("Error reading from underlying InputStream");
            sqlException.initCause(e);
            throw sqlException;
        }
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        position = length + 1; // mark the stream as handed out, blocking further getBytes calls
        return stream;
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    public void truncate(long len) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    public void free() throws SQLException {
        try {
            stream.close();
        } catch (IOException e) {
            SQLException exception = new SQLException("Could not close BLOB InputStream");
            exception.initCause(e);
            throw exception;
        }
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }
}
