/*
 * Exercises the JDBC plug-in's functions against in-memory H2 databases through the bridge and the
 * test host. Plug-in calls go through behind, which queues the body as a host operation from a
 * helper thread while the test thread keeps calling a plug-in function, giving the queued work a
 * host call to run in. An FMType result is written into host data and read back. The tests share
 * the static bridge, plugin, receiver, temp directory and importUrl, and most tests open a
 * database under their own name. The shutdown check after all tests uses the import URL and the
 * database left by the XML test.
 */
package com.nortetix.fmplugin;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginException;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.fmplugin.jdbc.InputStreamBlob;

import host.FileMaker;
import host.SupportReceiver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** The JDBC plug-in's jobs through PluginBridge and the stand-in host, against H2 databases. */
class JDBCPluginTest {
	static PluginBridge bridge;
	static JDBCPlugin plugin;
	static SupportReceiver receiver;
	static File dir;
	/**
	 * The URL stays null unless the XML import test ran; the shutdown check then skips the server
	 * probe.
	 */
	static String importUrl;

	@BeforeAll
	static void load(@TempDir File tmp) throws Exception {
		dir = tmp;
		receiver = new SupportReceiver(0);
		System.setProperty("fmkit.reportProblemUrl", receiver.getUrl());
		bridge = ChartPluginTest.loadPlugin(JDBCPlugin.class, dir);
		plugin = (JDBCPlugin) bridge.getThePlugin();
	}

	@AfterAll
	static void shutdownClosesConnectionsAndImportServer() throws Exception {
		try {
			// After shutdown, an H2 in-memory database with no open connections is dropped, so
			// reconnecting by the same name gives an empty database without the SALES table.
			bridge.fmxShutdown(false, 1, 1);
			try (java.sql.Connection xml = java.sql.DriverManager.getConnection("jdbc:h2:mem:xml")) {
				assertFalse(xml.getMetaData().getTables(null, null, "SALES", null).next(), "connection closed, in-memory database gone");
			}
			if (importUrl != null) {
				URL url = new URL(importUrl);
				// Once the server is stopped, a new socket to its port is refused.
				assertThrows(ConnectException.class, () -> new Socket(url.getHost(), url.getPort()).close(), "import server closed");
			}
		} finally {
			receiver.stop();
		}
	}

	/**
	 * This interface lets test lambdas throw checked exceptions from plug-in calls.
	 */
	interface Body {
		Object run(PluginContext context) throws Exception;
	}

