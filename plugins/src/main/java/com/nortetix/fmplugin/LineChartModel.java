/*
 * Holds one line chart built on a category dataset, so that values, series colours and display
 * parameters can be set before it is drawn to an image. The constructor hands the dataset to the
 * chart, so later setValue calls change what is drawn. setSeriesColor needs the series to exist in
 * the dataset already.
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

public class LineChartModel implements ChartModelInterface
{
	private DefaultCategoryDataset lineDataSet = new DefaultCategoryDataset();
	private JFreeChart lineChart;
	
	
	public LineChartModel(String name, String categoryAxisLabel, String valueAxisLabel, boolean vertical, boolean use3d)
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
			// The legend is on and tooltips and URLs are off, the same for the 3D and flat
			// variants.
			this.lineChart = ChartFactory.createLineChart3D(name, categoryAxisLabel, valueAxisLabel, lineDataSet, orientation, true, false, false);
		}
		else
		{
	 		this.lineChart = ChartFactory.createLineChart(name, categoryAxisLabel, valueAxisLabel, lineDataSet, orientation, true, false, false);
		}
	}
	
	@Override
	public void setValue(double value, String rowOrSeries, Comparable columnOrCategory)
	{
		// Adding the same series and category pair again replaces the stored value instead of
		// adding a point.
		lineDataSet.addValue(value, rowOrSeries, columnOrCategory); 
	}

	@Override
	public void setSeriesColor(String category, int red, int green, int blue, int alpha)
	{
		// The renderer colours series by index, which follows the order series were first added:
		// with North then South, South is index 1, and an unknown name gives -1.
		int seriesIndex = lineDataSet.getRowKeys().indexOf(category);

		CategoryPlot plot = lineChart.getCategoryPlot();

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
		// Parameters change the chart itself before drawing, so they stay applied for any later
		// render of this model.
		applyAdditionalParams(additionalParams);
		return lineChart.createBufferedImage(width, height);
	}
	
	// Applies the parameters common to all charts
	private void applyAdditionalParams(Properties p)
	{
		ChartModelUtils.applyCommonParams(p, this);
	}

	@Override
	public JFreeChart getChart()
	{
		return lineChart;
	}

	
}
