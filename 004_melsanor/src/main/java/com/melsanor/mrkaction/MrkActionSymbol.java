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
 * Place Symbol Markups in the View
 * according to a selected symbol
 */
public class MrkActionSymbol extends EntityCreateMenuAction
{
    /**
     * Created lazily on the first selection. Reset to null when the view changes or the dialog
     * closes, so a new one is built next time.
     */
    private SymbolLibraryDialog symbolDialog = null;
    private String symbolClassName = "com.melsanor.markupbean.MarkupSymbol";

    public MrkActionSymbol()
    {
        super("ENTITIES_SYMBOL");  // MARKUP_ACTION_NAME
        setStateFlag(false);
        setEntityClassName(symbolClassName);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Nothing happens without a markup bean.
        if ( getMarkupBean() == null )
	     return;

        boolean selected = wantsSelection(e);
        if ( selected )
        {
                getMarkupBean().selectionClear();
                getMarkupBean().setMarkupEntityClass(getEntityClassName());
                getMarkupBean().setActionMode('A');
		// The dialog is created before it is shown. It may have been dropped by viewActivated or
		// onDialogClosing.
		if ( symbolDialog == null )
		    createDialog() ;
                symbolDialog.show();
        }
        else
        {
            // Deselecting aborts creation and closes any open dialog.
            getMarkupBean().entityCreationAborted();
	    if ( symbolDialog != null )
		symbolDialog.close();
        }
        setButtonsSelected(selected);
    }


    // SYMBOL STUFF

    /**
     * Builds the property that identifies a symbol metafile in a library
     */
    private Property symbolProperty(String library, String metafile)
    {
	return new Property("SymbolLibrary",library,new Property[]{
	    new Property("SymbolMetafile",metafile) } );
    }

    /**
     * Does nothing when no bytes are given. A null point places the symbol at the centre of the
     * device extents, or at 0,0 when there are no extents.
     */
    private void placeSymbol(Point _2dPt, byte[] symbolBytes, boolean isotropic)
    {
	if ( symbolBytes == null )
	    return ;

        // Determine initial position from point (default to center of view):
        PAN_CtlPoint start = new PAN_CtlPoint(0.0,0.0);
	if ( _2dPt == null )
	{
	    Rectangle deviceExtents = getMarkupBean().getDeviceExtents();
	    if ( deviceExtents != null )
	    {
		// Integer division: x=0, width=801 gives a centre x of 400.
		start.x = deviceExtents.x + (deviceExtents.width/2);
		start.y = deviceExtents.y + (deviceExtents.height/2);
	    }
	}
	else
	{
	    start.x = _2dPt.x;
	    start.y = _2dPt.y;
	}

        // Default dimensions are 50 pixels; the device range is transformed
        // to world extents, from which the symbol spec is created
        // for the markup bean to interpret:
        PAN_CtlRange range = new PAN_CtlRange(start.x,start.y,start.x+50,start.y+50);
        // The range is first built in device pixels, for example (100,200)-(150,250), then
        // converted in place to world coordinates.
        getMarkupBean().deviceToWorld(range);
	PAN_Rectangle bounds = new PAN_Rectangle(range);
	SymbolSpec spec = new SymbolSpec( getMarkupBean().getMarkupEntitySpec(),
                                          bounds,"",symbolBytes);
	spec.setIsotropic(isotropic);

	// Now add the SYMBOL to the Markup
	String oldClassName = getMarkupBean().getMarkupEntityName();
	char oldActionMode = getMarkupBean().getActionMode();
	try
	{
	    getMarkupBean().setMarkupEntityClass(getEntityClassName());
	    getMarkupBean().setActionMode('A');
	    getMarkupBean().addMarkupEntity(spec);
	}
	finally
	{
	    getMarkupBean().setMarkupEntityClass(oldClassName);
	    getMarkupBean().setActionMode(oldActionMode);
	}
    }

    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Called to instantiate a symbol without user intervention.
     *
     * @param point location of symbol on screen.
     * @param libName the name of the library containing the symbol metafile
     * @param symbolProperty the symbol property
     * @param isotropic whether the symbol keeps its aspect ratio
     */

    public void createSymbol(
	Point point,
	String libName,
	Property symbolProperty,
 	boolean isotropic
	)
    {
      // Placement is refused while in mode 'A' with a hidden active layer.
      if (getMarkupBean() != null &&
          getMarkupBean().getActionMode()=='A' &&
          !getMarkupBean().getActiveMarkupLayer().isVisible())
        return;

      // A null point is ignored.
      if (point == null)
        return;

      // Translate screen point to a coordinate within AWT component:
      Point componentPt = getPerformersGraphicSource().getLocationOnScreen();
      // This changes the caller's Point in place. Screen coordinates become coordinates local to
      // the graphic source, and points outside it are ignored.
      point.translate(-componentPt.x,-componentPt.y);

      if (!getPerformersGraphicSource().contains(point))
          return;

      // Create the Symbol from here in the view by resolving the symbol property:
        Property[] symbolName;
        // Only the first "Name" child is used. A missing library, property or name reports the
        // symbol as unrecognised. A result that is not a byte array is dropped without a message.
        if (getMarkupBean() != null && libName!=null && symbolProperty!=null
            && (symbolName = symbolProperty.getChildrenWithName("Name"))!=null && symbolName.length>0) {
            Object symbolBytes = getPerformer().getPropertyObject(symbolProperty(libName,symbolName[0].getValue()));
            if ( symbolBytes instanceof byte[] )
              placeSymbol(point, (byte[])symbolBytes, isotropic);
	}
      else {
            Messages.msg( "Unrecognised symbol " + symbolProperty +" in library " + libName );
            }
    }



    private void createDialog()
    {
	// The dialog is registered as a dialog listener so that its closing reaches onDialogClosing.
	symbolDialog = new SymbolLibraryDialog(getFrame(),this);
        addDialogListener(symbolDialog);
    }


    @Override
    public void viewActivated()
    {
        super.viewActivated();
	symbolDialog = null ;
    }


    @Override
    public void onMarkupEvent(MarkupEvent event)
    {
        if ( event.getEvent() == MarkupEvent.ONMODECHANGED )
        {
	    // Event 6 is expected to carry a Character parameter. Any other type throws
	    // ClassCastException.
	    char actionMode = ((Character)event.getParameter()).charValue() ;
	    // The dialog stays open only while the mode is 'A' and the entity class is the symbol
	    // class. Every other mode change closes it.
	    if ( (actionMode!='A') ||
                 (actionMode=='A' && !getMarkupBean().getMarkupEntityName().equals(symbolClassName)) )
	    {
		if ( symbolDialog != null )
		    symbolDialog.close() ;
	    }
        }
        // The event always also goes to the superclass, whether or not the dialog was closed.
        super.onMarkupEvent(event) ;
    }

    @Override
    protected void onDialogClosing()
    {
        // The button is deselected. Select mode 'S' is restored only if symbol placement is still
        // armed, so any other mode set meanwhile is kept.
        setButtonsSelected(false);
        MarkupBean markupBean = getMarkupBean();
        if ( markupBean.getActionMode() == 'A' &&
             markupBean.getMarkupEntityName().equals(symbolClassName) )
        {
            markupBean.setActionMode('S');
        }
        symbolDialog = null ;
    }

}
