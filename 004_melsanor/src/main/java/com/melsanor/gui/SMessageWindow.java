/*
 * Shows a white popup window with multi-line black text, used as a message or tool-tip window.
 * setText measures the lines with the current font and sizes the window to the text, within the
 * maximum size, plus a 15-pixel margin. On its first call it also moves the window up by the text
 * height. paint draws each line and a one-pixel frame, and a mouse release anywhere hides the
 * window. The owner is found by walking up to a Frame, falling back to a shared Frame.
 */
package com.melsanor.gui;

import com.melsanor.util.JavaVendor;
import com.melsanor.util.StringSplitter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

public class SMessageWindow extends Window
{
	/**
	 * Defaults for the maximum text area; setMaxSize changes them, and only later setText calls
	 * use the new values.
	 */
	public static final int DEF_WIDTH   = 600;
	public static final int DEF_HEIGHT  = 400;

	private int maxWidth = DEF_WIDTH;
	private int maxHeight = DEF_HEIGHT;

	/**
	 * Owner used by every instance when no suitable Frame is found.
	 */
	private static final Frame sharedFrame = new Frame();
	private String text = "";
	/**
	 * Set by the first shiftUp and never cleared, so only the first setText moves the window.
	 */
	private boolean shifted = false;
	private Font messageFont = null;

	public SMessageWindow(Component parent)
	{
		this(getFrame(parent));
	}

	public SMessageWindow(Frame parent)
	{
		// getFrame accepts a Frame as a Component, so both constructors apply the same owner
		// rules.
		super(getFrame(parent));
		setVisible(false);
		setBackground(Color.white);

		addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent evt)
			{
				setVisible(false);
			}
		});
	}

	/**
	 * Returns the nearest Frame, starting with the component itself. On Mac, an SFrame whose root
	 * pane is not its direct child gives the shared frame instead, and finding no Frame at all
	 * also gives the shared frame.
	 */
	public static final Frame getFrame(Component component)
	{
		while (component != null)
		{
			if (component instanceof Frame)
			{
				if (component instanceof SFrame)
				{
					SFrame f = (SFrame)component;
					if (f.getRootPane().getParent() != component && JavaVendor.isMac())
					{
						// An embedded SFrame on Mac is not used as the owner.
						return sharedFrame;
					}	
				}
				
				return (Frame) component;
			}
			component = component.getParent();
		}
		return sharedFrame;
	}

	public Insets getInsets()
	{
		// One pixel on each side matches the rectangle drawn at the window edge in paint.
		return new Insets(1, 1, 1, 1);
	}

	public void paint(Graphics g)
	{
		super.paint(g);


		Font font = getMessageFont();

		FontMetrics fm = g.getFontMetrics(font);

		g.setFont(font);
		g.setColor(Color.black);

		StringTokenizer tokenizer = new StringTokenizer(text, "\n");
		int x = 5;
		// Example: with a font height of 15 and a descent of 3, the first baseline is at 17 and
		// the next at 32. StringTokenizer skips empty lines, so blank lines in the text are not
		// drawn.
		int y = fm.getHeight() - fm.getDescent() + 5;
		while (tokenizer.hasMoreTokens())
		{
			String s = tokenizer.nextToken();
			g.drawString(s, x, y);
			y += fm.getHeight();
		}

		Dimension d = getSize();
		g.drawRect(0, 0, d.width -1, d.height -1);
	}

	public void setText(String text)
	{
		this.text = text;
		Dimension msgDim = measureText(this.text);

		setSize(msgDim.width + 15, msgDim.height + 15);
		shiftUp(msgDim.height);
	}

	private Dimension measureText(String txt)
	{
		int h , w;
		Font f = getMessageFont();
		FontMetrics fm = getFontMetrics(f);

		// Empty text still counts as one line so the window keeps a visible height.
		int numLines = 1;
		if (txt.length() > 0)
		{
			numLines = Math.max(1, StringSplitter.split(txt, "\n").length);
		}

		h = Math.min(fm.getHeight() * numLines, maxHeight);

		w = 50;
		StringTokenizer stok = new StringTokenizer(txt, "\n");
		while(stok.hasMoreTokens())
		{
			w = Math.max(w, fm.stringWidth(stok.nextToken()));
		}
		w = Math.min(w, maxWidth);

		return new Dimension(w, h);
	}

	public void show()
	{
		super.show();
		// On Unix the window is also brought to the front after showing.
		if (JavaVendor.isUnix())
		{
			toFront();
		}
	}

	public void setMaxSize(int maxWidth, int maxHeight)
	{
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public void setMessageFont(Font font)
	{
		messageFont = font;
	}

	public Font getMessageFont()
	{
		// Defaults lazily to plain 12-point Serif.
		if (messageFont == null)
		{
			messageFont = new Font("Serif", Font.PLAIN, 12);
		}
		return messageFont;
	}

	private void shiftUp(int up)
	{
		if (!shifted)
		{
			Point location = getLocation();
			setLocation(location.x, location.y - up);
			shifted = true;
		}
	}
}
