/*
 * Runs parameterized SQL through a DataSource and turns result rows into objects through
 * RowHandler callbacks. Each execute method obtains a connection and builds a PreparedStatement
 * with prepareStatement, which binds arguments and applies optional row, timeout and field-size
 * limits. It then runs the statement and, in a finally block, closes the statement through
 * closeQuietly and closes the connection. The log level, list capacity, optional statement cache
 * and optional BoundedRangeModel for progress are instance state that every call reads when it
 * runs. QueryData holds a grid of values with column labels and renders it as a Swing table model,
 * maps, ASCII, HTML or CSV. NonClosingDataSource lets one Connection serve many calls by handing
 * out a proxy whose close does nothing.
 */
package com.nortetix.database;

import au.com.bytecode.opencsv.CSVWriter;

import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.swing.BoundedRangeModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a {@link javax.sql.DataSource} and provides
 * a simple way to execute JDBC SQL updates and read the results in
 * {@link RowHandler} handler objects.
 * <p/>
 * {@link PreparedStatement} objects are used internally, so the arguments of a query
 * may contain data supplied by a user directly; they are bound as parameters rather
 * than inserted into the SQL text.
 */
public class JDBCHelper {

    /**
     * Shared by every instance and returned by NonClosingDataSource.getParentLogger; successful
     * calls log at the per-instance logLevel, failures at SEVERE or WARNING.
     */
    private static final Logger log = Logger.getLogger(JDBCHelper.class.getName());

    /**
     * Sentinel argument: prepareStatement compares each argument by reference to this constant and
     * skips it without using up a parameter index, so later arguments shift down; e.g. ("a",
     * IGNORED_PARAM, "b") binds "a" to 1 and "b" to 2.
     */
    public static final String IGNORED_PARAM = "IGNORED_PARAM";

    @NotNull
    private final DataSource dataSource;
    /**
     * Level for timing messages of successful statements; FINE unless setLogLevel changes it.
     */
    private Level logLevel;

    /**
     * Starting size of the list executeQuery builds; the list is allocated only when the first
     * non-null row object arrives.
     */
    private int initialCapacity;

    /**
     * A cache of prepared statements keyed by their SQL. The client
     * must call {@link #withPreparedStatementCache} to use it.
     */
    @Nullable
    private Map<String, PreparedStatement> preparedStatementCache;

    /**
     * Optional progress sink: executeQuery resets it to 0, then sets it to the count of collected
     * row objects after each one.
     */
    @Nullable
    private BoundedRangeModel rangeModel;

    /**
     * Null leaves the driver default; when set, prepareStatement applies it to every statement it
     * returns, cached ones included.
     */
    private Integer maxRows;
    /**
     * In seconds, passed to setQueryTimeout; null means this class sets no timeout.
     */
    private Integer queryTimeoutSeconds;
    /**
     * Null means this class leaves the statement's field-size limit as it is.
     */
    private Integer maxFieldSize;

    /**
     * Creates an instance that will obtain connections from the specified {@link Connection}
     * and will never close them automatically. <b>Warning:</b> This means that this instance
     * will not work anymore after the <tt>connection</tt> gets closed.
     */
    public JDBCHelper(@NotNull Connection connection) {
        // The proxy makes the connection.close() that each execute method runs in its finally
        // block a no-op, so the real connection stays open for the next call.
        this(new NonClosingDataSource(connection));
    }

    /**
     * Defaults: log at FINE, result lists start with 100 slots, and there is no cache, range model
     * or statement limit.
     */
    public JDBCHelper(@NotNull DataSource dataSource) {
        logLevel = Level.FINE;
        initialCapacity = 100;
        this.dataSource = dataSource;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(@Nullable Level logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Returns the driver's update count. Only failures while executing are rewrapped; failures
     * while preparing or binding propagate as thrown.
     */
    public int executeUpdate(String sql, Object... args) throws SQLException {
        Connection connection = obtainConnection();
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(connection, sql, args);
            try {
                // Timing covers execution only, not preparing or binding.
                long startTime = System.currentTimeMillis();
                int result = ps.executeUpdate();
                if (log.isLoggable(logLevel)) {
                    long duration = System.currentTimeMillis() - startTime;
                    log.log(logLevel, "Executed update in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
                }
                return result;
            } catch (SQLException e) {
                // The wrapper adds the SQL and arguments to the message but keeps SQLState and
                // vendor code, so callers can still branch on them; the original stays reachable
                // as the cause.
                SQLException sqle = new SQLException(
                    "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args)
                        + "\nError: " + e.toString(),
                    e.getSQLState(),
                    e.getErrorCode()
                );
                sqle.initCause(e);
                throw sqle;
            } catch (Error e) {
                log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args)
                    + "\nError: " + e.toString());
                throw e;
            }
        } finally {
            // Statement before connection; while a cache is set the statement stays open for reuse
            // and only the connection is closed.
            closeQuietly(ps);
            connection.close();
        }
    }

