/*
 * Declares a multi-line text component with alignment, tab size, wrapping and appending.
 */
package com.melsanor.gui;

public interface CTextArea extends CTextComponent
{
	/**
	 * Values accepted by setAlignment.
	 */
	public static final int ALIGN_LEFT   = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT  = 2;

	public void setAlignment(int align);

	public void setTabSize(int size);

	public void setLineWrap(boolean wrap);

	public void setWrapStyleWord(boolean b);

	public void append(String o);
}
