package com.melsanor.vueaction;

import java.awt.Component;
import java.awt.Container;

/**
 * Implements a task to be executed to show or hide the markup button.
 */
class MarkupVisibilityTask implements Runnable
{
	/**
	 * Default constructor.
	 */
	MarkupVisibilityTask(final VueActionFileMarkup markup, 
		final boolean isVisible)
	{
		this.markup = markup;
		visible = isVisible;
	}

	/**
	 * Executes the runnable to set button visibility.
	 */
	public void run()
	{
		// Nothing happens when there is no button or its visibility already matches, so repeated
		// runs cause no extra layout pass.
		if (VueActionFileMarkup.getMarkupButton(markup) != null
			&& VueActionFileMarkup.getMarkupButton(markup).isVisible() != visible)
		{
			VueActionFileMarkup.getMarkupButton(markup).setVisible(visible);
			Container parent = ((Component) 
				VueActionFileMarkup.getMarkupButton(markup)).getParent();
			if (parent != null)
			{
				// The parent is validated so its layout accounts for the button appearing or
				// disappearing.
				parent.validate();
			}
		}
	}

	/** Whether the button is to be shown. */
	private final boolean visible;

	/** The parent markup action*/
	private final VueActionFileMarkup markup;
}
