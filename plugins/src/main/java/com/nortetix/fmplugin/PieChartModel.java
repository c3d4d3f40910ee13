/*
 * Holds one pie chart, flat or 3D, over a dataset keyed by slice name. Values and slice colours
 * are both keyed by that name, so colours can be set before or after the data. getFinishedChart
 * applies the common parameters and then the pie-only ones (exploded slice, outline stroke,
 * labels) before drawing.
 */
package com.nortetix.fmplugin;

import com.nortetix.fmkit.PluginBridge;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

public class PieChartModel implements ChartModelInterface
{
	private static final Logger log = Logger.getLogger(PieChartModel.class.getName());
	private DefaultPieDataset pieDataSet = new DefaultPieDataset();
	JFreeChart pieChart;
	
	public PieChartModel(String name, boolean use3d)
	{
		if (use3d)
		{
			this.pieChart = ChartFactory.createPieChart3D(name,pieDataSet,true,false,false);
		}
		else
		{
			this.pieChart = ChartFactory.createPieChart(name,pieDataSet,true,false,false);
		}
	}

	@Override
	public void setValue(double value, String rowOrSeries, Comparable columnOrCategory)
	{
		// Slices are keyed only by category, and a repeated category replaces the slice's value
		// rather than adding to it.
		pieDataSet.setValue(columnOrCategory, value);
	}

	@Override
	public JFreeChart getChart()
	{
		return pieChart;
	}
	
	@Override
	public void setSeriesColor(String category, int red, int green, int blue, int alpha)
	{
		if (category == null)
			throw new IllegalArgumentException("Cannot call pieChartSetSeriesColor with an empty name");

		PluginBridge.initAwt();

		Color c = ChartModelUtils.createColor(red, green, blue, alpha);
		PiePlot plot = (PiePlot)pieChart.getPlot();
		// Colour is set by key, so unlike the line and radar models the slice need not hold a
		// value yet.
		plot.setSectionPaint(category, c);
	}

	@Override
	public BufferedImage getFinishedChart(int width, int height, Properties additionalParams)
			throws IOException
	{
		applyAdditionalParams(additionalParams);
		return pieChart.createBufferedImage(width, height);
	}

	// Applies the common parameters and the pie specific ones
	private void applyAdditionalParams(Properties p)
	{
		ChartModelUtils.applyCommonParams(p, this);
		PiePlot piePlot = (PiePlot)pieChart.getPlot();

		String param;
		if ((param = p.getProperty("explodeSeries")) != null)
		{
			// Numeric values are taken as a section index, anything else as a section key
			try
			{
				// For example, "2" explodes the third section by index, while "North" explodes the
				// section with that key; either one is pulled out by 30% of the radius.
				int index = Integer.parseInt(param);
				piePlot.setExplodePercent(index, 0.3);
			}
			catch (NumberFormatException e)
			{
				piePlot.setExplodePercent(param, 0.3);
			}
		}
		
		// The value is parsed as a float line width, drawn with butt caps and mitred joins.
		if ((param = p.getProperty("strokeWidth")) != null)
			piePlot.setSectionOutlineStroke(new BasicStroke(Float.parseFloat(param), 
																										  BasicStroke.CAP_BUTT,
																										  BasicStroke.JOIN_MITER));

		if ((param = p.getProperty("outlines")) != null)
			piePlot.setSectionOutlinesVisible(ChartModelUtils.boolForParam(param));
		if ((param = p.getProperty("outlineColor")) != null)
			log.log(Level.INFO, "outlineColor not implemented");

		// A missing hideLabels gives null, which boolForParam treats as false, so labels show by
		// default in the {0} = {1} format.
		if (!ChartModelUtils.boolForParam(p.getProperty("hideLabels")))
		{
			param = p.getProperty("label", "{0} = {1}");
			piePlot.setLabelGenerator(new StandardPieSectionLabelGenerator(param));
		}
		else
		{
			// A null generator draws no section labels.
			piePlot.setLabelGenerator(null);

		}
	}
}
