package com.nortetix.shared;

/** Small string helpers shared by the library classes. */
public class StringUtils {
	/** Platform line separator. */
	public static final String CR = System.getProperty("line.separator");

	public static boolean isEmpty(CharSequence s) {
		// null counts as empty, so callers need no separate null check.
		return s == null || s.length() == 0;
	}

	public static String emptyStringForNull(String s) {
		return s == null ? "" : s;
	}

	/** Counts the non-overlapping occurrences of pattern in s. */
	public static int patternCount(String s, String pattern) {
		int count = 0;
		// The search resumes after the end of each match, so "aaaa" holds "aa" twice, not three
		// times.
		for (int i = s.indexOf(pattern); i >= 0; i = s.indexOf(pattern, i + pattern.length())) {
			count++;
		}
		return count;
	}

	/** Appends s to sb with the five XML special characters escaped. */
	public static void escapeXMLString(String s, StringBuilder sb) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
	}
}
