/*
 * Exposes a Swing DefaultTreeCellRenderer through the CDefaultTreeCellRenderer interface by
 * forwarding the icon setters to it. Each CIcon is cast to a Swing Icon, so a CIcon that is not
 * also an Icon throws ClassCastException.
 */
package com.melsanor.gui.swing.tree;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTree;
import com.melsanor.gui.tree.CDefaultTreeCellRenderer;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DefaultTreeCellRendererAdapter implements CDefaultTreeCellRenderer {
	private DefaultTreeCellRenderer delegate = null;
	
	/**
	 * The renderer is not checked, so a null argument fails only on the first setter call.
	 */
	public DefaultTreeCellRendererAdapter(DefaultTreeCellRenderer tcr) {
		super();
		delegate = tcr;
	}

	public void setClosedIcon(CIcon newIcon) {
		delegate.setClosedIcon((Icon)newIcon);
	}
	
	public void setOpenIcon(CIcon newIcon) {
		delegate.setOpenIcon((Icon)newIcon);
	}
	
	public void setLeafIcon(CIcon newIcon) {
		delegate.setLeafIcon((Icon)newIcon);
	}
	
	public CComponent getTreeCellRendererComponent(CTree tree,Object value,boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus) {
		return null;
	}
}
