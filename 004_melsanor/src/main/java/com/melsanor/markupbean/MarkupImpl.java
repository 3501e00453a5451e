package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.convert.FontWriter;
import com.melsanor.markupbean.convert.MarkupConvertible;
import com.melsanor.markupbean.convert.MarkupEntityExtension;
import com.melsanor.markupbean.convert.MarkupFile;
import com.melsanor.markupbean.convert.MarkupSettingsHeader;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The MarkupImpl class provides an implementation of the Markup interface.
 * A Markup object belongs to a single MarkupBean instance and groups its
 * markup entities into markup layers.
 */
class MarkupImpl extends Object implements Markup, MarkupConvertible, Undoable
{
	// Member Variables
	
	// reference to the bean
    private MarkupBean bean = null;

    // Markup name
    private String name = null;

    // flag for the visibility of the markup
    private boolean visible = true;

    // flag for the 'read only' status of the markup
    private boolean readOnly = false;

    // flag for the 'modified' status of the markup
    private boolean modified = false;

    // cleared when the markup file read has no user data area; controls how the
    // rotation of text and leader entities is written
    private boolean legacyRotation = true;

    // Markup title information
    private String [] title = null;

    // Markup description information
    private String [] markupInformation = null;

    // Markup layers
    private Vector layers = new Vector();

    // active markup layer
    private MarkupLayerImpl activeLayer = null;

    // Base File information
    private BaseFileInformation baseFileInfo = new BaseFileInformation();

    // persistent properties
    private Property property = null;

    // list of undoable commands
    private Vector undoStack = new Vector();

    // pointer into the undo stack for the next undoable or redoable command
    private int undoIndex = 0;

    // user data
    private Hashtable userData = new Hashtable();

    // Markup settings
    private MarkupSettingsHeader markupSettings = null;

    // the state of the last markup saved or read
    private Object savedUndoState = null;

    // entity id counter
    private int idCounter = 1;

	// Constructors
    // default constructor
    public MarkupImpl(MarkupBean bean)
    {
        this(bean, false);
    }

    // constructor
    public MarkupImpl(MarkupBean bean, boolean defaultLayer)
    {
        this.bean = bean;
        if (defaultLayer)
        {
            insertLayer(new MarkupLayerImpl(this), -1);
        }
    }

    // copy constructor
    public MarkupImpl(MarkupImpl markup)
    {
        this(markup.bean, markup);
    }

    public MarkupImpl(MarkupBean bean, MarkupImpl markup)
    {
        // reference the bean
        this.bean = bean;

	// Copies get their own layers, arrays and base file info, but the user data values themselves
	// are shared with the source.
	if (markup.name != null)
	{
		name = new String (markup.name);
	}

	// copy the visibility status
	this.visible = markup.visible;

	// copy the read-only status
	this.readOnly = markup.readOnly;

	// copy the rotation importing status
	this.legacyRotation = markup.legacyRotation;

	// copy the markup title
        if (markup.title != null)
	{
            int nLevels = markup.title.length;
            this.title = new String[nLevels];
            System.arraycopy(markup.title, 0, this.title, 0, nLevels);
        }

	// copy the markup information
        if (markup.markupInformation != null)
	{
            int nLines = markup.markupInformation.length;
            this.markupInformation = new String[nLines];
            System.arraycopy(markup.markupInformation, 0, this.markupInformation, 0, nLines);
        }

	// copy the markup layers
        this.layers = copyLayers(markup.layers);
        int activeIndex = markup.layers.indexOf(markup.activeLayer);
        if (activeIndex >= 0)
        {
            this.activeLayer = (MarkupLayerImpl) this.layers.elementAt(activeIndex);
        }

        // copy the base file information
        this.baseFileInfo = new BaseFileInformation(markup.baseFileInfo);

        // copy the user data
        for (Enumeration keys = markup.userData.keys(); keys.hasMoreElements();)
	{
            String key = (String) keys.nextElement();
            this.setUserData(key, markup.userData.get(key));
        }
    }

    // utility method used to copy layers
    private Vector copyLayers(Vector layers)
    {
        int nLayers = layers.size();
        Vector newLayers = new Vector(nLayers);
        for (int i = 0;  i < nLayers;  i++)
	{
            MarkupLayerImpl l = (MarkupLayerImpl) layers.elementAt(i);
            // Each copied layer is re-owned by this markup.
            newLayers.addElement(new MarkupLayerImpl(this, l));
        }
        return newLayers;
    }

    // get bean
    MarkupBean getBean()
    {
        return this.bean;
    }

    // set base file information
    public void setBaseFileInformation(BaseFileInformation newBaseFileInfo)
    {
        if( newBaseFileInfo == null )
            return;
        this.baseFileInfo = new BaseFileInformation (newBaseFileInfo);
    }

    // get base file information
    public BaseFileInformation getBaseFileInformation()
    {
        if (baseFileInfo != null)
	{
            return new BaseFileInformation(baseFileInfo);
        }
	return null;
    }

    // set title information
    public void setTitle(String[] title)
    {
        this.title = title;
    }

    // set markup name
    public void setName(String newName)
    {
	this.name = newName;
    }

    // get markup name
    public String getName()
    {
	return this.name;
    }

    // get title information
    public String[] getTitle()
    {
        return title;
    }

    // set markup information
    public void setMarkupInformation(String[] info)
    {
        this.markupInformation = info;
    }

    // get markup information
    public String[] getMarkupInformation()
    {
        return markupInformation;
    }

    // general file information :get layer information
    public PAN_LAYER[] getLayersInformation()
    {
        PAN_LAYER[] layerInfo = null;

        int nLayers = this.getLayersCount();
        if (nLayers > 0)
	{
            layerInfo = new PAN_LAYER[nLayers];
            for (int i = 0;  i < nLayers;  i++)
	    {
                MarkupLayerImpl l = (MarkupLayerImpl) this.layers.elementAt(i);
                layerInfo[i] = l.getInformation();
            }
        }

        return layerInfo;
    }

    public void setLayersInformation(PAN_LAYER[] newLayers)
    {
    }

    // get layer count
    public int getLayersCount()
    {
        if (layers == null)
	{
            return 0;
        }
	return layers.size();
    }

    // ***** MARKUP OPERATIONS *****
    /**
     * Set the visible flag for this markup.
     *
     * @param visible the visible flag for this markup.
     */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * Query the visible flag for this markup.
     *
     * @return the current visible flag for this markup.
     */
    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Set the read only flag for this markup.
     *
     * @param readOnly the read only flag for this markup.
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * Query the read only flag for this markup.
     *
     * @return the current read only flag for this markup.
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * Set the modified status of the markup.  The value returned from isModified() represents the
     * status of the markup as a whole, including its undo state and its layers.  Clearing the
     * modified status records the current undo state as the saved one and clears the modified
     * flags of all layers.
     * @param dirty the modified status of the markup.
     */
    public void setModified(boolean dirty)
    {
        this.modified = dirty;
        if (!dirty)
        {
            syncUndoSnapshot();
            // if this markup is not dirty then clear the dirty flags for all layers
            for  (int i = 0;  i < layers.size();  i++)
            {
                MarkupLayerImpl l = (MarkupLayerImpl) layers.elementAt(i);
                l.clearModifiedFlag();
            }
        }
    }

    /**
     * Records the current undo state as the state of the saved markup
     */
    void syncUndoSnapshot()
    {
        // retain a reference to the saved undo state
        savedUndoState = null;
        // The saved state is the undo object at the top of the active part of the stack, or null
        // when it is empty. isModified compares by reference against this.
        int temp = undoIndex - 1;
        if (temp >= 0)
	{
            savedUndoState = undoStack.elementAt(temp);
        }
    }

    /*
     * Tells whether the undo state differs from the state of the saved markup
     */
    private boolean undoStateDiffers()
    {
        Object currentUndoState = null;
        int temp = undoIndex - 1;
        if( temp >= 0 )
	{
            currentUndoState = undoStack.elementAt(temp);
        }
        // Reference comparison: undoing back to the saved step makes the markup clean again
        // without clearing any flag.
        return (savedUndoState != currentUndoState);
    }

