/*
 * Builds a JFreeChart bar chart around a category dataset and lets callers fill it, colour its
 * groups and render it to an image. The chart is created once in the constructor over the same
 * dataset object, so values added later show up whenever it is drawn. A colour can only be given
 * to a group that already has a value.
 */
package com.nortetix.fmplugin;

import com.nortetix.fmkit.PluginBridge;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class BarChartModel implements ChartModelInterface
{
	private DefaultCategoryDataset barDataSet = new DefaultCategoryDataset();
	private JFreeChart barChart;
	
	/**
	 * vertical picks the orientation and use3d picks the 3D factory; the last three booleans turn
	 * the legend on and tooltips and URLs off.
	 */
	public BarChartModel(String name, String categoryAxisLabel, String valueAxisLabel, boolean vertical, boolean use3d)
	{
		PlotOrientation orientation;
		if (vertical)
		{
			orientation = PlotOrientation.VERTICAL;
		}
		else
		{
			orientation = PlotOrientation.HORIZONTAL;
		}
		
		if (use3d)
		{
			this.barChart = ChartFactory.createBarChart3D(name, categoryAxisLabel, valueAxisLabel, barDataSet, orientation, true, false, false);
		}
		else
		{
			this.barChart = ChartFactory.createBarChart(name, categoryAxisLabel, valueAxisLabel, barDataSet, orientation, true, false, false);
		}
	}
	
	@Override
	public void setValue(double value, String rowOrSeries, Comparable columnOrCategory)
	{
		// Setting a value for an existing group and category replaces it.
		barDataSet.addValue(value, rowOrSeries, columnOrCategory);
	}

	@Override
	public void setSeriesColor(String category, int red, int green, int blue, int alpha)
	{
		// A group gets an index only once a value has been added for it, so colors must be set
		// after data.
		int seriesIndex = barDataSet.getRowKeys().indexOf(category);

		CategoryPlot plot = barChart.getCategoryPlot();

		PluginBridge.initAwt();

		if (seriesIndex >= 0)
		{
			Color c = ChartModelUtils.createColor(red, green, blue, alpha);
			plot.getRenderer().setSeriesPaint(seriesIndex, c);
		}
		else
		{
			throw new IllegalArgumentException("Unknown category '" + category + "'.  You should " +
			"call chartSetColor AFTER adding values to the chart.");
		}
	}

	@Override
	public BufferedImage getFinishedChart(int width, int height, Properties additionalParams)
			throws IOException
	{
		// The parameters are applied before rendering, so they appear in this image.
		applyAdditionalParams(additionalParams);
		return barChart.createBufferedImage(width, height);
	}
	
	// Applies the parameters common to all charts
	private void applyAdditionalParams(Properties p)
	{
		ChartModelUtils.applyCommonParams(p, this);
	}

	@Override
	public JFreeChart getChart()
	{
		return barChart;
	}
}
