/*
 * Turns the text parameters of a plugin call into chart settings. Callers load a properties string
 * with propertiesForAdditionalParams, then pass the result and a chart model to applyCommonParams.
 * That method sets the model's chart background, subtitle, plot colours, range-axis bounds and
 * ticks, legend and outline. Colours go through parsePaint, and the legend and outline flags go
 * through boolForParam.
 */
package com.nortetix.fmplugin;

import com.nortetix.fmkit.PluginBridge;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;

public class ChartModelUtils
{
	/**
	 * A null or empty string gives an empty Properties, so later lookups fall back to their
	 * defaults; otherwise each line is read in properties format, such as
	 * backgroundColor=255,64,128.
	 */
	public static Properties propertiesForAdditionalParams(String additionalParams) throws IOException 
	{
		Properties p = new Properties();
		if (additionalParams != null && additionalParams.length() > 0)
		{
			p.load(new StringReader(additionalParams));
		}
		return p;
	}

	public static Color createColor(int red, int green, int blue, int alpha)
	{
		PluginBridge.initAwt();
		
		try
		{
			return new Color(red, green, blue, alpha);
		}
		catch (IllegalArgumentException e)
		{
			// The exception from Color is replaced so the caller is told the allowed range.
			throw new IllegalArgumentException("All color values must be between 0 and 255.");	
		}
	}
	
	public static void applyCommonParams(Properties p, ChartModelInterface model)
	{
		JFreeChart chart = model.getChart();
		String param;
		if ((param = p.getProperty("backgroundColor", "255,255,255")) != null)
			chart.setBackgroundPaint(parsePaint(param));
		if ((param = p.getProperty("subtitle")) != null)
			chart.addSubtitle(new TextTitle(param));
	
		Plot plot = chart.getPlot();
		if ((param = p.getProperty("plotBackgroundColor")) != null)
			plot.setBackgroundPaint(parsePaint(param));
		if ((param = p.getProperty("noDataMessage")) != null)
			plot.setNoDataMessage(param);
		if ((param = p.getProperty("outlineColor")) != null)
			plot.setOutlinePaint(parsePaint(param));
	
		
		// Only category and XY plots have a range axis here; for any other plot, such as a pie,
		// rangeAxis stays null and every valueaxis key is skipped.
		ValueAxis rangeAxis = null;
		
		if (plot instanceof CategoryPlot)
		{
			CategoryPlot catPlot = (CategoryPlot)plot;
	        rangeAxis = catPlot.getRangeAxis();
		}
		else if (plot instanceof XYPlot)
		{
			rangeAxis = ((XYPlot)plot).getRangeAxis();
		}

		if (rangeAxis != null)
		{
			if ((param = p.getProperty("valueaxis.min")) != null)
			{
				// Auto range is switched off first so the explicit bound is not recomputed from
				// the data.
				rangeAxis.setAutoRange(false);
				rangeAxis.setLowerBound(Double.parseDouble(param));
			}
			if ((param = p.getProperty("valueaxis.max")) != null)
			{
				rangeAxis.setAutoRange(false);
				rangeAxis.setUpperBound(Double.parseDouble(param));
			}
			if ((param = p.getProperty("valueaxis.showticklabels")) != null)
			{
				// Boolean.valueOf is true only for "true" in any letter case, so "1" hides the
				// tick labels here, unlike legend and outline, which use boolForParam.
				boolean flag = Boolean.valueOf(param).booleanValue();
				rangeAxis.setTickLabelsVisible(flag);
			}
			
			if ((param = p.getProperty("valueaxis.showtickmarks")) != null)
			{
				boolean flag = Boolean.valueOf(param).booleanValue();
				rangeAxis.setTickMarksVisible(flag);
			}
		}

		if ((param = p.getProperty("legend")) != null)
			if (!boolForParam(param)) chart.removeLegend();
		if ((param = p.getProperty("outline")) != null)
			if (!boolForParam(param)) chart.getPlot().setOutlineVisible(false);
	}
	
	private static float[] parseDash(String property) 
	{
		String[] parts = property.split("\\s*,\\s*");
		float[] dash = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			String eachPart = parts[i];
			dash[i] = Float.parseFloat(eachPart);
		}
		return dash;
	}

	// Accepts "r,g,b", "r,g,b,a" or a single value understood by Color.decode
	static Paint parsePaint(String param)
	{
		if (param == null || param.length() == 0)
			return null;
		
		// Fewer than three parts means a single value for Color.decode, e.g. "#4080e0";
		// "255,64,128" gives r=255, g=64, b=128, with alpha defaulting to 255 (opaque).
		String[] rgba = param.split("\\s*,\\s*");
		if (rgba.length < 3)
			return Color.decode(param);

		int r = Integer.parseInt(rgba[0]);
		int g = Integer.parseInt(rgba[1]);
		int b = Integer.parseInt(rgba[2]);
		int a = (rgba.length > 3) ? Integer.parseInt(rgba[3]) : 255;

		return new Color(r, g, b, a);
	}

	public static boolean boolForParam(String param)
	{	
		return "1".equals(param) || "true".equals(param);
	}
}