    /**
     * Query the modified status of the markup.
     *
     * @return the current dirty flag for this markup.
     */
    public boolean isModified()
    {
        // The markup is dirty if its own flag is set, its undo position has moved from the saved
        // one, or any layer is dirty.
        if (modified || undoStateDiffers())
	{
            return true;
        }
        else
	{
            // if any layer is dirty then this markup is dirty
            boolean dirty = false;
            for (int i = 0;  i < layers.size();  i++)
	    {
                MarkupLayerImpl l = (MarkupLayerImpl) layers.elementAt(i);
                if (l.isDirty())
		{
                    dirty = true;
                    break;
                }
            }
            return dirty;
        }
    }

    /**
     * Determine if the Markup object is logically empty, that is if every layer
     * that is part of this markup is logically empty.
     *
     * @return boolean value indicating whether or not the Markup is logically empty.
     */
    public boolean isEmpty()
    {
        boolean isEmpty = true;

        for (int i = 0;  i < layers.size();  i++)
	{
            MarkupLayerImpl l = (MarkupLayerImpl) layers.elementAt(i);
            if (!l.isLogicallyEmpty())
	    {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    /**
     * Returns the scaling factor from the base file information of the bean.
     *
     * @return PAN_CtlPoint containing the scaling factor.
     */
    public PAN_CtlPoint getScale()
    {
        return this.getBean().getBaseFileInfo().scale;
    }

    /**
     * Set calibration value associated with markup
     *
     * @param calibration double value to set
     */
    public void setCalibration(double calibration)
    {
        this.baseFileInfo.calibration = calibration;
    }

    /**
     * Get calibration value associated with markup
     *
     * @return double current calibration value
     */
    public double getCalibration()
    {
        return this.baseFileInfo.calibration;
    }

    /**
     * Returns the unit code value from the base file information of the bean.
     *
     * @return int specifying the unit code.
     */
    public int getUnits()
    {
        return this.getBean().getBaseFileInfo().units;
    }

    /**
     * Passes the given parameters to the base file information.
     *
     * @param insertion the parameters to apply.
     */
    public void setParameters(PAN_CtlFileInfo.Ins insertion)
    {
        baseFileInfo.setParameters(insertion);
    }

    // ***** LAYER OPERATIONS *****
    /**
     * Create a markup layer and return a reference to the newly created markup layer.
     *
     * @return a reference to the newly created markup layer.
     */
    public MarkupLayer createLayer()
    {
        // call the parent method indicating that the layer is not read only
        return createLayer(false);
    }

    /**
     * Create a markup layer and return a reference to the newly created markup layer.
     *
     * @param isReadOnly flag indicating if the layer created is read only or not.
     * @return a reference to the newly created markup layer.
     */
    public MarkupLayer createLayer(boolean isReadOnly)
    {
        // create layer using parent method and specifying that the new layer should be active
        return createLayer(isReadOnly, true);
    }

    /**
     * Create a markup layer and return a reference to the newly created markup layer.
     *
     * @param isReadOnly flag indicating if the layer created is read only or not.
     * @param setActive flag indicating if the layer created may be made the active layer after creation.
     * @return a reference to the newly created markup layer.
     */
    public MarkupLayer createLayer(boolean isReadOnly, boolean setActive)
    {
        // create the new layer
        MarkupLayerImpl layer = new MarkupLayerImpl(this);
        layer.setReadOnly(isReadOnly);
        // add the new layer
        addLayer(layer, setActive);
        return layer;
    }

    /**
     * Create a markup layer using the layer information provided and return a reference to the newly
     * created markup layer.
     *
     * @param info the information to use to create the markup layer.
     * @return a reference to the newly created markup layer.
     */
    public MarkupLayer createLayer(PAN_LAYER info)
    {
        return this.createLayer(info, true);
    }

    /**
     * Create a markup layer using the layer information provided and return a reference to the newly
     * created markup layer.
     *
     * @param info the information to use to create the markup layer.
     * @param setActive flag indicating if the layer created may be made the active layer after creation.
     * @return a reference to the newly created markup layer.
     */
    public MarkupLayer createLayer(PAN_LAYER info, boolean setActive)
    {
        // create the new layer
        MarkupLayerImpl layer = new MarkupLayerImpl(this, info);
        // add the new layer
        addLayer(layer, setActive);
        return layer;
    }

    // get layer
    private MarkupLayerImpl getLayer(int index)
    {
        if (this.layers == null)
	{
            return null;
        }
        try
	{
            return (MarkupLayerImpl) layers.elementAt(index);
        }
	catch(Exception e)
	{
            Messages.error("Layer index out of bounds", e);
        }
        return null;
    }

    /**
     * Add the specified markup layer to this markup at the end of the markup layer list.  The new layer
     * becomes the active layer if there is no active layer yet.
     *
     * @param layer the markup layer to add to this markup.
     *
     * @see MarkupLayer
     */
    public void addLayer(MarkupLayer layer)
    {
       this.addLayer(layer, true);
    }

    /**
     * Add the specified markup layer to this markup at the end of the markup layer list.  The new layer
     * becomes the active layer if setActive is true and there is no active layer yet.
     *
     * @param layer the markup layer to add to this markup.
     * @param setActive flag indicating if the layer may be made the active layer.
     *
     * @see MarkupLayer
     */
    public void addLayer(MarkupLayer layer, boolean setActive)
    {
        int pos = -1;
        if (layer instanceof MarkupLayerImpl)
	{
            pos = this.insertLayer( (MarkupLayerImpl) layer, -1, setActive);
        }
        if (pos >= 0)
	{
            // record an undo step and set the dirty flag unless the layer is read only
            if( !layer.isReadOnly() ) {
                try
		{
                    this.pushUndo(new AddLayerUndo((MarkupLayerImpl)layer, pos));
                    setModified (true);
                }
		catch( Exception e )
		{
                    Messages.error ("Unable to create undo object", e);
                }
            }
        }
    }

    // insert this layer at dest insertion point
    int insertLayer(MarkupLayerImpl layer, int dest)
    {
       return insertLayer(layer, dest, true);
    }

    // insert this layer at dest insertion point
    int insertLayer(MarkupLayerImpl layer, int dest, boolean setActive)
    {
        int pos = -1;
        try
	{
            // A negative or past-the-end destination appends the layer; otherwise it is inserted
            // before the layer now at that index.
            if ( (dest < 0) || (dest >= layers.size()) )
	    { // add at end
                layers.addElement(layer);
                pos = layers.indexOf(layer);
            }
	    else
	    {
                pos = dest;
                layers.insertElementAt(layer, dest);
            }

            // make newly input layer active if this is first one
            if (this.activeLayer == null && setActive)
	    {
                this.activeLayer = layer;
            }
        }
	catch(Exception e)
	{
            Messages.error("Can not insert the markup layer", e);
        }
        return pos;
    }

    /**
     * Set the active layer for this markup.  Markup entities will be added to the active
     * layer unless otherwise specified.
     *
     * @param layer the layer to make the active layer for this markup.
     */
    public void setActiveLayer(MarkupLayer layer)
    {
        // Null is accepted and clears the active layer; layers of other Markup implementations are
        // ignored.
        if (!(layer instanceof MarkupLayerImpl) && (layer != null)) return;
        if (this.activeLayer != layer)
	{
            MarkupLayerImpl oldLayer = activeLayer;
            if (setActive( (MarkupLayerImpl) layer))
	    {
                // create the undo object and mark the modified flag so that the user will know
                // to save the markup
                try
		{
                    this.pushUndo(new SetActiveLayerUndo( oldLayer, (MarkupLayerImpl) layer ));
                    setModified (true);
                }
		catch(Exception e)
		{
                    Messages.error("Unable to create undo object", e);
                }
            }
        }
    }

    // set active
    boolean setActive(MarkupLayerImpl layer)
    {
        this.activeLayer = layer;
        return true;
    }

    /**
     * Get a reference to the active layer for this markup.
     *
     * @return a reference to the active layer for this markup.
     */
    public MarkupLayer getActiveLayer()
    {
        return (MarkupLayer) activeLayer;
    }

    // make the last layer active, or none if there are no layers
    private void refreshActiveLayer()
    {
        int nLayers = 0;
        if (layers != null && (nLayers = layers.size()) > 0)
	{
            this.activeLayer = (MarkupLayerImpl) layers.elementAt(nLayers - 1);
        }
	else
	{
            this.activeLayer = null;
        }
    }

    // remove this layer
    int removeLayerInternal(MarkupLayerImpl layer)
    {
        int pos = -1;
        try
	{
            // The position is taken before removal so that undo can reinsert the layer at the same
            // index.
            pos = layers.indexOf(layer);
            layers.removeElement(layer);
            // update active layer in case layer deleted was active!
            if (this.activeLayer == layer)
	    {
                refreshActiveLayer();
            }
        }
	catch( Exception e )
	{
            Messages.error("Error while delete layer.", e);
        }
        return pos;
    }

    /**
     * Remove the active layer from the markup layer list and adjust the active layer accordingly.
     *
     * @return true if the layer specified was removed from the markup layer list, false otherwise.
     */
    public boolean removeLayer()
    {
        // remove the active layer
        return this.removeLayer(this.getActiveLayer());
    }

    /**
     * Remove the specified layer from the markup layer list and adjust the active layer accordingly.
     *
     * @param layer the layer to remove from the layer list.
     * @return true if the layer specified was removed from the markup layer list, false otherwise.
     */
    public boolean removeLayer(MarkupLayer layer)
    {
        int pos = -1;
        // insure that this is a valid layer and remove it
        if (layer instanceof MarkupLayerImpl)
	{
            pos = this.removeLayerInternal( (MarkupLayerImpl) layer );
        }
        if (pos >= 0)
	{
            // create the undo object and mark the modified flag so that the user will know
            // to save the markup
            try
	    {
                this.pushUndo(new RemoveLayerUndo( (MarkupLayerImpl) layer, pos ));
                setModified(true);
            }
	    catch( Exception e )
	    {
                Messages.error("Unable to create undo object", e);
            }
        }
        return pos >= 0;
    }

    // flush all layers that are not read only
    boolean flushLayers()
    {
        if (layers == null)
	{
            return false;
        }
        for (int i = 0;  i < layers.size();  i++)
	{
            MarkupLayerImpl ml = (MarkupLayerImpl) layers.elementAt(i);
            if (!ml.isReadOnly())
	    {
                ml.flush();
            }
        }
        return true;
    }

    /**
     * Get a reference to the list of markup layers associated with this markup object.
     *
     * @return an array of all the markup layers associated with this markup.
     */
    public MarkupLayer[] getLayers()
    {
        if (layers == null)
	{
            return null;
        }
        MarkupLayer rc[] = new MarkupLayer[layers.size()];
        for (int i = 0;  i < layers.size();  i++)
	{
            rc[i] = (MarkupLayer) layers.elementAt(i);
        }
        return rc;
    }

    /**
     * Determine if the specified markup layer is part of this markup.
     *
     * @return true if the layer specified is a valid layer, false otherwise.
     */
    public boolean isValidLayer(MarkupLayer layer)
    {
        return layers.contains(layer);
    }

    /**
     * Get a reference to the markup extents.  This function simply returns the minimum x and y values
     * and the maximum x and y values of the markup entities.  An empty markup with no entities will
     * result in a null object being returned to the caller.
     *
     * @return PAN_CtlRange object that describes the markup extents.
     */
    public PAN_CtlRange getExtents()
    {
        PAN_CtlRange rc = null;
        for (int i = 0;  i < layers.size();  i++)
	{
            PAN_CtlRange vp = ( (MarkupLayerImpl) layers.elementAt(i)).computeExtents();
            if (vp == null)
	    {
                continue;
            }
            if (rc == null)
	    {
                rc = vp;
            }
	    else
	    {
                // The first non-null layer range is used as the accumulator and grown in place, so
                // it is modified by add.
                rc.add(vp);
            }
        }
        return rc;
    }

    // get extents based on entity status
    public PAN_CtlRange getExtents(int status)
    {
        PAN_CtlRange rc = null;
        for (int i = 0;  i < layers.size();  i++)
	{
            PAN_CtlRange vp = ( (MarkupLayerImpl) layers.elementAt(i)).computeExtents(status);
            if (vp == null)
	    {
                continue;
            }
            if (rc == null)
	    {
                rc = vp;
            }
	    else
	    {
                rc.add(vp);
            }
        }
        return rc;
    }

    /**
     * Build up an enumeration (Vector) of the entities of all layers of this markup that relate
     * to the specified world coordinate range r.
     *
     * @param r the world coordinate range to perform a selection on.
     * @param position specifies how the said entities should relate to range.
     * @return enumeration of MarkupEntity objects.
     */
    public Vector selectEntities(PAN_CtlRange r, int position)
    {
        Vector vEntities = null;

        for (int i = 0;  i < layers.size();  i++) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt (i);
            // The vector is created by the layers only when needed, so null means no entity
            // matched.
            vEntities = layer.collectEntities(r, position, vEntities);
        }
        return vEntities;
    }

    /**
     * Select an entity that is hit by the specified world coordinate point w.  This routine searches thru
     * all read writable layers first and then searches thru all visible layers afterwards.
     *
     * @param w the world coordinate point to test.
     * @param hitBoxSize the size of the hit testing box in screen coordinates.
     * @return the layer and entity that were hit, or null.
     */
    public EntitySelection selectEntity( PAN_CtlPoint w, int hitBoxSize )
    {
        // if we are invisible then return nothing
        if (!this.isVisible()) return null;

        // loop backwards thru the list of layers to perform hit testing
        // so that objects of interest will be hit first
        EntitySelection sel = new EntitySelection();
        // The first pass skips read-only layers so that editable entities win a hit test; the
        // second pass tests every visible layer, topmost last-added layer first.
        for( int i = (layers.size() - 1); i >= 0; i-- )
	{
            MarkupLayerImpl layer = (MarkupLayerImpl)layers.elementAt (i);
            // proceed to the next layer if this layer is read only or invisible
            if( layer.isReadOnly() || !layer.isVisible() )
                continue;
            sel.layer = layer;
            sel.entity = layer.hitTest (w, hitBoxSize);
            if( sel.entity != null ) return sel;
        }

        // loop backwards thru the list of layers to perform hit testing
        // so that objects of interest will be hit first
        for( int i = (layers.size() - 1); i >= 0; i-- )
	{
            MarkupLayerImpl layer = (MarkupLayerImpl)layers.elementAt (i);
            // proceed to the next layer if this layer is invisible
            if( !layer.isVisible() )
                continue;
            sel.layer = layer;
            sel.entity = layer.hitTest (w, hitBoxSize);
            if( sel.entity != null ) return sel;
        }

        return null;
    }

    // determine if this markup reaches this entity within range r
    public boolean isReached (PAN_CtlRange r)
    {
        return false;
    }

    // determine if this markup is hit by point w
    public boolean isHit (PAN_CtlPoint w)
    {
        return false;
    }

    /**
     * Draw the markup with the specified draw mask.
     *
     * @param cg CGraphics2D wrapper object to associate with this markup and its components.
     * @param drawMask int that contains the draw mask for this draw operation.
     */
    public void draw(CGraphics2D cg, int drawMask)
    {
        MarkupLayerImpl selectedLayer = null;
        // Draw all the layers except the selected layer
        for( int i = 0; i < layers.size(); i++ ) {
            MarkupLayerImpl layer = (MarkupLayerImpl)layers.elementAt( i );
            // Only one selected layer is drawn last; if several layers have a selection, the last
            // one in the list wins and the earlier ones are not drawn.
            if( layer.getSelection() != null )
                selectedLayer = layer;
            else
                layer.drawLayer( cg, drawMask );
        }

        // Draw the selected layer on the top of all the other layers
        if( selectedLayer != null )
            selectedLayer.drawLayer( cg, drawMask );
    }

    void clearUndoHistory()
    {
        undoStack.removeAllElements();
        undoIndex = 0;
        for (int i = 0; i < getLayersCount(); i++)
        {
            MarkupLayerImpl mli = getLayer(i);
            mli.clearUndoHistory();
        }
        // Clearing history also resets the saved snapshot to empty, through setModified(false).
        setModified( false );
    }

    public boolean canUndo()
    {

        return false;

    }

    void pushUndo( AbstractChecker checker )
    {
        // Pushing a new step discards every redoable step above undoIndex, then points undoIndex
        // past the new top.
        for (int i = undoStack.size() - 1; i >= 0 && i >= undoIndex; i--) {
            undoStack.removeElementAt (i);
        }
        undoStack.addElement (checker);
        undoIndex = undoStack.size();

        // The bean is told about every change to the undo stack.
        getBean().undoStackChanged(this);
    }

    public UndoResult [] undo()
    {
        int index = undoIndex - 1;
        if( index >= 0 && index < undoStack.size() )
        {
            AbstractChecker checker = (AbstractChecker) undoStack.elementAt (index);
            // Undo only moves the index back and returns null; no result objects are produced.
            checker.isReady();
            undoIndex--;
        }
        return null;
    }

    public UndoResult [] redo()
    {
         int index = undoIndex;
        if( index >= 0 && index < undoStack.size() )
        {
            AbstractChecker checker = (AbstractChecker) undoStack.elementAt (index);
            if (!checker.isEmpty())
            {
                Messages.msg("Unable to redo " + checker);
            }
            undoIndex++;
        }
        return null;
    }

    // create an entity from this record
    private MarkupEntityImpl readEntity(EntityRecord record,
        MarkupFile file)
    {
        MarkupLayerImpl layer = null;
        MarkupEntityImpl me = record.getEntity();
        if (me != null) {
            double angle = record.getRotationAngle();
            if (me instanceof MarkupText ||
                me instanceof MarkupLeader)
                angle = - angle;
            me.setRotationAngle(angle);
            me.setAuthorName(record.getAuthorName());
            me.setModificationDate(record.getModificationDate());
            me.setSessionInfo(record.getSessionInfo());
            me.setViewState(record.getViewState());
            int viewFlags = record.getViewFlags();
            me.setViewFlags(viewFlags);  // copy the entity zoom flags (line width, line style)
            // Entity type 9 is cast to MarkupNote; zoom is cleared when its flags are not applied.
            if (me.getEntityType() == 9) {
                MarkupNote note = (MarkupNote) me;
                if (!note.applyZoomFlags(viewFlags)) {
                    note.clearZoom();
                }
            } else if ("ude_3dlder.dll".equals(me.getUDEName()) && me instanceof Markup3DNote) {
                Markup3DNote mgnote = (Markup3DNote) me;
                if (!mgnote.applyNoteZoomFlags(viewFlags)) {
                      mgnote.resetZoom();  // clear existing zoom val
                }
            }

            me.setDirtyState(record.getDirtyState());
            Enumeration keys = record.getUserData().keys();
            String key;
            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                me.setUserData(key, (byte[]) record.getUserData().get(key));
            }

            MarkupGraphicSpec spec = record.getGraphicSpec(file);

            Messages.debugMsg(100, "" + spec);

            // A layer index that is missing or out of range falls back to the active layer.
            try {
                layer = (MarkupLayerImpl) layers.elementAt(record.
                    getLayerIndex());
            }
            catch (Exception e) {
                // specified layer not found. use active layer
                Messages.
                    error(
                    "Layer index specifed not in the layer list.  Setting entity spec layer to current layer.",
                    e);
            }

            if (layer == null) {
                layer = this.activeLayer;
            }
            MarkupEntitySpec entitySpec = new MarkupEntitySpec(this.bean, this, layer, spec);

            entitySpec.setPage( record.getPage() );
            me.setEntitySpec(entitySpec);  //EntitySpec
            // Children are read recursively and attached in file order.
            for (int i = 0; i < record.getChildCount(); i++) {
                me.addChild(readEntity(record.getChild(i),
                    file));
            }
        } else {
            Messages.debugMsg("empty entity");
        }
        return me;
    }

    // add an entity read from file to its layer
    private boolean addReadEntity(EntityRecord record,
        MarkupFile file)
    {

      MarkupLayerImpl     layer = null;
      MarkupEntityImpl    entity =readEntity( record, file);
      if( entity != null )
      {
          try
          {
              layer = (MarkupLayerImpl)layers.elementAt (record.getLayerIndex());
          }
          catch( Exception e )
          {
              Messages.msg("Layer index specifed not in the layer list.  Adding entity to current layer.");
          }
          if (layer == null)
              layer = this.activeLayer;

          Messages.debugMsg( 40, "Adding entity " + entity + " page = " +
                entity.entitySpec.getPage() + " to layer " + layer);

          Messages.debugMsg( 40, "layer entity count = " + layer.entityCount());
          // A failed insert is only logged; the method still returns true because the entity
          // itself was read.
          if (!layer.insertEntity (entity, -1, false, true))
	  {
              Messages.msg("Unable to add entiy " +
                       entity + " with designer = " + entity.getUDEDesigner());
          }
          Messages.debugMsg( 40, "layer entity count = " + layer.entityCount());

          return true;
      }
      else
      {
          Messages.debugMsg( "empty entity" );
          return false;
      }

    }

    // read(input ...)
    public void read(ConvertedInputStream cis) throws java.io.IOException
    {
        // number of entities read
        int n = 0;
        int obj = 0;

        MarkupFile file = new MarkupFile();
        file.read( cis );
        // for debug
        Messages.debugMsg( "" + file.getMarkupRange() );

        this.setTitle( file.getTitle() );
        this.setMarkupInformation( file.getMarkupInformation() );
        this.setBaseFileInformation( file.getBaseFileInformation() );

        for(int i = 0;i < file.getLayerCount(); i++) {
            MarkupLayer ml = this.createLayer();
            if( ml == null )
                throw new MarkupIOException( "Unable to create new markup layer" );
            ml.setInformation( file.getLayerInformation( i ) );
        }

        this.markupSettings = file.getMarkupSettings();
        // Valid settings choose the active layer by index, ignoring an out-of-range index;
        // otherwise the layer whose name matches the bean's saved layer name is used.
        if( this.markupSettings != null && this.markupSettings.isValid() ) {
            MarkupLayer layers[] = this.getLayers();
            int index = this.markupSettings.getActiveLayerIndex();
            if( index >= 0 && index < layers.length )
                this.setActiveLayer( layers[ index ] );
        } else {
            this.activateSavedLayer();
        }

        // be safe and create a layer
        if( this.getLayersCount() < 1 )
            this.createLayer();


        EntityRecord record = new EntityRecord();
        boolean ok = false;

        Messages.debugMsg( 20, "Reading entities");
        Messages.debugMsg( 20, "pos = " + Long.toHexString(
            cis.getFilePointer()));
        MarkupEntitySpec spec = new MarkupEntitySpec( this.bean, this, this.getActiveLayer() );
        // The loop ends when record.read reports the end, on a fatal MarkupIOException, or on any
        // other exception. Non-fatal read errors are logged and the next record is tried.
        while (!ok)
        {
            try
            {
                ok = !record.read(cis, file.getVersion(), spec );
                if (!ok)
                {
                    n++;
                    if (record.isValid())
                    {
                        obj++;
                        Messages.debugMsg( 100, "adding read entity" );
                        addReadEntity(record, file);
                    }
                    else
                    {
                        Messages.error("Failed to read markup entity: " + record.getEntity() );
                    }
                }
            }
            catch (MarkupIOException e)
            {
                ok = e.isFatal();
                Messages.debugMsg("Error reading entity", e);
            }
            catch (Exception e)
            {
                Messages.debugMsg("Error reading entity", e);
                ok = true;
            }
        }

        // Seek to the proper offset
        int offsets[] = file.getOffsets();
        int fileExtVersion = 0;
        if( offsets != null && offsets.length > 0 ) {
            // The user data and extended version blocks are found through absolute offsets from
            // the header. Only forward skips are possible, so an offset behind the current
            // position is fatal.
            long skip = offsets[ 0 ] - cis.getFilePointer();
            if( skip < 0 )
                throw new java.io.IOException( "Markup : Error in user data offset" );

            cis.skip( skip );
            // read in the user data
            this.readUserData( cis );

            // read in the extended markup file version info
            if( offsets.length >= 2 ) {
                skip = offsets[ 1 ] - cis.getFilePointer();
                if( skip < 0 )
                    throw new java.io.IOException( "Markup : Error in extended markup file ver. offset" );
                cis.skip (skip);
                fileExtVersion = this.readExtendedVersion( cis );
            }
        } else {//markup file does not have user data area
            this.legacyRotation = false;
        }
        if (this.bean.isScalingEnabled())
            this.scaleMarkups(file.getMarkupRange());

        /*
         * Markup files without an extended markup file version are offset by
         * the world origin of the bean and scaled to the page size
         */
        if( fileExtVersion < 1 ) {
            PAN_CtlPoint worldOrigin = this.bean.getWorldOrigin();
            if( worldOrigin != null && (worldOrigin.x != 0 || worldOrigin.y != 0) ) {
               PAN_CtlRange vp = new PAN_CtlRange(file.getMarkupRange());

               vp.offset (worldOrigin);
               this.scaleMarkups( vp );
            }
        }

        Messages.debugMsg(20, "entities read :" + n );
    }

    public MarkupEntitySpec getMarkupSettings()
    {
        if( this.markupSettings != null && this.markupSettings.isValid() ) {
            // create a temporary spec and initialize it with the defaults
            MarkupEntitySpec spec = new MarkupEntitySpec( this.bean.getMarkupEntitySpec() );
            spec.setColor( this.markupSettings.getColor() );
            spec.setFillType( this.markupSettings.getFillType() );
            spec.setFillColor( this.markupSettings.getFillColor() );
            spec.setLineType( this.markupSettings.getLineType() );
            double lineWidth = this.markupSettings.getLineWidth();
            // A stored width above 0 is relative; one from -1 to 0 becomes absolute 0; one below
            // -1 becomes absolute with its magnitude, so -2.5 gives absolute 2.5.
            if( lineWidth > 0.0 ) {
                spec.setLineWidthAbsolute( false );
                spec.setLineWidth( lineWidth );
            } else if( lineWidth >= -1.0 ) {
                spec.setLineWidthAbsolute( true );
                spec.setLineWidth( 0.0 );
            } else {
                spec.setLineWidthAbsolute( true );
                spec.setLineWidth( -lineWidth );
            }
            spec.setFont( this.markupSettings.getFont() );
            return spec;
        } else {
            return null;
        }
    }

    // Reads in the user data
    private void readUserData( ConvertedInputStream cis )
    {
        while( true ) {
            try {
                // read in the appid
                String appid = EntityRecord.readString(cis, true);
                // The user data list ends at the EndOfUserData sentinel written by writeUserData,
                // or at the first IOException.
                if( appid.equals( "EndOfUserData" ) )
                    break;
                // read in the key
                String key = EntityRecord.readString(cis, true);
                // read in the length of the userdata
                int len = cis.readInt();

                Messages.debugMsg( "Reading User Data key = " + key + ", appid = " + appid + ", len = " + len );

                byte b []  = readUserDataBytes( cis, len );
                UserDataHandler handler = this.getBean().getUserDataHandler( key );
                Object val = null;
                if( handler != null ) {
                    try {
                        val = handler.decode( b );
                    } catch( Exception e ) {
                        Messages.error( "Error writing user data for " + key, e );
                        val = null;
                    }
                } else {
                    // Keys with no registered handler are kept as raw bytes, which writeUserData
                    // writes back unchanged.
                    val = b;
                }
                this.setUserData( key, val );

            } catch( java.io.IOException ee ) {
                Messages.error( "Error reading markup tail", ee );
                break;
            }
        }
    }

    // Reads len bytes of user data, growing the buffer only as data arrives
    private static byte[] readUserDataBytes( ConvertedInputStream cis, int len ) throws java.io.IOException
    {
        if( len < 0 )
            throw new java.io.IOException( "Markup : Invalid user data length " + len );
        // The buffer grows only as bytes actually arrive, so a huge length in a corrupt file fails
        // at end of stream instead of allocating len bytes up front. A negative length is
        // rejected.
        int chunkSize = Math.min( len, 8192 );
        ByteArrayOutputStream out = new ByteArrayOutputStream( chunkSize );
        byte chunk [] = new byte[ chunkSize ];
        int remaining = len;
        while( remaining > 0 ) {
            int n = Math.min( remaining, chunk.length );
            // Only the final partial chunk needs a smaller array, because readFully fills the
            // whole array; 10000 bytes are read as 8192 then 1808.
            if( n != chunk.length )
                chunk = new byte[ n ];
            cis.readFully( chunk );
            out.write( chunk, 0, n );
            remaining -= n;
        }
        return out.toByteArray();
    }

    // Reads in the  extended markup file version info
    private int readExtendedVersion( ConvertedInputStream cis )
    {
        int fileExtVersion = 0;

        try {
            fileExtVersion = cis.readInt();
        }catch( java.io.IOException ee ) {
            Messages.error( "Error reading extended markup file ver. info", ee );
        }
        return fileExtVersion;
    }

    // Scale the markup using the given extents as source extents and bean page size as destination
    // extents
    private void scaleMarkups( PAN_CtlRange markupVp )
    {
        PAN_CtlRange pageVp = this.bean.getPageSize();

        PAN_CtlRange dstVp = new PAN_CtlRange (pageVp.getMinX(),
                                        pageVp.getMinY(),
                                        pageVp.getMaxX(), pageVp.getMaxY());
        PAN_CtlRange srcVp = markupVp;
        if( !srcVp.equals( dstVp ) ) {
            //Scale the entities if the required
            PAN_CtlPoint scale  = this.computeScale( srcVp, dstVp );
            PAN_CtlPoint offset = this.computeOffset( srcVp, dstVp, scale );

            Messages.debugMsg( 20, "Scaling markups with scaling factor : " + scale + " and offset " + offset);
            for( int i = 0; i < layers.size(); i++ ){
               MarkupLayerImpl layer = (MarkupLayerImpl)layers.elementAt( i );
               layer.scaleEntities( scale, offset );
            }
            // Rescaling on read does not count as a user modification, so the modified state is
            // cleared again.
            this.setModified( false );
        }
    }

    // Compute the scale factor for the entities
    private PAN_CtlPoint computeScale( PAN_CtlRange src, PAN_CtlRange dst )
    {
        PAN_CtlPoint scale = new PAN_CtlPoint(1.0, 1.0);

        if (! src.equals( dst)) {
            // The scale is the ratio of destination to source extents; a source range of zero
            // width or height gives an infinite or NaN factor.
            scale.x = (dst.max.x - dst.min.x) / (src.max.x - src.min.x);
            scale.y = (dst.max.y - dst.min.y) / (src.max.y - src.min.y);
        }
        return scale;
    }

    // Compute the offset for the entities
    private PAN_CtlPoint computeOffset( PAN_CtlRange src, PAN_CtlRange dst, PAN_CtlPoint scale )
    {
        PAN_CtlPoint offset = new PAN_CtlPoint(0.0, 0.0);

        if (! src.equals( dst)) {
            // The offset is taken after scaling: source min 10 with scale 2 and destination min 5
            // gives 10*2-5 = 15.
            offset.x = src.min.x * scale.x - dst.min.x;
            offset.y = src.min.y * scale.y - dst.min.y;
        }
        return offset;
    }

    // activate the saved layer
    private void activateSavedLayer ()
    {
        String savedLayerName = this.bean.getSavedLayerName();

        for (int i = 0 ; i < layers.size(); i++) {
            MarkupLayer layer = (MarkupLayer)layers.elementAt (i);
            if (layer.getName().equals (savedLayerName)) {
                setActiveLayer (layer);
            }
        }
    }

    // write the base file information
    private void writeBaseInfo( ConvertedOutputStream cos ) throws java.io.IOException
    {
        PAN_CtlRange vp = this.bean.getPageSize();
        PAN_Rectangle pageSize = new PAN_Rectangle();
        pageSize.setFrameFromDiagonal (vp.min, vp.max);

        int version = 2;
        double calibration = 1.0;
        PAN_CtlPoint scale = new PAN_CtlPoint();
        PAN_CtlPoint dpmm = new PAN_CtlPoint(1.0, 1.0);
        PAN_CtlPoint markupDpmm = new PAN_CtlPoint(1.0, 1.0);
        double maxAngle = 0.0;
        short units = (short)-1;
        BaseFileInformation baseFileInfo = getBaseFileInformation ();
        if( baseFileInfo != null )
        {
            calibration = baseFileInfo.calibration;
            scale = baseFileInfo.scale;
            dpmm = baseFileInfo.dpmm;
            markupDpmm = baseFileInfo.markupDpmm;
            maxAngle = baseFileInfo.maxAngle;
            units = baseFileInfo.units;
        }
        // This branch can never run, because pageSize was just constructed.
        if( pageSize == null )
        {
            pageSize = new PAN_Rectangle( 0, 0, 1, 1 );
        }
        cos.writePoint (pageSize.getMin() );
        cos.writePoint (pageSize.getMax() );
        cos.writeDouble(calibration);

        Messages.debugMsg( "title at " + Long.toHexString(cos.getFilePointer()) );
        EntityRecord.writeStrings( cos, this.getTitle(), true );
        Messages.debugMsg( "description at " + Long.toHexString(cos.getFilePointer()) );
        EntityRecord.writeStrings( cos, this.getMarkupInformation(), true );
        cos.writeShort( (short)version );
        cos.writePoint( scale );
        cos.writePoint( dpmm );
        cos.writePoint( markupDpmm );
        cos.writeDouble( maxAngle );
        cos.writeShort( (short)units );
    }

    // write out the markup settings
    private void writeSettings( ConvertedOutputStream cos ) throws java.io.IOException
    {
        MarkupLayer layers[] = this.getLayers();
        MarkupLayer activeLayer = this.getActiveLayer();
        int activeIndex = 0;

        // If the active layer is not in the list, index 0 is written.
        for( int i = 0; i < layers.length; i++ )
            if( layers[ i ].equals( activeLayer ) )
                activeIndex = i;

        cos.writeShort( activeIndex );
        MarkupEntitySpec spec = this.getBean().getMarkupEntitySpec();
        cos.writeInt( ColorCodes.toCode(spec.getColor()) );
        cos.writeShort( spec.getFillType() );
        cos.writeInt( ColorCodes.toCode(spec.getFillColor()) );
        cos.writeShort( spec.getLineType() );
        // The default line width follows the same sign convention as entity properties: a negative
        // value means absolute.
        cos.writeDouble( spec.isLineWidthAbsolute() ? -spec.getLineWidth() : spec.getLineWidth() );
        cos.writeShort( 0 );
        cos.writeShort( 0 );

        FontWriter writer = new FontWriter();
        writer.setFont( spec.getFont() );
        writer.write( cos );
    }

    // Write out markup color palette
    private void writePalette( ConvertedOutputStream cos ) throws java.io.IOException
    {
        int size = 0;
        // get the list of colors used by the markup
        Color colors[] = this.bean.getPaletteColors();

        if( colors != null ) {
            // number of colors saved
            size = colors.length;
            cos.writeShort( size );
            for( int i = 0; i < size; i++ )
                cos.writeColor( colors[ i ] );
        } else {
            cos.writeShort( 0 );
        }
    }

    // write out the markup layers
    private void writeLayers( ConvertedOutputStream cos )
        throws java.io.IOException
    {
        MarkupLayer list [] = getLayers();
        int layerCount = 0;
        if (list != null)
        {
            layerCount = list.length;
        }
        // The layer count is written even when there are no layers, so readers always find a
        // count.
        cos.writeShort( (short) layerCount );
        if (list == null)
        {
            return;
        }

        // Initialize the stream to write out the layer information to
        ByteArrayOutputStream layerData = new ByteArrayOutputStream();
        ConvertedOutputStream layerDataStream =
            new ConvertedOutputStream( layerData, cos.getConversion() );

        for (int i = 0; i < layerCount; i++)
        {
            MarkupLayerImpl layer = (MarkupLayerImpl) list[i];
            PAN_LAYER layerinfo = layer.getInformation();

            // Reset the layer data stream
            layerData.reset();

            // save the data to write out
            int viewState = 0;
            int lockEditing = 0;
            Color screenColor = java.awt.Color.black;
            int lineStyle = layer.getLineType();

            EntityRecord.writeString( layerDataStream, layerinfo.getName(), true );
            layerDataStream.writeColor( layer.getColor() );
            layerDataStream.writeShort( (short) viewState );
            // Write out color used for screening
            layerDataStream.writeColor( screenColor );
            layerDataStream.writeShort( lineStyle );
            layerDataStream.writeShort( (short) layerinfo.getState() );
            // Write out the size of the layer information
            cos.writeShort( (short) layerData.size() );
            // Write out layer information
            layerData.writeTo( cos );
        }
    }

    // Write out entity header information
    private void writeEntityHeader (ConvertedOutputStream cos,
        int activeLayer, MarkupEntitySpec spec, MarkupEntityImpl entity)
        throws java.io.IOException
    {
        short view = 0;
        int color = 0;
        short page = 0;

        if (! entity.isVisible() || !entity.isDisplayable())
	{
            // The view word is a bit set: 8 hidden, 0x10 closed stamp, 0x20 layer visible, 0x40
            // non-isotropic, 0x80 multi-segment, 0x200 and 0x400 zoomable line width and line
            // style.
            view |= 8;
        }

        //set layer visible flag
        if(entity.isLayerVisible())
        {
            view |= 0x20;
        }

        if (entity instanceof MarkupSymbol)
	{
            if( !((MarkupSymbol)entity).getIsotropic())
                view |= 0x40;
        }

        if (entity instanceof MarkupFreeStyle)
	{
            if( ((MarkupFreeStyle)entity).isMultiSegment() )
                view |= 0x80;
        }

        if (entity instanceof MarkupIntelliStamp)
	{
            MarkupIntelliStamp stamp = (MarkupIntelliStamp) entity;
            stamp.refresh();
            if( stamp.isClosed() )
                view |= 0x10;

            if( !stamp.isIsotropic() )
                view |= 0x40;
        }

        if( spec.isLineWidthZoomable() )
            view |= 0x200;

        if( spec.isLineStyleZoomable() )
            view |= 0x400;

        page = (short) spec.getPage();
        cos.writeShort (view);

        // Both colour ints are always written as zero.
        cos.writeInt( color );
        cos.writeInt( color );

        cos.writeShort(activeLayer);
        Color specColor = spec.getColor();
        // The XOR colours are written as negative sentinel codes in place of an RGB colour.
        if( ColorCodes.XOR_BACKGROUND.equals( specColor) )
        {
            cos.writeInt( -2 );
        }
        else if( ColorCodes.XOR_DIRECT.equals( specColor ) )
        {
            cos.writeInt( -1 );
        }
        else
        {
            cos.writeColor( specColor );
        }
        cos.writeShort( page );
    }

    // write out the entity properties
    private void writeEntityProperties( ConvertedOutputStream cos,
           MarkupEntityImpl entity, MarkupGraphicSpec spec ) throws java.io.IOException
    {

        // Write out the line type if it was set */
        if (spec.getLineType() >= 0)
	{
            cos.writeShort( 1 );
            cos.writeShort( (short)2 );
            cos.writeShort( spec.getLineType() );
        }

        // Write out the line width if it was set
        if (spec.getLineWidth() >= 0.0)
	{
            // absolute line widths are written as negative values
            cos.writeShort( 2 );
            cos.writeShort( (short)8 );
            cos.writeDouble( spec.isLineWidthAbsolute() ? -spec.getLineWidth(): spec.getLineWidth() );
        }

        // Write out the fill color info
        cos.writeShort( 3 );
        cos.writeShort( (short)2 );
        if (spec.isFilled())
	{
            int fillType = spec.getFillType();
            // A filled spec always writes a fill type of at least 1, so that 0 keeps meaning
            // unfilled.
            if ( fillType < 1 )
                fillType = 1;
            cos.writeShort((short)fillType);
        }
        else
        {
            cos.writeShort( 0 );
        }
        if (spec.getFillColor() != null)
	{
            cos.writeShort( 4 );
            cos.writeShort( (short)4 );
            Color specColor = spec.getFillColor();
            if (ColorCodes.XOR_DIRECT.equals( specColor ) )
	    {
                cos.writeInt( -1 );
            }
	    else if( ColorCodes.XOR_BACKGROUND.equals( specColor ) )
	    {
                cos.writeInt( -2 );
            }
	    else if( ColorCodes.XOR_FOREGROUND.equals( specColor ) )
	    {
                cos.writeInt( -3 );
            }
	    else
	    {
                cos.writeColor( specColor );
            }
        }

        // write out the symbol graphic data
        if( entity instanceof MarkupSymbol )
        {
            MarkupSymbol symbol = (MarkupSymbol) entity;
            this.writeGraphicData( cos, entity.getEntityBoundingRect(), symbol.getGraphicData() );
        }
        // write out the metafile data of the UDE designer
        else if (entity.getUDEDesigner() instanceof UDEExtraAttributes)
	{
            UDEExtraAttributes extra = (UDEExtraAttributes)entity.getUDEDesigner();
            this.writeGraphicData( cos, entity.getEntityBoundingRect(), extra.getUdeMetafileData() );
        }

        // Write out the rotation angle
        if (entity.isRotationEnabled())
	{
            cos.writeShort(9);
            cos.writeShort((short)8);
            double rotation = entity.getRotationAngle();
            // Text and leader rotation is stored with the opposite sign; readEntity negates it
            // back in the same way.
            if (entity instanceof MarkupText ||
                entity instanceof MarkupLeader)
            {
                rotation = - rotation;
            }
            cos.writeDouble(rotation);
        }
        else if (!this.isLegacyRotation() &&
                 (entity instanceof MarkupText ||
                  entity instanceof MarkupLeader))
        {
            cos.writeShort(9);
            cos.writeShort((short)8);
            cos.writeDouble(-this.getBean().getRotationInRadians());
        }
        if( entity.getAuthorName() != null )
        {
            cos.writeShort(10);
            EntityRecord.writeString( cos, entity.getAuthorName(), true );
        }
        if( entity.getSessionInfo() != null )
        {
            cos.writeShort(12);
            EntityRecord.writeString( cos, entity.getSessionInfo(), true);
        }
        cos.writeShort(11);
        cos.writeShort((short)4);
        // The modification time is stored as whole seconds in an int, so sub-second precision is
        // dropped.
        cos.writeInt( (int) (entity.getModificationDate()/1000L) );

        if (spec.getArrowStart() == 1)
	{
            cos.writeShort(5);
            cos.writeShort((short)2);
            cos.writeShort(spec.getArrowStart());
        }
        if (spec.getArrowEnd() == 1)
	{
            cos.writeShort(6);
            cos.writeShort((short)2);
            cos.writeShort(spec.getArrowEnd());
        }
        //always write the arrow size
        cos.writeShort( 19 );
        cos.writeShort( (short)8 );
        cos.writeDouble( spec.getArrowSize() );
        //always write the initial zoom
        cos.writeShort( 17 );
        cos.writeShort( (short)8 );
        cos.writeDouble( 1.0 / spec.getWorldToClientScale() );
        // always write out the initial text sides
        cos.writeShort( 20 );
        cos.writeShort( (short)16 );
        cos.writeDouble( spec.getTextWidth() );
        cos.writeDouble( spec.getTextHeight() );

        CFont font = spec.getFont();
        if( font != null )  //write the text font size if a font is set
        {
            cos.writeShort( 18 );
            cos.writeShort( (short)16 );
            cos.writeDouble( font.getWidth() );
            cos.writeDouble( font.getHeight() );
        }
        int commandFlags = entity.getCommandFlags();
        if( commandFlags > 0 )
        {
            cos.writeShort( 21 );
            cos.writeShort( (short)2 );
            cos.writeShort( commandFlags );
        }

        Boolean bbVisible = entity.getBoundingBoxVisibility (spec);
        if( bbVisible != null )
        {
            cos.writeShort( 22 );
            cos.writeShort( (short)2);
            cos.writeShort( bbVisible.booleanValue() ? (short)1 : (short)0 );
        }

        Integer leaderAlignment = entity.getLeaderAlignment (spec);
        if( leaderAlignment!= null )
        {
            cos.writeShort( 23 );
            cos.writeShort( (short)2);
            cos.writeShort( leaderAlignment );
        }

        Integer entityFlip = entity.getEntityFlip (spec);
        if( entityFlip != null )
        {
            cos.writeShort( 24 );
            cos.writeShort( (short)2);
            cos.writeShort( entityFlip );
        }
        double fontScale = entity.getWorldFontScale();
        if( fontScale != 0 )
        {
            cos.writeShort( 25 );
            cos.writeShort( (short)8);
            cos.writeDouble( fontScale );
        }

        String keys [] = entity.getUserDataKeys();
        if( keys.length > 0 )
        {
            for( int i = 0; i < keys.length; i++ )
            {
                byte b [] = entity.getUserData( keys[ i ] );
                if( b != null )
                {
                    int flushed = 0;
                    // The record size is a signed short, so data that does not fit in one record
                    // goes out as several records of the same key, which the reader joins.
                    do
                    {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        ConvertedOutputStream out2w = new ConvertedOutputStream( out, cos.getConversion() );
                        // Each entity user data record is buffered so that its total size can be
                        // written as a short before it; this uses the same appid, key, length and
                        // bytes layout as markup user data.
                        EntityRecord.writeString( out2w, "AV17_2", true );
                        EntityRecord.writeString( out2w, keys[ i ], true );
                        int len = Math.min( b.length - flushed, 32767 - 4 - out.size() );

                        Messages.debugMsg( "Writing out Entity User Data type = "
                            + keys[ i ] + ", data length = " + len);

                        out2w.writeInt( len );
                        out2w.write( b, flushed, len );
                        flushed += len;
                        cos.writeShort( 16 );
                        cos.writeShort( (short)out.size());
                        out.writeTo( cos );
                    }
                    while( flushed < b.length );
                }
            }
        }
        // write out the uninterpreted markup entity extensions
        if( entity.getExtensions() != null ){
            MarkupEntityExtension [] extensions = entity.getExtensions();
            for(int i = 0 ; i < extensions.length ; i++) {
                cos.writeShort(extensions[i].getTag());
                // The extension length is cast to short, so data of 32768 bytes or more would
                // write a wrong length.
                cos.writeShort((short)extensions[i].getData().length);
                cos.write(extensions[i].getData());
            }
        }
        // end of properties
        cos.writeShort(0);
    }

    // Write out the graphics data
    private void writeGraphicData( ConvertedOutputStream cos,
           PAN_CtlRange rect, byte data [])
           throws java.io.IOException
    {
        if( rect != null ) {
            // The bounding rectangle record declares 48 bytes, which is two points written by
            // writePoint.
            cos.writeShort(7);
            cos.writeShort(48);
            cos.writePoint(rect.min);
            cos.writePoint(rect.max);
        }
        //do we have data we need to write
        if( data != null )
        {
            int pos = 0;
            int size = data.length;
            // Each graphic data record carries a signed short length, so the data is split into
            // chunks of at most 32767 bytes; 70000 bytes become records of 32767, 32767 and 4466.
            while( pos < size )
            {
                int doAmount = size - pos;
                if( doAmount > 32767 )
                    doAmount = 32767;

                cos.writeShort( 8 );
                cos.writeShort( (short)doAmount );
                cos.write( data, pos, doAmount );
                pos += doAmount;
            }
        }
    }

    // write out the entity
    private void writeEntity( ConvertedOutputStream cos, int activeLayer, MarkupEntityImpl entity )
        throws java.io.IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream( );
        ConvertedOutputStream cos1 = new ConvertedOutputStream( data, cos.getConversion() );

        MarkupEntitySpec spec = entity.getEntitySpec();
        Messages.debugMsg ("entity " + entity.getName() + ",type " + entity.getEntityType());
        writeEntityHeader( cos1, activeLayer, spec, entity );
        int type = entity.getEntityType();
        // UDE entities are written with their name and size
        if( type == 25 )
        {
            ByteArrayOutputStream data2write = new ByteArrayOutputStream();
            ConvertedOutputStream cos2write = new ConvertedOutputStream( data2write, cos.getConversion() );
            entity.write( cos2write );

            String udeName = entity.getUDEName();
            int len = data2write.size();
            Messages.debugMsg( "udename = " + udeName + ", ude size = " + len );
            EntityRecord.writeString( cos1, udeName, false );
            cos1.writeInt( len );
            data2write.writeTo( cos1 );
        }
        else
        {
            entity.write( cos1 );
        }
        writeEntityProperties( cos1, entity, spec );
        cos1.writeShort( (short) entity.getChildCount() );
        for( int i = 0; i < entity.getChildCount(); i++ )
        {
            // Children are written recursively into the same buffer, so a parent's recorded length
            // covers all of its descendants.
            writeEntity( cos1, activeLayer, (MarkupEntityImpl) entity.getChild(i) );
        }
        // end of sub entities marker
        cos1.writeShort( 0 );
        cos1.writeInt( 0 );

        // The entity length counts the 2-byte type and the 4-byte length field as well as the
        // body, so a 100-byte body is recorded as 106.
        int length = data.size() + 6; //includes length & type
        cos.writeShort( (short) type );
        cos.writeInt( length );

        Messages.debugMsg( "entity offset : " + Long.toHexString( cos.getFilePointer() ) );
        data.writeTo( cos );
    }

