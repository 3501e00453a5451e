package com.melsanor.vuebean.event;

/**
 * VueEvent is an base class that encapsulates all events received from
 * the server. This class supports dispatching events from various VueBeans
 * to a VueContainer for each session.
 */
public class VueEvent {
    //----------------
    // public constants
    //----------------
    /**
     * The EVENT represents events related to file operations.
     */
    public static final int FILEEVENT = 1;
    /**
     * The EVENT represents events related to viewing operations.
     */
    public static final int VIEWEVENT = 2;
    /**
     * The EVENT represents events related to markup/redline operations.
     */
    public static final int MARKUPEVENT = 3;
    /**
     * The EVENT represents the state of the bean.
     */
    public static final int STATEEVENT = 4;

    /**
     * This EVENT notify as an application that the view is ready.
     */
    public static final int ONACTIVEVIEW = 1;
    /**
     * This EVENT notify as an application that the view is closes.
     */
    public static final int ONCLOSEVIEW = 2;
    /**
     * This EVENT notifies that the session is closed.
     */
    public static final int ONCLOSESESSION = 3;
    /**
     * This EVENT notifies that a file has been set. 
     */
    public static final int ONSETFILE = 4;
    /**
     * This EVENT notifies that a file is ready for display. 
     */
    public static final int ONREGENERATE = 5;
    /**
     * This EVENT notifies that setfile is initiated.
     */
    public static final int ONSETTINGFILE = 6;
    /**
     * This EVENT notifies the upload warning.
     */
    public static final int ONUPLOADWARNING = 7;
    /**
     * This EVENT notifies the file info change. 
     */
    public static final int ONFILEINFOCHANGED = 8;
    /**
     * This EVENT notifies the progress info. 
     */
    public static final int ONPROGRESS = 9;
    /**
     * This EVENT notifies the authorization fail.
     */
    public static final int ONAUTHORIZATIONFAIL = 10;
    /**
     * This EVENT notify at the end of every event.
     */
    public static final int ONFIRED = 11;
    /**
     * Value 13 is not defined. lookupEventName returns "event name?" for any undefined value.
     */
    public static final int ONQUERYPAGE = 12;
    /**
     * This EVENT notifies the file is ready for display.
     */
    public static final int ONSHOWINGFILE = 14;
    /**
     * This EVENT notifies when there are no markups matched.
     */
    public static final int ONUINOTFOUND = 15;
    /**
     * This EVENT notifies that the file is closed. 
     */
    public static final int ONCLOSEFILE = 16;
    /**
     * This EVENT notifies that a page is set. 
     */
    public static final int ONSETPAGE = 17;
    /**
     * This EVENT notifies that collaboration enabled. 
     */
    public static final int ONENABLECOLLABORATION = 51;
    /**
     * This EVENT notifies that collaboration disabled. 
     */
    public static final int ONDISABLECOLLABORATION = 52;
    /**
     * Codes in the 3000 range and above are looked up the same way as the low codes. Values only
     * need to be distinct across all event codes, not per type.
     */
    public static final int ONOVERLAYMODIFIED = 60;
    public static final int ONZOOMING = 3001;
    public static final int ONZOOMED = 3002;
    public static final int ONVIEWEXTENTS = 3003;
    public static final int ONPAGECHANGED = 3004;
    public static final int ONBEGINPAINT = 3010;
    public static final int ONENDPAINT = 3011;
    public static final int ONREFRESHED = 3012;
    public static final int ONVIEWCHANGED = 3020;
    public static final int ONVIEWVIEWSCHANGED = 3021;
    public static final int ONVIEWPOINTCHANGED = 3022;
    public static final int ONLAYERSCHANGED = 3023;
    public static final int ONXREFSCHANGED = 3024;
    public static final int ONBLOCKCHANGED = 3025;
    public static final int ONIMAGEEXCHANGED = 3026;
    public static final int ONMOUSEMODECHANGED = 3030;
    public static final int ONMOUSELISTENERADDED = 3031;
    public static final int ONCLIENTAREACHANGED = 3032;
    public static final int ON2DOPTIONSCHANGED = 3040;
    public static final int ON3DOPTIONSCHANGED = 3041;
    public static final int ONECADOPTIONSCHANGED = 3042;
    public static final int ONLINKCLICKED = 3050;
	public static final int ONLINKDOUBLECLICKED = 3051;
	public static final int ONARCHIVEROWCLICKED = 3052;
	public static final int MOUSEONLINK = 3053;
	public static final int MOUSEOFFLINK = 3054;
    public static final int ONVIEWMODECHANGED = 3060;
    public static final int ONOPERATIONCHANGED = 4000;
    /**
     * ONSTATEIDLE is fired when the StateIndicator indicates that the
     * bean is idle and no other server operations are running.
     */
    public static final int ONSTATEIDLE = 9000;
    public static final int ONSERVERERROR = 9001;
    public static final int ONFILEERROR = 9002;
    public static final int ONMESSAGE = 9003;
    public static final int ONREMOTEEXCEPTION = 9004;
    public static final int ONENTERMARKUPMODE = 12000;
    public static final int ONEXITMARKUPMODE = 12001;

