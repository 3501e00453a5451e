package com.melsanor.gui;

import com.melsanor.util.JavaVendor;
import com.melsanor.util.StringUtil;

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
import java.util.StringTokenizer;

/**
 * Window that shows a multi-line message with a one-pixel border.
 */
public class SMessageWindow extends Window {
	public static final int DEF_WIDTH = 600;
	public static final int DEF_HEIGHT = 400;

	private int m_maxWidth = DEF_WIDTH;
	private int m_maxHeight = DEF_HEIGHT;

	// empty component where needed
	private static final Frame defaultFrame = new Frame();

	/**
	 * Empty by default so paint and measureText work before setText is called.
	 */
	private String m_msg = "";
	private boolean m_isLocationSet = false;
	private Font m_font = null;

	static final long serialVersionUID = -7251733540288577629L;

	/**
	 * Create a new message window owned by the frame of the owner.
	 *
	 * @param owner
	 */
	public SMessageWindow(Component owner) {
		this(getFrame(owner));
	}

	/**
	 * Create a new message window owned by the owner.
	 *
	 * @param owner
	 */
	public SMessageWindow(Frame owner) {
		// getFrame is applied again here, so a null or Mac-rejected owner falls back to the shared
		// hidden frame.
		super(getFrame(owner));

		setVisible(false);
		setBackground(Color.white);

		addMouseListener(new MessageWindowMouseListener(this));
	}

	public final static Frame getFrame(Component owner) {
		Frame frame = null;
		while (owner != null) {
			if (owner instanceof Frame) {
				frame = (Frame) owner;
				// on the Mac, an SFrame whose root pane is not its direct child is not used as owner
				if (frame instanceof SFrame)
				{
					// Only on the Mac; there the shared default frame becomes the owner instead.
					if (((Component) ((SFrame) frame).getRootPane()).getParent() != frame && JavaVendor.isMac()) {
						frame = defaultFrame;
					}
				}
				break;
			}
			owner = owner.getParent();
		}
		if (frame == null) {
			frame = defaultFrame;
		}
		return frame;
	}

	/**
	 * Find space for a border
	 */
	public Insets getInsets() {
		return new Insets(1, 1, 1, 1);
	}

	/*
	 * Draw the message lines and a border around the window
	 */
	public void paint(Graphics g) {
		super.paint(g);

		Font f = getMessageFont();
		FontMetrics _fm = g.getFontMetrics(f);

		g.setFont(f);
		g.setColor(Color.black);

		StringTokenizer buttonTokenizer = new StringTokenizer(m_msg, "\n");

		int _y = 5;
		int _x = 5;
		// Starts at the first baseline: 5 pixels margin plus height minus descent.
		_y += _fm.getHeight() - _fm.getDescent();
		while (buttonTokenizer.hasMoreTokens()) {
			String _md = buttonTokenizer.nextToken();
			g.drawString(_md, _x, _y);
			_y += _fm.getHeight();
		}

		Dimension d = getSize();
		g.drawRect(0, 0, d.width - 1, d.height - 1);
	}

	/**
	 * Sets the text of this window and sizes and positions it.
	 *
	 * @param text
	 */
	public void setText(String text) {
		m_msg = text;

		Dimension d = measureText(text);
		// Adds 15 pixels to each side for the 5-pixel text margin and the 1-pixel border.
		setSize(d.width + 15, d.height + 15);
		// Moves the window up by the text height, only the first time text is set.
		shiftUp(d.height);
	}

	//determine how large this message window needs to be
	private Dimension measureText(String text) {
		int height = DEF_HEIGHT;
		int width = DEF_WIDTH;

		FontMetrics fm = getFontMetrics(getMessageFont());
		int rows = 1;

		// An empty text still counts one row of height.
		if (text.length() > 0) {
			String[] tokens = StringUtil.breakText(text, "\n");
			rows = tokens.length;
			rows = Math.max(1, rows);
		}

		// Height is rows times line height, capped at m_maxHeight; e.g. 3 rows of 15 pixels gives
		// 45.
		height = fm.getHeight() * rows;
		height = Math.min(height, m_maxHeight);

		StringTokenizer tok = new StringTokenizer(text, "\n");
		// Width never falls below 50 pixels, then is capped at m_maxWidth.
		int max_width = 50;
		while (tok.hasMoreTokens()) {
			String s = tok.nextToken();
			max_width = Math.max(max_width, fm.stringWidth(s));
		}

		//limit the width to the maximum width
		width = max_width;
		width = Math.min(width, m_maxWidth);

		return new Dimension(width, height);
	}

	/**
	 * Shows the window, and brings it to the front on Unix.
	 */
	public void show() {
		super.show();
		if (JavaVendor.isUnix()) {
			toFront();
		}
	}

	public void setMaxSize(int w, int h) {
		m_maxWidth = w;
		m_maxHeight = h;
	}

	public void setMessageFont(Font font) {
		m_font = font;
	}

	public Font getMessageFont() {
		if (m_font == null) {
			m_font = new Font("Serif", Font.PLAIN, 12);
		}
		return m_font;
	}

	// moves the window up once, the first time its text is set
	private void shiftUp(int amt) {
		if (!m_isLocationSet) {
			Point p = getLocation();
			setLocation(p.x, p.y - amt);

			m_isLocationSet = true;
		}
	}
}