    // write out the entities
    private void writeEntities( ConvertedOutputStream cos )
        throws java.io.IOException
    {
        for( int i = 0; i < this.layers.size(); i++ )
        {
            Messages.debugMsg( "dumping layer : " + i );
            MarkupLayerImpl layer = (MarkupLayerImpl) this.layers.elementAt( i );
            MarkupEntity entities[] = layer.getEntities();
            if( entities != null )
            {
                Messages.debugMsg( "number of entities : " + entities.length );
                for( int j = 0; j < entities.length; j++ )
                    writeEntity( cos, i, (MarkupEntityImpl) entities[ j ] );
            }
        }
        // end of entities marker
        cos.writeShort( 0 );
        cos.writeInt( 0 );
    }

    // write out this markup
    public boolean write(ConvertedOutputStream cos)
    {
        boolean write = false;
        try
	{
            ByteArrayOutputStream data = new ByteArrayOutputStream( );
            ConvertedOutputStream cos1 = new ConvertedOutputStream( data, cos.getConversion() );

            // The location of the basic info block
            int offset_basic1 = 48;

            this.writeBaseInfo( cos1 );

            // Write out the markup settings
            int offset_default1 = offset_basic1 + data.size();
            this.writeSettings( cos1 );

            // Write out the markup color table
            int offset_palette1 = offset_basic1 + data.size();
            this.writePalette( cos1 );

            // Write out the layers
            int offset_layer1 = offset_basic1 + data.size();
            this.writeLayers( cos1 );

            // Write out all the entities
            int offset_entity1 = offset_basic1 + data.size();
            this.writeEntities( cos1 );

            // Write the user data
            int userDataOffset = offset_basic1 + data.size();
            this.writeUserData( cos1 );

            // write the extended file info version
            int versionOffset = offset_basic1 + data.size();
            this.writeExtendedVersion( cos1 );

            // for debugging
            Messages.debugMsg( "base info offset " + Integer.toHexString( offset_basic1 ));
            Messages.debugMsg( "palette   offset " + Integer.toHexString( offset_palette1 ));
            Messages.debugMsg( "layer     offset " + Integer.toHexString( offset_layer1 ));
            Messages.debugMsg( "entities  offset " + Integer.toHexString( offset_entity1 ));
            Messages.debugMsg( "userdata  offset " + Integer.toHexString( userDataOffset ));
            Messages.debugMsg( "extended ver offset " + Integer.toHexString( versionOffset ));

            // Initialize the main header stream
            ByteArrayOutputStream header = new ByteArrayOutputStream( );
            ConvertedOutputStream header2write = new ConvertedOutputStream( header, cos.getConversion() );

            // file marker and version number
            header2write.writeInt( -1811672147 );
            header2write.writeInt( VERSIONS[4] );

            // location of basic info block
            header2write.writeInt( offset_basic1 );
            // location of the markup settings
            header2write.writeInt( offset_default1 );
            // location of color palette
            header2write.writeInt( offset_palette1 );
            // location of the layers
            header2write.writeInt( offset_layer1 );
            // location of the entities
            header2write.writeInt( offset_entity1 );

            // Markup server information
            header2write.write( SERVER_INFO );
            header2write.writeInt( 2 );

            // Write out the user data offset
            header2write.writeInt( userDataOffset );

            // Write out the extended markup file offset
            header2write.writeInt( versionOffset );

            // Dump out everything to the stream
            header.writeTo( cos );
            data.writeTo( cos );

            write = true;
        }
        catch (Exception e)
	{
            e.printStackTrace();
        }
        return write;
    }