	/** Runs plug-in code behind the licence check, with a context on FileMaker's thread; an FMType result comes back as FileMaker data. */
	static Object behind(Body body) throws Exception {
		// Slot 0 holds the result and slot 1 holds any throwable; the join below makes the values
		// written on the other thread visible here.
		Object[] result = new Object[2];
		Thread t = new Thread(() -> {
			try {
				// The helper thread stays alive until queueFileMakerOperation returns; an
				// interrupt is rethrown unchecked because the Runnable cannot throw.
				bridge.queueFileMakerOperation(context -> {
					try {
						Object value = body.run(context);
						if (value instanceof FMType) {
							// An empty host value is stored to obtain a token, the FMType writes
							// itself into that token, and the filled value is read back as the
							// result.
							long token = FileMaker.store(new FileMaker.Data());
							((FMType) value).writeToData(context, new FMData(token));
							value = FileMaker.get(token);
						}
						result[0] = value;
					} catch (Throwable e) {
						result[1] = e;
					}
				});
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		// This allows up to 500 rounds of a host call plus a 20 ms join, about 10 seconds, and
		// each jdbcVersion call gives the bridge a chance to run the queued operation.
		for (int n = 0; n < 500 && t.isAlive(); n++) {
			FileMaker.call(bridge, "jdbcVersion");
			t.join(20);
		}
		assertFalse(t.isAlive(), "the queued operation ran");
		// Exceptions are rethrown as they are so that assertThrows sees the plug-in's own type;
		// other throwables, such as errors, are wrapped in an AssertionError.
		if (result[1] instanceof Exception) throw (Exception) result[1];
		if (result[1] != null) throw new AssertionError(result[1]);
		return result[0];
	}

	static String text(Body body) throws Exception {
		// String.valueOf turns a null result into the text "null".
		return String.valueOf(behind(body));
	}

	static FMData data(Object value) {
		// The Java value is converted into host data and stored, and the plug-in receives the
		// token for it.
		return new FMData(FileMaker.store(FileMaker.dataFor(value)));
	}

	/** Loads H2's driver from its jar and opens a database without auto-commit. */
	static void open(String url) throws Exception {
		// The location of the jar that holds H2's driver class, as a URL string, is passed as if
		// it were a driver location.
		String h2 = org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toString();
		behind(c -> {
			plugin.jdbcLoadDriver("org.h2.Driver", data(h2));
			return plugin.jdbcOpenDatabase(url, "", "", false);
		});
	}

	static String query(String sql, String... flags) throws Exception {
		// Flags are "name=value" strings such as TIMEOUT=5000.
		return text(c -> plugin.jdbcPerformQuery(sql, flags));
	}

	/** A jar of the given classes, compiled from "name=source" pairs. */
	static File jar(String name, String[] classes, String... sources) throws Exception {
		File src = new File(dir, "src"), out = new File(dir, "classes");
		src.mkdirs();
		out.mkdirs();
		// The first four arguments are the output directory and the class path with the H2 jar;
		// the source file paths follow them.
		String[] args = new String[sources.length + 4];
		args[0] = "-d";
		args[1] = out.getPath();
		args[2] = "-cp";
		args[3] = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		for (int n = 0; n < sources.length; n++) {
			// A limit of 2 splits only at the first "=", so the source text may contain more of
			// them.
			String[] pair = sources[n].split("=", 2);
			File file = new File(src, pair[0] + ".java");
			Files.writeString(file.toPath(), pair[1]);
			args[n + 4] = file.getPath();
		}
		// The compiler returns 0 on success; any compile error fails the test here.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
		File jar = new File(dir, name);
		try (JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(jar))) {
			for (String each : classes) {
				// Only the named classes go into the jar, so one jar can hold Base while another
				// holds Wrap, and the driver then needs both.
				jarOut.putNextEntry(new JarEntry("wrap/" + each + ".class"));
				jarOut.write(Files.readAllBytes(new File(out, "wrap/" + each + ".class").toPath()));
			}
		}
		return jar;
	}

	@Test
	void loadDriverFromUrlContainerAndTwoJars() throws Exception {
		String base = "Base=package wrap; public class Base extends org.h2.Driver {}";
		String wrap = "Wrap=package wrap; public class Wrap extends Base {}";
		File both = jar("both.jar", new String[] {"Base", "Wrap"}, base, wrap);
		File helper = jar("helper.jar", new String[] {"Base"}, base, wrap);
		File driver = jar("driver.jar", new String[] {"Wrap"}, base, wrap);
		Map<String, byte[]> container = new LinkedHashMap<>();
		container.put("FILE", Files.readAllBytes(both.toPath()));
		container.put("FNAM", "both.jar".getBytes(StandardCharsets.UTF_8));

		assertEquals("1", text(c -> plugin.jdbcLoadDriver("wrap.Wrap", data(both.toURI().toString()))));
		// A container value is a map of streams: FILE holds the jar bytes and FNAM holds its file
		// name.
		assertEquals("1", text(c -> plugin.jdbcLoadDriver("wrap.Wrap", data(container))));
		assertEquals("1", text(c -> {
			// An empty class name loads the helper jar only, so that Base can be found when Wrap
			// is loaded from the second jar.
			plugin.jdbcLoadDriver("", data(helper.toURI().toString()));
			return plugin.jdbcLoadDriver("wrap.Wrap", data(driver.toURI().toString()));
		}));
		assertEquals("1", text(c -> plugin.jdbcOpenDatabase("jdbc:h2:mem:byTwoJars", null, null, null)));
		assertEquals("1", text(c -> {
			// With no location, the driver class comes from the test's own class path.
			plugin.jdbcLoadDriver("org.h2.Driver", null);
			return plugin.jdbcOpenDatabase("jdbc:h2:mem:fromClassPath", null, null, null);
		}), "a driver on the class path, no location");
		// Plain text that is neither a URL nor container data is refused with a FeedbackException.
		FeedbackException bad = assertThrows(FeedbackException.class, () -> behind(c -> plugin.jdbcLoadDriver("wrap.Wrap", data("no url"))));
		assertEquals("jdbcDriverJar must be a URL or container data.", bad.getMessage());
	}

	@Test
	void openAndCloseDatabase() throws Exception {
		open("jdbc:h2:mem:openClose");
		query("create table kept(id int)");
		assertTrue(text(c -> plugin.jdbcTableNames()).contains("KEPT"));
		behind(c -> {
			// Closing the only connection drops the in-memory database, so reopening it by the
			// same URL finds no tables.
			plugin.jdbcCloseDatabase("jdbc:h2:mem:openClose");
			return null;
		});
		open("jdbc:h2:mem:openClose");
		assertFalse(text(c -> plugin.jdbcTableNames()).contains("KEPT"), "the closed in-memory database is gone");
	}

	@Test
	void performQueries() throws Exception {
		open("jdbc:h2:mem:queries");
		query("create table items(name varchar(20), amount decimal(10,2))");
		// An insert or update returns the number of rows it changed, two here.
		assertEquals("2", query("insert into items values ('tea', 2.5), ('milk', 1)"));
		assertEquals("2", query("update items set amount = amount + 1"));
		query("commit");
		assertEquals("1", query("begin"));
		query("update items set amount = 0");
		// The rollback undoes the update to 0, leaving tea at its committed value: 2.5 plus 1
		// gives 3.5.
		assertEquals("1", query("rollback"));
		assertEquals("1", query("select amount from items where name = 'tea'"));
		assertEquals("3.5", text(c -> plugin.jdbcGetValue("1")));
		query("begin");
		query("delete from items where name = 'milk'");
		query("commit");
		// This rollback comes after the commit and cannot restore milk, so one row is counted.
		query("rollback");
		assertEquals("1", query("select count(*) from items", "TIMEOUT=5000"));
		assertEquals("1", text(c -> plugin.jdbcGetValue("1")));

		// Host fields are referred to in SQL as <<Table::Field>>; the apostrophe in the name
		// checks that the value gets into the statement intact.
		FileMaker.defineField("Shop", "Items::Name", "Joe's");
		FileMaker.defineField("Shop", "Items::Amount", new BigDecimal("4.25"));
		assertEquals("1", query("insert into items values (<<Items::Name>>, <<Items::Amount>>)"));
		query("select amount from items where name = <<Items::Name>>");
		assertEquals("4.25", text(c -> plugin.jdbcGetValue("AMOUNT")));

		// H2's CREATE ALIAS makes Thread.sleep callable as an SQL function, which gives a
		// statement a known running time.
		query("create alias sleep for 'java.lang.Thread.sleep'");
		long start = System.currentTimeMillis();
		// With a 200 ms timeout, a 5000 ms sleep throws TimeoutException, and an elapsed time
		// under 4000 ms shows the statement was not left to finish.
		assertThrows(TimeoutException.class, () -> query("select sleep(5000)", "timeout=200"));
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertThrows(IllegalArgumentException.class, () -> query("select 1", "timeout=-1"));
		// A syntax error still surfaces as an SQLException when no timeout flag is given.
		assertThrows(SQLException.class, () -> query("selec 1"), "without a timeout too");
	}

	@Test
	void readValuesAndStepRows() throws Exception {
		open("jdbc:h2:mem:values");
		query("create table vals(name varchar(20), amount int, price varchar(10), made timestamp, pic blob)");
		// A container field with FILE bytes is inserted into the BLOB column through the <<...>>
		// reference.
		FileMaker.defineField("Shop", "Items::Picture", Map.of("FILE", new byte[] {1, 2, 3}));
		query("insert into vals values ('tea', 2, '12.5', timestamp '2024-05-06 07:08:09', <<Items::Picture>>), ('milk', 3, '1', null, null)");
		// Descending order by name puts tea first and milk second.
		query("select * from vals order by name desc");
		assertEquals("tea", text(c -> plugin.jdbcGetValue("NAME")));
		FileMaker.Data amount = (FileMaker.Data) behind(c -> plugin.jdbcGetNumberValue("amount"));
		assertEquals(FileMaker.Data.NUMBER, amount.type);
		assertEquals("2", amount.text);
		assertEquals("12.5", ((FileMaker.Data) behind(c -> plugin.jdbcGetNumberValue("PRICE"))).text, "a number from a text column");
		FileMaker.Data made = (FileMaker.Data) behind(c -> plugin.jdbcGetTimestampValue("MADE"));
		assertEquals(FileMaker.Data.TIMESTAMP, made.type);
		// The host timestamp is compared in epoch milliseconds against the same local time parsed
		// by Timestamp.
		assertEquals(Timestamp.valueOf("2024-05-06 07:08:09").getTime(), made.millis);
		FileMaker.Data pic = (FileMaker.Data) behind(c -> plugin.jdbcGetContainerValue("PIC", "pic.bin"));
		assertEquals(FileMaker.Data.BINARY, pic.type);
		assertArrayEquals(new byte[] {1, 2, 3}, pic.streams.get("FILE"));

		// "1" means the cursor moved to the next row; past the last row the call returns null.
		assertEquals("1", text(c -> plugin.jdbcNextRow()));
		assertEquals("milk", text(c -> plugin.jdbcGetValue("1")));
		assertNull(behind(c -> plugin.jdbcGetValue("MADE")), "SQL NULL");
		assertNull(behind(c -> plugin.jdbcNextRow()), "the end of the rows");
	}

	@Test
	void containerBlobReadPastItsEnd() throws Exception {
		// The blob declares a length of 3, and reading 4096 bytes from position 1 (JDBC positions
		// start at 1) returns only the 3 bytes there are.
		InputStreamBlob blob = new InputStreamBlob(new ByteArrayInputStream(new byte[] {1, 2, 3}), 3);
		assertArrayEquals(new byte[] {1, 2, 3}, blob.getBytes(1, 4096), "up to the end of the stream");
	}

	@Test
	void tableAndFieldNames() throws Exception {
		open("jdbc:h2:mem:names");
		query("create table people(id int, name varchar(20))");
		assertTrue(Arrays.asList(text(c -> plugin.jdbcTableNames()).split("\n")).contains("PEOPLE"));
		// Names come back joined by newlines, in column order.
		assertEquals("ID\nNAME", text(c -> plugin.jdbcFieldNames("PEOPLE")));
		query("create table order_item(id int)");
		query("create table orderxitem(sku int)");
		// If '_' were treated as a LIKE wildcard, ORDER_ITEM would also match ORDERXITEM and add
		// its SKU column.
		assertEquals("ID", text(c -> plugin.jdbcFieldNames("ORDER_ITEM")), "'_' is no wildcard");
	}

	@Test
	void generatedKey() throws Exception {
		open("jdbc:h2:mem:keys");
		query("create table orders(id int generated by default as identity primary key, item varchar(20))");
		query("insert into orders(item) values ('tea')");
		query("insert into orders(item) values ('milk')");
		// After two inserts, the generated ID of the last one is 2.
		assertEquals("2", text(c -> plugin.jdbcGeneratedKey("ID")));
		query("insert into orders(item) values ('cake')", "disableGeneratedKeys=true");
		// With generated keys disabled on the statement, no key is available afterwards.
		assertNull(behind(c -> plugin.jdbcGeneratedKey("ID")), "no keys asked for");
	}

	@Test
	void xmlImportUrlServesLastSelect() throws Exception {
		open("jdbc:h2:mem:xml");
		query("create table sales(item varchar(20), qty int, sold timestamp, price decimal(5,2), pic blob)");
		FileMaker.defineField("Shop", "Sales::Pic", Map.of("FILE", new byte[] {1}));
		// The '&' in the item must be escaped in the XML for the parse below to succeed and return
		// the text unchanged.
		query("insert into sales values ('tea & milk', 3, timestamp '2024-05-06 07:08:09', null, <<Sales::Pic>>), ('cake', 1, null, null, null)");
		query("select * from sales order by qty desc");
		importUrl = text(c -> plugin.jdbcXmlImportUrl());
		assertTrue(importUrl.startsWith("http://localhost:"), importUrl);

		// Only the last path segment of the URL is replaced, which gives an error document instead
		// of rows.
		String wrongPassword = importUrl.substring(0, importUrl.lastIndexOf('/') + 1) + "wrong";
		assertEquals("802", read(wrongPassword).getElementsByTagName("ERRORCODE").item(0).getTextContent());
		Document xml = read(importUrl);
		assertEquals("0", xml.getElementsByTagName("ERRORCODE").item(0).getTextContent());
		// FIELD elements follow the column order, so item 1 is QTY and item 3 is the DECIMAL
		// price.
		assertEquals("NUMBER", ((org.w3c.dom.Element) xml.getElementsByTagName("FIELD").item(1)).getAttribute("TYPE"));
		assertEquals("QTY", ((org.w3c.dom.Element) xml.getElementsByTagName("FIELD").item(1)).getAttribute("NAME"));
		assertEquals("NUMBER", ((org.w3c.dom.Element) xml.getElementsByTagName("FIELD").item(3)).getAttribute("TYPE"), "DECIMAL");
		assertEquals(2, xml.getElementsByTagName("ROW").getLength());
		// DATA elements run row by row with five per row: item 4 is the first row's BLOB, and item
		// 7 is the second row's null timestamp.
		org.w3c.dom.NodeList data = xml.getElementsByTagName("DATA");
		assertEquals("tea & milk", data.item(0).getTextContent());
		assertEquals("3", data.item(1).getTextContent());
		// Timestamps are written as month/day/year followed by a 24-hour time.
		assertEquals("5/6/2024 07:08:09", data.item(2).getTextContent());
		assertEquals("", data.item(4).getTextContent(), "a BLOB");
		assertEquals("", data.item(7).getTextContent());
	}

	static Document read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// The whole response is read into memory before parsing, and the stream is closed by
			// try-with-resources.
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
		}
	}

