package com.nortetix;

/** The operating system this JVM runs on. */
public class Platform {
	/**
	 * A missing os.name property defaults to empty text, so neither check matches.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "");

	public static boolean isWin() {
		return OS_NAME.startsWith("Windows");
	}

	public static boolean isMac() {
		return OS_NAME.startsWith("Mac");
	}
}