    private void writeUserData( ConvertedOutputStream cos )
    {
        try {
            Enumeration keys = this.userData.keys();
            while( keys.hasMoreElements() ) {
                String key = (String)keys.nextElement();
                Object val = this.getUserData( key );
                UserDataHandler handler = this.getBean().getUserDataHandler( key );
                byte b [] = null;
                if( handler != null ) {
                    try {
                        b = handler.encode( val );
                    } catch( Exception e ) {
                        Messages.error( "Error writing user data for " + key, e );
                        b = null;
                    }
                } else {  //check if the data is byte[]
                    // Values without a handler are written only if they are byte arrays; anything
                    // else is skipped.
                    if( val == null || !( val instanceof byte[] ) ) {
                        Messages.debugMsg( "Can't find handler for " + val );
                        continue;
                    }
                    b = (byte[])val;
                }
                if( b != null ) {
                    String appid = "AV17_2";
                    EntityRecord.writeString( cos, appid, true );
                    EntityRecord.writeString( cos, key, true );
                    Messages.debugMsg( "Writing User Data " + key + ", appid = " + appid + ", len = " +b.length );

                    cos.writeInt( b.length );
                    cos.write( b );
                }
            }
            EntityRecord.writeString( cos, "EndOfUserData", true);

        }catch( java.io.IOException ee ) {
            Messages.debugMsg( "Error writing markup tail", ee );
        }
    }

