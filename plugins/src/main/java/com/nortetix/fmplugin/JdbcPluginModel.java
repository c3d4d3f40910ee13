package com.nortetix.fmplugin;

import com.nortetix.core.FeedbackException;
import com.nortetix.fm.FMPXMLExport;
import com.nortetix.fm.FMPXMLExport2;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmplugin.jdbc.PreparedStatementFormatter;
import com.nortetix.io.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * FileMaker JDBC that enables pure JDBC to be used to interact with
 * a database, and the resulting data to be placed in FileMaker
 * either directly or indirectly.
 *
 */
class JdbcPluginModel
{
    private static final Logger log = Logger.getLogger(JdbcPluginModel.class.getName());

    /**
     * A map of open connections
     */
    private Map<String, Connection> connections;

    /**
     * A socket server to respond to requests from within FileMaker
     * requests for import of previously prepared data.
     */
    private ServerSocket serverSocket;

    private int currentPort;

    /**
     * If true, the application is shutting down
     */
    private volatile boolean normalShutdown = false;

    static int IMPORT_SERVER_PORT = 1024;

    /**
     * A password used by FileMaker to authorize an import from the serverSocket
     */
    private String importPassword;

    /**
     * Source of the random import passwords
     */
    private final SecureRandom importPasswordRandom = new SecureRandom();

    /**
     * Disable the generated keys feature in case it's not supported by the JDBC driver or database.
     * Defaults to false (don't disable).
     */
    private boolean disableGeneratedKeys = false;

    private ResultSet currentResultSet;

    /**
     * The active connection (with regards to calls like createStatement)
     */
    private Connection activeConnection;

    /**
     * For ResultSets, there is an intermittent step where you have to
     * explicitly call next() even on an open ResultSet before you can
     * start reading data from it.  When FileMaker calls getValue() for the
     * first time, we force a next() if it hasn't been done yet.
     */
    private boolean hasCalledNext;

    /**
     * Generated keys are returned automatically if the underlying database can support it.
     */
    private ResultSet generatedKeys;

    /**
     * The last prepared statement executed by a call to performQuery()
     */
    private PreparedStatement lastStatement;

    /**
     * In getValue(), some database drivers will behave differently
     * depending on how much information is known ahead of time about the
     * desired column and how it's formatted.  These types allow FileMaker to
     * dictate to the driver that this particular value is a number or some
     * other yet-to-be-defined type.
     */
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_NUMBER = 2;
    public static final int TYPE_DATE = 3;
    public static final int TYPE_TIME = 4;
    public static final int TYPE_TIMESTAMP = 5;
    public static final int TYPE_CONTAINER = 6;

    /**
     * Used to execute SQL in it's own separate thread to enable interruptions for timeouts.
     */
    private ExecutorService executorService;

    /**
     * The JDBC driver referenced in the last call to loadDriver
     */
    private java.sql.Driver driver = null;

    JdbcPluginModel()
    {
        connections = new HashMap<String, Connection>();
    }

