package com.nortetix.fmkit;

/** FileMaker could not evaluate a calculation or query; the code is FileMaker's error code. */
public class FmCalculationException extends FMException {
	public FmCalculationException(short errorCode) {
		// For example, code 102 gives "FileMaker calculation error 102".
		super(errorCode, "FileMaker calculation error " + errorCode);
	}
}