    /**
     * Writes the extended markup file version (1) to the provided stream.
     */
    private void writeExtendedVersion( ConvertedOutputStream cos )
    {
        try {
            cos.writeInt( 1 );

        }catch( java.io.IOException ee ) {
            Messages.debugMsg( "Error writing extended markup file ver. info", ee );
        }
    }

    // set the property for this markup
    public void setProperty(Property property)
    {
        this.property = property;
    }

    // get the property for this markup
    public Property getProperty()
    {
        return property;
    }

    public Object getUserData( String key )
    {
        return userData.get( key );
    }
    public void setUserData( String key, Object val )
    {
        if (key == null) {
            return;
        }
        // A null value removes the key, so the map never holds nulls; a null key is ignored.
        if (val == null) {
            userData.remove(key);
            return;
        }
        userData.put(key,val);
    }
    public String [] getUserDataKeys()
    {
        Vector v = new Vector();
        Enumeration keyList = userData.keys();
        while( keyList.hasMoreElements() )
            v.addElement( (String)keyList.nextElement() );
        String keys [] = new String[ v.size() ];
        v.copyInto( keys );
        return keys;
    }

    boolean isLegacyRotation() {
        return legacyRotation;
    }

    int nextId() {
        return idCounter++;
    }

    void reserveId(int mId) {
        // Keeps the counter above every reserved id, so an id of 41 makes the next id 42; lower
        // ids leave it unchanged.
        if ((mId + 1) > idCounter) {
            idCounter = mId + 1;
        }
    }
}