    void startServerSocket()
    {
        log.info("Starting JDBC XML import server socket");

        Runnable jdbcImportServer = new Runnable() {
            public void run()
            {
                try {
                    for (;;) {
                        try {
                            Socket socket = serverSocket.accept();
                            HttpServer server = new HttpServer(socket);
                            server.setMimeType("text/xml");
                            try {
                                try {
                                    // The import reads the result set that a SELECT through
                                    // performQuery left behind, and it uses that set up: after a
                                    // successful import it is closed and nulled, so a second
                                    // import needs a new query.
                                    if (currentResultSet == null) {
                                        throw new FeedbackException("You must call jdbcPerformQuery before importing from the JDBC data source");
                                    }
                                    // The request path is "/" followed by the password, so the
                                    // leading slash is stripped before comparing. importPassword
                                    // is still null until the first non-empty performQuery, but
                                    // currentResultSet is also null then, so the check above
                                    // throws first.
                                    if (!importPassword.equals(server.getPath().substring(1))) {
                                        throw new RuntimeException("Invalid import identifier '" + server.getPath()
                                                + "', use the jdbcImportUrl function as your import location");
                                    }
                                    log.log(Level.INFO, "Initiating import");
                                    ResultSetMetaData rsmd = currentResultSet.getMetaData();
                                    final int columnCount = rsmd.getColumnCount();
                                    FMPXMLExport2.FieldElement fields[] = new FMPXMLExport2.FieldElement[columnCount];
                                    for (int i = 0;i < columnCount;i++) {
                                        // JDBC columns are 1-based, while the fields array is
                                        // 0-based.
                                        int jdbcColumnType = rsmd.getColumnType(i + 1);
                                        String fmlExportColumnType = "TEXT";
                                        // JDBC numeric types map to FileMaker NUMBER, and DATE,
                                        // TIME and TIMESTAMP map to their FileMaker types.
                                        // Everything else, including CHAR and binary types, is
                                        // exported as TEXT.
                                        if ( jdbcColumnType == Types.BIGINT
                                            || jdbcColumnType == Types.BIT
                                            || jdbcColumnType == Types.DECIMAL
                                            || jdbcColumnType == Types.DOUBLE
                                            || jdbcColumnType == Types.FLOAT
                                            || jdbcColumnType == Types.INTEGER
                                            || jdbcColumnType == Types.NUMERIC
                                            || jdbcColumnType == Types.REAL
                                            || jdbcColumnType == Types.SMALLINT
                                            || jdbcColumnType == Types.TINYINT) {
                                            fmlExportColumnType = "NUMBER";
                                        } else if (jdbcColumnType == Types.DATE) {
                                            fmlExportColumnType = "DATE";
                                        } else if (jdbcColumnType == Types.TIME) {
                                            fmlExportColumnType = "TIME";
                                        } else if (jdbcColumnType == Types.TIMESTAMP) {
                                            fmlExportColumnType = "TIMESTAMP";
                                        }
                                        fields[i] = new FMPXMLExport2.FieldElement(rsmd.getColumnName(i + 1), fmlExportColumnType);
                                    }
                                    FMPXMLExport2 xml = new FMPXMLExport2(server.getOutputStream(), fields, null);
                                    try {
                                        // One array is reused for every row. If a column read
                                        // fails, that slot is cleared, so the value is empty.
                                        Object eachRow[] = new Object[columnCount];
                                        while (currentResultSet.next()) {
                                            for (int i = 0;i < columnCount;i++) {
                                                try {
                                                    eachRow[i] = currentResultSet.getObject(i + 1);
                                                } catch (SQLException ex) {
                                                    eachRow[i] = null;
                                                    log.log(Level.WARNING, "Could not get column " + i, ex);
                                                }
                                            }
                                            xml.addRow(eachRow);
                                        }
                                        // This point is reached only after the whole set was
                                        // streamed. If an error happens earlier, the set stays
                                        // open and currentResultSet keeps pointing at it.
                                        currentResultSet.close();
                                        currentResultSet = null;
                                        log.log(Level.INFO, "Sent " + xml.getRowsAdded() + " rows in response.");
                                    } finally {
                                        xml.close();
                                    }
                                } finally {
                                    server.close();
                                }
                            } catch (Throwable th) {
                                log.log(Level.WARNING, "Exception generated during import response, returning error code.", th);
                                try {
                                    FMPXMLExport fmpxmlExport = new FMPXMLExport();
                                    // FileMaker reads the error code inside FMPXMLRESULT. Every
                                    // failure, including a wrong password or a missing query, gets
                                    // the same code 802.
                                    fmpxmlExport.setErrorCode(802);
                                    server.setResponseString(fmpxmlExport.getXMLString());
                                    server.sendResponse();
                                    server.close();
                                } catch (Throwable th2) {
                                    // This logs the original throwable th, not th2, so the failure
                                    // that happened while sending the error response is not
                                    // recorded.
                                    log.log(Level.SEVERE, "Error while handling the original error", th);
                                }
                            }
                        } catch (java.net.SocketException ex) {
                            // We are closing the socket, and we no longer want to process data from it
                            if (normalShutdown) {
                                break;
                            }
                            log.log(Level.SEVERE, "Could not establish socket listener for HTTP import: " + ex, ex);
                            break;
                        } catch (java.io.IOException ex) {
                            log.log(Level.SEVERE, "Could not establish socket listener for HTTP import: " + ex, ex);
                            break;
                        }
                    }
                } finally {
                    // When the loop ends, the listener is closed. serverSocket still refers to the
                    // closed socket, so getJdbcXmlImportUrl will not open a new one and keeps
                    // returning this port.
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (Exception ex) {
                            log.log(Level.SEVERE, "Error while closing socket: " + ex, ex);
                        }
                    }
                }
            }
        };

