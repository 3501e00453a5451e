package com.melsanor.clbaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.User;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.PointerSpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

/**
 * Collaboration pointer: the controller places a pointer markup, other participants use the same
 * button to request control.
 */
public class ClbActionPointer extends CollaborationAction implements MarkupEventListener {
  
  private final static String VIEW_NAME = "CLBVIEW_POINTER";
  private String label = null;
  private String controllerToolTip = null;  // tool tip for controller
  private String requestToolTip = null;  // tool tip for participants
  private String iconPath = null;
  private CIcon controllerIcon = null;       // controller icon over the button
  private CIcon requestIcon = null;  // participants request icon over the button

  private CMenuItem menuItem = null;
  private CButton statusButton = null;
  private MarkupEntity pointerEntity = null;
  /**
   * Insertion point of the last removed pointer, kept so control changes can place the new pointer
   * at the same spot.
   */
  private PAN_CtlPoint savedPoint = null;

  /**
   * <code>ClbActionPointer</code>, constructor.
   *
   */
  public ClbActionPointer() {
    super(VIEW_NAME);
    setExclusion(false);
    
    // Strings and icons are loaded once at construction, so both button states are ready before
    // any event arrives.
    loadStrings();
  }

  /**
   * Overriden Register method adds a Markup Event Listener.
   */
  public void register() {
    super.register();
    // Listening to markup events lets the action track the current pointer entity added by anyone.
    getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
  }

  /**
   * This method adds the pointer to the list of views.
   * 
   * @param context Abstract Interface Object for the view specified.
   * @param label The String definition for the view being added.
   */
  public void addViewToContext(Object context, String label) {
    if (context instanceof CMenu) {
      // pointer icon
      if (menuItem == null) {
        
        // Menu item and status button are each created once; later calls only re-add the same
        // component.
        registerContext(context);
        menuItem = GUIFactory.createMenuItem();
        menuItem.addActionListener(this);
        setupAbstractButton(menuItem, this.label, iconPath, controllerToolTip);
      }
      ((CMenu) context).add(menuItem);
      boolean enable = getCollaborationBean().isController();
      // The menu item is for the controller only, while the status button stays usable by any
      // non-observer for requesting control.
      setEnabled(menuItem, enable);
      
    } else if (context instanceof CStatusBar) {
      if (statusButton == null) {
        registerContext(context);
        statusButton = GUIFactory.createButton();
        statusButton.addActionListener(this);
        statusButton.setIcon(currentIcon());
        statusButton.setToolTipText(currentToolTip());
      }
      
      ((CStatusBar) context).add(statusButton);
      boolean enable = !getCollaborationBean().isObserver();
      setEnabled(statusButton, enable);
    }
  }

  /**
   * A non specific boolean method indicating that no dialog is open.
   * 
   * @return Returns true.
   */
  protected boolean isNoDialogOpen() {
    return true;
  }

  /**
   * Retrieves the tool tip to be displayed.
   * 
   * @return Returns the controllerToolTip or requestToolTip.
   */
  private String currentToolTip() {
    if (getCollaborationBean().isController()) {
      return controllerToolTip;
    } else {
      return requestToolTip;
    }
  }

  /**
   * Retrieves the icon to be displayed on the button.
   * 
   * @return Returns the controllerIcon or requestIcon.
   */
  private CIcon currentIcon() {
    if (getCollaborationBean().isController()) {
      return controllerIcon;
    } else {
      return requestIcon;
    }
  }

  /**
   * Requests control, or places the pointer in the drawing when this user is the controller.
   * 
   * @param actionevent
   */
  public void actionPerformed(@SuppressWarnings("unused") ActionEvent actionevent) {
    // Non-controllers request control; only the controller places the pointer.
    if (!getCollaborationBean().isController()) {
      try {
        // The controller state is re-checked just before the request.
        if (!getCollaborationBean().isController()) {
          getCollaborationBean().requestControl();
        }
      } catch (Exception e) {
        Messages.error("Error while requesting control", e);
      }
    } else {
      placePointer();
    }
  }

