package com.nortetix.fmkit;

import java.io.IOException;

/** Writes the payload of a request to FileMaker. */
public interface PipeMessageSource {
	/**
	 * The payload goes to an in-memory buffer that is flushed after this returns and only then
	 * sent.
	 */
	void write(JackOutputStream out) throws IOException;
}
