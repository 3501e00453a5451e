package com.melsanor.core;

import java.io.Serializable;

/**
 * Base of the events sent between the members of a collaboration session: the event code,
 * the user that sent it, the users it goes to (null for all) and the bean it belongs to.
 */
public class RemoteEvent implements Serializable
{
	static final long serialVersionUID = -4415468916361520379L;

	private int m_event;
	private long m_sourceID;
	private long[] m_destinationIDs;
	/**
	 * No constructor sets this; it stays null until setClbBeanID.
	 */
	private ClbBeanID m_clbBeanID;

	public RemoteEvent(int event, long sourceID)
	{
		// No destination list, so the event goes to all users.
		this(event, sourceID, null);
	}

	public RemoteEvent(int event, long sourceID, long[] destinationIDs)
	{
		m_event = event;
		m_sourceID = sourceID;
		// Kept as given, not copied.
		m_destinationIDs = destinationIDs;
	}

	public int getEvent()
	{
		return m_event;
	}

	public long getSourceID()
	{
		return m_sourceID;
	}

	/**
	 * @return the IDs of the users the event is sent to, null for all users
	 */
	public long[] getDestinationIDs()
	{
		return m_destinationIDs;
	}

	public ClbBeanID getClbBeanID()
	{
		return m_clbBeanID;
	}

	public void setClbBeanID(ClbBeanID clbBeanID)
	{
		m_clbBeanID = clbBeanID;
	}
}
