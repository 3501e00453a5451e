package com.melsanor.core;

/**
* The event thrown when the view notifies observerrs
*/
public class RemoteModelEvent extends RemoteEvent
{
    /**
     * Event codes are plain ints compared by value in getEventName, so each code must stay unique
     * within this class and must not be renumbered once clients depend on it.
     */
    static final long serialVersionUID = -351805941123087775L;

	public static final int ONMODELVIEWTRANSFORM = 1;

	public static final int ONENTITYTRANSFORM = 2;

	public static final int ONSELECTIONCHANGED = 3;

	public static final int ONENTITYTRANSPARENCYATTRIBUTE = 4;

	public static final int ONENTITYCOLORATTRIBUTE = 5;

	public static final int ONENTITYVISIBILITYATTRIBUTE = 6;

	public static final int ONENTITYRENDERMODEATTRIBUTE = 7;

	public static final int ONENTITYSECTIONATTRIBUTE = 8;

	public static final int ONMODELLIGHTATTRIBUTE = 9;

	public static final int ONMODELDISPLAYMODE = 10;

	public static final int ONMODELSMOOTHSHADING = 11;

	public static final int ONMODELBACKFACECULL = 12;

	public static final int ONMODELSHOWAXES = 13;

	public static final int ONMEASUREEVENTS = 14;

	public static final int ONSEARCHENTITY = 15;

	public static final int ONBILLOFMATERIAL = 16;

	public static final int ONSHOWNETCONNECTIVITY = 17;

	public static final int ONZOOMSELECTED = 18;

	public static final int ONCROSSPROBEFILES = 19;

    public static final int ONSETLAYERS = 20;

	public static final int ONVIEWENTITYPROPERTIES = 21;
	
	public static final int ONPCBVIEWS = 22;
	
	public static final int ONDESIGNRULECHECKS = 23;
	
	public static final int ONENTITYTYPEFILTERAPPLIED = 24;

	/**
	 * The numbering jumps from 24 to 61 here and to 101 and 300 further down; a new code must not
	 * reuse any value already taken.
	 */
	public static final int ONDESIGNIMPORTED = 61;
	
	public static final int ONCOORDINATESYSTEMCHANGED = 62;

	public static final int ONUSERDEFINEDVIEWS = 63;

	public static final int ONPMIVISIBILITY = 64;

	public static final int ONTREECHANGED = 101;

	public static final int ONNODECHANGED = 102;

    /** Notify clients about the status of the dialog */
    public static final int ONDIALOGSTATE = 300;

    /**
     * Entity id given by the four-argument constructor when the event does not target one entity.
     */
    public static final int ROOTID = 0;

    private Object m_parameter;

    private int    m_entityID;

    private int    m_page;

    /**
    * Creates a new model event for clients
    *
    * @param event the event
    * @param sourceID the source sending the event
    * @param page the page of the entity
    * @param parameter the payload
    */
    public RemoteModelEvent(int event, long sourceID, int page, Object parameter)
    {
        // Events built without an entity id report ROOTID (0) from getEntityID.
        this(event, sourceID, page, ROOTID, parameter);
    }

    /**
    * Creates a new model event for clients
    *
    * @param event the event
    * @param sourceID the source sending the event
    * @param page the page of the entity
    * @param entityID the id of the entity
    * @param parameter the payload
    */
    public RemoteModelEvent(int event, long sourceID, int page, int entityID, Object parameter)
    {
        // The event code and source id are held by RemoteEvent; only page, entity id and payload
        // live in this class.
        super(event, sourceID);
        m_page = page;
        m_entityID = entityID;
        // The payload is stored by reference and may be null; getParameter hands back the same
        // object.
        m_parameter = parameter;
    }

    /**
    * Obtains the parameter associated with the event
    *
    * @return the object attached to the event
    */
    public Object getParameter()
    {
        return m_parameter;
    }

    /**
    * Obtains the id of the entity associated with the event
    *
    * @return the id of the entity associated with this event.
    */
    public int getEntityID()
    {
        return m_entityID;
    }

    /**
    * Obtains the page of the entity associated with the event
    *
    * @return the page of the entity associated with this event.
    */
    public int getPage()
    {
        return m_page;
    }

