/*
 * Builds and runs one single-table Insert, Insert_Ignore, Replace, Update or Delete through a JDBC
 * PreparedStatement. Callers queue typed column values and WHERE criteria into two
 * insertion-ordered multimaps. On the first execute or addBatch, SQL is generated from the pending
 * entries, the statement is prepared once, and values and then criteria are bound by position in
 * that same order. The statement is reused for later addBatch calls until close or
 * cancelCurrentBatch drops it, so every batch row must set the same keys in the same order. When
 * isFileMakerXML is set, values go into the SQL as literals from getValueAsString instead of '?'
 * marks. Both maps are cleared after every execute, whether it succeeds or fails.
 */
package com.nortetix.misc.db;

import com.nortetix.data.MultiMap;
import com.nortetix.database.BlobAndMetaData2;
import com.nortetix.database.JDBCUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.DebugTimer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements AutoCloseable so try-with-resources closes the held statement.
 */
public class DatabaseWriter implements AutoCloseable {
	private static final Logger log = Logger.getLogger(DatabaseWriter.class.getName());

	private final String table;

	/**
	 * Column values keyed by column name, or by name plus "[n]" for a repetition; the
	 * LinkedHashMap keeps insertion order, which fixes both the SQL column order and the parameter
	 * indexes. Only the first value stored under a key is ever written.
	 */
	private final MultiMap<String, StatementValue> values;
	/**
	 * WHERE criteria with the same key scheme; all values under one key are joined with OR, and
	 * distinct keys are joined with AND.
	 */
	private final MultiMap<String, StatementValue> whereClauses;
	private final String quoteCharacter;
	private final String schema;
	private int updateCount;
	/**
	 * Shared formatters used only to render inline literals. The date, time and timestamp setters
	 * may replace their calendar, and that calendar then stays in place for later values this
	 * writer formats.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * When true, generated SQL embeds each value as a literal from getValueAsString in place of a
	 * '?' placeholder.
	 */
	private final boolean isFileMakerXML;
	/**
	 * Read at bind and render time. It switches the date shift in setDate, the empty-string
	 * binding for null LONGVARBINARY, and the "? AS 'name'" placeholder for BlobAndMetaData2
	 * values.
	 */
	private boolean isFileMakerJDBC;

	private OperationType operationType;
	private String[] columnsToReturn;
	/**
	 * Created lazily by _getStatement from whatever is pending at first use, then reused until
	 * close or cancelCurrentBatch sets it back to null.
	 */
	private PreparedStatement statement;
	/**
	 * Counts rows queued by _applyValues with addBatch; any non-zero value makes execute use
	 * executeBatch instead of executeUpdate.
	 */
	private int batchCount = 0;
	private String tableAlias;
	/**
	 * Extra SQL text that appendWhereClauses adds to Update and Delete statements.
	 */
	private String filter;
	@Nullable private String operationDescription = null;
	/**
	 * Set only when a new statement is prepared, so it describes the SQL of the statement
	 * currently held; logSqlFailure reports it.
	 */
	private String lastSqlString;

	/**
	 * Set by execute: either the executeUpdate count, or the batch counts added together.
	 */
	public int getUpdateCount() {
		return updateCount;
	}

	public DatabaseWriter setDouble(String columnName, double value) {
		return setDouble(columnName, value, false, null);
	}

	public DatabaseWriter setDate(String columnName, Date value) {
		return setDate(columnName, value, false, null);
	}

	public DatabaseWriter setDate(String columnName, LocalDate value) {
		return setDate(columnName, value == null ? null : Date.valueOf(value), false, null);
	}

