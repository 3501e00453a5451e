package com.melsanor.core;

import java.io.Serializable;

/**
 * The result of comparing an entity of the first model with one of the second.
 */
public class CompareState implements Serializable
{
	/**
	 * Serialized instances stay readable only while this value and the three int fields match on
	 * both sides.
	 */
	static final long serialVersionUID = 7151985203340226717L;

	private int m_firstEntityID;
	private int m_secondEntityID;
	private int m_state;

	public CompareState(int firstEntityID, int secondEntityID, int state)
	{
		m_firstEntityID = firstEntityID;
		m_secondEntityID = secondEntityID;
		m_state = state;
	}

	public int getFirstEntityID() { return m_firstEntityID; }
	public int getSecondEntityID() { return m_secondEntityID; }
	public int getState() { return m_state; }
}