    /**
     * Obtains the type of event as a string
     *
     * @return a string describing the event type 
     */
    private String getEventName()
    {
        String evtName = null;
        switch (getEvent())
        {
            case ONMODELVIEWTRANSFORM:
                evtName = "ONMODELVIEWTRANSFORM";
                break;
            case ONENTITYTRANSFORM:
                evtName = "ONENTITYTRANSFORM";
                break;
            case ONSELECTIONCHANGED:
                evtName = "ONSELECTIONCHANGED";
                break;
            case ONENTITYTRANSPARENCYATTRIBUTE:
                evtName = "ONENTITYTRANSPARENCYATTRIBUTE";
                break;
            case ONENTITYCOLORATTRIBUTE:
                evtName = "ONENTITYCOLORATTRIBUTE";
                break;
            case ONENTITYVISIBILITYATTRIBUTE:
                evtName = "ONENTITYVISIBILITYATTRIBUTE";
                break;
            case ONENTITYRENDERMODEATTRIBUTE:
                evtName = "ONENTITYRENDERMODEATTRIBUTE";
                break;
            case ONENTITYSECTIONATTRIBUTE:
                evtName = "ONENTITYSECTIONATTRIBUTE";
                break;
            case ONMODELLIGHTATTRIBUTE:
                evtName = "ONMODELLIGHTATTRIBUTE";
                break;
            case ONMODELDISPLAYMODE:
                evtName = "ONMODELDISPLAYMODE";
                break;
            case ONMODELSMOOTHSHADING:
                evtName = "ONMODELSMOOTHSHADING";
                break;
            case ONMODELBACKFACECULL:
                evtName = "ONMODELBACKFACECULL";
                break;
            case ONMODELSHOWAXES:
                evtName = "ONMODELSHOWAXES";
                break;
            case ONMEASUREEVENTS:
                evtName = "ONMEASUREEVENTS";
                break;
            case ONSEARCHENTITY:
                evtName = "ONSEARCHENTITY";
                break;
            case ONBILLOFMATERIAL:
                evtName = "ONBILLOFMATERIAL";
                break;
            case ONSHOWNETCONNECTIVITY:
                evtName = "ONSHOWNETCONNECTIVITY";
                break;
            case ONZOOMSELECTED:
                evtName = "ONZOOMSELECTED";
                break;
            case ONCROSSPROBEFILES:
                evtName = "ONCROSSPROBEFILES";            
                break;
            case ONSETLAYERS:
                evtName = "ONSETLAYERS";            
                break;
            case ONVIEWENTITYPROPERTIES:
                evtName = "ONVIEWENTITYPROPERTIES"; 
                break;
		case ONPCBVIEWS:
			evtName = "ONPCBVIEWS";
			break;
		case ONDESIGNRULECHECKS:
			evtName = "ONDESIGNRULECHECKS";
			break;
            case ONENTITYTYPEFILTERAPPLIED:
                evtName = "ONENTITYTYPEFILTERAPPLIED";
                break;    
            case ONDESIGNIMPORTED:
                evtName = "ONDESIGNIMPORTED";
                break;            
            case ONCOORDINATESYSTEMCHANGED:
                evtName = "ONCOORDINATESYSTEMCHANGED";
                break;            
            case ONUSERDEFINEDVIEWS:
                evtName = "ONUSERDEFINEDVIEWS";
                break;
		case ONPMIVISIBILITY:
			evtName = "ONPMIVISIBILITY";
			break;
            case ONTREECHANGED:
            	evtName = "ONTREECHANGED";
            	break;
            case ONNODECHANGED:
            	evtName = "ONNODECHANGED";
            	break;
            case ONDIALOGSTATE:
                evtName = "ONDIALOGSTATE";
                break;
            default:
                evtName = "UNKNOWN " + getEvent();
                break;
        }
        return evtName;
    }

    /**
     * Describes the event and its entity.
     *
     * @return  a string representation of the event 
     */
    public String toString() {
        // Page and payload are left out of this text, so two events that differ only in those
        // print the same.
        return "=== RemoteModelEvent: " + getEventName() + " - Entity id:" + getEntityID();
    }
}
