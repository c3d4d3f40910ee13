package com.nortetix.io;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Known file formats with their mime types and file extensions.
 */
public enum FileType {
	unknown     ("application/unknown", "dat"),
	binary      ("application/octet-stream", "bin", "exe"),
	gzip        ("application/gzip", "gz"),
	png         ("image/png", "png"),
	jpeg        ("image/jpeg", "jpg", "jpeg"),
	gif         ("image/gif", "gif"),
	tiff        ("image/tiff", "tif", "tiff"),
	html        ("text/html", "htm", "html"),
	css         ("text/css", "css"),
	scss        ("text/x-scss", "scss"),
	javascript  ("application/javascript", "js"),
	plaintext   ("text/plain", "txt"),
	json        ("application/json", "json"),
	map         ("application/x-navimap", "map"),
	markdown    ("text/markdown", "md"),
	pdf         ("application/pdf", "pdf"),
	doc         ("application/msword", "doc"),
	docx        ("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", "docm", "dotx", "dotm"),
	xlsx        ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
	pptx        ("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"),
	zip         ("application/zip", "zip"),
	jar         ("application/java-archive", "jar"),
	opentypefont("application/vnd.ms-fontobject", "eot"),
	outlinefont ("application/font-sfnt", "otf"),
	svg         ("image/svg+xml", "svg"),
	truetypefont("application/font-sfnt", "ttf"),
	woff        ("application/font-woff", "woff"),
	woff2       ("font/woff2", "woff2")

	;
	private static final Logger log = Logger.getLogger(FileType.class.getName());
	private String mimeType;
	private List<String> extensions;

	//~ Constructors ===================================================================================================

	FileType(String mimeType, String... extensions) {
		this.mimeType = mimeType;
		// Arrays.asList gives a fixed-size list over the varargs array, so extensions cannot be
		// added at runtime.
		this.extensions = Arrays.asList(extensions);
	}

	//~ Methods ========================================================================================================

	/**
	 * The likeliest extension for this file type
	 *
	 * @return The primary extension
	 */
	public String getPrimaryExtension() {
		// Every constant passes at least one extension, so index 0 exists. A constant declared
		// without extensions would throw IndexOutOfBoundsException here.
		return extensions.get(0);
	}

	/**
	 * The mime-type associated with this file
	 *
	 * @return The mime-type
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Fetch a {@code FileType} for the given file name. If no type matches the file name, {@link #binary} is returned.
	 *
	 * @param filename The filename
	 *
	 * @return The file type
	 */
	@NotNull
	public static FileType fileTypeForFileName(String filename) {
		// Everything after the last dot is the suffix. With no dot, lastIndexOf gives -1, so the
		// whole name is matched, e.g. "README". Matching ignores case. A null filename throws
		// NullPointerException here.
		String suffix = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		// Constants are scanned in declaration order and the first one listing the suffix wins, so
		// an extension added to two constants resolves to the earlier one.
		for (FileType fileType : values()) {
			if (fileType.extensions.contains(suffix)) {
				return fileType;
			}
		}

		// An unmatched name is logged on every call and never produces an exception.
		log.warning("Could not determine file type for '" + filename + "'; will use binary");
		return binary;
	}
}
