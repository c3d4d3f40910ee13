package com.nortetix.fmplugin;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.jfree.chart.encoders.EncoderUtil;

/**
 * Holds one chart at a time: a create call replaces the current model, data and color calls change
 * it, and a show call renders it and then drops it.
 */
public class ChartPlugin extends RegisterablePlugin
{
	ChartModelInterface model;
	
	@Override
	public QuadChar getShortId()
	{
		return new QuadChar("3CHR");
	}

	@Override
	public String getName()
	{
		return "360Works Charts";
	}

	@Override
	public String getHelpText()
	{
		return "Charting support for Filemaker";
	}

	@Override
	public boolean customizeFunction(StaticFunction eachFunction)
	{
		// Only the functions whose names end in "ChartCreate" are marked as GUI functions; every
		// function is still registered.
		boolean guiFunction = eachFunction.getName().endsWith("ChartCreate");
		eachFunction.setGuiFunction(guiFunction);
		return true;
	}

	public String chartRegisterPrototype()
	{
		return "key ; registeredTo";
	}

	public String chartLastErrorPrototype()
	{
		return "";
	}

	public FMType chartLastError()
	{
		return defaultLastError();
	}

	/** Sets the plugin's error capture mode.
	 * @category Licensing and Messages
	 */
	@FMFunction(prototype = "errorCapture")
	public FMType chartSetErrorCapture(boolean errorCapture)
	{
		return super.defaultSetErrorCapture(errorCapture);
	}

	/** Registers the plugin with a license key.
	 * @category Licensing and Messages
	 */
	@FMFunction(prototype = "key ; registeredTo")
	public FMType chartRegister(String licenseKey, String registeredTo) throws InvalidLicenseException
	{
		return defaultRegister(licenseKey, registeredTo);
	}

	/** Returns the plugin version.
	 * @category Licensing and Messages
	 */
	public FMType chartVersion()
	{
		return defaultVersion();
	}

	/** Returns license information.
	 * @category Licensing and Messages
	 */
	public FMType chartLicenseInfo()
	{
		return defaultLicenseInfo();
	}

	public String pieChartCreatePrototype()
	{
		return "name { ; 3d }";
	}

	/**
	 * Sets up a new pie chart with the given name and three-dimensional flag.
	 * @param name Name of the chart. Passing an empty string makes a chart that has no name.
	 * @param use3d Do you want a 3D pie? Empty or 0 means no, anything else means yes.
	 * 
	 * @category Pie Chart
	 */
	@FMFunction(prototype = "name { ; 3d }")
	public FMType pieChartCreate(String name, boolean use3d)
	{
		this.model = new PieChartModel(name, use3d);
		return successValue();
	}

	public String pieChartSetDataPointPrototype()
	{
		return "category ; value";
	}

	/**
	 * Sets one data point on the pie chart.
	 * @param category The name of the slice to add a value to.
	 * @param value The numeric value of the slice, or a return separated list of numeric values.
	 * 
	 * @category Pie Chart
	 */
	@FMFunction(prototype = "category ; value")
	public FMType pieChartSetDataPoint(String category, String value)
	{
		// The value may be a single number or a return separated list of numbers.
		if (category != null)
		{
			// Each line of the value is added for the same category, so with a list the later
			// number replaces the earlier one in the pie dataset.
			String[] values = value == null ? new String[0] : value.split("\n");
			// String.split always returns at least one element, so the else branch is reached only
			// when no value is given.
			if (values.length > 0)
			{
				try
				{
					for (int i=0; i<values.length; i++)
					{
						double singleValue = Double.parseDouble(values[i]);
						// The pie model ignores the series argument, which is why null is passed
						// here.
						getModelNotNull().setValue(singleValue, null, category);
					}
				}
				catch (NumberFormatException e)
				{
					throw new NumberFormatException("the value must be numeric, or if passing in a list, list must be \u00b6 (return) separated.");		
				}
			}
			else
			{
					throw new IllegalArgumentException("must specify a single value or a return separated list");		
			}
		}
		return successValue();
	}

	public String pieChartSetSeriesColorPrototype()
	{
		return "category ; red ; green ; blue ; alpha";
	}

