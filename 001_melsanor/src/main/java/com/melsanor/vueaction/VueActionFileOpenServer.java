package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.vueaction.dialogs.ServerFileSelection;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareInternalFrame;

/**
 * Shows the "Server File Open" dialog and opens the selected documents when the user requests it.
 * 
 */
public class VueActionFileOpenServer extends VueActionMultiMenu 
{
    private static final String[] itemKeys = { "FILE_OPEN_SERVER" };
    private static final String[] itemLabels = { "Open" };

    public VueActionFileOpenServer()
    {
        super(null, null, itemKeys, itemLabels);
        
        setCollaborationEventListener(true);

        super.setCheckboxes(false);
        super.setExclusion(false);

    }

    /* (non-Javadoc)
	 * @see com.melsanor.vueaction.VueActionMultiMenu#choiceAction(int)
	 */
	public void choiceAction(int choice)
    {
		// Only the first selected document is opened; an empty or null selection opens nothing.
		DocID docID = getSelectedDocID();
		if (docID != null)
		{
			getFrame().getController().openDocument(docID, true, false);
		}
    }

	/* (non-Javadoc)
	 * @see com.melsanor.vueaction.VueAction#addViewToContext(java.lang.Object, java.lang.String)
	 */
	public void addViewToContext(Object view, String viewType)
	{
		// When the frame does not allow opening, the view is not registered and the action stays
		// disabled.
		if (isOpenAllowed())
		{
			super.addViewToContext(view, viewType);
			setEnabled(true);
		}
	}

	/* (non-Javadoc)
     * @see com.melsanor.vueaction.VueAction#onFileEvent(com.melsanor.vuebean.event.VueEvent)
     */
    public void onFileEvent(VueEvent e)
    {
    	if (isOpenAllowed())
    	{
    		switch (e.getEvent())
    		{
    		case VueEvent.ONACTIVEVIEW:
    			if (getPerformer().getFileType() != 0)
    			{
					boolean enable = true;
					// During a collaboration session only the controller may open, and never from
					// a child frame.
					if (getPerformer().getCollaborationBean() != null && getPerformer().getCollaborationBean().isInSession())
					{
						enable = getPerformer().getCollaborationBean().isController();
						if (getFrame().getParentFrame() != null)
						{
							enable = false;
						}
					}
					
					if (getFrame().getActiveView() instanceof CompareInternalFrame)
					{
						// In a compare view, opening is disabled for the compare bean itself
						// and once the first compare set of a 3d model is loaded.
						if (getPerformer() instanceof CompareVueBean)
						{
							enable = false;
						}
						else if (getPerformer().is3dPage())
						{
							// The compare model is read from the 3d entity's user attributes; null
							// means no compare is set up yet.
							PAN_CtlCompareFile model = 
								(PAN_CtlCompareFile)getPerformer().getController().get3DController()
									.getVueEntity().getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);

							if (model != null && model.getFirstSet() != null)
							{
								enable = false;
							}
						}
					}
					
   					setEnabled(enable);
    			}
    			break;
    		}
    	}
    }

	/* (non-Javadoc)
	 * @see com.melsanor.vueaction.VueAction#onCollaborationEvent(com.melsanor.collaboration.event.CollaborationEvent)
	 */
	public void onCollaborationEvent(CollaborationEvent e)
	{
		if (isOpenAllowed())
		{
			switch (e.getEvent())
			{
				case CollaborationEvent.ONGRANTCONTROL:
					// On this collaboration event the action follows the controller role; no null
					// check is made on the collaboration bean here.
					setEnabled(getPerformer().getCollaborationBean().isController());
					break;
			}
		}
	}

	/**
	 * @return Returns the openAllowed.
	 */
	private boolean isOpenAllowed()
	{
		return ServerFileSelection.isOpenAllowed(getFrame());
	}

	/**
	 * @return returns the selectedDocId of the file in the source explorer
	 */
	private DocID getSelectedDocID()
	{
		
		// Only the first entry of the returned array is used.
		DocID docID [] = ServerFileSelection.getSelectedDocIDs(getFrame(), false);
		if (docID != null && docID.length > 0)
		{
			return docID [0];
		}
		return null;
	}

}