	public void setFilter(String filter) {
		this.filter=filter;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getTable() {
		return table;
	}

	/** If you call this, you can re-use the object to add a new batch. */
	public void cancelCurrentBatch() throws SQLException {
		// Dropping the statement forces SQL to be regenerated on next use, so the next batch may
		// use a different set of columns.
		if (statement != null) {
			statement.close();
			statement = null;
		}
		values.clear();
		whereClauses.clear();
	}

	/**
	 * A product name containing "filemaker" in any case turns on isFileMakerXML. isFileMakerJDBC
	 * also needs "jdbc" in the driver name. The quote string comes from the driver, and the schema
	 * is left null.
	 */
	@NotNull
	private static DatabaseWriter _createWriterOfTypeFromMetadata(DatabaseMetaData metaData, OperationType operationType, String tableName, String[] columnsToReturn) throws SQLException {
		boolean filemaker = metaData.getDatabaseProductName().toLowerCase().contains("filemaker");
		boolean jdbc = metaData.getDriverName().toLowerCase().contains("jdbc");
		String identifierQuoteString = metaData.getIdentifierQuoteString();
		boolean fileMakerJDBC = filemaker && jdbc;
		return new DatabaseWriter(identifierQuoteString, operationType, null,
				tableName,
				filemaker, fileMakerJDBC, columnsToReturn);
	}

	/**
	 * The column names given here are requested as generated keys when the statement is prepared;
	 * passing none requests no keys.
	 */
	public static DatabaseWriter createInsertWriterFromMetadata(DatabaseMetaData metaData, String tableName, String... columnsToReturn) throws SQLException {
		return _createWriterOfTypeFromMetadata(metaData, OperationType.Insert, tableName, columnsToReturn);
	}

	public static DatabaseWriter createInsertIgnoreWriterFromMetadata(DatabaseMetaData metaData, String tableName, String... columnsToReturn) throws SQLException {
		return _createWriterOfTypeFromMetadata(metaData, OperationType.Insert_Ignore, tableName, columnsToReturn);
	}

	public static DatabaseWriter createReplaceWriterFromMetadata(DatabaseMetaData metaData, String tableName, String... columnsToReturn) throws SQLException {
		return _createWriterOfTypeFromMetadata(metaData, OperationType.Replace, tableName, columnsToReturn);
	}

	/**
	 * Passes null for columnsToReturn, so _getStatement prepares the Update with
	 * NO_GENERATED_KEYS.
	 */
	public static DatabaseWriter createUpdateWriterFromMetadata(DatabaseMetaData metaData, String tableName) throws SQLException {
		return _createWriterOfTypeFromMetadata(metaData, OperationType.Update, tableName, null);
	}

	/**
	 * schema may be null. A null or empty columnsToReturn means no generated keys are requested.
	 */
	public DatabaseWriter(@NotNull String quoteCharacter, @NotNull OperationType operationType, @Nullable String schema, String tableName, boolean isFileMakerXML, boolean isFileMakerJDBC, @Nullable String[] columnsToReturn) {
		values = new MultiMap<>(new LinkedHashMap<>());
		whereClauses = new MultiMap<>(new LinkedHashMap<>());
		this.operationType = operationType;
		this.quoteCharacter = quoteCharacter;
		this.schema = schema;
		this.table = tableName;
		this.isFileMakerXML = isFileMakerXML;
		this.isFileMakerJDBC = isFileMakerJDBC;
		this.columnsToReturn = columnsToReturn;
	}

	/**
	 * Leaves isFileMakerJDBC false; setFileMakerJDBC can change it later.
	 */
	public DatabaseWriter(@NotNull String quoteCharacter, @NotNull OperationType operationType, String schema, String tableName, boolean isFileMakerXML, @Nullable String[] columnsToReturn) {
		this(quoteCharacter, operationType, schema, tableName, isFileMakerXML, false, columnsToReturn);
	}

	public enum OperationType {
		Update, Insert, Replace, Delete, Insert_Ignore;

		/**
		 * True for the three operations that build INSERT-style SQL; every setter uses it to
		 * refuse WHERE criteria for them.
		 */
		public boolean canInsert() {
			return this == Insert || this == Replace || this == Insert_Ignore;
		}

		/**
		 * Insert_Ignore becomes "Insert Ignore", which gives "Insert Ignore INTO ..."; the other
		 * names are used as they are.
		 */
		public String toSqlString() {
			return name().replace('_', ' ');
		}
	}

	public DatabaseWriter(String quoteCharacter, OperationType operationType, String schema, String table, @Nullable String[] columnsToReturn) {
		this(quoteCharacter, operationType, schema, table, false, columnsToReturn);
	}

	/**
	 * Every table and column name in the generated SQL passes through here, so a subclass can
	 * change quoting in one place.
	 */
	protected String quoteIdentifier(@NotNull String quoteString, @Nullable String schema, @Nullable String tableName, @Nullable String fieldName) {
		return JDBCUtils.quoteIdentifier(quoteString, schema, tableName, fieldName);
	}

	public void setFileMakerJDBC(boolean isFileMakerJDBC) {
		this.isFileMakerJDBC = isFileMakerJDBC;
	}

	/**
	 * A List or Object[] value is split into repetitions numbered from 1, each stored under its
	 * own key. For example ["a","b"] for column "tags" gives keys "tags[1]" and "tags[2]". An
	 * empty array or list adds nothing. Each element is then routed by sqlDataType to a typed
	 * setter or to StatementValueSetObject.
	 */
	public DatabaseWriter setObject(String columnName, Object value, boolean isWhereCriteria, int sqlDataType) {
		if (operationType.canInsert() && isWhereCriteria) throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");

		boolean hasRepetitions = false;
		Object[] valuesToWrite;
		if (value instanceof Object[]) {
			valuesToWrite = (Object[]) value;
			hasRepetitions = true;
		} else if (value instanceof List) {
			valuesToWrite = ((List<?>) value).toArray();
			hasRepetitions = true;
		} else {
			valuesToWrite = new Object[] { value };
		}

		// Stays null for a single value, so its key gets no "[n]" suffix.
		Integer repetition = null;
		for (Object eachValue : valuesToWrite) {
			if (hasRepetitions) {
				if (repetition == null) repetition = 0;
				repetition++;
			}
			// Character types store String.valueOf of the element, so 42 is stored as "42"; null
			// stays null.
			if (sqlDataType == Types.VARCHAR || sqlDataType == Types.CHAR || sqlDataType == Types.LONGVARCHAR) {
				setString(columnName, eachValue == null ? null : String.valueOf(eachValue), isWhereCriteria, repetition);
			} else if (sqlDataType == Types.TIMESTAMP) {
				Object valueToWrite = eachValue;
				// A java.sql.Date is widened to a Timestamp with the same milliseconds. Any other
				// type that is not a Timestamp is rejected with IllegalArgumentException.
				if (valueToWrite instanceof Date) {
					valueToWrite = new Timestamp(((Date)valueToWrite).getTime());
				}
				if (valueToWrite != null && !(valueToWrite instanceof Timestamp)) throw new IllegalArgumentException("Cannot convert object '" + eachValue + "' of type " + eachValue.getClass() + " to java.sql.Timestamp for column '" + columnName + "'");
				setTimestamp(columnName, (Timestamp) valueToWrite, isWhereCriteria, repetition);
			} else if (sqlDataType == Types.DATE) {
				Date valueToWrite;
				if (eachValue instanceof Date) {
					valueToWrite = (Date) eachValue;
				} else if (eachValue instanceof Timestamp) {
					// A Timestamp is narrowed to a java.sql.Date carrying the same milliseconds.
					valueToWrite = new Date(((Timestamp) eachValue).getTime());
				} else if (eachValue != null) {
					throw new IllegalArgumentException("Cannot convert object '" + eachValue + "' of type " + eachValue.getClass() + " to java.sql.Date for column '" + columnName + "'");
				} else valueToWrite = null;
				setDate(columnName, valueToWrite, isWhereCriteria, repetition);
			} else if (sqlDataType == Types.TIME) {
				if (eachValue != null && !(eachValue instanceof Time)) throw new IllegalArgumentException("Cannot convert object '" + eachValue + "' of type " + eachValue.getClass() + " to java.sql.Time for column '" + columnName + "'");
				setTime(columnName, (Time)eachValue, isWhereCriteria, repetition);
			} else {
				// All other types keep the raw object, and conversion waits until
				// StatementValueSetObject binds it.
				String mapKey = columnNameWithRep(columnName, repetition);
				whichMap(isWhereCriteria).addValue(mapKey, new StatementValueSetObject(columnName, eachValue, sqlDataType, repetition));
			}
		}
		return this;
	}

	/**
	 * Routes a new entry to the criteria map or the values map; both setters and where share it.
	 */
	private MultiMap<String, StatementValue> whichMap(boolean isWhereCriteria) {
		return isWhereCriteria ? whereClauses : values;
	}

	public String getLastSqlString() {
		return lastSqlString;
	}

	public DatabaseWriter setString(String columnName, String value) {
		return setString(columnName, value, false, null);
	}

	public void setString(String key, String value, boolean isWhereClause) {
		setString(key, value, isWhereClause, null);
	}

	/**
	 * A null value is bound as NULL of type VARCHAR. The literal form doubles single quotes, so
	 * O'Hara becomes 'O''Hara', and null renders as '' rather than NULL.
	 */
	public DatabaseWriter setString(String columnName, String value, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				if (value == null) {
					ps.setNull(i, Types.VARCHAR);
				} else ps.setString(i, value);
			}

			String getValueAsString() {
				if (value == null) return "''";
				return "'" + value.replaceAll("'", "''") + "'";
			}
		});
		return this;
	}

	/**
	 * Uses a UTC calendar by default, so each convenience setDate overload has its date
	 * interpreted in UTC rather than in the JVM's default zone.
	 */
	public DatabaseWriter setDate(String columnName, Date value, boolean isWhereCriteria, @Nullable Integer repetition) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return setDate(columnName, value, c, isWhereCriteria, repetition);
	}

	public DatabaseWriter setDate(String columnName, Date value, @Nullable Calendar cal, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				if (value == null) {
					ps.setNull(i, Types.DATE);
				} else if (cal == null) ps.setDate(i, value);
				else {
					if (isFileMakerJDBC) {
						// Shift the time from the local zone into the calendar's zone before setting it

						long time = value.getTime();

						// Example: with a UTC calendar and a JVM zone of UTC+2, desiredOffset is 0
						// and localOffset is 7,200,000, so the value moves back two hours before
						// the plain setDate.
						TimeZone tz = cal.getTimeZone();
						int desiredOffset = tz.getOffset(time);
						int localOffset = TimeZone.getDefault().getOffset(time);
						time += desiredOffset;
						time -= localOffset;

						Date adjustedValue = new Date(time);
						ps.setDate(i, adjustedValue);
					} else {
						// Other drivers receive the calendar and do the zone conversion
						// themselves.
						ps.setDate(i, value, cal);
					}
				}
			}

			String getValueAsString() {
				if (value == null) return "''";
				// This changes the writer's shared dateFormat, so the calendar also applies to
				// later date literals from this writer.
				if (cal != null) dateFormat.setCalendar(cal);
				return "DATE '" + dateFormat.format(value) + "'";
			}
		});
		return this;
	}

	/**
	 * Passes no calendar, so the driver applies its default zone.
	 */
	public DatabaseWriter setTime(String columnName, Time value, boolean isWhereCriteria, @Nullable Integer repetition) {
		return setTime(columnName, value, null, isWhereCriteria, repetition);
	}

	/**
	 * Converts through Time.valueOf; a null LocalTime becomes a null Time and is bound as NULL.
	 */
	public DatabaseWriter setTime(String columnName, LocalTime value) {
		return setTime(columnName, value == null ? null : Time.valueOf(value), false, null);
	}

	public DatabaseWriter setTime(String columnName, Time value, @Nullable Calendar cal, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				if (value == null) {
					ps.setNull(i, Types.TIME);
				} else if (cal == null) ps.setTime(i, value);
				else ps.setTime(i, value, cal);
			}

			String getValueAsString() {
				if (value == null) return "''";
				if (cal != null) timeFormat.setCalendar(cal);
				return "TIME '" + timeFormat.format(value) + "'";
			}
		});
		return this;
	}

	/**
	 * Passes no calendar, so the driver applies its default zone.
	 */
	public DatabaseWriter setTimestamp(String columnName, Timestamp value, boolean isWhereCriteria, @Nullable Integer repetition) {
		return setTimestamp(columnName, value, null, isWhereCriteria, repetition);
	}

	public DatabaseWriter setTimestamp(String columnName, Timestamp value, @Nullable Calendar cal, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				if (value == null) {
					ps.setNull(i, Types.TIMESTAMP);
				} else if (cal == null) {
					ps.setTimestamp(i, value);
				} else ps.setTimestamp(i, value, cal);
			}

			String getValueAsString() {
				if (value == null) return "''";
				if (cal != null) {
					timestampFormat.setCalendar(cal);
				}
				return "TIMESTAMP '" + timestampFormat.format(value) + "'";
			}
		});
		return this;
	}

	/**
	 * The value is primitive, so there is no null case. The literal is Double's text form, such as
	 * 1.5 or 1.0E10.
	 */
	public DatabaseWriter setDouble(String columnName, double value, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				ps.setDouble(i, value);
			}

			String getValueAsString() {
				return String.valueOf(value);
			}
		});
		return this;
	}

	public DatabaseWriter setFloat(String columnName, float value, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				ps.setFloat(i, value);
			}

			String getValueAsString() {
				return String.valueOf(value);
			}
		});
		return this;
	}

	/**
	 * Stored through setInt as 1 for true and 0 for false.
	 */
	public DatabaseWriter setBoolean(String columnName, boolean value) {
		return setInt(columnName, value ? 1 : 0);
	}

	public DatabaseWriter setInt(String columnName, int value) {
		return setInt(columnName, value, false, null);
	}

	public DatabaseWriter setInt(String columnName, int value, @Nullable Integer repetition) {
		return setInt(columnName, value, false, repetition);
	}

	public DatabaseWriter setInt(String columnName, int value, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				ps.setInt(i, value);
			}

			String getValueAsString() {
				return String.valueOf(value);
			}
		});
		return this;
	}

	public DatabaseWriter setLong(String columnName, long value, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				ps.setLong(i, value);
			}

			String getValueAsString() {
				return String.valueOf(value);
			}
		});
		return this;
	}

	/**
	 * Binds through StatementValueSetObject. That writes SQL NULL of sqlDataType, or an empty
	 * string for LONGVARBINARY when isFileMakerJDBC is set. The literal form is ''.
	 */
	public void setNull(String columnName, boolean isWhereCriteria, int sqlDataType, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValueSetObject(columnName, null, sqlDataType, repetition));
	}

	/**
	 * Example: "col" with repetition 3 gives "col[3]"; with a null repetition it stays "col".
	 */
	private String columnNameWithRep(String columnName, Integer repetition) {
		String mapKey = columnName;
		if (repetition != null) mapKey += "[" + repetition + "]";
		return mapKey;
	}

	/**
	 * Binds the pending values into the statement, queues them as one batch row, then clears both
	 * maps for the next row. The statement is prepared from the first row's keys, so later rows
	 * must set the same keys in the same order.
	 */
	public void addBatch(Connection conn) throws SQLException {
		_applyValues(conn, true);
		values.clear();
		whereClauses.clear();
	}

	public void setOperationDescription(String operationDescription) {
		this.operationDescription = operationDescription;
	}

	/** System property that raises the SQL logging level to INFO **/
	private static final Level SQL_LOG_LEVEL = Boolean.getBoolean("com.nortetix.misc.db.DatabaseWriter.LogSql") ? Level.INFO : Level.FINE;

	public Statement execute(Connection connection) throws SQLException {
		return execute(connection, null);
	}

	public Statement execute(Connection connection, @Nullable DebugTimer dt) throws SQLException {
		return execute(connection, (Level) null, dt);
	}

	/**
	 * With no batches queued, it binds and runs executeUpdate. Otherwise it queues any
	 * still-pending values as a final row, runs executeBatch and adds each row's count into
	 * updateCount. Failures are logged with the pending parameters and rethrown.
	 */
	public Statement execute(Connection connection, @Nullable Level logLevelOverride, @Nullable DebugTimer dt) throws SQLException {
		try {
			long startTime = System.currentTimeMillis();
			if (batchCount == 0) {
				_applyValues(connection, false);
				if (dt != null) dt.markTime("Calling statement.executeUpdate");
				updateCount = statement.executeUpdate();
			} else {
				// _applyValues returns before addBatch when both maps are empty, so a caller that
				// queued every row with addBatch adds no extra row here.
				_applyValues(connection, true);
				if (dt != null) dt.markTime("Calling statement.executeUpdate");

				int[] updateCounts = statement.executeBatch();

				for (int i : updateCounts) {
					updateCount += i;
				}
			}
			if (dt != null) dt.markTime("statement.executeUpdate finished");

			// Without an override, the level is SQL_LOG_LEVEL: FINE, or INFO when the system
			// property is "true".
			if (logLevelOverride == null) logLevelOverride = SQL_LOG_LEVEL;

			if (log.isLoggable(logLevelOverride)) {
				long duration = System.currentTimeMillis() - startTime;
				MultiMap<String, StatementValue> allParams = new MultiMap<>(new LinkedHashMap<>());
				allParams.putAll(values);
				allParams.putAll(whereClauses);

				String tempDescription = operationDescription;
				if (tempDescription == null) tempDescription = "Executed SQL";
				// The statement's toString comes from the driver, so what the log shows depends on
				// the driver.
				String sqlDump = statement.toString();

				log.log(logLevelOverride, tempDescription + " for table " + table + " in " + duration + " milliseconds: " + sqlDump + " on connection " + connection);
			}
		} catch (SQLException|RuntimeException e) {
			logSqlFailure(e);
			throw e;
		} finally {
			// Runs after the catch block, so logSqlFailure still sees the values being written
			// when it reports a failure.
			values.clear();
			whereClauses.clear();
		}

		return null;
	}

	/**
	 * Logs at INFO the current SQL and every pending value in "column=literal" form. Carriage
	 * returns are replaced by spaces.
	 */
	private void logSqlFailure(Exception e) {
		MultiMap<String, StatementValue> allParams = new MultiMap<>(new LinkedHashMap<>());
		allParams.putAll(values);
		allParams.putAll(whereClauses);
		log.log(Level.INFO, "SQL execution failed. SQL command: " + lastSqlString + "\nParams: " + allParams.values().toString().replace("\r", " ") + "\nError message: " + e.toString());
	}

	public int getBatchCount() {
		return batchCount;
	}

	/**
	 * Prepares the statement if needed, then binds from index 1: one parameter per values key,
	 * then one per criterion value, matching the order in which the generators write '?' marks.
	 * Example: two SET columns plus criteria id and active give indexes 1 and 2 for the values and
	 * 3 and 4 for the criteria.
	 */
	private void _applyValues(Connection conn, boolean addBatch) throws SQLException {
		_getStatement(conn);
		// When nothing is pending, the statement is still prepared, but no parameters are set and
		// no batch row is added.
		if (values.isEmpty() && whereClauses.isEmpty()) return;
		int i = 1;
		for (Collection<StatementValue> eachValue : values.values()) {
			// There may be multiple values per column name; only the first one is used.
			StatementValue statementValue = eachValue.iterator().next();
			try {
				// A failure on one value is logged and thrown, so the statement does not run
				// with that parameter unset.
				statementValue.setValueInStatement(statement, i++);
			} catch (SQLException e) {
				logSqlFailure(e);
				throw e;
			}
		}
		try {
			for (Collection<StatementValue> eachWhere : whereClauses.values()) {
				for (StatementValue statementValue : eachWhere) {
					statementValue.setValueInStatement(statement, i++);
				}
			}
			if (addBatch) {
				statement.addBatch();
				batchCount++;
			}

		} catch (SQLException e) {
			logSqlFailure(e);
			throw e;
		}

	}

	public PreparedStatement getStatement() {
		return statement;
	}

	/**
	 * Prepares only when no statement is held, so SQL is generated once per statement from
	 * whatever is pending at that moment.
	 */
	private void _getStatement(Connection connection) throws SQLException {
		if (statement == null) {
			generateSql();
			// Insert-type and Update statements pass a generated-keys option; Delete uses a plain
			// prepare.
			if (operationType.canInsert() || operationType == OperationType.Update) {
				if (columnsToReturn == null || columnsToReturn.length == 0) {
					statement = connection.prepareStatement(lastSqlString, Statement.NO_GENERATED_KEYS);
				} else if (connection.getClass().getName().startsWith("com.filemaker")) {
					// FileMaker connections get the generated-keys flag instead of the column names
					statement = connection.prepareStatement(lastSqlString, Statement.RETURN_GENERATED_KEYS);
				} else {
					statement = connection.prepareStatement(lastSqlString, columnsToReturn);
				}
			} else statement = connection.prepareStatement(lastSqlString);
		}
	}

	/**
	 * Every branch fills lastSqlString or throws, so the returned text matches the statement about
	 * to be prepared.
	 */
	private String generateSql() {
		switch (operationType) {
			case Insert:
			case Insert_Ignore:
			case Replace:
				generateInsertSql();
				break;
			case Update:
				generateUpdateSql();
				break;
			case Delete:
				generateDeleteSql();
				break;
			default:
				throw new IllegalStateException(String.valueOf(operationType));
		}
		return lastSqlString;
	}

	/**
	 * Example: an Insert with values a then b on table t gives "Insert INTO <t> (<a>, <b>) VALUES
	 * (?, ?)", where <> marks the output of quoteIdentifier. A repetition adds "[n]" after the
	 * quoted column.
	 */
	private void generateInsertSql() {
		if (!whereClauses.isEmpty()) throw new IllegalArgumentException("WHERE clauses not supported for " + operationType + " operations");
		StringBuilder sql = new StringBuilder(100);

		sql.append(operationType.toSqlString()).append(" INTO ").append(quoteIdentifier(quoteCharacter, schema, table, null));
		if (values.size() > 0) {
			sql.append(" (");
			String delim = "";
			for (Collection<StatementValue> eachValue : values.values()) {
				StatementValue statementValue = eachValue.iterator().next(); // Just use the first
				sql.append(delim).append(quoteIdentifier(quoteCharacter, schema, null, statementValue.columnName));
				if (statementValue.repetition != null) sql.append('[').append(statementValue.repetition).append(']');
				delim = ", ";
			}
			sql.append(") VALUES (");
			delim = "";
			for (Collection<StatementValue> eachValue : values.values()) {
				sql.append(delim);
				delim = ", ";
				StatementValue statementValue = eachValue.iterator().next(); // Just use the first
				sql.append(statementValue.insertPlaceholderOrValue());
			}
			sql.append(")");
		} else {
			// No values were set, so no column list is written.
			sql.append(getNoFieldsInsertSql());
		}
		lastSqlString = sql.toString();
	}

	/**
	 * This code gets called for inserts when no values are set.
	 * Subclasses may override it.
	 */
	protected String getNoFieldsInsertSql() {
		// With this default, an Insert with no values produces only "Insert INTO <t>".
		return "";
	}

	/**
	 * Requires at least one value and at least one criterion, so it never builds an UPDATE without
	 * a WHERE. SET columns are quoted without schema or table.
	 */
	private void generateUpdateSql() {
		if (whereClauses.isEmpty()) throw new IllegalStateException("You must call where before doing an update or delete");
		if (values.isEmpty()) throw new IllegalStateException("UPDATE was called with no values for table " + table);
		StringBuilder sql = new StringBuilder(100);

		sql.append("UPDATE ").append(quoteIdentifier(quoteCharacter, schema, table, null)).append(" SET ");

		String delim = "";
		for (Collection<StatementValue> eachValue : values.values()) {
			StatementValue statementValue = eachValue.iterator().next(); // Just use the first
			sql.append(delim).append(quoteIdentifier(quoteCharacter, null, null, statementValue.columnName));
			if (statementValue.repetition != null) sql.append('[').append(statementValue.repetition).append(']');
			sql.append('=').append(statementValue.insertPlaceholderOrValue());
			delim = ", ";
		}
		appendWhereClauses(sql);
		lastSqlString = sql.toString();
	}

	/**
	 * Writes the WHERE part for Update and Delete, folding in the optional filter text in one of
	 * two ways.
	 */
	private void appendWhereClauses(StringBuilder sql) {
		boolean useExists = false;

		String whereQualifier = " WHERE ";

		// The filter counts only for Update and Delete, and only when it has non-blank text.
		if ((operationType == OperationType.Update || operationType == OperationType.Delete) && filter != null && filter.trim().length() > 0) {
			// Example: filter "WHERE x=1" with criterion id gives "... WHERE x=1 AND <id>=?". The
			// filter is appended exactly as given, including any leading whitespace.
			if (filter.trim().toLowerCase().startsWith("where")) {
				whereQualifier = " AND ";
				sql.append(filter);
			} else {
				// Any other filter text goes after the table name inside an EXISTS subquery, which
				// is appended after the criteria.
				useExists = true;
			}
		}

		sql.append(whereQualifier);
		String delim = "";
		// Example: where("id",1), where("id",2), where("x",3) gives "(<id>=? OR <id>=?) AND
		// <x>=?". A List passed to where becomes separate "[n]" keys, which are joined with AND,
		// and the suffix is not written here.
		for (Collection<StatementValue> eachWhere : whereClauses.values()) {
			if (eachWhere.size() > 1)
				sql.append('(');
			for (StatementValue statementValue : eachWhere) {
				sql.append(delim).append(quoteIdentifier(quoteCharacter, null, null, statementValue.columnName));
				// When isFileMakerXML is set, the value's literal is inlined instead of '?'.
				if (isFileMakerXML) sql.append("=" + statementValue.getValueAsString());
				else sql.append("=?");
				delim = " OR ";
			}
			if (eachWhere.size() > 1)
				sql.append(')');
			delim = " AND ";
		}
		// Update and Delete always have at least one criterion by this point, so delim is " AND "
		// and the EXISTS part joins with AND.
		if (useExists) {
			sql.append(delim);
			sql.append("EXISTS (SELECT * FROM " + quoteIdentifier(quoteCharacter, null, table, null) + " " + filter + ")");
		}
	}

	/**
	 * Refused for insert-type writers; a List or array is split into repetitions as in setObject.
	 */
	public DatabaseWriter where(String column, Object value, int sqlDataType) {
		setObject(column, value, true, sqlDataType);
		return this;
	}

	/**
	 * Needs at least one criterion and no values; the schema-qualified table is followed by the
	 * WHERE text.
	 */
	private void generateDeleteSql() {
		if (whereClauses.isEmpty()) throw new IllegalStateException("You must call where before doing an update or delete");
		if (!values.isEmpty()) throw new IllegalArgumentException("VALUE clauses not supported for " + operationType + " operations");
		StringBuilder sql = new StringBuilder("DELETE FROM " + quoteIdentifier(quoteCharacter, schema, table, null));
		appendWhereClauses(sql);
		lastSqlString = sql.toString();
	}

	/**
	 * One pending parameter that can bind itself at an index and render itself as a SQL literal
	 * for inline SQL and logs. As an inner class, it reads the writer's flags and formatters when
	 * it binds or renders, not when it is created.
	 */
	private abstract class StatementValue {
		private final String columnName;
		@Nullable private final Integer repetition;

		public StatementValue(String columnName, @Nullable Integer repetition) {
			this.columnName = columnName;
			this.repetition = repetition;
		}

		abstract void setValueInStatement(PreparedStatement ps, int index) throws SQLException;

		abstract String getValueAsString();

		public String toString() {
			return columnName + "=" + getValueAsString();
		}

		/**
		 * Returns '?' for a normal prepared statement, or the inline literal when isFileMakerXML
		 * is set.
		 */
		public String insertPlaceholderOrValue() {
			if (isFileMakerXML) {
				return getValueAsString();
			} else return "?";
		}
	}

	/** A value that is written with setObject on the PreparedStatement, or with a type-specific setter where needed. */
	private final class StatementValueSetObject extends StatementValue {
		private final Object value;
		private final int sqlDataType;

		public StatementValueSetObject(String column, Object value, int sqlDataType, @Nullable Integer repetition) {
			super(column, repetition);
			this.value = value;
			this.sqlDataType = sqlDataType;
		}

		/**
		 * Chooses how to bind from the runtime type of value, trying the specific cases in order
		 * before falling back to setObject with sqlDataType.
		 */
		@SuppressWarnings("MalformedFormatString")
		void setValueInStatement(PreparedStatement ps, int columnIndex) throws SQLException {
			if (value == null) {
				// When isFileMakerJDBC is set, a null LONGVARBINARY is bound as an empty string
				// instead of through setNull.
				if (isFileMakerJDBC && sqlDataType == Types.LONGVARBINARY) {
					ps.setString(columnIndex, "");
				} else {
					ps.setNull(columnIndex, sqlDataType);
				}
			} else if (value instanceof Blob && ((Blob) value).length() == 0) {
				// Zero-length blobs are written as null
				log.finest("Ignored a zero-length blob, because a bug in the JDK will cause that to fail");
				ps.setObject(columnIndex, null, sqlDataType);
			} else {
				try {
					// When the connection's class name contains "oracle", the blob's bytes are
					// copied into a blob created by that connection, and that blob is bound.
					if (value instanceof Blob && ps.getConnection().getClass().getName().contains("oracle")) {
						Blob blob = ps.getConnection().createBlob();
						try (OutputStream outputStream = blob.setBinaryStream(1L)) {
							try (InputStream inputStream = ((Blob) value).getBinaryStream()) {
								IOUtils.writeInputToOutput(inputStream, outputStream, 8192);
							}
						}
						ps.setBlob(columnIndex, blob);
					} else if (value instanceof Blob && sqlDataType == Types.VARBINARY) {
						// VARBINARY binds the stream with the long length; the other blob branch
						// casts the length to int.
						ps.setBinaryStream(columnIndex, ((Blob) value).getBinaryStream(), ((Blob) value).length());
					} else if (value instanceof Blob) {
						ps.setBinaryStream(columnIndex, ((Blob) value).getBinaryStream(), (int) ((Blob) value).length());
					} else if (value instanceof Clob) {
						ps.setCharacterStream(columnIndex, ((Clob) value).getCharacterStream(), ((Clob) value).length());
					} else if (value instanceof Reader) {
						// If the driver throws on a character stream with no length, the whole
						// reader is read into a String and bound with setString.
						try {
							ps.setCharacterStream(columnIndex, ((Reader) value));
						} catch (Throwable t) {
							// Fall back to reading the whole value and using setString
							String valueAsString = IOUtils.readerAsString(((Reader) value), null);
							ps.setString(columnIndex, valueAsString);
						}
					} else if (value instanceof Boolean) {
						ps.setBoolean(columnIndex, (Boolean) value);
					} else if (value instanceof Double && ps.getConnection().getClass().getName().endsWith("J3Connection")) {
						// Whole-number doubles are sent as ints on J3Connection
						Double doubleValue = (Double) value;
						// Example: 3.0 is bound with setInt(3) and 3.5 with setDouble. For 1e10,
						// intValue saturates at 2147483647, which differs from the value, so it is
						// bound as a double.
						if (doubleValue.intValue() == doubleValue) {
							ps.setInt(columnIndex, doubleValue.intValue());
						} else ps.setDouble(columnIndex, doubleValue);
					} else {
						ps.setObject(columnIndex, value, sqlDataType);
					}
				} catch (Exception e) {
					// The parameter is set to NULL of sqlDataType before the error is rethrown as
					// a SQLException whose message includes this value's "column=literal" text.
					ps.setNull(columnIndex, sqlDataType);
					throw new SQLException("Could not set " + this + "; " + e.getMessage(), e);
				}
			}
		}

		/**
		 * Numbers and booleans render bare, such as 5 or true; anything else is wrapped in single
		 * quotes with inner quotes doubled.
		 */
		String getValueAsString() {
			if (value == null) return "''";
			if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
			return "'" + String.valueOf(value).replace("'", "''") + "'";
		}

		@Override
		public String insertPlaceholderOrValue() {
			if (value instanceof BlobAndMetaData2 && isFileMakerJDBC) {
				// Append the file name after the '?' for FileMaker JDBC: ? AS 'file_name'
				String filenameForSql = ((BlobAndMetaData2) value).getFilename();
				// Example: a file name O'Neil"s.pdf yields "? AS 'O''Neil\"s.pdf'", so the value
				// is still bound through '?'.
				filenameForSql = filenameForSql.replace("'", "''").replace("\"", "\\\"");
				return "? AS '" + filenameForSql + "'";
			}

			return super.insertPlaceholderOrValue();
		}
	}

	/** Closes the prepared statement, if there is one. */
	public void close() throws SQLException {
		// Queued values are kept; the next use prepares a new statement and regenerates the SQL.
		if (statement != null) {
			statement.close();
			statement = null;
		}
	}

	/** Example of using the class. Not a unit test. */
	@SuppressWarnings("UnusedDeclaration")
	private void sampleUsage() throws Exception {
		// Binds firstName, lastName, DOB and numberOfChildren as parameters 1 to 4, then id and
		// active as 5 and 6. The criteria are joined with AND because their keys differ.
		Connection connection = null;
		DatabaseWriter dbWriter = new DatabaseWriter("`", OperationType.Update, null, "PERSON", false, null);
		dbWriter
				.setString("firstName", "Jordan", false, null)
				.setString("lastName", "Example", false, null)
				.setDate("DOB", new Date(123), false, null)
				.setInt("numberOfChildren", 2, false, null)
				.where("id", 42, Types.INTEGER)
				.where("active", 1, Types.INTEGER)
				.execute(connection);
		dbWriter.getStatement().close();
	}

}
