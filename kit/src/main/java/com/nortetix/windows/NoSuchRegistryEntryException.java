package com.nortetix.windows;

/** Thrown when reg query finds no value for the location and key asked for. */
public class NoSuchRegistryEntryException extends Exception {
	/**
	 * A checked exception, so callers must catch or declare a missing entry.
	 */
	public NoSuchRegistryEntryException(String message) {
		super(message);
	}
}
