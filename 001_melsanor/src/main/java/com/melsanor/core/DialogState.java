package com.melsanor.core;

import java.io.Serializable;

/**
 * The state of a dialog sent to the other members of a collaboration session: which dialog,
 * the command (button) given, and the values of its fields.
 */
public class DialogState implements Serializable
{
	static final long serialVersionUID = -5549914547460417546L;

	private int m_dialogIndex;
	private int m_command;
	/**
	 * The state travels with the dialog, so it must be serializable, or writing the whole object
	 * fails.
	 */
	private Object m_state;

	public DialogState(int dialogIndex, int command, Object state)
	{
		m_dialogIndex = dialogIndex;
		m_command = command;
		m_state = state;
	}

	public int getDialogIndex() { return m_dialogIndex; }
	public int getCommand() { return m_command; }
	public Object getState() { return m_state; }
}
