/*
 * Exposes database access to FileMaker as @FMFunction calls: loading a JDBC driver from a jar
 * given as container data or a URL, opening and closing connections, running SQL, stepping through
 * result rows and reading column values, plus registration, license, version and error functions
 * inherited from RegisterablePlugin. Every database call hands its work to the single
 * JdbcPluginModel held in the model field, so connection, result set and generated keys live there
 * between calls. Going by the function descriptions, a caller loads a driver, opens a database,
 * performs a query, then loops on jdbcNextRow and reads columns with the jdbcGet…Value functions.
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
import java.sql.Date;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JDBCPlugin extends RegisterablePlugin {
	private static final Logger log = Logger.getLogger(JDBCPlugin.class.getName());
	/**
	 * One model per plugin instance keeps all database state across FileMaker calls; shutdown()
	 * releases it.
	 */
	private JdbcPluginModel model = new JdbcPluginModel();
	private Driver driver = null;

	@Override
	public QuadChar getShortId() {
		return new QuadChar("3JDB");
	}

	@Override
	public String getName() {
		return "360Works JDBC Plugin";
	}

	@Override
	public String getHelpText() {
		return "Connect directly to remote databases using JDBC calls";
	}

	@FMFunction(description = "Returns a URL where the last executed query can be imported into FileMaker as an XML data source.", typeAheadText = "jxi", resultName = "XML URL")
	public FMType jdbcXmlImportUrl() {
		return new FMText(getContext(), model.getJdbcXmlImportUrl());
	}

	@FMFunction(prototype = "licenseKey ; registeredTo", description = "Registers the Plugin", typeAheadText = "jr")
	public void jdbcRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
		// Delegates to the base registration, which signals a rejected key by throwing
		// InvalidLicenseException.
		defaultRegister(licenseKey, registeredTo);
	}

	@FMFunction(description = "Retrieve information about the jdbc plugin licensing and version", resultName = "License Information", typeAheadText = "jli")
	public FMType jdbcLicenseInfo() {
		return defaultLicenseInfo();
	}

	@FMFunction(description = "Returns the version number of the JDBC plugin", resultName = "Plugin Version", typeAheadText = "jv")
	public FMType jdbcVersion() {
		return defaultVersion();
	}

	@Override
	public void shutdown() throws IOException {
		// The base shutdown runs first, so if it throws IOException the model is never shut down.
		super.shutdown();
		model.shutdown();
	}

	@FMFunction(prototype = "jdbcDriverClass ; { location }", description = "Load the JDBC driver for the JDBC source you are about to connect to.", typeAheadText = "jld")
	public void jdbcLoadDriver(@NotNull String driverName, @NotNull FMData jdbcDriverJar) throws FeedbackException {

		// The jar is resolved to a URL first, and any failure there is reported before any class
		// is loaded.
		URL url = getURLForContainer(jdbcDriverJar);
		try {
			// Each call builds a new URLClassLoader holding only this jar, with the system class
			// loader as parent; the class is initialized (true) and created through its
			// no-argument constructor before being passed to the model.
			Driver driver = (Driver) Class.forName(driverName, true, new URLClassLoader(new URL[]{url})).newInstance();
			model.loadDriver(driver);
		} catch (InstantiationException e2) {
			throw new FeedbackException(e2);
		} catch (IllegalAccessException e2) {
			throw new FeedbackException(e2);
		} catch (ClassNotFoundException e2) {
			throw new FeedbackException(e2);
		}
	}

	private void addDriverToClassLoader(FMData jdbcDriverJar) throws FeedbackException {
		if (jdbcDriverJar != null) {
			URL url = getURLForContainer(jdbcDriverJar);
			model.addUrlToClassloader(url);

		}
	}

	private URL getURLForContainer(@NotNull FMData jdbcDriverJar) throws FeedbackException {
		PluginContext context = getContext();
		log.info("Adding jdbcDriverJar " + jdbcDriverJar.getStringData(context) + " to class loader");
		FMBinaryInterface binary = jdbcDriverJar.getFMBinary(context);
		URL url = null;
		// The same message is used for both failure paths, and the underlying IOException or
		// MalformedURLException is not attached.
		String errorMessage = "jdbcDriverJar must be a URL or container data.";

		// Any stream type means real container data, which is spooled to a temp jar; with none,
		// the value's text is parsed as a URL instead, e.g. a field holding
		// "file:/drivers/db.jar".
		if (binary.getStreamTypes(context).size() > 0) {
			try {
				url = urlForContainerData(binary);
			} catch (IOException e) {
				throw new FeedbackException(errorMessage);
			}
		} else {
			try {
				url = new URL(jdbcDriverJar.getStringData(context));
			} catch (MalformedURLException e) {
				throw new FeedbackException(errorMessage);
			}
		}
		return url;
	}

	private URL urlForContainerData(FMBinaryInterface fmBinary) throws IOException {
		InputStream is = null;
		FileOutputStream out = null;
		try {
			// Every call creates a new temp file, so loading drivers repeatedly leaves one file
			// per call until the JVM exits.
			File tmp = File.createTempFile("jdbc", ".jar");

			// The file is only removed at JVM exit, because the class loader built from its URL
			// may still read it afterwards.
			tmp.deleteOnExit();
			is = fmBinary.getStreamForType(QuadChar.FileData, getContext());
			out = new FileOutputStream(tmp);
			IOUtils.writeInputToOutput(is, out, 1024);
			// The URL is computed before the finally block closes both streams; close errors are
			// swallowed so they cannot replace the result or an earlier exception.
			return tmp.toURI().toURL();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	@FMFunction(prototype = "jdbcURL { ; username ; password ; autoCommit}", description = "Establish a connection to a JDBC database. ", typeAheadText = "jod")
	public void jdbcOpenDatabase(String jdbcURL, String username, String password, Boolean autoCommit) throws SQLException, FeedbackException {
		// An omitted autoCommit argument arrives as null and defaults to auto-commit on.
		if (autoCommit == null) {
			autoCommit = Boolean.TRUE;
		}
		// Checked exceptions from the model are wrapped for FileMaker, while SQLException
		// propagates unchanged.
		try {
			model.openDatabase(jdbcURL, username, password, autoCommit);
		} catch (MalformedURLException e) {
			throw new FeedbackException(e);
		} catch (ClassNotFoundException e) {
			throw new FeedbackException(e);
		} catch (IllegalAccessException e) {
			throw new FeedbackException(e);
		} catch (InstantiationException e) {
			throw new FeedbackException(e);
		}
	}

	@FMFunction(prototype = "jdbcURL", description = "Close a database connection which was opened previously.")
	public void jdbcCloseDatabase(String jdbcURL) throws SQLException {
		// Connections are closed by the same JDBC URL they were opened with.
		model.closeDatabase(jdbcURL);
	}

	@FMFunction(prototype = "sql{; timeout=numberOfMilliseconds; disableGeneratedKeys=true; ... }", resultName = "Updated row count", timeoutSeconds = 7200, description = "Execute a query on the last opened JDBC database. ")
	public FMType jdbcPerformQuery(String sql, String[] flags) throws SQLException, IOException, TimeoutException, InterruptedException, FeedbackException {

		// Flags arrive as key=value strings and are looked up case-insensitively, so "TIMEOUT=500"
		// sets the timeout.
		CaseInsensitiveMap<String> flagProps = PluginUtils.convertKeyValuesToCaseInsensitiveMap(flags, true);
		int timeout = 0;
		Boolean disableGeneratedKeys = null;

		if (flagProps.containsKey("timeout")) {
			// A non-numeric value such as "timeout=5s" throws NumberFormatException here, before
			// the query runs.
			timeout = Integer.valueOf(flagProps.get("timeout"));
		}
		if (flagProps.containsKey("disableGeneratedKeys")) {
			// Boolean.valueOf yields true only for "true" in any case, anything else false; an
			// absent flag stays null so the model applies its own default.
			disableGeneratedKeys = Boolean.valueOf(flagProps.get("disableGeneratedKeys"));
		}

		// Zero is what the model receives when no timeout flag was given; negatives are rejected
		// before any SQL is sent.
		if (timeout < 0) {
			throw new IllegalArgumentException("You cannot specify a negative number for a timeout.");
		}

		int result = model.performQuery(sql, getContext(), timeout, disableGeneratedKeys);

		// Both branches return the model's count as a number, e.g. 3 updated rows gives 3.
		if (result == 1) {
			return new FMNumber(1);
		} else {
			return new FMNumber(Integer.valueOf(result));
		}
	}

	@FMFunction(showInScriptSteps = false, description = "Returns the last error set by a plugin function", resultName = "Last Error")
	public FMText jdbcLastError() {
		return defaultLastError();
	}

	@FMFunction(prototype = "errorCapture", description = "Toggles error dialogs on or off. When something unexpected happens, the plug-in will pop up a dialog displaying the error message.", showInScriptSteps = false)
	public void jdbcSetErrorCapture(boolean errorCapture) {
		super.defaultSetErrorCapture(errorCapture);
	}

	@FMFunction(prototype = "key", description = "Gets the value of a column in the current row of a SELECT query result set")
	public FMType jdbcGetValue(String key) throws SQLException, IOException,
			FeedbackException {
		return _getValue(key, null, JdbcPluginModel.TYPE_AUTO);
	}

	@FMFunction(prototype = "key", description = "Gets the numeric value of a column in the current row of a SELECT query result set.")
	public FMType jdbcGetNumberValue(String key) throws SQLException, IOException, FeedbackException {
		return _getValue(key, null, JdbcPluginModel.TYPE_NUMBER);
	}

	@FMFunction(prototype = "key", resultName = "timestamp", description = "Gets the timestamp value of a column in the current row of a SELECT query result set.")
	public FMType jdbcGetTimestampValue(String key) throws SQLException, IOException, FeedbackException {
		return _getValue(key, null, JdbcPluginModel.TYPE_TIMESTAMP);
	}

	@FMFunction(prototype = "key ; filename", description = "Gets the value of a BLOB column in the current row of a SELECT query result set.")
	public FMType jdbcGetContainerValue(String key, String filename) throws SQLException, IOException, FeedbackException {
		// Uses auto typing, so only byte-array values take the filename; other values come back as
		// text, number or timestamp as with jdbcGetValue.
		return _getValue(key, filename, JdbcPluginModel.TYPE_AUTO);
	}

	/**
	 * Type codes: 0 best match, 1 text, 2 number, 3 date, 4 time, 5 timestamp, 6 container.
	 */
	private FMType _getValue(String key, @Nullable String filename, int type) throws SQLException, IOException, FeedbackException {
		// A null or empty key is rejected with error 1554 before the model is consulted.
		if (key == null || "".equals(key)) {
			throw new PluginException("When calling" + getCurrentFunction() + "'key' parameter must not be empty.", (short) 1554);
		}

		Object value = model.getValue(key, type);

		// A null from the model is returned as a null result rather than empty text.
		if (value == null) {
			return null;
		} else if (value instanceof byte[]) {
			if (filename == null) {
				filename = "BinaryData";
			}
			return FMBinary.fmBinaryForData((byte[]) value, filename, null, getContext());
		}

		// Auto mode picks the type from the Java class: a Long becomes TYPE_NUMBER and an
		// FMNumber; the String test needs the exact class, and an unrecognised class stays
		// TYPE_AUTO and is rendered as text.
		if (type == JdbcPluginModel.TYPE_AUTO) {
			if (value.getClass() == String.class) {
				type = JdbcPluginModel.TYPE_TEXT;
			} else if (value instanceof Number) {
				type = JdbcPluginModel.TYPE_NUMBER;
			} else if (value instanceof Date) {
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
				return new FMText(getContext(), String.valueOf(value));
			case JdbcPluginModel.TYPE_TEXT:
				return new FMText(getContext(), String.valueOf(value));
			case JdbcPluginModel.TYPE_NUMBER:
				// The cast requires a Number here, either from auto detection or from the model
				// honouring TYPE_NUMBER.
				return new FMNumber((Number) value);
			case JdbcPluginModel.TYPE_DATE:
				// Casting to java.util.Date accepts java.sql.Date and Timestamp alike, since both
				// extend it.
				return new FMTimestamp((java.util.Date) value);
			case JdbcPluginModel.TYPE_TIME:
				return new FMTimestamp((Time) value);
			case JdbcPluginModel.TYPE_TIMESTAMP:
				return new FMTimestamp((java.util.Date) value);
			case JdbcPluginModel.TYPE_CONTAINER:
				// Any other object is left to FMBinary to choose the best container
				// representation.
				return FMBinary.bestTypeForJavaObject(getContext(), value);
			default:
				// Codes outside 0 to 6 are reported as error 1553.
				throw new PluginException("Unknown type " + type, (short) 1553);
		}
	}

	@FMFunction(description = "Advances the current result set to the next row.")
	public FMType jdbcNextRow() throws SQLException, FeedbackException {
		boolean result = model.nextRow();
		// "1" signals a row was reached and null signals none remain, so a caller can loop until
		// the result is empty.
		if (result) {
			return new FMText(getContext(), "1");
		} else {
			return null;
		}
	}

	@FMFunction(description = "Returns the tables in the database, separated by line breaks.")
	public FMType jdbcTableNames() throws SQLException {
		return new FMText(getContext(), model.getTableNames());
	}

	@FMFunction(prototype = "table", description = "Returns the field names in a table in their natural order, separated by line breaks.")
	public FMType jdbcFieldNames(String table) throws SQLException {
		return new FMText(getContext(), model.getFieldNames(table));
	}

	@FMFunction(prototype = "columnName", description = " Retrieves an auto-generated key created as a result of the previous INSERT")
	public FMType jdbcGeneratedKey(String columnName) throws SQLException, FeedbackException {
		// The key is looked up by column name among those kept from the previous INSERT.
		Object value = model.getAutoInsertedKeyWithName(columnName);
		if (value == null) {
			return null;
		} else {
			// The key is always returned as text, so a numeric key 42 becomes "42".
			return new FMText(getContext(), value.toString());
		}
	}

	@FMFunction(prototype = "emailAddress ; problemDescription")
	public void jdbcReportProblem(String emailAddress, String problemDescription) throws FeedbackException, IOException {
		// A null or empty address is rejected with error 1552 before registration data is read.
		if (emailAddress == null || emailAddress.equals("")) {
			throw new PluginException("You must enter an email address", (short) 1552);
		}
		// The order ID and license details come from the current registration and are sent with
		// the report.
		int orderId = getRegistration().getLicense().getOrderID();
		String licenseInfo = getRegistration().getLicenseInfo();

		reportProblem(emailAddress, problemDescription, "", orderId, licenseInfo, true);
	}
}
