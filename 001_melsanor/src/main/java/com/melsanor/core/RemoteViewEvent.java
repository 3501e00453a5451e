package com.melsanor.core;

/**
 * A view event sent to remote clients.
 */
public class RemoteViewEvent extends RemoteEvent
{
    static final long serialVersionUID = -7521885962112085076L;

	public static final int ONREGENERATE = 7000;

    /**
     * The codes from ONREGENERATE onward are chained by +1, so ONOVERLAYMODIFIED comes out as
     * 7013; adding a constant in the middle shifts every one after it.
     */
    public static final int ONPAGECHANGED = ONREGENERATE + 1;

    public static final int ONVIEWEXTENTS = ONPAGECHANGED + 1;

    public static final int ONVIEWCHANGED = ONVIEWEXTENTS + 1;

    public static final int ONVIEWVIEWSCHANGED = ONVIEWCHANGED + 1;

    public static final int ONLAYERSCHANGED = ONVIEWVIEWSCHANGED + 1;

    public static final int ONXREFSCHANGED = ONLAYERSCHANGED + 1;

    public static final int ONBLOCKCHANGED = ONXREFSCHANGED + 1;

    public static final int ON2DOPTIONSCHANGED = ONBLOCKCHANGED + 1;

    public static final int ON3DOPTIONSCHANGED = ON2DOPTIONSCHANGED + 1;

    public static final int ONIMAGEEXCHANGED = ON3DOPTIONSCHANGED + 1;
    
    public static final int ONVIEWMODECHANGED = ONIMAGEEXCHANGED + 1;
    
    public static final int ONECADOPTIONSCHANGED = ONVIEWMODECHANGED + 1;

	public static final int ONOVERLAYMODIFIED = ONECADOPTIONSCHANGED + 1;

    /**
     * ONCHILDEVENT stands apart at 8000, outside the chained 7000 range.
     */
    public static final int ONCHILDEVENT = 8000;

	private Object m_parameter;
	private int m_page;
              
    /**
     * Creates a new viewer event
     *
     * @param event the event trigger
     * @param sourceID the generator of the event
     * @param page the page where the event originates
     * @param parameter the object parameter associated with the event
     */
    public RemoteViewEvent(int event, long sourceID, int page, Object parameter)
    {
        super(event, sourceID);
        m_parameter = parameter;
		m_page = page;
    }

	/**
	 * Obtains the parameter associated with the event.
	 *
	 * @return the object parameter associated with the event.
	 */
	public Object getParameter()
	{
		return m_parameter;
	}

	/**
	 * Obtains the page where the event originates
	 *
	 * @return the page associated with the event
	 */
	public int getPage()
	{
		return m_page;
	}

	/**
	 * Obtains a string describing the event
	 *
	 * @return a description of the viewer event
	 */
	public String toString()
	{
        String evtName = null;
        
        // ONECADOPTIONSCHANGED has no case here, so it prints as "UNKNOWN REMOTE VIEW EVENT 7012".
        switch (getEvent())
        {
            case ONREGENERATE :
			    evtName = "ONREGENERATE";
                break;
            case ONPAGECHANGED :
                evtName = "ONPAGECHANGED";
                break;
            case ONVIEWEXTENTS:
                // Only the extents and view-changed events add their parameter to the text.
                evtName = "ONVIEWEXTENTS " + getParameter();
                break;
            case ONVIEWCHANGED :
                evtName = "ONVIEWCHANGED " + getParameter();
                break;
            case ONVIEWVIEWSCHANGED :
                evtName = "ONVIEWVIEWSCHANGED";
                break;
            case ONLAYERSCHANGED :
                evtName = "ONLAYERSCHANGED";
                break;
            case ONXREFSCHANGED :
                evtName = "ONXREFSCHANGED";
                break;
            case ONBLOCKCHANGED :
                evtName = "ONBLOCKCHANGED";
                break;
            case ON2DOPTIONSCHANGED :
                evtName = "ON2DOPTIONSCHANGED";
                break;
            case ON3DOPTIONSCHANGED :
                evtName = "ON3DOPTIONSCHANGED";
                break;
            case ONIMAGEEXCHANGED :
                evtName = "ONIMAGEEXCHANGED";
                break;
            case ONVIEWMODECHANGED :
                evtName = "ONVIEWMODECHANGED";
                break;
			case ONOVERLAYMODIFIED:
				evtName = "ONOVERLAYMODIFIED";
				break;
			case ONCHILDEVENT:
				evtName = "ONCHILDEVENT";
				break;
			default:
                evtName = "UNKNOWN REMOTE VIEW EVENT " + getEvent();
                break;
        }
		return "RemoteViewEvent " + evtName;
	}
}
