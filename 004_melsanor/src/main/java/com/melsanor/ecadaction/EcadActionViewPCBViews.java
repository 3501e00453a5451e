/*
 * Keeps the PCB view menus and a combo box of layer set names in step with the design's layer sets
 * and the user's custom ones, and applies the one the user picks. Menus registered through
 * addViewToContext are rebuilt by refreshLayerSets on file, markup and model events. The same
 * refresh makes LayerSetsCombo rebuild its values from the same two sources. A menu or combo
 * selection sets currentLayerSetName, and applyCurrentLayerSet queues a job that applies the set
 * and broadcasts ONPCBVIEWS with its name. The "All Layer Sets" item opens the layers dialog
 * through EcadActionViewLayers instead. Design names are cached in ecadLayerSetNames until a file
 * event clears the cache.
 */
package com.melsanor.ecadaction;

import com.melsanor.core.LayerSet;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.VueActionCombo;
import com.melsanor.vueaction.VueActionMultiMenuWithCombo;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

public class EcadActionViewPCBViews extends VueActionMultiMenuWithCombo {
	/**
	 * Name and resource key of the "All Layer Sets" item; actionPerformed and
	 * removeAllLayerSetItems recognise the item by this name.
	 */
	private static final String ALL_LAYER_SETS_ITEM_NAME = "ALL_LAYER_SETS_";
	/**
	 * Per-menu cap enforced by insertLayerSetItem, and the total above which the "All Layer Sets"
	 * item is appended.
	 */
	private static final int MAX_MENU_ITEMS = 15;
	private static final String[] PCB_VIEW_ITEM_NAMES = {
		"ECAD_VIEW_PCB_DEFAULT",		// (Default)
		"ECAD_VIEW_PCB_TOP",			// Top (Default)
		"ECAD_VIEW_PCB_BOTTOM"	    	// Bottom (Default)
	};
  	private static final String VIEW_LAYER_SETS_NAME = "ECAD_VIEW_LAYER_SETS";
  	/**
  	 * Name given to a partial layer set; it is never added as a custom menu item, and the combo
  	 * lists it only while it is current.
  	 */
  	private static final String USER_DEFINED_LAYERSET = "User Defined";

	/**
	 * Last selected name; a menu or combo choice equal to it is ignored.
	 */
	private String currentLayerSetName = null;
	/**
	 * True when the design lookup found no layer sets or a name could not be resolved; while it is
	 * set, ONENTITYCHANGED triggers a full refresh.
	 */
	private boolean noLayerSetsAvailable = false;
	private String[] ecadLayerSetNames = null;
	/**
	 * Every distinct context passed to addViewToContext; updateViewMenus walks this list.
	 */
	private Vector contextViews = new Vector();	// objects
	private LayerSetsCombo layerSetsCombo = null;

	public EcadActionViewPCBViews() {
		super(VIEW_LAYER_SETS_NAME, VIEW_LAYER_SETS_NAME, PCB_VIEW_ITEM_NAMES);
		setItemView((byte) 0, 1);
		setItemView((byte) 1, 1);
		
		layerSetsCombo = new LayerSetsCombo();
		setCombo(layerSetsCombo);
		setModelListener(true);
		setCollaborationEventListener(true);
  		setViewListener(true);
  		setMarkupListener(true);
	}
	
	public void addViewToContext(Object context, String parentMenuItemID) {
		// Duplicates are not stored, but the superclass registration runs on every call.
		if (!contextViews.contains(context)) {
			contextViews.addElement(context);
		}
		super.addViewToContext(context, parentMenuItemID, true);
	}
  
	// Refreshes the layer set menus and the combo box, then remembers
	// the controller's current layer set.
	private void refreshLayerSets(boolean omitDefaultSets) {
		// On non-ECAD pages nothing is refreshed and currentLayerSetName keeps its old value.
		if (!getPerformer().isEcadPage()) {
			return;
		}
  
		updateViewMenus(omitDefaultSets);
		if (layerSetsCombo != null) {
			layerSetsCombo.update();
		}

		// Resynced from the controller so later selections are compared against what the
		// controller reports.
		currentLayerSetName = get2DController().getCurrentLayerSet();
	}

