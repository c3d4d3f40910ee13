package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.Method;

/** A FileMaker function of a plug-in: how it is registered with FileMaker and how its parameters are converted. */
public abstract class PluginFunction {
	/** FileMaker's flag for a function shown in every calculation dialog. */
	public static final int DISPLAY_IN_ALL_DIALOGS = 0x0000FF00;

	private final String name;
	/**
	 * This stays empty until setPrototype is called.
	 */
	private String prototype = "";
	/**
	 * The argument bounds are not checked against each other, so minArgs above a non-negative
	 * maxArgs is accepted.
	 */
	private int minArgs;
	private int maxArgs;
	private int flags = DISPLAY_IN_ALL_DIALOGS;
	private boolean guiFunction;

	protected PluginFunction(String name, int minArgs, int maxArgs) {
		this.name = name;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	public String getName() {
		return name;
	}

	/** The function's ID is derived from its name, so it stays the same from one launch to the next. */
	public short getFunctionID() {
		// Masking with 0x7FFF keeps the ID between 0 and 32767. Two names whose hash codes agree
		// in their low 15 bits get the same ID.
		return (short) (name.hashCode() & 0x7FFF);
	}

	public String getPrototype() {
		return prototype;
	}

	public void setPrototype(String prototype) {
		this.prototype = prototype;
	}

	public int getMinArgs() {
		return minArgs;
	}

	public void setMinArgs(int minArgs) {
		this.minArgs = minArgs;
	}

	/** The largest number of arguments, or -1 for any number. */
	public int getMaxArgs() {
		return maxArgs;
	}

	public int getFlags() {
		return flags;
	}

	/** Whether the function runs on the AWT event thread inside a nested host event loop. */
	public boolean isGuiFunction() {
		return guiFunction;
	}

	public void setGuiFunction(boolean guiFunction) {
		this.guiFunction = guiFunction;
	}

	public abstract Method getTargetMethod();

	/** Converts FileMaker's parameters to the arguments of the target method. */
	public abstract Object[] convertParameters(FMData[] rawParameters, PluginContext context) throws FMType.UnsupportedTypeConversionException;

	@Override
	public String toString() {
		return name;
	}
}
