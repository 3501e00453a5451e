package com.melsanor.gui;

import com.melsanor.util.JavaVendor;
import com.melsanor.util.Repainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Container that paints without clearing in update, and routes repaints
 * through the Repainter on older Java versions.
 */
public class SContainer extends Container {
	static final long serialVersionUID = 405166852787482437L;

	/* (non-Javadoc)
	 * @see java.awt.Container#update(java.awt.Graphics)
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/* (non-Javadoc)
	 * @see java.awt.Container#repaint()
	 */
	public void repaint() {
		// Routes through repaint(long) so the full-size check and version switch apply to every
		// repaint.
		repaint(0);
	}

	/* (non-Javadoc)
	 * @see java.awt.Container#repaint(long)
	 */
	public void repaint(long tm) {
		Dimension d = getSize();

		// A container with no width or height gets no repaint request at all.
		if (d.width > 0 && d.height > 0) {
			repaint(tm, 0, 0, d.width, d.height);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.Container#repaint(long, int, int, int, int)
	 */
	public void repaint(long tm, int x, int y, int width, int height) {
		// Plain string comparison against the version text; versions comparing at or above "118"
		// use the standard AWT repaint, older ones go through Repainter.
		if ("118".compareTo(JavaVendor.getVersion()) <= 0) {
			//newer java versions use the standard awt repaint
			super.repaint(tm, x, y, width, height);
		} else {
			Repainter.repaint(this, tm, x, y, width, height);
		}
	}
}
