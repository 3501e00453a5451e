/*
 * Measures text for a CFont by building a reference MSFont at size 1024 and reading its
 * FontMetricsX. The constructor stores the ratios of the requested font's width and height to the
 * reference font's width and height. Each metric multiplies a reference value by one of these
 * ratios: horizontal values by scale.x and vertical values by scale.y. Text is split into lines
 * with StringUtil.breakText. Width is the widest line plus an italic allowance, and height is the
 * line count times the scaled line height.
 */
package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.util.StringUtil;
import com.ms.awt.FontMetricsX;

class ScaledTextMetrics
  implements CTextMetrics
{
  private final String text;
  private final CFont font;
  private final FontMetricsX metrics;
  private final PAN_CtlPoint scale;

  public ScaledTextMetrics(String text, CFont font)
  {
    this.text = text;
    this.font = font;

    MSFont atFont = new MSFont(this.font.getName(), this.font.getExtendedStyle(), 1024);

    this.metrics = new FontMetricsX(atFont);
    // If the font asks for height 12 and the reference font reports 1024, scale.y is 12/1024,
    // about 0.0117, and every vertical metric shrinks by that factor.
    this.scale = new PAN_CtlPoint(this.font.getWidth() / atFont.getWidth(), this.font.getHeight() / atFont.getHeight());
  }

  public double getHeight()
  {
    return this.metrics.getHeight() * this.scale.y;
  }

  public double getWidth()
  {
    String[] lines = StringUtil.breakText(this.text);
    return measureWidth(lines);
  }

  public double measureWidth(String[] lines)
  {
    double val = 0.0D;
    // A null array gives a width of 0, and null or empty lines are skipped.
    for (int i = 0; (lines != null) && (i < lines.length); i++) {
      if ((lines[i] != null) && (lines[i].length() > 0))
      {
        val = Math.max(val, this.metrics.stringWidth(lines[i]));
      }
    }

    // The italic allowance is added only when some line was measured, so empty text stays at 0
    // width.
    if ((val > 0.0D) && (this.font.isItalic()))
    {
      int sW = this.metrics.charWidth('X');
      // This is integer division: an 'X' width of 50 adds 16, not 16.67, before scaling.
      val += sW / 3;
    }

    return val * this.scale.x;
  }

  public double getAscent()
  {
    return this.metrics.getAscent() * this.scale.y;
  }

  public double getDescent()
  {
    return this.metrics.getDescent() * this.scale.y;
  }

  public double getLeading()
  {
    return this.metrics.getLeading() * this.scale.y;
  }

  public PAN_CtlDimensions getTextDimensions()
  {
    return getTextDimensions(null);
  }

  public PAN_CtlDimensions getTextDimensions(PAN_CtlDimensions dimensions)
  {
    if (dimensions == null) dimensions = new PAN_CtlDimensions();

    String[] lines = StringUtil.breakText(this.text);

    dimensions.setWidth(measureWidth(lines));
    // Two lines with a scaled height of 14 give 28, and Math.max keeps the result from going below
    // 0.
    dimensions.setHeight(Math.max(0.0D, lines.length * getHeight()));

    return dimensions;
  }

  public double getCharWidth(char c)
  {
    return this.metrics.charWidth(c) * this.scale.x;
  }

  public String toString()
  {
    return "TextMetrics for string = " + this.text + ", font = " + this.font + " : height = " + getHeight() + " ascent = " + getAscent() + " descent = " + getDescent() + " leading = " + getLeading() + " dimensions = " + getTextDimensions(null);
  }
}
