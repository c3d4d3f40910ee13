package com.nortetix.windows;

/** Thrown when reg add does not report success. */
public class WindowsRegistryAccessException extends Exception {
	/**
	 * A checked exception, so callers must catch or declare a failed reg add.
	 */
	public WindowsRegistryAccessException(String message) {
		super(message);
	}
}