        Thread thread = new Thread(jdbcImportServer);
        // As a daemon thread, the listener does not keep the JVM alive when the plugin host exits.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens a server socket on localhost (this computer) using an available port, which FileMaker can import from to retrieve the most recent result set returned.
     * @return an http URL to use in FileMaker to retrieve the current result set in FMPXMLRESULT importable XML format.
     */
    String getJdbcXmlImportUrl()
    {
        if (this.serverSocket == null) {
            log.info("Setting socker server port");
            currentPort = JdbcPluginModel.IMPORT_SERVER_PORT;
            // Ports are tried one by one from IMPORT_SERVER_PORT (1024) upward until one binds.
            // For example, if 1024 and 1025 are in use, the listener gets 1026. Binding to
            // loopback keeps it reachable only from this machine.
            for(;currentPort <= 65535;) {
                // Get the first available
                try {
                    serverSocket = new ServerSocket(currentPort, 0, InetAddress.getLoopbackAddress());
                } catch (BindException ex) {
                    currentPort++;
                    continue;
                } catch (IOException ex) {
                    // The IOException is not attached as a cause, so only this message reaches the
                    // caller.
                    throw new RuntimeException("An unexpected error occurred starting a server socket for JDBC XML import");
                }
                break;
            }
            // This is true only when every port up to 65535 failed to bind. In that case
            // serverSocket stays null, so the next call scans again.
            if (currentPort > 65535) {
                throw new IllegalStateException("Exhausted ports available to XML import");
            }
            startServerSocket();
        }
        // The password is part of the URL. A URL fetched before any query ends in "null", and it
        // goes stale after the next query.
        return "http://localhost:" + currentPort + "/" + importPassword;
    }

    void shutdown()
    {
        // The keys are copied because closeDatabase removes entries from the map while this loop
        // runs.
        for (String eachJdbcUrl : new LinkedList<String>(connections.keySet())) {
            try {
                closeDatabase(eachJdbcUrl);
            } catch (SQLException ex) {
                // Not much we can do here, just log it for now.
                log.log(Level.SEVERE, "JDBCPlugin failed shutting down connection for " + eachJdbcUrl + ": " + ex, ex);
            }
        }
        if (serverSocket != null) {
            try {
                log.info("JDBCPlugin shutting down import serverSocket");
                // This flag must be set before close(), so the accept thread treats the resulting
                // SocketException as a normal stop.
                normalShutdown = true;
                serverSocket.close();
            } catch (IOException ex) {
                log.log(Level.WARNING, "Falied closing serverSocket: " + ex, ex);
            }
        }
        if (executorService != null) {
            // The timed-query worker is released; a later timed query makes a new one.
            executorService.shutdownNow();
            executorService = null;
        }
    }

