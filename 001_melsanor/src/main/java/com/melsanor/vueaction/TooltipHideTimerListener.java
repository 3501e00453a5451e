package com.melsanor.vueaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements a timer action to be executed to hide the tooltip.
 */
class TooltipHideTimerListener implements ActionListener
{
	/**
	 * Default constructor.
	 */
	TooltipHideTimerListener(final BookmarkTooltip myTooltip)
	{
		tooltip = myTooltip;
	}

	/**
	 * Hides the tooltip.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Expiry of the hide timer also stops the show timer, since hide stops both.
		tooltip.hide();
	}

	/** The parent tooltip. */
	private final BookmarkTooltip tooltip;
}
