package com.melsanor.gui;

import com.melsanor.gui.border.CBorder;

public interface CSplitPane extends CContainer
{
	void setDividerBorder(CBorder border);
}