	/**
	 * Sets the color of one slice of the pie chart.
	 * @param category The name of the slice.
	 * @param red Amount of red in the color.
	 * @param green Amount of green in the color.
	 * @param blue Amount of blue in the color.
	 * @param alpha Alpha value, or transparency
	 * @category Pie Chart
	 */
	@FMFunction(prototype = "category ; red ; green ; blue ; alpha")
	public FMType pieChartSetSeriesColor(String category, int red, int green, int blue, int alpha)
	{
		getModelNotNull().setSeriesColor(category, red, green, blue, alpha);
		return successValue();
	}

	public String pieChartShowGraphicPrototype()
	{
		return "width ; height { ; additionalParams... }";
	}

	/**
	 * Produces the image of the Pie Chart.
	 * @param width The pixel width of the graph.
	 * @param height The pixel height of the graph.
	 * @param additionalParams (Optional.) Return separated key-value pairs. Optional key-value pairs for this function:
	 * <ul>
	 * <li><b>backgroundColor</b> Color of the chart background. Default is white.
	 * Can be decimal numbers separated by commas (red, green, blue and optional alpha) or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>subtitle</b> Subtitle of the chart, if any. Displays below the main title</li>
	 * <li><b>noDataMessage</b> The message to be displayed in case there is no data being charted</li>
	 * <li><b>plotBackgroundColor</b> Plot background color. Can be decimal numbers separated by commas 
	 * or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>outlineColor</b> Color of the plot outline. Can be decimal numbers separated by commas 
	 * or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 *  <li><b>label</b> (See also <b>hideLabels</b>) The label format for each slice of the pie. 
	 * Default is <code>{0} = {1}</code>. {0} is the name of the slice, {1} its value and {2} its percentage</li>
	 * <li><b>hideLabels</b> Hides the label for each pie slice. Default is false</li>
	 * <li><b>legend</b> Shows or hides the legend. Default is true (show). Set this to 0 to hide</li>
	 * <li><b>outline</b> Draws the outline of the plot. Default is true (draw). Set this to 0 to not draw</li>
	 * </ul>
	 * 
	 * @category Pie Chart
	 */		
	@FMFunction(prototype = "width ; height { ; additionalParams... }")
	public FMType pieChartShowGraphic(int width, int height, String[] additionalParams) throws IOException
	{
		BufferedImage image = getModelNotNull().getFinishedChart(width, height, PluginUtils.convertKeyValuesToMap(additionalParams));
		return chartGraphic(image);
	}

	public String barChartCreatePrototype()
	{
		return "name ; categoryAxisLabel ; valueAxisLabel { ; isVertical ; use3d }";
	}

	/**
	 * Sets up a new bar chart with the given name and three-dimensional flag.
	 * @param name Name of the chart. Passing an empty string makes a chart that has no name.
	 * @param categoryAxisLabel Label for the category axis. Used for each individual bar.
	 * @param valueAxisLabel Label for the value axis. This is the scale which
	 * tells you how high the bars are.
	 * @param isVertical Is the bar chart vertical or horizontal? Blank or zero means horizontal.
	 * Anything else means vertical.
	 * @param use3d Do you want 3D bars? Blank or zero means no. Anything else means yes.
	 * 
	 * @category Bar Chart
	 */
	@FMFunction(prototype = "name ; categoryAxisLabel ; valueAxisLabel { ; isVertical ; use3d }")
	public FMType barChartCreate(String name, String categoryAxisLabel,
				String valueAxisLabel, boolean isVertical, boolean use3d)
	{
		this.model = new BarChartModel(name, categoryAxisLabel, valueAxisLabel, isVertical, use3d);
		return successValue();
	}

	public String barChartSetDataPointPrototype()
	{
		return "group ; category ; value";
	}

	/**
	 * Sets one data point on the chart.
	 * <br>If you call this function without a category, the function will be ignored.
	 * @param group Name of the group to add this to. If you have two series named "North" and "South", use those group names
	 * @param category Name of the bar to add this to. If you have four names "Jan", "Feb", "Mar", "Apr", use those category (bar) names
	 * @param value This is the number by which to set the bar.
	 * @category Bar Chart
	 */
	@FMFunction(prototype = "group ; category ; value")
	public FMType barChartSetDataPoint(String group, String category,
			double value)
	{
		// A call without a category adds nothing and still reports success.
		if (category != null)
		{
			getModelNotNull().setValue(value, group, category);
		}
		return successValue();
	}


