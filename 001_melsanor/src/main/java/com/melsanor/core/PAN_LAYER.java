package com.melsanor.core;

import java.io.Serializable;

/**
 * A layer of a document (or the markup layer of a user): ID, name, color (Windows RGB, -1 for
 * none), state (1 visible, 0 hidden), thawed state, read-only, printable and polarity.
 */
public class PAN_LAYER implements Serializable
{
	static final long serialVersionUID = 4506211785129846370L;

	private long m_id;
	private String m_name;
	private long m_color;
	private int m_state;
	private int m_thawedState;
	private boolean m_readOnly;
	/**
	 * Both default to true; only the copy constructor can set polarity to anything else.
	 */
	private boolean m_printable = true;
	private boolean m_polarity = true;

	public PAN_LAYER(long id, String name, long color, int state, int thawedState)
	{
		// Not read-only and printable; polarity stays true.
		this(id, name, color, state, thawedState, false, true);
	}

	public PAN_LAYER(long id, String name, long color, int state, int thawedState,
			boolean readOnly, boolean printable)
	{
		m_id = id;
		m_name = name;
		m_color = color;
		m_state = state;
		m_thawedState = thawedState;
		m_readOnly = readOnly;
		m_printable = printable;
	}

	/**
	 * Copies every field, polarity included, which the other constructors cannot set.
	 */
	public PAN_LAYER(PAN_LAYER layer)
	{
		m_id = layer.m_id;
		m_name = layer.m_name;
		m_color = layer.m_color;
		m_state = layer.m_state;
		m_thawedState = layer.m_thawedState;
		m_readOnly = layer.m_readOnly;
		m_printable = layer.m_printable;
		m_polarity = layer.m_polarity;
	}

	public long getID() { return m_id; }
	public void setID(long id) { m_id = id; }

	public String getName() { return m_name; }
	public void setName(String name) { m_name = name; }

	/** @return the color in Windows RGB layout, -1 for none */
	public long getColor() { return m_color; }
	public void setColor(long color) { m_color = color; }

	/** @return 1 if the layer shows, 0 if hidden */
	public int getState() { return m_state; }
	public void setState(int state) { m_state = state; }

	/** @return true if the layer is thawed */
	public boolean getThawedState() { return m_thawedState != 0; }
	public void setThawedState(int state) { m_thawedState = state; }
	public void setThawedState(boolean thawed) { m_thawedState = thawed ? 1 : 0; }

	public boolean isReadOnly() { return m_readOnly; }

	public boolean isPrintable() { return m_printable; }
	public void setPrintable(boolean printable) { m_printable = printable; }

	/** @return true for a positive (dark) layer, false for a negative (clear) one */
	public boolean getPolarity() { return m_polarity; }

	public String toString()
	{
		// Shows only the ID, name and state.
		return "PAN_LAYER: " + m_id + " " + m_name + " state " + m_state;
	}
}