    /**
     * Performs a query through JDBC and returns the number of affected rows
     * for INSERT/UPDATE/DELETE calls, or 1 if the query was a SELECT call.
     *
     * @param sql the SQL to execute through JDBC
     * @param context the FileMaker context in which to resolve fields if requested in the SQL.
     * @param timeout the timeout to use in milliseconds, or zero to never time out.
     * @param disableGenKeysOverride if non-null, then disableGeneratedKeys will be changed to this value for the duration of this sql execution.
     *                       When null, then the current setting is left as-is.
     * @return the number of rows updated.  If getCurrentResultSet returns non-null, then this is 1.
     * @throws SQLException if something went wrong during query
     * @throws TimeoutException if sql was interrupted because of a timeout
     */
    int performQuery(String sql, final PluginContext context, int timeout, @Nullable Boolean disableGenKeysOverride)
        throws SQLException, TimeoutException, FeedbackException
    {
        // The previous setting is restored in the finally block below. A permanent disable made by
        // _createPreparedStatementForSql during this call is therefore undone as well, whenever an
        // override is given or not.
        boolean oldDisableGeneratedKeys = this.disableGeneratedKeys;
        if (disableGenKeysOverride != null) {
            disableGeneratedKeys = disableGenKeysOverride.booleanValue();
        }
        
        // Generated keys and the last statement are released even for an empty sql string. That
        // makes an empty query a way to free them without running anything.
        if (generatedKeys != null) {
            log.fine("Closing previous generated keys");
            try {
                generatedKeys.close();
            } catch (SQLException ex) {
                log.log(Level.WARNING, "A non-fatal error occurred while closing previous generated keys", ex);
            }
            generatedKeys = null;
        }
        if (lastStatement != null) {
            log.fine("Closing last statement");
            try {
                lastStatement.close();
            } catch (SQLException ex) {
                log.log(Level.WARNING, "A non-fatal error occurred while closing last statement", ex);
            }
            lastStatement = null;
        }
        // An empty query returns 0 before the connection check, so it never raises "call
        // jdbcOpenDatabase".
        if (sql == null || sql.length() == 0) {
            return 0;
        }

        // A fresh password is drawn for every non-empty query, so an import URL handed out before
        // this query stops working. Masking with Long.MAX_VALUE drops the sign bit, so the base-36
        // text never starts with '-'.
        importPassword = Long.toString(importPasswordRandom.nextLong() & Long.MAX_VALUE, Character.MAX_RADIX);

        if (activeConnection == null) {
            throw new FeedbackException("You must call jdbcOpenDatabase before calling jdbcPerformQuery");
        }

        if (currentResultSet != null) {
            log.fine("Closing current result set");
            try {
                currentResultSet.close();
            } catch (SQLException ex) {
                log.log(Level.WARNING, "A non-fatal error occurred while closing current result set", ex);
            }
            currentResultSet = null;
        }
        // The statement kind is taken from the text before the first space only. Leading
        // whitespace, a newline or tab right after the keyword, or a comment prefix all send the
        // SQL to the generic execute() branch.
        int firstSpace = sql.indexOf(' ');
        final String firstWord = firstSpace == -1 ? sql : sql.substring(0, firstSpace);

        Callable<Integer> job = new Callable<Integer>() {
            public Integer call() throws SQLException {
                int returnValue;
                if (firstWord.equalsIgnoreCase("select")) {
                    PreparedStatement stmt = _createPreparedStatementForSql(sql, context, false);
                    // lastStatement is set before execution, so the timeout handler can close it
                    // to abort a running query.
                    lastStatement = stmt;
                    currentResultSet = stmt.executeQuery();
                    hasCalledNext = false;
                    returnValue = 1;
                } else if (firstWord.equalsIgnoreCase("begin")) {
                    log.log(Level.INFO, "Beginning transaction");
                    // "begin" only sets an unnamed savepoint. It does not turn off auto-commit, so
                    // transactions need openDatabase with autoCommit false.
                    activeConnection.setSavepoint();
                    returnValue = 1;
                } else if (firstWord.equalsIgnoreCase("rollback")) {
                    log.log(Level.WARNING, "Rolling back current transaction");
                    activeConnection.rollback();
                    returnValue = 1;
                } else if (firstWord.equalsIgnoreCase("commit")) {
                    log.log(Level.INFO, "Committing transaction");
                    activeConnection.commit();
                    returnValue = 1;
                } else if (firstWord.equalsIgnoreCase("update") || firstWord.equalsIgnoreCase("insert")) {
                    PreparedStatement stmt = _createPreparedStatementForSql(sql, context, true);
                    lastStatement = stmt;
                    stmt.executeUpdate();
                    if (!disableGeneratedKeys) {
                        generatedKeys = stmt.getGeneratedKeys();
                    }
                    currentResultSet = null;
                    hasCalledNext = false;
                    // getUpdateCount is read after getGeneratedKeys. Both are standard calls valid
                    // after executeUpdate.
                    returnValue = stmt.getUpdateCount();
                    log.log(Level.INFO, "{0} rows affected", returnValue);
                } else {
                    PreparedStatement stmt = _createPreparedStatementForSql(sql, context, false);
                    lastStatement = stmt;
                    if (stmt.execute()) {
                        currentResultSet = stmt.getResultSet();
                        hasCalledNext = false;
                        returnValue = 1;
                    } else {
                        if (!disableGeneratedKeys) {
                            generatedKeys = stmt.getGeneratedKeys();
                        }
                        currentResultSet = null;
                        hasCalledNext = false;
                        returnValue = stmt.getUpdateCount();
                        log.log(Level.INFO, "{0} rows affected", returnValue);
                    }
                }
                return returnValue;
            }
        };

        int result;
        try {
            // A timeout of 0 runs on the caller's thread, so it cannot be interrupted. Any other
            // value runs on a single shared worker thread.
            if (timeout == 0) {
                result = job.call();
            } else {
                if (executorService == null) {
                    // The executor is created lazily and reused. With one thread, a job that
                    // ignores cancel blocks every later timed query.
                    executorService = Executors.newSingleThreadExecutor();
                }
                final Future<Integer> future = executorService.submit(job);
                try {
                    result = future.get(timeout, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ex) {
                    log.warning("SQL execution took too long and timed out: " + sql);
                    // cancel(true) interrupts the worker, but many drivers ignore interrupts.
                    // Closing the statement is what actually stops most drivers.
                    future.cancel(true);
                    try {
                        lastStatement.close();
                    } catch (Exception ex2) {
                        log.log(Level.SEVERE, "Error while closing timed-out statement " + lastStatement, ex2);
                    }
                    throw ex;
                }
            }
        } catch (TimeoutException ex) {
            throw ex;
        } catch (Exception ex) {
            // Exceptions from future.get arrive wrapped in ExecutionException; the direct call
            // throws the SQLException itself.
            Throwable cause = ex instanceof SQLException ? ex : ex.getCause();
            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            }
            throw new RuntimeException("Unexpected error while executing SQL (" + sql + "): " + ex, ex);
        } finally {
            disableGeneratedKeys = oldDisableGeneratedKeys;
        }
        return result;
    }

