package com.nortetix.fmkit;

/** An error that a plug-in function reports, with its error code. */
public class PluginException extends FMException {
	/**
	 * The superclass takes the error code first, then the message.
	 */
	public PluginException(String message, short errorCode) {
		super(errorCode, message);
	}
}
