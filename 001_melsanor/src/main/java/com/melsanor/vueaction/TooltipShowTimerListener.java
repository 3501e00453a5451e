package com.melsanor.vueaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements a timer action to be executed to show the tooltip.
 */
class TooltipShowTimerListener implements ActionListener
{
	/**
	 * Default constructor.
	 */
	TooltipShowTimerListener(final BookmarkTooltip myTooltip)
	{
		tooltip = myTooltip;
	}

	/**
	 * Displays the tooltip.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// This goes through the static onShowTimer because displayTooltip is private.
		BookmarkTooltip.onShowTimer(tooltip);
	}

	/** The parent tooltip. */
	private final BookmarkTooltip tooltip;
}