	public String barChartSetSeriesColorPrototype()
	{
		return "category ; red ; green ; blue ; alpha";
	}

	/** 
	 * Sets the color of one series of the bar chart.
	 * @param category The name of the group of bars.
	 * @param red Amount of red in the color.
	 * @param green Amount of green in the color.
	 * @param blue Amount of blue in the color.
	 * @param alpha Alpha value, or transparency
	 * @category Bar Chart
	 */
	@FMFunction(prototype = "category ; red ; green ; blue ; alpha")
	public FMType barChartSetSeriesColor(String category, int red, int green, int blue, int alpha)
	{
		// Unlike the line chart version, a missing category here is reported by throwing rather
		// than by returning text.
		if (category == null)
			throw new IllegalArgumentException("Cannot call barChartSetSeriesColor with an empty category");
		getModelNotNull().setSeriesColor(category, red, green, blue, alpha);
		return successValue();
	}

	public String barChartShowGraphicPrototype()
	{
		return "width ; height { ; additionalParams... }";
	}

	/**
	 * Produces the image of the Bar Chart.
	 * @param width The pixel width of the graph.
	 * @param height The pixel height of the graph.
	 * @param additionalParams Optional key-value pairs for this function:
	 * <ul>
	 * <li><b>backgroundColor</b> Color of the chart background. Default is white.
	 * Can be decimal numbers separated by commas (red, green, blue and optional alpha) or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>subtitle</b> Subtitle of the chart, if any. Displays below the main title</li>
	 * <li><b>noDataMessage</b> The message to be displayed in case there is no data being charted</li>
	 * <li><b>plotBackgroundColor</b> Plot background color. Can be decimal numbers separated by commas 
	 * or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>outlineColor</b> Color of the plot outline. Can be decimal numbers separated by commas 
	 * or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>valueaxis.min</b> Lowest value of the value axis. Turns off automatic range adjustment</li>
	 * <li><b>valueaxis.max</b> Highest value of the value axis. Turns off automatic range adjustment</li>
	 * <li><b>valueaxis.showticklabels</b> Shows or hides the tick labels on the value axis (true or false)</li>
	 * <li><b>valueaxis.showtickmarks</b> Shows or hides the tick marks on the value axis (true or false)</li>
	 * <li><b>legend</b> Shows or hides the legend. Default is true (show). Set this to 0 to hide</li>
	 * <li><b>outline</b> Draws the outline of the plot. Default is true (draw). Set this to 0 to not draw</li>
	 * </ul>
	 * 
	 * @category Bar Chart
	 */
	@FMFunction(prototype = "width ; height { ; additionalParams... }")
	public FMType barChartShowGraphic(int width, int height, String[] additionalParams) throws IOException
	{
		return chartGraphic(getModelNotNull().getFinishedChart(width, height, PluginUtils.convertKeyValuesToMap(additionalParams)));
	}

	
	
	public String lineChartCreatePrototype()
	{
		return "name ; categoryAxisLabel ; valueAxisLabel { ; isVertical ; use3d }";
	}

	/**
	 * Sets up a new line chart with the given name and three-dimensional flag.
	 * @param name Name of the chart. Passing an empty string makes a chart that has no name.
	 * @param categoryAxisLabel Name of the category axis on the chart. 
	 * It is used for each individual plot along the line.
	 * @param valueAxisLabel Label for the value axis. This is the scale which
	 * tells you how high the line is.
	 * @param isVertical Is the line chart vertical or horizontal? Blank or zero means horizontal.
	 * Anything else means vertical.
	 * @param use3d Do you want 3D lines? Blank or zero means no. Anything else means yes.
	 * 
	 * @category Line Chart
	 */
	@FMFunction(prototype = "name ; categoryAxisLabel ; valueAxisLabel { ; isVertical ; use3d }")
	public FMType lineChartCreate(String name, String categoryAxisLabel,
			String valueAxisLabel, boolean isVertical, boolean use3d)
	{
		this.model = new LineChartModel(name, categoryAxisLabel, valueAxisLabel, isVertical, use3d);
		return successValue();
	}