	private void updateViewMenus(boolean omitDefaultSets) {
		for (int i = 0; i < contextViews.size(); i++) {
			Object context = contextViews.elementAt(i);
			if (!(context instanceof CMenu) && !(context instanceof CPopupMenu)) {
				continue;
			}
			CMenu viewMenu = findMenu(context);
			if (!(viewMenu instanceof CMenu)) {
				continue;
			}
  			CMenu ecadViewLayerSetItem = (CMenu) viewMenu;
  				
  			// (1) add layerset names from the design if requested
  			// (2) add custom layerset names, removing stale items
  			// (3) add "All Layer Sets ...", if needed

			removeAllLayerSetItems(ecadViewLayerSetItem);
  			
  			// This is the list of layer sets defined in the design
  			String[] ecadLayerSetNames = getEcadLayerSetNames();
  			// When true, the menu is cleared and refilled with the three default items, and design
  			// sets are inserted after them. When false, existing items stay and only custom items
  			// change.
  			if (omitDefaultSets) {
  			  	populateEcadLayerSetMenu(ecadViewLayerSetItem);

  				if ((ecadLayerSetNames != null) && (0 < ecadLayerSetNames.length)) {
	  				// Position 3 is just after the three default items; it advances only when an
	  				// item is actually inserted.
	  				int curPos = 3;
	  				for (int kk = 0; kk < ecadLayerSetNames.length; kk++) {
	  					if (!hasMenuItem(viewMenu, ecadLayerSetNames[kk])) {
		  					insertLayerSetItem(viewMenu, ecadLayerSetNames[kk], curPos++);
	  					}
	  				}
  				}
  			}

	  		// Pull the users' custom layersets
	  		String[] customLayerSetNames = getCustomLayerSetNames();
	  		// Removes items that are neither design layer sets nor current custom ones.
	  		removeStaleItems(viewMenu, customLayerSetNames);
  			if (null != customLayerSetNames) {
  				for (int kk = 0; kk < customLayerSetNames.length; kk++) {
  					if (!hasMenuItem(viewMenu, customLayerSetNames[kk])
  							&& !isUserDefined(customLayerSetNames[kk])) {
  						addLayerSetItem(viewMenu, customLayerSetNames[kk]);
  					}
  				}
  			}
  			
  			// If the number (total of design and custom) of layer sets is larger than 
			// MAX_MENU_ITEMS then use All Layer Sets Menu Item
  			int layerSetTotal = (ecadLayerSetNames != null ? ecadLayerSetNames.length : 0) 
  									+(customLayerSetNames != null ? customLayerSetNames.length : 0);
  			// Example: 12 design sets plus 5 custom sets give 17, which exceeds 15, so a separator
  			// and "All Layer Sets" are appended, bypassing the per-menu cap.
  			if (layerSetTotal > MAX_MENU_ITEMS) {
  				addAllLayerSetsItem(ecadViewLayerSetItem);
	        }
		}
	}
	  
