package host;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.JackInputStream;
import com.nortetix.fmkit.JackOutputStream;
import com.nortetix.fmkit.PluginBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for FileMaker Pro, the host application that loads the plug-ins; it can't be had here. The
 * stand-in native library (stubs/native/fmhost.c) hands it the functions a plug-in registers, the pipe's
 * requests and the clipboard calls. It holds data values by token (text, number, date, time, timestamp and
 * container streams), answers expressions from a table its caller fills (anything else gets FileMaker's
 * error code), runs SQL in an in-memory H2 database, records the scripts it is asked to trigger, and keeps
 * a clipboard in memory. {@link #call} does FileMaker's part of a function call.
 */
public class FileMaker {
	/** FileMaker's error codes: field missing, calculation error, SQL error. */
	public static final short FIELD_MISSING = 102, CALCULATION_ERROR = 1200, SQL_ERROR = 8310;

	/** A function a plug-in registered. */
	public static class Function {
		public final String pluginId, name, prototype;
		public final short id;
		public final int minArgs, maxArgs;

		Function(String pluginId, short id, String name, String prototype, int minArgs, int maxArgs) {
			this.pluginId = pluginId;
			this.id = id;
			this.name = name;
			this.prototype = prototype;
			this.minArgs = minArgs;
			this.maxArgs = maxArgs;
		}
	}

	/** A data value: its FileMaker type and content. */
	public static class Data {
		public static final int TEXT = 1, NUMBER = 2, DATE = 3, TIME = 4, TIMESTAMP = 5, BINARY = 6;
		public int type = TEXT;
		/** Text and numbers. */
		public String text = "";
		/** Dates, times and timestamps, in milliseconds since 1970. */
		public long millis;
		/** Container streams by four-letter type. */
		public final Map<String, byte[]> streams = new LinkedHashMap<>();

		@Override
		public String toString() {
			switch (type) {
				case DATE: return new SimpleDateFormat("M/d/yyyy").format(millis);
				case TIME: return new SimpleDateFormat("HH:mm:ss").format(millis);
				case TIMESTAMP: return new SimpleDateFormat("M/d/yyyy HH:mm:ss").format(millis);
				case BINARY: return streams.containsKey("FNAM") ? new String(streams.get("FNAM"), StandardCharsets.UTF_8) : "";
				default: return text;
			}
		}
	}

	/** A script the plug-in asked FileMaker to run. */
	public static class ScriptRequest {
		public final String file, script, parameter;
		public final int control;

		ScriptRequest(String file, String script, int control, String parameter) {
			this.file = file;
			this.script = script;
			this.control = control;
			this.parameter = parameter;
		}
	}

	private static final Map<String, Function> functions = new LinkedHashMap<>();
	private static final Map<Long, Data> data = new ConcurrentHashMap<>();
	private static final Map<Long, List<List<Long>>> rowVects = new ConcurrentHashMap<>();
	private static final AtomicLong nextToken = new AtomicLong(1);
	private static final Map<String, Object> expressions = new ConcurrentHashMap<>();
	private static final List<ScriptRequest> scripts = new ArrayList<>();
	private static final Map<String, byte[]> clipboard = new LinkedHashMap<>();
	private static Connection sql;

	// ---- called by the native library ----

	public static synchronized void registerFunction(String pluginId, short functionId, String bundle, String functionName, String prototype, int minArgs, int maxArgs, int flags) {
		functions.put(functionName, new Function(pluginId, functionId, functionName, prototype, minArgs, maxArgs));
	}

	public static byte[] pipe(int code, long parentThreadId, byte[] request) {
		try {
			JackInputStream in = new JackInputStream(new ByteArrayInputStream(request));
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			JackOutputStream out = new JackOutputStream(reply);
			answer(CodeToParent.values()[code], in, out);
			out.flush();
			return reply.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized int[] clipboardFormats() {
		return clipboard.keySet().stream().filter(each -> each.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
	}

	public static synchronized byte[] clipboardData(int format) {
		return clipboard.get(String.valueOf(format));
	}

	public static synchronized void setClipboardData(int format, byte[] bytes) {
		clipboard.put(String.valueOf(format), bytes);
	}

	// ---- the pipe's requests ----

	private static void answer(CodeToParent code, JackInputStream in, JackOutputStream out) throws IOException {
		switch (code) {
			case newData:
				out.writeLong(store(new Data()));
				break;
			case getFmDataAsString:
				out.writeUTF16String(get(in.readLong()).toString());
				break;
			case getNativeType:
				out.writeInt(get(in.readLong()).type);
				break;
			case getDoubleData:
				out.writeLong(Double.doubleToLongBits(number(get(in.readLong()))));
				break;
			case getDateTimeValue:
				out.writeLong(get(in.readLong()).millis);
				break;
			case getStreamTypes: {
				Collection<String> types = get(in.readLong()).streams.keySet();
				out.writeInt(types.size());
				for (String each : types) {
					out.writeUTF16String(each);
				}
				break;
			}
			case getStream: {
				Data value = get(in.readLong());
				out.writeByteArray(value.streams.get(in.readUTF16String()));
				break;
			}
			case setText:
			case setNumber: {
				Data value = clear(in.readLong());
				value.type = code == CodeToParent.setText ? Data.TEXT : Data.NUMBER;
				value.text = in.readUTF16String();
				break;
			}
			case setDateTime: {
				Data value = clear(in.readLong());
				value.type = in.readInt();
				value.millis = in.readLong();
				break;
			}
			case setBinary: {
				Data value = clear(in.readLong());
				value.type = Data.BINARY;
				for (int n = in.readInt(); n > 0; n--) {
					value.streams.put(in.readUTF16String(), in.readByteArray());
				}
				break;
			}
			case evaluateExpression: {
				String expression = in.readUTF16String();
				Object result = expressions.get(expression);
				out.writeShort(result == null ? (expression.contains("::") ? FIELD_MISSING : CALCULATION_ERROR) : 0);
				out.writeLong(result == null ? 0 : store(dataFor(result)));
				break;
			}
			case executeSql13: {
				String query = in.readUTF16String();
				in.readUTF16String();
				char columnDelimiter = in.readChar(), rowDelimiter = in.readChar();
				List<List<String>> rows = executeSql(query, readParams(in));
				out.writeShort(rows == null ? SQL_ERROR : 0);
				StringBuilder text = new StringBuilder();
				for (int row = 0; rows != null && row < rows.size(); row++) {
					if (row > 0) text.append(rowDelimiter);
					text.append(String.join(String.valueOf(columnDelimiter), rows.get(row)));
				}
				out.writeLong(rows == null ? 0 : store(dataFor(text.toString())));
				break;
			}
			case executeSql11: {
				String query = in.readUTF16String();
				in.readUTF16String();
				List<List<String>> rows = executeSql(query, readParams(in));
				out.writeShort(rows == null ? SQL_ERROR : 0);
				long token = 0;
				if (rows != null) {
					List<List<Long>> tokens = new ArrayList<>();
					for (List<String> row : rows) {
						List<Long> rowTokens = new ArrayList<>();
						for (String value : row) {
							rowTokens.add(store(dataFor(value)));
						}
						tokens.add(rowTokens);
					}
					token = nextToken.getAndIncrement();
					rowVects.put(token, tokens);
				}
				out.writeLong(token);
				break;
			}
			case getRowVect: {
				List<List<Long>> rows = rowVects.get(in.readLong());
				out.writeInt(rows.size());
				for (List<Long> row : rows) {
					out.writeInt(row.size());
					for (long each : row) {
						out.writeLong(each);
					}
				}
				break;
			}
			case triggerScript: {
				String file = in.readUTF16String(), script = in.readUTF16String();
				int control = in.readInt();
				long parameter = in.readLong();
				synchronized (scripts) {
					scripts.add(new ScriptRequest(file, script, control, parameter == 0 ? null : get(parameter).toString()));
				}
				out.writeShort(0);
				break;
			}
			case getClipboardData:
				synchronized (FileMaker.class) {
					out.writeByteArray(clipboard.get(in.readUTF16String()));
				}
				break;
			case setClipboardData:
				synchronized (FileMaker.class) {
					clipboard.put(in.readUTF16String(), in.readByteArray());
				}
				break;
			case getClipboardFormats:
				synchronized (FileMaker.class) {
					out.writeInt(clipboard.size());
					for (String each : clipboard.keySet()) {
						out.writeUTF16String(each);
					}
				}
				break;
			default:
				throw new IllegalArgumentException("FileMaker stand-in does not answer " + code);
		}
	}

	private static String[] readParams(JackInputStream in) throws IOException {
		String[] params = new String[in.readInt()];
		for (int n = 0; n < params.length; n++) {
			params[n] = in.readUTF16String();
		}
		return params;
	}

	/** Runs a query; the rows of a SELECT, no rows for anything else, null when it fails. */
	private static synchronized List<List<String>> executeSql(String query, String[] params) {
		try (PreparedStatement statement = sql().prepareStatement(query)) {
			for (int n = 0; n < params.length; n++) {
				statement.setString(n + 1, params[n]);
			}
			List<List<String>> rows = new ArrayList<>();
			if (statement.execute()) {
				try (ResultSet resultSet = statement.getResultSet()) {
					int columns = resultSet.getMetaData().getColumnCount();
					while (resultSet.next()) {
						List<String> row = new ArrayList<>();
						for (int column = 1; column <= columns; column++) {
							String value = resultSet.getString(column);
							row.add(value == null ? "" : value);
						}
						rows.add(row);
					}
				}
			}
			return rows;
		} catch (SQLException e) {
			return null;
		}
	}

	private static double number(Data value) {
		try {
			return value.type == Data.NUMBER || value.type == Data.TEXT ? Double.parseDouble(value.text.trim()) : value.millis;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Data clear(long token) {
		Data value = get(token);
		value.text = "";
		value.millis = 0;
		value.streams.clear();
		return value;
	}

	// ---- for the host's caller ----

	/** The data value of a token. */
	public static Data get(long token) {
		Data value = data.get(token);
		if (value == null) {
			throw new IllegalArgumentException("No FileMaker data for token " + token);
		}
		return value;
	}

	/** Stores a new data value and returns its token. */
	public static long store(Data value) {
		long token = nextToken.getAndIncrement();
		data.put(token, value);
		return token;
	}

	/** A data value for a Java value: text, number, date, time, timestamp, or container streams (a map of type to bytes). */
	@SuppressWarnings("unchecked")
	public static Data dataFor(Object value) {
		Data result = new Data();
		if (value instanceof Number) {
			result.type = Data.NUMBER;
			result.text = value.toString();
		} else if (value instanceof java.util.Date) {
			result.type = value instanceof java.sql.Date ? Data.DATE : value instanceof java.sql.Time ? Data.TIME : Data.TIMESTAMP;
			result.millis = ((java.util.Date) value).getTime();
		} else if (value instanceof Map) {
			result.type = Data.BINARY;
			result.streams.putAll((Map<String, byte[]>) value);
		} else {
			result.text = String.valueOf(value);
		}
		return result;
	}

	/** Sets what an expression evaluates to (see {@link #dataFor}). */
	public static void define(String expression, Object value) {
		expressions.put(expression, value);
	}

	/** Defines a field of a file: its value, and its type for FieldType. */
	public static void defineField(String filename, String fieldName, Object value) {
		Data sample = dataFor(value);
		String[] typeNames = {null, "Text", "Number", "Date", "Time", "Timestamp", "Container"};
		define(fieldName, value);
		define("FieldType(\"" + filename + "\" ; \"" + fieldName + "\")", "Standard " + typeNames[sample.type] + " Unindexed Regular 1");
	}

	public static synchronized Function function(String name) {
		return functions.get(name);
	}

	public static synchronized List<Function> functions() {
		return new ArrayList<>(functions.values());
	}

	public static List<ScriptRequest> scripts() {
		synchronized (scripts) {
			return new ArrayList<>(scripts);
		}
	}

	/** The in-memory database that executeSql queries. */
	public static synchronized Connection sql() throws SQLException {
		if (sql == null) {
			sql = DriverManager.getConnection("jdbc:h2:mem:filemaker;DB_CLOSE_DELAY=-1");
		}
		return sql;
	}

	/**
	 * Calls a registered function as FileMaker does: each parameter becomes a data value (see {@link #dataFor}),
	 * a new value receives the result, and the plug-in's error code comes back with it.
	 * @throws IllegalArgumentException for an unknown function, or a number of parameters it does not take
	 */
	public static Result call(PluginBridge bridge, String functionName, Object... parameters) {
		Function function = function(functionName);
		if (function == null) {
			throw new IllegalArgumentException("No function named " + functionName);
		}
		if (parameters.length < function.minArgs || (function.maxArgs >= 0 && parameters.length > function.maxArgs)) {
			throw new IllegalArgumentException(functionName + " takes " + function.minArgs + " to " + (function.maxArgs < 0 ? "any number of" : function.maxArgs) + " parameters");
		}
		long[] tokens = new long[parameters.length];
		for (int n = 0; n < parameters.length; n++) {
			tokens[n] = store(dataFor(parameters[n]));
		}
		long resultToken = store(new Data());
		short errorCode = bridge.doFunction(function.id, tokens, resultToken, false, 1, 1);
		return new Result(errorCode, get(resultToken));
	}

	/** What a function call gave: the plug-in's error code and the result value. */
	public static class Result {
		public final short errorCode;
		public final Data value;

		Result(short errorCode, Data value) {
			this.errorCode = errorCode;
			this.value = value;
		}

		@Override
		public String toString() {
			return value.toString();
		}
	}
}
