/*
 * A read-only java.sql.Blob that serves a file's bytes as input streams. The length is read once
 * when the object is built. Every stream opened by either getBinaryStream overload is recorded in
 * streamsToClose, and free() closes all of them and can delete the file. free() also records a
 * stack trace and a time, so a later getBinaryStream() call fails with that trace as its cause.
 * The ranged overload skips pos - 1 bytes, then caps how much can be read at length.
 */
package com.nortetix.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A read-only BLOB backed by a file. Streams opened with {@link #getBinaryStream()} are closed when the BLOB
 * is freed, and the file can optionally be deleted at that point.
 */
public class FileBlob implements Blob {
    private static final Logger log = Logger.getLogger(FileBlob.class.getName());

    private final File file;
    private final boolean deleteOnFree;
    /**
     * Captured once by the constructor, so later growth or shrinking of the file is not reflected.
     * File.length() gives 0 for a missing file.
     */
    private final long length;
    /**
     * Streams are added but never removed, so free() also closes ones the caller already closed.
     * Closing an already closed FileInputStream has no effect.
     */
    private List<InputStream> streamsToClose = new LinkedList<InputStream>();
    /**
     * Non-null only after free(). It serves as the freed flag and as the cause attached to the
     * later IllegalStateException.
     */
    private RuntimeException freedStackTrace = null;
    private long freedTimestamp = -1;

    public FileBlob(File file, boolean deleteOnFree) {
        this.file = file;
        this.deleteOnFree = deleteOnFree;
        this.length = file.length();
    }

    @Override
    public long length() throws SQLException {
        return length;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        if (freedStackTrace != null) {
            throw new IllegalStateException("getBinaryStream failed because free() has already been called on it at " + new Date(freedTimestamp) + ". Stack trace of what freed it is included as the cause.", freedStackTrace);
        }
        try {
            FileInputStream result = new FileInputStream(file);
            streamsToClose.add(result);
            return result;
        } catch (FileNotFoundException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void free() throws SQLException {
        SQLException closeException = null;
        // The loop continues after a failed close so every stream is attempted. Only the last
        // IOException is kept, and it is thrown after the deletion and freed state are done.
        for (InputStream stream : streamsToClose) {
            try {
                stream.close();
            } catch (IOException e) {
                closeException = new SQLException(e);
            }
        }
        if (deleteOnFree && file.exists()) {
            if (file.delete()) {
                log.fine("Deleted FileBlob temp file " + file.getAbsolutePath());
            } else {
                log.warning("Could not delete temp BLOB data file at " + file.getAbsolutePath());
            }
            
        }
        // Set after closing and deleting, so a second free() repeats those steps and replaces the
        // earlier trace and time.
        freedStackTrace = new RuntimeException("FileBlob was freed, stack trace only");
        freedTimestamp = System.currentTimeMillis();
        if (closeException != null) {
            throw closeException;
        }
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // The freed check is skipped here.
        try {
            FileInputStream result = new FileInputStream(file);
            // JDBC positions start at 1, so pos 1 skips nothing and pos 11 skips 10 bytes.
            long bytesToSkip = (pos - 1);
            // skip may move fewer bytes than asked, so it is repeated until done. A return of 0
            // counts as failure, and the stream is closed before rethrowing so the file handle is
            // released.
            try {
                while (bytesToSkip > 0) {
                    long actualBytesSkipped = result.skip(bytesToSkip);
                    if (actualBytesSkipped == 0) {
                        throw new IOException("Could not skip forard the requested amount of bytes (" + (pos - 1) + ")");
                    }
                    bytesToSkip -= actualBytesSkipped;
                }
            } catch (IOException e) {
                result.close();
                throw e;
            }
            InputStream limited = new InputStream() {
                // Counts down the bytes still allowed. For example, pos 11 and length 5 return
                // bytes 11 to 15 of the file and then -1.
                long left = length;

                @Override
                public int read() throws IOException {
                    return left-- > 0 ? result.read() : -1;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // The bulk read asks for at most left bytes. A result of -1 is not subtracted
                    // because of Math.max, so left never grows.
                    int n = left > 0 ? result.read(b, off, (int) Math.min(len, left)) : -1;
                    left -= Math.max(n, 0);
                    return n;
                }

                @Override
                public void close() throws IOException {
                    result.close();
                }
            };
            // The wrapper, not the raw FileInputStream, is registered; its close() closes the file
            // stream.
            streamsToClose.add(limited);
            return limited;
        } catch (IOException e) {
            throw new SQLException(e);
        }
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

}
