package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.STooltipManager;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.util.JavascriptBridge;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.CompareView;
import com.melsanor.vueframe.hotspot.HotSpot;
import com.melsanor.vueframe.hotspot.HotSpotManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

/**
 * This action class handles the click of a hotspot and to trigger the click action.
 * It will display the hotspot's description in a tooltip when mouse moves over
 * 
 */
public class VueActionHotSpots extends VueActionMultiMenu implements VueViewListener, PropertyChangeListener {
	
	/** Default cursor to display normally on viewer */
	private static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	
	/** Cursor when hotspot hand is visible */
	private static final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
	
	/** Prefix of hotspot menu and property keys */
	private static final String HOTSPOT_PREFIX = "HOTSPOT_";
	
	/**
	 * Hit-test margin for hotspots; the hit tests here use the manager's own test and a fixed
	 * 2-pixel box instead.
	 */
	private static final int hitTolerance = 100;
	
	/** Key used for retrieving the hotspot manager */
	private static final String managerKey = "HOTSPOT_MANAGER";
	
	/** Contains all popup menu containers */
	private Vector popupContainers = new Vector();
	
	/** Menu listener attached to all hotspot menu items */
	private HotSpotMenuListener menuListener = new HotSpotMenuListener();
	
	/** MouseListener and MouseMotionListener to detect mouseover */
	private HotSpotMouseHandler mouseHandler = null;
	
	/** Current hotspot that the mouse is on */
	private HotSpot currentHotSpot = null;
	
	/**
     * The constructor, which calls the superclass  
     */    
    public VueActionHotSpots(){

		// All menu keys and labels are null, so the menu entries come only from the items added in
		// addViewToContext and handlePopupTrigger.
		super(null, null, null, null, null, null, null);

		setExclusion(false);
		setCheckboxes(false);
		// Registers for view events so that onViewEvent receives the paint event used to draw the
		// hotspots.
		setViewListener(true);
		setExclusion(false);
    }
    
    public void addViewToContext(Object arg, String arg2) {
    	super.addViewToContext(arg, arg2);
    	if (arg instanceof CPopupMenu) {
    		CMenuItem menuItem = GUIFactory.createMenuItem();
    		// The name alone, with no text, marks this item as the hotspot anchor:
    		// isHotSpotMenuItem matches it and action items are inserted right after it.
    		menuItem.setName(HOTSPOT_PREFIX);
    		menuItem.setVisible(false);
    		menuItem.addActionListener(menuListener);
    		
    		((CPopupMenu)arg).add((Component)menuItem);
    		popupContainers.addElement(arg);
    	}
    	// The action never shows in menus itself; it only contributes hidden or shown items to the
    	// popups it is attached to.
    	this.setVisible(false);
    	
    	// Ensure the action listens to hotspot manager change
    	getFrame().removePropertyChangeListener(this);
    	getFrame().addPropertyChangeListener(this);
    }
    
    public void removeViewFromContext(Object arg) {
    	super.removeViewFromContext(arg);
    	popupContainers.removeElement(arg);
    }

    public void onFileEvent(VueEvent arg1) {
    	switch (arg1.getEvent()) {
	    // Falls through on purpose: after the listeners are reinstalled, the enabled state is
	    // refreshed as for event 1.
	    case 18:
	    	refreshMouseListeners();
	    case 1:
    	    setEnabledByCurrentState();
	        break;
    	}
        
        // Do not return; pass on to super when handled
        super.onFileEvent( arg1);
    }

    public void onViewEvent(VueEvent arg1) {
    	switch (arg1.getEvent()) {
    	case 3011:
    		HotSpotManager hotSpotManager = getHotSpotManager();
    		// Paints only on the active bean, so in a compare view the hotspots appear on the
    		// primary bean only.
    		if (hotSpotManager != null && getActiveBean() == arg1.getSource()) {
    			hotSpotManager.paint((Graphics)arg1.getParameter());
    		}
    	}
    }


