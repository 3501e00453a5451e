package com.melsanor.gui.swing;

import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

public class WrappingPopupMenu extends javax.swing.JPopupMenu implements CPopupMenu
{
	/**
	 * When set, every menu call goes to this popup instead of this menu.
	 */
	private JPopupMenu delegate = null;

	public WrappingPopupMenu()
	{
		super();
		applyEmptyBorder();
	}

	/**
	 * This constructor does not apply the Windows empty border.
	 */
	WrappingPopupMenu(JPopupMenu popupMenu)
	{
		super();
		this.delegate = popupMenu;
	}

	public void setBorder(com.melsanor.gui.border.CBorder border)
	{
		if (delegate != null)
			delegate.setBorder((javax.swing.border.Border)border);
		else
			super.setBorder((javax.swing.border.Border)border);
	}

	/**
	 * Specifies the Component Object to be added
	 * @param item		The Component which is to be added
	 */
	public CMenuItem add(CMenuItem item)
	{
		if (delegate != null)
			return (CMenuItem)delegate.add((JMenuItem)item);
		else
			return (CMenuItem)super.add((JMenuItem)item);
	}
	
	public CPopupMenuSeparator add(CPopupMenuSeparator separator)
	{
		if (delegate != null)
			delegate.add((Component)separator);
		else
			super.add((Component)separator);
		return separator;
	}

	public CPopupMenuSeparator insert(CPopupMenuSeparator separator, int index)
	{
		if (delegate != null)
			delegate.insert((Component)separator, index);
		else
			super.insert((Component)separator, index);
		return separator;
	}

	/**
	 * insert a component into the menu
	 * @param item		The Component which is to be added
	 * @param index		The index whereat is to be added
	 */
	public CMenuItem insert(CMenuItem item, int index)
	{
		if (delegate != null)
			delegate.insert((Component)item, index);
			else
			 super.insert((Component)item, index);
		return item;
	}

	/**
	 * Set the Component object that should be
	 * used to find the Window parent when the popup menu is not showing
	 *
	 * @param invoker	-the Component object that should beused to find the parent
	 */
	public void setInvoker(Component invoker)
	{
		if (delegate != null)
			delegate.setInvoker(invoker);
		else
			super.setInvoker(invoker);
	}

	/**
	 * Return the invoker of this popup menu
	 * @return		Return the Component invoing the current
	 */
	public Component getInvoker()
	{
		if (delegate != null)
			return delegate.getInvoker();
		else
			return super.getInvoker();
	}

	/**
	 * Show the popup menu
	 * @param invoker	The component displays the pop-up menu
	 *
	 * @param	x		This number represent the X-axis position in the component's coordinate space
	 *
	 * @param	y		This number represent the Y-axis position in the component's coordinate space
	 */
	public void show(Component invoker, int x, int y)
	{
		if (delegate != null)
			delegate.show(invoker, x, y);
		else
			super.show(invoker, x, y);
	}

	/**
	 * reset the selected component
	 * @param sel		The selected Component Object
	 */
	public void setSelected(Component sel)
	{
		if (delegate != null)
			delegate.setSelected(sel);
		else
			super.setSelected(sel);
	}

	/**
	 * Return the visibility of the delegate, or of this menu if there is none
	 */
	public boolean isVisible()
	{
		if (delegate != null)
			return delegate.isVisible();
		else
			return super.isVisible();
	}

	/**
	 * Nothing happens if visibility is unchanged, so the stack never gets duplicates or stray
	 * removals.
	 */
	public void setVisible(boolean b)
	{
		if (b == isVisible())
			return;
		if (delegate != null)
		{
			// SRootPane.popupMenuStack tracks the shown popup, the delegate if set, else this
			// menu; entries are added on show and removed on hide.
			if (b)
				SRootPane.popupMenuStack.addElement(delegate);
			else
				SRootPane.popupMenuStack.removeElement(delegate);
			delegate.setVisible(b);
		}
		else
		{
			if (b)
				SRootPane.popupMenuStack.addElement(this);	
			else
				SRootPane.popupMenuStack.removeElement(this);	
			super.setVisible(b);
		}
	}
	
	/**
	 * The Component hide call is routed through setVisible so the popup stack stays in step.
	 */
	public synchronized void hide()
	{
		this.setVisible(false);
	}
	
	private void applyEmptyBorder()
	{
		if ( SwingObjectCreator.isWindowsLookAndFeel() )
		{
			JPopupMenu menu = this;
			if (this.delegate != null) menu = this.delegate;
			Border existingBorder = menu.getBorder();
			// One pixel of inner space at top and bottom is kept inside any existing border.
			Border insideBorder = BorderFactory.createEmptyBorder(1,0,1,0);
			Border myBorder =  null;
			if ( existingBorder != null )
			{
				myBorder = BorderFactory.createCompoundBorder(existingBorder, insideBorder); 
				menu.setBorder(myBorder);
			}
			else
				menu.setBorder(insideBorder);
		}
	}
}
