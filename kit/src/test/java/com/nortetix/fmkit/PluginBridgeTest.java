/*
 * Drives a plug-in through PluginBridge the way the host does. It builds a jar whose manifest
 * names SamplePlugin, loads the bridge with the host library, initialises it once for all tests
 * and makes calls through FileMaker.call. The tests check registration from signatures and
 * prototypes, parameter conversion, error reporting, and the idle and shutdown callbacks. They
 * also check calculations and SQL from a call's context, scripts triggered from other threads, and
 * the clipboard.
 */
package com.nortetix.fmkit;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.fm.ClipboardType;

import host.FileMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The kit's jobs through PluginBridge, the stand-in native library and the FileMaker stand-in. */
class PluginBridgeTest {
	/**
	 * Shared by every test: it is loaded once in load and shut down in shutDownLast, so all tests
	 * use its single plug-in instance.
	 */
	static PluginBridge bridge;

	@BeforeAll
	static void load(@TempDir File dir) throws Exception {
		File jar = new File(dir, "sample.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The bridge finds the plug-in through the pluginClassName attribute. The jar holds only
		// its manifest, so SamplePlugin itself must come from the test class path.
		manifest.getMainAttributes().putValue("pluginClassName", SamplePlugin.class.getName());
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		// The first argument is the library path, taken from the fmhost.library system property,
		// and the jar path, joined by a semicolon.
		bridge = PluginBridge.sharedInstance(System.getProperty("fmhost.library") + ";" + jar, "1.0", PluginBridge.FM_PRO, new File(dir, "plugin.log").getPath());
		assertEquals(PluginBridge.VERSION_CURRENT, bridge.fmxInit((short) 57, "Pro 19.0", 1, false, 1, 1));
	}

	static FileMaker.Result call(String name, Object... parameters) {
		return FileMaker.call(bridge, name, parameters);
	}

	@AfterAll
	static void shutDownLast() {
		// Runs after every test, so the shutdown flag is checked only once the shared bridge is no
		// longer needed.
		bridge.fmxShutdown(false, 1, 1);
		assertTrue(SamplePlugin.shutDown);
	}

	@Test
	void loadRegisterAndIdle() {
		FileMaker.Function add = FileMaker.function("sampleAdd");
		// The prototype is the method name followed by the annotation text in parentheses. Braces
		// make c optional, which gives 2 to 3 arguments, and the plug-in id comes from getShortId.
		assertEquals("sampleAdd( a ; b { ; c } )", add.prototype);
		assertEquals("SAMP", add.pluginId);
		assertEquals(2, add.minArgs);
		assertEquals(3, add.maxArgs);
		assertNotNull(FileMaker.function("sampleRun"));

		// The idle state given to fmxIdle is expected to reach doIdle unchanged.
		bridge.fmxIdle(PluginBridge.IDLESTATE_IDLE, false, 1, 1);
		assertEquals(PluginBridge.IDLESTATE_IDLE, SamplePlugin.idleState);
	}

	@Test
	void callConvertsParametersAndReportsErrors() {
		// Arguments are converted to the method's parameter types, so 2 and "3" both arrive as
		// ints and give 5.
		assertEquals("5", call("sampleAdd", 2, "3").toString());
		assertEquals("1.2.3", call("sampleVersion").toString());

		// A PluginException leaves the host's error code at 0 and returns Plugin.ERROR_RESULT. Its
		// message is kept for sampleLastError, and the next successful call clears it.
		FileMaker.Result failed = call("sampleFail", "it broke");
		assertEquals(0, failed.errorCode);
		assertEquals(Plugin.ERROR_RESULT, failed.toString());
		assertEquals("it broke", call("sampleLastError").toString());
		assertEquals("", call("sampleLastError").toString(), "a call that succeeds clears the last error");

		assertTrue(bridge.getThePlugin().allowErrorDialogs());
		// 1 converts to true, which turns error capture on and dialogs off. An empty string
		// converts to false and turns them back on.
		call("sampleSetErrorCapture", 1);
		assertFalse(bridge.getThePlugin().allowErrorDialogs());
		call("sampleSetErrorCapture", "");
		assertTrue(bridge.getThePlugin().allowErrorDialogs());

		long[] session = new long[1];
		inCall(context -> session[0] = context.getSessionId());
		assertEquals(1, session[0], "the session id FileMaker passed to the call");
	}

	@Test
	void optionalAndVariableParameters() {
		// The optional third argument is added in when given: 2 + 3 + 5 = 10.
		assertEquals("10", call("sampleAdd", 2, 3, 5).toString());
		FileMaker.Function join = FileMaker.function("sampleJoin");
		// A trailing "values..." makes the function variadic, shown as maxArgs -1, and fills the
		// String[] parameter. With only the separator given, the array is empty and so is the
		// joined text.
		assertEquals(-1, join.maxArgs);
		assertEquals(1, join.minArgs);
		assertEquals("a-b-c", call("sampleJoin", "-", "a", "b", "c").toString());
		assertEquals("", call("sampleJoin", "-").toString());
	}

	@Test
	void registrationRules() {
		// Brackets around the only parameter make it optional, so minArgs is 0 and a missing
		// argument reaches the method as null.
		assertEquals(0, FileMaker.function("sampleEcho").minArgs, "a prototype that starts optional");
		assertEquals("none", call("sampleEcho").toString());
		FileMaker.Function echoTwice = FileMaker.function("sampleEchoTwice");
		// A method without the annotation takes its prototype from a method with the same name
		// plus Prototype.
		assertEquals("sampleEchoTwice( text ; { more } )", echoTwice.prototype, "prototype from the ...Prototype method");
		assertEquals(1, echoTwice.minArgs);
		// A parameter type with no conversion stops the method from being registered, and no
		// function named invokeFunction is registered either.
		assertNull(FileMaker.function("sampleUnsupported"), "no conversion for a parameter type");
		assertNull(FileMaker.function("invokeFunction"));
	}

	/** Runs code inside a function call, with its context, on FileMaker's thread. */
	static void inCall(java.util.function.Consumer<PluginContext> action) {
		// The action sits in a static field that sampleRun reads. If it throws, the result is not
		// "1" and the failure message shows the plug-in's last error.
		SamplePlugin.action = action;
		assertEquals("1", call("sampleRun").toString(), () -> "failed: " + bridge.getThePlugin().getLastError());
	}

	@Test
	void contextEvaluatesAndQueries() throws Exception {
		// Sets up the host's answer to Get ( FileName ), a field value and a table in the host's
		// SQL database, then reads them all back through a call's context.
		FileMaker.define("Get ( FileName )", "Sales");
		FileMaker.defineField("Sales", "Orders::Total", new BigDecimal("12.5"));
		// The table may already exist in the shared host database, so it is created only if
		// missing and then emptied.
		FileMaker.sql().createStatement().execute("create table if not exists orders(id int, item varchar(20)); delete from orders");
		PreparedStatement insert = FileMaker.sql().prepareStatement("insert into orders values (?, ?), (?, ?)");
		insert.setInt(1, 1);
		insert.setString(2, "tea");
		insert.setInt(3, 2);
		insert.setString(4, "milk");
		insert.executeUpdate();
		List<Object> seen = new ArrayList<>();
		// Results are collected in seen and checked after the call. Checked exceptions are
		// rethrown unchecked because a Consumer cannot throw them.
		inCall(context -> {
			try {
				seen.add(context.evaluateExpression("Orders::Total").getDoubleData(context));
				seen.add(context.getFieldValue("Sales", "Orders::Total"));
				seen.add(context.executeSql("select id, item from orders order by id", ',', '|'));
				// A missing field and bad SQL each raise FmCalculationException, carrying
				// FIELD_MISSING and SQL_ERROR as their codes.
				seen.add(assertThrows(FmCalculationException.class, () -> context.evaluateExpression("Orders::Missing")).getErrorCode());
				seen.add(assertThrows(FmCalculationException.class, () -> context.executeSql("select nothing", ',', '|')).getErrorCode());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(Arrays.asList(12.5, new BigDecimal("12.5"), "1,tea|2,milk", FileMaker.FIELD_MISSING, FileMaker.SQL_ERROR), seen);

		// Initialises again as an older host, 52 with "Pro 11.0". The same query is still expected
		// to come back as rows joined with the separators given. The finally block restores the
		// newer host for the other tests.
		bridge.fmxInit((short) 52, "Pro 11.0", 1, false, 1, 1);
		try {
			inCall(context -> {
				try {
					seen.add(context.executeSql("select id, item from orders order by id", ';', '\n'));
				} catch (FmCalculationException e) {
					throw new RuntimeException(e);
				}
			});
		} finally {
			bridge.fmxInit((short) 57, "Pro 19.0", 1, false, 1, 1);
		}
		assertEquals("1;tea\n2;milk", seen.get(5), "FileMaker 11's row vectors joined");
	}

	@Test
	void triggerScriptFromFileMakerThreadAndAnother() throws Exception {
		// Earlier tests may already have queued scripts, so only those added from here on are
		// counted.
		int before = FileMaker.scripts().size();
		inCall(context -> {
			try {
				context.triggerScript(new ScriptCall("Sales", "Greet", PluginBridge.SCRIPT_RESUME, "hello"), bridge.getThePlugin());
			} catch (FmScriptException e) {
				throw new RuntimeException(e);
			}
		});
		Thread[] other = new Thread[1];
		// The inner plain thread triggers a script outside any host call. After 200 ms only the
		// first script is expected to be recorded, so this one is still waiting.
		Thread fileMakerThread = new Thread(() -> inCall(context -> {
			other[0] = new Thread(() -> {
				try {
					context.triggerScript(new ScriptCall("Sales", "Later", PluginBridge.SCRIPT_PAUSE, null), bridge.getThePlugin());
				} catch (FmScriptException e) {
					throw new RuntimeException(e);
				}
			});
			other[0].start();
		}));
		fileMakerThread.start();
		fileMakerThread.join();
		other[0].join(200);
		assertEquals(before + 1, FileMaker.scripts().size(), "another thread's script waits for FileMaker's thread");
		// Each sampleVersion call is a host call during which the waiting script can run. The loop
		// tries up to 100 times, waiting 50 ms each time.
		for (int n = 0; n < 100 && other[0].isAlive(); n++) {
			call("sampleVersion");
			other[0].join(50);
		}
		// Exactly two new scripts means the waiting request ran once, not once per call that
		// followed.
		assertEquals(before + 2, FileMaker.scripts().size(), "run once, with the context of another FileMaker thread's call");
		List<FileMaker.ScriptRequest> scripts = FileMaker.scripts().subList(before, before + 2);
		assertEquals("Greet", scripts.get(0).script);
		assertEquals("hello", scripts.get(0).parameter);
		assertEquals("Later", scripts.get(1).script);
		assertEquals(PluginBridge.SCRIPT_PAUSE, scripts.get(1).control);
		assertNull(scripts.get(1).parameter);
	}

	@Test
	void clipboard() {
		byte[] steps = "<fmxmlsnippet/>".getBytes(StandardCharsets.UTF_8);
		List<Object> seen = new ArrayList<>();
		inCall(context -> {
			// Data set under the format named for script steps is expected to be listed among the
			// formats, reported as the best one, and read back as the same text.
			String format = context.getFileMakerClipboardFormat(ClipboardType.scriptSteps);
			context.setClipboardData(format, steps, true, true);
			seen.add(Arrays.asList(context.getClipboardFormats()).contains(format));
			seen.add(context.getBestFileMakerClipboardFormat());
			seen.add(context.getClipboardDataString(format, true));
		});
		assertEquals(Arrays.asList(true, "Mac-XMSS", "<fmxmlsnippet/>"), seen);

		// Set on the bridge directly, outside any call. The host's copy is 4 bytes longer,
		// starting with the data's length as a little-endian int, and the bridge removes those
		// bytes again when reading.
		bridge.setClipboardData("49633", steps, true);
		assertEquals("49633", bridge.getBestFileMakerClipboardFormat());
		assertArrayEquals(steps, bridge.getClipboardData("49633", true), "FileMaker's 4-byte prefix added and taken off");
		assertEquals(steps.length + 4, FileMaker.clipboardData(49633).length);
		assertEquals(steps.length, ByteBuffer.wrap(FileMaker.clipboardData(49633)).order(ByteOrder.LITTLE_ENDIAN).getInt(), "the prefix is the data's length");
	}

	@Test
	void unknownFunctionIdGivesError() {
		// Counts up from 0 until it finds an id that no registered function uses. Calling
		// doFunction with that id and no parameters must return -3.
		short unused = 0;
		while (unusedIdTaken(unused)) {
			unused++;
		}
		assertEquals(-3, bridge.doFunction(unused, new long[0], FileMaker.store(new FileMaker.Data()), false, 1, 1));
	}

	private static boolean unusedIdTaken(short id) {
		return FileMaker.functions().stream().anyMatch(each -> each.id == id);
	}
}
