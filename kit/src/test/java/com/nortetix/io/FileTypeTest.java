/*
 * Checks how file names map to FileType values, and that each type's MIME type is a plain type and
 * subtype.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FileTypeTest {
	@Test
	void fileNamesMapToTypesByTheirLastSuffix() {
		// Only the last suffix counts: the middle part of the name is ignored, and tar.gz maps to
		// gzip.
		assertEquals(FileType.png, FileType.fileTypeForFileName("chart.final.png"));
		assertEquals("image/png", FileType.png.getMimeType());
		assertEquals(FileType.jpeg, FileType.fileTypeForFileName("photo.jpeg"));
		assertEquals("jpg", FileType.jpeg.getPrimaryExtension());
		assertEquals(FileType.binary, FileType.fileTypeForFileName("README"));
		// Suffixes match regardless of case, and jpg maps to the same type as jpeg.
		assertEquals(FileType.jpeg, FileType.fileTypeForFileName("photo.JPG"));
		assertEquals(FileType.gzip, FileType.fileTypeForFileName("backup.tar.gz"));
	}

	@Test
	void everyMimeTypeIsABareTypeAndSubtype() {
		for (FileType type : FileType.values()) {
			assertTrue(type.getMimeType().matches("[a-z]+/[-+.a-z0-9]+"), type + ": '" + type.getMimeType() + "'");
		}
	}
}
