package com.nortetix.fmkit;

/** A four-letter code, as FileMaker names the streams of container data. */
public class QuadChar {
	public static final QuadChar FileData = new QuadChar("FILE");
	public static final QuadChar ImagePng = new QuadChar("PNGf");
	/** The file name stream of container data. */
	public static final QuadChar FileName = new QuadChar("FNAM");
	/** The image size stream of container data: height and width as two shorts. */
	public static final QuadChar ImageSize = new QuadChar("SIZE");

	private final String code;

	public QuadChar(String code) {
		this.code = code;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and the hash go by the code text alone, so new QuadChar("FILE") equals
		// FileData.
		return o instanceof QuadChar && ((QuadChar) o).code.equals(code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		return code;
	}
}
