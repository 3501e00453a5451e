package com.melsanor.gui;

import com.melsanor.util.JavaVendor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Window;

/**
 * The tooltip window contains a label and a one-pixel border.
 */
public class STooltipWindow extends Window {
	// empty component where needed
	private static final Frame defaultFrame = new Frame();

	private CLabel m_label = null;
	static final long serialVersionUID = 4848057849150243462L;

	/**
	 * Create a new tooltip window owned by the frame of the owner.
	 * @param owner
	 */
	public STooltipWindow(Component owner) {
		// Resolved again by the Frame constructor, which returns a Frame it is given unless the
		// Mac rule replaces it.
		this(getFrame(owner));
	}

	/**
	 * Create a new tooltip window owned by the owner.
	 * @param owner
	 */
	public STooltipWindow(Frame owner) {
		super(getFrame(owner));

		setVisible(false);
		setBackground(Color.white);
		initLabel();
	}

	public static final Frame getFrame(Component owner) {
		Frame frame = null;
		while (owner != null) {
			if (owner instanceof Frame) {
				frame = (Frame) owner;
				// on the Mac, an SFrame whose root pane is not its direct child is not used as owner
				if (frame instanceof SFrame) {
					// Only on the Mac is the shared default frame used instead of such a frame.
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
		// Reserves one pixel on each side for the border drawn in paint.
		return new Insets(1, 1, 1, 1);
	}

	/**
	 * Draw a border around the window
	 */
	public void paint(Graphics g) {
		super.paint(g);

		Dimension d = getSize();

		g.setColor(Color.black);
		g.drawRect(0, 0, d.width - 1, d.height - 1);
	}

	/**
	 * Initialize the label that will hold the tooltip message.
	 */
	private void initLabel() {
		m_label = GUIFactory.createLabel();
		add((Component) m_label);
	}

	/**
	 * Sets the text of this tooltip and sizes the tooltip.
	 * @param text
	 */
	public void setText(String text) {
		m_label.setText(text);

		// pack sizes the window to the label; an empty or null text then gets a fixed 29x17 size.
		pack();
		if (text == null || text.equals("")) {
			setSize(29, 17); // minimum size for an empty text
		}
	}

	/**
	 * Shows the tooltip, and brings it to the front on Unix.
	 */
	public void show() {
		// On Unix the window is also raised with toFront after showing.
		super.show();
		if (JavaVendor.isUnix()) {
			toFront();
		}
	}
}
