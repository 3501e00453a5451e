package com.melsanor.gui;

import java.awt.Component;

public interface CScrollPane extends CContainer
{
	/**
	 * The view is the component scrolled inside the viewport.
	 */
	void setViewportView(Component view);

	/**
	 * Same as setViewportView(Component) for a toolkit component.
	 */
	void setViewportView(CComponent view);
}
