package com.nortetix.database;

import com.nortetix.io.FileType;
import com.nortetix.io.FileTypes;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps another Blob and adds a filename and a cached MD5 hash; equality-style identity is by
 * content hash, so every write through this wrapper must clear the cache.
 */
public class BlobAndMetaData2 implements Blob {
    private static final Logger log = Logger.getLogger(BlobAndMetaData2.class.getName());

    private final Blob delegate;
    private final String filename;
    /**
     * Null means not yet computed; an empty string means the BLOB is empty or could not be read.
     * Guarded by this object's monitor.
     */
    private String _md5hash;

    /**
     * Creates a new BlobAndMetaData2 wrapper.
     *
     * @param blob     The BLOB to wrap
     * @param filename The filename of the wrapped BLOB. If null, the filename will be guessed
     *                 from the first 1K of the BLOB's contents.
     * @param md5hash  MD5 hash of the contents of the BLOB, if already known. null if unknown.
     */
    public BlobAndMetaData2(@NotNull Blob blob, @Nullable String filename, @Nullable String md5hash) {
        super();

        if (blob == null) {
            throw new IllegalArgumentException("Called constructor without a BLOB object");
        }

        this.delegate = blob;
        // A missing filename falls back to "Untitled", and only gains an extension when the BLOB
        // has data and its first bytes can be read.
        if (filename == null) {
            filename = "Untitled";
            try {
                if (blob.length() > 0) {
                    log.info("Received untitled BLOB; will read the first 1K of data to guess its type");
                    InputStream beginningStream;
                    try {
                        // Reading at most 1024 bytes keeps type guessing cheap for large BLOBs;
                        // positions in a Blob start at 1, not 0.
                        beginningStream = blob.getBinaryStream(1, 1024);
                    } catch (SQLException e) {
                        // some BLOB implementations don't support partial reads
                        beginningStream = blob.getBinaryStream();
                    }
                    FileType fileType = FileTypes.guessTypeFromContents(beginningStream);
                    beginningStream.close();
                    filename = "Untitled." + fileType.getPrimaryExtension();
                    log.info("Guessed file name is " + filename);
                }
            } catch (SQLException e) {
                // Read failures while guessing only downgrade the name to "Untitled"; construction
                // still succeeds.
                log.log(Level.WARNING, "Could not get BLOB stream to determine filename", e);
            } catch (IOException e) {
                log.log(Level.WARNING, "Error reading BLOB data to determine filename", e);
            }
        }
        this.filename = filename;
        this._md5hash = md5hash;
    }

    /**
     * @return the name of the BLOB, as a filename
     */
    public String getFilename() {
        return filename;
    }

    @Override
    public int hashCode() {
        // Hashing by content means the first call may read the whole BLOB, and a read failure
        // makes every unreadable BLOB hash the same as an empty one.
        return getMd5Hash().hashCode();
    }

    /**
     * Get the BLOB's MD5 hash. The value is cached; computing it the first time reads the whole BLOB,
     * which can be expensive.
     *
     * @return the MD5 hash of the BLOB object's contents, as an unbroken string of lower-case hexadecimal characters,
     * or an empty string if the BLOB is empty or could not be read.
     */
    public synchronized String getMd5Hash() {
        // A hash passed to the constructor is trusted and never recomputed unless a write clears
        // it.
        if (this._md5hash == null) {
            try {
                // Shortcuts for known types
                if (this.delegate instanceof UrlBlob) {
                    this._md5hash = ((UrlBlob) this.delegate).getMd5hash();
                } else if (this.delegate instanceof StreamBlob) {
                    this._md5hash = ((StreamBlob) this.delegate).getMD5();
                }
                // The shortcut types may return null, in which case the generic path below still
                // computes the hash.
                if (this._md5hash == null) {
                    // Empty BLOBs are recorded as "" without opening a stream.
                    if (this.delegate.length() == 0) {
                        this._md5hash = "";
                    } else {
                        log.log(Level.FINE, "Calculating MD5 for " + this.filename + "; length " + this.delegate.length());
                        InputStream stream = this.delegate.getBinaryStream();
                        this._md5hash = generateMd5(stream);
                    }
                }

            } catch (NoSuchAlgorithmException e) {
                // MD5 missing from the JVM is treated as fatal rather than cached as "".
                throw new RuntimeException(e);
            } catch (SQLException | IOException e) {
                log.log(Level.WARNING, "Could not calculate MD5 hash for " + this, e);
                // Caching "" here means a failed read is not retried until a write method clears
                // the cache.
                this._md5hash = "";
            }
        }
        return _md5hash;
    }

