/*
 * Holds one radar (spider web) chart over a category dataset, with series colours and display
 * parameters set before it is drawn. getFinishedChart layers the caller's parameters over fixed
 * defaults and passes them to the common parameter code.
 */
package com.nortetix.fmplugin;

import com.nortetix.fmkit.PluginBridge;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.data.category.DefaultCategoryDataset;

public class RadarChartModel implements ChartModelInterface
{
	private static final Logger log = Logger.getLogger(RadarChartModel.class.getName());
	private DefaultCategoryDataset radarDataSet = new DefaultCategoryDataset();
	/**
	 * Field initializers run in order, so the dataset exists before the plot is built on it; the
	 * constructor then wraps that plot in the chart.
	 */
	private SpiderWebPlot radarPlot = new SpiderWebPlot(radarDataSet);

	private JFreeChart radarChart;
	
	public RadarChartModel(String title)
	{
		this.radarChart = new JFreeChart(title, radarPlot);  
	}

	@Override
	public void setValue(double value, String rowOrSeries, Comparable columnOrCategory)
	{
		// Setting an existing series and category pair replaces its value.
		radarDataSet.setValue(value, rowOrSeries, columnOrCategory);
	}

	@Override
	public void setSeriesColor(String category, int red, int green, int blue, int alpha)
	{
		// The series index follows the order in which series names were first added; an unknown
		// name gives -1 and the error below, so colours must come after the data.
		int seriesIndex = radarDataSet.getRowKeys().indexOf(category);

		PluginBridge.initAwt();

		if (seriesIndex >= 0)
		{
			Color c = ChartModelUtils.createColor(red, green, blue, alpha);
			radarPlot.setSeriesPaint(seriesIndex, c);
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
		// The caller's parameters are applied over a fixed set, which hides the legend unless the
		// caller asks for it.
		Properties params = new Properties();
		params.setProperty("valueaxis.showticklabels", "true");
		params.setProperty("valueaxis.showtickmarks", "true");
		params.setProperty("legend", "false");
		// Caller keys overwrite the defaults, e.g. legend=1 keeps the legend.
		params.putAll(additionalParams);
		applyAdditionalParams(params);
		return radarChart.createBufferedImage(width, height);
	}
	
	// Applies the parameters common to all charts
	private void applyAdditionalParams(Properties p)
	{
		ChartModelUtils.applyCommonParams(p, this);
	}

	@Override
	public JFreeChart getChart()
	{
		return radarChart;
	}

}
