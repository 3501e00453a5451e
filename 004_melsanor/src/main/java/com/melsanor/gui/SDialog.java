/*
 * Provides a modeless JDialog whose root pane comes from GUIFactory and is handled as a CRootPane,
 * so menu bars are set through that pane. Window closing is handled after the superclass.
 * Hide-on-close only hides the dialog, dispose-on-close hides and disposes it through close(), and
 * any other close operation adds nothing.
 */
package com.melsanor.gui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.WindowConstants;

public class SDialog extends JDialog
{
	public SDialog(Frame frame, String title)
	{
		// The false argument makes the dialog modeless.
		super(frame, title, false);
	}

	public SDialog(Frame frame)
	{
		// Creates the dialog without a title.
		this(frame, null);
	}

	/** override the parent's version to instantiate our subclass version **/
	protected JRootPane createRootPane()
	{
		// JDialog calls this while it is being constructed, so the default root pane is a
		// GUIFactory one; getCRootPane and setCMenuBar rely on that cast.
		return (JRootPane) GUIFactory.createRootPane();
	}

	public void setRootPane(CRootPane newPane)
	{
		super.setRootPane((JRootPane) newPane);
	}

	public CRootPane getCRootPane()
	{
		return (CRootPane) super.getRootPane();
	}

	public void setCMenuBar(CMenuBar menuBar)
	{
		getCRootPane().setCMenuBar(menuBar);
	}

	/**
	 * Walks every ancestor and keeps the last Frame seen, so the outermost Frame wins; returns
	 * null when there is none.
	 */
	protected Frame getTopLevelParentFrame()
	{
		Frame topLevelFrame = null;
		Component c = getParent();
		while (c != null)
		{
			if (c instanceof Frame)
			{
				topLevelFrame = (Frame) c;
			}
			c = c.getParent();
		}
		return topLevelFrame;
	}

	protected void processWindowEvent(WindowEvent event)
	{
		super.processWindowEvent(event);
		if (event.getID() == WindowEvent.WINDOW_CLOSING)
		{
			switch(getDefaultCloseOperation())
			{
				case WindowConstants.HIDE_ON_CLOSE:
					setVisible(false);
					break;
				case WindowConstants.DISPOSE_ON_CLOSE:
					close();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Hides before disposing; processWindowEvent calls it for dispose-on-close, and callers can
	 * use it directly.
	 */
	public void close()
	{
		setVisible(false);
		dispose();
	}
}