    /**
     * Returns the handler's value for the first generated-key row, or null when the driver returns
     * none; any further key rows are ignored. Keys come back only because preparedStatementFor
     * prepares non-SELECT SQL with RETURN_GENERATED_KEYS.
     */
    public <E> E executeUpdateWithGeneratedKeys(RowHandler<E> generatedKeysHandler, String sql, Object... args)
        throws SQLException {
        E result;
        Connection connection = obtainConnection();
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(connection, sql, args);
            long startTime = System.currentTimeMillis();
            ps.executeUpdate();
            if (log.isLoggable(logLevel)) {
                long duration = System.currentTimeMillis() - startTime;
                log.log(logLevel, "Executed update in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
            }
            ResultSet generatedKeys = ps.getGeneratedKeys();
            try {
                // The handler runs at most once, with the key result set on its first row.
                if (generatedKeys.next()) {
                    result = generatedKeysHandler.handle(generatedKeys);
                } else {
                    result = null;
                }
            } finally {
                generatedKeys.close();
            }
        } catch (SQLException e) {
            // Unlike executeUpdate, this catch also covers preparing and binding, and the wrapper
            // carries neither SQLState nor vendor code; the driver's exception is kept as the
            // cause.
            SQLException sqle = new SQLException(
                "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args)
                    + "\nError: " + e.toString()
            );
            sqle.initCause(e);
            throw sqle;
        } catch (Error e) {
            log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args)
                + "\nError: " + e.toString());
            throw e;
        } finally {
            closeQuietly(ps);
            connection.close();
        }
        return result;
    }


    /**
     * Executes the specified <tt>sql</tt> and provides the {@link java.sql.ResultSet}
     * to the specified handler so it can create objects for each row.
     *
     * @param rowHandler used to create objects for each row of the result set
     * @param sql        the sql to execute
     * @param <E>        the type of object returned by rowHandler
     * @return the result objects returned by rowHandler. It's guaranteed to not be null. If
     * the query results in zero rows or the rowhandler never returns anything then the result
     * will be an empty list.
     * @throws SQLException
     */
    public <E> List<E> executeQuery(@NotNull RowHandler<E> rowHandler, @NotNull String sql, Collection<?> args) throws SQLException {
        // Collection elements become positional parameters in iteration order; a null collection
        // throws NullPointerException here, before any connection is obtained.
        return executeQuery(rowHandler, sql, args.toArray(new Object[args.size()]));
    }

    /**
     * Executes the specified <tt>sql</tt> and provides the {@link java.sql.ResultSet}
     * to the specified handler so it can create objects for each row.
     *
     * @param rowHandler used to create objects for each row of the result set
     * @param sql        the sql to execute
     * @param <E>        the type of object returned by rowHandler
     * @return the result objects returned by rowHandler. It's guaranteed to not be null. If
     * the query results in zero rows or the rowhandler never returns anything then the result
     * will be an empty list.
     * @throws SQLException
     */
    @NotNull
    public <E> List<E> executeQuery(@NotNull RowHandler<E> rowHandler, @NotNull String sql, Object... args) throws SQLException {
        // The connection is obtained first and closed in the finally block even when preparing
        // fails.
        Connection connection = obtainConnection();
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(connection, sql, args);
            // Stays null until a handler returns a non-null object, so empty or all-null results
            // fall through to the new empty list at the return.
            List<E> result = null;
            try {
                long startTime = System.currentTimeMillis();
                ResultSet resultSet = ps.executeQuery();
                try {
                    // Read once into a local so the reset and every progress update in this call
                    // go to the same model.
                    BoundedRangeModel rangeModelLocal = this.rangeModel;
                    if (rangeModelLocal != null) {
                        rangeModelLocal.setValue(0);
                    }
                    while (resultSet.next()) {
                        E rowObject = rowHandler.handle(resultSet);
                        // Null row objects are dropped and don't count as progress; e.g. 5 rows
                        // where the handler returns null twice give a list of 3 and a final
                        // progress value of 3.
                        if (rowObject != null) {
                            if (result == null) {
                                result = new ArrayList<E>(initialCapacity);
                            }
                            result.add(rowObject);
                            if (rangeModelLocal != null) {
                                rangeModelLocal.setValue(result.size());
                            }
                        }
                    }
                } finally {
                    resultSet.close();
                }
                if (log.isLoggable(logLevel)) {
                    // This duration includes reading and handling every row, not just executing.
                    long duration = System.currentTimeMillis() - startTime;
                    log.log(logLevel, "Executed query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                }

                return result == null ? new ArrayList<E>(0) : result;
            } catch (SQLException e) {
                // The message includes the connection's toString; SQLState and vendor code are not
                // copied, but the cause is kept.
                SQLException sqle = new SQLException(
                    "Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) + " on connection " + connection
                        + "\nError: " + e.toString()
                );
                sqle.initCause(e);
                throw sqle;
            } catch (Error e) {
                log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args)
                    + "\nError: " + e.toString());
                throw e;
            }
        } finally {
            closeQuietly(ps);
            connection.close();
        }


    }

    /**
     * Close failures, runtime ones included, are only logged, so they cannot replace the call's
     * result or the exception already being thrown.
     */
    private void closeQuietly(PreparedStatement ps) {
        // Statements are only closed when there is no cache; cached statements are handed out again.
        if (ps != null && this.preparedStatementCache == null) {
            try {
                ps.close();
            } catch (Throwable e) {
                log.log(Level.WARNING, "Unable to close " + ps, e);
            }
        }
    }

    /**
     * Same as {@link #executeQuery} but expects only one row to be returned and returns that row if
     * so; if zero rows are returned then returns null; if more than one row is returned then it logs a
     * warning but returns the first one anyway.
     *
     * @return the result object, or null if no rows were returned.
     * @throws SQLException if the query fails.
     */
    @Nullable
    public <E> E executeQuerySingleRow(RowHandler<E> rowHandler, String sql, Object... args)
        throws SQLException, IllegalArgumentException {
        // The handler's own null return cannot be told apart from the zero-row case by callers.
        Connection connection = obtainConnection();
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(connection, sql, args);
            long startTime = System.currentTimeMillis();
            ResultSet resultSet = ps.executeQuery();
            try {
                // No first row: the query matched nothing, which is reported as null, not as an
                // error.
                if (!resultSet.next()) {
                    // this is ok, just means the id is wrong or whatever.
                    if (logLevel.intValue() >= Level.FINE.intValue()) {
                        log.log(Level.FINE, "No rows returned for " + ps);
                    }
                    return null;
                } else {
                    E result = rowHandler.handle(resultSet);
                    // This second next() only checks for extra rows; they are never read or
                    // handled.
                    if (resultSet.next()) {
                        // What the statement's toString shows depends on the driver.
                        log.log(Level.WARNING, "More than one row returned for " + ps);
                    }
                    if (log.isLoggable(logLevel)) {
                        long duration = System.currentTimeMillis() - startTime;
                        log.log(logLevel, "Executed query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                    }
                    return result;
                }
            } finally {
                resultSet.close();
            }
        } catch (SQLException e) {
            // Adds the current thread's name to the message; the original exception is kept as the
            // cause.
            SQLException sqle = new SQLException(
                "Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) + " on connection " + connection
                    + "via thread " + Thread.currentThread().getName() + "\nError: " + e.toString()
            );
            sqle.initCause(e);
            throw sqle;
        } catch (Error e) {
            log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args)
                + "\nError: " + e.toString());
            throw e;
        } finally {
            closeQuietly(ps);
            connection.close();
        }
    }

    /**
     * Asks the data source on every call; a NonClosingDataSource returns the same proxy each time.
     */
    private Connection obtainConnection() throws SQLException {
        return this.dataSource.getConnection();
    }


    /**
     * Both zero rows and an SQL NULL in the first column reach here as null, and both throw
     * IllegalArgumentException.
     */
    @NotNull
    public Integer executeQuerySingleInt(String sql, Object... args) throws SQLException, IllegalArgumentException {
        Integer result = executeQuerySingleRow(new IntegerRowHandler(), sql, args);
        if (result == null) {
            throw new IllegalArgumentException("Null result for SQL: " + sql + " with args: " + Arrays.asList(args));
        }
        return result;
    }

    /**
     * Null for zero rows and for an SQL NULL first column alike.
     */
    @Nullable
    public Integer executeQuerySingleIntNullable(String sql, Object... args) throws SQLException {
        return executeQuerySingleRow(new IntegerRowHandler(), sql, args);
    }

    /**
     * Reads the first column of the first row as a long; null for zero rows or SQL NULL.
     */
    @Nullable
    public Long executeQuerySingleLong(String sql, Object... args) throws SQLException {
        return executeQuerySingleRow(new LongRowHandler(), sql, args);
    }

    /**
     * Returns the first column of a single row as a string.
     */
    @Nullable
    public String executeQuerySingleString(String sql, Object... args) throws SQLException {
        return executeQuerySingleRow(new StringRowHandler(), sql, args);
    }

    /**
     * Each row becomes a list of getObject values for every column, and the column labels come
     * from the metadata of the first row.
     */
    public QueryData executeQueryRows(@NotNull String sql, Object... args) throws SQLException {
        // The one-element array lets the anonymous handler hand the headers back; its initial
        // value is an array holding one null, so a query with no rows yields a single null column
        // name, which QueryData accepts because there are no rows to check.
        final String[][] columnHeaders = new String[1][1];
        List<List<Object>> rows = executeQuery(new RowHandler<List<Object>>() {

            // -1 means the metadata hasn't been read yet; the handler is new per call, so this
            // happens once per query.
            int columnCount = -1;

            public List<Object> handle(ResultSet currentRow) throws SQLException {
                if (columnCount == -1) {
                    ResultSetMetaData metaData = currentRow.getMetaData();
                    columnCount = metaData.getColumnCount();
                    columnHeaders[0] = new String[columnCount];
                    for (int i = 0; i < columnHeaders[0].length; i++) {
                        // JDBC columns are numbered from 1; getColumnLabel returns an alias given
                        // with AS where there is one.
                        columnHeaders[0][i] = metaData.getColumnLabel(i + 1);
                    }
                }
                ArrayList<Object> arrayList = new ArrayList<Object>(columnCount);
                for (int i = 0; i < columnCount; i++) {
                    arrayList.add(currentRow.getObject(i + 1));
                }
                return arrayList;
            }
        }, sql, args);
        // QueryData's constructor checks that every row has one value per header.
        return new QueryData(columnHeaders[0], rows);
    }

    /**
     * Binds the arguments in order from index 1, skipping IGNORED_PARAM; a null args array binds
     * nothing. Then applies whichever limits are set.
     */
    private PreparedStatement prepareStatement(Connection connection, String sql, Object[] args) throws SQLException {
        PreparedStatement ps = preparedStatementFor(connection, sql);
        try {
            if (args != null) {
                int i = 0;
                for (Object eachArg : args) {
                    if (eachArg == IGNORED_PARAM) {
                        continue;
                    }
                    // Pre-increment, so the first bound argument gets index 1.
                    ps.setObject(++i, eachArg);
                }
            }
            // Applied on every call, so a cached statement picks up the current limits; setting a
            // limit back to null skips this step and leaves the statement's earlier value in
            // place.
            if (maxRows != null) {
                ps.setMaxRows(maxRows);
            }
            if (queryTimeoutSeconds != null) {
                ps.setQueryTimeout(queryTimeoutSeconds);
            }
            if (maxFieldSize != null) {
                ps.setMaxFieldSize(maxFieldSize);
            }
            return ps;
        } catch (SQLException e) {
            // The statement is closed here only when no cache is set; with a cache it stays in the
            // map.
            closeQuietly(ps);
            throw e;
        } catch (RuntimeException e) {
            closeQuietly(ps);
            throw e;
        }
    }

    /**
     * Returns a {@link java.sql.PreparedStatement} object for the specified <tt>sql</tt>. This will come out of the cache
     * if one is set and it already holds a statement for that sql.
     */
    protected PreparedStatement preparedStatementFor(Connection connection, String sql) throws SQLException {
        // Looked up by exact SQL text, so differences in case or whitespace make separate entries;
        // the key ignores the connection, so a cached statement stays tied to the connection that
        // prepared it.
        PreparedStatement result = this.preparedStatementCache == null ? null : this.preparedStatementCache.get(sql);
        if (result == null) {
            // Only SQL whose lowercased text starts with "select " (with a space) is prepared
            // without generated keys; e.g. "SELECT\nid", " select" or "WITH ..." is prepared with
            // RETURN_GENERATED_KEYS.
            int returnKeys = sql.toLowerCase().startsWith("select ") ? Statement.NO_GENERATED_KEYS : Statement.RETURN_GENERATED_KEYS;
            result = connection.prepareStatement(sql, returnKeys);
            if (this.preparedStatementCache != null) {
                this.preparedStatementCache.put(sql, result);
            }
        }
        return result;
    }

    /**
     * Returns this for chaining; null turns progress reporting off.
     */
    @NotNull
    public JDBCHelper withRangeModel(BoundedRangeModel rangeModel) {
        this.rangeModel = rangeModel;
        return this;
    }

    /**
     * Null means the statement's max-rows setting is not changed.
     */
    public void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }

    public void setQueryTimeoutSeconds(Integer queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public void setMaxFieldSize(Integer maxFieldSize) {
        this.maxFieldSize = maxFieldSize;
    }

    /**
     * Affects only lists allocated after this call; a negative value makes ArrayList throw
     * IllegalArgumentException when the first non-null row arrives.
     */
    public JDBCHelper withInitialCapacity(int initialCapacity) {
        this.initialCapacity = initialCapacity;
        return this;
    }

    /**
     * The given map is stored as is and read and written by later calls; null turns caching off
     * again, and statements already in the map stay open.
     */
    public JDBCHelper withPreparedStatementCache(Map<String, PreparedStatement> cache) {
        preparedStatementCache = cache;
        return this;
    }

    @Nullable
    public Map<String, PreparedStatement> getPreparedStatementCache() {
        return preparedStatementCache;
    }

    /**
     * Column labels plus rows; the constructor ensures each row has exactly one value per column.
     */
    public static final class QueryData
        implements Serializable {
        final String[] columnNames;
        final List<List<Object>> rows;

        /**
         * Fails fast with the offending row so later methods can index rows by column without
         * bounds surprises.
         */
        public QueryData(String[] columnNames, List<List<Object>> rows) {
            for (List<Object> row : rows) {
                if (row.size() != columnNames.length) {
                    throw new IllegalArgumentException(
                        "Row contains " + row.size() + " values, but columnNames contains " + columnNames.length + ": " + row
                    );
                }
            }
            this.columnNames = columnNames;
            this.rows = rows;
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        public List<List<Object>> getRows() {
            return rows;
        }

        /**
         * A read-only view over the same names and rows; it reflects their contents at the time
         * each method is called.
         */
        public TableModel toTableModel() {
            return new AbstractTableModel() {
                @Override
                public int getRowCount() {
                    return rows.size();
                }

                @Override
                public int getColumnCount() {
                    return columnNames.length;
                }

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                    return rows.get(rowIndex).get(columnIndex);
                }

                @Override
                public String getColumnName(int column) {
                    return columnNames[column];
                }
            };
        }

        /**
         * One name-to-index map is shared by every RowMap; with duplicate labels the later index
         * wins, e.g. labels ("id", "id") give {id=1}, so keySet has one key while size() is 2.
         */
        public List<Map<String, Object>> toMaps() {
            LinkedHashMap<String, Integer> indexByName = new LinkedHashMap<String, Integer>();
            for (int i = 0; i < columnNames.length; i++) {
                String columnName = columnNames[i];
                indexByName.put(columnName, i);
            }
            final ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>(rows.size());
            for (List<Object> eachRow : rows) {
                result.add(new RowMap(indexByName, eachRow));
            }
            return result;
        }

        /**
         * Each column is as wide as its longest label or value text, drawn as a grid with borders
         * of '+' and '-' and cells separated by '|'.
         */
        public String toAscii() {
            int[] widths = new int[columnNames.length];
            // Boxed so that null means no non-null value was seen; such a column is left-aligned.
            Boolean[] rightAlign = new Boolean[widths.length];
            for (int i = 0; i < widths.length; i++) {
                // A width of at least 1 keeps the format from being "%-0s", which String.format
                // rejects. A null name, as a query with no rows yields, is drawn empty.
                widths[i] = Math.max(1, columnNames[i] == null ? 0 : columnNames[i].length());
            }
            for (List<Object> row : rows) {
                for (int i = 0; i < widths.length; i++) {
                    Object v = row.get(i);
                    if (v != null) {
                        widths[i] = Math.max(widths[i], v.toString().length());
                        // The last non-null value of a column decides its alignment: right if it
                        // is a Number, left otherwise.
                        rightAlign[i] = (v instanceof Number) ? true : false;
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < widths.length; i++) {
                // Two extra dashes cover the space on each side of the cell text; e.g. width 3
                // draws "+-----".
                int width = widths[i] + 2;
                sb.append('+');
                while (width-- > 0) {
                    sb.append('-');
                }
            }
            sb.append('+').append("\n");
            for (int i = 0; i < widths.length; i++) {
                int width = widths[i];
                sb.append('|').append(' ');
                // Builds "%3s" for right alignment or "%-3s" for left, for a width of 3.
                sb.append(String.format("%" + (Boolean.TRUE.equals(rightAlign[i]) ? "" : "-") + width + "s",
                    columnNames[i] == null ? "" : columnNames[i]));
                sb.append(' ');
            }
            sb.append('|').append("\n");
            for (int i = 0; i < widths.length; i++) {
                int width = widths[i] + 2;
                sb.append('+');
                while (width-- > 0) {
                    sb.append('-');
                }
            }
            sb.append('+').append("\n");
            for (List<Object> row : rows) {
                for (int i = 0; i < widths.length; i++) {
                    int width = widths[i];
                    sb.append('|').append(' ');
                    Object v = row.get(i);
                    v = (v == null ? "" : v.toString());
                    sb.append(String.format("%" + (Boolean.TRUE.equals(rightAlign[i]) ? "" : "-") + width + "s", v));
                    sb.append(' ');
                }
                sb.append('|').append("\n");
            }
            for (int i = 0; i < widths.length; i++) {
                int width = widths[i] + 2;
                sb.append('+');
                while (width-- > 0) {
                    sb.append('-');
                }
            }
            // The closing border has no trailing newline.
            sb.append('+');
            return sb.toString();
        }

        public String toHtml() {
            return toHtml(null, null);
        }

        /**
         * An attribute is written only when StringUtils.isEmpty says its value is non-empty; id
         * and class go in as given, while header and cell text pass through escapeXMLString.
         */
        public String toHtml(@Nullable String id, @Nullable String className) {
            StringBuilder sb = new StringBuilder();
            sb.append("<table");
            if (!StringUtils.isEmpty(id)) {
                sb.append(" id=\"").append(id).append("\"");
            }
            if (!StringUtils.isEmpty(className)) {
                sb.append(" class=\"").append(className).append("\"");
            }
            sb.append("><thead>\n");
            sb.append("\t<tr>");
            for (String eachName : columnNames) {
                sb.append("<th>");
                StringUtils.escapeXMLString(eachName, sb);
                sb.append("</th>");
            }
            sb.append("</tr>\n");
            sb.append("</thead><tbody>\n");
            for (List<Object> eachRow : rows) {
                sb.append("\t<tr>");
                for (Object eachValue : eachRow) {
                    sb.append("<td>");
                    // A null value becomes an empty cell.
                    String s = eachValue == null ? "" : eachValue.toString();
                    StringUtils.escapeXMLString(s, sb);
                    sb.append("</td>");
                }
                sb.append("</tr>\n");
            }
            sb.append("</tbody></table>");
            return sb.toString();
        }

        /**
         * Adds intValue of each Number, so fractions are cut (2.9 adds 2) and a long keeps only
         * its low 32 bits; nulls are skipped, the int total wraps on overflow, and any other value
         * throws with the column's index and name.
         */
        public int sum(int columnIndex) {
            int sum = 0;
            for (List<Object> eachRow : rows) {
                Object o = eachRow.get(columnIndex);
                if (o instanceof Number) {
                    sum += ((Number) o).intValue();
                } else {
                    if (o != null) {
                        throw new IllegalArgumentException(
                            "Cannot sum non-numeric value '" + o + "' at columnIndex " + columnIndex + " (" + columnNames[columnIndex] + ")"
                        );
                    }
                }
            }
            return sum;
        }

        public String getCSV() throws IOException {
            final StringWriter writer = new StringWriter();
            // opencsv writes comma-separated fields, quoting them with double quotes by default.
            CSVWriter csvWriter = new CSVWriter(writer);
            // The table model's column names are written first as a header row, then its rows; a
            // null value is written as an empty field.
            TableModel model = toTableModel();
            for (int row = -1; row < model.getRowCount(); row++) {
                String[] line = new String[model.getColumnCount()];
                for (int column = 0; column < line.length; column++) {
                    Object value = row < 0 ? model.getColumnName(column) : model.getValueAt(row, column);
                    line[column] = value == null ? "" : value.toString();
                }
                csvWriter.writeNext(line);
            }
            writer.close();
            return writer.toString();
        }

        public boolean isEmpty() {
            return rows.isEmpty();
        }

        /**
         * A map that wraps an original map where we go from names to indexes, and a list of values. The resulting
         * map is unmodifiable.
         */
        public static final class RowMap
            implements Map<String, Object> {
            /**
             * Shared with every other RowMap from the same toMaps call; it is never written here.
             */
            private LinkedHashMap<String, Integer> indexByName;
            private List<Object> values;

            public RowMap(LinkedHashMap<String, Integer> indexByName, List<Object> values) {
                this.indexByName = indexByName;
                this.values = values;
            }


            /**
             * Consistent with equals, since equal RowMaps have equal value lists.
             */
            @Override
            public int hashCode() {
                return values.hashCode();
            }

            /**
             * Every mutator throws, though values() returns the row list itself rather than a
             * copy.
             */
            public void clear() {
                throw new UnsupportedOperationException();
            }

            public Object put(String key, Object value) {
                throw new UnsupportedOperationException();
            }

            public Object remove(Object key) {
                throw new UnsupportedOperationException();
            }

            public void putAll(Map<? extends String, ? extends Object> m) {
                throw new UnsupportedOperationException();
            }

            /**
             * Counts values, which can exceed the number of keys when labels repeat.
             */
            public int size() {
                return values.size();
            }

            public Collection<Object> values() {
                return values;
            }

            public Set<String> keySet() {
                return indexByName.keySet();
            }

            public boolean isEmpty() {
                return size() == 0;
            }

            public boolean containsKey(Object key) {
                return indexByName.containsKey(key);
            }

            public boolean containsValue(Object value) {
                return values.contains(value);
            }

            /**
             * Null for an unknown key and for a value that is SQL NULL; containsKey tells the two
             * apart.
             */
            public Object get(Object key) {
                Integer index = indexByName.get(key);
                return index == null ? null : values.get(index);
            }

            /**
             * A new set on each call, in column order; the entries reject setValue.
             */
            public Set<Entry<String, Object>> entrySet() {
                LinkedHashSet<Entry<String, Object>> result = new LinkedHashSet<Entry<String, Object>>(size());
                for (Entry<String, Integer> eachIndexEntry : indexByName.entrySet()) {
                    result.add(new SimpleImmutableEntry(
                        eachIndexEntry.getKey(), values.get(eachIndexEntry.getValue())
                    ));
                }
                return result;
            }

            /**
             * Only another RowMap can be equal; a plain Map with the same entries is not.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                RowMap rowMap = (RowMap) o;

                if (!indexByName.equals(rowMap.indexByName)) {
                    return false;
                }
                return values.equals(rowMap.values);

            }

            /**
             * Doesn't override equals or hashCode, so the set built in entrySet tells entries
             * apart by identity.
             */
            private static final class SimpleImmutableEntry
                implements Map.Entry<String, Object> {
                final String key;
                final Object value;

                private SimpleImmutableEntry(String key, Object value) {
                    this.key = key;
                    this.value = value;
                }


                public String getKey() {
                    return key;
                }

                public Object getValue() {
                    return value;
                }

                public Object setValue(Object value) {
                    throw new UnsupportedOperationException();
                }
            }
        }
    }

    /**
     * Returns {@link java.sql.Connection} proxies that do not close the real connection when
     * the proxy is closed.
     */
    public static final class NonClosingDataSource
        implements DataSource {
        /**
         * The real connection; every proxied call except close goes to it.
         */
        final Connection connection;
        private PrintWriter logWriter;
        /**
         * Created on the first getConnection and returned by every call after it.
         */
        private Connection cachedConnection;

        public NonClosingDataSource(Connection connection) {
            this.connection = connection;
        }

        public Connection getConnection() throws SQLException {
            if (cachedConnection == null) {

                // The proxy implements only Connection, so casting it to a driver-specific class
                // fails.
                cachedConnection = (Connection) java.lang.reflect.Proxy.newProxyInstance(
                    JDBCHelper.class.getClassLoader(), new Class[]{Connection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Any method named close, whatever its parameters, returns null without
                        // reaching the real connection; everything else, isClosed included, is
                        // forwarded.
                        if (method.getName().equals("close")) {
                            return null;
                        } else {
                            try {
                                return method.invoke(connection, args);
                            } catch (InvocationTargetException e) {
                                // Unwraps the reflection exception so callers see the driver's
                                // SQLException or RuntimeException; any other cause, an Error
                                // included, is wrapped in a RuntimeException.
                                if ((e.getCause() instanceof SQLException || e.getCause() instanceof RuntimeException)) {
                                    throw e.getCause();
                                } else {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                }
                );
            }
            return cachedConnection;
        }

        /**
         * Credentials are not supported; this always throws.
         */
        public Connection getConnection(String username, String password) throws SQLException {
            throw new AbstractMethodError();
        }

        /**
         * Always reports 0, and setLoginTimeout ignores its argument.
         */
        public int getLoginTimeout() throws SQLException {
            return 0;
        }

        /**
         * Hands out the helper's class logger.
         */
        public Logger getParentLogger() {
            return log;
        }

        /**
         * Only stores and returns the writer; nothing here writes to it.
         */
        public PrintWriter getLogWriter() throws SQLException {
            return logWriter;
        }

        public void setLoginTimeout(int seconds) throws SQLException {
        }

        public void setLogWriter(PrintWriter out) throws SQLException {
            this.logWriter = out;
        }

        /**
         * Always false, and unwrap throws, so the real connection can't be reached through these
         * methods.
         */
        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return false;
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            throw new AbstractMethodError();
        }
    }

    /**
     * getInt returns 0 for SQL NULL; wasNull lets the handler return null instead, so NULL is not
     * mistaken for zero.
     */
    public static class IntegerRowHandler
        implements RowHandler<Integer> {
        @Nullable
        public Integer handle(ResultSet currentRow) throws SQLException {
            int result = currentRow.getInt(1);
            return currentRow.wasNull() ? null : result;
        }
    }

    /**
     * Reads the first column; getString already returns null for SQL NULL.
     */
    public static class StringRowHandler
        implements RowHandler<String> {
        public String handle(ResultSet currentRow) throws SQLException {
            return currentRow.getString(1);
        }
    }

    /**
     * Like IntegerRowHandler: wasNull turns SQL NULL into null instead of 0.
     */
    public static class LongRowHandler
        implements RowHandler<Long> {
        public Long handle(ResultSet currentRow) throws SQLException {
            long result = currentRow.getLong(1);
            return currentRow.wasNull() ? null : result;
        }
    }

    /**
     * A simple generic interface used to process one row and create an object from it.
     *
     * @param <E> the type of objects this returns
     */
    public interface RowHandler<E> {
        /**
         * @param currentRow used to obtain data for the current row.
         * @return An object for the current row of data, or null if no data should be returned for this row.
         * @throws SQLException
         */
        @Nullable
        E handle(ResultSet currentRow) throws SQLException;
    }

}
