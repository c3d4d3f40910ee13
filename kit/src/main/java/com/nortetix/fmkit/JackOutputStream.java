package com.nortetix.fmkit;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The request side of the pipe: big-endian numbers, strings as a length and UTF-16 chars, byte arrays as a length and bytes (-1 for null). */
public class JackOutputStream extends DataOutputStream {
	public JackOutputStream(OutputStream out) {
		super(out);
	}

	public void writeUTF16String(String s) throws IOException {
		if (s == null) {
			writeInt(-1);
		} else {
			// The length counts UTF-16 chars: "ab" is sent as 00000002 0061 0062.
			writeInt(s.length());
			writeChars(s);
		}
	}

	public void writeByteArray(byte[] bytes) throws IOException {
		if (bytes == null) {
			writeInt(-1);
		} else {
			writeInt(bytes.length);
			write(bytes);
		}
	}
}
