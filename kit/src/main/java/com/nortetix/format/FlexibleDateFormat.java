/*
 * A DateFormat that parses text by trying several patterns in turn but formats with one fixed
 * pattern. It remembers which parser succeeded last and tries that one first on the next call. The
 * names SHORT, MEDIUM and LONG in the pattern list select the locale's default date styles instead
 * of a pattern.
 */
package com.nortetix.format;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FlexibleDateFormat extends DateFormat
{
	public static final String SHORT = "SHORT";
	public static final String MEDIUM = "MEDIUM";
	public static final String LONG = "LONG";

	private DateFormat[] parsers;
	/**
	 * Index of the parser that last succeeded; zero also serves as "nothing remembered".
	 */
	private int currentIndex;
	private DateFormat formatObject;

	public FlexibleDateFormat()
	{
		// Output uses M/d/yyyy whichever pattern parsed the input.
		this(new String[] {"M/d/yy", "M/d/yyyy", SHORT, MEDIUM, LONG, "MMMMM dd, yyyy", "MM.dd.yy",
											 "MMMMMddyyyy", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy", "E, d MMM yyyy HH:mm:ss z" }, "M/d/yyyy");
	}

	public FlexibleDateFormat(String ... dateFormatStrings)
	{
		// The first pattern doubles as the output pattern; an empty array fails here with an index
		// error before the constructor below can reject it.
		this(dateFormatStrings, dateFormatStrings[0]);
	}

	public FlexibleDateFormat(String[] parseStrings, String formatString)
	{
		if (parseStrings == null || parseStrings.length == 0) throw new IllegalArgumentException("No parseStrings specified.");
		parsers = new SimpleDateFormat[parseStrings.length];
		for (int i = 0; i < parseStrings.length; i++)
		{
			String eachString = parseStrings[i];
			DateFormat eachFormat;
			if (eachString.equals(SHORT)) eachFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			else if (eachString.equals(MEDIUM)) eachFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			else if (eachString.equals(LONG)) eachFormat = DateFormat.getDateInstance(DateFormat.LONG);
			else eachFormat = new SimpleDateFormat(eachString);
			parsers[i] = eachFormat;
		}
		formatObject = new SimpleDateFormat(formatString);
	}

	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
	{
		return formatObject.format(date, toAppendTo, fieldPosition);
	}

	public Date parse(String source, ParsePosition pos)
	{
		try
		{
			Date result = tryToParseDate(source);
			// On success the position moves past the whole source, whatever the parser consumed;
			// on failure null is returned and pos is left unchanged.
			if (pos != null) pos.setIndex(pos.getIndex() + source.length());
			return result;
		} catch (ParseException e)
		{
			return null;
		}
	}

	public Date parse(String source) throws ParseException
	{
		return tryToParseDate(source);
	}

	private Date tryToParseDate(String dateString) throws ParseException
	{
		// Try the parser that worked last time first.
		if (currentIndex > 0) try
		{
			return parsers[currentIndex].parse(dateString);
		} catch (ParseException e)
		{
			// After a miss the scan restarts from the first pattern, trying the remembered one
			// again along the way.
			currentIndex = 0;
		}
		ParseException lastException = null;
		for (int i = 0; i < parsers.length; i++)
		{
			DateFormat eachFormat = parsers[i];
			try
			{
				// The first pattern that accepts the text wins, so the order of the list decides
				// ambiguous input.
				Date result = eachFormat.parse(dateString);
				currentIndex = i;
				return result;
			} catch (ParseException e)
			{
				lastException = e;
			}
		}
		// The constructor guarantees at least one parser, so this holds the last parser's
		// exception.
		throw lastException;
	}
}