	public String lineChartSetDataPointPrototype()
	{
		return "seriesName ; category ; value";
	}

	/**
	 * Sets one data point on the chart.
	 * <br>If you call this function without a category, the function will be ignored.
	 * @param seriesName Name of the series to add a value to. If you have a line named "data points" go ahead
	 * and use its name.
	 * @param category Name of the category to add this to.
	 * @param value The number with which to plot the line, or a return separated list of numbers.
	 * 
	 * @category Line Chart
	 */
	@FMFunction(prototype = "seriesName ; category ; value")
	public FMType lineChartSetDataPoint(final String seriesName,
			final String category, final String value) throws Exception
	{
		// The value may be a single number or a return separated list of numbers.
		if (category != null)
		{
			// A null value gives no values, which the else branch reports.
			String[] values = value == null ? new String[0] : value.split("\n");
			if (values.length > 0)
			{
				try
				{
					for (int i=0; i<values.length; i++)
					{
						double singleValue = Double.parseDouble(values[i]);
						getModelNotNull().setValue(singleValue, seriesName, category);   
					}
				}
				catch (NumberFormatException e)
				{
					throw new NumberFormatException("the value must be numeric, or if passing in a list, list must be \u00b6 (return) separated.");		
				}
			}
			else
			{
					throw new IllegalArgumentException("must specify a single value or a return separated list");		
			}
		}
		return successValue();
	}

	public String lineChartSetSeriesColorPrototype()
	{
		return "category ; red ; green ; blue ; alpha";
	}

	/**
	 * Sets the color of one of the lines on the line chart.
	 * @param category The name of the series.
	 * @param red Amount of red in the color.
	 * @param green Amount of green in the color.
	 * @param blue Amount of blue in the color.
	 * @param alpha Alpha value, or transparency
	 * @category Line Chart
	 */
	@FMFunction(prototype = "category ; red ; green ; blue ; alpha")
	public FMType lineChartSetSeriesColor(String category, int red, int green, int blue, int alpha)
	{
		// A missing category here returns the message as the function result instead of throwing.
		if (category == null)
			return new FMText("Cannot call lineChartSetSeriesColor with an empty category");
		getModelNotNull().setSeriesColor(category, red, green, blue, alpha);
		return successValue();
	}

	public String lineChartShowGraphicPrototype()
	{
		return "width ; height { ; additionalParams... }";
	}

	/**
	 * Produces the image of the Line Chart.
	 * @param width The pixel width of the graph.
	 * @param height The pixel height of the graph.
	 * @param additionalParams Optional key-value pairs for this function:
	 * <ul>
	 * <li><b>backgroundColor</b> Color of the chart background. Default is white.
	 * Can be decimal numbers separated by commas (red, green, blue and optional alpha) or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>subtitle</b> Subtitle of the chart, if any. Displays below the main title</li>
	 * <li><b>noDataMessage</b> The message to be displayed in case there is no data being charted</li>
	 * <li><b>plotBackgroundColor</b> Plot background color. Can be decimal numbers separated by commas 
	 * or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>outlineColor</b> Color of the plot outline. Can be decimal numbers separated by commas 
	 * or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>valueaxis.min</b> Lowest value of the value axis. Turns off automatic range adjustment</li>
	 * <li><b>valueaxis.max</b> Highest value of the value axis. Turns off automatic range adjustment</li>
	 * <li><b>valueaxis.showticklabels</b> Shows or hides the tick labels on the value axis (true or false)</li>
	 * <li><b>valueaxis.showtickmarks</b> Shows or hides the tick marks on the value axis (true or false)</li>
	 * <li><b>legend</b> Shows or hides the legend. Default is true (show). Set this to 0 to hide</li>
	 * <li><b>outline</b> Draws the outline of the plot. Default is true (draw). Set this to 0 to not draw</li>
	 * </ul>
	 * 
	 * @category Line Chart
	 */
	@FMFunction(prototype = "width ; height { ; additionalParams... }")
	public FMType lineChartShowGraphic(int width, int height, String[] additionalParams) throws IOException
	{
		return chartGraphic(getModelNotNull().getFinishedChart(width, height, PluginUtils.convertKeyValuesToMap(additionalParams)));
	}

