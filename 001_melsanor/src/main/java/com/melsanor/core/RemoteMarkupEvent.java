/*
 * Carries one markup notification: an event code from the constants below, the sender ID passed on
 * to RemoteEvent, the ID of the entity concerned and an optional parameter object. The
 * three-argument constructor fills the entity ID with ROOTID. toString turns the code back into
 * its constant name for logging.
 */
package com.melsanor.core;

/******************************************************************************

    NAME:   RemoteMarkupEvent

    SYNOPSIS:

    This remote markup event class encompasses all Markup event messages.

    DERIVED FROM:

		RemoteEvent, c.f.

******************************************************************************/

public class
RemoteMarkupEvent extends RemoteEvent
{
	/**
	 * The codes are not consecutive. RemoteMessageEvent passes its own code, 101, through the same
	 * RemoteEvent constructor argument, so a new code here needs a value that neither class
	 * already uses.
	 */
	public static final int ONFIRED = 2;
	public static final int ONENTITYADDED = 3;
	public static final int ONSELECTIONCHANGED = 4;
	public static final int ONENTITYREMOVED = 5;
	public static final int ONMARKUPCHANGED = 12;
	public static final int ONMARKUPOPENED = 17;
	public static final int ONLAYERADDED = 18;
	public static final int ONMARKUPDELETEALL = 19;
	public static final int ONMARKUPUNDO = 20;
	public static final int ONMARKUPREDO = 21;
	public static final int ONENTITYCHANGED = 22;
	public static final int ONMARKUPINFO = 23;
	public static final int ONENTITIESFILTERED = 24;

	public static final long ROOTID = -100;
    /**
     * This is fixed so that serialized events stay readable after edits that would change the
     * computed UID.
     */
    static final long serialVersionUID = -7238245596330954574L;

    private long m_id;
	private Object m_param;

	public
	RemoteMarkupEvent(int event, long sourceID, Object param)
	{
		// Delegates with ROOTID, -100, as the entity ID.
		this(event, sourceID, ROOTID, param);
	}//end RemoteMarkupEvent

	public
	RemoteMarkupEvent(int event, long sourceID, long id, Object param)
	{
		super(event, sourceID);
		m_id = id;
		m_param = param;
	}//end RemoteMarkupEvent

	public Object getParameter()	{ return m_param; }
	public long getID() 			{ return m_id; }

	public String
	toString()
	{
		String s = "RemoteMarkupEvent source="  + getSourceID() + " event=";

		switch (getEvent())
		{
			case ONFIRED:          		s += "ONFIRED"; break;
			case ONENTITYADDED:    		s += "ONENTITYADDED"; break;
			case ONSELECTIONCHANGED:    s += "ONSELECTIONCHANGED"; break;
			case ONENTITYREMOVED:  		s += "ONENTITYREMOVED"; break;
			case ONMARKUPCHANGED:  		s += "ONMARKUPCHANGED"; break;
			case ONLAYERADDED:     		s += "ONLAYERADDED"; break;
			case ONMARKUPDELETEALL:		s += "ONMARKUPDELETEALL"; break;
			case ONMARKUPUNDO:	   		s += "ONMARKUPUNDO"; break;
			case ONMARKUPREDO:	   		s += "ONMARKUPREDO"; break;
			case ONENTITYCHANGED:  		s += "ONENTITYCHANGED"; break;
			case ONMARKUPINFO:	   		s += "ONMARKUPINFO"; break;
			// Any code without a case here, such as 99, prints as "Unknown Event (99)".
			default:	                s += "Unknown Event (" + getEvent() + ")"; break;
		}
		// The entity ID is appended for every code, so events built with the shorter constructor
		// show -100.
		s += " - Entity ID = " + getID();

		return s;
	}
}//end class RemoteMarkupEvent
