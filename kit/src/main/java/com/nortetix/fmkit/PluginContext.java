package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.fm.ClipboardType;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMDataVect;
import com.nortetix.fmkit.types.FMRowVect;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/** The <code>PluginContext</code> provides a series
 * of methods for communicating with the parent FileMaker application.
 */
public class PluginContext {

	private static final Logger log = Logger.getLogger(PluginContext.class.getName());

	private final boolean unsafeCalls;

	private final PluginBridge theBridge;
	private final Thread filemakerThread;

	private final PluginFunction whichFunction;
	private final long parentThreadId;
	private final long sessionId;
	private final long fileId;
	private final boolean isScriptStep;

	PluginContext(PluginBridge theBridge, Plugin thePlugin, boolean unsafeCalls, long parentThreadId, long sessionId, long fileId, Thread filemakerThread, PluginFunction thePluginFunction) {
		this(theBridge, unsafeCalls, filemakerThread, parentThreadId, sessionId, fileId, thePluginFunction, false);
	}

	PluginContext(PluginBridge theBridge, boolean unsafeCalls, Thread filemakerThread, long parentThreadId, long sessionId, long fileId, PluginFunction thePluginFunction, boolean isScriptStep) {
		this.theBridge = theBridge;
		this.unsafeCalls = unsafeCalls;
		this.filemakerThread = filemakerThread;
		this.parentThreadId = parentThreadId;
		this.whichFunction = thePluginFunction;
		this.sessionId = sessionId;
		this.fileId = fileId;
		this.isScriptStep = isScriptStep;
	}

	public short getFileMakerAPIVersion() {
		return theBridge.getApiVersion();
	}

	public boolean isUnsafeCalls() {
		return unsafeCalls;
	}

	Thread getFilemakerThread() {
		return filemakerThread;
	}

	long getParentThreadId() {
		return parentThreadId;
	}

	public long getSessionId() {
		return sessionId;
	}

	long getFileId() {
		return fileId;
	}

	boolean isScriptStep() {
		return isScriptStep;
	}

	PluginFunction getWhichFunction() {
		return whichFunction;
	}

	public <E> E callback(CodeToParent codeToParent, PipeMessageSource messageToParent, PipeMessageReader<E> receiver) {
		return theBridge.getPipe().callback(codeToParent, parentThreadId, messageToParent, receiver);
	}

	/** Queues a Script to run in FileMaker
	 * 
	 * @param script the details of the script to trigger (<code>ScriptCall</code> object)
	 * @throws FmScriptException if FileMaker reports an error queuing the script
	 */
	public void triggerScript(ScriptCall script, Plugin whichPlugin) throws FmScriptException {
		try {
			triggerScript(script.getFilename(), script.getScriptName(), script.getScriptControl(), script.getParams(), whichPlugin);
		} catch(FmScriptException e) {
			script.setExecutionException(e);
			throw e;
		}
	}

	/** Queues a Script to run in FileMaker.  When called from another thread than the FileMaker thread,
	 * the call is handed over to the FileMaker thread.
	 * 
	 * @param filename the filename of the script
	 * @param scriptname the name of the script to execute
	 * @param currentScriptSettings a constant code for the script control settings; see <code>ScriptCall</code> for details
	 * @param parameter the script parameter, may be <code>null</code>
	 * 
	 * @see ScriptCall
	 * @throws FmScriptException if FileMaker reports an error queuing the script
	 */
	private void triggerScript(final String filename, final String scriptname, final int currentScriptSettings, final String parameter, Plugin whichPlugin) throws FmScriptException {
		if (filename == null) {
			throw new IllegalArgumentException("filename must not be null.");
		}
		short errorCode;
		// Only the FileMaker thread may build FMData and send the trigger; any other thread
		// re-enters this method through the bridge's operation queue, so it runs again on the
		// right thread.
		if (getFilemakerThread() == Thread.currentThread()) {
			long paramToken = 0;
			// An empty or null parameter is sent as token 0 rather than as an empty text value.
			if (parameter != null && parameter.length() > 0) {
				FMData fmParam = new FMData(this);
				new FMText(this, parameter).writeToData(this, fmParam);
				paramToken = fmParam.getCToken();
			}
			//don't execute immediately. Queue execution with FileMaker
			log.fine("Queuing script "+scriptname+" in file "+filename+" from thread "+Thread.currentThread().getName());
			// FileMaker queues the script rather than running it now, so a zero code means it was
			// accepted, not that it finished.
			errorCode = _triggerScript(filename, scriptname, currentScriptSettings, paramToken);
			log.fine("Script queued");

			if (errorCode != 0) {
				throw new FmScriptException(errorCode, filename, scriptname);
			}
		} else {
			//Queue the operation to happen on the main thread
			log.fine("Current Thread is "+Thread.currentThread().getName()+"; queueing triggerScript to happen on main thread");
			try {
				// Errors raised inside the queued operation are only logged, because the original
				// caller may already have returned by the time it runs.
				theBridge.queueFileMakerOperation(pluginContext -> {
                    try {
                        log.fine("Triggering script from main thread: "+Thread.currentThread().getName());
                        pluginContext.triggerScript(filename, scriptname, currentScriptSettings, parameter, whichPlugin);
                    } catch (FmScriptException e) {
                        log.log(Level.SEVERE, "An error occurred while executing script "+scriptname+" in file "+filename+": "+e.toString(), e);
                    }
                });
			} catch (InterruptedException e) {
				// Wraps the interruption as unchecked so the method keeps its declared
				// FmScriptException contract.
				throw new RuntimeException(e);
			}
		}
	}