    private PreparedStatement _createPreparedStatementForSql(String sql, PluginContext context, boolean isUpdateOrInsert) throws SQLException
    {
        PreparedStatement result;
        
        PreparedStatementFormatter psFormatter = new PreparedStatementFormatter(context);
        if (context != null) {
            // Merging FileMaker field references fills psFormatter with parameters in order of
            // appearance. Those become the ? values bound below.
            sql = PluginUtils.mergeString(context, sql, psFormatter, true);
        }
        if (disableGeneratedKeys) {
            log.info("Executing sql query without generated keys");
            result = activeConnection.prepareStatement(sql);
        } else {
            try {
                if (isUpdateOrInsert) {
                    log.info("Executing sql query with generated keys");
                    result = activeConnection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                } else {
                    log.info("Executing sql query without generated keys");
                    result = activeConnection.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
                }
            } catch (Exception ex) {
                // We failed creating the prepared statement, and we normally would have still tried to support generated keys...
                log.log(Level.FINE, "Error while creating prepared statement, will disable generated key support", ex);
                // If a driver rejects the generated-keys overload, generated keys are turned off
                // for the rest of this connection. The exception is that performQuery restores the
                // old value at its end.
                disableGeneratedKeys = true;
                result = activeConnection.prepareStatement(sql);
            }
        }

        // MySQL prepared statements stream their rows only with a fetch size of Integer.MIN_VALUE
        if (result.getClass().getName().equals("com.mysql.jdbc.PreparedStatement")) {
            log.log(Level.FINE, "Setting fetchSize to Integer.MIN_VALUE for MySQL prepared statement");
            // The class-name check matches only the legacy com.mysql.jdbc driver class. Drivers in
            // other packages keep their default fetch size.
            result.setFetchSize(Integer.MIN_VALUE);
        }

        // As we're here, might as well place our parameters in it.
        int i = 1;
        log.log(Level.INFO, "\"{0}\" with {1}", new Object[] { sql, psFormatter });
        for (Iterator<Object> iterator = psFormatter.parameterIterator();iterator.hasNext();) {
            Object eachParameter = iterator.next();
            try {
                try {
                    result.setObject(i, eachParameter);
                } catch (SQLException ex) {
                    // This fallback depends on the driver's exact message text. It retries a Blob
                    // as a binary stream, and any other failure is rethrown.
                    if (eachParameter instanceof Blob && ex.getMessage().equals("Invalid column type")) {
                        result.setBinaryStream(i, ((Blob) eachParameter).getBinaryStream());
                    } else {
                        throw ex;
                    }
                }
            } finally {
                // The index advances in finally, so bind positions stay aligned with the parameter
                // order even if a bind throws.
                i++;
            }
        }

        return result;
    }

