package com.melsanor.gui.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EtchedBorder;

/**
 * To bypass the border handling in split panes, this flag lets a user set etched borders
 * flat, with one being the highlight color and the other being the shadow
 * color. Only used internally by SplitPanes.
 */
class FlatEtchedBorder extends EtchedBorder {
	boolean enabled = false;
	private final SwingSplitPane owner;

	FlatEtchedBorder(SwingSplitPane owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Paints the etched border. This replaces the default etched border paint behavior and
	 * handles whether or not the border is "lowered" or raised appropriately.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// When not enabled, nothing is painted, so the border only reserves its insets.
		if (enabled){
			// Shrinking by one keeps the second line of each pair inside the area.
			width--;
			height--;
			g.translate(x, y);			
			g.setColor(etchType == EtchedBorder.LOWERED ? getShadowColor(c) : getHighlightColor(c));  
			// Top and bottom lines only; no vertical edges are drawn, giving a flat look.
			g.drawLine(0, 0,   width-1, 	0);
			g.drawLine(0, height-1,   width-1, height-1);
			g.setColor(etchType == EtchedBorder.LOWERED ? getHighlightColor(c) : getShadowColor(c));  
			g.drawLine(1, 1,   width-2, 	1);
			g.drawLine(0, height-2,   width-2, height-2);
			g.translate(-x, -y);
		}
	}
}
