package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base class of every plug-in. Its public methods that return an {@link FMType}, or carry the
 * {@link FMFunction} annotation, are its FileMaker functions. A function that fails gives the error
 * result, and the error is kept as the plug-in's last error until the next function succeeds.
 */
public abstract class Plugin implements IdleHandler {
	private static final Logger log = Logger.getLogger(Plugin.class.getName());

	/** The result of a function that failed. */
	public static final String ERROR_RESULT = "ERROR";

	private PluginBridge pluginBridge;
	private short applicationType;
	/**
	 * This is volatile because a GUI function runs on the AWT event thread while the host thread
	 * reads the error afterwards.
	 */
	private volatile Throwable lastError;
	private boolean errorCapture;

	void setPluginBridge(PluginBridge pluginBridge) {
		this.pluginBridge = pluginBridge;
	}

	public PluginBridge getPluginBridge() {
		return pluginBridge;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	/** Four characters that identify the plug-in to FileMaker. */
	public abstract QuadChar getShortId();

	public String getHelpText() {
		return "";
	}

	protected abstract VersionInfo getVersion();

	void setApplicationType(short applicationType) {
		this.applicationType = applicationType;
	}

	/** The host's type, one of PluginBridge's FM_ values. */
	public short getApplicationType() {
		return applicationType;
	}

	public boolean isVersionCompatible(short apiVersion, short applicationType) {
		return true;
	}

	public void init(boolean isFirstInstance) {
	}

	/** Called for each function before it is registered; returning false leaves it unregistered. */
	public boolean customizeFunction(StaticFunction function) {
		return true;
	}

	public void shutdown() throws IOException {
	}

	public void doIdle(short idleState) {
	}

	/** The context of the FileMaker call in progress. */
	public PluginContext getContext() {
		// This blocks until some host call has pushed a context.
		return pluginBridge.getCurrentContext();
	}

	public PluginFunction getCurrentFunction() {
		return getContext().getWhichFunction();
	}

	/** Calls a function's method; a method without a result gives {@link #successValue()}. */
	public FMType invokeFunction(PluginFunction function, Object[] parameters) throws Exception {
		// The parameters must already match the method's signature, or invoke throws
		// IllegalArgumentException, which becomes the error result.
		Object result = function.getTargetMethod().invoke(this, parameters);
		// This is decided by declared return type, so only void methods get the success value. A
		// non-void method that returns null gives null.
		if (function.getTargetMethod().getReturnType() == void.class) {
			return successValue();
		}
		// A non-FMType return value throws ClassCastException here, which invokeFunctionNoErrors
		// turns into the error result.
		return (FMType) result;
	}

	/** Converts the parameters, invokes the function and leaves its result, or the error result, on the context. */
	void invokeFunctionNoErrors(PluginFunction function, FMData[] rawParameters, PluginContext context) {
		try {
			// Conversion runs inside the try, so a parameter that fails to convert also gives the
			// error result.
			FMType result = invokeFunction(function, function.convertParameters(rawParameters, context));
			// A success clears the last error, so getLastError reflects only the latest call.
			lastError = null;
			context.setFunctionResult(result);
		} catch (Throwable t) {
			// Reflection wraps the method's own exception; unwrapping it logs and stores the real
			// cause.
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			log.log(Level.WARNING, "Function " + function.getName() + " failed", t);
			lastError = t;
			// The error result is text, even for functions that normally return numbers.
			context.setFunctionResult(new FMText(context, ERROR_RESULT));
		}
	}

	public Throwable getLastError() {
		return lastError;
	}

	public String getLastErrorString() {
		// The field is read once into a local because it may change between the null check and its
		// use.
		Throwable error = lastError;
		if (error == null) {
			return "";
		}
		return error.getMessage() != null ? error.getMessage() : error.toString();
	}

	/** Whether errors may be shown in a dialog; error capture turns them off. */
	public boolean allowErrorDialogs() {
		return !errorCapture;
	}

	protected FMType successValue() {
		// Functions without a result return the number 1.
		return new FMNumber(1);
	}

	protected FMType defaultVersion() {
		return new FMText(getContext(), getVersion().stringVersion);
	}

	protected FMText defaultLastError() {
		return new FMText(getContext(), getLastErrorString());
	}

	protected FMType defaultSetErrorCapture(boolean errorCapture) {
		this.errorCapture = errorCapture;
		return successValue();
	}
}
