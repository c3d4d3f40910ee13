/*
 * Carries the FileMaker error code from a refused script trigger, with a message naming the script
 * and its file.
 */
package com.nortetix.fmkit;

/** FileMaker refused to queue a script. */
public class FmScriptException extends FMException {
	public FmScriptException(short errorCode, String filename, String scriptName) {
		super(errorCode, "FileMaker error " + errorCode + " triggering script '" + scriptName + "' in file '" + filename + "'");
	}
}
