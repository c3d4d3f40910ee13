package com.nortetix.fmplugin;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.PluginBridge;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.statistics.Regression;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Chart model over a collection of daily time series, one per series name, each created on the
 * first value for that name.
 */
public class TimeSeriesChartModel implements ChartModelInterface
{
	private TimeSeriesCollection timeDataSet = new TimeSeriesCollection();
	private JFreeChart timeChart;
	
	public TimeSeriesChartModel(String name, String timeAxisLabel, String valueAxisLabel)
	{
		// The three flags turn on the legend and turn off tooltips and URLs.
		this.timeChart = ChartFactory.createTimeSeriesChart(name, timeAxisLabel, valueAxisLabel, timeDataSet, true, false, false);
	}

	/**
	 * The category must be a Date. Values are kept per day, so a second value for the same day of
	 * a series replaces the first.
	 */
	@Override
	public void setValue(double value, String rowOrSeries, Comparable columnOrCategory)
	{
		if (rowOrSeries == null)
			throw new IllegalArgumentException("A time series value needs a series name.");
		if (!(columnOrCategory instanceof Date))
			throw new IllegalArgumentException("A time series value needs a date, not '" + columnOrCategory + "'.");

		TimeSeries series = timeDataSet.getSeries(rowOrSeries);
		if (series == null)
		{
			series = new TimeSeries(rowOrSeries);
			timeDataSet.addSeries(series);
		}
		// Day(Date) takes the day in the default time zone, so two timestamps on the same local
		// day land in one period.
		series.addOrUpdate(new Day((Date)columnOrCategory), value);
	}

	@Override
	public void setSeriesColor(String category, int red, int green, int blue, int alpha)
	{
		// A series gets an index only once a value has been added for it, so colors must be set
		// after data.
		int seriesIndex = timeDataSet.indexOf(category);

		XYPlot plot = timeChart.getXYPlot();

		PluginBridge.initAwt();

		if (seriesIndex >= 0)
		{
			Color c = ChartModelUtils.createColor(red, green, blue, alpha);
			plot.getRenderer().setSeriesPaint(seriesIndex, c);
		}
		else
		{
			throw new IllegalArgumentException("Unknown series '" + category + "'.  You should " +
			"call chartSetColor AFTER adding values to the chart.");
		}
	}

	/**
	 * Adds the least-squares line of a series as a series of its own, drawn from the series' first
	 * day to its last. Values added to the series afterwards do not move the line.
	 * @param regressionColor the line's color, or null for the next default color
	 */
	public void addRegression(String seriesName, String regressionName, Color regressionColor)
			throws FeedbackException
	{
		TimeSeries series = seriesName == null ? null : timeDataSet.getSeries(seriesName);
		if (series == null)
			throw new FeedbackException("Unknown series '" + seriesName + "'.  You should " +
			"add a regression AFTER adding values to the chart.");
		// A least-squares line needs at least two distinct x values, and the days within one
		// series are always distinct.
		if (series.getItemCount() < 2)
			throw new FeedbackException("The series '" + seriesName + "' needs values on at least two days for a regression.");
		// The regression is a named series like any other, so its name must not clash, and later
		// setValue calls with that name add points to it.
		if (timeDataSet.getSeries(regressionName) != null)
			throw new FeedbackException("There is already a series named '" + regressionName + "'.");

		// The x values are milliseconds, so the slope is per millisecond; the coefficients are
		// {intercept, slope}.
		int seriesIndex = timeDataSet.indexOf(series);
		double[] coefficients = Regression.getOLSRegression(timeDataSet, seriesIndex);

		TimeSeries regression = new TimeSeries(regressionName);
		int last = series.getItemCount() - 1;
		double firstX = timeDataSet.getXValue(seriesIndex, 0);
		double lastX = timeDataSet.getXValue(seriesIndex, last);
		// With 10, 20 and 60 on three consecutive days the slope is 25 per day, giving 5 on the
		// first day and 55 on the last.
		regression.add(series.getTimePeriod(0), coefficients[0] + coefficients[1] * firstX);
		regression.add(series.getTimePeriod(last), coefficients[0] + coefficients[1] * lastX);
		// Appended last, the regression takes the next series index, so existing series keep their
		// indexes and colours.
		timeDataSet.addSeries(regression);

		if (regressionColor != null)
		{
			XYPlot plot = timeChart.getXYPlot();
			plot.getRenderer().setSeriesPaint(timeDataSet.indexOf(regression), regressionColor);
		}
	}

	@Override
	public BufferedImage getFinishedChart(int width, int height, Properties additionalParams)
			throws IOException
	{
		// Unlike the radar model, no defaults are merged in here; only the caller's parameters are
		// applied.
		applyAdditionalParams(additionalParams);
		return timeChart.createBufferedImage(width, height);
	}
	
	// Applies the parameters common to all charts
	private void applyAdditionalParams(Properties p)
	{
		ChartModelUtils.applyCommonParams(p, this);
	}

	@Override
	public JFreeChart getChart()
	{
		return timeChart;
	}
}
