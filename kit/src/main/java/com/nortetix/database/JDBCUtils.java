package com.nortetix.database;

import com.nortetix.data.BasicTypeConverter;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JDBCUtils {
	private final static Logger log = Logger.getLogger(JDBCUtils.class.getName());

	/**
	 * Unlike the other overloads, a null statement here reaches close() and its
	 * NullPointerException is caught and logged as a Throwable.
	 */
	public static void closeQuietly(PreparedStatement ps) {
		try {
			ps.close();
		} catch (Throwable e) {
			log.log(Level.WARNING, "Unable to close " + ps, e);
		}
	}

	public static void closeQuietly(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				log.log(Level.WARNING, "Unable to close " + connection, e);
			}
		}
	}

	public static void closeQuietly(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				log.log(Level.WARNING, "Unable to close " + rs, e);
			}
		}
	}

	public static void populateArgs(PreparedStatement ps, Object[] args) throws SQLException {
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// JDBC parameter indexes are 1-based, so args[0] binds to parameter 1.
				ps.setObject(i + 1, args[i]);
			}
		}
	}

	/**
	 * Quotes the provided SQL identifier.
	 *
	 * @param quoteString  The quote string the database uses as a quote
	 * @param schema       optional schema
	 * @param tableName    optional tablename
	 * @param fieldName    optional fieldname
	 * @return the identifier, quoted
	 */
	public static String quoteIdentifier(@NotNull String quoteString, @Nullable String schema, @Nullable String tableName, @Nullable String fieldName) {
		// Each embedded quote is escaped by doubling it. With quote ", schema s, table t and
		// field f the result is "s"."t"."f"; the schema is omitted when there is no table.
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(tableName)) {
			tableName = tableName.replace(quoteString, quoteString + quoteString);
			sb.append(quoteString);
			if (!StringUtils.isEmpty(schema)) {
				schema = schema.replace(quoteString, quoteString + quoteString);
				sb.append(schema).append(quoteString).append('.').append(quoteString);
			}
			sb.append(tableName).append(quoteString);
			if (!StringUtils.isEmpty(fieldName)) {
				sb.append('.');
			}
		}
		if (!StringUtils.isEmpty(fieldName)) {
			fieldName = fieldName.replace(quoteString, quoteString + quoteString);
			sb.append(quoteString).append(fieldName).append(quoteString);
		}
		return sb.toString();
	}

	/**
	 * Dumps the result set as tab-separated text, useful for debugging purposes.
	 *
	 * @param rs           The result set to iterate over and dump
	 * @param output       (Nullable) where to write the dump; if null, the dump is logged
	 * @param rewindOneRow if set, the current row is included before advancing with {@link java.sql.ResultSet#next()}
	 * @throws SQLException if it did not work out
	 */
	public static void dumpResultSet(ResultSet rs, @Nullable Appendable output, boolean rewindOneRow) throws SQLException {
		Appendable _output;
		try {
			ResultSetMetaData meta = rs.getMetaData();
			if (output == null) {
				_output = new StringBuilder();
			} else {
				_output = output;
			}
			for (int n = 0; n < meta.getColumnCount(); n++) {
				_output.append(meta.getColumnName(n + 1)).append("\t");
			}
			// With rewindOneRow the first pass prints the current row without calling next();
			// skipRow is then false, so every later pass advances first.
			for (boolean skipRow = rewindOneRow; skipRow || rs.next(); skipRow = false) {
				_output.append("\n");
				for (int n = 0; n < meta.getColumnCount(); n++) {
					Object value = rs.getObject(n + 1);
					String stringValue = String.valueOf(value);
					_output.append(stringValue).append("\t");
				}
			}
			if (output == null) {
				// Without an output target the whole dump is logged as one INFO message.
				log.info(_output.toString());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String dumpResultSet(ResultSet rs) throws SQLException {
		StringBuilder sb = new StringBuilder();
		dumpResultSet(rs, sb, false);
		return sb.toString();
	}

	public static Collection<? extends String> columnLabelsFor(ResultSet currentRow) throws SQLException {
		ResultSetMetaData metaData = currentRow.getMetaData();
		int columnCount = metaData.getColumnCount();
		ArrayList<String> result = new ArrayList<>(columnCount);
		for (int i = 0; i < columnCount; i++) {
			result.add(metaData.getColumnLabel(i + 1));
		}
		return result;
	}

	/**
	 * Converts a String object to a valid data type for the database connection, based on the SQL metadata.
	 *
	 * @param text     The String to convert
	 * @param dataType SQL DataType
	 * @return Object converted from the String based on the metadata.
	 * @throws InconvertibleValueException on conversion errors
	 */
	public static Object convertStringToDataType(String text, int dataType) throws InconvertibleValueException {
		return convertObjectToDataType(text, dataType, true);
	}

	/**
	 * Converts any Object to a data type allowed by the destination database, using {@link BasicTypeConverter}.
	 * Binary data is returned as a stream. Unsupported SQL types result in an IllegalArgumentException.
	 *
	 * @param nullable true if null is an acceptable value, otherwise null will result in an exception.
	 * @param input    The Object to convert
	 * @param dataType SQL DataType
	 * @return Object converted from the input based on the metadata.
	 * @throws InconvertibleValueException if the input cannot be parsed as a number
	 */
	public static Object convertObjectToDataType(Object input, int dataType, boolean nullable) throws InconvertibleValueException {
		// These types have been taken from the constants defined in 'java.sql.Types'
		try {
			// Types not listed, such as VARBINARY, BLOB or NCHAR, fall to the default and throw
			// IllegalArgumentException.
			switch (dataType) {
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
				case Types.NVARCHAR:
				case Types.LONGNVARCHAR:
				case Types.CLOB:
					return BasicTypeConverter.convertObjectToString(input, nullable);
				case Types.NUMERIC:
				case Types.DECIMAL:
					return BasicTypeConverter.convertObjectToBigDecimal(input, nullable);
				case Types.BIT:
				case Types.BOOLEAN:
					return BasicTypeConverter.convertObjectToBoolean(input, nullable);
				case Types.TINYINT:
					return BasicTypeConverter.convertObjectToByte(input, nullable);
				case Types.FLOAT:
				case Types.REAL:
					return BasicTypeConverter.convertObjectToFloat(input, nullable);
				case Types.DOUBLE:
					return BasicTypeConverter.convertObjectToDouble(input, nullable);
				case Types.SMALLINT:
					return BasicTypeConverter.convertObjectToShort(input, nullable);
				case Types.INTEGER:
					return BasicTypeConverter.convertObjectToInteger(input, nullable);
				case Types.BIGINT:
					return BasicTypeConverter.convertObjectToLong(input, nullable);
				case Types.BINARY:
					return BasicTypeConverter.convertObjectToBinaryStream(input, nullable);
				case Types.DATE:
					return BasicTypeConverter.convertObjectToDate(input, nullable);
				case Types.TIME:
					return BasicTypeConverter.convertObjectToTime(input, nullable);
				case Types.TIMESTAMP:
					return BasicTypeConverter.convertObjectToTimestamp(input, nullable);
				default:
					throw new IllegalArgumentException("Unsupported conversion to SQL type " + dataType + "; will return null for input " + input);
			}
		} catch (NumberFormatException e) {
			// Only NumberFormatException is mapped to InconvertibleValueException; other converter
			// failures propagate unchanged.
			throw new InconvertibleValueException("Could not convert '" + input + "' to desired SQL data type " + dataType, input, e);
		}
	}

	/**
	 * @param dataType SQL data type
	 * @return true if the data type is a text data type, including CLOB and ARRAY.
	 */
	@SuppressWarnings("SimplifiableIfStatement")
	public static boolean isText(int dataType) {
		//noinspection SimplifiableIfStatement
		if (dataType == Types.VARCHAR || dataType == Types.LONGVARCHAR || dataType == Types.CHAR || dataType == Types.CLOB || dataType == Types.ARRAY || dataType == Types.NVARCHAR || dataType == Types.NCHAR) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("SimplifiableIfStatement")
	public static boolean isNumber(int dataType) {
		if (dataType == Types.NUMERIC || dataType == Types.DOUBLE || dataType == Types.INTEGER || dataType == Types.FLOAT || dataType == Types.REAL || dataType == Types.BIGINT || dataType == Types.BIT || dataType == Types.TINYINT || dataType == Types.SMALLINT || dataType == Types.DECIMAL || dataType == Types.BOOLEAN) {
			return true;
		}
		return false;
	}


	/**
	 * Returns the object from the column using the getter that fits the data type.
	 * If a Blob is returned but its length cannot be read, null is returned instead.
	 */
	public static Object getObject(ResultSet rs, int columnIndex, int dataType) throws SQLException {
		Object value;
		switch (dataType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
				value = rs.getString(columnIndex);
				break;
			case Types.BIT:
			case Types.BOOLEAN:
				value = rs.getBoolean(columnIndex);
				break;
			case Types.TINYINT:
				value = rs.getByte(columnIndex);
				break;
			case Types.DECIMAL:
				value = rs.getBigDecimal(columnIndex);
				break;
			case Types.FLOAT:
				value = rs.getFloat(columnIndex);
				break;
			case Types.DOUBLE:
				value = rs.getDouble(columnIndex);
				break;
			case Types.SMALLINT:
				value = rs.getShort(columnIndex);
				break;
			case Types.INTEGER:
				value = rs.getInt(columnIndex);
				break;
			case Types.BIGINT:
				value = rs.getLong(columnIndex);
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				value = rs.getBinaryStream(columnIndex);
				break;
			case Types.BLOB:
				value = rs.getBlob(columnIndex);
				// Calling length() probes the Blob; one that cannot report its length is returned
				// as null rather than as a Blob that fails later.
				if (value != null) {
					try {
						((Blob) value).length();
					} catch (SQLException e) {
						// means this is an incomplete Blob
						value = null;
					}
				}
				break;
			case Types.CLOB:
			case Types.NCLOB:
				value = rs.getClob(columnIndex);
				break;
			case Types.DATE:
				value = rs.getDate(columnIndex);
				break;
			case Types.TIME:
				value = rs.getTime(columnIndex);
				break;
			case Types.TIMESTAMP:
				value = rs.getTimestamp(columnIndex);
				break;
			case Types.ARRAY:
				value = rs.getArray(columnIndex);
				break;
			default:
				value = rs.getObject(columnIndex);
				break;
		}
		return value;
	}

	/**
	 * Helper for new record creation. Inserts dummy values in all required columns (NOT NULL, no auto-enter value,
	 * not part of a unique index).
	 *
	 * @param stmt      The statement that is to execute the operation; this must be open
	 * @param catalog   The catalog to operate on
	 * @param tableName The table name to be inserted into
	 */
	public static void insertEmptyRecord(Statement stmt, @Nullable String catalog, String tableName) throws SQLException {
		insertEmptyRecord(stmt, catalog, tableName, null);
	}

	/**
	 * @param stmt                      The statement that is to execute the operation; this must be open
	 * @param catalog                   The catalog to operate on
	 * @param tableName                 The table name to be inserted into
	 * @param requiredNonAutoEntryFields (optional) If not null, all of the fields required to be set by the user, if any, are added to this collection.
	 */
	public static void insertEmptyRecord(Statement stmt, @Nullable String catalog, String tableName, @Nullable Set<String> requiredNonAutoEntryFields) throws SQLException {
		DatabaseMetaData metaData = stmt.getConnection().getMetaData();
		String quoteString = metaData.getIdentifierQuoteString();
		List<String> requiredColumns = new LinkedList<String>();
		Set<String> uniqueColumnNames = new HashSet<String>();
		ResultSet columns;
		// Index info is 1-based: column 4 is NON_UNIQUE and column 9 is COLUMN_NAME, so this
		// collects columns of unique indexes.
		columns = metaData.getIndexInfo(catalog, null, tableName, true, true);
		while (columns.next()) {
			if (columns.getInt(4) == 0) {
				uniqueColumnNames.add(columns.getString(9));
			}
		}
		columns.close();
		Map<String, Integer> columnNameToDataType = new HashMap<String, Integer>();
		columns = metaData.getColumns(catalog, null, tableName, null);
		while (columns.next()) {
			String columnName = columns.getString(4);
			// Names containing "::" are skipped entirely and never get a dummy value.
			if (columnName.contains("::")) {
				continue;
			}
			columnNameToDataType.put(columnName, columns.getInt(5));
			// Column 11 is NULLABLE, column 12 REMARKS and column 13 COLUMN_DEF. A column counts
			// as auto-enter if its remarks mention autoEnter or it has a default value.
			boolean requiredValue = columns.getInt(11) == DatabaseMetaData.columnNoNulls;
			String fieldComment = columns.getString(12);
			boolean autoEnter = (fieldComment != null && fieldComment.contains("autoEnter")) || !StringUtils.isEmpty(columns.getString(13));
			// Unique columns are left out because one shared dummy value would collide on a second
			// insert.
			if (uniqueColumnNames.contains(columnName)) {
				autoEnter = true; // unique columns get no dummy value
			}
			if (requiredValue && !autoEnter) {
				requiredColumns.add(columnName);
			}
		}
		columns.close();
		if (requiredNonAutoEntryFields != null) {
			requiredNonAutoEntryFields.addAll(requiredColumns);
		}
		StringBuilder sql = new StringBuilder(256);
		sql.append("INSERT INTO " + quoteString + tableName + quoteString);
		// The bare "INSERT INTO table" is kept for the retry path below.
		String plainSql = sql.toString();
		boolean isNativeFileMakerJdbc = stmt.getConnection().getClass().getName().contains("J3Connection");
		// Column 4 of the privileges result is COLUMN_NAME and column 7 is PRIVILEGE; only the
		// first column with INSERT privilege is used.
		if (requiredColumns.size() == 0 && isNativeFileMakerJdbc) { // FileMaker driver: use the first insertable column
			columns = metaData.getColumnPrivileges(catalog, null, tableName, null);
			while (columns.next()) {
				if ("INSERT".equals(columns.getString(7))) {
					requiredColumns.add(columns.getString(4));
					break;
				}
			}
			columns.close();
		}
		if (requiredColumns.size() > 0) {
			sql.append('(');
			String delim = "";
			for (String column : requiredColumns) {
				// Column names are wrapped in quotes without escaping embedded quote characters,
				// unlike quoteIdentifier.
				String quotedIdentifier = quoteString + column + quoteString;
				sql.append(delim + quotedIdentifier);
				delim = ",";
			}
			sql.append(") VALUES(");
			delim = "";
			for (String column : requiredColumns) {
				Object value = randomValueForType(columnNameToDataType.get(column));
				if (value instanceof String) {
					// Values are inlined as SQL literals; only String values are wrapped in single
					// quotes, and a BLOB column inserts the literal text null.
					sql.append(delim + "'" + value + "'");
				} else {
					sql.append(delim + value);
				}
				delim = ",";
			}
			sql.append(")");
		}

		try {
			stmt.executeUpdate(sql.toString(), Statement.RETURN_GENERATED_KEYS);
		} catch (SQLException e) {
			// Error code 201 is the only one that triggers the retry; 303 is rethrown with an
			// explanatory message and all others are rethrown as they are.
			if (e.getErrorCode() != 201) {
				if (e.getErrorCode() == 303) { //definition window open
					throw new SQLException("You or somebody else on the network has the database field definitions window open. This must be closed before proceeding.", e.getSQLState(), 303);
				} else if (e.getErrorCode() == 504) {
					throw e;
				} else {
					throw e;
				}
			}
			// error 201: retry the insert without any column values
			stmt.executeUpdate(plainSql, Statement.RETURN_GENERATED_KEYS);
		}
	}

	/**
	 * @param dataType SQL data type
	 * @return an appropriate dummy value for the data type provided.
	 */
	public static Object randomValueForType(int dataType) {
		Object result;
		if (dataType == Types.DATE) {
			// Dates and times are returned as strings, so the insert puts them in single quotes.
			result = "1/1/2000";
		} else if (dataType == Types.TIMESTAMP) {
			result = "1/1/2000 11:08am";
		} else if (dataType == Types.TIME) {
			result = "11:07am";
		} else if (dataType == Types.BLOB) {
			result = null;
		} else if (isText(dataType)) {
			// The random UUID keeps text dummies distinct between calls.
			result = "com.nortetix.jdbc.JDBCUtils test " + UUID.randomUUID().toString();
		} else {
			result = 1294817777; //weird numeric pattern to make easy to find
		}
		return result;
	}

	/**
	 * Attempts to guess a primary key column name for the provided table. The guess is the single NOT NULL column
	 * that is part of a unique index; if there is not exactly one such column, null is returned.
	 *
	 * @param metaData      The database metadata to use
	 * @param databaseName  (Can be null) The database to search in
	 * @param schema        (Can be null) the schema to search in
	 * @param jdbcTableName The table to search in
	 * @return the likely primary key column of the table, or null if it cannot be determined.
	 * @throws SQLException
	 */
	public static String guessPrimaryKey(DatabaseMetaData metaData, String databaseName, String schema, String jdbcTableName) throws SQLException {
		ResultSet indexes = metaData.getIndexInfo(databaseName, schema, jdbcTableName, true, true);
		int indexCount = 0;
		String pkColumn = null;
		while (indexes.next()) {
			// NON_UNIQUE equal to 0 marks a unique index entry; column 9 is the column name.
			if (indexes.getInt(4) != 0) {
				continue;
			}
			String uniqueColumn = indexes.getString(9);
			ResultSet columnInfo = metaData.getColumns(databaseName, schema, jdbcTableName, uniqueColumn);
			// The result of next() is not checked, so a column missing from getColumns makes
			// getInt fail.
			columnInfo.next();
			if (columnInfo.getInt(11) == DatabaseMetaData.columnNoNulls) {
				indexCount++;
				pkColumn = uniqueColumn;
			}
			columnInfo.close();
			// A second qualifying column already makes the answer ambiguous, so the scan stops
			// early.
			if (indexCount > 1) {
				break;
			}
		}
		indexes.close();
		if (indexCount != 1){
			// not exactly one candidate, so the primary key is ambiguous
			pkColumn = null;
		}
		return pkColumn;
	}

	/**
	 * Closes the current row and queries the full row again by its ID; the returned result set is already
	 * positioned on that row, so next() must not be called before reading it.
	 *
	 * @param currentRow The row whose first column holds the row ID
	 * @param tableName  The tablename to query against
	 * @param idQuote    The identifier quote string
	 * @return the requeried row, with all changes implemented.
	 */
	public static ResultSet fetchFullRowAfterUpdate(ResultSet currentRow, String tableName, String idQuote) throws SQLException {
		// Column 1 must hold the row ID. Both its name and its value are concatenated into the SQL
		// unquoted, which only works for values that read as SQL literals, such as numbers.
		Object recid = currentRow.getObject(1); // Assumes the row ID is always selected as the first column.
		Object recIdName = currentRow.getMetaData().getColumnName(1);
		Statement statement = currentRow.getStatement();
		// The current row is closed before the statement is reused, since running a new query on
		// the statement would close it anyway.
		currentRow.close();
		ResultSet result = statement.executeQuery("SELECT * FROM " + idQuote + tableName + idQuote + " WHERE " + recIdName + "=" + recid);
		// next() is called here, so callers read the returned row directly.
		if (!result.next()) {
			throw new SQLException("Inserted dummy row with " + recIdName + "=" + recid + ", but could not query it after creating it.");
		}
		return result;
	}
}
