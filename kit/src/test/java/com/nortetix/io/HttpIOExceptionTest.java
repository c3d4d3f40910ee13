/*
 * Checks what an HttpIOException keeps from a failed HTTP exchange.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpIOExceptionTest {
	@Test
	void carriesTheResponseAndACopyOfItsHeaders() throws Exception {
		URL url = new URL("http://127.0.0.1:8080/report");
		Map<String, List<String>> headers = new HashMap<String, List<String>>(Map.of("Retry-After", List.of("30")));
		SocketTimeoutException cause = new SocketTimeoutException("Read timed out");
		HttpIOException e = new HttpIOException(cause, url, "Service Unavailable", 503, headers);
		// Clearing the caller's map afterwards still leaves Retry-After in the exception, so the
		// exception holds its own copy of the headers.
		headers.clear();
		// The message joins the response code with the cause's message, not with the response
		// text.
		assertEquals("HTTP 503: Read timed out", e.getMessage());
		assertSame(cause, e.getCause());
		assertEquals(List.of("30"), e.getHeaders().get("Retry-After"));
		assertEquals(503, e.getResponseCode());
		// Without a cause, headers passed as null stay null.
		assertNull(new HttpIOException(url, "Not Found", 404, null).getHeaders());
	}
}
