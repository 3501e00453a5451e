package com.melsanor.smaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.PAN_LINK;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.smaction.dialogs.HyperlinkListDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Map;

/**
 * SMActionHyperlink lists the hyperlinks of the selected entity and navigates to the chosen one.
 * 
 * <p>
 * PMI hyperlinks are loaded by a job when a 3D file is opened or selected.
 * </p>
 */
public class SMActionHyperlink extends VueActionMultiMenu {

	/**
	 * Key of the target list in an entity's hyperlink map.
	 */
	private static final String TARGETS_KEY = "TARGETS";

	/**
	 * Key of the description list in an entity's hyperlink map.
	 */
	private static final String DESCRIPTIONS_KEY = "DESCRIPTIONS";
	
	/**
	 * Constructor.
	 */
	public SMActionHyperlink() {
		super("SMVIEW_HYPERLINK");

		setItemView((byte) 0, 1);

		// Register for model event notifications.
		setModelListener(true);
		setCollaborationEventListener(true);
	}

	/**
	 * Brings up a dialog of links, and notifies listener to attempt to perform the action.
	 * @param index the index of the chosen menu item
	 */
	public void choiceAction(int index) {
        // A null selection gives a null map here, which would throw on the get call below.
        Map hyperlinkMap = getHyperlinkMap(getSelectedEntity());
        String[] urls = (String[]) hyperlinkMap.get(TARGETS_KEY);
        
        if (urls == null || urls.length == 0) {
            return;
        }

        HyperlinkListDialog dialog = new HyperlinkListDialog(getFrame());
        String[] names = (String[]) hyperlinkMap.get(DESCRIPTIONS_KEY);

        // Clone the list.
        // Prepare the list.
        String[] linkNames = new String[names.length];
        // The names are copied so that substituting URLs does not change the map's own array. The
        // descriptions are assumed to be no longer than the URL list.
        System.arraycopy(names, 0, linkNames, 0, names.length);

        // Iterate through the names.
        for (int i = 0; i < linkNames.length; i++) {
            // Get the hyperlink name.
            String name = linkNames[i];

            // If the hyperlink name is empty, use its url.
            if (name == null || name.trim().length() == 0) {
                String s = urls[i];
                // A "DOC=" prefix is removed from the URL shown in place of an empty name.
                if (s.startsWith("DOC=")) {
                    s = s.substring(4);
                }
                linkNames[i] = s;
            }
        }

        dialog.setLinks(linkNames);

        // Enable or Disable the buttons. The dialog is modal, so this is done before it shows,
        // once construct has made its buttons.
        dialog.construct();
        dialog.setReadOnly(isInClbModeAndViewLocked());
        dialog.show();

        if (dialog.isConfirmed()) {
        	int targetIndex = dialog.getSelectedIndex();
			// The index is bounds-checked because the dialog can return an index with nothing
			// selected.
			if (targetIndex < urls.length && targetIndex >= 0) {
				navigateTo(urls[targetIndex]);
			}
        }
    }
	
	/**
	 * Sends a notification to navigate to a location specified by a hyperlink.
	 * @param target the target of the hyperlink
	 */
	private void navigateTo(String target) {
		PAN_LINK link = new PAN_LINK();
		link.setTarget(target);

		// The link is broadcast as an event for listeners to handle; this action does not navigate
		// by itself.
		VueEvent e = new VueEvent(VueEvent.VIEWEVENT, VueEvent.ONLINKCLICKED, getPerformer(), link);

		getPerformer().getVueEventBroadcaster().notifyListeners(e);
	}

	public void onFileEvent(VueEvent vueEvent) {
		switch (vueEvent.getEvent()) {
		
		// Listen for these events to determine if the file is open or closed.
		case VueEvent.ONSETFILE:
		// Hyperlinks are loaded again on events 4 and 17, but only for 3D pages.
		case VueEvent.ONSETPAGE:
			if (getPerformer().is3dPage()) {
        		loadPmiHyperlinks();
        	}
			break;
		}
	}

	public void onModelEvent(VueModelEvent be) {
		switch (be.getType()) {
		// Listen for each of these events to set the enable-state of the menu items.
		case VueModelEvent.ONSELECTIONCHANGED:
		case VueModelEvent.ONTREECHANGED:
			setEnabledByCurrentState();
			break;
		}
	}

    /**
     * Enable All.
     */
    protected void enableAll() {
    	boolean enable = false;
    	if (getPerformer().is3dPage()) {
    		if (getHyperlinkMap(getSelectedEntity()) != null) {
    			// If controller in session then must be controller to show hyperlinks.
        		CollaborationBean clb = getPerformer().getCollaborationBean();
        		// Outside a session any user may open the list; inside one, only the controller
        		// may.
        		if (clb == null || !clb.isInSession() || clb.isController()
        				) {
        			enable = true;
        		}
    		}
    	}
		setEnabled(enable);
    }
	
    
    /**
     * Retrieves hyperlink data for entity.
     * @param entity : the entity
     * @return hyperlink data from a entity.
     */
    private Map getHyperlinkMap(VueEntity entity) {
        // If entity is null.
        if (entity == null) {
            return null;
        }

        // Get the key.
        Object key = VueEntityAttributes.ATTRIB_HYPERLINK;

        Map hyperlinks = (Map) entity.getEntityAttributes().getEffectiveAttribute(key);

        return hyperlinks;
    }
	
    /**
     * Helper method to return Vue3DController from perform.
     * @return Vue3DController
     */
    private Vue3DController get3DController() {
    	return getPerformer().getController().get3DController();
    }
	
	/**
	 * Get selected entity.
	 * @return entity
	 */
	private VueEntity getSelectedEntity() {
		VueEntity[] entities = get3DController().getSelector().get();
		// Only the first selected entity's links are shown.
		if (entities == null || entities.length <= 0) {
			return null;
		}
		return entities[0];
	}
	
	/**
	 * Queues a job to load the hyperlinks of the filtered entities.
	 */
	private void loadPmiHyperlinks() {
		HyperlinkEntityFilter filter = new HyperlinkEntityFilter(this);
		VueEntity[] entities = get3DController().getVueEntity().getDescendants(filter);

		if (entities != null) {
			// No job is queued when the descendant search returns null.
			getPerformer().getRootJobGroup().add(new PmiHyperlinkJob(this, "Get PMI Hyperlinks", entities));
		}
	}
}
