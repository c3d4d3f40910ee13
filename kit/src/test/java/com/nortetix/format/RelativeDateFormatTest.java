/*
 * Checks RelativeDateFormat's wording for dates before and after now, and the exact offset at
 * which each span's wording begins.
 */
package com.nortetix.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

class RelativeDateFormatTest {
	private static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	@Test
	void describesADateRelativeToNow() {
		RelativeDateFormat format = new RelativeDateFormat();
		long now = System.currentTimeMillis();
		// The extra minute keeps the date clear of the three-hour boundary, so time passing during
		// the test cannot change the wording.
		assertEquals("3 hours ago", format.format(new Date(now - 3 * HOUR - MINUTE)));
		assertEquals("tomorrow", format.format(new Date(now + 30 * HOUR)));
		// With the future term set to null, a future date is written with no word after the span.
		format.setFutureTerm(null);
		assertEquals("10 days", format.format(new Date(now + 10 * DAY + HOUR)));
		assertEquals("", format.format(null));
	}

	@Test
	void eachSpanStartsAtItsThreshold() {
		RelativeDateFormat format = new RelativeDateFormat();
		long[] ago = {MINUTE, 2 * MINUTE, 45 * MINUTE, 90 * MINUTE, DAY, 2 * DAY, 30 * DAY, 359 * DAY, 360 * DAY, 800 * DAY};
		String[] said = {"a minute ago", "2 minutes ago", "an hour ago", "2 hours ago", "yesterday", "2 days ago", "one month ago",
			"eleven months ago", "one year ago", "two years ago"};
		long now = System.currentTimeMillis();
		for (int i = 0; i < ago.length; i++) {
			// Each date is 200 ms past its offset, so it falls just inside the span that starts
			// there: 45 minutes already reads as an hour, and 359 days still reads as eleven
			// months.
			assertEquals(said[i], format.format(new Date(now - ago[i] - 200)));
		}
	}
}