    /**
     * Detect the hotspot change in the main frame.
     */
	public void propertyChange(PropertyChangeEvent arg0) {
		// Only the frame's own property changes count; changes from other sources are ignored.
		if (arg0.getSource() != getFrame()) {
			return;
		}
		if (managerKey.equals(arg0.getPropertyName())) {
			refreshMouseListeners();
		}
	}

    /**
     * Installs mouse listeners on the viewing beans if the frame has a
     * hotspot manager.
     */
	private void refreshMouseListeners() {
		if (!hasHotSpotManager()) {
			return;
		}
		
		// In a compare view, install on each of its beans
		if (getFrame().getActiveView() instanceof CompareView) {
			CompareView compareView = (CompareView)getFrame().getActiveView();
			// Only the primary bean gets motion tracking, so tooltips and hover appear on it
			// alone, while clicks and popups are handled on all three beans.
			installMouseListeners(compareView.getPrimaryBean(), true);
			installMouseListeners(compareView.getSecondaryBean(), false);
			installMouseListeners(compareView.getThirdBean(), false);
		} else {
			installMouseListeners(getPerformer(), true);
		}
	}

	/**
	 * Installs only one mouse listener for bean.
	 */
	private void installMouseListeners(VueBean bean, boolean installListeners) {
		VueMouseToolManager mouseManager = bean.getMouseToolManager();
		// One handler is shared by every bean. On later calls it is removed first, so a repeated
		// install never registers it twice on the same manager.
		if (mouseHandler == null) {
			mouseHandler = new HotSpotMouseHandler();
		}
		else {
			mouseManager.removeMouseListener(
				3, mouseHandler);
			mouseManager.removeMouseMotionListener(
				3, mouseHandler);
		}
		mouseManager.setMouseListener(3, mouseHandler);	

		if (installListeners) {
			mouseManager.setMouseMotionListener(
				3, mouseHandler);
		}
	}