	private short _triggerScript(final String filename, final String scriptname, final int currentScriptSettings, final long parameterToken) {
		// Write order must match what the parent reads: filename, script name, control int, then
		// the parameter token. The reply is a single short error code.
		return theBridge.getPipe().callback(CodeToParent.triggerScript, parentThreadId, out -> {
            out.writeUTF16String(filename);
            out.writeUTF16String(scriptname);
            out.writeInt(currentScriptSettings);
            out.writeLong(parameterToken);
		}, in -> {
            return in.readShort();
		});
	}

	/**
	 * Evaluate an arbitrary FileMaker expression
	 * 
	 * @param expression The FileMaker expression to evaluate
	 * @return An <code>FMData</code> object representing the result of the calculation
	 * @throws FmCalculationException If an error occurs evaluating the expression
	 */
	public FMData evaluateExpression(String expression) throws FmCalculationException {
		// Calling from another thread only logs a warning and still goes ahead, so the evaluation
		// is not refused.
		if(Thread.currentThread() != filemakerThread) {
            log.warning("evaluateExpression called from non-FileMaker thread: "+Thread.currentThread());
		}
		log.fine("evaluateExpression: "+expression);
		if (expression == null) {
			throw new IllegalArgumentException("null value passed to evaluateExpression");
		}
		ExpressionResult expressionResult = _evaluateExpression(expression);
		short errorCode = expressionResult.errorCode;

		if (errorCode != 0) {
			throw new FmCalculationException(errorCode);
		}
		final long dataToken = expressionResult.expressionResult;
		log.finer("dataToken = "+dataToken);
		// The result is bound to the FileMaker thread, not the caller's thread.
		FMData result = new FMData(dataToken, filemakerThread);
		log.fine("result is "+result);
		return result;
	}

