/*
 * Exposes JDBC database access as host plugin functions: each annotated method checks or converts
 * its arguments, hands the work to one shared JdbcPluginModel, and wraps the answer in an FM value
 * type. Loading a driver can span several calls: calls that pass only a jar location queue it in
 * jarUrls, and the next call that names a driver class loads every queued jar through one fresh
 * class loader. A script normally loads a driver, opens a database, performs a query, then steps
 * rows with jdbcNextRow and reads columns with the get-value functions. Registration, license,
 * version, last-error and error-capture calls go to the inherited default implementations.
 */
package com.nortetix.fmplugin;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginException;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTimestamp;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.shared.CaseInsensitiveMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JDBCPlugin extends RegisterablePlugin {

    private static final Logger log = Logger.getLogger(JDBCPlugin.class.getName());

    /**
     * All connection, driver and result-set state lives in this model; every database function in
     * the class goes through this one instance.
     */
    private final JdbcPluginModel model = new JdbcPluginModel();

    /**
     * Jar locations from jdbcLoadDriver calls without a driver name wait here until a call names a
     * driver class, and then the list is swapped for an empty one.
     */
    private ArrayList<URL> jarUrls = new ArrayList<URL>();


    @Override
    public QuadChar getShortId() {
        return new QuadChar("3JDB");
    }

    @Override
    public String getName() {
        return "Acme JDBC Plugin";
    }

    @Override
    public String getHelpText() {
        return "Connect directly to remote databases using JDBC calls";
    }


    @FMFunction(
            description = "Returns a URL where the last executed query can be imported into FileMaker as an XML data source.",
            resultName = "XML URL", typeAheadText = "jxi"
    )
    public FMType jdbcXmlImportUrl() {
        return new FMText(getContext(), model.getJdbcXmlImportUrl());
    }

    @FMFunction(
            prototype = "licenseKey ; registeredTo",
            description = "Registers the Plugin",
            typeAheadText = "jr"
    )
    public FMType jdbcRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
        return defaultRegister(licenseKey, registeredTo);
    }

    @FMFunction(
            description = "Retrieve information about the jdbc plugin licensing and version",
            resultName = "License Information", typeAheadText = "jli"
    )
    public FMType jdbcLicenseInfo() {
        return defaultLicenseInfo();
    }


    @FMFunction(description = "Returns the version number of the JDBC plugin", resultName = "Plugin Version", typeAheadText = "jv")
    public FMType jdbcVersion() {
        return defaultVersion();
    }


    @Override
    public void shutdown() throws IOException {
        super.shutdown();
        model.shutdown();
    }

    @FMFunction(
            prototype = "jdbcDriverClass ; { location }",
            description = "Load the JDBC driver for the JDBC source you are about to connect to.",
            typeAheadText = "jld"
    )
    public FMType jdbcLoadDriver(String driverName, @Nullable FMData jdbcDriverJar) throws FeedbackException {

        // The location is turned into a URL before branching, so a bad location fails here whether
        // or not a driver name was given, and nothing is queued. Without a location nothing is
        // queued, and the driver is looked up on the class path.
        URL url = jdbcDriverJar == null ? null : getURLForContainer(jdbcDriverJar);
        // Jars are collected until a driver class name is given, then all are loaded together
        if (driverName != null && driverName.length() > 0) {

            // The jar given with the driver name joins the earlier queued ones. For example,
            // queuing a.jar and then calling with b.jar and a class name builds a loader over
            // [a.jar, b.jar].
            if (url != null) jarUrls.add(url);
            // The queue is copied and reset before loading starts, so if loading throws, the
            // earlier jars are already dropped and have to be queued again.
            ArrayList<URL> queuedUrls = new ArrayList<URL>(jarUrls);
            jarUrls = new ArrayList<URL>();

            try {

                URL[] urls = queuedUrls.toArray(new URL[] {});
                // Passing true for initialize runs the class's static initializers. The
                // URLClassLoader uses the default parent loader, so a driver already on the class
                // path is found even with no jars. A class that is not a Driver fails the cast
                // with an uncaught ClassCastException.
                Driver driver = (Driver)Class.forName(driverName, true, new URLClassLoader(urls)).newInstance();
                model.loadDriver(driver);

            } catch (InstantiationException e1) {
                // Checked reflection failures are wrapped so the host sees a feedback error.
                throw new FeedbackException(e1);
            } catch (IllegalAccessException e1) {
                throw new FeedbackException(e1);
            } catch (ClassNotFoundException e1) {
                throw new FeedbackException(e1);
            }

        } else if (url != null) {
            // With no driver name, the location is only queued and nothing is loaded yet.
            jarUrls.add(url);
        }

        // The caller gets 1 whether a driver was loaded or a jar was only queued.
        return new FMNumber(1);
    }

    private void addDriverToClassLoader(FMData jdbcDriverJar) throws FeedbackException{

        if (jdbcDriverJar != null) {

            URL url = getURLForContainer(jdbcDriverJar);
            model.addUrlToClassloader(url);
        }
    }

    private URL getURLForContainer(@NotNull FMData jdbcDriverJar) throws FeedbackException {
        PluginContext context = getContext();
        // The text form is logged even when the argument holds container data.
        log.info("Adding jdbcDriverJar "+jdbcDriverJar.getStringData(context)+" to class loader");
        FMBinaryInterface binary = jdbcDriverJar.getFMBinary(context);

        String errorMessage = "jdbcDriverJar must be a URL or container data.";
        URL url;

        // Data that offers any stream type is treated as an embedded jar file; anything else has
        // its text parsed as a URL.
        if (binary.getStreamTypes(context).size() > 0) {
            try {
                url = urlForContainerData(binary);
            } catch (IOException e1) {
                // The underlying IOException is dropped, and both failure paths report the same
                // message.
                throw new FeedbackException(errorMessage);
            }
        } else {
            try {
                url = new URL(jdbcDriverJar.getStringData(context));
            } catch (MalformedURLException e1) {
                throw new FeedbackException(errorMessage);
            }
        }
        return url;
    }

    private URL urlForContainerData(FMBinaryInterface fmBinary) throws IOException{

        InputStream is = null;
        FileOutputStream out = null;
        try {
            // The temp file is kept until the JVM exits, so a class loader built from its URL can
            // keep reading it for as long as the process runs.
            File tmp = File.createTempFile("jdbc", ".jar");
            tmp.deleteOnExit();

            is = fmBinary.getStreamForType(QuadChar.FileData, getContext());
            out = new FileOutputStream(tmp);
            IOUtils.writeInputToOutput(is, out, 1024);
            // A file URL is returned so it can go straight into a URLClassLoader.
            return tmp.toURI().toURL();
        } catch (IOException e) {
            throw e;
        } finally {
            // Errors on closing are swallowed so they cannot replace the returned URL or the
            // exception already being thrown.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e2) {

            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e2) {

            }
        }
    }


    @FMFunction(
            prototype = "jdbcURL { ; username ; password ; autoCommit}",
            description = "Establish a connection to a JDBC database. ",
            typeAheadText = "jod"
    )
    public FMType jdbcOpenDatabase(
            String jdbcURL,
            String username,
            String password,
            Boolean autoCommit) throws SQLException, FeedbackException {

        // An omitted autoCommit argument means auto-commit is on.
        if (autoCommit == null) {
            autoCommit = Boolean.TRUE;
        }

        try {
            model.openDatabase(jdbcURL, username, password, autoCommit);
        } catch (MalformedURLException e) {
            // Reflection and URL failures raised while opening are wrapped as feedback errors.
            throw new FeedbackException(e);
        } catch (ClassNotFoundException e) {
            throw new FeedbackException(e);
        } catch (IllegalAccessException e) {
            throw new FeedbackException(e);
        } catch (InstantiationException e) {
            throw new FeedbackException(e);
        }

        return new FMNumber(1);
    }

    @FMFunction(
            prototype = "jdbcURL",
            description = "Close a database connection which was opened previously."
    )
    public void jdbcCloseDatabase(String jdbcURL) throws SQLException {
        // The connection to close is chosen by its JDBC URL.
        model.closeDatabase(jdbcURL);
    }

    @FMFunction(
            prototype = "sql{; timeout=numberOfMilliseconds; disableGeneratedKeys=true; ... }",
            resultName = "Updated row count",
            timeoutSeconds = 7200,
            description = "Execute a query on the last opened JDBC database. "
    )
    public FMType jdbcPerformQuery(
            String sql,
            String[] flags)
            throws SQLException, TimeoutException, FeedbackException {

        // Flags arrive as key=value strings, such as "timeout=5000", and the map lets their keys
        // match in any case.
        CaseInsensitiveMap<String> flagProps = PluginUtils.convertKeyValuesToCaseInsensitiveMap(flags, true);

        // A timeout of 0 is used when the flag is absent, and that value passes the negative check
        // below.
        int timeout = 0;
        // Null means the flag was not given, so the model makes its own choice about generated
        // keys.
        @Nullable Boolean disableGeneratedKeys = null;
        if (flagProps.containsKey("timeout")) {
            // A non-numeric value makes parseInt throw NumberFormatException before the query
            // runs.
            timeout = Integer.parseInt(flagProps.get("timeout"));
        }

        if (flagProps.containsKey("disableGeneratedKeys")) {
            // Only the text "true", in any case, gives true; any other value gives false.
            disableGeneratedKeys = Boolean.valueOf(flagProps.get("disableGeneratedKeys"));
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("You cannot specify a negative number for a timeout.");
        }

        // The model runs the query on its current connection and returns the row count used as the
        // result.
        int result = model.performQuery(sql, getContext(), timeout, disableGeneratedKeys);
        if (result == 1) {
            return new FMNumber(1);
        }
        return new FMNumber(Integer.valueOf(result));

    }

    @FMFunction(
            showInScriptSteps = false,
            description = "Returns the last error set by a plugin function",
            resultName = "Last Error")
    public FMText jdbcLastError() {
        return defaultLastError();
    }

    @FMFunction(
            prototype = "errorCapture",
            description = "Toggles error dialogs on or off. When something unexpected happens," +
                    " the plug-in will pop up a dialog displaying the error message.",
            showInScriptSteps = false)
    public void jdbcSetErrorCapture(boolean errorCapture) {
        super.defaultSetErrorCapture(errorCapture);
    }


    @FMFunction(
            prototype = "key",
            description = "Gets the value of a column in the current row of a SELECT query result set")
    public FMType jdbcGetValue(String key) throws SQLException, IOException, FeedbackException {
        // Each public getter differs only in the type code it forces, and only the container
        // getter passes a filename.
        return _getValue(key, null, JdbcPluginModel.TYPE_AUTO);
    }

    @FMFunction(
            prototype = "key",
            description = "Gets the numeric value of a column in the current row of a SELECT query result set.")
    public FMType jdbcGetNumberValue(String key) throws SQLException, IOException, FeedbackException {
        return _getValue(key, null, JdbcPluginModel.TYPE_NUMBER);
    }

    @FMFunction(
            prototype = "key",
            resultName = "timestamp",
            description = "Gets the timestamp value of a column in the current row of a SELECT query result set.")
    public FMType jdbcGetTimestampValue(String key) throws SQLException, IOException, FeedbackException {
        return _getValue(key, null, JdbcPluginModel.TYPE_TIMESTAMP);
    }

    @FMFunction(
            prototype = "key ; filename",
            description = "Gets the value of a BLOB column in the current row of a SELECT query result set.")
    public FMType jdbcGetContainerValue(String key, String filename) throws SQLException, IOException, FeedbackException {
        return _getValue(key, filename, JdbcPluginModel.TYPE_CONTAINER);
    }

    // type: 0 unknown, 1 text, 2 number, 3 date, 4 time, 5 timestamp, 6 container
    private FMType _getValue(String key, @Nullable String filename, int type) throws SQLException, IOException, FeedbackException {

        // An empty key is refused before the model is asked, and the error names the function that
        // was called.
        if (key == null || "".equals(key)) {
            throw new PluginException("When calling " + getCurrentFunction() + " 'key' parameter must not be empty.", (short) 1554);
        }
        Object value = model.getValue(key, type);
        // A null column value gives a null result instead of an FM value.
        if (value == null) {
            return null;
        }
        // Byte arrays become container data whatever type was asked for, and they are named
        // "BinaryData" when no filename is given.
        if (value instanceof byte[]) {
            if (filename == null) filename = "BinaryData";
            return FMBinary.fmBinaryForData((byte[]) value, filename, null, getContext());

        } else {
            // Auto mode infers the type from the Java class. Time and Timestamp are not
            // java.sql.Date, so each reaches its own branch. For example, an Integer becomes
            // TYPE_NUMBER, while a class not listed here stays TYPE_AUTO and is rendered as text
            // below.
            if (type == JdbcPluginModel.TYPE_AUTO) {
                // This is an exact class test, so String subclasses are not matched here.
                if (value.getClass() == String.class) {
                    type = JdbcPluginModel.TYPE_TEXT;
                } else if (value instanceof Number) {
                    type = JdbcPluginModel.TYPE_NUMBER;
                } else if (value instanceof java.sql.Date) {
                    type = JdbcPluginModel.TYPE_DATE;
                } else if (value instanceof Time) {
                    type = JdbcPluginModel.TYPE_TIME;
                } else if (value instanceof Timestamp) {
                    type = JdbcPluginModel.TYPE_TIMESTAMP;
                } else {
                    log.log(Level.WARNING, "Unknown java type '" + value.getClass().getName() + "' " + value + " returned from getObject, returning as text");
                }
            }

            switch (type) {
                case JdbcPluginModel.TYPE_AUTO:
                case JdbcPluginModel.TYPE_TEXT:
                    return new FMText(getContext(), String.valueOf(value));
                case JdbcPluginModel.TYPE_NUMBER:
                    // When the caller forced a type, the value is cast without a check, so a
                    // column object of another class raises ClassCastException.
                    return new FMNumber((Number) value);
                case JdbcPluginModel.TYPE_DATE:
                    return new FMTimestamp((java.util.Date) value);
                case JdbcPluginModel.TYPE_TIME:
                    return new FMTimestamp((Time) value);
                case JdbcPluginModel.TYPE_TIMESTAMP:
                    return new FMTimestamp((java.util.Date) value);
                case JdbcPluginModel.TYPE_CONTAINER:
                    // This case handles container values that are not byte arrays.
                    return FMBinary.bestTypeForJavaObject(getContext(), value);
                default:
                    // Any other type code is reported with its own error code.
                    throw new PluginException("Unknown type " + type, (short) 1553);
            }
        }
    }

    @FMFunction(
            description = "Advances the current result set to the next row.")
    public FMType jdbcNextRow() throws SQLException, FeedbackException {
        // A row gives the text "1" and an exhausted result set gives null, so a script loop can
        // stop on an empty result.
        boolean result = model.nextRow();
        if (result) {
            return new FMText(getContext(), "1");
        }
        return null;
    }

    @FMFunction(
            description = "Returns the tables in the database, separated by line breaks.")
    public FMType jdbcTableNames() throws SQLException, FeedbackException {
        // The model supplies the table names already joined with line breaks.
        return new FMText(getContext(), model.getTableNames());
    }

    @FMFunction(
            prototype = "table",
            description = "Returns the field names in a table in their natural order, separated by line breaks.")
    public FMType jdbcFieldNames(String table) throws SQLException {
        return new FMText(getContext(), model.getFieldNames(table));
    }

    @FMFunction(
            prototype = "columnName",
            description = " Retrieves an auto-generated key created as a result of the previous INSERT")
    public FMType jdbcGeneratedKey(String columnName) throws SQLException, FeedbackException {

        // When there is no generated key under this column name, the model returns null, which
        // gives a null result.
        Object value = model.getAutoInsertedKeyWithName(columnName);
        if (value == null) {
            return null;
        }
        // Keys of every type are returned as their toString text.
        return new FMText(getContext(), value.toString());
    }

    @FMFunction(
            prototype = "emailAddress ; problemDescription"
    )
    public FMType jdbcReportProblem(String emailAddress, String problemDescription) throws FeedbackException, IOException, InvalidLicenseException {

        // Both null and empty addresses are refused before any registration data is read.
        if (emailAddress == null || emailAddress.equals("")) {
            throw new PluginException("You must enter an email address", (short) 1552);
        }
        // The order ID and license text come from the current registration and are sent along with
        // the problem report.
        int orderId = getRegistration().getLicense().getOrderID();
        String licenseInfo = getRegistration().getLicenseInfo();
        reportProblem(emailAddress, problemDescription, "", orderId, licenseInfo, true);

        return new FMNumber(1);

    }
}
