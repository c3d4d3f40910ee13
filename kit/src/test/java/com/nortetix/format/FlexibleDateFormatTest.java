/*
 * Checks that FlexibleDateFormat reads a day written in any of its patterns, writes it back in the
 * first one, and after a failed parse either throws or returns null without moving the
 * ParsePosition.
 */
package com.nortetix.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class FlexibleDateFormatTest {
	@Test
	void parsesAnyOfItsPatternsAndFormatsWithTheFirstOne() throws ParseException {
		FlexibleDateFormat format = new FlexibleDateFormat();
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31");
		assertEquals(day, format.parse("1/31/2024"));
		assertEquals(day, format.parse("2024-01-31"));
		// The same day again, in the form with a two-digit year.
		assertEquals(day, format.parse("01.31.24"));
		assertEquals("1/31/2024", format.format(day));
	}

	@Test
	void aPatternThatWorkedLastTimeDoesNotShutOutTheOthers() throws ParseException {
		FlexibleDateFormat format = new FlexibleDateFormat("yyyy-MM-dd", "d.M.yyyy");
		// Each pair is parsed in both orders, so a success with one pattern must not leave the
		// other pattern unusable on the next call.
		assertEquals(format.parse("2024-03-01"), format.parse("1.3.2024"));
		assertEquals(format.parse("1.3.2024"), format.parse("2024-03-01"));
		assertThrows(ParseException.class, () -> format.parse("tomorrow"));
		ParsePosition position = new ParsePosition(0);
		assertNull(format.parse("tomorrow", position));
		assertEquals(0, position.getIndex());
	}
}