	public String getFontName(FMText text, short fontId) {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	@SuppressWarnings("javadoc")
    private native String _getFontName(long textToken, short fontId, long tokenA, long tokenB, boolean isMac);

	/**
	 * Execute a SQL query.  This method
	 * calls the most modern version of FileMaker's <code>executeSql</code> method available in the
	 * version of FileMaker under which this plugin context is running, omitting any bind parameters.
	 * 
	 * @param sql The query to execute
	 * @param columnDelimiter The delimiter to use in between columns in the result
	 * @param rowDelimiter The delimiter to use in between rows in the result
	 * @return The results of the query as a String, with rows delimited by rowDelimiter and columns
	 * delimited by columnDelimiter as specified by the  <code>rowDelimiter</code> and <code>columnDelimiter</code>
	 * parameters
	 * @throws FmCalculationException If an error occurs executing the query
	 */
	public String executeSql(String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException {

		// The API version selects the SQL path: 54 or above uses the FileMaker 13 call, 52 to 53
		// the FileMaker 11 call, and below 52 the legacy call. All three cases are covered, so the
		// final throw is reached only if none of them returns.
		if(theBridge.getApiVersion() >= 54) {// FileMaker 13
			// The query always targets the current file, which is found by evaluating Get (
			// FileName ).
			return executeSql13(sql,this.evaluateExpression("Get ( FileName )").getStringData(this), columnDelimiter, rowDelimiter, new String[0]);
		} else if(theBridge.getApiVersion() >= 52) {//For FileMaker 11
            StringBuilder sb = new StringBuilder();
            FMRowVect rowVect = executeSql11(sql, this.evaluateExpression("Get ( FileName )").getStringData(this), new String[0]);
			// Each delimiter starts out empty and is set after the first item, so it appears only
			// between items. For example, rows [a,b] and [c] with ',' and '\n' give "a,b\nc".
			String rDelim = "";
			for(FMDataVect dataVect : rowVect) {
				sb.append(rDelim);
				String cDelim = "";
				for(FMData data : dataVect) {
					sb.append(cDelim);
					sb.append(data.getStringData(this, false));
					cDelim = String.valueOf(columnDelimiter);
				}
				rDelim = String.valueOf(rowDelimiter);
			}
			return sb.toString();
		} else if(theBridge.getApiVersion() < 52) {
			return executeSql8(sql, columnDelimiter, rowDelimiter).getStringData(this,false);
		}
		throw new RuntimeException("Could not call executeSql because the optional SQL library is not loaded.");
	}

	public FMData executeSql8(@NotNull String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException {
		if (sql == null) {
			// The null checks pass a fixed index to reportNullArgument, which turns it into the
			// parameter and method names in the message. The annotations alone do not stop a null
			// at runtime.
			reportNullArgument(0);
		}
		throw new AbstractMethodError("executeSql8 is no longer supported.");
	}

	private FMRowVect executeSql11(@NotNull String sql, @NotNull String filename, @NotNull String[] params) throws FmCalculationException {
		if (sql == null) {
			reportNullArgument(1);
		}
		if (filename == null) {
			reportNullArgument(2);
		}
		if (params == null) {
			reportNullArgument(3);
		}
		log.config("executeSql with FileMaker 11 API: "+sql);
		ExpressionResult sqlResult = _executeSql11(sql, filename, params);
		short errorCode = sqlResult.errorCode;

		if (errorCode != 0) {
			throw new FmCalculationException(errorCode);
		}
		final long dataToken = sqlResult.expressionResult;
		log.finer("dataToken = "+dataToken);
		// The row vector wraps the result token and is tied to the FileMaker thread.
		FMRowVect result = new FMRowVect(this, dataToken, filemakerThread);
		log.fine("result is "+result);
		return result;
	}

	/**
	 * Execute a SQL query using the FileMaker 13 API.
	 * 
	 * @param sql The SQL query
	 * @param filename The filename of the file to query
	 * @param columnDelimiter The delimiter used between columns in the results
	 * @param rowDelimiter The delimiter used between rows in the results
	 * @param params The bind parameters
	 * @return The data result
	 * @throws FmCalculationException If the query is invalid or has a runtime error
	 */
	public String executeSql13(@NotNull String sql, @NotNull String filename, char columnDelimiter, char rowDelimiter, @NotNull String[] params) throws FmCalculationException {
		if (sql == null) {
			reportNullArgument(4);
		}
		if (filename == null) {
			reportNullArgument(5);
		}
		if (params == null) {
			reportNullArgument(6);
		}
		log.config("executeSql with FileMaker 13 API: "+sql);
		ExpressionResult sqlResult = _executeSql13(sql, filename, columnDelimiter, rowDelimiter, params);
		short errorCode = sqlResult.errorCode;

		if (errorCode != 0) {
			throw new FmCalculationException(errorCode);
		}
		final long dataToken = sqlResult.expressionResult;
		log.finer("dataToken = "+dataToken);
		// The delimiters were already applied by FileMaker in _executeSql13, so the token only
		// needs converting to a string.
		String result = callback(CodeToParent.getFmDataAsString, out -> {
            out.writeLong(dataToken);
		}, JackInputStream::readUTF16String);
		log.fine("result is "+result);
		return result;
	}

	/**
	 * <p>Convenience method for returning the current value in a given field, converted to the Java type
	 * matching the field's FileMaker type. If no conversion is supported, the string value is returned.</p>
	 *     
	 * @param filename the file containing the field; must not be <code>null</code>
	 * @param fieldName Should be a full <code>table::field</code> name
	 * @return the field value
	 * @throws FmCalculationException If the field value cannot be evaluated
	 */
	public Object getFieldValue(String filename, String fieldName) throws FmCalculationException {
		if (filename == null) {
			throw new IllegalArgumentException("filename must not be null.");
		}
		log.log(Level.INFO, "Getting field value for filename "+filename+", fieldname "+fieldName);
		String typeInfo;
		try {
			// The quotes around filename and fieldName are not escaped, so a name that contains a
			// double quote changes the expression.
			typeInfo = evaluateExpression("FieldType(\""+filename+"\" ; \""+fieldName+"\")").getStringData(this);
			log.log(Level.INFO, typeInfo);
		} catch (FmCalculationException e) {
			throw new RuntimeException("Unknown field '"+fieldName+"'.  You must pass a \"table::field\" fieldname to the FMPro.getFieldValue function",e);
		}
		FMData value = evaluateExpression(fieldName);
		// The type name is assumed to be the second space-separated word of the FieldType result.
		// If there is no second space, substring throws.
		int firstSpaceIndex = typeInfo.indexOf(' ');
		int secondSpace = typeInfo.indexOf(' ', firstSpaceIndex + 1);
		String typeName = typeInfo.substring(firstSpaceIndex + 1, secondSpace);
		Class targetClass = FMType.classForFMType(typeName);
		try {
			return FMType.converterForClass(targetClass).convertData(value, targetClass, this);
		} catch (FMType.UnsupportedTypeConversionException e) {
			log.log(Level.WARNING, "Unable to convert "+value+" to "+targetClass, e);
			// If no converter fits, this falls back to the plain string value instead of failing.
			return value.getStringData(this);
		}
	}

	private ExpressionResult _evaluateExpression(final String expression) {
		return theBridge.getPipe().callback(CodeToParent.evaluateExpression, parentThreadId, out -> {
            out.writeUTF16String(expression);
		}, in -> {
            short errorCode = in.readShort();
            long expressionResultToken = in.readLong();
            return new ExpressionResult(errorCode, expressionResultToken);
		});
	}

	/**
	 * Holds the error code and the result token read back from a pipe callback. The token is
	 * meaningful only when errorCode is 0.
	 */
	class ExpressionResult {
		short errorCode;
		@SuppressWarnings("hiding")
        long expressionResult;

		ExpressionResult(short errorCode, long expressionResult) {
			this.errorCode = errorCode;
			this.expressionResult = expressionResult;
		}
	}

	private ExpressionResult _executeSql11(final String sql, final String filename, final String[] params) {
		return theBridge.getPipe().callback(CodeToParent.executeSql11, parentThreadId, out -> {
            out.writeUTF16String(sql);
            out.writeUTF16String(filename);
            // The parameter count comes before the parameters so the parent knows how many strings
            // to read.
            out.writeInt(params.length);
            for(String param : params) {
                out.writeUTF16String(param);
            }
		}, in -> {
            short errorCode = in.readShort();
            long expressionResultToken = in.readLong();
            return new ExpressionResult(errorCode, expressionResultToken);
		});
	}

	private ExpressionResult _executeSql13(final String sql, final String filename, final char columnDelimiter, final char rowDelimiter, final String[] params) {
		return theBridge.getPipe().callback(CodeToParent.executeSql13, parentThreadId, out -> {
            out.writeUTF16String(sql);
            out.writeUTF16String(filename);
            // The delimiters go as single UTF-16 chars between the filename and the parameter
            // count, and the parent reads them in that order.
            out.writeChar(columnDelimiter);
            out.writeChar(rowDelimiter);
            out.writeInt(params.length);
            for(String param : params) {
                out.writeUTF16String(param);
            }
		}, in -> {
            short errorCode = in.readShort();
            long expressionResultToken = in.readLong();
            return new ExpressionResult(errorCode, expressionResultToken);
		});
	}

	@Override
	public String toString() {
		return "PluginContext{" + "theBridge=" + theBridge + '}';
	}

	/**
	 * Access is synchronized because the result may be set and read from different threads.
	 */
	private FMType _functionResult;

	synchronized void setFunctionResult(FMType _functionResult) {
		this._functionResult = _functionResult;
	}

	synchronized FMType getFunctionResult() {
		return this._functionResult;
	}

	public String getClipboardDataString(String format, boolean isFileMaker) {
		try {
			byte[] clipBytes = getClipboardData(format, isFileMaker);
			if (clipBytes == null) {
				return null;
			}
			String characterEncoding = "utf-8";
			// Any format whose name contains "utf16" is decoded as little-endian UTF-16 with no
			// byte-order mark. CF_UNICODETEXT is also UTF-16LE, and every other format is read as
			// UTF-8.
			if (format != null && format.contains("utf16")) {
				characterEncoding = "UnicodeLittleUnmarked";
			} else if (format != null && "CF_UNICODETEXT".equals(format)) {
				characterEncoding = "UTF-16LE";
			}
			String clipString = new String(clipBytes, characterEncoding);
			try {
				// For FileMaker XML formats, anything before the first '<' (such as a length
				// header) is dropped. If the text has no '<', indexOf returns -1 and substring
				// throws.
				if (format != null && !ClipboardType.plainText.equals(ClipboardType.forCode(format))) {
					clipString = clipString.substring(clipString.indexOf('<'), clipString.length());
				}
			} catch (IllegalArgumentException e) {
				log.log(Level.FINE, format+" is not a FileMaker XML clipboard format", e);
			}

			log.info("Clipboard contents: "+clipString);
			return clipString;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] getClipboardData(final String whichFormat, boolean isFileMaker) {
		return theBridge.getPipe().callback(CodeToParent.getClipboardData, getParentThreadId(), out -> {
            // A null format is sent as an empty string because the pipe cannot carry null.
            out.writeUTF16String(whichFormat == null ? "" : whichFormat);
		}, JackInputStream::readByteArray);
	}

	@SuppressWarnings("javadoc")
    public String[] getClipboardFormats() {
		return theBridge.getPipe().callback(CodeToParent.getClipboardFormats, getParentThreadId(), null, in -> {
            // The reply is a count followed by that many UTF-16 strings.
            String[] result = new String[in.readInt()];
            for(int n = 0; n < result.length; n++) {
                result[n] = in.readUTF16String();
            }
            return result;
		});
	}

	/**
	 * <p>Returns a FileMaker clipboard format code for the current FileMaker API version that
	 * can represent the clipboard contents.  The <code>ClipboardType</code> values are tried in order,
	 * and the first one whose format code is available on the clipboard is returned.</p>
	 * 
	 * @return the first matching FileMaker clipboard format code
	 * @see #getClipboardFormats()
	 * @see #getFileMakerClipboardFormat(ClipboardType)
	 */
	public String getBestFileMakerClipboardFormat() {
		HashSet<String> availableFormats = new HashSet<>(Arrays.asList(getClipboardFormats()));
		// Types are tried in enum declaration order, so reordering ClipboardType changes which
		// format wins.
		for(ClipboardType eachType : ClipboardType.values()) {
			String fmFormat = getFileMakerClipboardFormat(eachType);
			if (availableFormats.contains(fmFormat)) {
				return fmFormat;
			}
		}
		throw new IllegalStateException("The clipboard does not contain data in any recognizable format");
	}

	public String getFileMakerClipboardFormat(ClipboardType type) {
		return type.getFormatCode(theBridge.majorVersion, Platform.isMac());
	}

	/** Sets the contents of the clipboard using the specified format code.
	 * 
	 * @param format the clipboard format code
	 * @param data the clipboard data
	 */
	public void setClipboardData(String format, byte[] data, boolean isFileMaker, boolean clearExisting) {
		byte[] clipboardData;
		// The header is added only on Windows, for Mac-X formats whose data starts with '<'. Other
		// data passes through unchanged, and a null format makes startsWith throw.
		if (data != null && data.length > 0 && Platform.isWin() && format.startsWith("Mac-X") && data[0] == '<') {
			//on Windows, Mac-X XML data gets a 4-byte little-endian length header
			byte b1, b2, b3, b4;
			// The length is stored little-endian. For example, 300 bytes gives the header 2C 01 00
			// 00.
			b1 = (byte) data.length;
			b2 = (byte) (data.length >> 8);
			b3 = (byte) (data.length >> 16);
			b4 = (byte) (data.length >> 24);
			byte[] header = {b1, b2, b3, b4};

			clipboardData = new byte[data.length+header.length];

			System.arraycopy(header, 0, clipboardData, 0, header.length);
			System.arraycopy(data, 0, clipboardData, header.length, data.length);
		} else {
			clipboardData = data;
		}
		theBridge.getPipe().callback(CodeToParent.setClipboardData, getParentThreadId(), out -> {
            out.writeUTF16String(format);
            out.writeByteArray(clipboardData);
		}, null);
	}

    @SuppressWarnings("ConstantConditions")
	private static void reportNullArgument(int argIndex) {
		Object[] formatArgs = new Object[3];
		// The default branches map unknown indexes to sql and executeSql8.
		switch (argIndex) {
			case 0:
			case 1:
			case 4:
            default:
				formatArgs[0] = "sql";
				break;
			case 2:
			case 5:
				formatArgs[0] = "filename";
				break;
			case 3:
			case 6:
				formatArgs[0] = "params";
				break;
		}
		formatArgs[1] = "com/nortetix/fmkit/PluginContext";
		switch (argIndex) {
			case 0:
            default:
				formatArgs[2] = "executeSql8";
				break;
			case 1:
			case 2:
			case 3:
				formatArgs[2] = "executeSql11";
				break;
			case 4:
			case 5:
			case 6:
				formatArgs[2] = "executeSql13";
				break;
		}
        String message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", formatArgs);
		throw new IllegalArgumentException(message);
	}
	
}
