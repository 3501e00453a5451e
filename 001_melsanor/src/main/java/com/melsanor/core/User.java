package com.melsanor.core;

import java.io.Serializable;

/**
 * A user of a collaboration session: ID, name, host address, role (host, controller,
 * observer), whether logged on, and data the client keeps with the user (its markup layer).
 * Two users are equal when their IDs are.
 */
public class User implements Serializable
{
	static final long serialVersionUID = -6105453011470303011L;

	private UserID m_id;
	private String m_name;
	private String m_inetAddress;
	private boolean m_host;
	private boolean m_controller;
	private boolean m_observer;
	private boolean m_loggedOn;
	private Object m_userData;

	public User()
	{
		// -1 is used when no ID is known, and all such users are equal to each other.
		this(-1, null);
	}

	public User(String name)
	{
		this(-1, name);
	}

	public User(long id, String name)
	{
		m_id = new UserID(id);
		m_name = name;
	}

	public UserID getID() { return m_id; }

	public String getName() { return m_name; }
	public void setName(String name) { m_name = name; }

	/**
	 * @return the name, or the ID when the user has no name
	 */
	public String getDisplayName()
	{
		// The ID is shown only when the name is null.
		return (m_name != null) ? m_name : String.valueOf(m_id.getID());
	}

	public void setInetAddress(String address) { m_inetAddress = address; }

	public boolean isHost() { return m_host; }
	public void setHost(boolean host) { m_host = host; }

	/**
	 * No setter; only resetState changes this.
	 */
	public boolean isController() { return m_controller; }

	public boolean isObserver() { return m_observer; }
	public void setObserver(boolean observer) { m_observer = observer; }

	public boolean isLoggedOn() { return m_loggedOn; }
	public void setLoggedOn(boolean loggedOn) { m_loggedOn = loggedOn; }

	public Object getUserData() { return m_userData; }
	public void setUserData(Object data) { m_userData = data; }

	/**
	 * Clears the role and the logged on state, as for a new session.
	 */
	public void resetState()
	{
		// Name, ID, address and user data are kept.
		m_host = false;
		m_controller = false;
		m_observer = false;
		m_loggedOn = false;
	}

	public boolean equals(Object obj)
	{
		// Only the ID counts, so a renamed user stays equal and keeps its hash.
		return (obj instanceof User) && m_id.equals(((User) obj).m_id);
	}

	public int hashCode()
	{
		return m_id.hashCode();
	}

	public String toString()
	{
		return "User: " + getDisplayName() + " (" + m_id.getID() + ")";
	}
}