  private void placePointer() {

    PAN_CtlPoint point = null;
    
    // The saved point is consumed once, so later placements fall back to the default spot.
    if (savedPoint != null) {
      // reuse the position of the previous pointer
      point = new PAN_CtlPoint(savedPoint);
      savedPoint = null;
    } else {
      // Default spot is 25,25 in device coordinates, converted to world coordinates so it lands
      // near the visible top-left corner.
      point = new PAN_CtlPoint(25.0, 25.0);
      getMarkupBean().deviceToWorld(point);
    }

    MarkupEntitySpec mes = new MarkupEntitySpec(getMarkupBean());
    PointerSpec pointerSpec = new PointerSpec(mes, new PAN_CtlPoint(point));
    pointerSpec.setPage(getMarkupBean().getPage());
    pointerSpec.setFont(Graphics2DFactory.getDefaultFont());
    pointerSpec.setMarkupLayer( getMarkupBean().getActiveMarkupLayer() );

    // Only one pointer is kept: the previous one is removed before the new one is added.
    if (pointerEntity != null) {
      getMarkupBean().removeMarkupEntity(pointerEntity);
    }

    // The entity class must be set to the pointer's class before addMarkupEntity so the spec
    // builds a pointer.
    getMarkupBean().setMarkupEntityClass(pointerSpec.getEntityClassName());
    pointerEntity = getMarkupBean().addMarkupEntity(pointerSpec);
  }

  /**
   * This method implements the Markup Event Listener.
   * 
   * @param markupevent
   */
  public void onMarkupEvent(MarkupEvent markupevent) {
    switch (markupevent.getEvent()) {
      case MarkupEvent.ONENTITYADDED: {
        // Event 3 passes the added entity; any pointer added becomes the tracked pointer.
        MarkupEntityImpl entity = (MarkupEntityImpl) markupevent.getParameter();

        if (entity.getFullEntitySpec() instanceof PointerSpec) {
          pointerEntity = entity;
          
          // A non-controller removes a pointer that sits on its own user's layer, matched by layer
          // id equal to user id.
          if (!getCollaborationBean().isController()) {
            User user = getCollaborationBean().getUser();
            long layerId = pointerEntity.getMarkupLayer().getInformation().getID();
            if (user.getID().getID() == layerId) {
              getMarkupBean().removeMarkupEntity(pointerEntity);
              pointerEntity = null;
            }
            
          }
          
        }
      }
        break;

      case MarkupEvent.ONENTITIESEXCHANGED: {
        // Event 22 passes an old/new pair; the tracked pointer moves to the new entity only when
        // both are pointers.
        MarkupEntityImpl[] entities = (MarkupEntityImpl[]) markupevent.getParameter();
        if ((entities[0].getFullEntitySpec() instanceof PointerSpec)
            && (entities[1].getFullEntitySpec() instanceof PointerSpec)) {
          pointerEntity = entities[1];
        }
      }
        break;  
    }
  }

