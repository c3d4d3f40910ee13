package com.nortetix.fmkit;

/** An error with a FileMaker error code. */
public class FMException extends RuntimeException {
	private final short errorCode;

	/**
	 * Unchecked, so it can pass through callbacks without throws clauses.
	 */
	public FMException(short errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public short getErrorCode() {
		return errorCode;
	}
}
