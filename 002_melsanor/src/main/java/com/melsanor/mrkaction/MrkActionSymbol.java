package com.melsanor.mrkaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Property;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.SymbolSpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.SymbolLibraryDialog;
import com.melsanor.util.Messages;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

/**
 * This action builds symbols for use in markup sessions.
 */
public class MrkActionSymbol extends MrkActionEntityBase {
    // dialog
    private SymbolLibraryDialog symbolDialog=null;
    /**
     * The entity class name that marks symbol-add mode; onMarkupEvent and onDialogClosing compare
     * the bean's entity name against it.
     */
    private String symbolEntityClass="com.melsanor.markupbean.MarkupSymbol";

    /**
     * @pre true
     * @post A command button for building symbols has been built.
     */
    public MrkActionSymbol(){
        super("ENTITIES_SYMBOL");
        setNestable(false);
        // Register the symbol class so actionPerformed and placeSymbol can pass it to the bean
        // through getEntityClassName.
        setEntityClassName(symbolEntityClass);
    }

    /**
     * @pre true
     * @post Symbol creation behaviour is engaged, depending upon the
     *       value of the isSelecting argument.
     */
    public void actionPerformed(ActionEvent e){
        //Verify that there is a MarkupBean for which to create a symbol.
        if(getMarkupBean()==null){
            return;
        }

        // Enable or disable the symbol creation
        boolean isSelecting = isSelecting(e);
        if(isSelecting) {
            // Engage symbol creation behaviour
            getMarkupBean().selectionClear();
            // Set the entity class before switching to add mode, so that the 'A' mode change is
            // seen with the symbol class already in place.
            getMarkupBean().setMarkupEntityClass(getEntityClassName());
            getMarkupBean().setActionMode('A');
            if(symbolDialog == null) {
                // The dialog is created lazily and dropped again on view activation and on dialog
                // close, so it may have to be rebuilt here.
                createDialog();
            }
            // display the dialog that is used to load a symbol from a library
            symbolDialog.show();
        } else { // disengage symbol creation behaviour
            // Deselecting the button cancels any entity still being created before the dialog is
            // closed.
            getMarkupBean().entityCreationAborted();
            // if the symbol dialog is open then close it
            if (symbolDialog != null) {
                symbolDialog.close();
            }
        }
        //Ensure the button selection is correct.
        setAllSelected(isSelecting);
    }

    /**
     * Builds a SymbolLibrary property whose single child SymbolMetafile names the metafile, for
     * use as a performer lookup key.
     */
    private Property buildSymbolProperty(String libName,String metaName){
        return  new Property("SymbolLibrary",
                            libName,
                            new Property[]{
                                new Property("SymbolMetafile",
                                             metaName)
                });
    }

    /**
     * build a new symbol, having loaded it from a library as a metafile,
     * at the specified location.
     */
    private void placeSymbol(Point screenPoint,
                             byte[]symbolAsMetafile,
                             boolean isIsotropic){
        // Without metafile bytes there is nothing to place.
        if(symbolAsMetafile==null) {
            return;
        }
        //Default to center of device extent.
        PAN_CtlPoint p = new PAN_CtlPoint(0,0);
        // Without a screen point the symbol goes at the centre of the device extent, for example x
        // 100, width 400 gives 300; with no extent it stays at 0,0.
        if (screenPoint==null){
            Rectangle eRect = getMarkupBean().getDeviceExtents();
            if(eRect!=null){
                p.x = eRect.x + eRect.width / 2; // set to center x
                p.y = eRect.y + eRect.height / 2; // set to center y
            }
        } else {
            p.x = screenPoint.x;
            p.y = screenPoint.y;
        }

        // Symbol dimensions.
        double symbolWidth = 50; //default to 50 x 50 units
        // The range is built in device units from the anchor point, so the symbol covers 50 x 50
        // device pixels before it is converted to world space.
        double symbolHeight = 50;
        PAN_CtlRange range = new PAN_CtlRange(p.x,
                                              p.y,
                                              p.x + symbolWidth,
                                              p.y + symbolHeight);
        // Convert to base coordinates.
        getMarkupBean().deviceToWorld(range);
        // build a rect from the range
        PAN_Rectangle bounds =new PAN_Rectangle(range);
        // build a SymbolSpec with the markupentityspec, the bounds and the metafile
        SymbolSpec symbolSpec= new SymbolSpec(
                            getMarkupBean().getMarkupEntitySpec(),
                            bounds,
                            "", // symbol name
                            symbolAsMetafile);
        symbolSpec.setIsotropic(isIsotropic);

        // Save the bean's entity class and action mode so that placing a symbol leaves the user's
        // current tool unchanged.
        String oldName = getMarkupBean().getMarkupEntityName();
        char oldAction = getMarkupBean().getActionMode();
        try {
            getMarkupBean().setMarkupEntityClass(getEntityClassName());
            getMarkupBean().setActionMode('A');
            getMarkupBean().addMarkupEntity(symbolSpec);
        } finally {
            getMarkupBean().setMarkupEntityClass(oldName);
            getMarkupBean().setActionMode(oldAction);
        }

    }