	public String timeSeriesChartCreatePrototype()
	{
		return "name ; timeAxisLabel ; valueAxisLabel";
	}

	/**
	 * Sets up a new time series chart with the given name and axis labels.
	 * @param name Name of the chart. Passing an empty string makes a chart that has no name.
	 * @param timeAxisLabel Label of the time axis, such as "sales days" or "hours"
	 * @param valueAxisLabel Label for the value axis. This is the label that 
	 * explains what the plot represents.
	 * 
	 * @category Time Series Chart
	 */
	@FMFunction(prototype = "name ; timeAxisLabel ; valueAxisLabel")
	public FMType timeSeriesChartCreate(String name, String timeAxisLabel, String valueAxisLabel)
	{
		this.model = new TimeSeriesChartModel(name, timeAxisLabel, valueAxisLabel);
		return successValue();
	}

	public String timeSeriesChartSetDataPointPrototype()
	{
		return "seriesName ; dateOrTime ; value";
	}

	/**
	 * Sets one or more data points on the time series chart.
	 * @param seriesName Name to give to the series. You will see this in the legend if it's showing. 
	 * @param dateOrTime Date of the data point to be plotted in MM/dd/yyyy format, or a return separated list of dates.
	 * @param value Value for the data point, or a return separated list of values of the same length as the dates.
	 * 
	 * @category Time Series Chart
	 */
	@FMFunction(prototype = "seriesName ; dateOrTime ; value")
	public FMType timeSeriesChartSetDataPoint(String seriesName, String date, String value) throws ParseException,
			FeedbackException
	{
		// Dates and values may each be a single entry or return separated lists of equal length.
		if (value == null || date == null)
			throw new FeedbackException("No date or value was supplied");
		String[] values = value.split("\n");
		String[] dates = date.split("\n");
        // Dates and values are paired by position, e.g. two dates need exactly two values.
        if(values.length!=dates.length) {
			throw new IllegalArgumentException("when using lists for date and value parameters, make sure that "
                    +"lists are of same length.");		
        }
		if (values.length > 0)
		{
			try
			{
				for (int i=0; i<values.length; i++)
				{
					double singleValue = Double.parseDouble(values[i]);
					// A new formatter is made for each entry; a date not in MM/dd/yyyy form raises
					// ParseException and stops the loop after the earlier points were already
					// added.
					SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
	                Date singleDate = formatter.parse(dates[i]);
	                getModelNotNull().setValue(singleValue, seriesName, singleDate);   
				}
			}
			catch (NumberFormatException e)
			{
				throw new NumberFormatException("the value must be numeric, or if passing in a list, list must be \u00b6 (return) separated.");		
			}
		}
		else
		{
				throw new IllegalArgumentException("must specify a single value or a return separated list");		
		}
		return successValue();
	}

	public String timeSeriesChartSetSeriesColorPrototype()
	{
		return "seriesName ; red ; green ; blue ; alpha";
	}

	/**
	 * Sets the color of one of the lines on the time series chart.
	 * @param seriesName The name of the series.
	 * @param red Amount of red in the color.
	 * @param green Amount of green in the color.
	 * @param blue Amount of blue in the color.
	 * @param alpha Alpha value, or transparency
	 * @category Time Series Chart
	 */
	@FMFunction(prototype = "seriesName ; red ; green ; blue ; alpha")
	public FMType timeSeriesChartSetSeriesColor(String seriesName,
			int red, int green, int blue, int alpha)
	{
		if (seriesName == null)
			throw new IllegalArgumentException("Cannot call timeSeriesChartSetSeriesColor with an empty seriesName");
		getModelNotNull().setSeriesColor(seriesName, red, green, blue, alpha);
		return successValue();
	}

	public String timeSeriesChartAddRegressionPrototype()
	{
		return "seriesName { ; properties }";
	}

