package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Small stream helpers shared by the library classes. */
public class IOUtils {
	/** Reads the stream to its end as UTF-8 text; the stream is left open. */
	public static String inputStreamAsString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole content is held in memory, copied 4096 bytes at a time.
		writeInputToOutput(in, out, 4096);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Copies in to out until in ends; neither stream is closed. */
	public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		// Only -1 ends the copy. A read of 0 bytes writes nothing and the loop goes on.
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
	}
}