	private void removeAllLayerSetItems(CMenu viewMenu) {
		Component[] components = viewMenu.getMenuComponents();
  		if (components == null || components.length == 0) {
  			return;
  		}
  		
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof CPopupMenuSeparator) {
				viewMenu.remove(components[i]);
			} else if (components[i] instanceof CMenuItem) {
  				String name = ((CMenuItem) components[i]).getName();
  				if ((name != null) && name.equals(ALL_LAYER_SETS_ITEM_NAME)) {
  					viewMenu.remove(components[i]);
  				}
  			}
  		}
	}
	  
  	private void addAllLayerSetsItem(CMenu viewMenu) {
  		viewMenu.add((Component) GUIFactory.createPopupMenuSeparator());
  		// The visible text comes from resources, but the name is fixed to the key so
  		// actionPerformed recognises the item whatever its text.
  		CMenuItem menuItem = createLayerSetItem(loadResourceString(
  										ALL_LAYER_SETS_ITEM_NAME));
  		menuItem.setName(ALL_LAYER_SETS_ITEM_NAME);
  		viewMenu.add(menuItem);
	}

	// Resets the PCB Views Menu to the default views if PCB views are available,
	// otherwise empties and disables it.
	private void populateEcadLayerSetMenu(CMenu ecadLayerSetsItem) {
		// Clears every item, custom ones included.
		ecadLayerSetsItem.removeAll();
		
		if (isPcbViewAvailable()) {
			ecadLayerSetsItem.setEnabled(true);
			// default set
			ecadLayerSetsItem.add(createLayerSetItem("(Default)"));

			// additional default sets
			ecadLayerSetsItem.add(createLayerSetItem("Top (Default)"));
			ecadLayerSetsItem.add(createLayerSetItem("Bottom (Default)"));
		} else {
			ecadLayerSetsItem.setEnabled(false);
		}
	}

  	// Returns the list of layersets defined in the design, cached after the first lookup.
	private String[] getEcadLayerSetNames() {
		// Reloaded only while the cache is null or empty, so a design with no layer sets is
		// queried again on each call.
		if (ecadLayerSetNames == null || ecadLayerSetNames.length == 0) {
			Enumeration enu = get2DController().getEntities("LAYERSET");
			if (enu != null) {
				Vector vct = new Vector();
				for (; enu.hasMoreElements();) {
					vct.addElement(enu.nextElement());
				}

				ecadLayerSetNames = new String[vct.size()];
				for (int ii = 0; ii < vct.size(); ii++) {
					Vue2DEntity ent = (Vue2DEntity) vct.elementAt(ii);
					ecadLayerSetNames[ii] = ent.getName();
				}
			}
		}
		
		// The flag is recomputed on every call, so any caller of this method refreshes it.
		if (ecadLayerSetNames == null || ecadLayerSetNames.length == 0) {
			noLayerSetsAvailable = true;
		} else {
			noLayerSetsAvailable = false;
		}
		return ecadLayerSetNames; 
  	}
 
	// Returns the list of layersets that were customized only.
	private String[] getCustomLayerSetNames() {
		// Keeps only names for which the controller returns a custom LayerSet, and returns null
		// instead of an empty array.
		Enumeration enu = get2DController().getCustomEntities().getEntities("LAYERSET");
		if (enu == null) {
			return null;
		}

		Vector vct = new Vector();
		while (enu.hasMoreElements()) {
			Vue2DEntity ent = (Vue2DEntity) enu.nextElement();
			LayerSet layerSet = get2DController().getCustomLayerSet(ent.getName());
			if (layerSet != null) {
				vct.addElement(ent.getName());
			}
		}
		String[] layerSetNames = null;
		if (vct.size() > 0) {
			layerSetNames = new String[vct.size()];
			vct.copyInto(layerSetNames);
		}

		return layerSetNames;
	}
	
  	private CMenu findMenu(Object object) {
  		return (CMenu) getMainItem(object);
  	}

  	private void addLayerSetItem(Object viewMenu, String layerSetName) {
  		insertLayerSetItem(viewMenu, layerSetName, -1);    			
  	}

  	private void insertLayerSetItem(Object viewMenu, String layerSetName, int index) {
  		CMenuItem menuItem = createLayerSetItem(layerSetName);
  		
  		if (viewMenu instanceof CMenu) {
	  		CMenu parentMenu = (CMenu) viewMenu;
	  		// Once a CMenu holds 15 CMenuItems, further items are silently dropped; the CPopupMenu
	  		// branch has no cap.
	  		if (countMenuItems(parentMenu) >= MAX_MENU_ITEMS) {
	  			return;
	  		}
  		
	  		// -1 means append.
	  		if (index == -1) {
	  			parentMenu.add(menuItem);
	  		} else {
	  			parentMenu.insert(menuItem, index);
	  		}
  		} else if ( viewMenu instanceof CPopupMenu) {
	  		if (index == -1) {
	  			((CPopupMenu)viewMenu).add(menuItem);
	  		} else {
	  			((CPopupMenu)viewMenu).insert(menuItem, index);
	  		}
  		}
  	}

  	private int countMenuItems(CMenu menu) {
  		Component[] components = menu.getMenuComponents();
  		int numMenuItems = 0;
  		for (int i = 0; i < components.length; i++) {
	  		if (components[i] instanceof CMenuItem) {
	  			numMenuItems += 1;
	  		}
  		}
  		return numMenuItems;
  	}
  	
  	private CMenuItem createLayerSetItem(String itemName) {
		CMenuItem menuItem = GUIFactory.createMenuItem();
		menuItem.setEnabled(true);
		menuItem.setName(itemName);
		menuItem.setText(itemName);
		// Every item reports to actionPerformed, which reads the layer set name from the item
		// name.
		menuItem.addActionListener(this);
		return menuItem;
  	}

	// Removes menu items that are neither design layer sets nor current custom layer sets
	private void removeStaleItems(Object object, String[] currentCustomLayerSets) {
		if (!(object instanceof CMenu)) {
			return;
		}
		CMenu viewMenu = (CMenu)object;
		Component[] components = viewMenu.getMenuComponents();
  		if (components == null) {
  			return;
  		}

  		int numComponents = components.length;
  		for (int i = 0; i < numComponents; i++) {
  			if (components[i] == null || !(components[i] instanceof CMenuItem)) {
  				continue;
  			}
  			CMenuItem thisMenuItem = (CMenuItem) components[i];
  	    	
  	    	String name = thisMenuItem.getName();
  	    	// use the text if the name is null
  	    	if ( name == null ) {
  	    		// Items without a name are matched by their text.
  	    		name = thisMenuItem.getText();
  	    	}
	    	// Design layer sets are always kept; when the design has none, isEcadLayerSet matches
	    	// every name, so nothing is removed.
	    	if ((name == null ) || isEcadLayerSet(name)) {
	    		continue;
	    	}
	    	
	    	// Any other named item is removed unless it exactly equals a current custom layer set
	    	// name.
	    	boolean removeCurrentMenuItem = true;
	    	if (currentCustomLayerSets != null) {
	    		int numCustomLayerSets = currentCustomLayerSets.length;
	      		for (int kk = 0; kk < numCustomLayerSets; kk++) {
	      			if (currentCustomLayerSets[kk].equals(name)) {
	      				removeCurrentMenuItem = false;
	      				break;
	      			}
	      		}
	    	}
    		if (removeCurrentMenuItem) {
	    		viewMenu.remove(thisMenuItem);
	    	}
  	  }
  	}

	// Checks the layer set name against the design's layer sets;
	// returns true when the design has no layer sets at all.
	private boolean isEcadLayerSet(String layerSetName) {
		String[] layerSetNames = getEcadLayerSetNames();		
		if (layerSetNames == null || layerSetNames.length == 0) {
			// An empty design list counts as a match for any name.
			return true;
		}

		boolean isEcadLayerSet = false;
		for (int kk = 0; kk < layerSetNames.length; kk++) {
			if (layerSetName.equals(layerSetNames[kk])) {
				isEcadLayerSet = true;
				break;
			}
		}
		return isEcadLayerSet;
	}

	private boolean isUserDefined(String layerSetName) {
		boolean isUserDefined = false;
		
		// Exact, case-sensitive comparison.
		isUserDefined = layerSetName.equals(USER_DEFINED_LAYERSET);
		
		return isUserDefined; 
	}


	// Checks whether ''itemText'' exists in the menu ''object''.
	private boolean hasMenuItem(Object object, String itemText) {
		if (!(object instanceof CMenu)) {
			return false;
		}
		CMenu viewMenu = (CMenu)object;
		Component[] components = viewMenu.getMenuComponents();
		if (components == null) {
			return false;
		}

		boolean foundIt = false;
		// Both sides are trimmed, so " Top " matches "Top".
		itemText = itemText.trim();
		for (int i = 0, n = components.length; i < n; i++) {
			if (components[i] == null) {
				continue;
			}
			if (components[i] instanceof CMenuItem ) {
				String name = ((CMenuItem) components[i]).getName();
				if (name == null) {
					name = ((CMenuItem) components[i]).getText();
				}
				if (name != null) {
					foundIt = name.trim().equals(itemText);
					if (foundIt) {
						break;
					}
				}
			}
		}
		return foundIt;
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
  
		if (!(source instanceof CMenuItem)) {
			return;
		}
  
		CMenuItem choice = (CMenuItem) source;
		final String layerSetName = choice.getName();
	  
		// This item opens the layers dialog rather than applying a layer set.
		if (layerSetName.equals(ALL_LAYER_SETS_ITEM_NAME)) {
			EcadActionViewLayers.showLayersDialog(getFrame());
		} else {
			// Reselecting the current set does nothing.
			if (layerSetName.equals(currentLayerSetName)) {
				return;
			}
			
			currentLayerSetName = layerSetName;
			applyCurrentLayerSet();
			
			if (layerSetsCombo != null) {
				layerSetsCombo.update();
			}
		}
	}
	
	private Vue2DController get2DController() {
		return getPerformer().getController().get2DController();
	}
	
	
	// Retrieves the layer set object corresponding to the incoming layerSetName.
	private LayerSet findLayerSet(String layerSetName) {
		// Design sets are looked up first, so a design set wins over a custom set with the same
		// name.
		LayerSet layerSet = get2DController().getLayerSet(layerSetName);
		if (layerSet == null) {
			layerSet = get2DController().getCustomLayerSet(layerSetName);
		}    	
		return layerSet;
	}

	// Applies the layer set named by currentLayerSetName in a job and
	// notifies listeners of the new current layer set.
	private void applyCurrentLayerSet() {
		final LayerSet layerSet = findLayerSet(currentLayerSetName);
		// An unresolvable name applies nothing and marks sets unavailable, but the caller has
		// already stored the name.
		if (layerSet == null) {
			noLayerSetsAvailable = true;
			return;
		}
		
		if (layerSet.isPartial()) {
			// A partial set is recorded, applied and broadcast as "User Defined".
			currentLayerSetName = USER_DEFINED_LAYERSET;
		}
		
		getPerformer().getRootJobGroup().add(new Job("Apply Layer Set") {
 
			public void doWork() {
				// The field is read when the job runs, not when it is queued.
				String savedLayerSetName = currentLayerSetName;
				getPerformer().getController().get2DController().applyLayerSet(layerSet);
				getPerformer().getController().get2DController().setCurrentLayerSet(savedLayerSetName);
				// EcadActionViewLayers applies this name on locked peers when it arrives as a
				// remote ONPCBVIEWS event.
				VueModelEvent vme = new VueModelEvent(VueModelEvent.ONPCBVIEWS, null, null, savedLayerSetName);
				getPerformer().getVueEventBroadcaster().notifyListeners(vme);
			}
  
		});
	}
 
	public void onFileEvent(VueEvent e) {
		switch (e.getEvent()) {
		
		// Event 1 refreshes using the cached design names; 5 and 18 clear the cache first so the
		// design is read again; 6 and 19 only disable.
		case 1:
			setEnabledByCurrentState();
			refreshLayerSets(true);
			break;
		case 5:
		case 18:
			ecadLayerSetNames = null;
			noLayerSetsAvailable = false;
			setEnabledByCurrentState();
			refreshLayerSets(true);
			break;
			
		case 6:
		case 19:
			setEnabled(false);
			break;
			
		default :
			break;			
		}
	}

	public void onMarkupEvent(VueEvent ve) {
		refreshLayerSets(false);
	}

	public void onModelEvent(VueModelEvent vme) {
		if (!getPerformer().isEcadPage()) {
			return;
		}

		switch (vme.getType()) {
		case VueModelEvent.ONENTITYCHANGED:
			// Entity changes trigger a rebuild only while no layer sets have been found.
			if (noLayerSetsAvailable) {
				refreshLayerSets(true);
			}
			break;     
		case VueModelEvent.ONCUSTOMENTITIESCHANGED:
			refreshLayerSets(false);
			break;
		default:
			break;			
		}
	}
  
	public void onViewEvent(com.melsanor.vuebean.event.VueEvent ve) {
		switch (ve.getEvent()) {
		case VueEvent.ONVIEWCHANGED:
			setEnabledByCurrentState();
			break;
		default:
			break;
		}
	}
	
	protected void enableAll() {
		setEnabled(isPcbViewAvailable());
	}
  
	private boolean isPcbViewAvailable() {
		boolean pcbViewAvailable = false;
		
		VueBean vueBean = getPerformer();
		// Available only on an ECAD page, on block 0, with bit 0x100000 set in the file hints.
		if (vueBean.isEcadPage() && (vueBean.getBlock() == 0)) {
			PAN_CtlFileInfo fileInfo = vueBean.getFileInfo();
			if (fileInfo != null && ((fileInfo.getHints() & 0x100000) != 0)) {
				pcbViewAvailable = true;
			}
		}
	
  	  return pcbViewAvailable;
	}

	public class LayerSetsCombo extends VueActionCombo {
		/**
		 * Set while update changes the selection, so choiceAction ignores that programmatic
		 * change.
		 */
		private boolean updatingCombo = false;
		
		public LayerSetsCombo() {
			super(null);
		}

		public void addViewToContext(Object context, String actionID) {
			super.addViewToContext(context, actionID);
			
			setDefaultValues();
		}

		public void setDefaultValues() {
			// Placeholder values at registration, replaced on the first update.
			String[] values = {"(Default)", "Top (Default)", "Bottom (Default)"};
			setValues(values);
		}

		public void choiceAction(int choice) {
			if (updatingCombo) {
				return;
			}
			
			String selectedLayerSetName = (String) getCombo().getItemAt(choice);
			// The "User Defined" entry only shows the current partial state; choosing it applies
			// nothing.
			if (selectedLayerSetName.equals(USER_DEFINED_LAYERSET)) {
				return;
			}
			if (selectedLayerSetName.equals(currentLayerSetName)) {
				return;
			}
			
			// Apply the selected layer set
			currentLayerSetName = selectedLayerSetName;
			applyCurrentLayerSet();
			update();
	    }

		public void update() {
			String[] ecadLayerSets = getEcadLayerSetNames();
			String[] customLayerSets = getCustomLayerSetNames();
    	
			Vector layerSetNames = new Vector();
      
			if (ecadLayerSets != null) {
				int numEcadLayerSets = ecadLayerSets.length;
				for (int i = 0; i < numEcadLayerSets; i++) {
					layerSetNames.addElement(ecadLayerSets[i]);
				}
			}
      
			if (customLayerSets != null) {
				int numCustomLayerSets = customLayerSets.length;
				for (int i = 0; i < numCustomLayerSets; i++) {
					layerSetNames.addElement(customLayerSets[i]);
				}
			}
	    	
			// Taken from the controller rather than the outer field.
			String currentSelectedLayerSetName = get2DController().getCurrentLayerSet();
			if (currentSelectedLayerSetName != null
					&& currentSelectedLayerSetName.equals(USER_DEFINED_LAYERSET)) {
				// Example: 2 design sets, 1 custom set and current "User Defined" give 4 values,
				// the last one selected.
				layerSetNames.addElement(USER_DEFINED_LAYERSET);
			}
      
			String[] items = new String [layerSetNames.size()];
			layerSetNames.copyInto(items);
			setValues(items);
      
			try {
				updatingCombo = true;
				// The finally block clears the guard even if selection throws.
				if (getCombo() != null) {
					if (currentSelectedLayerSetName != null) {
						getCombo().setSelectedItem(currentSelectedLayerSetName);
					} else {
						// With no current set, "(Default)" is shown selected.
						getCombo().setSelectedItem("(Default)");
					}
				}
			} finally {
				updatingCombo = false;
			}
		}
	}
}
