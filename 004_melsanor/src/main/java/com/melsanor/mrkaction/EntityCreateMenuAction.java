/*
 * Abstract menu action that puts one check-box menu item or toolbar button into each menu or
 * toolbar context given to it, and keeps them all enabled and selected according to the markup
 * bean. Pressing any of them either nests an entity into the selection, starts creation mode 'A'
 * for the entity class set by the subclass, or aborts creation, and then marks every button the
 * same way. viewToButton maps each context to its button and is the shared state that
 * addViewToContext, removeViewFromContext, setEnabled and setButtonsSelected all read or change.
 * Markup and file events disable the buttons while the active layer or markup is hidden or
 * read-only, or while the bean's WALKTHROUGH property is TRUE.
 */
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class EntityCreateMenuAction extends MrkActionAbstractMenu {

    /**
     * Package prefix that isNestable strips from an entity's class name before comparing it with
     * the allowed simple names.
     */
    static final String MARKUP_PACKAGE_PREFIX = "com.melsanor.markupbean.";

    /**
     * Context (menu or toolbar) to the button placed in it; one button per context, reused when
     * the same context is added again.
     */
    private Map viewToButton = new HashMap();
    private String caption = null;
    private String iconName = null;
    private String tooltip = null;
    /**
     * Stays empty until a subclass calls setEntityClassName; actionPerformed passes it to the
     * markup bean as the class to create.
     */
    private String entityClassName = "";
    private boolean stateFlag = false;

    /**
     * Reads caption, tooltip and icon name before registering as a view listener, so buttons
     * created later already have their texts.
     */
    public EntityCreateMenuAction(String propStr) {
        loadResources(propStr);
        setViewListener(true);
    }

    
    /**
     * Registers button that results from adding to the the specified menu component.
     * <br>
     * @param context The specified menu component
     * @param menupath Not used
     */
    public void addViewToContext(Object context, String menupath) {

        // A menu gets a check-box item without an icon, and a toolbar gets a button with the icon;
        // any other context gets nothing, though the final setEnabled still runs.
        if (context instanceof CMenu) {
            CCheckBoxMenuItem item = (CCheckBoxMenuItem) viewToButton.get(context);
            if (item == null) {
                registerContext(context);

                item = GUIFactory.createCheckBoxMenuItem();
                item.addActionListener(this);

                // Only a CButtonMenu gets an Escape key handler here; Escape aborts the entity
                // being created in the markup bean.
                if (context instanceof CButtonMenu) {
                    ((CButtonMenu) context).addKeyListener(new KeyAdapter() {
                        public void keyReleased(KeyEvent e) {
                            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                                getMarkupBean().entityCreationAborted();
                            }
                        }
                    });
                }

                setupAbstractButton(item, caption, tooltip, null);
                viewToButton.put(context, item);
            }

            ((CMenu) context).add(item);
            // Every add shows the button unselected.
            setSelected(item, false);
        } else if (context instanceof CToolBar) {
            CButton button = (CButton) viewToButton.get(context);
            if (button == null) {
                registerContext(context);

                button = GUIFactory.createButton();
                button.addActionListener(this);
                button.addKeyListener(new KeyAdapter() {
                    public void keyReleased(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                                getMarkupBean().entityCreationAborted();
                        }
                    }
                });

                setupAbstractButton(button, caption, tooltip, iconName);
                viewToButton.put(context, button);
            }

            ((CToolBar) context).add(button);
            setSelected(button, false);
        }
        // Newly added buttons start disabled until a markup event enables them.
        setEnabled(false);
    }


    /** Removes button from specified menu component that was previously added. */
    public void removeViewFromContext(Object context) {

        // The mapping is dropped even when the context is neither a menu nor a toolbar.
        CAbstractButton button = (CAbstractButton) viewToButton.remove(context);
        if (button != null) {
            if (context instanceof CMenu) {
                ((CMenu) context).remove((CMenuItem) button);
            } else if (context instanceof CToolBar) {
                ((CToolBar) context).remove(button);
            }
        }
    }

    /** Overridden to set the enabled state of all buttons. */
    protected void setEnabled(boolean enable) {

        // A bean with no active layer or a read-only one forces disabling whatever was asked; with
        // no bean at all the requested value is applied as is.
        if ((getMarkupBean() != null) && (getMarkupBean().getActiveMarkupLayer() == null || 
                                          getMarkupBean().getActiveMarkupLayer().isReadOnly()))
        {
            enable = false;
        }
        for (Iterator i = viewToButton.values().iterator(); i.hasNext();) {
            setEnabled((CAbstractButton) i.next(), enable);
        }
    }

    protected void setEnabledByCurrentState() {
        if (getMarkupBean() == null) {
            setEnabled(false); // disable
        }
        else {
            enableAll();
        }
    }

    protected void setButtonsSelected(boolean selected) {
        for (Iterator i = viewToButton.values().iterator(); i.hasNext();) {
            setSelected((CAbstractButton) i.next(), selected);
        }
    }

    /**
     * The resource string is split into parts read in the order caption, tooltip, icon name.
     */
    private void loadResources(String propStr) {
        StringBuffer sb = Resources.loadStringBuffer(propStr);
        caption = Resources.nextPart(sb);
        tooltip = Resources.nextPart(sb);
        iconName = Resources.nextPart(sb);
    }

    /**
     * Nesting takes priority: when the subclass says the selected entity can hold one of this
     * class, a nested entity is added and the buttons keep their state. Otherwise the selection is
     * cleared and fill type, line type, entity class and an empty point filter are set before
     * switching to mode 'A', so creation starts with these values.
     */
    public void actionPerformed(ActionEvent event) {

        if (getMarkupBean() == null) {
            return;
        }
        if (canNestInto(getMarkupBean().selectionGetEntity())) {
            getMarkupBean().selectionNestEntity(getEntityClassName());
            return;
        }
        boolean selected = wantsSelection(event);
        if (selected) {
            getMarkupBean().selectionClear();
            getMarkupBean().getMarkupEntitySpec().setFillType(getFillType());
            getMarkupBean().getMarkupEntitySpec().setLineType(getDefaultLineType());
            getMarkupBean().setMarkupEntityClass(getEntityClassName());
            getMarkupBean().setMousePointFilter(null);
            getMarkupBean().setActionMode('A');
        } else {
            getMarkupBean().entityCreationAborted();
        }
        // All buttons in every context follow the one that was pressed, keeping menu and toolbar
        // in step.
        setButtonsSelected(selected);
    }

    /**
     * Returns whether this action's markup button is "activated".
     * <p>
     * Classes who wish to define specific behavior for this method may do so
     * by overriding this method.<br>
     * @param event The <code>ActionEvent</code>
     * @return "true" if activated, "false" if not.
     */
    protected boolean wantsSelection(ActionEvent event) {

        // A check-box item reports its own state, while a plain button's state is inverted, so
        // pressing an unselected button gives true; any other button gives true.
        CAbstractButton button = (CAbstractButton) event.getSource();
        boolean selected = true;
        if (button instanceof CCheckBoxMenuItem) {
            selected = button.isSelected();
        } else if (button instanceof CButton) {
            selected = !button.isSelected();
        }
        return selected;
    }

    public void onMarkupEvent(MarkupEvent event) {

        // Walkthrough mode is on only when the bean's WALKTHROUGH property is Boolean.TRUE; a
        // missing property counts as off.
        boolean inWalkThrough = getMarkupBean() != null &&
            Boolean.TRUE.equals(getMarkupBean().getProperty("WALKTHROUGH"));
        switch (event.getEvent()) {
        // For this event the parameter is the new action mode as a Character. Mode 'D' disables
        // the buttons; mode 'A' with this action's entity class selects them and any other mode
        // deselects them before the enabled state is worked out.
        case 6:
            // The event parameter is the new action mode
            if (getMarkupBean() == null) {
                return;
            }
            if (inWalkThrough) {
                setEnabled(false);
                break;
            }
            char action = ((Character) event.getParameter()).charValue();
            if (action == 'D') {
                setEnabled(false);
                break;
            }
            else if (action == 'A' && getMarkupBean().getMarkupEntityName() != null && 
                     getMarkupBean().getMarkupEntityName().equals(getEntityClassName())) {
                setButtonsSelected(true);
            }
            else {
                setButtonsSelected(false);
            }
            // Enabled only when the subclass's default value allows it and the active layer and
            // active markup are both visible.
            boolean enableFlag = getDefaultEnableValue(event.getParameter());
            boolean markupVisFlag = (getMarkupBean() != null) && (getMarkupBean().getActiveMarkupLayer() != null) && 
                                    (getMarkupBean().getActiveMarkupLayer().isVisible()) && 
                                    (getMarkupBean().getActiveMarkup().isVisible());
                                
            setEnabled(enableFlag && markupVisFlag);
            break;
        case 10:
        case 12:

            // The buttons are disabled when the active markup is hidden or the layer hidden; with
            // a visible markup and no active layer the enabled state is left unchanged.
            MarkupBean mBean = getMarkupBean();
            if (mBean != null) {
                if (!mBean.getActiveMarkup().isVisible()) {
                    setEnabled(false);
                }
                else {
                    if (mBean.getActiveMarkupLayer() != null) {
                        if (mBean.getActiveMarkupLayer().isVisible()) {
                            // Make sure not in walkthrough mode
                            setEnabled(!inWalkThrough);
                        }
                        else  {
                            setEnabled(false);
                        }
                    }
                }
            }
            else {
                setEnabled(false);
            }
            break;
        }
    }

    public void onFileEvent(VueEvent event) {
        super.onFileEvent(event);
        // Switching to another view while walkthrough mode is on disables the buttons.
        if (event.getEvent() == VueEvent.ONACTIVEVIEW) {
            boolean inWalkThrough = getMarkupBean() != null &&
                Boolean.TRUE.equals(getMarkupBean().getProperty("WALKTHROUGH"));
            if (inWalkThrough) {
                setEnabled(false);
            }
        }
    }

    protected void setStateFlag(boolean flag) {
        stateFlag = flag;
    }

    protected int getFillType() {
        // Reads DEF_FILLTYPE from the Markup Options section of the profile, using 0 when there is
        // no profile or no value.
        Profile profile = getPerformer().getProfile();
        return (profile != null) ? profile.getInteger("Markup Options", "DEF_FILLTYPE", 0) : 0;
    }

    /**
     * Subclasses override to start creation with another line type.
     */
    protected int getDefaultLineType() {
        return 0;
    }

    protected void setEntityClassName(String name) {
        entityClassName = name;
    }

    public String getEntityClassName() {
        return entityClassName;
    }

    // Extensibility: override to allow classes to be nested inside others.
    protected boolean canNestInto(MarkupEntity entity) {
        return false;
    }

    // returns true if "entity" may contain a nested entity of the type "this"
    protected final boolean isNestable(MarkupEntity entity) 
    {
        if (entity == null) {
            return false;
        }
        // Extensibility: Left hand side class names will not be in the list.
        String entityName = entity.getClass().getName();
        if (entityName.indexOf(MARKUP_PACKAGE_PREFIX) != 0) {
            Messages.debugMsg("Error in isNestable");
            return false;
        }
        entityName = entityName.substring(MARKUP_PACKAGE_PREFIX.length());
        if (!entityName.equals("MarkupArc") && !entityName.equals("MarkupCircle") && !entityName.equals("MarkupCloud") &&
            !entityName.equals("MarkupLeader") && !entityName.equals("MarkupLine") && !entityName.equals("MarkupPolygon") &&
            !entityName.equals("MarkupPolyline") && !entityName.equals("MarkupRectangle") && !entityName.equals("MarkupSignOff") &&
            !entityName.equals("MarkupSymbol") && !entityName.equals("MarkupTextBox")) {
            return false;
        }
        // if entity already contains a nested child of this class, then don't allow another nested child
        int nChildren = entity.getChildCount();
        String className = getEntityClassName();
        for (int i = 0; i < nChildren; i++) {
            if (entity.getChild(i).getClass().getName().equals(className)) {
                return false;
            }
        }
        return true;
    }

    protected int getFeature() {
        return 35;
    }

    // Extensibility: override if you need to disable the current mode upon receiving a given conflict 
    // operation.
    protected void onConflictOpInvoked(int type) {
        // A conflict operation of this type disables the buttons; any other type leaves them
        // unchanged.
        if (type == 29) {
            setEnabled(false);
        }
    }

    // Extensibility: override if you need to disable the current mode upon performing a given conflict 
    // operation.
    protected void onConflictOpPerforming(int confType) {
        if (confType == 29) {
            setEnabled(false);
        }
    }
}