    /**
     * Type is the main type of event.
     */
    private int type;
    /**
     * Event is the event type within the main type.
     */
    private int event;
    /**
     * Source is the object that generated the event,
     * for example a VueBean.
     */
    private Object source;
    /**
     * An optional parameter object the event needs.
     * For example a markup mode if the main type
     * is MARKUP.
     */
    private Object parameter;
    /**
     * DirectNotify when true causes the listeners to be
     * notified directly instead of putting the event on the queue.
     */
    private boolean directNotify;

    /**
     * Constructor with all the parameters.
     */
    public VueEvent(int type, int event, Object source, Object parameter, boolean directNotify) {
        // type selects the listener group in VueEventBroadcaster; event is the specific code,
        // shared across types.
        this.type = type;
        this.event = event;
        this.source = source;
        this.parameter = parameter;
        this.directNotify = directNotify;
    }

    /**
     * Constructor with an event that is not sent directly.
     */
    public VueEvent(int type, int event, Object source, Object parameter) {
        this(type, event, source, parameter, false);
    }

    /**
     * Constructor without a parameter.
     */
    public VueEvent(int type, int event, Object source) {
        this(type, event, source, null);
    }

    /**
     * Constructor with no event or source.
     */
    public VueEvent(int type) {
        // Event 0 and a null source; 0 matches no named code.
        this(type, 0, null);
    }

    /**
     * Constructor with no source.
     */
    public VueEvent(int type, int event) {
        this(type, event, (Object) null);
    }

    /**
     * Returns the type of this event.
     * @return the VueEvent type.
     */
    public synchronized int getType() {
        return type;
    }

    /**
     * Sets the type for this event.
     * @param type The type for this event.
     */
    public synchronized void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the event for this event.
     */
    public synchronized int getEvent() {
        return event;
    }

    /**
     * Returns the event name for this event.
     */
    public synchronized String getEventName() {
        // Unknown codes give "event name?" rather than null.
        return lookupEventName(event);
    }

    /**
     * Sets the event for this event.
     */
    public synchronized void setEvent(int event) {
        this.event = event;
    }

    /**
     * Returns the source of this event. The source
     * is the object that generated the event.
     */
    public Object getSource() {
        return source;
    }

    /**
     * Sets the source for this event.
     */
    public void setSource(Object source) {
        this.source = source;
    }

    /**
     * Sets the event's optional parameter.
     */
    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    /**
     * Returns the event's parameter.
     */
    public Object getParameter() {
        return parameter;
    }

    /**
     * Sets the direct notify flag. When true the event
     * is send without being put on the queue.
     */
    public void setDirectNotify(boolean directNotify) {
        this.directNotify = directNotify;
    }

    /**
     * Returns the directNotify flag. When true the event
     * is send without being put on the queue.
     */
    public boolean isDirectNotify() {
        return directNotify;
    }

