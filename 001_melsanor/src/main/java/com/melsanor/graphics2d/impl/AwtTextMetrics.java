/*
 * Measures a string, which may span several lines, in a JFont for the CTextMetrics interface. The
 * constructor fixes one FontRenderContext and takes the line metrics for the whole string once.
 * Height, ascent, descent and leading are read from those metrics. Widths and dimensions instead
 * split the text with StringUtil.breakText and measure each line separately. The font must be a
 * JFont, since every measurement casts to it.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.util.StringUtil;

import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 *<p>
 * Java AWT-specific implementations of text metrics.
 */
class AwtTextMetrics implements CTextMetrics
{
	///////////////////////////////////////////////////////////////////
	//
	// CLASS DATA
	//
	///////////////////////////////////////////////////////////////////

	private String				text				= null;
	private CFont				font				= null;
	private LineMetrics			lineMetrics			= null;
	private FontRenderContext	fontRenderContext	= null;

	///////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	///////////////////////////////////////////////////////////////////

	public AwtTextMetrics(String str, CFont font)
	{
		this.text	= str;
		this.font	= font;

		// The null transform gives an identity context, and the antialiasing and
		// fractional-metrics flags match the hints createGraphics2D sets, so measurement follows
		// the same rendering mode.
		fontRenderContext = new FontRenderContext(null, true, true);
		lineMetrics = ((JFont)font).getLineMetrics(str, fontRenderContext);
	}


	///////////////////////////////////////////////////////////////////
	//
	// METHODS
	//
	///////////////////////////////////////////////////////////////////

	public double	getHeight()
	{
		return lineMetrics.getHeight();
	}

	public double	getWidth()
	{
		// The result is the widest line's width, or 0.0 when breakText yields null or no lines.
		double rtrn = 0.0;
		String[] strings = StringUtil.breakText(text);
		for ( int i=0; strings!=null && i<strings.length; i++ )
		{
			rtrn = Math.max
				(rtrn,
				 ((JFont)font).getStringBounds(strings[i], fontRenderContext).getWidth());
		}
		return rtrn;
	}

	public double	getAverageCharWidth()
	{
		double rtrn = 0.0;
		double numChars	= 0.0;
		String[] strings = StringUtil.breakText(text);
		for ( int i=0; strings!=null && i<strings.length; i++ )
		{
			// Empty lines add neither width nor characters to the average.
			if ( strings[i].length() > 0 )
			{
				rtrn += ((JFont)font).getStringBounds(strings[i], fontRenderContext).getWidth();
				numChars += strings[i].length();
			}
		}
		return rtrn / numChars;
	}

	public double	getAscent()
	{
		return lineMetrics.getAscent();
	}

	public double	getDescent()
	{
		return lineMetrics.getDescent();
	}

	public double	getLeading()
	{
		return lineMetrics.getLeading();
	}

	public PAN_CtlDimensions	getTextDimensions()
	{
		return getTextDimensions(null);
	}

	public PAN_CtlDimensions	getTextDimensions(PAN_CtlDimensions rtrn)
	{
        String[] strings = StringUtil.breakText(text);
		double totalHeight = 0.0;
		double totalWidth  = 0.0;

		//always measure with a font of size 1024
		JFont tempFont = new JFont(font.getName(), font.getExtendedStyle(), 1024);

		// Width is taken from the widest line, while height sums the bounds height of every line,
		// both measured at size 1024.
		for ( int i=0; strings!=null && i<strings.length; i++ )
		{
			Rectangle2D bounds = tempFont.getStringBounds(strings[i], fontRenderContext);
			totalWidth = Math.max(totalWidth, bounds.getWidth());
			totalHeight += bounds.getHeight();
		}

		if ( rtrn == null )
			rtrn = new PAN_CtlDimensions();

		//scale the measured dimensions to the actual font's width and height
		double scaleX = font.getWidth() / tempFont.getAvgCharWidth();
		double scaleY =	font.getHeight() / tempFont.getHeight();

		rtrn.setWidth(totalWidth * scaleX);
		rtrn.setHeight(totalHeight * scaleY);

		return rtrn;
	}

	public String	toString()
	{
		StringBuffer rtrn = new StringBuffer(256);

		rtrn.append("TextMetrics for string = ");
		rtrn.append(text);
		rtrn.append(", font = ");
		rtrn.append(font);
		rtrn.append(" : height = ");
		rtrn.append(getHeight());
		rtrn.append(" ascent = ");
		rtrn.append(getAscent());
		rtrn.append(" descent = ");
		rtrn.append(getDescent());
		rtrn.append(" leading = ");
		rtrn.append(getLeading());
		rtrn.append(" dimensions = ");
		// Each call builds a new 1024-point font through getTextDimensions.
		rtrn.append(getTextDimensions(null));

		return rtrn.toString();
	}
}
