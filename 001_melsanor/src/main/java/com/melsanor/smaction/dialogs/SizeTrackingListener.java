/*
 * After every resize, restores the dialog to at least the size recorded when it was shown, per
 * dimension: with 400x300 recorded, a drag to 350x320 becomes 400x320. Before a size is recorded,
 * any size stands.
 */
package com.melsanor.smaction.dialogs;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps the dialog from being resized below its recorded size.
 */
class SizeTrackingListener extends ComponentAdapter
{

	private final SMVueEntityPropsDialog owner;

	SizeTrackingListener(SMVueEntityPropsDialog dialog)
	{
		super();
		owner = dialog;
	}

	public void componentResized(ComponentEvent event)
	{
		if (SMVueEntityPropsDialog.getSizeAtShow(owner) != null)
			owner.setSize(Math.max(SMVueEntityPropsDialog.getSizeAtShow(owner).width, owner.getWidth()), Math.max(SMVueEntityPropsDialog.getSizeAtShow(owner).height, owner.getHeight()));
	}
}
