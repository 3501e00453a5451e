package com.melsanor.mrkaction;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A shared base class for actions that generate markup entities.
 */
public abstract class MrkActionEntityBase extends MrkActionAbstractMenu{
    /**
     * The trailing dot lets isNestable strip the prefix and get the bare class name.
     */
    final static String MARKUP_BEAN_PACKAGE="com.melsanor.markupbean.";

    // A map of { context key (menu or toolbar) -> command button or menu } .
    private Map contextItems=new HashMap();

    // localized string defs for context button labels for markup action.
    private String textKey=null;
    private String imageKey=null;
    private String tipKey=null;

    // data object which distinguishes instances
    private String entityClassName="";

    // Nestable flag; not nestable by default.
    private boolean nestable=false;

    /**
     * @pre fileName identifies a resource file that has a context key
     *      specified in it
     * @post An abstract command button suitable for toggling the
     *       build of some markup entities such as line, text or polygon.
     */
    public MrkActionEntityBase(String fileName){
        // The resource file supplies the text, tip and image keys, in that order.
        loadResources(fileName);
        setViewListener(true);
    }

    /**
     * Add a view to the context.
     * @pre true
     */
    public void addViewToContext(Object parent, String viewClass) {
        CCheckBoxMenuItem menuItem;
        CAbstractButton oldMenuItem;
        CButton button;
        if (parent instanceof CMenu) {
            oldMenuItem=(CAbstractButton)contextItems.get(parent);
            // Each context gets one control, which is reused if the view is added again; it is
            // re-added to the parent below.
            if (oldMenuItem==null){
                registerContext(parent);
                menuItem = GUIFactory.createCheckBoxMenuItem();
                menuItem.addActionListener(this);
                // Only button menus get an Escape handler, which aborts the entity currently being
                // created.
                if (parent instanceof CButtonMenu) {
                    ((CButtonMenu) parent).addKeyListener(
                        new KeyAdapter(){
                            public void keyReleased(KeyEvent e){
                                if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
                                    getMarkupBean().entityCreationAborted();
                                }
                            }
                        }
                    );
                }
                setupAbstractButton(menuItem, textKey, tipKey, null);
                contextItems.put(parent, menuItem);
            } else {
                menuItem = (CCheckBoxMenuItem) oldMenuItem;
            }
            ((CMenu) parent).add(menuItem);
            // set state of button
            setSelected((CAbstractButton) menuItem,false);
        } else if (parent instanceof CToolBar) {
            oldMenuItem=(CAbstractButton)contextItems.get(parent);
            if (oldMenuItem==null){
                registerContext(parent);
                button = GUIFactory.createButton();
                button.addActionListener(this);
                button.addKeyListener(
                    new KeyAdapter(){
                        public void keyReleased(KeyEvent e){
                            if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
                                getMarkupBean().entityCreationAborted();
                            }
                        }
                    }
                );

                // Only toolbar buttons receive the image key; menu items get text and tip only.
                setupAbstractButton(button,textKey,tipKey,imageKey);
                contextItems.put(parent, button);
            } else {
                button = (CButton) oldMenuItem;
            }
            ((CToolBar) parent).add(button);
            setSelected((CAbstractButton) button,false);
        }
        // Controls start disabled, and later markup events enable them.
        setEnabled(false);
    }

    public void removeViewFromContext(Object parent){
        // Removing the entry from the map means a later addViewToContext builds a new control.
        CAbstractButton menuItem=(CAbstractButton)contextItems.remove(parent);
        if (menuItem!=null){
            if (parent instanceof CMenu){
                ((CMenu)parent).remove((CMenuItem)menuItem);
            } else if (parent instanceof CToolBar){
                ((CToolBar)parent).remove(menuItem);
            }
        }
    }

    protected void setEnabled(boolean enable) {
        // With no active layer, or a read-only one, every control is disabled whatever the caller
        // asked for.
        if(getMarkupBean()!=null && 
          (getMarkupBean().getActiveMarkupLayer()==null ||
           getMarkupBean().getActiveMarkupLayer().isReadOnly())){
            enable = false;
        }
        // The enable flag applies to every registered menu item and toolbar button alike.
        for (CAbstractButton m : (Collection<CAbstractButton>) contextItems.values()) {
            setEnabled(m, enable);
        }
    }

    protected void setEnabledByCurrentState() {
        if(getMarkupBean()==null){
            setEnabled(false);
        } else {
            // With a bean present, enabling is left to enableAll.
            enableAll();
        }
    }

    /**
     * @pre true
     * @post All registered context items belonging to this action
     *       have state as specified in argument.
     */
    protected void setAllSelected(boolean isSelected){
        for(CAbstractButton m : (Collection<CAbstractButton>) contextItems.values()){
            setSelected(m,isSelected);
        }
    }

    /**
     * @pre fileName identifies a resource file that has at least
     *      context key, name and tip per line described within it.
     */
    private void loadResources(String fileName){
        // The keys are read in sequence, so the resource order must be text, tip, image.
        StringBuffer lines = Resources.loadStringBuffer(fileName);
        textKey = Resources.nextPart(lines);
        tipKey = Resources.nextPart(lines);
        imageKey = Resources.nextPart(lines);
    }

    /**
     * @pre true
     * @post The new entity is nested into the selected entity if that is
     *       accepted; otherwise markup building behaviour is engaged or
     *       disengaged depending on the button state.
     */
    public void actionPerformed(ActionEvent e){
        //Verify that there is a MarkupBean for which to create a markup.
        if(getMarkupBean()==null){
            return;
        }

        // When the selected entity accepts nesting, the new entity is nested into it and the
        // selection and mode are left alone.
        if(acceptsNesting(getMarkupBean().selectionGetEntity())){
            getMarkupBean().selectionNestEntity( getEntityClassName() );
        }else{
            // Now enable or disable the markup creation

            boolean isSelecting = isSelecting(e);
            if(isSelecting) {
                // Engage markup building behaviour
                getMarkupBean().selectionClear();
                getMarkupBean().getMarkupEntitySpec().setFillType(
                                                getDefaultFillType());
                getMarkupBean().getMarkupEntitySpec().setLineType(
                                                getDefaultLineType());
                getMarkupBean().setMarkupEntityClass(getEntityClassName());
                // The point filter is cleared so that no filter left by an earlier tool applies to
                // the new entity.
                getMarkupBean().setMousePointFilter(null);
                getMarkupBean().setActionMode('A');
            } else { // disengage markup building behaviour
                getMarkupBean().entityCreationAborted();
            }
            //Update the button(s) graphical state to reflect
            //our state - i.e. enabled or disabled (true or false)
            setAllSelected(isSelecting);
        }
    }
    /**
     * Indicates whether a generation markup operation is begin or ending, 
     * based on the source of the argument.
     * @pre true
     */
    protected boolean isSelecting(ActionEvent e) {
        CAbstractButton ab = (CAbstractButton) e.getSource();
        boolean doSelect = true;
        if (ab instanceof CCheckBoxMenuItem) {
            // A checkbox has already toggled when the event arrives, so its new state is the
            // answer; a plain button has not toggled, so its state is inverted. Any other source
            // means selecting.
            doSelect= ab.isSelected();
        } else if (ab instanceof CButton) {
            doSelect= !ab.isSelected();
        }
        return doSelect;
    }
    /**
     * @post State updated in terms of walkthrough mode.
     */
    public void onMarkupEvent(MarkupEvent markupEvent) {
        boolean viewMode = false; // true if markup ed in walkthrough mode
        if (getMarkupBean() != null && 
            Boolean.TRUE.equals(getMarkupBean().getProperty("WALKTHROUGH"))) {
            viewMode = true; 
        } 
        switch (markupEvent.getEvent()) {
        // Action mode changed.
        case MarkupEvent.ONMODECHANGED: {
            // Event 6 is an action-mode change whose parameter is a Character.
            if (getMarkupBean() == null) return;
            if (viewMode) {
                setEnabled(false);
                break;
            }
            char action = ((Character) markupEvent.getParameter()).charValue();
            // Mode 'D' disables the action.
            if (action == 'D') {
                setEnabled(false);
                break;
            }
            // Only this action's own entity class in add mode shows as selected.
            if (action == 'A' &&
                    getMarkupBean().getMarkupEntityName() != null &&
                    getMarkupBean().getMarkupEntityName().equals(
                        getEntityClassName())) {
                setAllSelected(true);
            } else {
                setAllSelected(false);
            }
            // enable or disable based upon the value of the parameter, and
            // whether there is a visible markup layer
            boolean parameterEnable = getDefaultEnableValue(markupEvent.getParameter());
            boolean visibleMarkupLayer = 
                        getMarkupBean() !=null && 
                        getMarkupBean().getActiveMarkupLayer()!=null &&
                        getMarkupBean().getActiveMarkupLayer().isVisible() &&
                        getMarkupBean().getActiveMarkup().isVisible();
            setEnabled(parameterEnable && visibleMarkupLayer);
            break;
        } // case MarkupEvent.ONMODECHANGED
        case MarkupEvent.ONACTIVEMARKUPCHANGED: 
        case MarkupEvent.ONMARKUPCHANGED: {
            MarkupBean mb = getMarkupBean();
            if (mb != null) {
                // Events 10 and 12: a hidden markup disables the action; with no active layer the
                // current state is kept.
                if (!mb.getActiveMarkup().isVisible()) {
                    setEnabled(false);
                } else if (mb.getActiveMarkupLayer() != null) {
                    if (mb.getActiveMarkupLayer().isVisible()) {
                        setEnabled(!viewMode);
                    } else {
                        setEnabled(false);
                    }
                }
            }else{
                setEnabled(false); 
            } 
            break;
        } // case...
        default: {
            // do nothing
            break;
        }
        } // switch
    }

    /**
     * Disables the action on view activation in walkthrough mode.
     */
    public void onFileEvent(VueEvent fileEvent) {
        super.onFileEvent(fileEvent);
        // Event 1 is a view activation; walkthrough mode disables the action then, and otherwise
        // nothing changes.
        if (fileEvent.getEvent() == VueEvent.ONACTIVEVIEW) {
            boolean viewMode = false;
            if (getMarkupBean() != null && 
                Boolean.TRUE.equals(getMarkupBean().getProperty("WALKTHROUGH"))) {
                viewMode = true; // markup ed in walkthrough mode
            } 
            if (viewMode) {
                setEnabled(false);
            }
        }
    }

    protected void setNestable(boolean flag){
        nestable=flag;
    }

    // get default fill type
    protected int getDefaultFillType(){
        Profile profile=getPerformer().getProfile();
        if (profile!=null){
            // Uses the profile fill type, with 0 when the profile has no entry or no profile
            // exists.
            return profile.getInteger(
                "Markup Options","DEF_FILLTYPE",0);
        }else{
            return 0;
        }
    }

    // get default line type
    protected int getDefaultLineType(){
        //Line type taken as solid.
        return 0;
    }

    protected void setEntityClassName(String className){
        entityClassName=className;
    }

    public String getEntityClassName(){
        return entityClassName;
    }

    /**
     * Indicates whether a new entity should be nested into the
     * selected entity. Returns false by default.
     * 
     * @pre target is the selected entity, possibly null
     */
    protected boolean acceptsNesting(MarkupEntity target){
        return false;
    }

    /**
     * Determine whether this argument object can be modified
     * to accept a nested entity
     * 
     * @pre target may be null
     * @post result indicates whether nesting is acceptable or not
     */
    protected final boolean isNestable(MarkupEntity target){
        if (target==null){
            return false;
        }else{
            //Verify the name of the target is one which is
            //actually an object available as a markup prop.
            String targetName=target.getClass().getName();
            // Only classes directly under the markup bean package qualify; a match elsewhere in
            // the name fails.
            if(targetName.indexOf(MARKUP_BEAN_PACKAGE)!=0){
                Messages.debugMsg("Error in isNestable");
                return false;
            }else{
                //Get the class name.
                targetName=targetName.substring(MARKUP_BEAN_PACKAGE.length());
                // Only these entity kinds can act as a parent for nesting.
                if( !( targetName.equals("MarkupArc") ||
                       targetName.equals("MarkupCircle") ||
                       targetName.equals("MarkupCloud") ||
                       targetName.equals("MarkupLeader") ||
                       targetName.equals("MarkupLine") ||
                       targetName.equals("MarkupPolygon") ||
                       targetName.equals("MarkupPolyline") ||
                       targetName.equals("MarkupRectangle") ||
                       targetName.equals("MarkupSignOff") ||
                       targetName.equals("MarkupSymbol") ||
                       targetName.equals("MarkupTextBox") ) ){
                    return false;
                }else{//Check that the child nodes are not of
                      //the classname for this entity.                    
                      int cChild=target.getChildCount();
                      String thisEntityClassName=getEntityClassName();
                      // A parent that already holds a child of this action's class is refused,
                      // which allows at most one child of each kind.
                      for(int i=0;i<cChild;i++){
                          if(target.getChild(i).getClass().getName().equals(
                              thisEntityClassName)){
                              return false;
                          }
                      }//next i
                }//end qualification for near classname type:
            }//end qualication for full classname prefix:
        }//end qualication for !null:
        return true;
    }//method end

    /**
      * @return The feature that this markup action is using.
      */
    protected int getFeature(){
      return 35;
    }

    /**
      * Handles conflict when the property is invoked.
      */
    protected void onConflictOpInvoked(int propID){
      // Property 29 conflicts disable the action, both when invoked and while performing.
      if(propID==29){
        setEnabled(false);
      }
    }

    /**
      * Handles conflict when the property is performing a transaction.
      */
    protected void onConflictOpPerforming(int propID){
      if(propID==29){
        setEnabled(false);
      }
    }
}
