/*
 * Checks BasicTypeConverter.convertObjectToClass, which takes a value, a nullable flag and a
 * target class. The tests cover plain text, dates, times, big numbers and raw bytes. One test
 * covers ordinary conversions, one how a byte array maps to a number by its length, and one how
 * blank, null or unreadable input behaves with each setting of the flag.
 */
package com.nortetix.data;

import static com.nortetix.data.BasicTypeConverter.convertObjectToClass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class BasicTypeConverterTest {
	@Test
	void convertsToTheRequestedClass() {
		// Surrounding spaces, a leading plus sign and a thousands comma are expected to be dropped
		// before parsing, and "Yes" is expected to read as true.
		assertEquals(42, convertObjectToClass(" 42 ", false, int.class));
		assertEquals((short) 7, convertObjectToClass("7", false, short.class));
		assertEquals(3.5, convertObjectToClass(" +3.5", false, Double.class));
		assertEquals(1234L, convertObjectToClass("1,234", false, Long.class));
		assertEquals(true, convertObjectToClass("Yes", false, Boolean.class));
		// A month/day/year date and an hour:minute time without seconds are both expected to
		// parse.
		assertEquals(Date.valueOf("2024-01-31"), convertObjectToClass("1/31/2024", false, Date.class));
		assertEquals(Time.valueOf("13:45:00"), convertObjectToClass("13:45", false, Time.class));
		Timestamp timestamp = Timestamp.valueOf("2024-01-31 13:45:10");
		assertEquals(timestamp, convertObjectToClass("2024-01-31 13:45:10", false, Timestamp.class));
		assertEquals("2024-01-31 13:45:10", convertObjectToClass(timestamp, false, String.class));
		BigInteger big = new BigInteger("12345678901234567890123");
		assertEquals(new BigDecimal(big), convertObjectToClass(big, false, BigDecimal.class));
		// The default zone is moved far from UTC, which shows that a SQL date still prints its own
		// calendar day. The finally block restores the zone so later tests are not affected.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals("2024-05-06", convertObjectToClass(Date.valueOf("2024-05-06"), false, String.class));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void byteArraysReadAsBigEndianNumbersOfTheirSize() {
		// The array's length picks the type: 1 byte gives a Byte, 2 a Short, 3 an Integer and 5 a
		// Long. The first byte is the most significant, so {1, 0} is 256, and 0xFF alone is -1.
		assertEquals((byte) -1, convertObjectToClass(new byte[] {(byte) 0xFF}, false, Number.class));
		assertEquals((short) 256, convertObjectToClass(new byte[] {1, 0}, false, Number.class));
		assertEquals(65536, convertObjectToClass(new byte[] {1, 0, 0}, false, Number.class));
		assertEquals(1L << 32, convertObjectToClass(new byte[] {1, 0, 0, 0, 0}, false, Number.class));
		// A single byte of 1 is expected to become the text "true". Eight bytes become the decimal
		// of a big-endian long: 0,0,0,1,0,0,0,0 is 2^32, which is 4294967296.
		assertEquals("true", convertObjectToClass(new byte[] {1}, false, String.class));
		assertEquals("4294967296", convertObjectToClass(new byte[] {0, 0, 0, 1, 0, 0, 0, 0}, false, String.class));
	}

	@Test
	void emptyOrBadInputFollowsNullableOrFails() {
		// Blank text gives null only when nullable is true. With false, null gives 0 but blank
		// text fails, and so do an unreadable time and a java.util.Date target.
		assertNull(convertObjectToClass("  ", true, Integer.class));
		assertEquals(0, convertObjectToClass(null, false, Integer.class));
		assertThrows(IllegalArgumentException.class, () -> convertObjectToClass("  ", false, Integer.class));
		assertThrows(IllegalArgumentException.class, () -> convertObjectToClass("noon", false, Time.class));
		assertThrows(IllegalArgumentException.class, () -> convertObjectToClass("1", false, java.util.Date.class));
	}
}
