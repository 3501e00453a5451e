/*
 * A JSplitPane behind the CSplitPane interface, with a 6-pixel divider whose border can be
 * replaced. When the divider border is set to null, the pane's own FlatEtchedBorder is installed
 * with its enabled flag cleared, and a HoverHighlighter is attached to the divider's mouse events.
 * Setting any other border detaches that highlighter. The divider border changes only take effect
 * under a BasicSplitPaneUI.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CSplitPane;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class SwingSplitPane extends JSplitPane implements CSplitPane {
	private FlatEtchedBorder dividerBorder = new FlatEtchedBorder(this);
	private HoverHighlighter dividerListener = null;

	public SwingSplitPane(int orientation, CComponent left, CComponent right) {
		super();
		// An argument of 0 selects SwingConstants.VERTICAL; every other value selects HORIZONTAL.
		if (orientation == 0) {
			super.setOrientation(SwingConstants.VERTICAL);
		}else {
			super.setOrientation(SwingConstants.HORIZONTAL);
		}
		super.setBorder((EmptyBorder)null);
    super.setLeftComponent((Component)left);
		super.setBorder((EmptyBorder)null);
    super.setRightComponent((Component)right);
		super.setDividerSize(6);
		// The pane starts with a non-null empty border, so no hover highlighter is installed until
		// null is passed.
		applyDividerBorder(BorderFactory.createEmptyBorder());
	}

	/**
	 * Borders other than SEmptyBorder are ignored without notice.
	 */
	public void setBorder(CBorder border) {
		// a null border is accepted as well
		if (null == border || border instanceof com.melsanor.gui.swing.border.SEmptyBorder)
			super.setBorder((EmptyBorder)border);
	}

	public void setDividerBorder(CBorder border) {
		if (null == border || border instanceof Border)
			applyDividerBorder((Border)border);
	}

	private void applyDividerBorder(Border border) {
		SplitPaneUI ui = getUI();
		// we only work with the basic UI
		if (ui instanceof BasicSplitPaneUI) {
			BasicSplitPaneDivider divider = ((BasicSplitPaneUI)ui).getDivider();
			if (border == null) {
				// The highlighter is created once and reused across repeated null calls.
				if (dividerListener == null) {
					dividerListener = new HoverHighlighter(this);
					divider.addMouseListener(dividerListener);
				}
				dividerBorder.enabled = false;
				border = dividerBorder;
			} else if (dividerListener != null && dividerBorder != border) {
				/* we have a new, non-default border, so uninstall the hover-highlighter */
				divider.removeMouseListener(dividerListener);
				dividerListener = null;
			}
			divider.setBorder(border);
		}
	}

	static FlatEtchedBorder getDividerBorder(SwingSplitPane pane) {
		return pane.dividerBorder;
	}
}
