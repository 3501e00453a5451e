/*
 * Carries one collaboration notification as an integer type code, the object that raised it and an
 * optional parameter, all fixed at construction. The public constants define the codes. toString
 * renders the code through getEventName, so log output shows the constant name and the source.
 */
package com.melsanor.collaboration.event;

public class CollaborationEvent
{

	/**
	 * Holds one of the ON* codes below. The constructors don't check it, so any int is accepted,
	 * and values outside the codes print as UNKNOWN_EVENT.
	 */
	private int eventType;

	private Object source;
	
	/**
	 * An extra payload whose type depends on the event; it is null when the two-argument
	 * constructor is used.
	 */
	private Object parameter;

	// collaboration event types
	public final static int ONUSERLOGEDON = 1;

	public final static int ONUSERLOGEDOFF = 2;

	public final static int ONUSERINVITED = 3;

	public final static int ONCHATMESSAGE = 4;

    public final static int ONINITSESSION = 5;

	public final static int ONJOINSESSION = 6;

	public final static int ONLEAVESESSION = 7;

	public final static int ONREMOTEVUEEVENT = 8;

	public final static int ONREMOTEMODELEVENT = 9;
    
    public final static int ONREQUESTCONTROL = 10;

    public final static int ONGRANTCONTROL = 11;
    
    public final static int ONSETCONTROLLER = 12;
	
	public final static int ONLOCKUNLOCKVIEW = 13;
	
	public final static int ONSESSIONCLOSED = 14;
	
	public final static int ONASSIGNHOST = 15;
	
	public final static int ONREMOTEMARKUPEVENT = 16;
	
	public final static int ONDENYCONTROL = 17;
	
	public final static int ONREQUESTSETFILE = 18;
	
	public final static int ONDENYSETFILE = 19;
	
	public final static int ONINVITEUSERS = 20;
	
	public final static int ONSETFILE = 21;
	
	public final static int ONMODIFYUSERDATA = 22;
	
	public final static int ONREMOTESTATEEVENT = 23;
	
	/**
	 * Codes 1 to 23 run consecutively, but this one is 101. Any new code must stay distinct from
	 * all of them, since a duplicate case value would not compile in getEventName's switch.
	 */
	public final static int ONGRANTSETFILE = 101;

	/**
	 * Delegates with a null parameter.
	 */
	public CollaborationEvent(int eventType, Object source)
	{
		this(eventType, source, null);
	}

	public CollaborationEvent(int eventType, Object source, Object parameter)
	{
		this.eventType = eventType;
		this.source = source;
		this.parameter = parameter;
	}

	/**
	 * Returns the raw type code, for example 4 for ONCHATMESSAGE.
	 */
	public int getEvent()
	{
		return eventType;
	}

	public Object getSource()
	{
		return source;
	}
	
	public Object getParameter()
	{
		return parameter;
	}
    
    /**
     * Maps each code back to its constant's name for toString. A constant added above without a
     * matching case here prints as UNKNOWN_EVENT, so the two lists must be kept in step.
     */
    private String getEventName()
    {
        String eventName;
        switch (getEvent())
        {
            case ONUSERLOGEDON:
                eventName = "ONUSERLOGEDON";
                break;
            case ONUSERLOGEDOFF:
                eventName = "ONUSERLOGEDOFF";
                break;
            case ONUSERINVITED:
                eventName = "ONUSERINVITED";
                break;
            case ONCHATMESSAGE:
                eventName = "ONCHATMESSAGE";
                break;
            case ONINITSESSION:
                eventName = "ONINITSESSION";
                break;
            case ONJOINSESSION:
                eventName = "ONJOINSESSION";
                break;
            case ONLEAVESESSION:
                eventName = "ONLEAVESESSION";
                break;
            case ONREMOTEVUEEVENT:
                eventName = "ONREMOTEVUEEVENT";
                break;
            case ONREMOTEMODELEVENT:
                eventName = "ONREMOTEMODELEVENT";
                break;
            case ONREQUESTCONTROL:
                eventName = "ONREQUESTCONTROL";
                break;
            case ONGRANTCONTROL:
                eventName = "ONGRANTCONTROL";
                break;
            case ONSETCONTROLLER:
                eventName = "ONSETCONTROLLER";
                break;
            case ONLOCKUNLOCKVIEW:
                eventName = "ONLOCKUNLOCKVIEW";
                break;
            case ONSESSIONCLOSED:
                eventName = "ONSESSIONCLOSED";
                break;
            case ONASSIGNHOST:
                eventName = "ONASSIGNHOST";
                break;
            case ONREMOTEMARKUPEVENT:
                eventName = "ONREMOTEMARKUPEVENT";
                break;
            case ONDENYCONTROL:
                eventName = "ONDENYCONTROL";
                break;
            case ONREQUESTSETFILE:
                eventName = "ONREQUESTSETFILE";
                break;
            case ONDENYSETFILE:
                eventName = "ONDENYSETFILE";
                break;
            case ONGRANTSETFILE:
                eventName = "ONGRANTSETFILE";
                break;
            case ONINVITEUSERS:
                eventName = "ONINVITEUSERS";
                break;
            case ONSETFILE:
                eventName = "ONSETFILE";
                break;
            case ONMODIFYUSERDATA:
                eventName = "ONMODIFYUSERDATA";
                break;
            case ONREMOTESTATEEVENT:
                eventName = "ONREMOTESTATEEVENT";
                break;
            default:
                eventName = "UNKNOWN_EVENT";
                break;
        }
        return eventName;
    }
	
	/**
	 * Example: new CollaborationEvent(ONJOINSESSION, src) prints "CollaborationEvent ONJOINSESSION
	 * source=" followed by src's toString, or "null" when the source is null. The parameter is not
	 * shown.
	 */
	public String toString()
    {
        return new StringBuffer()
            .append("CollaborationEvent ").append(getEventName())
            .append(" source=").append(getSource()).toString();
    }
}
