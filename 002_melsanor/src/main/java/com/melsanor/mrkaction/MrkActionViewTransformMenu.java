package com.melsanor.mrkaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.markupbean.event.MarkupEvent;

/**
 * Generic markup view transform menu.
 */
public abstract class MrkActionViewTransformMenu extends MrkActionMultiMenu{

    private boolean baseTransformed = false;

    /** the multi-action holding this menu and its sibling modes (MrkActionViewFlip/Rotate) */
    private MrkActionMultiAction parent = null;
    
    /**
     * Constructor
     * @pre true
     * @post Submenu is built
     */
    public MrkActionViewTransformMenu(String mmActionName, 
                                      boolean isTransformBase,
                                      String[] choiceKeys, 
                                      String[] choiceLabels){
        super(mmActionName, 
              mmActionName, 
              null, 
              choiceKeys, 
              choiceKeys, 
              null,
              choiceLabels);
        // When true, enabling depends on the base file type and hints checked in viewActivated.
        this.baseTransformed = isTransformBase;
        // choices are exclusive (i.e. flip/rotate)
        setExclusion(true);
        setViewListener(true);
    }

    public boolean isBaseFileTransformed() {
        return baseTransformed;
    }

    public void setParent(MrkActionMultiAction parent) {
        this.parent = parent;
    }

    /**
     * The base-and-markup menu reads its state from the view, the markup-only one from the markup.
     */
    protected boolean isMaster() {
        return baseTransformed;
    }

    /**
     * Shows the new value in the sibling menus of the parent action.
     */
    protected void setOtherMenus(int value) {
        MrkActionMultiMenu[] menus = (parent == null) ? null : parent.l();
        for (int j = 0; menus != null && j < menus.length; j++) {
            if (menus[j] != this && menus[j] instanceof MrkActionViewTransformMenu)
                ((MrkActionViewTransformMenu) menus[j]).b(value);
        }
    }

    /**
     * Selects the choice that shows value; menus that track their value override it.
     */
    protected void b(int value) {
    }
    /**
     * @pre true
     * @post Menu item and view are added to the arguments listener lists
     */
    public void addViewToContext(Object parent, String viewClass) {
        super.addViewToContext(parent,viewClass);
        // Registers for markup events so that events 8 and 17 re-check the enabled state.
        getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
    }
    
    /**
     * @pre arg is a valid choice index
     * @post Menu choice action has been performed
     */
    public abstract void choiceAction(int choiceIndex);

    public void viewActivated(){
       PAN_CtlFileInfo info = getPerformer().getFileInfo();
       boolean enabled = false;
       // A base transform is allowed only for file types 1 or 2 whose hints do not have bit 2 set.
       if(info != null &&
          (info.getType() == 2 ||
           info.getType() == 1) &&
          ((info.getHints() &
            2) == 0)){
         enabled = true;
       }
       // Markup-only transforms are always enabled, apart from the lock check below.
       if(!baseTransformed){
          enabled = true;
       }
       // A locked collaboration view takes priority over every other rule.
       if(isInClbModeAndViewLocked()){
         enabled = false;
       }
       setEnabled(enabled);
    }

    public void onMarkupEvent(MarkupEvent markupEvent) {
       int event = markupEvent.getEvent();
       switch (event) {
          case MarkupEvent.ONCREATEMARKUP:
          // Events 8 and 17 re-run the enabling rules; all other events are ignored and are not
          // passed to the parent.
          case MarkupEvent.MARKUPOPENMARKUP: {
             viewActivated();
             break;
          }
          default: {
             break;
          }
       }
    }
}
