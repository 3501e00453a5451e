package com.melsanor.gui;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Panel with a title that shows one content component at a time.
 */
public interface CTitledPanel extends CPanel
{
	void setTitle(String title);

	void setContent(Component content);

	/**
	 * The size is for the content, not the whole panel with its title.
	 */
	void setContentPreferredSize(Dimension size);
}
