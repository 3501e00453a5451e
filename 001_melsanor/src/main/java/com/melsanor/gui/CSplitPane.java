/*
 * Split pane contract for divider placement, size, border and resize weight; setDividerLocation
 * takes a proportion while getDividerLocation returns pixels.
 */
package com.melsanor.gui;

import com.melsanor.gui.border.CBorder;

public interface CSplitPane extends CContainer
{
	void setDividerBorder(CBorder border);

	int getDividerLocation();

	void setDividerLocation(double proportionalLocation);

	int getDividerSize();

	void setDividerSize(int size);

	void resetToPreferredSizes();

	void setOneTouchExpandable(boolean expandable);

	void setResizeWeight(double weight);
}