    /**
     * Format the event as
     *
     * [<class> , <type> , <event>(<eventName>) , <source> , <parameter>]
     */
    public String toString() {
        // Output looks like "[com.melsanor.vuebean.event.VueEvent , 2 , 3011(ONENDPAINT) , src ,
        // null]". A null source or parameter prints as "null".
        StringBuffer buf = new StringBuffer("[");
        String sep = " , ";
        // An exception raised while building the string (for example from a source's toString) is
        // swallowed. Whatever was appended so far is kept and the closing bracket is still added.
        try {
            buf.append(this.getClass().getName());
            buf.append(sep);
            buf.append(type);
            buf.append(sep);
            buf.append(event);
            buf.append("(" + lookupEventName(event) + ")");
            buf.append(sep);
            buf.append(source);
            buf.append(sep);
            buf.append(parameter);
        } catch (Exception e) {
            ;
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Map the events to their string equivalents.
     */
    private static String lookupEventName(int event) {
        // Codes with no matching case keep this default, so the method never returns null.
        String eventName = "event name?";
        switch (event) {
            case ONACTIVEVIEW :
                eventName = "ONACTIVEVIEW";
                break;
            case ONCLOSEVIEW :
                eventName = "ONCLOSEVIEW";
                break;
            case ONCLOSESESSION :
                eventName = "ONCLOSESESSION";
                break;
            case ONSETFILE :
                eventName = "ONSETFILE";
                break;
            case ONREGENERATE :
                eventName = "ONREGENERATE";
                break;
            case ONSETTINGFILE :
                eventName = "ONSETTINGFILE";
                break;
            case ONUPLOADWARNING :
                eventName = "ONUPLOADWARNING";
                break;
            case ONFILEINFOCHANGED :
                eventName = "ONFILEINFOCHANGED";
                break;
            case ONPROGRESS :
                eventName = "ONPROGRESS";
                break;
            case ONAUTHORIZATIONFAIL :
                eventName = "ONAUTHORIZATIONFAIL";
                break;
            case ONFIRED :
                eventName = "ONFIRED";
                break;
            case ONQUERYPAGE :
                eventName = "ONQUERYPAGE";
                break;
            case ONSHOWINGFILE :
                eventName = "ONSHOWINGFILE";
                break;
            case ONUINOTFOUND :
                eventName = "ONUINOTFOUND";
                break;
            case ONCLOSEFILE :
                eventName = "ONCLOSEFILE";
                break;
            case ONSETPAGE :
                eventName = "ONSETPAGE";
                break;
            case ONENABLECOLLABORATION :
                eventName = "ONENABLECOLLABORATION";
                break;
            case ONDISABLECOLLABORATION :
                eventName = "ONDISABLECOLLABORATION";
                break;
            case ONOVERLAYMODIFIED :
                eventName = "ONOVERLAYMODIFIED";
                break;
            case ONZOOMING :
                eventName = "ONZOOMING";
                break;
            case ONZOOMED :
                eventName = "ONZOOMED";
                break;
            case ONVIEWEXTENTS :
                eventName = "ONVIEWEXTENTS";
                break;
            case ONPAGECHANGED :
                eventName = "ONPAGECHANGED";
                break;
            case ONBEGINPAINT :
                eventName = "ONBEGINPAINT";
                break;
            case ONENDPAINT :
                eventName = "ONENDPAINT";
                break;
            case ONREFRESHED :
                eventName = "ONREFRESHED";
                break;
            case ONVIEWCHANGED :
                eventName = "ONVIEWCHANGED";
                break;
            case ONVIEWVIEWSCHANGED :
                eventName = "ONVIEWVIEWSCHANGED";
                break;
            case ONVIEWPOINTCHANGED :
                eventName = "ONVIEWPOINTCHANGED";
                break;
            case ONLAYERSCHANGED :
                eventName = "ONLAYERSCHANGED";
                break;
            case ONXREFSCHANGED :
                eventName = "ONXREFSCHANGED";
                break;
            case ONBLOCKCHANGED :
                eventName = "ONBLOCKCHANGED";
                break;
            case ONIMAGEEXCHANGED :
                eventName = "ONIMAGEEXCHANGED";
                break;
            case ONMOUSEMODECHANGED :
                eventName = "ONMOUSEMODECHANGED";
                break;
            case ONMOUSELISTENERADDED :
                eventName = "ONMOUSELISTENERADDED";
                break;
            case ONCLIENTAREACHANGED :
                eventName = "ONCLIENTAREACHANGED";
                break;
            case ON2DOPTIONSCHANGED :
                eventName = "ON2DOPTIONSCHANGED";
                break;
            case ON3DOPTIONSCHANGED :
                eventName = "ON3DOPTIONSCHANGED";
                break;
            case ONECADOPTIONSCHANGED :
                eventName = "ONECADOPTIONSCHANGED";
                break;
            case ONLINKCLICKED :
                eventName = "ONLINKCLICKED";
                break;
            case ONLINKDOUBLECLICKED :
                eventName = "ONLINKDOUBLECLICKED";
                break;
            case ONARCHIVEROWCLICKED :
                eventName = "ONARCHIVEROWCLICKED";
                break;
            case MOUSEONLINK :
                eventName = "MOUSEONLINK";
                break;
            case MOUSEOFFLINK :
                eventName = "MOUSEOFFLINK";
                break;
            case ONVIEWMODECHANGED :
                eventName = "ONVIEWMODECHANGED";
                break;
            case ONOPERATIONCHANGED :
                eventName = "ONOPERATIONCHANGED";
                break;
            case ONSTATEIDLE :
                eventName = "ONSTATEIDLE";
                break;
            case ONSERVERERROR :
                eventName = "ONSERVERERROR";
                break;
            case ONFILEERROR :
                eventName = "ONFILEERROR";
                break;
            case ONMESSAGE :
                eventName = "ONMESSAGE";
                break;
            case ONREMOTEEXCEPTION :
                eventName = "ONREMOTEEXCEPTION";
                break;
            case ONENTERMARKUPMODE :
                eventName = "ONENTERMARKUPMODE";
                break;
            case ONEXITMARKUPMODE :
                eventName = "ONEXITMARKUPMODE";
                break;
        }
        return eventName;
    }
}
