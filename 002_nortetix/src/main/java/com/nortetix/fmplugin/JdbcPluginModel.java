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
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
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
 * Handles JDBC data access.
 */
class JdbcPluginModel {

    private static final Logger log = Logger.getLogger(JdbcPluginModel.class.getName());

    /**
     * Source of the import passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Contains Connection objects, keyed by JDBC database URL Strings.
     */
    private Map connections = new HashMap();

    /**
     * Socket used for serving the results of the current query over HTTP, in response to jdbcImportXml.
     */
    private ServerSocket serverSocket;

    /**
     * The last port used by this JVM instance under a successful bind.
     */
    private int currentPort;

    /**
     * When the serverSocket is closed in response to a normal shutdown of this class, this flag is set so that
     * the loop used to accept socket connections can terminate gracefully with no log messages.
     */
    private volatile boolean normalShutdown = false;

    /**
     * Initial port used for import, this should be a port in the Registered or Dynamic range (1024-65535).
     */
    static int IMPORT_SERVER_PORT = 1024;


    /**
     * Context password required to authorize xml import.
     */
    private String importPassword;

    /**
     * Flag set to prevent use of generated keys.
     */
    private boolean disableGeneratedKeys = false;


    /**
     * Value type: automatic, as returned by getObject().
     */
    public static final int TYPE_AUTO = 0;

    /**
     * Value type: text, as returned by getString().
     */
    public static final int TYPE_TEXT = 1;

    /**
     * Value type: number, as returned by getBigDecimal().
     */
    public static final int TYPE_NUMBER = 2;

    /**
     * Value type: date.
     */
    public static final int TYPE_DATE = 3;

    /**
     * Value type: time.
     */
    public static final int TYPE_TIME = 4;

    /**
     * Value type: timestamp.
     */
    public static final int TYPE_TIMESTAMP = 5;

    /**
     * Value type: container, as returned by getObject().
     */
    public static final int TYPE_CONTAINER = 6;

    /**
     * Result set from the last successful jdbcPerformQuery.  Set to null if the last command did not return one.
     */
    private ResultSet currentResultSet;

    /**
     * The current JDBC connection being used, as set by the last successful jdbcOpen call.
     */
    private Connection activeConnection;

    /**
     * This is set to true once next() has been called on the currentResultSet.
     */
    private boolean hasCalledNext;

    /**
     * The result set returned by getGeneratedKeys for the last successful SQL query execution.
     */
    private ResultSet generatedKeys;

    /**
     * Holds a reference to the last statement executed, so it can be closed on a timeout or before the next query.
     */
    private PreparedStatement lastStatement;

    /**
     * Used to manage timeouts for query execution.
     */
    private ExecutorService executorService;

    /**
     * The database metadata object of the active connection.
     */
    private DatabaseMetaData databaseMetaData;

    /**
     * The actual driver instance we use to connect to the database.
     */
    private Driver driver = null;

