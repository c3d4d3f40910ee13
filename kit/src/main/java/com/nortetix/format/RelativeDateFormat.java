/*
 * Formats a Date as an English phrase relative to the current time, such as "5 minutes ago" or
 * "two days from now". The difference is rounded to seconds and reported in the coarsest fitting
 * unit. The past suffix is fixed, while the future suffix can be changed or removed through the
 * setter. Parsing is not supported.
 */
package com.nortetix.format;

import com.nortetix.shared.StringUtils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RelativeDateFormat extends Format
{
	private final String pastTerm = "ago";
	private String futureTerm = "from now";

	@Override
	public StringBuffer format(Object obj, @NotNull StringBuffer toAppendTo, @NotNull FieldPosition pos)
	{
		// A non-Date argument throws ClassCastException, and null formats as an empty string.
		final String str = formatWorker((Date) obj);
		// The end index is the phrase length, not an offset into existing buffer content.
		pos.setEndIndex(str.length());
		return toAppendTo.append(str);
	}

	private String formatWorker(Date date)
	{
		if (date == null) return "";

		final long now = System.currentTimeMillis();
		final long when = date.getTime();
		// Rounds to the nearest second: a difference of -1499 ms becomes -1, so it reads "one
		// second ago".
		long seconds = Math.round((when - now) / 1000.0);
		boolean inThePast = seconds < 0;
		// A null future term from the setter becomes empty, leaving no suffix.
		String term = StringUtils.emptyStringForNull(inThePast ? pastTerm : futureTerm);
		if (!StringUtils.isEmpty(term) && !Character.isWhitespace(term.charAt(0))) term = " " + term;
		seconds = Math.abs(seconds);
		if (seconds < 60) return seconds == 1 ? "one second" + term : numFormat((int) seconds) + " seconds" + term;
		if (seconds < 120) return "a minute" + term;
		long minutes = seconds / 60;
		// Minutes are truncated below 45 minutes: 150 seconds reads "2 minutes".
		if (seconds < 2700) return minutes + " minutes" + term;
		if (seconds < 5400) return "an hour" + term;
		long hours = minutes / 60;
		// Hours are rounded: 9000 seconds is 150 minutes, and (150 + 30) / 60 gives 3 hours.
		if (seconds < 86400) return (minutes + 30) / 60 + " hours" + term;
		// One to two days away reads "yesterday" or "tomorrow", with no suffix.
		if (seconds < 172800) return inThePast ? "yesterday" : "tomorrow";
		long days = hours / 24;
		if (seconds < 2592000) return days + " days" + term;
		int months = (int) (days / 30);
		// Months are 30-day blocks up to 360 days; 45 days gives one month.
		if (seconds < 31104000) return months <= 1 ? "one month" + term : numFormat(months) + " months" + term;
		// From 360 to 364 days, years is 0, which the check below still reports as "one year".
		int years = (int) (days / 365);
		return years <= 1 ? "one year" + term : numFormat(years) + " years" + term;
	}

	private String numFormat(int howMany)
	{
		// Only seconds, months and years go through here; minutes, hours and days always print as
		// digits.
		switch (howMany)
		{
			case 0:
				return "zero";
			case 1:
				return "one";
			case 2:
				return "two";
			case 3:
				return "three";
			case 4:
				return "four";
			case 5:
				return "five";
			case 6:
				return "six";
			case 7:
				return "seven";
			case 8:
				return "eight";
			case 9:
				return "nine";
			case 10:
				return "ten";
			case 11:
				return "eleven";
			case 12:
				return "twelve";
			case 13:
				return "thirteen";
			default:
				return String.valueOf(howMany);
		}
	}

	@Override
	public Object parseObject(String source, @NotNull ParsePosition pos)
	{
		throw new UnsupportedOperationException("RelativeDateFormat does not support parsing text input");
	}

	public void setFutureTerm(@Nullable String futureTerm)
	{
		this.futureTerm = futureTerm;
	}

	public String getFutureTerm()
	{
		return futureTerm;
	}
}
