package com.nortetix.exception;

/** The user canceled the operation. */
public class UserCanceledException extends Exception {
	/**
	 * Checked, so every caller must handle or declare a cancel.
	 */
	public UserCanceledException(String message) {
		super(message);
	}
}