	/**
	 * Determines if the given component is a hotspot menu item.
	 */
	private boolean isHotSpotMenuItem(Component arg) {
		if (!(arg instanceof CMenuItem)) {
			return false;
		}
		CMenuItem menuItem = (CMenuItem)arg;
		
		String text = menuItem.getText();
		String name = menuItem.getName();
		// Matches by name or by text, so both the hidden anchor (name only) and action items (name
		// and text) are recognised.
		if (text != null && text.trim().startsWith(HOTSPOT_PREFIX) ||
			name != null && name.trim().startsWith(HOTSPOT_PREFIX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Determines if any of the attached popups is showing up.
	 */
	private boolean isAnyPopupShowing() {
    	for (int i = 0; i < popupContainers.size(); i++) {
    		if (((Component)popupContainers.elementAt(i)).isShowing()) {
    			return true;
    		}
    	}
    	return false;
    }
	
	/**
	 * Gets the hotspot manager from the main frame.
	 */
	private HotSpotManager getHotSpotManager() {
		return (HotSpotManager)getFrame().getFrameProperty(managerKey);
	}
	
	private boolean isHotSpotPropertyKey(String arg) {
		// Only these three keys, compared without regard to case, are passed to the script; all
		// other properties are dropped.
		return "ID".equalsIgnoreCase(arg) ||
			"NAME".equalsIgnoreCase(arg) ||
			"URI".equalsIgnoreCase(arg);	 
	}
	
	/**
	 * Creates a string with all properties, such as "PROPERTY_ID=123;PROPERTY_NAME=abc;"
	 */
	private String buildPropertiesString(HotSpotManager arg,
		String hotSpotDefinitionKey, String hotSpotKey) {
		String[][] properties = arg.getProperties(hotSpotDefinitionKey, hotSpotKey);
		if (properties == null) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < properties.length; i++) {
			String propKey = properties[i][0];
			if (!isHotSpotPropertyKey(propKey)) {
				continue;
			}
			// For example, keys ID=7 and Name=x give "PROPERTY_ID=7;PROPERTY_Name=x;"; the key
			// keeps its original case.
			sb.append("PROPERTY_" + propKey);
			sb.append("=");
			sb.append(properties[i][1]);
			sb.append(";");
		}
		return sb.toString();
	}
	
	/**
	 * Invokes the javascript function configured for hotspot.
	 */
    private void invokeHotSpotScript(HotSpot hotSpot, String action, int modifiers) {
    	HotSpotManager hotSpotManager = getHotSpotManager();
    	if (hotSpotManager == null) {
    		return;
    	}
    	
    	String hotSpotDefinitionKey = hotSpot.getDefinitionKey();
    	String hotSpotKey = hotSpot.getHotSpotKey();
    	String functionName = hotSpotManager.getJavaScriptFunction(
    		hotSpotDefinitionKey);
    	String properties = buildPropertiesString(hotSpotManager,
    		hotSpotDefinitionKey, hotSpotKey);
    	
    	Object[] args = new Object[] {
    		hotSpotDefinitionKey, hotSpotKey, action, "" + modifiers, properties
    	};
    	
   		callJavascript(functionName, args);
    }
	
	private void callJavascript(String fName, Object[] args) {
		// If no function is configured for the definition, nothing is called and no message is
		// logged.
		if (fName == null) {
   			return;
   		}
		
		try {
			Messages.msg("Call javascript function: " + fName);
			JavascriptBridge javascriptBridge = new JavascriptBridge(getFrame().getApplet());
			// Calls the window's "call" method with the function name and the argument array as
			// its two parameters.
			javascriptBridge.invoke("call", javascriptBridge.getWindow(), 
				new Object[] {fName, args});
		}
		catch (Exception e) {
			// Any failure of the script bridge is logged and swallowed, so a click never throws
			// into the mouse handling.
			Messages.error("Error while processing hotspot", e);
		}
	}
    
    /**
     * Determines if the frame has a hotspot manager.
     */
    private boolean hasHotSpotManager() {
    	return getHotSpotManager() != null;
    }
    
    /**
     * Hides all visible hotspot menuItems in all the popups.
     */
    private void hideHotSpotMenuItems() {
    	for (int i = 0; i < popupContainers.size(); i++) {
    		// Both indexes stay -1 while no hotspot item has been found in this container.
    		int firstHotSpotMenuIndex = -1;
    		int lastHotSpotMenuIndex = -1;
    		
    		CContainer container = (CContainer)popupContainers.elementAt(i);
    		Component[] children = container.getComponents();
    		for (int m = 0; m < children.length; m++) {
    			if (isHotSpotMenuItem(children[m])) {
    				children[m].setVisible(false);
    				if (firstHotSpotMenuIndex == -1) {
    					firstHotSpotMenuIndex = m;
    				}
    				lastHotSpotMenuIndex = m;
    			}
    		}
    		
    		// Now points at the component just after the last hotspot item, or at index 0 when
    		// none was found.
    		lastHotSpotMenuIndex++;
    		// Also hide the separator if showing up
    		if (lastHotSpotMenuIndex < children.length &&
    			children[lastHotSpotMenuIndex] instanceof CPopupMenuSeparator &&
    			(firstHotSpotMenuIndex ==0 ||
    			children[firstHotSpotMenuIndex - 1] instanceof CPopupMenuSeparator)) {
    			children[lastHotSpotMenuIndex].setVisible(false);
    		}
    	}
    }
    

    /**
     * Pops up the menu for hotspots if appropriate. 
     */
	private void handlePopupTrigger(MouseEvent arg0) {
		if (!arg0.isPopupTrigger()) {
			return;
		}

		HotSpotManager hotSpotManager = getHotSpotManager();
    	if (hotSpotManager == null) {
    		return;
    	}
    	
    	// Hide all hotspot menu items first
    	hideHotSpotMenuItems();
    	
    	if (!isInClientArea(arg0)) {
    		return;
    	}
		
		if (!getPerformer().isPageLoaded()) {
			return;
		}
		
    	if (getPerformer().isMarkupModeEnabled()) {
            PAN_CtlPoint pt = new PAN_CtlPoint(arg0.getPoint());
            Object hit = getPerformer().getMarkupBean().getHitEntity(pt);
            // Markup entities take priority over hotspots on a right click.
            if (hit != null) {   
            	// This is a hit to a markup entity
            	return;
            }
    	}
    	
    	HotSpot hotSpot = hotSpotManager.hotspotHitTest(arg0.getPoint());
    	if (hotSpot == null) {
    		// No hotspot is right clicked
    		return;
    	}
    	
    	String[] actions = hotSpotManager.getActions(hotSpot.getDefinitionKey());
    	if (actions != null && actions.length > 0) {
    		for (int i = 0; i < popupContainers.size(); i++) {
    			CContainer container = (CContainer)popupContainers.elementAt(i);
    			// With no anchor found, the action items are appended at the end of the menu.
    			int positionToPopulateMenuItem = container.getComponentCount();
    			
    			// Populate the action menu items after the first hotspot menu item
    			for (int m = 0; m < container.getComponentCount(); m++) {
    				if (isHotSpotMenuItem(container.getComponent(m))) {
    					positionToPopulateMenuItem = m + 1;
    					break;
    				}
    			}
    			for (int m = 0; m < actions.length; m++) {
    				CMenuItem actionMenuItem;
    				// Existing hotspot items right after the anchor are reused in order, and new
    				// ones are created only when the block is too short.
    				if (positionToPopulateMenuItem < container.getComponentCount() &&
    					isHotSpotMenuItem(container.getComponent(positionToPopulateMenuItem))) {
    					// The menu item already exists
    					actionMenuItem = (CMenuItem)container.getComponent(positionToPopulateMenuItem);
    					actionMenuItem.setVisible(true);
    				}
    				else {
    					// Need to create a menu item
    					actionMenuItem = GUIFactory.createMenuItem();
    					actionMenuItem.addActionListener(menuListener);
    					if (positionToPopulateMenuItem < container.getComponentCount()) {
    						((CPopupMenu)container).insert(actionMenuItem, positionToPopulateMenuItem);
    					}
    					else {
    						container.add((Component)actionMenuItem);
    					}
    				}
    				actionMenuItem.setEnabled(true);
    				actionMenuItem.setName(HOTSPOT_PREFIX + actions[m]);
    				actionMenuItem.setText(actions[m]);
    				positionToPopulateMenuItem++;
    			}
    			// Hides any leftover items from an earlier hotspot that had more actions, then
    			// makes sure one separator follows the block.
    			while (positionToPopulateMenuItem < container.getComponentCount()) {
    				Component comp = container.getComponent(positionToPopulateMenuItem);
    				if (isHotSpotMenuItem(comp)) {
    					((CMenuItem)comp).setVisible(false);
    					positionToPopulateMenuItem++;
    				}
    				else {
    					if (comp instanceof CPopupMenuSeparator) {
    						comp.setVisible(true);
    					}
    					else {
    						CPopupMenuSeparator menuSeparator = GUIFactory.createPopupMenuSeparator();
    						if (positionToPopulateMenuItem < container.getComponentCount()) {
	  							((CPopupMenu)container).insert(menuSeparator, positionToPopulateMenuItem);
    						} else {
    							container.add((Component)menuSeparator);
    						}
    					}
    					break;
    				}	
    			}
    		}
    	}
        setEnabled(true);
	}
	
	/**
	 * The menu listener attached to hotspot menu items.
	 */
	private class HotSpotMenuListener implements ActionListener {
	    public void actionPerformed(ActionEvent arg0) {
	    	// Uses the hotspot last set by hover; the popup itself does not set it, so with no
	    	// hover no action runs.
	    	HotSpot currentHotSpot = VueActionHotSpots.this.currentHotSpot;
	    	if (currentHotSpot == null) {
	    		return;
	    	}
	    	
	    	if (arg0.getSource() instanceof CMenuItem) {
	    		CMenuItem menuItem = (CMenuItem)arg0.getSource();
	    		VueActionHotSpots.this.invokeHotSpotScript(
	    			currentHotSpot, menuItem.getText(), 0);
	    	}
	    }
	}
	
	/**
	 * Retrieves the description of a given hotspot. 
	 */
	private String getHotSpotDescription(HotSpot hotSpot) {
		return (hotSpot != null) ? hotSpot.getProperty("DESCRIPTION") : null;
	}
	
	/**
	 * Determines whether the markup bean is in annotation action mode.
	 */
	private boolean isAnnotationActionMode() {
		return getPerformer().isMarkupModeEnabled() &&
			getPerformer().getMarkupBean().getActionMode() ==
			'A';
	}

	/**
	 * Determines whether the mouse event came from the client area of the active bean.
	 */
	private boolean isInClientArea(MouseEvent arg) {
		// Only events from the active bean's client area count, which excludes the secondary and
		// third compare beans.
		return getActiveBean().getClientArea() == arg.getSource();
	}
	
	/**
	 * Gets the bean of the active view; the primary bean in a compare view.
	 */
	private VueBean getActiveBean() {
		if (getFrame().getActiveView() instanceof CompareView) {
			return ((CompareView)getFrame().getActiveView()).getPrimaryBean();
		}
		return getPerformer();
	}
	
	/**
	 * Checks whether there is hotspot under the mouse.
	 */
	private boolean isHotSpotHit(MouseEvent arg, HotSpot hotSpot) {
        boolean hit = false;
        PAN_LINK link = null;
        int linkIndex = -1;
        // If this is an annotation, simply check the link.
        String stringLinkIndex = hotSpot.getProperty("LINK_INDEX");
        // A missing or unparsable index leaves linkIndex at -1, and the polygon or 3D test is used
        // instead.
        if (stringLinkIndex != null && stringLinkIndex.length() > 0) {
        	try {
        		linkIndex = Integer.parseInt(stringLinkIndex);
        	}
        	catch (NumberFormatException e) {}
        }
        
        if (linkIndex >= 0) {
    		PAN_LINK[] links = getPerformer().getLinks();
    		if (links != null && linkIndex < links.length) {
    			link = links[linkIndex];
    		}
        }
        
        // a link based hit test
        if (link != null) {
            Point point = arg.getPoint();
            // A 5x5 pixel box centred on the cursor, converted to world units, gives the link test
            // some tolerance.
            PAN_CtlRange range = new PAN_CtlRange(point.x - 2, point.y - 2, 
                point.x + 2, point.y + 2);
            getPerformer().clientToWorld(range);
            if (link.isRangeBased()) {
            	PAN_CtlRange r = link.getRange();
            	return range.intersects(r);
            }
            // The array is sized so the link keeps its own index; all other slots stay null.
            PAN_LINK[] links = new PAN_LINK[linkIndex + 1];
            links[linkIndex] = link;
            PAN_Rectangle rect = new PAN_Rectangle(range);
            hit = getPerformer().getController().get2DController().
                linkHitTest(links, rect, true) != null;
        } else {
        	// Test in non-annotation case
        	if (!getPerformer().is3dPage()) {
        		// For regular hotspots, do a polygon test
        		// build an internal point object
                PAN_CtlPoint pt = new PAN_CtlPoint(arg.getPoint());

                // convert to world coordinates
                getPerformer().clientToWorld(pt);
                
                PAN_CtlPolygon areas = new PAN_CtlPolygon(4);
                PAN_CtlPoint[] boundingPoints = hotSpot.getBoundingPoints();

                // The bounding points are read as groups of four, one quadrilateral each. A length
                // that is not a multiple of 4 would index past the end.
                for (int i = 0; boundingPoints != null &&
                	i < boundingPoints.length; i += 4) {
	                copyPolygonPoints(boundingPoints, areas, i, 4);
	                if (areas.contains(pt)) {
    	            	hit = true;
        	        	break;
            	    }
                }
        	}
        	else {
        		// For 3D, simply do an overall bounds match
        		if (getHotSpotManager().hotspotHitTest(arg.getPoint()) ==
        			hotSpot) {
        			hit = true;
        		}
        	}
        }
        return hit;
	}
	
    /**
     * Copies a selection of points from a list of points into a PAN_CtlPolygon. 
     * @param points Points source
     * @param poly Polygon receiving the points
     * @param index Start index to copy
     * @param count Number of points to copy
     */
    private void copyPolygonPoints(PAN_CtlPoint[] points, PAN_CtlPolygon poly, int index, int count) 
    {
        // Resets the reusable polygon before filling it with the next group of points.
        poly.npoints = 0;
        for (int i = 0; i < count; i++)
            poly.addPoint(points[index+i]);        
    }

    /**
     * The mouse handler class.
     */
	class HotSpotMouseHandler implements MouseListener, MouseMotionListener, Runnable {
		private boolean hovering = false;
		private MouseEvent lastMouseEvent = null;

        public void mouseMoved(MouseEvent arg) {
        	if (arg.isConsumed() || !isInClientArea(arg) ||
        		isAnnotationActionMode()) {
        		clearHover();
        		return;
        	}
        	
        	if (isAnyPopupShowing()) {
        		// Probably in popup mode, don't tooltip
        		return;
        	}
        			
        	HotSpot oldHotSpot = currentHotSpot;
        	// Leaving the current hotspot ends its hover at once, before the posted job runs.
        	if (oldHotSpot != null && !isHotSpotHit(arg, oldHotSpot)) {
        		clearHover();
        	}
        	hideTooltip();
        	lastMouseEvent = arg;
        	// Hit testing is deferred to run(), on the tool manager's job slot 3, and only the
        	// latest event is kept.
        	getPerformer().getMouseToolManager().setPostedJob(3, this);
        }

		public void run() {
			MouseEvent arg = lastMouseEvent;
        	// Consumed by another listener in the meantime, so the hover is dropped.
        	if (arg.isConsumed()) {
        		clearHover();
        		return;
        	}

        	HotSpot newHotSpot = findHotSpotAt(arg.getPoint());
        	if (newHotSpot != null) {
        		// Always update hover on the hotspot
        		updateHover(arg, newHotSpot);
        	}
        	else {
        		clearHover();
        	}
		}

        public void mouseClicked(MouseEvent arg) {
        	if (!Util.isLeftButtonPressed(arg) || arg.isConsumed() ||
        		!isInClientArea(arg)) {
        		// Only handle left click
        		return;
        	}

        	HotSpot hotSpot = findHotSpotAt(arg.getPoint());
        	if (hotSpot != null) {
	        	// Exactly two clicks count as a double click; three or more are reported as a
	        	// single click.
	        	String action = arg.getClickCount() == 2 ? "onHotSpotDoubleClicked" :
	        		"onHotSpotClicked";
	        	invokeHotSpotScript(hotSpot, action, arg.getModifiers());
	    		Object[] params = new Object[]{arg,hotSpot};
	    		broadcastEvent(new VueEvent(2, 3050,
	    				getPerformer(), params));
        	}
        }

        public void mouseDragged(MouseEvent arg) {
        }

        public void mouseEntered(MouseEvent arg) {
        }

        public void mouseExited(MouseEvent arg) {
        }


        private HotSpot findHotSpotAt(Point pt) {
        	if (!getPerformer().isPageLoaded()) {
        		return null;
        	}
        	
        	HotSpotManager hotSpotManager = getHotSpotManager();
        	return hotSpotManager != null ?
        		hotSpotManager.hotspotHitTest(pt) : null;
        }

        /**
         * Shows tooltip and sets up hover on a given hotspot.
         */
        private void updateHover(MouseEvent arg, HotSpot hotSpot) {
        	hovering = true;
        	// The cursor change, the manager notice and event 3053 fire only when the hotspot
        	// changes; the tooltip is refreshed on every move.
        	if (currentHotSpot != hotSpot) {
        		currentHotSpot = hotSpot;
	        	getPerformer().setClientCursor(handCursor);
        		getHotSpotManager().mouseOnHotSpot(hotSpot);
        		broadcastEvent(new VueEvent(2,
        				3053, getPerformer(), new Object[] {arg, hotSpot}));
        	}
        	showTooltip(arg, getHotSpotDescription(hotSpot));
        }
        
        /**
         * Clears hover by invoking mouseOnHotSpot(null).
         */
        private void clearHover() {
        	// Guarded so event 3054 and the cursor reset happen once per hover, not on every move.
        	if (hovering) {
	        	currentHotSpot = null;
	        	hovering = false;
        		getPerformer().setClientCursor(defaultCursor);
        		HotSpotManager hotSpotManager = getHotSpotManager();
        		if (hotSpotManager != null) {
        			hotSpotManager.mouseOnHotSpot(null);
        		}
        		broadcastEvent(new VueEvent(2, 3054,
        				getPerformer()));
        	}
        }
        
	    private final void broadcastEvent(VueEvent e) {
    		VueEventBroadcaster vueEventBroadcaster =
                getPerformer().getVueEventBroadcaster();

	    	if (vueEventBroadcaster != null) {
	    		vueEventBroadcaster.notifyListeners(e);
    	    }
	    }

        public void mousePressed(MouseEvent arg) {
        	// Pop up menu if this is popup trigger
			handlePopupTrigger(arg);
        }

        public void mouseReleased(MouseEvent arg) {
			// Pop up menu if this is popup trigger
			handlePopupTrigger(arg);
        }
        
        /**
    	 * Checks whether this client is in a collaboration session in which
    	 * it is not the controller and the view has been locked.
    	 */
    	private boolean isLockedByCollaborator(){
    		boolean lockedByCollaborator = false;
    		VueBean bean = getPerformer();
    		
    		if(bean.getCollaborationBean() != null && bean.getCollaborationBean().isInSession()){
    			boolean isController = bean.getCollaborationBean().isController();
    			boolean isLocked = bean.getCollaborationBean().isViewLocked();
    				
    			if(!isController && isLocked){
    				lockedByCollaborator = true;
    			}
    		}
    		
    		return lockedByCollaborator;
    	}
    	
    	private STooltipManager getTooltipManager() {
    		return (STooltipManager)getFrame().getFrameProperty("TOOLTIP_MANAGER");
    	}
    	
    	private void hideTooltip() {
    		STooltipManager tooltipManager = getTooltipManager();
    		if (tooltipManager != null) {
    		    tooltipManager.hideTipWindow();
    		}
    	}
    	
	    private void showTooltip(MouseEvent arg, String tooltip) {
    		STooltipManager tooltipManager = getTooltipManager();
    		if (tooltipManager == null || arg == null || tooltip == null) {
    			return;
    		}   	

    		// Consume the mouse event
            arg.consume();

            Point pt = arg.getPoint();
            // Screen position of the source plus the event offset plus 10 pixels, e.g. origin
            // (100,50) and point (20,30) give (130,90).
            pt =  ((Component)arg.getSource()).getLocationOnScreen();
            pt.x += arg.getPoint().x + 10;
            pt.y += arg.getPoint().y + 10;
            
    		// The -1 is passed through as given to the tooltip manager.
    		tooltipManager.showTipWindow((Component)arg.getSource(), tooltip, pt, -1);
	    }
	}
}
