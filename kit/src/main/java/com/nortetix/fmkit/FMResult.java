/*
 * Result type that can be built from a String, Number, Date or InputStream, with one constructor
 * for each.
 */
package com.nortetix.fmkit;

import java.io.InputStream;
import java.util.Date;

public class FMResult {
	public FMResult(final String result) {
		
	}
	
	public FMResult(final Number result) {
		
	}
	
	public FMResult(final Date result) {
		
	}

	public FMResult(final InputStream result) {
		
	}

}
