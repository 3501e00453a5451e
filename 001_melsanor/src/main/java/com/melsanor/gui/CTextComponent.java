package com.melsanor.gui;

import java.awt.event.TextListener;

public interface CTextComponent extends CComponent
{
	void setText(String text);

	String getText();

	void addTextListener(TextListener listener);
}