    /**
     * Closes the named database.  If null is passed, nothing is closed.
     */
    void closeDatabase(String jdbcURL) throws SQLException
    {
        Connection connection = null;
        if (jdbcURL != null) {
            // The connection is removed before close(). If close() throws, it is already gone from
            // the map, and it is no longer the active connection either.
            connection = connections.remove(jdbcURL);
        }
        if (connection == activeConnection) {
            activeConnection = null;
        }
        if (connection != null) {
            connection.close();
            log.info("JDBCPlugin Closing connection to " + jdbcURL);
        }
    }

    /**
     * Load a JDBC driver object, which needs to be passed as an object.
     */
    void loadDriver(Driver driver)
    {
        this.driver = driver;
    }

    /**
     * Opens a connection to the database.
     * @param jdbcURL jdbc URL to be passed directly to the loaded driver
     * @param username the username to use when connecting, or null to invoke the jdbc driver without a username
     * @param password the password to use when connecting, or null to invoke the jdbc driver without a password
     * @param autoCommit if true, then a commit is done after every statement (if false, then you must issue a commit() in SQL) 
     *
     * @throws SQLException for standard SQLExceptions, or if no driver is loaded
     */
    void openDatabase(String jdbcURL, String username, String password, boolean autoCommit) throws SQLException, MalformedURLException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        if (driver == null) {
            throw new SQLException("No JDBC driver is loaded. A driver must be loaded before attempting to open a database");
        }
        Connection connection = connections.get(jdbcURL);
        if (connection == null) {
            try {
                log.info("JDBCPlugin Opening connection to " + jdbcURL);

                Properties info = new Properties();
                if (username != null) {
                    info.setProperty("user", username);
                }
                if (password != null) {
                    info.setProperty("password", password);
                }
                // Driver.connect returns null when the driver does not accept the URL.
                connection = driver.connect(jdbcURL, info);
                if (connection == null) {
                    throw new SQLException("The loaded JDBC driver does not accept the URL " + jdbcURL);
                }
                // An existing connection for the same URL is reused, and only its auto-commit mode
                // is updated. Credentials are ignored on reuse.
                connection.setAutoCommit(autoCommit);

                connections.put(jdbcURL, connection);
            } catch (SQLException ex) {
                // Basically, we pretend the connections didn't exist as they didin't connect properly
                activeConnection = null;
                throw ex;
            }
            connections.put(jdbcURL, connection);
        } else {
            connection.setAutoCommit(autoCommit);
        }
        activeConnection = connection;

