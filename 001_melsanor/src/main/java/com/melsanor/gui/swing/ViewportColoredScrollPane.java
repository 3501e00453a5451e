/*
 * Keeps a scroll pane's viewport background equal to its view's background whenever a view is set,
 * whether through the constructor or either setViewportView overload, so uncovered viewport area
 * matches the view.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CScrollPane;

import java.awt.Color;

/**
 * This is just a complicated mechanism to ensure that
 * a ScrollPane's viewport has a matching background color
 * with its underlying component.
 */
public class ViewportColoredScrollPane extends javax.swing.JScrollPane implements CScrollPane
{

	public ViewportColoredScrollPane()
	{
		super();
	}
	
	public ViewportColoredScrollPane(CComponent view)
	{
		super((java.awt.Component)view);
		syncViewportBackground((java.awt.Component)view);
	}
	
	public void setBorder(com.melsanor.gui.border.CBorder border) {super.setBorder((javax.swing.border.Border)border);}
	/**
	 * Forwards to the Component overload, so the background sync also runs for CComponent views.
	 */
	public void setViewportView(com.melsanor.gui.CComponent view) {setViewportView((java.awt.Component)view);}
	public void setViewportView(java.awt.Component view)
	{
		super.setViewportView(view);
		syncViewportBackground(view);		
	}
	
	private void syncViewportBackground(java.awt.Component view)
	{
		javax.swing.JViewport viewport = this.getViewport();
		Color desiredBackground = view.getBackground();
		// A view with a null background leaves the viewport color unchanged.
		if ( viewport != null && desiredBackground != null )
			this.getViewport().setBackground(desiredBackground);
	}
}