	/**
	 * Add a regression line for a time series.
	 * @param seriesName Name of the series to be regressed. 
	 * @param properties Optional properties 
	 * 	* "name" - name of the regression series (default is "Regression") 
	 * 	* "color" - color of the regression line, as r,g,b{,a} or a hex string such as #4080e0 
	 * 
	 * @category Time Series Chart
	 */
	@FMFunction(prototype = "seriesName { ; properties }")
	public FMType timeSeriesChartAddRegression(String seriesName, String[] properties)
			throws FeedbackException
	{
		Properties map = PluginUtils.convertKeyValuesToMap(properties);
		String regressionName = map.getProperty("name", "Regression");
		PluginBridge.initAwt();
		Color regressionColor = (Color) ChartModelUtils.parsePaint(map.getProperty("color"));
		((TimeSeriesChartModel)getModelNotNull()).addRegression(seriesName, regressionName, regressionColor);
		return successValue();
	}

	public String timeSeriesChartShowGraphicPrototype()
	{
		return "width ; height { ; additionalParams... }";
	}

	/**
	 * Produces the image of the Time Series Chart.
	 * @param width The pixel width of the graph.
	 * @param height The pixel height of the graph.
	 * @param additionalParams Optional key-value pairs for this function:
	 * <ul>
	 * <li><b>backgroundColor</b> Color of the chart background. Default is white.
	 * Can be decimal numbers separated by commas (red, green, blue and optional alpha) or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>subtitle</b> Subtitle of the chart, if any. Displays below the main title</li>
	 * <li><b>noDataMessage</b> The message to be displayed in case there is no data being charted</li>
	 * <li><b>plotBackgroundColor</b> Plot background color. Can be decimal numbers separated by commas 
	 * or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>outlineColor</b> Color of the plot outline. Can be decimal numbers separated by commas 
	 * or a hex string.
	 * <br>Examples: <code>255,64,128</code> and <code>#4080e0</code></li>
	 * <li><b>valueaxis.min</b> Lowest value of the value axis. Turns off automatic range adjustment</li>
	 * <li><b>valueaxis.max</b> Highest value of the value axis. Turns off automatic range adjustment</li>
	 * <li><b>valueaxis.showticklabels</b> Shows or hides the tick labels on the value axis (true or false)</li>
	 * <li><b>valueaxis.showtickmarks</b> Shows or hides the tick marks on the value axis (true or false)</li>
	 * <li><b>legend</b> Shows or hides the legend. Default is true (show). Set this to 0 to hide</li>
	 * <li><b>outline</b> Draws the outline of the plot. Default is true (draw). Set this to 0 to not draw</li>
	 * </ul>
	 * 
	 * @category Time Series Chart
	 */
	@FMFunction(prototype = "width ; height { ; additionalParams... }")
	public FMType timeSeriesChartShowGraphic(int width, int height, String[] additionalParams) 
		throws IOException
	{
		return chartGraphic(getModelNotNull().getFinishedChart(width, height, PluginUtils.convertKeyValuesToMap(additionalParams)));
	}

	private FMType chartGraphic(final BufferedImage bufferedImage)
		throws IOException
	{
		// Encode the chart as PNG and wrap it in a container value.
		FMBinary result = new FMBinary();
		result.setFileName("chart.png");
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		EncoderUtil.writeBufferedImage(bufferedImage, "png", baos);
		// The image size is cast to short, so a width or height above 32767 pixels wraps to a
		// wrong value.
		result.addImageData(bufferedImage, baos.toByteArray(),
				(short)bufferedImage.getWidth(),
				(short)bufferedImage.getHeight(), 
				QuadChar.ImagePng);
		// The chart is discarded once rendered; a new one must be created before the next graphic.
		model = null;
		return result;
	}

	public String chartParamPrototype()
	{
		return "key ; value";
	}

	/**
	 * String in properties format that you can pass into your own calls for show graphic.
	 * 
	 * @category Generic
	 */
	@FMFunction(prototype = "key ; value")
	public FMType chartParam(String key, String value)
	{
		// An empty key or value yields empty text, so the pair can be concatenated into the
		// parameters without adding a blank line.
		if (key == null || key.length() == 0 || value == null || value.length() == 0)
			return new FMText("");
		// The trailing newline lets several results be joined into one return separated parameter
		// list.
		return new FMText(key+"="+value+"\n");
	}

	private ChartModelInterface getModelNotNull()
	{
		// Every data, color and show call goes through this check, so calling them before a create
		// function gives this message.
		if (model == null)
			throw new NullPointerException("You must call one of the chartCreate functions first.");
		return model;
	}
}
