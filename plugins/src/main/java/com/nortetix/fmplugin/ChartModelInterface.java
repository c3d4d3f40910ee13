package com.nortetix.fmplugin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;

import org.jfree.chart.JFreeChart;

/**
 * A chart that ChartPlugin fills with values and series colors, then renders.
 */
public interface ChartModelInterface
{
	/**
	 * Sets one value of a series. A pie chart ignores the series; a time series chart takes the
	 * category as a Date.
	 */
	void setValue(double value, String rowOrSeries, Comparable columnOrCategory);

	/**
	 * Colors the series with this key. The bar model throws if no value has been added for that
	 * key yet.
	 */
	void setSeriesColor(String category, int red, int green, int blue, int alpha);

	/**
	 * Renders the chart after applying the additional parameters, such as backgroundColor or legend.
	 */
	BufferedImage getFinishedChart(int width, int height, Properties additionalParams)
			throws IOException;

	/**
	 * Exposes the chart so that shared code can change it before rendering.
	 */
	JFreeChart getChart();
}