    /**
     * Places a symbol from the given library at the given screen location.
     * @post A symbol of the specified class will added to the markup set
     *       at the specified screen location.
     */
    public void createSymbol(Point p,
                             String libraryID,
                             Property properties,
                             boolean isIsotropic){
        //Verify that if a layer has been specified that it has not been
        //disabled.
        if(getMarkupBean()!=null &&
           getMarkupBean().getActionMode()=='A' &&
           !getMarkupBean().getActiveMarkupLayer().isVisible()){
            // Adding into a hidden layer is refused, but only while in add mode.
            return;
        }
        if (p==null) {
            return;
        }
        //Verify that the p is within current markup base,
        //if not we cant handle it yet.
        Point vcoffs = getPerformersGraphicSource().getLocationOnScreen();
        // The point arrives in screen coordinates and is shifted by the graphic source's on-screen
        // origin; this changes the caller's Point object.
        p.translate(-vcoffs.x,-vcoffs.y);
        // Points outside the graphic source are ignored.
        if(!getPerformersGraphicSource().contains(p)){
            return;
        }

        //Get the metafile bytes.
        Object symbolAsMetafile = null;
        Property[]props;
        if(getMarkupBean()!=null && libraryID!=null && properties!=null
           && (props = properties.getChildrenWithName("Name"))!=null && props.length>0){
            symbolAsMetafile =
                getPerformer().getPropertyObject(
                    buildSymbolProperty(libraryID,props[0].getValue())
                );
        }else{
            // Each of the checks above, including a missing bean, ends in this message, and
            // nothing is placed.
            Messages.msg("Unrecognised symbol "+properties+
                         " in library "+libraryID);
        }
        // if no metafile, then there is some kind of error in
        // properties passed
        if(symbolAsMetafile instanceof byte[]){
            // The performer may return something that is not a byte array; such a result is
            // dropped without a message.
            placeSymbol(p,(byte[])symbolAsMetafile, isIsotropic);
        }
    }

    /**
     * Create symbol selection dialog
     * precondition symbolDialog is null
     * postcondition symbolDialog not null
     */
    private void createDialog() {
        symbolDialog = new SymbolLibraryDialog (this.getFrame(), this);
        // The dialog is registered so that closing it calls onDialogClosing.
        addDialogListener(symbolDialog);
    }

    public void viewActivated() {
        super.viewActivated();
        // A new view drops the dialog reference, so the next selection builds a fresh dialog for
        // that view.
        symbolDialog = null;
    }

    public void onMarkupEvent(MarkupEvent markupEvent) {
        if(markupEvent.getEvent()==MarkupEvent.ONMODECHANGED){
            char action=((Character)markupEvent.getParameter()).charValue();
            // The dialog closes on any mode change except entering add mode with the symbol class
            // set.
            if (action != 'A' || 
               ((action == 'A') &&
                !(getMarkupBean().getMarkupEntityName().equals(
                  symbolEntityClass)))) {
                // close as action has changed, and it is not to add
                // symbol
                if (symbolDialog != null) {
                    symbolDialog.close();
                }
            }
        }
        super.onMarkupEvent(markupEvent);
    }

    /**
     * Set symbol selected state to false when symbol dialog closes. If
     * mode is 'add symbol' then change to 'select' mode upon symbol
     * dialog close.
     * @invar symbolDialog is null
     */
    protected void onDialogClosing(){
        // set selected state of button to false
        setAllSelected(false);
        // if dialog closing during symbol selection then set mode to
        // Select
        MarkupBean bean = getMarkupBean();
        // Leaves symbol-add mode for select mode, but only when this action's symbol mode is still
        // active.
        if ((bean.getActionMode() == 'A') &&
            (bean.getMarkupEntityName().equals(symbolEntityClass))){
            bean.setActionMode('S');
        }
        // Cleared so the next selection rebuilds the dialog.
        symbolDialog = null;
    }
}
