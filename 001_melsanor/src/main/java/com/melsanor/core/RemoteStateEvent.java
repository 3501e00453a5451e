/*
 * Carries a session state change, identified by an integer event code, together with its sending
 * source and an arbitrary payload object, and renders it as readable text for logging. The code
 * and source go to the RemoteEvent superclass, while the payload stays here; getEventTypeString
 * maps the code back to its constant name and toString joins that name with the source ID and the
 * payload.
 */
package com.melsanor.core;

public class RemoteStateEvent extends RemoteEvent
{
    static final long serialVersionUID = 1584243339858346026L;

	public final static int USER_LOG_ON_SESSION   = 0;
    public final static int USER_LOG_OFF_SESSION  = 1;
    public final static int INVITE_USER_TO_SESSION  = 2;
    public final static int REQUEST_CONTROL  = 3;
    public final static int GRANT_CONTROL  = 4;
    public final static int CHECKPOINT = 5;
    /**
     * The codes are not contiguous: 6 and 8 have no constant, and GRANT_SET_FILE sits at 101, so a
     * new code must avoid every value already taken, including that outlier.
     */
    public final static int SESSION_CLOSED = 7;
    public final static int ASSIGN_HOST = 9;
    public final static int DENY_CONTROL = 10;
    public final static int REQUEST_SET_FILE = 11;
    public final static int DENY_SET_FILE = 12;
    public final static int GRANT_SET_FILE = 101;
    public final static int SET_FILE = 13;
    public final static int INVITE_USERS = 14;
    public final static int MODIFY_USER_DATA = 15;
    

    /**
     * Kept as given; it may be null, in which case toString prints "null" for it.
     */
    private Object          m_param;

    public RemoteStateEvent(int event, long srcID, Object param)
    {
        super(event, srcID);
        m_param = param;
    }

    public Object getParameter()
    {
        return m_param;
    }

    public String getEventTypeString()
    {
        String  str = null;
        
        switch (getEvent()) {
            case USER_LOG_ON_SESSION:
                str = "USER_LOG_ON_SESSION";
                break;
            case USER_LOG_OFF_SESSION:
                str = "USER_LOG_OFF_SESSION";
                break;
            case INVITE_USER_TO_SESSION:
                str = "INVITE_USER_TO_SESSION";
                break;
            case REQUEST_CONTROL:
                str = "REQUEST_CONTROL";
                break;
            case GRANT_CONTROL:
                str = "GRANT_CONTROL";
                break;
            case CHECKPOINT:
                str = "CHECKPOINT";
                break;
            case SESSION_CLOSED:
                str = "SESSION_CLOSED";
                break;
            case ASSIGN_HOST:
                str = "ASSIGN_HOST";
                break;
            case DENY_CONTROL:
                str = "DENY_CONTROL";
                break;
            case REQUEST_SET_FILE:
                str = "REQUEST_SET_FILE";
                break;
            case DENY_SET_FILE:
                str = "DENY_SET_FILE";
                break;
            case GRANT_SET_FILE:
                str = "GRANT_SET_FILE";
                break;
            case SET_FILE:
                str = "SET_FILE";
                break;
            case INVITE_USERS:
            	str = "INVITE_USERS";
			     break;
            case MODIFY_USER_DATA:
            	str = "MODIFY_USER_DATA";
			     break;
            // Any code without a constant, such as 6, yields "UnknownEvent 6" instead of failing.
            default:
                str = "UnknownEvent " + getEvent();
                break;
        }
        
        return str;
    }
   
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Remote State Event : ").append(getEventTypeString());
        // The source ID is printed under the label "user".
        buffer.append(" user=").append(getSourceID());
        buffer.append(" parameters=").append(m_param);
        
        return buffer.toString();
    }
}
