package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Answers the one HTTP request that arrives on an accepted socket with an HTTP/1.0 response:
 * status 200, the mime type as Content-Type, and as body either the string set with
 * setResponseString (sent by sendResponse) or the bytes written to getOutputStream.
 */
public class HttpServer {
	private final Socket socket;
	private boolean requestRead;
	private String path;
	/**
	 * This is the Content-Type until setMimeType is called. It must be set before the head is
	 * written to take effect.
	 */
	private String mimeType = "text/plain";
	private String responseString;
	private OutputStream outputStream;
	/**
	 * Set when either response method begins. Each of them may run only once, and close does
	 * nothing until it is set.
	 */
	private boolean responseStarted;

	public HttpServer(Socket socket) {
		this.socket = socket;
	}

	/**
	 * The request target as the client sent it, with its query string, e.g. "/abc?x=1". The request
	 * line and headers are read on the first call.
	 *
	 * @throws IOException if the request cannot be read or its request line is malformed
	 */
	public String getPath() throws IOException {
		readRequest();
		return path;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}

	/**
	 * Sends the status line and headers, and returns the stream for the response body. The body has
	 * no Content-Length: it ends when the connection is closed.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			// getOutputStream after sendResponse fails here. Repeated calls after the first return
			// the same stream.
			if (responseStarted) {
				throw new IllegalStateException("The response has already been sent");
			}
			readRequest();
			responseStarted = true;
			outputStream = socket.getOutputStream();
			// -1 leaves out Content-Length, so the body ends when close shuts the socket.
			outputStream.write(responseHead(-1));
			outputStream.flush();
		}
		return outputStream;
	}

	/**
	 * Sends the response string (UTF-8, empty if none was set) with its Content-Length.
	 */
	public void sendResponse() throws IOException {
		if (responseStarted) {
			throw new IllegalStateException("The response has already been sent");
		}
		// The request is read first: closing a socket with unread input may reset the connection
		// and lose the response. A request that cannot be read still gets the answer.
		try {
			readRequest();
		} catch (IOException ex) {
			// the answer is sent anyway
		}
		responseStarted = true;
		// A null response string sends an empty body with Content-Length 0.
		byte[] body = (responseString == null ? "" : responseString).getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		// Head and body go out in one write. 128 is only the starting capacity, and the buffer
		// grows for a longer head.
		ByteArrayOutputStream response = new ByteArrayOutputStream(body.length + 128);
		response.write(responseHead(body.length));
		response.write(body);
		response.writeTo(out);
		out.flush();
	}

	/**
	 * Closes the connection once a response has been sent or its body begun. Before that it
	 * closes nothing, so that a response (an error report, say) can still be set and sent.
	 */
	public void close() throws IOException {
		if (responseStarted) {
			socket.close();
		}
	}

	private byte[] responseHead(long contentLength) {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.0 200 OK\r\n");
		sb.append("Content-Type: ").append(mimeType).append("\r\n");
		if (contentLength >= 0) {
			sb.append("Content-Length: ").append(contentLength).append("\r\n");
		}
		sb.append("Connection: close\r\n\r\n");
		// One byte per char, so a mime type outside ISO-8859-1 is replaced by the encoder.
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Reads the request line and the header lines up to the empty line, once. */
	private void readRequest() throws IOException {
		if (requestRead) {
			if (path == null) {
				throw new IOException("The HTTP request could not be read");
			}
			return;
		}
		// Marked before reading, so a request that fails once is not read again. Later calls see
		// the null path and throw.
		requestRead = true;
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String requestLine = readLine(in);
		if (requestLine == null) {
			throw new IOException("The connection was closed before a request was sent");
		}
		// "GET /abc?x=1 HTTP/1.1": method, target and version, separated by spaces
		String[] parts = requestLine.trim().split(" +");
		// Two tokens, with no version, are accepted. One token or more than three are rejected.
		if (parts.length < 2 || parts.length > 3) {
			throw new IOException("Malformed HTTP request line '" + requestLine + "'");
		}
		// The headers carry nothing this server uses, but they are read to the empty line that ends
		// them.
		for (;;) {
			String header = readLine(in);
			// End of stream also ends the headers, so a request cut short after its request line
			// still gets a path.
			if (header == null || header.length() == 0) {
				break;
			}
		}
		// path is set only after the headers are read, so any failure above leaves it null.
		path = parts[1];
	}

	/** A line without its CR LF, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// A bare LF also ends a line. The trailing CR of a CR LF ending is removed below.
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				// At end of stream a partial line is returned as it is. Only an empty one gives
				// null.
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			}
			line.write(c);
		}
		String result = line.toString(StandardCharsets.ISO_8859_1);
		return result.endsWith("\r") ? result.substring(0, result.length() - 1) : result;
	}
}
