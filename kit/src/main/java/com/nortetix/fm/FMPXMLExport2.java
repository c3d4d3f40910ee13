package com.nortetix.fm;

import com.nortetix.shared.StringUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Streams a FileMaker FMPXMLRESULT document to an output stream, row by row: the header and the
 * fields are written by the constructor, each row by addRow, and the end of the document by close.
 * Values are written as FileMaker reads them for the field's type: NUMBER as plain decimals, DATE
 * as M/d/yyyy, TIME as HH:mm:ss, TIMESTAMP as M/d/yyyy HH:mm:ss, anything else (TEXT) as text.
 */
public class FMPXMLExport2 {
	/**
	 * A field of the export: its name and its FileMaker type, one of TEXT, NUMBER, DATE, TIME and
	 * TIMESTAMP.
	 */
	public static class FieldElement {
		private final String name;
		private final String type;

		public FieldElement(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}

	private final Writer writer;
	private final FieldElement[] fields;
	/**
	 * SimpleDateFormat keeps state, so one export must not be used from several threads. Formats
	 * use the default time zone.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(FMPXMLExport.DATE_FORMAT);
	private final SimpleDateFormat timeFormat = new SimpleDateFormat(FMPXMLExport.TIME_FORMAT);
	private final SimpleDateFormat timestampFormat = new SimpleDateFormat(FMPXMLExport.DATE_FORMAT + " " + FMPXMLExport.TIME_FORMAT);
	private int rowsAdded;

	/**
	 * Writes the document up to the first row. The number of rows is not known yet, so the
	 * DATABASE element's RECORDS and the RESULTSET's FOUND are left empty.
	 *
	 * @param databaseName the DATABASE element's NAME, or null for none
	 */
	public FMPXMLExport2(OutputStream out, FieldElement[] fields, @Nullable String databaseName) throws IOException {
		// UTF-8 matches the header's declaration. Output is buffered, so nothing need reach the
		// stream before close.
		this.writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		this.fields = fields;
		StringBuilder sb = new StringBuilder();
		// Error code 0; RECORDS is left empty because the row count is not known yet.
		FMPXMLExport.appendHeader(sb, 0, databaseName, "");
		sb.append("<METADATA>\n");
		for (FieldElement eachField : fields) {
			sb.append("<FIELD EMPTYOK=\"YES\" MAXREPEAT=\"1\" NAME=\"");
			StringUtils.escapeXMLString(StringUtils.emptyStringForNull(eachField.name), sb);
			// The type is appended unescaped and must be one of the names that format() checks
			// for.
			sb.append("\" TYPE=\"").append(eachField.type).append("\"/>\n");
		}
		sb.append("</METADATA>\n");
		sb.append("<RESULTSET FOUND=\"\">\n");
		writer.write(sb.toString());
	}

	/**
	 * Writes one row: one value per field, in field order. Null or missing values are written empty.
	 */
	public void addRow(Object[] row) throws IOException {
		// Counted before writing, so the first row gets RECORDID 1.
		rowsAdded++;
		StringBuilder sb = new StringBuilder();
		sb.append("<ROW MODID=\"0\" RECORDID=\"").append(rowsAdded).append("\">");
		for (int i = 0; i < fields.length; i++) {
			// A short row gets empty trailing columns; values past the field count are ignored.
			Object value = i < row.length ? row[i] : null;
			sb.append("<COL><DATA>");
			if (value != null) {
				appendText(sb, format(value, fields[i].type));
			}
			sb.append("</DATA></COL>");
		}
		sb.append("</ROW>\n");
		writer.write(sb.toString());
	}

	public int getRowsAdded() {
		return rowsAdded;
	}

	/**
	 * Ends the document and closes the writer and the output stream.
	 */
	public void close() throws IOException {
		// Writing the end tags can fail; finally still closes the writer and the stream.
		try {
			writer.write("</RESULTSET>\n</FMPXMLRESULT>\n");
		} finally {
			writer.close();
		}
	}

	private String format(Object value, String type) throws IOException {
		// A NUMBER field holding something other than a Number or Boolean falls through to text.
		if ("NUMBER".equals(type) && value instanceof Number) {
			return formatNumber((Number) value);
		}
		if ("NUMBER".equals(type) && value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "1" : "0";
		}
		String pattern = null;
		SimpleDateFormat format = null;
		if ("DATE".equals(type)) {
			pattern = FMPXMLExport.DATE_FORMAT;
			format = dateFormat;
		} else if ("TIME".equals(type)) {
			pattern = FMPXMLExport.TIME_FORMAT;
			format = timeFormat;
		} else if ("TIMESTAMP".equals(type)) {
			// Gives "M/d/yyyy HH:mm:ss".
			pattern = timestampFormat.toPattern();
			format = timestampFormat;
		}
		if (format != null && value instanceof Date) {
			return format.format((Date) value);
		}
		if (pattern != null && value instanceof TemporalAccessor) {
			// java.time values (LocalDate, LocalTime, LocalDateTime) from JDBC 4.2 drivers
			try {
				// Throws DateTimeException when the value lacks a field that the pattern needs,
				// for example a LocalTime in a DATE field.
				return DateTimeFormatter.ofPattern(pattern).format((TemporalAccessor) value);
			} catch (DateTimeException ex) {
				return value.toString();
			}
		}
		if (value instanceof Clob) {
			try {
				Clob clob = (Clob) value;
				// Clob positions start at 1.
				return clob.getSubString(1, (int) clob.length());
			} catch (SQLException ex) {
				throw new IOException("Could not read a CLOB value: " + ex, ex);
			}
		}
		if (value instanceof byte[] || value instanceof Blob) {
			// Binary data cannot be imported from XML.
			return "";
		}
		return value.toString();
	}

	/** Plain decimal notation, without an exponent: 1.0E10 is written 10000000000. */
	private static String formatNumber(Number value) {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Double || value instanceof Float) {
			// NaN and infinities have no BigDecimal form, so they are written empty.
			double d = value.doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return "";
			}
			// Float.toString keeps 0.1f as 0.1 rather than its double expansion
			String shortest = value instanceof Float ? value.toString() : Double.toString(d);
			// For example, 1.0E10 becomes BigDecimal 1.0E10, stripped to 1E+10, and plain gives
			// "10000000000". 2.50 gives "2.5".
			return new BigDecimal(shortest).stripTrailingZeros().toPlainString();
		}
		// Integer, Long and BigInteger are already printed without an exponent.
		return value.toString();
	}

	/**
	 * Appends s XML-escaped. Characters XML 1.0 cannot hold are dropped, and carriage returns
	 * (FileMaker's line breaks) are written as character references, as parsers turn a literal one
	 * into a line feed.
	 */
	private static void appendText(StringBuilder sb, String s) {
		StringBuilder clean = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Keeps tab, LF, CR and everything from 0x20 up except U+FFFE and U+FFFF.
			if (c >= 0x20 ? c != 0xFFFE && c != 0xFFFF : c == '\t' || c == '\n' || c == '\r') {
				clean.append(c);
			}
		}
		StringBuilder escaped = new StringBuilder(clean.length() + 16);
		// CRs are replaced after escaping, so the & of &#13; is not escaped a second time.
		StringUtils.escapeXMLString(clean.toString(), escaped);
		for (int i = 0; i < escaped.length(); i++) {
			char c = escaped.charAt(i);
			if (c == '\r') {
				sb.append("&#13;");
			} else {
				sb.append(c);
			}
		}
	}
}
