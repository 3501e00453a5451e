package com.melsanor.vueaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.DocID;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.Property;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.mrkaction.MarkupHost;
import com.melsanor.mrkaction.MrkActionFileMarkup;
import com.melsanor.mrkaction.dialogs.MarkupOpenDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.UrlParsing;
import com.melsanor.vueframe.MarkupUtils;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VueInternalFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Provides the markup menu choices and a status bar button. It also opens markups automatically
 * after a document loads.
 */
public class VueActionFileMarkup extends VueActionMultiMenu implements
        MarkupEventListener, VueViewListener, MarkupHost {

    /**
     * These indexes must match the order of menuResourceKeys and menuItemNames.
     */
    private static final int CHOICE_NEW      = 0;
    private static final int CHOICE_OPEN     = 1;
    private static final int CHOICE_NEW_MARKUP  = 2;

    private CButton markupButton     = null;
    private String  buttonLabel      = "";
    /**
     * The button tooltip uses [0] at the start and after event 12001, and [1] after event 12000.
     */
    private String[] buttonTexts = { "" , "" };

    private static final String[] menuResourceKeys = {
    		"FILE_MARKUP",
    		"FILE_MARKUP_OPEN",
    		"FILE_MARKUP_NEW_MARKUP"
    };
    private static final String[] menuItemNames = {
    		"New",
    		"Open",
    		"NewMarkup"
    };
    
    // Whether to auto-open markup on next file load event.
    private boolean autoOpenPending = false;
    
    // The time at which loading started.  -1 if not pending.
    private long pendingTimestamp = -1;

    /**
     *  Default constructor.
     */
    public VueActionFileMarkup() {
    	super(null, null, menuResourceKeys, menuItemNames);
    	setCheckboxes(false);
    	setExclusion(false);
    	setMarkupListener(true);
    	setViewListener(true);
        loadButtonStrings();
    }

    /**
     * Register with the broadcasters.
     */
    public void register() {
        super.register();
        // Listening to the markup broadcaster starts only when a markup bean exists. unregister
        // removes the listener in every case.
        if (getMarkupBean() != null) {
            getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
        }
    }

    /**
     * Unregister with the broadcasters.
     */
    public void unregister() {
        super.unregister();
        getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
    }

    /**
     * Add the relevant view components to the context.
     * @param context the component that this Action was added to.
     * @param key the data type of the context. 
     */
    public void addViewToContext(Object context, String key) {
        super.addViewToContext(context, key);

        if (context instanceof CStatusBar) {
            // All status bars share one button, and the context is registered only once.
            if (markupButton == null) {
                registerContext(context);
                markupButton = GUIFactory.createButton();
                markupButton.addActionListener(this);
                setupAbstractButton(markupButton, null, buttonLabel,
                        buttonTexts[0]);
                updateButtonState(false);
            }
            ((CStatusBar)context).add(markupButton);
        }
        // Runs for every kind of context. Choices turn on later through enableAll.
        setEnabled(false);
    }

    /**
     * Remove the relevant view components from the context.
     * @param context the component that this Action was added to.
     */
    public void removeViewFromContext(Object context) {
        super.removeViewFromContext(context);
        if (context instanceof CStatusBar) {
            ((CStatusBar)context).remove(markupButton);
            // Setting the button to null makes the next status bar context create a new one.
            markupButton = null;
        }
    }

    /**
     *  Load the button status strings.
     */
    private void loadButtonStrings() {
        // The "RED_LIGHT" resource has three parts in this order: the button label, the first
        // tooltip and the second tooltip.
        StringBuffer rawString = loadResourceStringBuffer("RED_LIGHT");
        buttonLabel = Resources.nextPart(rawString);
        buttonTexts[0] = Resources.nextPart(rawString);
        buttonTexts[1] = Resources.nextPart(rawString);
    }

   /**
     * Returns true if markup is available in both the performer and in the
     * product.
     */
    private final boolean isMarkupAvailable() {

        if (!MarkupUtils.supportsMarkup(getPerformer())) {
            return false;
        }

        // Without product markup support, stay available unless the
        // option DisableIfNotAllowed is set.

        if (!getProduct().isMarkupSupported()) {
            return !getProfile().getBoolean("Markup Options",
                    "DisableIfNotAllowed",
                    false);
        } else {
            return true;
        }
    }

    protected Property[] getMarkups() {
        Property mkp = getPerformer().getMarkupProperty();
        if (mkp != null) {
            return mkp.getChildrenWithName("Markup");
        }
        // Returns null when the performer has no markup property. enableAll reads null as meaning
        // there are no markups.
        return null;
    }

    private boolean isOldMarkupOpenEnabled() {
        return getProfile().getBoolean("Options",
                "EnableOldMarkupOpen",
                false);
    }

    /**
     * Will not create a <Markups> node if one does not exist.
     */
    private Property getMarkupPropertyNoCreate() {
        return getPerformer().getMarkupProperty(false, false);
    }

    private final boolean canOpenMarkup() {
    	return getFrame().getController().isMarkupAvailable();
    }

    /**
     * Returns true if the performers document is in a collaboration session.
     */
    private boolean isInCollaborationSession() {
        CollaborationBean clb = getPerformer().getCollaborationBean();
        return clb != null && clb.isInSession();
    }

    /**
     * Pops up a collaboration warning dialog about existing markups.
     * @return true if user proceeds with opening markups.
     */
    private boolean confirmMerge(String docName) {
        return GUIFactory.createOptionPane().showConfirmDialog(getPerformersGraphicSource(),
                docName,
                Resources.loadFrameString("JVUE_SHORTNAME"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
    
    /**
     * Opens markups when the action is triggered without a known source.
     */
    public void unrecognizedAction(ActionEvent event) {
        if (!canOpenMarkup()) {
            return;
        }

        // In a session only one markup can be chosen. If it is not a session markup, the user must
        // confirm merging its layers, and declining opens nothing.
        if (isInCollaborationSession()) {
            MarkupOpenDialog dialog = new MarkupOpenDialog(getFrame(), this);
            Property property = getMarkupPropertyNoCreate();
            dialog.setShowRevision(MarkupUtils.getDisplayOption(property,
                    "ShowPreviousVersions"));
            dialog.setAllowImport(MarkupUtils.getGuiOption(property,
                    "AllowImport",
                    true));
            dialog.setAllowBrowse(MarkupUtils.getGuiOption(property,
                    "AllowBrowse",
                    false));
            dialog.setAllowMultipleSelection(false);
            dialog.setShowSessionChkBox(true);
            dialog.loadMarkups(property);
            dialog.show();
            if (dialog.isConfirmed()) {
                Property result[] = dialog.getSelectedMarkups();
                if (result != null && result.length > 0) {
                    Property markup = result[0];
                    if (markup != null) {
                        boolean session = dialog.isSessionMarkup();
                        if (!session) {
                        	String docName = MarkupUtils.getDocName(markup);
	                        if (!confirmMerge(MessageFormat.format(Resources.loadDialogString("CLB_MERGELAYERSMSG"),
	                        		new String[]{docName}))) {
	                            return;
	                        }
                        }
                        getFrame().getController()
                               .openMarkupInSession(markup, session);
                    }
                }
            }
        } else {
            openSelectedMarkups(true);
        }
    }

    /**
     * Handles the markup button, used as an alternative to the menu.
     */
    public void buttonPressed() {
        openSelectedMarkups(isOldMarkupOpenEnabled());
    }

    /**
     * Handles a menu choice.  The choice indexes correspond to the list of
     * keys and names submitted to the super class through the constructor.
     */
    public void choiceAction(int choice) {
        switch (choice) {
        case CHOICE_NEW:
        case CHOICE_NEW_MARKUP:
            openSelectedMarkups(isOldMarkupOpenEnabled());
            break;
        case CHOICE_OPEN:
            openSelectedMarkups(true);
            break;
        default:
            break;
        }
    }

    /**
     * Opens the markup browse dialog and enters the selected markup(s), or
     * starts a new markup.
     * 
     * @param browse boolean True to choose markups in the dialog, false to
     * start a new markup
     */
    private void openSelectedMarkups(boolean browse) {
        // The message is shown through invokeLater, and nothing opens.
        if (!getProduct().isMarkupSupported()) {
            String msg = loadResourceString("ERROR_MRKP_ONLYPRO");
            GUIFactory.createUtilities().invokeLater(new MarkupMessageTask(this, msg));
            return;
        }
        VueFrame frame = this.getFrame();
        // Only views that are VueInternalFrame instances can open markups.
        if(!(frame.getActiveView() instanceof VueInternalFrame)) return;

        Property property = getPerformer().getMarkupProperty(true, false);

        boolean isAllowed = isMarkupOpenAllowed(property);

        Object result[] = null;
        if (!browse) {
        	if (isAllowed) {
        		// A new markup uses an empty list and no offset. The result is always {Property[]
        		// list, Property offset}, and results of any other length are ignored.
        		result = new Object[]{new Property[0], null};
        	} else {
        		// When new markups are not allowed, result stays null and nothing is queued.
        		Messages.error("New markups are not allowed ...");
        	}
        } else {
            result = MrkActionFileMarkup.getSelectedMarkups(getFrame(),
                    	this,
                    	property);
        }
        if (result != null) {
            if (result.length == 2) {
                queueMarkupOpen((Property[])result[0], (Property)result[1]);
            }
        }
    }

    /**
     * Queues a job on the performer that opens the given markups.
     */
    private void queueMarkupOpen(Property[] list, Property offset) {
        // Markups are opened by a job on the performer's root job group, not directly here.
        OpenMarkupsJob job = new OpenMarkupsJob(this, list, offset);
        getPerformer().getRootJobGroup().add(job);		
    }

    /**
     * Opens the markups that the markup policy allows to open automatically,
     * or the master markups when the policy has no such rule.
     */
    private void autoOpenMarkups(Property[] list) {
        // If the policy has an AutoOpenMarkup rule, it decides for each markup by its CSI_DocName.
        // Otherwise only markups whose CSI_MarkupType is "master", in any case, are opened. An
        // exception skips only that one markup. All chosen markups go in one job, and no job is
        // queued when none qualify.
        if (list == null) {
            return;
        }
        Vector vec = new Vector();
        MarkupPolicy policy = getPerformer().getController().getMarkupPolicy(false);
        for (int i = 0; i < list.length; i++) {
            try {
                if(policy != null && policy.containsAction("AutoOpenMarkup")) {
                	if(isAutoOpenAllowed(policy, list[i])) {
                		vec.addElement(list[i]);
                	}
                } else {
	                String type = list[i].getSinglePropertyValue("CSI_MarkupType");
	                if (type.equalsIgnoreCase("master")) {
	                    vec.addElement(list[i]);
	                }
                }
            } catch (Exception e) {}
        }
        if (vec.size() > 0) {
            Property[] markups = new Property[vec.size()];
            vec.copyInto(markups);
            queueMarkupOpen(markups, null);
        }
    }
    
    /**
     * With no policy, auto open is allowed.
     */
    private boolean isAutoOpenAllowed(MarkupPolicy policy, Property markup) {
    	boolean isAllowed = true;
    	if(policy != null) {
	        String doc = markup.getSinglePropertyValue("CSI_DocName");
	        isAllowed = policy.isActionAllowed("AutoOpenMarkup", doc);
    	}
        return isAllowed;
    }
    
    /*
     * This section is for the MarkupHost interface.
     */

    /**
     * Returns the CSB Markup Property for the active document.
     * 
     * @return Property
     */
    public Property getMarkupProperty() {
    	return getMarkupProperty(false);
    }
    
    /**
     * Returns the CSB Markup Property for the active document.
     * 
     * @param offline boolean passed on to the performer
     * 
     * @return Property Data structure containing all markup information
     */
    public Property getMarkupProperty(boolean offline) {
    	return getPerformer().getMarkupProperty(offline);
    }
    
    /**
     * Deletes an array of Markup Property objects and returns the refreshed
     * markup property.
     * 
     * @return Property
     * @param frame  Component
     * @param markups Array of markup properties to be deleted
     * @param offline boolean passed on when reading the markup property
     */
    public Property deleteMarkups(Component frame, Property[] markups,
            boolean offline) {
        MrkActionFileMarkup.deleteMarkups(frame, getPerformer(), markups);
        return refreshMarkupProperty(offline);
    }
    
    private Property refreshMarkupProperty(boolean offline) {
        // Reads with (true, false) before returning, the same call openSelectedMarkups makes
        // before browsing.
        getPerformer().getMarkupProperty(true, false);
        return getMarkupProperty(offline);
    }
    
    /**
     * Updates the markup button later on the GUI thread.
     */
    private final void updateButtonState(boolean state) {
        GUIFactory.getUtilities().invokeLater(new MarkupVisibilityTask(this, state));
    }


    /*
     *  Event interfaces.
     */
    
    /**
     * Handle Vue events.
     */
    public void onViewEvent(VueEvent event) {
        switch (event.getEvent()) {
        case VueEvent.ONENDPAINT:
            // Wait until 10 seconds have elapsed since loading started.
        	if (pendingTimestamp >= 0 && System.currentTimeMillis() - pendingTimestamp <= 10000) {
        		break;
        	}
        // When nothing is pending, return skips super.onViewEvent for both events.
        case VueEvent.ONREFRESHED:
        	// Check if we really need to auto open.
        	if (pendingTimestamp == -1) {
                return;
            }
        	// The timestamp is reset first, so the state job is queued only once per load.
        	pendingTimestamp = -1;
        	DocID docID = getPerformer().getDocID();
        	DocID parent = docID.getParent();
        	// Markup is not allowed on package file renditions.
        	if (parent != null && parent.isPackageFile() && UrlParsing.isPackageFileRendition(docID.getOriginalUrl())) {
        		setEnabled(false);
        		return;
        	}
        	// This falls through on purpose, so super.onViewEvent still runs after the job is
        	// queued.
        	getPerformer().getRootJobGroup().add(new MarkupStateJob(this, "Get Markup Property"));
        default:
            super.onViewEvent(event);
            break;
        }
    }

    /**
     * Handle file events.
     */
    public void onFileEvent(VueEvent event) {
        if (getPerformer() == null) {
            return;
        }

        boolean canWrite = (getPerformer().getFileType() == 0);

        switch (event.getEvent()) {
        // Both branches turn the menu off. Only when the file type is not 0 is the button updated
        // and the 3011 timer started.
        case VueEvent.ONACTIVEVIEW:

        	if (canWrite) {
                setEnabled(false);
            } else {
            	setEnabled(false);
            	updateButtonState(false);
            	pendingTimestamp = System.currentTimeMillis();
            }            
            break;
            
        case VueEvent.ONSETFILE:
        	
        	// Markups of non-local documents are opened automatically.
        	if (!canWrite) {
        		// The flag is read and cleared by this package's jobs through isAutoOpenPending
        		// and setAutoOpenPending.
        		autoOpenPending = true;
        	}
        	break;

        case VueEvent.ONSETTINGFILE:
        case VueEvent.ONCLOSEFILE:
            setEnabled(false);
            updateButtonState(false);
            break;

        default:
            break;
        }
    }

    /**
     * Markup Event could tell us that the state of markups on the current page
     * has changed.
     */
    public void onMarkupEvent(VueEvent event) {
        // Removing this listener before adding it again keeps it from being registered twice.
        if (event.getEvent() == VueEvent.ONENTERMARKUPMODE && markupButton != null) {
            markupButton.setToolTipText(buttonTexts[1]);
            if (getMarkupBean() != null) {
                getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
                getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
            }

        }
        if (event.getEvent() == VueEvent.ONEXITMARKUPMODE && markupButton != null) {
            // Removing the action listener before adding it again leaves the button with a single
            // listener.
            markupButton.removeActionListener(this);
            markupButton.addActionListener(this);
            markupButton.setToolTipText(buttonTexts[0]);
            if (getMarkupBean() != null) {
                getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
            }
        }
    }

    /**
     * When markups are opened/closed/deleted.
     */
    public void onMarkupEvent(MarkupEvent event) {
        switch (event.getEvent()) {
        case MarkupEvent.ONMARKUPSAVED:
        case MarkupEvent.ONMARKUPCHANGED:
     	case MarkupEvent.MARKUPSETPROPERTY:
            // Enable the menu and set the button.
            setEnabledByCurrentState();
            break;
        default:
            // Nothing.
        }
    }

    protected int getFeature() {
        return 15;
    }
    
    protected void onConflictOpPerforming(int conflictOp) {
        setEnabled(false);
        // The button is changed only while it is visible. After the operation it is turned back on
        // whatever the markup state is.
        if (markupButton != null && markupButton.isVisible()) {
            markupButton.setEnabled(false);
        }
    }
    
    protected void onConflictOpPerformed(int conflictOp) {
        setEnabledByCurrentState();
        if (markupButton != null && markupButton.isVisible()) {
            markupButton.setEnabled(true);
        }
    }

    public Property getProperty(Property property) {
        return getPerformer().getController().getProperty(property);
    }

    public Property getProperty(String path) {
        return getPerformer().getController().getProperty(path);
    }
    
    protected void enableAll() {
        // The two New choices follow isMarkupOpenAllowed. Open is always on while markup is
        // available. The button state depends on whether any markups exist.
        boolean enabled = isMarkupAvailable();
        if (enabled) {
            Property[] markups = getMarkups();
            boolean isAllowed = isMarkupOpenAllowed(getMarkupProperty());
            setEnabledChoice(CHOICE_NEW, isAllowed);
            setEnabledChoice(CHOICE_NEW_MARKUP, isAllowed);
            setEnabledChoice(CHOICE_OPEN, true);
            updateButtonState(markups != null);
        } else {
            setEnabled(false);
            updateButtonState(false);
        }
    }
    
    /**
     * New markups are refused when MarkupUtils refuses them, for a package file that is not a
     * writable local file, or while getMarkupBean() is not null.
     */
    private boolean isMarkupOpenAllowed(Property markProp) {
    	boolean isAllowed = MarkupUtils.isNewAllowed(markProp);
    	if(isAllowed) {
        	DocID docID = getPerformer().getDocID();
    		if(docID.isPackageFile() && !getPerformer().getController().isWriteableLocalFile(docID.getOriginalUrl())) {
    			isAllowed = false;
    		}
    		if(getMarkupBean() != null) {
    			isAllowed = false;
    		}
    	}
    	return isAllowed;
    }

    /*
     * Accessors used by the jobs and tasks of this package.
     */

    static CButton getMarkupButton(VueActionFileMarkup markup) {
        return markup.markupButton;
    }

    static boolean isAutoOpenPending(VueActionFileMarkup markup) {
        return markup.autoOpenPending;
    }

    /**
     * Returns the value it sets so callers can use it inline.
     */
    static boolean setAutoOpenPending(VueActionFileMarkup markup, boolean pending) {
        markup.autoOpenPending = pending;
        return pending;
    }

    static void triggerAutoOpen(VueActionFileMarkup markup, Property[] list) {
        markup.autoOpenMarkups(list);
    }

}
