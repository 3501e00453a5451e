package com.melsanor.markupbean.event;

/**
 * Event interchange class for Markup related events.
 *
 */
public class MarkupEvent {

    /**
     * Canceling anything.
     */
    public static final int ONCANCEL = 1;
    /**
     * Event fired.
     */
    public static final int ONFIRED = 2;
    /**
     * Entity added successfully.
     */
    public static final int ONENTITYADDED = 3;
    /**
     * Selected entity set changed.
     */
    public static final int ONSELECTIONCHANGED = 4;
    
    /**
     * Entity set changed.
     */
    public static final int ONENTITIESCHANGED = 5;
    /**
     * Entity was removed from entity set.
     */
    public static final int ONENTITYREMOVED = 5;
    /**
     * Current view edit mode changed.
     */
    public static final int ONMODECHANGED = 6;
    /**
     * Current font changed.
     */
    public static final int ONFONTCHANGED = 7;
    
    /**
     * New markup set creation request.
     */
    public static final int ONCREATEMARKUP = 8;
    
    /**
     * New status bar message.
     */
    public static final int ONHELPSTRING = 9;
    
    /**
     * Active markup set changed.
     */
    public static final int ONACTIVEMARKUPCHANGED = 10;
    
    /**
     * New markup set saved.
     */
    public static final int ONMARKUPSAVED = 11;

    /**
     * Markup set changed.
     */
    public static final int ONMARKUPCHANGED = 12;

    /**
     * Markup set property.
     */
    public static final int MARKUPSETPROPERTY = 16;
    
    /**
     * Open markup file.
     */
    public static final int MARKUPOPENMARKUP = 17;

    /**
     * Save all markup files.
     */
    public static final int MARKUPSAVEALL = 18;
    
    /**
     * Removes all markups from a document.
     */
    public static final int ONMARKUPDELETEALL = 19;
    
    /**
     * Markup undo.
     */
    public static final int ONMARKUPUNDO = 20;

    /**
     * Markup redo.
     */
    public static final int ONMARKUPREDO = 21;
    
    /**
     * Entities exchanged from one set to another.
     */
    public static final int ONENTITIESEXCHANGED = 22;

    /**
     * A markup has been loaded.
     */
    public static final int ONMARKUPLOADED = 23;

    /**
     * Markup information.
     */
    public static final int ONMARKUPINFO = 24;
    
    
    /**
     * Entities filtered in list have changed.
     */
    public static final int ONENTITIESFILTERED = 25;
    
    /**
     * Markup consolidation.
     */
    public static final int ONCONSOLIDATEMARKUP = 26;
    
    /**
     * Event source.
     */
    private Object source = null;
    /**
     * Event type 
     */
    private int event = 0;
    /**
     * Parameter associated with Event
     */
    private Object parameter = null;

    /**
     * Create event. 
     *
     * @param	source Event source
     * @param	event Event type
     * @param	parameter Parameter associated with Event
     */
    public MarkupEvent(Object source, int event, Object parameter) {
        setSource(source);
        setEvent(event);
        setParameter(parameter);
    }

    /**
     * Create event. 
     *
     * @param	source Event source
     * @param	event Event type
     */
    public MarkupEvent(Object source, int event) {
        this(source, event, null);
    }

    
    /**
     * Set the source of the MarkupEvent
     *
     * @param	source Source of the Markup Event
     */
    public void setSource(Object source) {
        this.source = source;
    }

    /**
     * Get the source of the MarkupEvent
     *
     * @return Source of the Markup Event
     */
    public Object getSource() {
        return source;
    }

    /**
     * Set the event type. 
     *
     * @param	event Event type.
     */
    public void setEvent(int event) {
        this.event = event;
    }
    
    /**
     * Get the event type. 
     *
     * @return Event type.
     */
    public int getEvent() {
        return event;
    }
    
    /**
     * Set the parameter associated with the event occurrence. 
     *
     * @param	aParameter Parameter associated with the event occurrence.
     */
    public void setParameter(Object aParameter) {
        parameter = aParameter;
    }

    /**
     * Get the parameter associated with the event occurrence. 
     *
     * @return Parameter associated with the event occurrence.
     */
    public Object getParameter() {
        return parameter;
    }

    /**
     * Get a descriptive string for the event.
     *
     * @return String describing the event.
     */
    public String toString() {
        String eventName = null;

        // Values with no case here, such as 7 (ONFONTCHANGED) or 13 to 15, fall to the default and
        // print their number.
        switch (getEvent()) {

            case ONCANCEL:
                eventName = "ONCANCEL";
                break;
            case ONFIRED:
                eventName = "ONFIRED";
                break;
            case ONENTITYADDED:
                eventName = "ONENTITYADDED";
                break;
            case ONSELECTIONCHANGED:
                eventName = "ONSELECTIONCHANGED";
                break;
            // This case also matches ONENTITIESCHANGED because both constants are 5.
            case ONENTITYREMOVED:
                eventName = "ONENTITYREMOVED";
                break;
            case ONMODECHANGED:
                eventName = "ONMODECHANGED";
                break;
            case ONCREATEMARKUP:
                eventName = "ONCREATEMARKUP";
                break;
            case ONHELPSTRING:
                eventName = "ONHELPSTRING";
                break;
            case ONACTIVEMARKUPCHANGED:
                eventName = "ONACTIVEMARKUPCHANGED";
                break;
            case ONMARKUPSAVED:
                eventName = "ONMARKUPSAVED";
                break;
            case ONMARKUPCHANGED:
                eventName = "ONMARKUPCHANGED";
                break;
            case MARKUPSETPROPERTY:
                eventName = "MARKUPSETPROPERTY";
                break;
            case MARKUPOPENMARKUP:
                eventName = "MARKUPOPENMARKUP";
                break;
            case MARKUPSAVEALL:
                eventName = "MARKUPSAVEALL";
                break;
            case ONMARKUPDELETEALL:
                eventName = "ONMARKUPDELETEALL";
                break;
            case ONMARKUPUNDO:
                eventName = "ONMARKUPUNDO";
                break;
            case ONMARKUPREDO:
                eventName = "ONMARKUPREDO";
                break;
            case ONENTITIESEXCHANGED:
                eventName = "ONENTITIESEXCHANGED";
                break;
            case ONMARKUPLOADED:
                eventName = "ONMARKUPLOADED";
                break;
            case ONMARKUPINFO:
                eventName = "ONMARKUPINFO";
                break;
            case ONENTITIESFILTERED:
                eventName = "ONENTITIESFILTERED";
                break;
            case ONCONSOLIDATEMARKUP:
                eventName = "ONCONSOLIDATEMARKUP";
                break;
            default:
                // For example an event type of 42 yields "Markup Event Unknown Event (42)".
                eventName = "Unknown Event (" + getEvent() + ")";
                break;
        }

        return "Markup Event " + eventName;
    }
}
