/*
 * Ties one markup-drawing action to any number of toolbar and menu contexts, keeping a single
 * button or check-box item per context in a map so that selection and enablement can be pushed to
 * all of them at once. A click either nests a new entity into the selected entity, when a subclass
 * accepts it, or toggles the bean's entity-creation mode and shows that state on every button.
 * Markup events then reselect and re-enable the buttons from the bean's mode, its active layer and
 * the visibility of that layer and markup. Label, tool tip and icon come from one resource string
 * read in the constructor, so they are set before any context is added.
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
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base class for actions which operate on markup entities.  This class handles
 * mixing button selection and enablement with other buttons of the same class
 * in the same context.
 * 
 * Since this class uses the buttons from ToolBars or checkboxes in MenuBars,
 * the context (View) should be a toolbar or menu.
 * 
 */
public abstract class AbstractMarkupAction extends MrkActionAbstractMenu
{
    /**
     * Prefix that isNestable strips from an entity's class name; an entity whose class name does
     * not start with it is never nestable.
     */
    static final String markupBeanPackage = "com.melsanor.markupbean.";
    /**
     * Maps each context (menu or toolbar) to the one button made for it, so adding the same
     * context again reuses that button and registerContext runs only on first creation.
     */
    private Map viewButtons = new HashMap();
    
    private String text = null;
    private String iconName = null;
    private String toolTip = null;
    /**
     * Empty until a subclass calls setEntityClassName; it names the entity kind this action
     * creates and is matched against the bean's current entity name and against child class names
     * in isNestable.
     */
    private String entityClassName = "";
    private boolean active = false;

    /**
     * Constructor for AbstractMarkupAction.
     * @param resourceName  Name of resource string (menu, button and/or resource)
     *                      that is used to get the attributes of this Action.
     */
    public AbstractMarkupAction(String resourceName)
    {
        this.loadResources(resourceName);
    }

    /**
     * On the first visit to a context a button is created: a check-box item with no icon for
     * menus, an icon button for toolbars. Either way the button is added to the context and
     * deselected, and then every button of this action is disabled until a markup event enables
     * them.
     */
    public void addViewToContext(Object context, String actionCommand)
    {
        if (context instanceof CMenu)
        {
            CCheckBoxMenuItem menuItem = (CCheckBoxMenuItem) viewButtons.get(context); 

            if (menuItem == null)
            {
                this.registerContext(context);
                menuItem = GUIFactory.createCheckBoxMenuItem();
                menuItem.addActionListener(this);
                
                // Button menus also get the Escape listener, so Escape there aborts entity
                // creation just as it does on toolbar buttons.
                if (context instanceof CButtonMenu)
                {
                    ((CButtonMenu) context).addKeyListener(new EscapeKeyListener(this));
                }
                
                setupAbstractButton(menuItem, this.text, this.toolTip, null);
                viewButtons.put(context, menuItem);
            }
            ((CMenu) context).add(menuItem);
            this.setSelected(menuItem, false);
        }
        else if (context instanceof CToolBar)
        {
            CButton button = (CButton) viewButtons.get(context); 

            if (button == null)
            {
                this.registerContext(context);
                button = GUIFactory.createButton();
                button.addActionListener(this);
                button.addKeyListener(new EscapeKeyListener(this));
                this.setupAbstractButton(button, this.text, this.toolTip, this.iconName);
                viewButtons.put(context, button);
            }
            ((CToolBar) context).add(button);
            this.setSelected(button, false);
        }
        // Disables all buttons of this action, not just the new one; markup events turn them back
        // on.
        this.setEnabled(false);
    }

    public void removeViewFromContext(Object context)
    {
        // Removing the map entry first means a later addViewToContext for the same context builds
        // and registers a fresh button.
        CAbstractButton abstractButton = (CAbstractButton)this.viewButtons.remove(context);
        if (abstractButton != null)
        {
            if (context instanceof CMenu)
            {
                ((CMenu) context).remove((CMenuItem)abstractButton);
            }
            else if (context instanceof CToolBar)
            {
                ((CToolBar)context).remove(abstractButton);            
            }
        }
    }

    /**
     * The requested state is forced to false when a bean exists but has no active layer or its
     * active layer is read-only; with no bean the argument is applied unchanged. Every button in
     * every context gets the same state.
     */
    protected void setEnabled(boolean enabled)
    {
        if (this.getMarkupBean() != null)
        {
            if ((this.getMarkupBean().getActiveMarkupLayer() == null) ||
                (this.getMarkupBean().getActiveMarkupLayer().isReadOnly()))
            {
                enabled = false;
            }
        }
        
        Iterator it = this.viewButtons.values().iterator();
        
        while (it.hasNext())
        {
            CAbstractButton button = (CAbstractButton) it.next();
            this.setEnabled(button, enabled);
        }
    }
    
