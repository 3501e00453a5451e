/*
 * Scroll pane that holds a text area, reached through getTextArea.
 */
package com.melsanor.gui;

public interface CTextScrollPane extends CScrollPane
{
	CTextArea getTextArea();
}
