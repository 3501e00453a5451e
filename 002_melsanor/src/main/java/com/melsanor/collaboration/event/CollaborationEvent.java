package com.melsanor.collaboration.event;

/**
 * Class responsible for storing the data related to collaboration events.
 * 
 */
public class CollaborationEvent {

    public static final int ONUSERLOGEDON = 1;
    public static final int ONUSERLOGEDOFF = 2;
    public static final int ONUSERINVITED = 3;
    public static final int ONCHATMESSAGE = 4;
    
    /**
     * This signals that a new collaboration session has been initiated.
     */
    public static final int ONINITSESSION = 5;
    
    /**
     * This signals that a new collaboration session has been joined.
     */
    public static final int ONJOINSESSION = 6;
    
    /**
     * This signals that this user has left a collaboration session.
     */
    public static final int ONLEAVESESSION = 7;
    
    public static final int ONREMOTEVUEEVENT = 8;
    public static final int ONREMOTEMODELEVENT = 9;
    
    /**
     * This signals that a control request has been received from a remote user.
     */
    public static final int ONREQUESTCONTROL = 10;
    
    /**
     * This signals that control is released to you from the remote controller.
     */ 
    public static final int ONGRANTCONTROL = 11;
    
    /**
     * This signals that the session control has been obtained by the local user.
     */ 
    public static final int ONSETCONTROLLER = 12;
    
    /**
     * This signals that the user has either locked or unlocked the session.
     */ 
    public static final int ONLOCKUNLOCKVIEW = 13;
    
    /**
     * This signals that the session has been closed.
     */ 
    public static final int ONSESSIONCLOSED = 14;
    
    /**
     * This signals that the host has assigned a controller for the session.
     */ 
    public static final int ONASSIGNHOST = 15;
    
    public static final int ONREMOTEMARKUPEVENT = 16;
    
    /**
     * This signals that the host has denied control to the sender.
     */ 
    public static final int ONDENYCONTROL = 17;
	
	 /**
	* This signals that the host has requested all users to set its file to a file.
	*/ 
	public static final int ONREQUESTSETFILE = 18;
	
	/**
	* This signals that the user denies the file set request to match the file.
	*/ 
	 public static final int ONDENYSETFILE = 19;
	
	/**
	* This signals that the host requests to invite users into the session.
	*/ 
	 public static final int ONINVITEUSERS = 20;
	
	/**
	* This signals that the user is setting a file.
	*/ 
	 public static final int ONSETFILE = 21;
	 
	    /**
	    * This signals that the user data has been modified.
	    */ 
	     public static final int ONMODIFYUSERDATA = 22;

    /**
    * This signals a remote state change.
    */ 
    public static final int ONREMOTESTATEEVENT = 23;

    
    /**
     * This signals that a file set request has been granted.
     */ 
     public static final int ONGRANTSETFILE = 101;
     
    /**
     * Codes 1 to 23 form the numbered series; ONGRANTSETFILE is 101, outside that range, so code
     * that iterates or range-checks event ids must handle it separately.
     */
    private int event;        // the event id
    private Object source;    // the object that is the source of the event
    private Object parameter; // the optional parameter that may be needed to further describe the event
    
    
    /**
     * Constructor.
     * 
     * @param event the event id - one of the CollaborationEvent.ON* events. 
     * @param source the object that sent the event.
     */
    public CollaborationEvent(int event, Object source) {
        // The parameter is null for events built with this constructor, so listeners must allow a
        // null getParameter.
        this(event, source, null);
    }

    /**
     * Constructor.
     * 
     * @param event the event id - one of the CollaborationEvent.ON* events. 
     * @param source the object that sent the event.
     * @param parameter the optional parameter of the event.
     */
    public CollaborationEvent(int event, Object source, Object parameter) {
        // The id is stored without checking; any int is accepted and an unmatched value is
        // described as UNKNOWN_EVENT.
        this.event = event;
        this.source = source;
        this.parameter = parameter;
    }
    
    /**
     * Returns the event id.
     * 
     * @return int the event id.
     */
    public int getEvent() {
        return event;
    }

    /**
     * Returns the source object.
     * 
     * @return Object the source object.
     */
    public Object getSource() {
        return source;
    }
    
    /**
     * Returns the optional parameter.
     * 
     * @return Object the optional parameter object.
     */
    public Object getParameter() {
        return parameter;
    }

    /**
     * Returns a readable string describing the event.
     * 
     * @return String A readable string describing the event.
     */
    private String describeEvent() {
        // Must list every ON* constant by hand; a newly added code that is left out here still
        // works but prints as UNKNOWN_EVENT in toString.
        String eventDesc;
        switch (getEvent()) {
            case ONUSERLOGEDON:
                eventDesc = "ONUSERLOGEDON";
                break;
            case ONUSERLOGEDOFF:
                eventDesc = "ONUSERLOGEDOFF";
                break;
            case ONUSERINVITED:
                eventDesc = "ONUSERINVITED";
                break;
            case ONCHATMESSAGE:
                eventDesc = "ONCHATMESSAGE";
                break;
            case ONINITSESSION:
                eventDesc = "ONINITSESSION";
                break;
            case ONJOINSESSION:
                eventDesc = "ONJOINSESSION";
                break;
            case ONLEAVESESSION:
                eventDesc = "ONLEAVESESSION";
                break;
            case ONREMOTEVUEEVENT:
                eventDesc = "ONREMOTEVUEEVENT";
                break;
            case ONREMOTEMODELEVENT:
                eventDesc = "ONREMOTEMODELEVENT";
                break;
            case ONREMOTEMARKUPEVENT:
                eventDesc = "ONREMOTEMARKUPEVENT";
                break;
            case ONREMOTESTATEEVENT:
                eventDesc = "ONREMOTESTATEEVENT";
                break;
            case ONREQUESTCONTROL:
                eventDesc = "ONREQUESTCONTROL";
                break;
            case ONGRANTCONTROL:
                eventDesc = "ONGRANTCONTROL";
                break;
            case ONASSIGNHOST:
                eventDesc = "ONASSIGNHOST";
                break;
            case ONSETCONTROLLER:
                eventDesc = "ONSETCONTROLLER";
                break;
            case ONLOCKUNLOCKVIEW:
                eventDesc = "ONLOCKUNLOCKVIEW";
                break;
            case ONSESSIONCLOSED:
                eventDesc = "ONSESSIONCLOSED";
                break;
            case ONDENYCONTROL:
                eventDesc = "ONDENYCONTROL";
                break;
			case ONREQUESTSETFILE:
				eventDesc = "ONREQUESTSETFILE";
				break;
				case ONGRANTSETFILE:
                eventDesc = "ONGRANTSETFILE";
                break;
			case ONDENYSETFILE:
				eventDesc ="ONDENYSETFILE";
				break;
			case ONINVITEUSERS:
				eventDesc = "ONINVITEUSERS";
				break;
			case ONSETFILE:
				eventDesc = "ONSETFILE";
				break;
            case ONMODIFYUSERDATA:
                eventDesc = "ONMODIFYUSERDATA";
                break;
                
            default:
                eventDesc = "UNKNOWN_EVENT";
                break;
        }
        
        return eventDesc;
    }
    
    /**
     * Returns a readable string describing the event.
     * 
     * @return String The readable string describing the event.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Only the event name and source appear; the parameter is left out of the text.
        return "CollaborationEvent " + describeEvent() + " source=" + getSource();
    }
}