    protected void setEnabledByCurrentState()
    {
        if (this.getMarkupBean() == null)
        {
            // without a markup bean, all markup specific buttons are disabled
            this.setEnabled(false);
        }
        else
        {
            super.setEnabledByCurrentState();
        }
    }

    protected void setButtonsSelected(boolean selected)
    {
        Iterator it = this.viewButtons.values().iterator();
        
        while (it.hasNext())
        {
            CAbstractButton button = (CAbstractButton) it.next();
            this.setSelected(button, selected);
        }
    }

    /**
     * The resource string holds three parts, read in fixed order from the same buffer: label, tool
     * tip, then icon name.
     */
    private void loadResources(String resourceName)
    {
        StringBuffer resourceStringBuffer = Resources.loadStringBuffer(resourceName);
        
        this.text = Resources.nextPart(resourceStringBuffer);            
        this.toolTip = Resources.nextPart(resourceStringBuffer);           
        this.iconName = Resources.nextPart(resourceStringBuffer);
    }

    /**
     * With no bean the click is ignored. Otherwise, if a subclass accepts the selected entity, a
     * new entity of this class is nested into it and button selection is left as it was; else the
     * click toggles creation mode.
     */
    public void actionPerformed(ActionEvent event)
    {
        if (this.getMarkupBean() == null)
        {
            return;
        }

        MarkupEntity mark = this.getMarkupBean().selectionGetEntity();
        // If the selected entity is accepted, nest an entity of this action's class into it
        if (acceptsEntity(mark))
        {
            this.getMarkupBean().selectionNestEntity(this.getEntityClassName());
        }
        else
        {
            boolean activating = isActivating(event);

            if (activating)
            {
                // Entering creation mode: the selection is cleared, and the default fill and line
                // types and the entity class are written to the bean before the mode switches to
                // 'A' with no mouse-point filter.
                this.getMarkupBean().selectionClear();
                this.getMarkupBean().getMarkupEntitySpec().setFillType(this.getDefaultFillType());
                this.getMarkupBean().getMarkupEntitySpec().setLineType(this.getDefaultLineType());
                this.getMarkupBean().setMarkupEntityClass(this.getEntityClassName());
                this.getMarkupBean().setMousePointFilter(null);
                this.getMarkupBean().setActionMode('A');
            }
            else
            {
                // Deactivating cancels any entity under construction instead of changing the mode
                // here.
                this.getMarkupBean().entityCreationAborted();
            }

            // Shows the new state on every context's button, so a toolbar button and its menu item
            // stay in step.
            this.setButtonsSelected(activating);
        }
    }

    /**
     * The two button kinds are read oppositely: a check-box item's selected state is taken as the
     * requested state, while a plain button, whose selection is only set through
     * setButtonsSelected, means activation when it is not yet selected. Any other source counts as
     * activating. Example: clicking an unselected toolbar button gives true; clicking it again
     * while selected gives false.
     */
    protected boolean isActivating(ActionEvent event)
    {
        CAbstractButton button = (CAbstractButton) event.getSource();
        boolean activating = true;

        if (button instanceof CCheckBoxMenuItem)
        {
            activating = button.isSelected();
        }
        else if (button instanceof CButton)
        {
            activating = !button.isSelected();
        }

        return activating;
    }

    /**
     * Mode changes reset both selection and enablement; active-markup and markup changes only
     * recompute enablement from visibility.
     */
    public void onMarkupEvent(MarkupEvent markupEvent)
    {
        switch (markupEvent.getEvent())
        {
            case MarkupEvent.ONMODECHANGED:

                char actionMode = ((Character) markupEvent.getParameter()).charValue();

                // Mode 'D' disables the buttons and leaves at once, skipping the visibility gate
                // below.
                if (actionMode == 'D')
                {
                    this.setEnabled(false);
                    break;
                }
                else if (actionMode == 'A')
                {
                    // In creation mode only the action whose entity class equals the bean's
                    // current entity name stays selected; any other mode deselects.
                    String entityName = this.getMarkupBean().getMarkupEntityName();

                    if (entityName != null && entityName.equals(this.getEntityClassName()))
                    {
                        this.setButtonsSelected(true);
                    }
                    else
                    {
                        this.setButtonsSelected(false);
                    }
                }
                else
                {
                    this.setButtonsSelected(false);
                }

                // Enabled only when the superclass default for this mode parameter is true and
                // there is an active layer that is visible on a visible active markup; setEnabled
                // can still force false for a read-only layer.
                boolean isEnabled = this.getDefaultEnableValue(markupEvent.getParameter());
                boolean gateValue = false;

                if (getMarkupBean() != null && getMarkupBean().getActiveMarkupLayer() != null
                    && getMarkupBean().getActiveMarkupLayer().isVisible()
                    && getMarkupBean().getActiveMarkup().isVisible())
                {
                    gateValue = true;
                }

                this.setEnabled(isEnabled && gateValue);

                break;
            case MarkupEvent.ONACTIVEMARKUPCHANGED:
            case MarkupEvent.ONMARKUPCHANGED:
                // A hidden markup disables the buttons; a visible one follows its active layer's
                // visibility, and with no active layer the current state is left unchanged.
                if (!getMarkupBean().getActiveMarkup().isVisible())
                {
                    this.setEnabled(false);
                }
                else if (getMarkupBean().getActiveMarkupLayer() != null)
                {
                    if (getMarkupBean().getActiveMarkupLayer().isVisible())
                    {
                        this.setEnabled(true);
                    }
                    else
                    {
                        this.setEnabled(false);
                    }
                }
                break;

        }
    }

