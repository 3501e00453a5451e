package com.melsanor.gui;

import java.util.Date;

/**
 * Date picking widget that can also be shown as a popup at a chosen position.
 */
public interface CDateChooser extends CComponent
{
	Date getDate();

	void setDate(Date date);

	/**
	 * The first date that can be picked.
	 */
	void setStartDate(Date date);

	void setChangeListener(CChangeListener listener);

	/**
	 * Shows the chooser as a popup at x, y relative to its owner.
	 */
	void showPopup(int x, int y);
}