    /**
     * Starts the thread-based socket listener that serves up query results to FileMaker.
     */
    void startServerSocket() {


        log.info("Starting JDBC XML import server socket");

        Runnable jdbcImportServer = new Runnable() {
            public void run() {
                try {

                    // Loop forever serving up the response to the last query.
                    while (true) {

                        // Try to accept an incoming responseSocket from the server
                        Socket responseSocket = serverSocket.accept();

                        HttpServer server = new HttpServer(responseSocket);
                        server.setMimeType("text/xml");

                        try {
                            try {
                                // Safety check in case this has been turned off by now
                                if (currentResultSet == null) {
                                    throw new FeedbackException("You must call jdbcPerformQuery before importing from the " +
                                            "JDBC data source");
                                }

                                // Check the password
                                if (!importPassword.equals(server.getPath().substring(1))) {
                                    throw new RuntimeException("Invalid import identifier '" + server.getPath() +
                                            "', use the jdbcImportUrl function as your import location");
                                }

                                log.log(Level.INFO, "Initiating import");

                                ResultSetMetaData rsmd = currentResultSet.getMetaData();
                                int columnCount = rsmd.getColumnCount();

                                FMPXMLExport2.FieldElement[] fields = new FMPXMLExport2.FieldElement[columnCount];

                                // Build the field list for the FMPXMLExport
                                for (int i = 0; i < columnCount; i++) {
                                    int jdbcColumnType = rsmd.getColumnType(i + 1);
                                    // Any JDBC type not listed falls back to TEXT.
                                    String fmlExportColumnType = "TEXT";
                                    if (jdbcColumnType == java.sql.Types.BIGINT ||
                                            jdbcColumnType == java.sql.Types.TINYINT ||
                                            jdbcColumnType == java.sql.Types.DOUBLE ||
                                            jdbcColumnType == java.sql.Types.FLOAT ||
                                            jdbcColumnType == java.sql.Types.SMALLINT ||
                                            jdbcColumnType == java.sql.Types.REAL ||
                                            jdbcColumnType == java.sql.Types.NUMERIC ||
                                            jdbcColumnType == java.sql.Types.DECIMAL ||
                                            jdbcColumnType == java.sql.Types.INTEGER ||
                                            jdbcColumnType == java.sql.Types.BIT) {
                                        fmlExportColumnType = "NUMBER";
                                    } else if (jdbcColumnType == java.sql.Types.DATE) {
                                        fmlExportColumnType = "DATE";
                                    } else if (jdbcColumnType == java.sql.Types.TIME) {
                                        fmlExportColumnType = "TIME";
                                    } else if (jdbcColumnType == java.sql.Types.TIMESTAMP) {
                                        fmlExportColumnType = "TIMESTAMP";
                                    }
                                    fields[i] = new FMPXMLExport2.FieldElement(rsmd.getColumnName(i + 1), fmlExportColumnType);
                                }

                                FMPXMLExport2 xml = new FMPXMLExport2(server.getOutputStream(), fields, null);
                                try {
                                    // Create an array to hold the column entries for each row
                                    Object[] eachRow = new Object[columnCount];

                                    // Walk through all rows and add each one to the export
                                    while (currentResultSet.next()) {
                                        for (int i = 0; i < columnCount; i++) {
                                            try {
                                                eachRow[i] = currentResultSet.getObject(i + 1);
                                            } catch (SQLException e) {
                                                eachRow[i] = null;
                                                log.log(Level.WARNING, "Could not get column " + i + "", e);
                                            }
                                        }

                                        xml.addRow(eachRow);
                                    }

                                    // Close the resultset
                                    currentResultSet.close();
                                    currentResultSet = null;

                                    log.log(Level.INFO, "Sent " + xml.getRowsAdded() + " rows" + " in response.");
                                } finally {
                                    xml.close();
                                }
                            } finally {
                                server.close();
                            }

                        } catch (Throwable e) {
                            log.log(Level.WARNING, "Exception generated during import response, " +
                                    "returning error code.", e);

                            // Catch everything and generate a generic error
                            try {
                                FMPXMLExport fmpxmlExport = new FMPXMLExport();
                                // On any failure the client receives an FMPXMLRESULT document
                                // carrying error code 802 instead of partial data.
                                fmpxmlExport.setErrorCode(802);

                                server.setResponseString(fmpxmlExport.getXMLString());

                                server.sendResponse();
                                server.close();
                            } catch (Throwable e2) {
                                log.log(Level.SEVERE, "Error while handling the original error", e);
                            }
                        }
                    }

                } catch (SocketException e) {

                    // Socket can be closed as part of a normal disconnection, so only log the exception if this
                    // wasn't a normal shutdown.
                    if (!normalShutdown) {
                        log.log(Level.SEVERE, "Could not establish socket listener for HTTP import: " + e, e);
                    }
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not establish socket listener for HTTP import: " + e, e);
                } finally {
                    // The socket is closed whenever the loop ends and the field is cleared, so
                    // getJdbcXmlImportUrl starts a new listener after a failure.
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (Exception e) {
                            log.log(Level.SEVERE, "Error while closing socket: " + e, e);
                        }
                        serverSocket = null;
                    }
                }
            }
        };