    protected void setActive(boolean b)
    {
        this.active = b;
    }
    
    /**
     * Read from the profile's "Markup Options" section, key DEF_FILLTYPE, with 0 as the default
     * and 0 when there is no profile.
     */
    protected int getDefaultFillType()
    {
        Profile profile = getPerformer().getProfile();
        
        if (profile != null)
        {
            return profile.getInteger("Markup Options", "DEF_FILLTYPE", 0);
        }
        else
        {
            return 0;
        }
    }

    /**
     * The base always gives line type 0; subclasses may override.
     */
    protected int getDefaultLineType()
    {
        return 0;        
    }

    protected void setEntityClassName(String string)
    {
        entityClassName = string;
    }

    public String getEntityClassName()
    {
        return entityClassName;
    }
    
    // Subclasses override this to accept an entity for nesting
    protected boolean acceptsEntity(MarkupEntity mark)
    {
        return false;
    }
    
    /**
     * True only for a non-null entity whose class name starts with the markupbean prefix, whose
     * remaining name is one of the listed shape kinds, and which has no child of this action's
     * entity class, so an entity never gets a second child of that kind. Example: an entity of
     * class com.melsanor.markupbean.MarkupLine passes the prefix test, MarkupLine is listed, and
     * it stays nestable unless a child already has this action's class name.
     */
    protected final boolean isNestable(MarkupEntity mark)
    {
        boolean isNestable = true;
        if (mark == null)
        {
            isNestable = false;
        }
        else
        {
            String classString = mark.getClass().getName();
            if (classString.indexOf(markupBeanPackage) != 0)
            {
                Messages.debugMsg("Error in isNestable");
                isNestable = false;
            }
            else
            {
                String markupClassName = classString.substring(markupBeanPackage.length());
                if (!(markupClassName.equals("MarkupArc") || 
                    markupClassName.equals("MarkupCircle") || 
                    markupClassName.equals("MarkupCloud") || 
                    markupClassName.equals("MarkupLeader") || 
                    markupClassName.equals("MarkupLine") || 
                    markupClassName.equals("MarkupPolygon") || 
                    markupClassName.equals("MarkupPolyline") || 
                    markupClassName.equals("MarkupRectangle") || 
                    markupClassName.equals("MarkupSignOff") ||
                    markupClassName.equals("MarkupSymbol") || 
                    markupClassName.equals("MarkupTextBox")))
                    {
                        isNestable = false;        
                    }
                    else
                    {
                        int numChildren = mark.getChildCount();
                        String internalClassName = this.getEntityClassName();
                        // The child test compares full class names, so it only matches when the
                        // entity class name set on this action is fully qualified.
                        for (int i = 0; i <  numChildren; i++)
                        {
                            MarkupEntity aMarkupEntityChild = mark.getChild(i);
                            if (aMarkupEntityChild.getClass().getName().equals(internalClassName))
                            {
                                isNestable = false;
                                break;
                            }
                        }                                            
                    }
            }
        }
        
        return isNestable;
    }

    /**
     * Escape on the button or button menu aborts the entity being created.
     */
    private static class EscapeKeyListener extends java.awt.event.KeyAdapter
    {
        private final AbstractMarkupAction action;

        EscapeKeyListener(AbstractMarkupAction action)
        {
            this.action = action;
        }

        /**
         * Only the release of Escape acts; other keys are ignored.
         */
        public void keyReleased(java.awt.event.KeyEvent e)
        {
            if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE)
            {
                action.getMarkupBean().entityCreationAborted();
            }
        }
    }
}
