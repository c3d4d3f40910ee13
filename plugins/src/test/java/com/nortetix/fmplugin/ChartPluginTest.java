/*
 * Tests ChartPlugin as the host would run it: loaded once from a jar through a shared
 * PluginBridge, then driven with host data through the FileMaker test class.
 * licensingThroughDoFunction goes through the bridge's call path and sees the plug-in refuse
 * unlicensed work. The chart-function tests run behind the licence check on the host's thread via
 * behind, invoke each annotated function reflectively through fm, and check the written result,
 * such as the PNG container and the dataset in plugin.model. errors is ordered first because it
 * needs no chart to exist yet.
 */
package com.nortetix.fmplugin;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.fmkit.MethodScanner;
import com.nortetix.fmkit.Plugin;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import host.FileMaker;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chart plug-in's jobs: licensing through doFunction as FileMaker calls it; the licensed chart functions
 * behind the check, their parameters converted from FileMaker data by the kit, their results written back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChartPluginTest {
	/**
	 * Set once in the BeforeAll method and shared by every test.
	 */
	static PluginBridge bridge;
	static ChartPlugin plugin;
	/**
	 * Given to the Tea and Milk series through colours, then looked for in the rendered image.
	 */
	static final Color TEA = new Color(200, 30, 150), MILK = new Color(20, 160, 40);

	/** Loads a plug-in as FileMaker does: a jar whose manifest names it, then fmxInit. */
	static PluginBridge loadPlugin(Class<?> pluginClass, File dir) throws Exception {
		// The jar holds nothing but a manifest whose pluginClassName attribute names the class to
		// load.
		File jar = new File(dir, "plugin.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("pluginClassName", pluginClass.getName());
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		// The bridge's path lists the host library from the fmhost.library property and the jar,
		// separated by a semicolon; the log goes into the same directory.
		PluginBridge loaded = PluginBridge.sharedInstance(System.getProperty("fmhost.library") + ";" + jar, "1.0", PluginBridge.FM_PRO, new File(dir, "plugin.log").getPath());
		assertEquals(PluginBridge.VERSION_CURRENT, loaded.fmxInit((short) 57, "Pro 19.0", 1, false, 1, 1));
		return loaded;
	}

	@BeforeAll
	static void load(@TempDir File dir) throws Exception {
		bridge = loadPlugin(ChartPlugin.class, dir);
		plugin = (ChartPlugin) bridge.getThePlugin();
	}

	interface Body {
		void run(PluginContext context) throws Throwable;
	}

	/** Runs plug-in code behind the licence check, with a context, on FileMaker's thread. */
	static void behind(Body body) throws Throwable {
		// The body runs on another thread, so its failure is kept here and rethrown on the test
		// thread at the end.
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread t = new Thread(() -> {
			try {
				bridge.queueFileMakerOperation(context -> {
					try {
						body.run(context);
					} catch (Throwable e) {
						failure.set(e);
					}
				});
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		// Makes a host call every 20 ms while the queuing thread is alive, for up to 200 rounds or
		// about 4 seconds in all; the queued body gets its turn on this thread during these calls.
		for (int n = 0; n < 200 && t.isAlive(); n++) {
			FileMaker.call(bridge, "chartVersion");
			t.join(20);
		}
		// A thread that is still alive here means the operation did not finish in time.
		assertFalse(t.isAlive());
		if (failure.get() != null) {
			throw failure.get();
		}
	}

	/** Calls a function's method directly, its parameters FileMaker data converted by the kit; returns the result as FileMaker holds it. */
	static FileMaker.Data fm(PluginContext context, String name, Object... parameters) throws Throwable {
		// The method is found by name among those MethodScanner reports as functions; get fails if
		// none matches.
		Method method = MethodScanner.findFMFunctions(ChartPlugin.class).stream().filter(m -> m.getName().equals(name)).findFirst().get();
		FMData[] data = new FMData[parameters.length];
		for (int n = 0; n < data.length; n++) {
			// Each argument is stored as host data and handed over by its token, as the host would
			// pass it.
			data[n] = new FMData(FileMaker.store(FileMaker.dataFor(parameters[n])));
		}
		try {
			// StaticFunction converts the host data to the method's parameter types, using the
			// context.
			FMType result = (FMType) method.invoke(plugin, new StaticFunction(method).convertParameters(data, context));
			// The result is written into a fresh, empty data item and read back, so the test sees
			// what the host would hold.
			long token = FileMaker.store(new FileMaker.Data());
			result.writeToData(context, new FMData(token));
			return FileMaker.get(token);
		} catch (InvocationTargetException e) {
			// Unwrapped so that tests can assert on the function's own exception type and message.
			throw e.getCause();
		}
	}

	/** The chart of a ...ShowGraphic result: container streams PNGf, SIZE and FNAM, the PNG of the size asked for. */
	static BufferedImage png(FileMaker.Data result, int width, int height) throws Exception {
		assertEquals(FileMaker.Data.BINARY, result.type);
		assertEquals(Arrays.asList("FNAM", "SIZE", "PNGf"), List.copyOf(result.streams.keySet()));
		assertEquals("chart.png", result.toString());
		// SIZE holds the height and then the width as two shorts, read big-endian, which is the
		// ByteBuffer default.
		ByteBuffer size = ByteBuffer.wrap(result.streams.get("SIZE"));
		assertEquals(height, size.getShort());
		assertEquals(width, size.getShort());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(result.streams.get("PNGf")));
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		return image;
	}

	/** Pixels near a colour (none of the chart's own colours comes near the ones set). */
	static int pixels(BufferedImage image, Color colour) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				Color c = new Color(image.getRGB(x, y));
				// Sums the red, green and blue differences; for example (210, 40, 160) is 10 + 10
				// + 10 = 30 from TEA and counts. Alpha plays no part, because Color(int) ignores
				// it.
				if (Math.abs(c.getRed() - colour.getRed()) + Math.abs(c.getGreen() - colour.getGreen()) + Math.abs(c.getBlue() - colour.getBlue()) < 60) {
					count++;
				}
			}
		}
		return count;
	}

	/** The series colours set show in the chart, and its background is the colour asked for. */
	static void assertColours(BufferedImage image, Color background) {
		assertTrue(pixels(image, TEA) > 5, "tea");
		assertTrue(pixels(image, MILK) > 5, "milk");
		// The pixel at (0, 0) must match the background exactly.
		assertEquals(background.getRGB(), image.getRGB(0, 0));
	}

	/** chartParam results joined, as a calculation joins them. */
	static String params(PluginContext context, String... keyValues) throws Throwable {
		StringBuilder joined = new StringBuilder();
		// Arguments come in key and value pairs; each chartParam result is a key=value line ending
		// in a newline, as the chartParam test shows.
		for (int n = 0; n < keyValues.length; n += 2) {
			joined.append(fm(context, "chartParam", keyValues[n], keyValues[n + 1]).text);
		}
		return joined.toString();
	}

	static void colours(PluginContext context, String function) throws Throwable {
		// Alpha 255 makes both colours opaque; the names match the series the tests add.
		fm(context, function, "Tea", TEA.getRed(), TEA.getGreen(), TEA.getBlue(), 255);
		fm(context, function, "Milk", MILK.getRed(), MILK.getGreen(), MILK.getBlue(), 255);
	}

	@Test
	void licensingThroughDoFunction() {
		assertEquals("barChartSetDataPoint( group ; category ; value )", FileMaker.function("barChartSetDataPoint").prototype);
		// Registering with an unknown key format returns the error result, and chartLastError then
		// gives the reason.
		assertEquals(Plugin.ERROR_RESULT, FileMaker.call(bridge, "chartRegister", "ABCD-1234", "Nortetix").toString());
		assertEquals("This license key cannot be accepted: no license key format is known to this build.", FileMaker.call(bridge, "chartLastError").toString());
		assertEquals(plugin.getName() + " v1.0\r*UNLICENSED*", FileMaker.call(bridge, "chartLicenseInfo").toString());
		assertEquals("1.0", FileMaker.call(bridge, "chartVersion").toString());
		// a GUI function: with a display it runs inside the host's event loop
		FileMaker.Result refused = FileMaker.call(bridge, "pieChartCreate", "Sales");
		assertEquals(0, refused.errorCode);
		assertEquals(Plugin.ERROR_RESULT, refused.toString());
		assertEquals("The network license service is not available, so this license cannot be confirmed.", FileMaker.call(bridge, "chartLastError").toString());
	}

	@Test
	@Order(1)
	void errors() throws Throwable {
		// Order(1) runs this before the tests that carry no order, so no chart exists yet and the
		// first data point fails.
		behind(context -> {
			assertEquals("You must call one of the chartCreate functions first.",
					assertThrows(NullPointerException.class, () -> fm(context, "pieChartSetDataPoint", "Tea", 3)).getMessage());
			fm(context, "pieChartCreate", "Sales");
			assertEquals("the value must be numeric, or if passing in a list, list must be \u00b6 (return) separated.",
					assertThrows(NumberFormatException.class, () -> fm(context, "pieChartSetDataPoint", "Tea", "3\rmany")).getMessage());
			fm(context, "barChartCreate", "Sales", "Month", "Cups");
			fm(context, "barChartSetDataPoint", "Tea", "Jan", 3);
			// Milk has no value in this chart yet, so it has no series index to colour.
			assertTrue(assertThrows(IllegalArgumentException.class, () -> fm(context, "barChartSetSeriesColor", "Milk", 0, 0, 0, 255))
					.getMessage().startsWith("Unknown category 'Milk'."));
			fm(context, "timeSeriesChartCreate", "Sales", "Day", "Cups");
			// Two dates are given against a single value, and the call is rejected.
			assertThrows(IllegalArgumentException.class, () -> fm(context, "timeSeriesChartSetDataPoint", "Tea", "01/02/2024\r01/03/2024", "10"));
		});
	}

	@Test
	void pie() throws Throwable {
		behind(context -> {
			assertEquals("1", fm(context, "pieChartCreate", "Sales", 1).toString());
			fm(context, "pieChartSetDataPoint", "Tea", 3);
			fm(context, "pieChartSetDataPoint", "Milk", "4\r5");
			fm(context, "pieChartSetDataPoint", "Cocoa", 2);
			assertEquals(5.0, ((PiePlot) plugin.model.getChart().getPlot()).getDataset().getValue("Milk"), "the list's last value");
			colours(context, "pieChartSetSeriesColor");
			// The background is given as #rrggbb here, while the bar test gives it as r,g,b.
			FileMaker.Data chart = fm(context, "pieChartShowGraphic", 400, 300, params(context, "backgroundColor", "#ffff00", "hideLabels", "1"));
			assertColours(png(chart, 400, 300), Color.YELLOW);
			assertThrows(NullPointerException.class, () -> fm(context, "pieChartSetDataPoint", "Tea", 3), "the chart is dropped once shown");
		});
	}

	@Test
	void bar() throws Throwable {
		behind(context -> {
			fm(context, "barChartCreate", "Sales", "Month", "Cups", 1, 0);
			fm(context, "barChartSetDataPoint", "Tea", "Jan", 3);
			fm(context, "barChartSetDataPoint", "Tea", "Feb", 5);
			fm(context, "barChartSetDataPoint", "Milk", "Jan", 4);
			colours(context, "barChartSetSeriesColor");
			FileMaker.Data chart = fm(context, "barChartShowGraphic", 500, 300, params(context, "backgroundColor", "230,230,250", "valueaxis.max", "10", "legend", "0"));
			assertColours(png(chart, 500, 300), new Color(230, 230, 250));
		});
	}

	@Test
	void line() throws Throwable {
		behind(context -> {
			fm(context, "lineChartCreate", "Sales", "Month", "Cups", 1, 0);
			fm(context, "lineChartSetDataPoint", "Tea", "Jan", "3");
			// A return-separated list of values for one category.
			fm(context, "lineChartSetDataPoint", "Tea", "Feb", "1\r5");
			fm(context, "lineChartSetDataPoint", "Milk", "Jan", 4);
			fm(context, "lineChartSetDataPoint", "Milk", "Feb", 2);
			colours(context, "lineChartSetSeriesColor");
			FileMaker.Data chart = fm(context, "lineChartShowGraphic", 500, 300, params(context, "plotBackgroundColor", "255,255,255", "subtitle", "cups"));
			assertColours(png(chart, 500, 300), Color.WHITE);
		});
	}

	@Test
	void timeSeriesWithRegression() throws Throwable {
		Color trend = new Color(50, 50, 200);
		behind(context -> {
			fm(context, "timeSeriesChartCreate", "Sales", "Day", "Cups");
			// Dates and values are paired by position, one list each.
			fm(context, "timeSeriesChartSetDataPoint", "Tea", "01/02/2024\r01/03/2024", "10\r20");
			fm(context, "timeSeriesChartSetDataPoint", "Tea", "01/04/2024", 60);
			fm(context, "timeSeriesChartSetDataPoint", "Milk", "01/02/2024\r01/04/2024", "30\r35");
			colours(context, "timeSeriesChartSetSeriesColor");
			// Regression options come as key=value lines separated by returns; the colour matches
			// trend.
			fm(context, "timeSeriesChartAddRegression", "Tea", "name=Trend\rcolor=50,50,200");
			XYDataset dataset = plugin.model.getChart().getXYPlot().getDataset();
			// Index 2, because Tea and Milk were added first.
			assertEquals("Trend", dataset.getSeriesKey(2));
			// least squares over 10, 20, 60 on three days: 5 on the first day, 55 on the last
			assertEquals(5, dataset.getYValue(2, 0), 1e-4);
			assertEquals(55, dataset.getYValue(2, 1), 1e-4);
			// The regression's second point sits on Tea's third and last day.
			assertEquals(dataset.getXValue(0, 2), dataset.getXValue(2, 1));
			FileMaker.Data chart = fm(context, "timeSeriesChartShowGraphic", 500, 300, params(context, "backgroundColor", "#e0e0e0"));
			BufferedImage image = png(chart, 500, 300);
			assertColours(image, new Color(0xe0e0e0));
			assertTrue(pixels(image, trend) > 5, "the regression line");
		});
	}

	@Test
	void chartParam() throws Throwable {
		behind(context -> {
			assertEquals("legend=0\n", fm(context, "chartParam", "legend", 0).text);
			// An empty key or value yields an empty string, which adds nothing when joined.
			assertEquals("", fm(context, "chartParam", "legend", "").text);
			assertEquals("", fm(context, "chartParam", "", "0").text);
			fm(context, "pieChartCreate", "Sales");
			JFreeChart chart = plugin.model.getChart();
			// The subtitle's backslashes must come through the parameter text unchanged.
			fm(context, "pieChartShowGraphic", 100, 100, params(context, "subtitle", "Files in C:\\new folder"));
			assertEquals("Files in C:\\new folder", ((TextTitle) chart.getSubtitle(1)).getText());
		});
	}

	/** The radar model has no create function; it is used as the plug-in uses its models. */
	@Test
	void radarRenders() throws Throwable {
		RadarChartModel model = new RadarChartModel("Taste");
		// Each entry holds the category, Tea's value and Milk's value, separated by colons.
		for (String each : new String[] {"Sweet:3:1", "Bitter:5:2", "Hot:4:4"}) {
			String[] parts = each.split(":");
			model.setValue(Double.parseDouble(parts[1]), "Tea", parts[0]);
			model.setValue(Double.parseDouble(parts[2]), "Milk", parts[0]);
		}
		model.setSeriesColor("Tea", TEA.getRed(), TEA.getGreen(), TEA.getBlue(), 255);
		model.setSeriesColor("Milk", MILK.getRed(), MILK.getGreen(), MILK.getBlue(), 255);
		Properties params = new Properties();
		params.setProperty("backgroundColor", "#ffff00");
		params.setProperty("legend", "true");
		BufferedImage image = model.getFinishedChart(400, 300, params);
		assertEquals(400, image.getWidth());
		assertEquals(300, image.getHeight());
		assertColours(image, Color.YELLOW);
		assertEquals(1, model.getChart().getSubtitleCount(), "the legend asked for");
	}

	@Test
	void additionalParamsKeepAccents() throws Exception {
		// propertiesForAdditionalParams must keep non-ASCII characters in values.
		assertEquals("Caf\u00e9", ChartModelUtils.propertiesForAdditionalParams("subtitle=Caf\u00e9").getProperty("subtitle"));
	}
}