    /**
     * Computes the MD5 hash of a stream's contents. The stream is read to the end and closed.
     *
     * @param stream The stream to read the data from
     * @return the MD5 hash of the stream's contents, as lower-case hexadecimal characters
     * @throws IOException              if an I/O issue occurs
     * @throws NoSuchAlgorithmException if the JVM cannot hash things via MD5
     */
    public static String generateMd5(InputStream stream) throws NoSuchAlgorithmException, IOException {
        // Each call gets its own digest instance, so concurrent callers do not share state.
        MessageDigest md = MessageDigest.getInstance("MD5");
        DigestInputStream dis = new DigestInputStream(stream, md);
        try {
            byte[] buff = new byte[8192];
            while (dis.read(buff) != -1) ;
            byte[] digest = md.digest();

            String tmpHash = "";
            for (byte eachByte : digest) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte
                // 0x0A becomes "10a" and then "0a". A 16-byte MD5 digest yields 32 characters.
                tmpHash += Integer.toString((eachByte & 0xff) + 0x100, 16).substring(1);
            }
            return tmpHash;
        } finally {
            // Closing the DigestInputStream also closes the caller's stream, even when reading
            // fails.
            dis.close();
        }
    }

    @Override
    public String toString() {
        return "Binary object '" + filename + "'";
    }

    /**
     * @return a string appropriate for auditing that includes the BLOB filename and the BLOB MD5 hash, but <i>not</i> the contents of the BLOB
     */
    public String toAuditableString() {
        String tmpHash = getMd5Hash();
        // Empty and unreadable BLOBs both audit as "[Empty]", since both cache "".
        if (StringUtils.isEmpty(tmpHash)) {
            return "[Empty]";
        } else {
            return filename + " (" + tmpHash.toUpperCase() + ")";
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Blob implementation
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public long length() throws SQLException {
        return delegate.length();
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        try {
            return delegate.getBytes(pos, length);
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        try {
            return delegate.getBinaryStream();
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        return delegate.position(pattern, start);
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return delegate.position(pattern, start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        // The cache is cleared and the delegate written under the monitor, so a hash of the old
        // contents cannot be cached after the write.
        synchronized (this) {
            // Contents change, so the cached hash is no longer valid
            this._md5hash = null;
            return delegate.setBytes(pos, bytes);
        }
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        synchronized (this) {
            // Contents change, so the cached hash is no longer valid
            this._md5hash = null;
            return delegate.setBytes(pos, bytes, offset, len);
        }
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        synchronized (this) {
            // Contents change, so the cached hash is no longer valid
            this._md5hash = null;
        }
        return delegate.setBinaryStream(pos);
    }

    @Override
    public void truncate(long len) throws SQLException {
        synchronized (this) {
            // Contents change, so the cached hash is no longer valid
            this._md5hash = null;
            delegate.truncate(len);
        }
    }

    @Override
    public void free() throws SQLException {
        // delegate is final and checked non-null in the constructor, so this branch is not reached
        // through this class.
        if (delegate == null) {
            log.log(Level.WARNING, "This BLOB has already had free() called on it: " + this, new RuntimeException("Stack trace only"));
        } else {
            try {
                // The hash is computed before freeing because the delegate's contents may be
                // unreadable afterwards; a failure here must not stop the delegate from being
                // freed.
                getMd5Hash();
            } catch (Throwable t) {
                log.log(Level.WARNING, "Could not generate MD5 hash in free(). Will continue with the rest of the free() implementation. " + this, t);
            } finally {
                delegate.free();
            }
        }
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return delegate.getBinaryStream(pos, length);
    }
}
