/*
 * Wraps a long session number, with an optional collaboration session attached, and treats 0 as
 * the null session. Equality and hashing depend only on the number, so two IDs with the same
 * number but different collaboration sessions are equal.
 */
package com.melsanor.core;

import java.io.Serializable;

public class SessionID implements Serializable
{
	static final long serialVersionUID = 7380234488290227880L;
	
	/** Session ID instance representing a null value. */
	public static final SessionID NULLID = new SessionID(0);
		
	private long m_session= 0L;

	private CollaborationSessionID m_clbSessionID = null;
	
	public SessionID()
	{
		m_session= 0L;
	}
	
	public SessionID(long sessionID)
	{
		this.setSessionID(sessionID);	
	}
	
	
	public long getSessionID()
	{
		return m_session;
	}
	
	public long getID()
	{
		return m_session;
	}

	public void setSessionID(long sessionID)
	{
		m_session= sessionID;
	}
	
	public void setClbSessionID(CollaborationSessionID sessID)
	{
		m_clbSessionID = sessID;
	}
	
	public CollaborationSessionID getClbSessionID()
	{
		return m_clbSessionID;
	}
	
	public String getDMSClbSessionID()
	{
		return m_clbSessionID == null ? null : 
			m_clbSessionID.getDMSSessionID();
	}

	public boolean isNullSessionID()
	{
		// True for NULLID and for an object from the no-argument constructor, both of which hold
		// 0.
		return m_session == 0L;
	}
	
	public boolean equals(SessionID sessionID) {
		return sessionID != null && getSessionID() == sessionID.getSessionID();
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (o instanceof SessionID) {
			return equals((SessionID)o);
		}
		else {
			return false;
		}
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("SessionID: ");
		buf.append(getSessionID());
		return buf.toString();
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Matches Long's hash of the number, which stays consistent with equals since both read
		// only the session value.
		return (new Long(getSessionID())).hashCode();
	}
	
}
