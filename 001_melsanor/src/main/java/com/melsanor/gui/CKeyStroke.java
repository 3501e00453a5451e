package com.melsanor.gui;

/**
 * Also works as a factory: an instance hands out key strokes for code and modifier pairs.
 */
public interface CKeyStroke
{
	/**
	 * Returns the key stroke of a key code and modifier mask (the AWT KeyEvent and InputEvent
	 * values).
	 */
	CKeyStroke getCKeyStroke(int keyCode, int modifiers);
}
