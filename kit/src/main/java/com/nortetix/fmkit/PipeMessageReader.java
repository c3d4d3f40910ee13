package com.nortetix.fmkit;

import java.io.IOException;

/** Reads FileMaker's reply to a request. */
public interface PipeMessageReader<E> {
	/**
	 * This is called once per request with a stream over the whole reply, which may be empty.
	 */
	E read(JackInputStream in) throws IOException;
}