  /**
   * This method implements the Collaboration Event Listener.
   * 
   * @param collaborationevent
   */
  public void onCollaborationEvent(CollaborationEvent collaborationevent) {
    // Events 11, 17, 10 and 2 carry a User parameter and are handled below; others only refresh
    // the UI or clear the pointer.
    if (collaborationevent.getEvent() != CollaborationEvent.ONGRANTCONTROL
        && collaborationevent.getEvent() != CollaborationEvent.ONDENYCONTROL
        && collaborationevent.getEvent() != CollaborationEvent.ONREQUESTCONTROL
        && collaborationevent.getEvent() != CollaborationEvent.ONUSERLOGEDOFF) {

      if (collaborationevent.getEvent() == CollaborationEvent.ONJOINSESSION
          || collaborationevent.getEvent() == CollaborationEvent.ONINITSESSION) {
        // The status button may not have been created when events 6 or 5 arrive.
        if (statusButton != null) {
          statusButton.setIcon(currentIcon());
          statusButton.setToolTipText(currentToolTip());
        }
        setButtonEnabled(!getCollaborationBean().isObserver());
        setMenuEnabled(getCollaborationBean().isController());

      } else if (collaborationevent.getEvent() == CollaborationEvent.ONLEAVESESSION) {
        // Event 7 forgets the tracked pointer without removing any markup.
        pointerEntity = null;
      }
      return;
    }

    User user = null;
    boolean myself = false;
    user = (User) collaborationevent.getParameter();
    myself = user.equals(getCollaborationBean().getUser());

    boolean requestOrForceControl = collaborationevent.getEvent() == CollaborationEvent.ONGRANTCONTROL;
    if (requestOrForceControl) {
      setMenuEnabled(getCollaborationBean().isController());
      if (statusButton != null) {
        statusButton.setIcon(currentIcon());
        statusButton.setToolTipText(currentToolTip());
      }
      setButtonEnabled(!getCollaborationBean().isObserver());
      if (pointerEntity != null) {
        // The pointer is removed only if it is on this user's layer, but its position is saved
        // either way.
        long pointerFROM = pointerEntity.getMarkupLayer().getInformation().getID();
        long userID = getCollaborationBean().getUser().getID().getID();
        if (pointerFROM == userID) {
          getMarkupBean().removeMarkupEntity(pointerEntity);
        }

        savedPoint = ((PointerSpec) ((MarkupEntityImpl) pointerEntity).getFullEntitySpec()).getInsertionPoint();
        
        pointerEntity = null;
      }
      // Only the user taking control redraws the pointer, at the saved position.
      if (myself && savedPoint != null) {
        placePointer();
      }

    } else if (myself && collaborationevent.getEvent() == CollaborationEvent.ONDENYCONTROL) {
      setButtonEnabled(!getCollaborationBean().isObserver());

    } else if (myself && collaborationevent.getEvent() == CollaborationEvent.ONREQUESTCONTROL) {
      setButtonEnabled(false);
      
    } else if (collaborationevent.getEvent() == CollaborationEvent.ONUSERLOGEDOFF) { 
      
      // Event 2 removes the first pointer found on the layer whose id matches that user's id;
      // nothing happens if no such layer exists.
      MarkupLayer l = findLayerById(user.getID().getID());
      if (l == null) {
        return ;
      }
      MarkupEntity[] es = l.getEntities();
      MarkupEntityImpl entity = null;
      for (int i = 0; i < es.length; i++) {
        entity = (MarkupEntityImpl) es[i];
        
        if (entity.getFullEntitySpec() instanceof PointerSpec) {
          getMarkupBean().removeMarkupEntity(entity);
          return;
          
        }

      }
      
    }
    
  }

  /**
   * Finds the markup layer with the given id.
   * 
   * @param id Id for the layer in question.
   * @return Returns the layer found.
   */
  private MarkupLayer findLayerById(long id) {
    // Only the first markup's layers are searched; returns null when no id matches.
    MarkupLayer[] l = getMarkupBean().getMarkups()[0].getLayers();
    MarkupLayer layer = null;
    for (int i = 0; i < l.length; i++) {
      if (l[i].getInformation().getID() == id) {
        layer = l[i];
        break;
      }
    }
    return layer;
  }

  public void onFileEvent(VueEvent fileevent) {
    switch (fileevent.getEvent()) {
      // File event 6 forgets the tracked pointer.
      case VueEvent.ONSETTINGFILE:
        pointerEntity = null;
        break;
    }
  }

  /**
   * This method enables the menuItem.
   * 
   * @param enable Boolean indicator for menu items to be enabled.
   */
  protected void setMenuEnabled(boolean enable) {
    if (menuItem != null) {
      setEnabled(menuItem, enable);
    }
  }

  /**
   * This method enables the status button.
   * 
   * @param enable Boolean indicator whether the status button should be enabled.
   */
  protected void setButtonEnabled(boolean enable) {
    if (statusButton != null) {
      setEnabled(statusButton, enable);
    }
  }
  
  /**
   * loads the labels icon path and tool tip from resources.
   */
  private void loadStrings() {
 
    // Resource parts are read in order label, icon path, tool tip.
    StringBuffer viewSpec = loadResourceStringBuffer(VIEW_NAME);
    label = Resources.nextPart(viewSpec);
    iconPath = Resources.nextPart(viewSpec);
    controllerToolTip = Resources.nextPart(viewSpec);

    // load participants request icon and tool tip
    viewSpec = loadResourceStringBuffer("CLBVIEW_REQUESTCONTROL");
    // From the request-control resource only the icon and tool tip are used.
    Resources.nextPart(viewSpec);  // skip label
    String iconPath2 = Resources.nextPart(viewSpec);  // get icon
    requestToolTip = Resources.nextPart(viewSpec);
    
    // create icons
    try {
      // Icon load failures leave that icon null instead of aborting construction.
      controllerIcon = getIconFromPath(iconPath);
    } catch (Exception e) {
      controllerIcon = null;
    }
    
    // create icons
    try {
      requestIcon = getIconFromPath(iconPath2);
    } catch (Exception e) {
      requestIcon = null;
    }
  }
  
}
