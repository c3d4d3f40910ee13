/*
 * Exercises FileBlob, a Blob whose bytes come from a file that can be deleted when the blob is
 * freed. The tests check the length, whole and ranged streams, and what free does to the file and
 * to streams already open. They also check how a blob behaves when its file is missing.
 */
package com.nortetix.database;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileBlobTest {
	@TempDir
	Path dir;

	@Test
	void readsTheFileAndDeletesItWhenFreed() throws Exception {
		Path file = Files.write(dir.resolve("data.bin"), "0123456789".getBytes(US_ASCII));
		FileBlob blob = new FileBlob(file.toFile(), true);
		assertEquals(10, blob.length());
		InputStream whole = blob.getBinaryStream();
		assertEquals("0123456789", new String(whole.readAllBytes(), US_ASCII));
		// Positions count from 1 as in JDBC, so position 4 is the character '3', and a length of 7
		// reaches the last byte.
		try (InputStream tail = blob.getBinaryStream(4, 7)) {
			assertEquals("3456789", new String(tail.readAllBytes(), US_ASCII));
		}
		assertEquals("2345", new String(blob.getBinaryStream(3, 4).readAllBytes(), US_ASCII));
		InputStream part = blob.getBinaryStream(3, 4);
		// Freeing with the delete flag true removes the file and breaks both streams opened before
		// it. Asking for a new stream afterwards is refused with IllegalStateException.
		blob.free();
		assertFalse(Files.exists(file));
		assertThrows(IOException.class, whole::read);
		assertThrows(IOException.class, part::read);
		assertThrows(IllegalStateException.class, blob::getBinaryStream);
	}

	@Test
	void keepsTheFileUnlessAskedAndReportsAMissingOne() throws Exception {
		Path file = Files.write(dir.resolve("kept.bin"), new byte[3]);
		new FileBlob(file.toFile(), false).free();
		assertTrue(Files.exists(file));
		FileBlob missing = new FileBlob(dir.resolve("missing.bin").toFile(), false);
		// A missing file is not an error until it is read: its length is 0, and only opening a
		// stream throws SQLException, even for an empty range.
		assertEquals(0, missing.length());
		assertThrows(SQLException.class, missing::getBinaryStream);
		assertThrows(SQLException.class, () -> missing.getBinaryStream(1, 0));
	}
}