	@Test
	void errorPaths() throws Exception {
		// A bare model with no plug-in around it has no open database, no query and no loaded
		// driver.
		JdbcPluginModel model = new JdbcPluginModel();
		assertThrows(FeedbackException.class, () -> model.performQuery("select 1", null, 0, null), "no open database");
		assertThrows(FeedbackException.class, model::getTableNames);
		assertThrows(FeedbackException.class, () -> model.getValue("1", 0), "no query");
		assertThrows(FeedbackException.class, model::nextRow);
		// Opening a database fails with an SQLException until a driver has been loaded into this
		// model.
		SQLException noDriver = assertThrows(SQLException.class, () -> model.openDatabase("jdbc:h2:mem:none", null, null, true));
		assertTrue(noDriver.getMessage().startsWith("No JDBC driver is loaded"));
		PluginException emptyKey = assertThrows(PluginException.class, () -> behind(c -> plugin.jdbcGetValue("")));
		assertEquals(1554, emptyKey.getErrorCode());
	}

	static FileMaker.Result call(String name, Object... parameters) {
		// The call goes through the host's function dispatch, as a script step would, rather than
		// through behind.
		return FileMaker.call(bridge, name, parameters);
	}

	@Test
	void reportProblemReachesSupport() {
		int before = receiver.getReports().size();
		// If the report fails, the supplier shows the plug-in's last error as the failure message.
		assertEquals("1", call("jdbcReportProblem", "me@example.com", "The import stalls").toString(), () -> call("jdbcLastError").toString());
		Map<String, String> report = receiver.getReports().get(before);
		assertEquals("me@example.com", report.get("emailAddress"));
		assertEquals("The import stalls", report.get("description"));
		assertEquals("Acme JDBC Plugin", report.get("plugin"));
		// The report includes the plug-in's log, which already records this function call.
		assertTrue(report.get("logFile").contains("jdbcReportProblem"), "the plug-in's log goes along");
		// An empty address is refused before anything is sent, so the report count grows by only
		// one in this test.
		assertEquals("ERROR", call("jdbcReportProblem", "", "no address").toString());
		assertEquals("You must enter an email address", call("jdbcLastError").toString());
		assertEquals(before + 1, receiver.getReports().size());
	}
}
