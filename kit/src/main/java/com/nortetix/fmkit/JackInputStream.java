/*
 * Decodes replies in JackOutputStream's format: a big-endian int length followed by that many
 * UTF-16 chars or bytes.
 */
package com.nortetix.fmkit;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The reply side of the pipe; reads what {@link JackOutputStream} writes. */
public class JackInputStream extends DataInputStream {
	public JackInputStream(InputStream in) {
		super(in);
	}

	public String readUTF16String() throws IOException {
		int length = readInt();
		// Any negative length, not only the writer's -1, reads as null.
		if (length < 0) {
			return null;
		}
		char[] chars = new char[length];
		for (int n = 0; n < length; n++) {
			chars[n] = readChar();
		}
		return new String(chars);
	}

	public byte[] readByteArray() throws IOException {
		int length = readInt();
		if (length < 0) {
			return null;
		}
		byte[] result = new byte[length];
		// Throws EOFException if the reply ends before length bytes arrive.
		readFully(result);
		return result;
	}
}
