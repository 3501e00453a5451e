/*
 * Adapts either a Swing Icon or a CIcon to both interfaces at once. It stores whichever it was
 * given as an Object, and each paint and size call checks that object's type and forwards to it.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Wraps an Icon or a CIcon so it can be used in a TreeTable or Table
 */
class IconAdapter extends JComponent implements CIcon, Icon {
	private Object icon;
	
	IconAdapter(Icon icon)
	{
		this.icon = icon;
	}

	IconAdapter(CIcon icon)
	{
		this.icon = icon;

		if ( icon != null )
			setName(icon.getName());
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		if (icon instanceof Icon)
			((Icon)icon).paintIcon(c, g, x, y);
		else if (icon instanceof CIcon)
			((CIcon)icon).paintIcon(c, g, x, y);
	}

	public int getIconWidth()
	{
		if (icon instanceof Icon)
			return ((Icon)icon).getIconWidth();
		else if (icon instanceof CIcon)
			return ((CIcon)icon).getIconWidth();

		// A null wrapped icon matches neither branch, so it paints nothing and reports a size of
		// zero.
		return 0;
	}

	public int getIconHeight()
	{
		if (icon instanceof Icon)
			return ((Icon)icon).getIconHeight();
		else if (icon instanceof CIcon)
			return ((CIcon)icon).getIconHeight();

		return 0;
	}

	Object getIcon() {
		return icon;
	}
	
	@Override
	public void setName(String name) {
		super.setName(name);
	}
}
