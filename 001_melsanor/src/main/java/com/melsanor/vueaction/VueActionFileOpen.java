/*
 * Offers an Open menu choice that asks the user for a document and opens it through the frame's
 * controller, with showFile as the step subclasses replace. The static showFileOpenDialog uses
 * either a chooser cached on the frame or a browse dialog, depending on a profile option. Enabling
 * follows file type, collaboration and compare state from active-view and collaboration events.
 */
package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.Property;
import com.melsanor.dialogs.DocumentOpener;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.vueaction.dialogs.BrowseDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.dialogs.PropertyLoader;

public class VueActionFileOpen extends VueActionMultiMenu {

	private static final String[] menuResourceKeys = {"FILE_OPEN_URL"};
	private static final String[] menuItemNames = {"Open"};

    public VueActionFileOpen() {
    	this(menuResourceKeys, menuItemNames);
    }
    
    /**
     * Subclasses pass their own resource keys and names. The collaboration listener flag makes
     * onCollaborationEvent receive events.
     */
    public VueActionFileOpen(String[] menuResourceKeys, String[] menuItemNames) {
		super(null, null, menuResourceKeys, menuItemNames);
        setCollaborationEventListener(true);
        setCheckboxes(false);
        setExclusion(false);
    }
    
    /**
     * The choice index is not used, since every choice opens the same dialog; a null result from
     * the dialog opens nothing.
     */
    public void choiceAction(int choice) {
        DocID id = showFileOpenDialog(getFrame());
        if (id == null) {
            return;
        }
        showFile(id);
    }

    /**
     * Opens in the current frame; subclasses override this to open the document elsewhere.
     */
    protected void showFile(DocID id) {
        getFrame().getController().openDocument(id, true, false);
    }

    /**
     *  Shows the file open dialog.
     *  @param frame VueFrame contains view.
     *  @return DocID file.
     */
	public static DocID showFileOpenDialog(VueFrame frame) {
		// With Options/EnableUniversalFileChooser set, one DocumentOpener is created per frame and
		// cached as its UniversalFileChooser property, so later calls reuse it.
		if(frame.getProfile().getBoolean("Options", "EnableUniversalFileChooser", false)) {
			DocumentOpener docOpener = (DocumentOpener)frame.getProperty("UniversalFileChooser");
			if(docOpener == null) {
				docOpener = new DocumentOpener(frame);
				frame.putProperty("UniversalFileChooser", docOpener);
			}
			return docOpener.chooseDocument();
		} else {
			// Otherwise a new BrowseDialog is built on each call.
			PropertyLoader loader = new FramePropertyLoader(frame);
			VueBean vueBean = frame.getActiveBean();
			BrowseDialog browseDialog = new BrowseDialog(frame, loader);
			boolean isDmsFile = false;
			DocID id = vueBean.getDocID();
			if (id != null) {
				// Only DMS documents that are not package files pass access properties to the
				// dialog; with no active DocID the dialog opens without them.
				isDmsFile = id.isDMS() && !id.isPackageFile();
			}
			if (isDmsFile) {
				// Check if the "Browse" button should be enabled.
				String [] propNames = new String[2];
				propNames[0] = "CSI_AllowBrowse";
				propNames[1] = "CSI_AllowSearch";
				Property[] props =	vueBean.getController().getProperties(propNames);
				browseDialog.setAccessProperties(props);
				if(browseDialog.isBrowseAllowed()) {
					// Also pass on the GUI "Browse" property.
					Property propName = new Property("GUI", "Browse");
					browseDialog.setDisplayProperty(vueBean.getController().getProperty(propName));
				}
			}
			browseDialog.show();
			if (browseDialog.isConfirmed()) {
				return browseDialog.getSelectedDocID();
			}
		}
		// Null is returned when the browse dialog is not confirmed.
		return null;
	}

    /**
     * Adds the view to the context and enables the action.
     * @param context the component that this Action was added to.
     * @param key the data type of the context. 
     */
    public void addViewToContext(Object context, String key) {
        super.addViewToContext(context, key);
        // The action is enabled as soon as it joins a context, before any file event arrives.
        setEnabled(true);
    }

    public void onFileEvent(VueEvent event) {
        if (event.getEvent() == VueEvent.ONACTIVEVIEW) {
            // Only ONACTIVEVIEW with a file type other than 0 changes the state; type 0 leaves the
            // state as it was.
            if (getPerformer().getFileType() != 0) {
                boolean enabled = true;
                // In a collaboration session only the controller may reopen
                // a file, and never from a frame that has a parent frame.
                if (getPerformer().getCollaborationBean() != null && getPerformer().getCollaborationBean().isInSession()) {
                    enabled = getPerformer().getCollaborationBean().isController();
                    if (getFrame().getParentFrame() != null)
					{
						enabled = false;
					}
                }
                
                // Dont allow file open on the compare doc.
                if (getFrame().getActiveView() instanceof CompareInternalFrame) {
                    if (getPerformer() instanceof CompareVueBean) {
                        enabled = false;
                    } else if (getPerformer().is3dPage()) {
                        PAN_CtlCompareFile compFile = (PAN_CtlCompareFile) getPerformer().getController().get3DController().getVueEntity().getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
                        // A filled first set is enough to disable here, whereas the MRU list also
                        // requires the second set.
                        if (compFile != null && compFile.getFirstSet() != null) {
                            enabled = false;
                        }
                    }
                }
                
                setEnabled(enabled);
            }
        }
    }


    public void onCollaborationEvent(CollaborationEvent event) {
        int id = event.getEvent();
        switch (id) {
        case 11:
            // For event id 11, enabling follows the controller flag alone; other ids leave the
            // state unchanged.
            setEnabled(getPerformer().getCollaborationBean().isController());
            break;
        default:
            // Nothing.
        }
    }
    
}
