package com.nortetix.fmkit;

/**
 * A script to trigger in FileMaker. The script control tells FileMaker what to do with a script
 * that is running already: {@link PluginBridge#SCRIPT_HALT}, {@link PluginBridge#SCRIPT_EXIT},
 * {@link PluginBridge#SCRIPT_RESUME} or {@link PluginBridge#SCRIPT_PAUSE}.
 */
public class ScriptCall {
	private final String filename;
	private final String scriptName;
	/**
	 * One of the PluginBridge script control constants; the constructor does not check the value.
	 */
	private final int scriptControl;
	private final String params;
	/**
	 * Package code records a script's failure here through the package-private setter.
	 */
	private FmScriptException executionException;

	public ScriptCall(String filename, String scriptName, int scriptControl, String params) {
		this.filename = filename;
		this.scriptName = scriptName;
		this.scriptControl = scriptControl;
		this.params = params;
	}

	public String getFilename() {
		return filename;
	}

	public String getScriptName() {
		return scriptName;
	}

	public int getScriptControl() {
		return scriptControl;
	}

	public String getParams() {
		return params;
	}

	void setExecutionException(FmScriptException executionException) {
		this.executionException = executionException;
	}
}
