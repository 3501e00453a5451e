package com.melsanor.core;

import java.io.Serializable;

/**
 * This class uniquely identifies a collaboration sessionID.
 * As a preliminary implementation, it just holds a long value which can be used to compare with another object.
 */
public final class CollaborationSessionID implements Serializable, DMSContext 
{
    // for serialization support
    static final long serialVersionUID = 7375116613737858432L;   
    
    /**
     * Any ID with session value 0 equals NULLID, including those made by the no-argument
     * constructor.
     */
    public static final CollaborationSessionID NULLID = new CollaborationSessionID(0);
    private long m_id;
    private String m_dmsSessionID;
    
    // correlation fields with DMS, per session
    private String m_sessionData = null;
    private String m_dmsIndex = null;

    /**
     * Constructor which initializes the id to zero
     */
    public CollaborationSessionID()
    {
	this(0);
    }

    /**
     * Constructor
     *
     * @param id
     */
    public CollaborationSessionID(long id)
    {
	this(id, null);
    }
    
    /**
     * Constructor
     *
     * @param id
     * @param dmsSessionID
     */
    public CollaborationSessionID(long id, String dmsSessionID)
    {
	m_id = id;
	m_dmsSessionID = dmsSessionID;
    }

    /**
     * Sets the id
     *
     * @param id
     */
    public void setSessionID(long id)
    {
	m_id = id;
    }

    /**
     * Returns the id
     *
     * @return id
     */
    public long getSessionID()
    {
	return m_id;
    }

    /**
     * Sets the DMS Session ID
     *
     * @param id
     */
    public void setDMSSessionID(String id)
    {
	m_dmsSessionID = id;
    }
    
    /**
     * Returns the DMS session ID
     *
     * @return id
     */
    public String getDMSSessionID()
    {
	return m_dmsSessionID;
    }
    
    /**
     * set the information to correlate between session and DMS
     */
    public void setSessionData(String data)
    {
    	m_sessionData = data;
    }

    /**
     * Gets the correlated session data.
     *
     * @return session data
     */
    public String getSessionData()
    {
	return m_sessionData;
    }
    
    /**
     * Sets the correlated index in DMS
     *
     * @param index DMS index
     */
    public void setDMSIndex(String index)
    {
	m_dmsIndex = index;
    }

    /**
     * Gets the DMS index
     *
     * @return index
     */
    public String getDMSIndex()
    {
	return m_dmsIndex;
    }

    /**
     * Gets the DMS information, made from the DMS index
     *
     * @return DMS information, null if no DMS index
     */
    public DMSInfo getDMSInfo()
    {
	return (m_dmsIndex != null) ? new DMSInfo(m_dmsIndex) : null;
    }

    /**
     * Sets the DMS index from the DMS information
     *
     * @param dmsInfo DMS information, null for none
     */
    public void setDMSInfo(DMSInfo dmsInfo)
    {
	m_dmsIndex = (dmsInfo != null) ? dmsInfo.getUrl() : null;
    }

    /**
     * Checks to see if this session is associated with DMS
     *
     * @return true if associated with DMS
     */
    public boolean isDMS()
    {
	// DMS association depends only on the DMS index, not on the DMS session ID.
	return (getDMSIndex()!=null);
    }
				      
						
    /**
     * Returns true if id passed in as argument is the same as this one
     */
    public boolean equals(CollaborationSessionID id)
    {
	// Equality and the hash use only the numeric session ID; the DMS fields and session data are
	// ignored.
	return (id!=null && getSessionID()==id.getSessionID());
    }
    
    /**
     * Returns true if obj passed in as argument is the same as this one
     */
    public boolean equals(Object obj)
    {
	if (obj instanceof CollaborationSessionID)
	    return equals((CollaborationSessionID) obj);
	else
	    return false;
    }

    public String toString()
    {
	return "CollaborationSessionID: " + getSessionID();
    }

    public int hashCode() {
    	// Hashes the same long that equals compares, so equal IDs always hash alike.
    	return (new Long(getSessionID())).hashCode();
    }
}