        DatabaseMetaData databaseMetaData = connection.getMetaData();
        log.info("Established connection with " + databaseMetaData.getDriverName() + " driver version " + databaseMetaData.getDriverVersion() + " for " + databaseMetaData.getDatabaseProductName() + " version " + databaseMetaData.getDatabaseProductVersion());

        try {
            try {
                // Each open resets disableGeneratedKeys from the driver's metadata, replacing any
                // earlier setting.
                disableGeneratedKeys = ! databaseMetaData.supportsGetGeneratedKeys();
            } catch (SQLException ex) {
                ex.printStackTrace();
                disableGeneratedKeys = true;
            }
            log.info("disableGeneratedKeys = " + disableGeneratedKeys);
        } catch (Throwable th) {
            // The driver may not support supportsGetGeneratedKeys()
            log.log(Level.FINE, "Error while inspecting database metadata for " + databaseMetaData.getDatabaseProductName() + " version " + databaseMetaData.getDatabaseProductVersion(), th);
            disableGeneratedKeys = true;
            log.fine("disableGeneratedKeys = " + disableGeneratedKeys);
        }

    }

    /**
     * Some databases can perform smarter inquiries into a database field if
     * they know in advance what format you intend to receive the data in.
     * The type is one of the TYPE_ constants such as TYPE_TEXT
     */
    Object getValue(String key, int type) throws SQLException, FeedbackException
    {
        if (currentResultSet == null) {
            throw new FeedbackException("You must call jdbcPerformQuery and receive a successful result before calling jdbcGetValue");
        }
        // A freshly executed result set is positioned before the first row. The first read
        // advances it once so callers can read row one without calling nextRow.
        if (!hasCalledNext) {
            currentResultSet.next();
            hasCalledNext = true;
        }

        Object value;
        
        // Keys starting with a digit are treated as 1-based column indexes, for example "2" reads
        // the second column. An empty key throws StringIndexOutOfBoundsException.
        if (Character.isDigit(key.charAt(0))) {
            try {
                int index = Integer.parseInt(key);
                value = getValueByIndex(index, type);
            } catch (NumberFormatException ex) {
                log.log(Level.WARNING, "Parameter \"" + key + "\" starts with a digit, but isn't a valid integer.  Falling back to text");
                value = getValueByColumnName(key, type);
            }
        } else {
            value = getValueByColumnName(key, type);
        }
        return value;
    }

    private Object getValueByIndex(int index, int type) throws SQLException
    {
        switch (type) {
        case TYPE_AUTO:
            return currentResultSet.getObject(index);
        case TYPE_TEXT:
            return currentResultSet.getString(index);
        case TYPE_NUMBER:
            return currentResultSet.getBigDecimal(index);
        case TYPE_DATE:
            return currentResultSet.getDate(index);
        case TYPE_TIME:
            return currentResultSet.getTime(index);
        case TYPE_TIMESTAMP:
            return currentResultSet.getTimestamp(index);
        case TYPE_CONTAINER:
            return currentResultSet.getObject(index);
        default:
            throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    private Object getValueByColumnName(String key, int type) throws SQLException
    {
        switch (type) {
        case TYPE_AUTO:
            return currentResultSet.getObject(key);
        case TYPE_TEXT:
            return currentResultSet.getString(key);
        case TYPE_NUMBER:
            return currentResultSet.getBigDecimal(key);
        case TYPE_DATE:
            return currentResultSet.getDate(key);
        case TYPE_TIME:
            return currentResultSet.getTime(key);
        case TYPE_TIMESTAMP:
            return currentResultSet.getTimestamp(key);
        case TYPE_CONTAINER:
            return currentResultSet.getObject(key);
        default:
            throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    /**
     * Loads the next row into jdbcGetValue
     */
    boolean nextRow() throws SQLException, FeedbackException
    {
        if (currentResultSet == null) {
            throw new FeedbackException("You must call jdbcPerformQuery before calling jdbcNextRow");
        }
        boolean result = currentResultSet.next();
        hasCalledNext = true;
        return result;
    }

    /**
     * Returns a list of the table names in the current connection
     */
    String getTableNames() throws SQLException, FeedbackException
    {
        if (activeConnection == null) {
            throw new FeedbackException("There is no active connection, call jdbcOpenDatabase first to create an active connection.");
        }
        DatabaseMetaData databaseMetaData = activeConnection.getMetaData();
        // Column 3 of DatabaseMetaData.getTables is TABLE_NAME. Null patterns list every table the
        // driver reports, including system tables.
        ResultSet tables = databaseMetaData.getTables(null, null, null, null);
        StringBuffer result = getValueList(tables, 3);
        return result.toString();
    }

    StringBuffer getValueList(ResultSet rs, int index) throws SQLException
    {
        StringBuffer result = new StringBuffer();
        // The result is newline-separated with no trailing separator. An empty result set gives an
        // empty string.
        String concat = "";
        while (rs.next()) {
            result.append(concat).append(rs.getString(index));
            concat = "\n";
        }
        rs.close();
        return result;
    }

    /**
     * Returns a list of the field names of the given table in the current connection
     */
    String getFieldNames(String table) throws SQLException
    {
        DatabaseMetaData databaseMetaData = activeConnection.getMetaData();
        // Column 4 of getColumns is COLUMN_NAME. The table argument is a LIKE pattern, so "_" and
        // "%" are escaped to match only themselves.
        String escape = databaseMetaData.getSearchStringEscape();
        ResultSet columns = databaseMetaData.getColumns(null, null, table.replace("_", escape + "_").replace("%", escape + "%"), null);
        StringBuffer result = getValueList(columns, 4);
        return result.toString();
    }

    /**
     * Creates a class loader for the given URL and reflectively invokes its
     * addURL method with that URL.
     */
    void addUrlToClassloader(URL url)
    {
        // Despite the log text, the URL goes into a new loader that is then discarded, not into
        // the system class loader.
        URLClassLoader loader = new URLClassLoader(new URL[] { url });
        Class sysclass = URLClassLoader.class;
        try {
            log.fine("Loading JDBC Driver from URL " + url);
            Method method = sysclass.getDeclaredMethod("addURL", new Class[]{URL.class});
            method.setAccessible(true);
            method.invoke(loader, new Object[] { url });
        } catch (Throwable t) {
            String message = "Error, could not add URL to system classloader";
            throw new RuntimeException(message);
        }

    }

    public Object getAutoInsertedKeyWithName(String columnName) throws SQLException, FeedbackException
    {
        if (disableGeneratedKeys) {
            throw new FeedbackException("Retrieval of generated keys is not supported with this database type");
        }
        if (generatedKeys == null) {
            return null;
        }
        // Each call advances the generated-keys cursor by one row. Calling twice for one
        // single-row insert returns null the second time.
        if (! generatedKeys.next()) {
            return null;
        }
        Object value;
        if (Character.isDigit(columnName.charAt(0))) {
            value = generatedKeys.getObject(Integer.parseInt(columnName));
        } else {
            value = generatedKeys.getObject(columnName);
        }
        log.log(Level.INFO, "Auto-generated key ''{0}'' has a value of {1}", new Object[] { columnName, value });
        return value;
    }

    public ResultSet getCurrentResultSet()
    {
        return currentResultSet;
    }

    public void performQuery(String sql, PluginContext context, int timeout) throws SQLException, TimeoutException, FeedbackException
    {
        performQuery(sql, context, timeout, null);
    }

    public Map<String,Connection> getConnections()
    {
        return connections;
    }

    public void setConnections(Map<String,Connection> connections)
    {
        // The replacement map is used as is. Connections in the old map are no longer closed by
        // shutdown().
        this.connections = connections;
    }

}
