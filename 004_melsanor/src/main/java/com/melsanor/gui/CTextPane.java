/*
 * Declares a styled text component that can copy itself and exchange its content as plain text or
 * RTF bytes. It can be scaled, rotated, flipped and moved, and painted through CGraphics2D with
 * paintScaledView. Height adjusting is switched on with either a font, color and alignment or a
 * byte array and a text height, and each instance reports an int id.
 */
package com.melsanor.gui;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;

import java.awt.Color;
import java.awt.Container;
import java.awt.Shape;

public interface CTextPane extends CTextComponent
{
	/**
	 * Values for setAlignment.
	 */
	public static final int ALIGN_LEFT   = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT  = 2;
	/**
	 * Values for setFlip; FLIPXY equals FLIPX | FLIPY, since 1 | 2 = 3.
	 */
	public static final int FLIPNONE = 0;
	public static final int FLIPX = 1;
	public static final int FLIPY = 2;
	public static final int FLIPXY = 3;

	public CTextPane copyEntity();

	public void setText(String s);

	public void setText(String s, boolean adjust);

	public String getText();

	public byte[] getRTF();

	public void setRTF(byte[] rtf);

	public void setAlignment(int align);

	public void setScalingEnabled(double scaleFactorX);

	public void setOneStyleEnabled();

	public void setHeightAdjustingEnabled(CFont font, Color color, int align);

	public void setHeightAdjustingEnabled(byte[] s, int textHeight);

	public CFont getFont(int length);

	public int getId();

	public void setScale(double scaleFactorX);

	public void setScale(double sx, double sy);

	public void setRotation(double theta);

	public void setFlip(int flipType);

	public void repaint(int x, int y, int width, int height);

	public void setTextProperties(CFont trimmedFont, Color color);

	public void paintScaledView(CGraphics2D g, Shape clip);

	public Container getParent();

	public int getTextWidth();

	public void setLocation(int dX, int dY);

	public int getBorderWidth();

	public boolean requestFocusInWindow();

	public String getWrappedText();
}