        Thread thread = new Thread(jdbcImportServer);
        // A daemon thread so the blocking accept() loop does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();

    }

    /**
     * Starts the http server socket if not previously created and returns the required URL.
     *
     * @return URL to use as the XML import location
     * @throws IllegalStateException If all ports from IMPORT_SERVER_PORT upwards are in use
     * @throws RuntimeException      If a server socket could not be created
     */
    String getJdbcXmlImportUrl() {

        /**
         * Lazy-allocate the server socket.
         */
        if (serverSocket == null) {
            try {
                log.info("Setting socker server port");

                // Set it to the starting port and move it up if we can't make the bind
                currentPort = IMPORT_SERVER_PORT;

                // Ports are tried upward from IMPORT_SERVER_PORT, one bind attempt per port, until
                // one succeeds or 65535 is passed.
                while (currentPort <= 65535) {
                    try {
                        serverSocket = new ServerSocket(currentPort);
                        break;
                    } catch (java.net.BindException e) {
                        currentPort++;
                    }
                }

                // The loop exits with currentPort at 65536 only when every port failed to bind.
                if (currentPort > 65535) {
                    throw new IllegalStateException("Exhausted ports available to XML import");
                }

            } catch (IOException e) {
                throw new RuntimeException("An unexpected error occurred starting a server socket for JDBC XML import");
            }

            this.startServerSocket();
        }

        // The URL is built from importPassword as it stands now; a later performQuery makes this
        // URL stale.
        return "http://localhost:" + currentPort + "/" + importPassword;
    }

    /**
     * Cleans up all resources associated with this plugin instance, auto-closing any open connections.
     */
    void shutdown() {

        // We need to copy the keys to a new collection and iterate over that, rather than relying on
        // a persistent iterator -- since the closeDatabase() command modifies this collection.
        for (Object o : new LinkedList(this.connections.keySet())) {
            String eachJdbcUrl = (String) o;
            try {
                this.closeDatabase(eachJdbcUrl);
            } catch (SQLException e) {
                log.log(Level.SEVERE, "JDBCPlugin failed shutting down connection for " + eachJdbcUrl + ": " + e, e);
            }
        }

        if (executorService != null) {
            executorService.shutdown();
        }

        if (serverSocket != null) {
            try {
                log.info("JDBCPlugin shutting down import serverSocket");
                normalShutdown = true;
                serverSocket.close();
            } catch (IOException e) {
                log.log(Level.WARNING, "Falied closing serverSocket: " + e, e);
            }
        }
    }

    /**
     * @return 1 for queries and transaction commands, otherwise the update count; 0 for blank SQL.
     */
    int performQuery(final String sql, final PluginContext context, int timeout, @Nullable final Boolean disableGenKeysOverride) throws
            SQLException, IOException, TimeoutException, InterruptedException, FeedbackException {

        // The override applies to this call only; the early exits and the finally block restore
        // the previous value, but a fallback inside _createPreparedStatementForSql that sets the
        // flag during this call is also undone by that restore.
        boolean oldDisableGeneratedKeys = disableGeneratedKeys;
        if (disableGenKeysOverride != null) {
            disableGeneratedKeys = disableGenKeysOverride;
        }

        // Free up resources -- most importantly associated with the timeout code, but best to do this anyway -- close
        // generatedKeys
        if (generatedKeys != null) {
            log.fine("Closing previous generated keys");
            try {
                generatedKeys.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, "A non-fatal error occurred while closing previous generated keys", e);
            }
            generatedKeys = null;
        }

        // ...close the last query that was executed
        if (lastStatement != null) {
            log.fine("Closing last statement");
            try {
                lastStatement.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, "A non-fatal error occurred while closing last statement", e);
            }
            lastStatement = null;
        }

        // Blank strings return 0
        if (sql == null || sql.length() == 0) {
            // Blank SQL returns before the import password is regenerated or the connection is
            // checked, so an earlier import URL and current result set stay usable after a blank
            // call.
            disableGeneratedKeys = oldDisableGeneratedKeys;
            return 0;
        }

        /**
         * Regenerate the import password so that any locally held
         * connections to the old result set are invalidated, and will throw an invalid
         * password exception.
         */
        importPassword =
                Long.toString(RANDOM.nextLong() & Long.MAX_VALUE,
                        Character.MAX_RADIX);


        if (activeConnection == null) {
            disableGeneratedKeys = oldDisableGeneratedKeys;
            throw new FeedbackException("You must call jdbcOpenDatabase before calling jdbcPerformQuery");
        }

        // Close out the current resultset if it is still open
        if (this.currentResultSet != null) {
            log.fine("Closing current result set");
            try {
                this.currentResultSet.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, "A non-fatal error occurred while closing current result set", e);
            }
            this.currentResultSet = null;
        }


        // Only the text before the first space selects the branch, so leading whitespace or a
        // newline right after the keyword sends the statement to the generic execute() branch.
        int firstSpace = sql.indexOf(' ');
        final String firstWord = (firstSpace == -1) ? sql : sql.substring(0, firstSpace);

        // Define the job and enable cancellation if the timeout parameter is nonzero
        Callable<Integer> job = new Callable<Integer>() {
            public Integer call() throws SQLException {
                int result;

                if (firstWord.equalsIgnoreCase("select")) {

                    PreparedStatement stmt = _createPreparedStatementForSql(sql, context, false);

                    // Stash a reference to the last statement so we can close in case a timeout occurs
                    lastStatement = stmt;

                    // Set the returned resultset to the currentResultSet for subsequent calls
                    currentResultSet = stmt.executeQuery();

                    hasCalledNext = false;
                    result = 1;

                } else if (firstWord.equalsIgnoreCase("begin")) {
                    // Start a transaction by setting a savepoint.  If auto-commit is on, the driver throws an exception
                    log.log(Level.INFO, "Beginning transaction");
                    activeConnection.setSavepoint();
                    result = 1;

                } else if (firstWord.equalsIgnoreCase("rollback")) {
                    // Roll back the current transaction
                    log.log(Level.WARNING, "Rolling back current transaction");

                    activeConnection.rollback();
                    result = 1;

                } else if (firstWord.equalsIgnoreCase("commit")) {
                    // commit current transaction
                    log.log(Level.INFO, "Committing transaction");
                    activeConnection.commit();
                    result = 1;

                } else if (firstWord.equalsIgnoreCase("update") || firstWord.equalsIgnoreCase("insert")) {

                    PreparedStatement stmt = _createPreparedStatementForSql(sql, context, true);

                    // Stash a reference to the last statement so we can close in case a timeout occurs
                    lastStatement = stmt;

                    stmt.executeUpdate();

                    // Store a reference to the auto-generated keys
                    if (!disableGeneratedKeys) {
                        generatedKeys = stmt.getGeneratedKeys();
                    }

                    currentResultSet = null;
                    hasCalledNext = false;
                    result = stmt.getUpdateCount();
                    log.log(Level.INFO, "{0} rows affected", result);

                } else {

                    PreparedStatement stmt = _createPreparedStatementForSql(sql, context, false);

                    // Stash a reference to the last statement so we can close in case a timeout occurs
                    lastStatement = stmt;

                    if (stmt.execute()) {
                        // The statement returned a result set
                        currentResultSet = stmt.getResultSet();
                        hasCalledNext = false;
                        result = 1;
                    } else {
                        // No result set, so report the update count
                        if (!disableGeneratedKeys) {
                            generatedKeys = stmt.getGeneratedKeys();
                        }
                        currentResultSet = null;
                        hasCalledNext = false;
                        result = stmt.getUpdateCount();
                        log.log(Level.INFO, "{0} rows affected", result);
                    }
                }
                return result;
            }
        };

        try {
            // A zero timeout runs the job on the calling thread; any other value runs it on a
            // single shared worker thread, so timed queries are serialized behind one another.
            if (timeout == 0) {
                return job.call();
            } else {

                if (executorService == null) {
                    executorService = Executors.newSingleThreadExecutor();
                }

                Future<Integer> future = executorService.submit(job);

                try {

                    return future.get(timeout, TimeUnit.MILLISECONDS);

                } catch (TimeoutException e) {
                    // Cancel the job and _always_ close the statement, since the underlying task
                    // may not have terminated.
                    log.warning("SQL execution took too long and timed out: " + sql);
                    // Cancelling interrupts the worker, but a driver blocked in I/O may ignore
                    // interrupts, so closing the statement is the step that actually stops the
                    // query.
                    future.cancel(true);
                    try {
                        // lastStatement is set by the job only in the branches that prepare a
                        // statement, so for begin, commit or rollback it can still be null here
                        // and the close fails into the catch below.
                        lastStatement.close();
                    } catch (Exception e2) {
                        log.log(Level.SEVERE, "Error while closing timed-out statement " + lastStatement, e2);
                    }

                    throw e;
                }
            }

        } catch (TimeoutException e) {
            // Rethrow so the generic handler below doesn't wrap it
            throw e;

        } catch (Exception e) {
            // Future.get wraps job failures in ExecutionException, so the SQLException is
            // unwrapped from the cause to keep callers seeing the driver's own error.
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            }
            throw new RuntimeException("Unexpected error while executing SQL (" + sql + "): " + e.toString(), e);

        } finally {

            // Reset to the old value
            disableGeneratedKeys = oldDisableGeneratedKeys;
        }

    }

    /**
     * Creates {@link PreparedStatement} for the specified <code>sql</code>.
     *
     * @param sql             the SQL statement to execute
     * @param context         a {@link PluginContext} instance for substituting SQL statement fields of the form "<<name>>" with their
     *                        current values.
     * @param isUpdateOrInsert Whether or not the SQL string has an update or insert statement.
     */
    private PreparedStatement _createPreparedStatementForSql(String sql, PluginContext context, boolean isUpdateOrInsert) throws SQLException {

        PreparedStatement result;

        //initialize PreparedStatementFormatter by context
        PreparedStatementFormatter psFormatter = new PreparedStatementFormatter(context);

        //Merge field references in the SQL into prepared statement parameters
        if (context != null) {
            sql = PluginUtils.mergeString(context, sql, psFormatter, true);
        }

        if (disableGeneratedKeys) {
            log.info("Executing sql query without generated keys");
            result = this.activeConnection.prepareStatement(sql);
        } else {
            try {
                if (isUpdateOrInsert) {
                    log.info("Executing sql query with generated keys");
                    result = activeConnection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                } else {
                    log.info("Executing sql query without generated keys");
                    result = activeConnection.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
                }
            } catch (Exception e) {
                log.log(Level.FINE, "Error while creating prepared statement, will disable generated key support", e);
                // The flag stays set for this connection's later statements, apart from being
                // reset when performQuery restores the override value.
                disableGeneratedKeys = true;

                result = activeConnection.prepareStatement(sql);
            }
        }


        // Enable streaming large result sets in Mysql
        // The class name is checked as a string so no MySQL driver class needs to be on the
        // classpath; Integer.MIN_VALUE is that driver's signal to stream rows instead of buffering
        // the whole result.
        if (result.getClass().getName().equals("com.mysql.jdbc.PreparedStatement")) {
            log.log(Level.FINE, "Setting fetchSize to Integer.MIN_VALUE for MySQL prepared statement");
            result.setFetchSize(Integer.MIN_VALUE);
        }

        //Put value to parameter for placeholder '?'
        int i = 1;
        log.log(Level.INFO, "\"{0}\" with {1}", new Object[]{sql, psFormatter});
        for (Iterator iterator = psFormatter.parameterIterator(); iterator.hasNext(); ) {
            Object eachParameter = iterator.next();
            try {
                try {
                    result.setObject(i, eachParameter);
                    i++;
                } catch (SQLException e) {
                    /**
                     * Some databases require the use of setBinaryStream() instead of setObject() for BLOB values.  In
                     * this case, set the value with a Stream.
                     */
                    if ((eachParameter instanceof java.sql.Blob) && e.getMessage().equals("Invalid column type")) {
                        result.setBinaryStream(i, ((java.sql.Blob) eachParameter).getBinaryStream());
                        i++;
                    } else {
                        throw e;
                    }
                }
            } catch (Throwable e) {
                i++;
                throw e;
            }
        }
        return result;
    }

    /**
     * Closes and forgets the connection for the given JDBC URL.
     */
    void closeDatabase(String jdbcURL) throws SQLException {

        Connection connection = null;

        if (jdbcURL != null) {
            connection = (Connection) this.connections.remove(jdbcURL);
        }

        if (connection != null) {
            connection.close();
            log.info("JDBCPlugin Closing connection to " + jdbcURL);
        }
    }

    /**
     * Sets the driver used to open connections.
     *
     * @param driver Driver to load
     */
    void loadDriver(Driver driver) {
        this.driver = driver;
    }

    /**
     * Open a database to start using a new connection.
     */
    void openDatabase(String jdbcURL, String username, String password, boolean autoCommit) throws
            SQLException, MalformedURLException, ClassNotFoundException, IllegalAccessException,
            InstantiationException {

        if (driver == null) {
            throw new SQLException("No JDBC driver is loaded. A driver must be loaded before attempting to open a database");
        }
        // Connections are cached per JDBC URL, so reopening the same URL reuses the connection and
        // only updates auto-commit; the username and password are then ignored.
        Connection connection = (Connection) this.connections.get(jdbcURL);

        if (connection == null) {
            try {
                log.info("JDBCPlugin Opening connection to " + jdbcURL);
                final Properties info = new Properties();
                if (username != null) {
                    info.setProperty("user", username);
                }
                if (password != null) {
                    info.setProperty("password", password);
                }
                connection = driver.connect(jdbcURL, info);
                // Driver.connect returns null when the driver does not accept the URL.
                if (connection == null) {
                    throw new SQLException("The loaded JDBC driver does not accept the URL " + jdbcURL);
                }
                connection.setAutoCommit(autoCommit);
                this.connections.put(jdbcURL, connection);

            } catch (SQLException e) {
                // A connection opened before the failure is closed rather than left open.
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e2) {
                        e.addSuppressed(e2);
                    }
                }
                // On failure activeConnection is cleared, so later queries fail with a request to
                // open a database rather than running on the previous connection.
                this.activeConnection = null;
                throw e;
            }
            this.connections.put(jdbcURL, connection);

        } else {
            connection.setAutoCommit(autoCommit);
        }

        this.activeConnection = connection;

        databaseMetaData = this.activeConnection.getMetaData();
        log.info("Established connection with " + databaseMetaData.getDriverName() +
                " driver version " + databaseMetaData.getDriverVersion() + " for " +
                databaseMetaData.getDatabaseProductName() + " version " +
                databaseMetaData.getDatabaseProductVersion());


        /**
         * Determine whether this driver is suited for use of getGeneratedKeys(), using the metadata, and disable
         * the feature if the driver fails while inspecting it.
         */
        try {
            try {
                // When supportsGetGeneratedKeys throws SQLException, the feature is disabled.
                disableGeneratedKeys = !databaseMetaData.supportsGetGeneratedKeys();
            } catch (SQLException e) {
                e.printStackTrace();
                disableGeneratedKeys = true;
            }
            log.info("disableGeneratedKeys = " + disableGeneratedKeys);
        } catch (Throwable e) {
            log.log(Level.FINE, "Error while inspecting database metadata for " +
                    databaseMetaData.getDatabaseProductName() + " version " +
                    databaseMetaData.getDatabaseProductVersion(), e);
            disableGeneratedKeys = true;
            log.fine("disableGeneratedKeys = " + disableGeneratedKeys);
        }

    }

    /**
     * Retrieve a value from the current result set.
     *
     * @param key  either an index (1-based) of a column or a column name.  A key value that starts with a number is
     *             assumed to be an index on the current result set.
     * @param type a type enumeration, i.e. @see TYPE_TEXT or @see TYPE_NUMBER
     * @return The current value indicated by key
     */
    Object getValue(String key, int type) throws SQLException, FeedbackException {
        if (this.currentResultSet == null) {
            throw new FeedbackException("You must call jdbcPerformQuery and receive a successful result before calling jdbcGetValue");
        }

        // For the first access to the resultset, move it by call next()
        if (!hasCalledNext) {
            this.currentResultSet.next();
            hasCalledNext = true;
        }

        Object result;

        // key must be non-empty; an empty string throws StringIndexOutOfBoundsException here.
        if (!Character.isDigit(key.charAt(0))) {

            /**
             * Key starts with a non-numeric character, so take it as a column name.
             */
            result = getValueByColumnName(key, type);

        } else {

            /**
             * Key starts with a number, so just treat it like an index.  If it doesn't look like a number, then fall
             * back to treating the input as a string, but issue a warning in the process.
             */
            try {
                int index = Integer.valueOf(key).intValue();
                result = getValueByIndex(index, type);
            } catch (NumberFormatException e) {
                log.log(Level.WARNING,
                        "Parameter \"" + key + "\" starts with a digit, but isn't a valid integer." +
                                "  Falling back to text");
                result = getValueByColumnName(key, type);
            }
        }

        return result;
    }

    /**
     * Fetch the value of a column designated by a 1-based index value.
     */
    private Object getValueByIndex(int index, int type) throws SQLException {

        Object result;

        switch (type) {

            // Auto type lookup
            case TYPE_AUTO:
                result = currentResultSet.getObject(index);
                break;

            // Text
            case TYPE_TEXT:
                result = currentResultSet.getString(index);
                break;

            // Number, as a BigDecimal
            case TYPE_NUMBER:
                result = currentResultSet.getBigDecimal(index);
                break;

            case TYPE_DATE:
                result = currentResultSet.getDate(index);
                break;

            case TYPE_TIME:
                result = currentResultSet.getTime(index);
                break;

            case TYPE_TIMESTAMP:
                result = currentResultSet.getTimestamp(index);
                break;

            case TYPE_CONTAINER:
                result = this.currentResultSet.getObject(index);
                break;

            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }

        return result;

    }

    /**
     * getValueByIndex's counterpart for column names.
     */
    private Object getValueByColumnName(String columnName, int type) throws SQLException {

        Object result;

        switch (type) {

            // Auto type lookup
            case TYPE_AUTO:
                result = this.currentResultSet.getObject(columnName);
                break;

            // Text
            case TYPE_TEXT:
                result = this.currentResultSet.getString(columnName);
                break;

            // Number, as a BigDecimal
            case TYPE_NUMBER:
                result = this.currentResultSet.getBigDecimal(columnName);
                break;

            case TYPE_DATE:
                result = this.currentResultSet.getDate(columnName);
                break;

            case TYPE_TIME:
                result = this.currentResultSet.getTime(columnName);
                break;

            case TYPE_TIMESTAMP:
                result = this.currentResultSet.getTimestamp(columnName);
                break;

            case TYPE_CONTAINER:
                result = this.currentResultSet.getObject(columnName);
                break;

            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }

        return result;
    }

    /**
     * Advance the current result set one row and return true/false based on whether data is available.
     */
    boolean nextRow() throws SQLException, FeedbackException {
        if (this.currentResultSet == null) {
            throw new FeedbackException("You must call jdbcPerformQuery before calling jdbcNextRow");
        }
        boolean result = this.currentResultSet.next();
        hasCalledNext = true;
        return result;
    }

    /**
     * Returns a newline-separated list of table names in the active connection.
     */
    String getTableNames() throws SQLException {

        DatabaseMetaData jdbcMetaData = this.activeConnection.getMetaData();
        final ResultSet tables = jdbcMetaData.getTables(null, null, null, null);
        // Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
        StringBuffer result = getValueList(tables, 3);
        return result.toString();
    }

    /**
     * Joins the values of the given column of all remaining rows, separated by newlines, and
     * closes the result set.
     */
    StringBuffer getValueList(final ResultSet rs, final int index) throws SQLException {
        final StringBuffer result = new StringBuffer();
        String concat = "";
        // The separator is empty before the first value, so the output has no leading or trailing
        // newline; no rows give an empty string.
        while (rs.next()) {
            result.append(concat).append(rs.getString(index));
            concat = "\n";
        }
        rs.close();
        return result;
    }


    /**
     * Returns a newline-separated list of column names of the given table.
     */
    String getFieldNames(final String table) throws SQLException {

        DatabaseMetaData jdbcMetaData = this.activeConnection.getMetaData();
        // The table argument is a LIKE pattern, so "_" and "%" are escaped to match only themselves.
        String escape = jdbcMetaData.getSearchStringEscape();
        final ResultSet columns = jdbcMetaData.getColumns(null, null, table.replace("_", escape + "_").replace("%", escape + "%"), null);

        // Column 4 of DatabaseMetaData.getColumns is COLUMN_NAME.
        return getValueList(columns, 4).toString();
    }

    /**
     * Adds the specified URL to the system class loader by reflectively calling its addURL method.
     *
     * @param jarURL URL to add
     */
    void addUrlToClassloader(URL jarURL) {

        ClassLoader sysloader = ClassLoader.getSystemClassLoader();
        Class sysclass = URLClassLoader.class;

        try {

            log.fine("Loading JDBC Driver from URL " + jarURL);
            Method method = sysclass.getDeclaredMethod("addURL", new Class[]{URL.class});
            method.setAccessible(true);
            method.invoke(sysloader, new Object[]{jarURL});

        } catch (Throwable t) {
            String message = "Error, could not add URL to system classloader";
            throw new RuntimeException(message);
        }
    }

    public Object getAutoInsertedKeyWithName(String key) throws SQLException, FeedbackException {

        if (disableGeneratedKeys) {
            throw new FeedbackException("Retrieval of generated keys is not supported with this database type");
        }

        if (generatedKeys == null) {
            return null;
        }

        // Each call advances to the next row of generated keys
        if (!generatedKeys.next()) {
            return null;
        }


        Object result;

        // A key starting with a digit must parse fully as an integer here; unlike getValue there
        // is no fallback to a column name.
        if (Character.isDigit(key.charAt(0))) {
            result = this.generatedKeys.getObject(Integer.valueOf(key).intValue());
        } else {
            result = this.generatedKeys.getObject(key);
        }

        log.log(Level.INFO, "Auto-generated key ''{0}'' has a value of {1}", new Object[]{key, result});

        return result;
    }

    public ResultSet getCurrentResultSet() {
        return currentResultSet;
    }

    public void performQuery(final String sql, final PluginContext context, int timeout) throws
            IOException, SQLException, TimeoutException, InterruptedException, FeedbackException {

        performQuery(sql, context, timeout, null);

    }

    public Map getConnections() {
        return connections;
    }

    public void setConnections(Map connections) {
        this.connections = connections;
    }
}
