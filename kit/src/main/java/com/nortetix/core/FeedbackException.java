package com.nortetix.core;

/**
 * A failure whose message is meant for the user, such as a call made in the wrong order or a
 * value that cannot be used.
 */
public class FeedbackException extends Exception {
	/**
	 * Fixed so that serialized instances stay compatible when this class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public FeedbackException(String message) {
		super(message);
	}

	/**
	 * The message is the cause's class and message, e.g. "java.lang.ClassNotFoundException: org.Driver".
	 */
	public FeedbackException(Throwable cause) {
		super(cause);
	}
}
