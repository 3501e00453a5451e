package com.melsanor.core;

import java.io.Serializable;

/**
 * ClbBeanID is used to uniquely identify a java bean implementing remote java
 * interfaces.  Needs to be unique within a SessionID context this name does
 * doesn't fully express this restriction.  In most cases, clients the
 * RemoteObjectID class should be used instead of this one.  It is necessary
 * to differentiate between collaboration and vcet beans which may otherwise
 * conflict.
 */
public class ClbBeanID implements Serializable
{
    // for serialization support
    static final long serialVersionUID = 410454130224167013L;   
    
    /**
     * The ID with source 0 and bean 0.
     */
    public static final ClbBeanID TOP_LEVEL_ID = new ClbBeanID(0,0);
    
    private long m_srcID;
    private long m_beanID;
    
    public ClbBeanID( long sourceID, long beanID )
    {
	m_srcID = sourceID;
	m_beanID = beanID;
    }
    
    public ClbBeanID( ClbBeanID oldClbBeanID )
    {
	m_srcID  = oldClbBeanID.m_srcID;
	m_beanID = oldClbBeanID.m_beanID;
    }
    
    /**
     * Source and bean IDs are equal only if both fields match.
     */
    public int hashCode()
    {
	// Locks in 32 bits for source id and bean id.
	long i = ( m_srcID + ( m_beanID << 32L ) );
	// The bean ID is shifted into the high 32 bits and added to the source ID, then the halves are
	// folded by XOR. With src 1 and bean 2, i is 0x200000001 and the hash is 3.
	return ( int ) ( i ^ ( i>>>32L ) );
    }
    
    public boolean equals( Object otherObj )
    {
	if ( otherObj instanceof ClbBeanID )
	    return equals( ( ClbBeanID )otherObj );
	return false;
    }
    
    public boolean equals( ClbBeanID otherClbBeanID )
    {
	if ( otherClbBeanID == null )
	    return false;
	else if ( ( m_srcID == otherClbBeanID.m_srcID ) &&
		  ( m_beanID == otherClbBeanID.m_beanID ) )
	    return true;
	else
	    return false;
    }
    
    public String toString()
    {
	return "SourceID: " + m_srcID + " BeanID: " + m_beanID;
    }
}
