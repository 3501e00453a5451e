package com.melsanor.core;

import java.io.Serializable;

/**
 * A bookmark of a document: its place in the bookmark tree (ID, parent, level), its name, the
 * target it goes to and its state (2 open, 0 closed).
 */
public class PAN_BOOKMARK implements Serializable
{
	static final long serialVersionUID = -913453307442426474L;

	private int m_id;
	private int m_parentID;
	private int m_level;
	private String m_name;
	private String m_target;
	/**
	 * Not set by the constructor, so a new bookmark starts at 0 (closed) until setState is called.
	 */
	private int m_state;

	public PAN_BOOKMARK(int id, int parentID, int level, String name, String target)
	{
		m_id = id;
		// The parent ID and level are stored as given; nothing here checks them against each
		// other.
		m_parentID = parentID;
		m_level = level;
		m_name = name;
		m_target = target;
	}

	public int getID() { return m_id; }
	public int getParentID() { return m_parentID; }
	public int getLevel() { return m_level; }
	public String getName() { return m_name; }
	public String getTarget() { return m_target; }

	public int getState() { return m_state; }
	public void setState(int state) { m_state = state; }
}
