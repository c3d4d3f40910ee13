package com.nortetix.fmkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The channel to FileMaker: a request is a {@link CodeToParent} code, the parent thread id and a payload,
 * sent as bytes through the native plug-in library; the reply comes back the same way.
 */
public class Pipe {
	/**
	 * The instance is created eagerly, and callback uses no other fields, so every caller shares
	 * it.
	 */
	private static final Pipe instance = new Pipe();

	public static Pipe getInstance() {
		return instance;
	}

	/**
	 * Sends a request and reads its reply.
	 * @param source writes the payload; may be null for a request without one
	 * @param reader reads the reply; may be null when no reply is wanted, and then null is returned
	 */
	public <E> E callback(CodeToParent code, long parentThreadId, PipeMessageSource source, PipeMessageReader<E> reader) {
		try {
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			if (source != null) {
				JackOutputStream out = new JackOutputStream(request);
				source.write(out);
				out.flush();
			}
			// The code goes over as the enum's ordinal, so reordering CodeToParent constants
			// changes what the native side receives. A request without a source sends an empty
			// array.
			byte[] reply = _send(code.ordinal(), parentThreadId, request.toByteArray());
			if (reader == null) {
				return null;
			}
			// A null reply is read as an empty stream, so the reader sees end of input rather than
			// null.
			return reader.read(new JackInputStream(new ByteArrayInputStream(reply == null ? new byte[0] : reply)));
		} catch (IOException e) {
			// IOException is wrapped unchecked so callers of callback need not declare it.
			throw new UncheckedIOException("Pipe request " + code + " failed", e);
		}
	}

	private static native byte[] _send(int code, long parentThreadId, byte[] request);
}
