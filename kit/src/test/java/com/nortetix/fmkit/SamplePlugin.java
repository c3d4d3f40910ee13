/*
 * Gives the bridge tests a small plug-in whose methods become host functions named after them.
 * Static fields record the idle and shutdown callbacks, and sampleRun hands the call's context to
 * whatever action a test has stored.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.util.function.Consumer;

/** A plug-in for the kit's tests; sampleRun runs the test's own code with the call's context. */
public class SamplePlugin extends Plugin {
	/**
	 * Set by PluginBridgeTest.inCall before each sampleRun call. It is static so the test can
	 * reach it without holding the plug-in instance.
	 */
	static Consumer<PluginContext> action;
	/**
	 * Stays -1 until doIdle runs, so a test can tell whether the callback happened.
	 */
	static short idleState = -1;
	static boolean shutDown;

	@Override
	public QuadChar getShortId() {
		return new QuadChar("SAMP");
	}

	@Override
	protected VersionInfo getVersion() {
		return new VersionInfo((byte) 1, (byte) 1, "1.2.3", null);
	}

	@Override
	public void doIdle(short idleState) {
		SamplePlugin.idleState = idleState;
	}

	@Override
	public void shutdown() {
		shutDown = true;
	}

	@FMFunction(prototype = "a ; b { ; c }")
	public FMType sampleAdd(int a, int b, Integer c) {
		return new FMNumber(a + b + (c == null ? 0 : c));
	}

	@FMFunction(prototype = "separator ; values...")
	public FMType sampleJoin(String separator, String[] values) {
		return new FMText(getContext(), String.join(separator, values));
	}

	@FMFunction(prototype = "[ text ]")
	public FMType sampleEcho(String text) {
		return new FMText(getContext(), text == null ? "none" : text);
	}

	/**
	 * Supplies the prototype for sampleEchoTwice, which has no annotation, and is found by its
	 * name.
	 */
	public String sampleEchoTwicePrototype() {
		return "text ; { more }";
	}

	public FMType sampleEchoTwice(String text, String more) {
		return new FMText(getContext(), text + more);
	}

	/**
	 * File has no conversion, so this method is not registered, and the tests check that it stays
	 * unregistered.
	 */
	public FMType sampleUnsupported(java.io.File file) {
		return successValue();
	}

	public FMType sampleFail(String message) throws PluginException {
		// The tests expect the host to see error code 0 despite the 1552 here, with the message
		// available through sampleLastError.
		throw new PluginException(message, (short) 1552);
	}

	public FMType sampleRun() {
		action.accept(getContext());
		return successValue();
	}

	public FMType sampleVersion() {
		return defaultVersion();
	}

	public FMType sampleLastError() {
		return defaultLastError();
	}

	public FMType sampleSetErrorCapture(boolean errorCapture) {
		return defaultSetErrorCapture(errorCapture);
	}
}
