package com.melsanor.vueframe;

import com.melsanor.gui.CTabbedPane;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Resize listener that records the width of the west tabbed pane.
 */
class TabbedPaneResizeListener extends ComponentAdapter
{
	private final VueFrame frame;

	/**
	 * Constructs the resize listener.
	 */
	TabbedPaneResizeListener(final VueFrame f)
	{
		super();
		this.frame = f;
	}

	/**
	 * Handles the tabbed pane being resized. This updates the
	 * profile to store the new width.
	 *
	 * @param e component event
	 */
	public void componentResized(final ComponentEvent e)
	{
		final Object src = e.getSource();
		if (src instanceof CTabbedPane)
		{
			// Zero widths, as when the pane is hidden, are skipped so the saved width is kept.
			final int width = ((Component) src).getWidth();
			if (width > 0)
			{
				// Each resize event writes the profile.
				this.frame.getProfile().addInteger("Options_Bars", "WestTabbedPaneWidth",
						width);
			}
		}
	}
}
