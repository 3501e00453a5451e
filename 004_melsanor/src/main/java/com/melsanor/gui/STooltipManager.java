/*
 * Shows a delayed tool tip for one component using an SMessageWindow and two one-shot timers.
 * showTipWindow stores the text and location, then either shows the tip at once or arms the show
 * timer. When the tip appears, the dismiss timer starts and hides it after its delay.
 * hideTipWindow cancels both timers, and destroy also disposes the window, which is created on
 * first use and reused afterwards.
 */
package com.melsanor.gui;

import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class STooltipManager
{
	/**
	 * Defaults in milliseconds: 500 before showing and 5000 before hiding.
	 */
	private static final int INITIAL_DELAY = 500;
	private static final int DISMISS_DELAY = 5000;
	
	private Component component = null;
	private CTimer showTimer = null;
	private CTimer dismissTimer = null;
	private SMessageWindow tipWindow = null;
	private Point tipLocation = null;
	private String tipText = null;
	
	public STooltipManager(Component component)
	{
		this(component, INITIAL_DELAY, DISMISS_DELAY);
	}
	
	public STooltipManager(Component component, int initialDelay, int dismissDelay)
	{
		this.component = component;
		this.showTimer = GUIFactory.createTimer(initialDelay, new ShowTipListener());
		// Both timers fire once; restart rearms them for each tip.
		showTimer.setRepeats(false);
		this.dismissTimer = GUIFactory.createTimer(dismissDelay, new HideTipListener());
		dismissTimer.setRepeats(false);
	}
	
	public void showTipWindow(Component sourceComponent, String tipText, Point tipLocation, int millis)
	{
		if (component instanceof SFrame)
		{			
			// Don't show tool tip if a popup menu is showing.
			CRootPane rootPane = ((SFrame)component).getCRootPane();
			// Skips the tip while the frame's root pane reports a popup open for the source
			// component.
			if (rootPane != null && rootPane.isPopupShowing(sourceComponent))
			{					
				return;
			}
		}		
		
		this.tipLocation = tipLocation;
		this.tipText = tipText;
		// Null text or a null location hides any tip and a delay of 0 shows the tip at once; a
		// negative delay uses the 500 ms constant, not the initial delay given to the constructor.
		if (this.tipLocation == null || this.tipText == null)
		{
			hideTipWindow();
		}
		else if (millis == 0)
		{
			showTip();
		}
		else
		{
			if (millis < 0)
			{
				millis = INITIAL_DELAY;
			}
			showTimer.setInitialDelay(millis);
			// restart drops a pending show, so only the latest request appears.
			showTimer.restart();
		}
	}
	
	public void hideTipWindow()
	{
		showTimer.stop();
		dismissTimer.stop();
		if (tipWindow != null)
		{
			tipWindow.setVisible(false);
		}
	}
	
	private void showTip()
	{
		// The window is created on first use with the managed component as its parent; if creation
		// fails, the failure is logged and nothing is shown.
		Component component = this.component;
		if (tipWindow != null)
		{
			tipWindow.setVisible(false);
		}
		else
		{
		    try 
			{
            	tipWindow = new SMessageWindow(component);
			} 
            catch (Throwable e) 
			{
				Messages.debugMsg(20, "Unable to create tool tip");
			}
		}
		
		Point tipLocation = this.tipLocation;
		String tipText = this.tipText;
		// Blank or whitespace-only text shows no tip and starts no dismiss timer.
		if (tipWindow != null && tipLocation != null && tipText != null && tipText.trim().length() > 0)
		{
			tipWindow.setText(tipText);
			tipWindow.setLocation(tipLocation);
			tipWindow.setVisible(true);
			dismissTimer.restart();
		}
	}
	
	public void destroy()
	{
		showTimer.stop();
		dismissTimer.stop();
		if (tipWindow != null)
		{
			tipWindow.setVisible(false);
			tipWindow.dispose();
		}
	}
	
	class ShowTipListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			showTip();
		}
	}
	
	class HideTipListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			hideTipWindow();
		}
	}
}
