package com.nortetix.fm;

import com.nortetix.shared.StringUtils;

import org.jetbrains.annotations.Nullable;

/**
 * A FileMaker FMPXMLRESULT document without fields or rows, built as a string. FileMaker reads
 * its ERRORCODE, so it answers an XML import that failed.
 */
public class FMPXMLExport {
	/** Namespace of the FMPXMLRESULT grammar. */
	static final String NAMESPACE = "http://www.filemaker.com/fmpxmlresult";
	/** Format of DATE values, also named in the DATABASE element. */
	static final String DATE_FORMAT = "M/d/yyyy";
	/** Format of TIME values, also named in the DATABASE element. */
	static final String TIME_FORMAT = "HH:mm:ss";

	/**
	 * Stays 0 until setErrorCode is called.
	 */
	private int errorCode;

	/**
	 * The FileMaker error code reported, 0 (the default) for none.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getXMLString() {
		StringBuilder sb = new StringBuilder();
		// An empty result: the NAME is empty and RECORDS is 0.
		appendHeader(sb, errorCode, null, "0");
		sb.append("<METADATA></METADATA>\n");
		sb.append("<RESULTSET FOUND=\"0\"></RESULTSET>\n");
		sb.append("</FMPXMLRESULT>\n");
		return sb.toString();
	}

	/**
	 * Appends the XML declaration and the elements up to METADATA: FMPXMLRESULT's start tag,
	 * ERRORCODE, PRODUCT and DATABASE.
	 *
	 * @param records the DATABASE element's RECORDS value; empty if the count is not known yet
	 */
	static void appendHeader(StringBuilder sb, int errorCode, @Nullable String databaseName, String records) {
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<FMPXMLRESULT xmlns=\"").append(NAMESPACE).append("\">\n");
		sb.append("<ERRORCODE>").append(errorCode).append("</ERRORCODE>\n");
		sb.append("<PRODUCT BUILD=\"\" NAME=\"Nortetix FileMaker plug-in kit\" VERSION=\"\"/>\n");
		sb.append("<DATABASE DATEFORMAT=\"").append(DATE_FORMAT).append("\" LAYOUT=\"\" NAME=\"");
		// Escaped because the name goes inside an attribute value; null gives an empty NAME.
		StringUtils.escapeXMLString(StringUtils.emptyStringForNull(databaseName), sb);
		// records is appended without escaping, so callers pass digits or an empty string.
		sb.append("\" RECORDS=\"").append(records).append("\" TIMEFORMAT=\"").append(TIME_FORMAT).append("\"/>\n");
	}
}
