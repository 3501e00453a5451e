/*
 * Text widget contract: text, editability, caret and selection, all given as character offsets
 * into the text.
 */
package com.melsanor.gui;

import java.awt.event.TextListener;

public interface CTextComponent extends CComponent
{
	void setText(String text);

	String getText();

	void addTextListener(TextListener listener);

	void setEditable(boolean editable);

	void setCaretPosition(int position);

	int getCaretPosition();

	void select(int start, int end);

	void selectAll();

	String getSelectedText();

	int getSelectionStart();

	int getSelectionEnd();
}
