/*
 * Declares the widget operations the program calls without knowing the toolkit: visibility,
 * enabling, fonts and colours, sizes and bounds, layout validation, repainting, focus, input
 * listeners and accessibility. Only setBorder takes a toolkit-neutral type, CBorder, so each
 * toolkit class must turn it into its own border, as ExpandingTree does by casting it to a Swing
 * Border. The parent is returned as a plain AWT Container.
 */
package com.melsanor.gui;

import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.accessibility.AccessibleContext;

/**
 * Toolkit-neutral face of every widget; the toolkit classes get the other members from their
 * component class. The members below mirror the AWT/Swing component methods of the same name.
 */
public interface CComponent
{
	void setBorder(CBorder border);

	void setVisible(boolean visible);

	boolean isVisible();

	void setEnabled(boolean enabled);

	boolean isEnabled();

	void setOpaque(boolean opaque);

	void setToolTipText(String text);

	void setName(String name);

	String getName();

	void setFont(Font font);

	Font getFont();

	/**
	 * Gives the metrics of the given font, used to measure text for this component.
	 */
	FontMetrics getFontMetrics(Font font);

	void setForeground(Color color);

	Color getForeground();

	void setBackground(Color color);

	Color getBackground();

	void setPreferredSize(Dimension size);

	Dimension getPreferredSize();

	void setMinimumSize(Dimension size);

	Dimension getMinimumSize();

	void setMaximumSize(Dimension size);

	void setSize(Dimension size);

	Dimension getSize();

	int getHeight();

	void setBounds(int x, int y, int width, int height);

	void setBounds(Rectangle bounds);

	Rectangle getBounds();

	void setAlignmentX(float alignment);

	void setAlignmentY(float alignment);

	Container getParent();

	/**
	 * invalidate marks the layout as stale; validate lays it out again, so size changes show once
	 * validate runs.
	 */
	void invalidate();

	void validate();

	void repaint();

	void requestFocus();

	boolean hasFocus();

	void addMouseListener(MouseListener listener);

	void addMouseMotionListener(MouseMotionListener listener);

	void addKeyListener(KeyListener listener);

	void addFocusListener(FocusListener listener);

	AccessibleContext getAccessibleContext();
}
