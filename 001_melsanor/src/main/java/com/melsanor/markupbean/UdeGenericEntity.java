/*
 * Holds a user-defined entity as an opaque byte block sized at construction, with optional
 * metafile bytes and a bounding box. The block is filled by read, written back by write and handed
 * out through getUDESpec, while the box drives drawing, hit tests and range tests. Drawing parses
 * the metafile bytes lazily into a reader that stays cached until new metafile bytes are set. It
 * reports no control points and handles neither moving nor editing itself.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;
import com.melsanor.wmf.WmfParser;
import com.melsanor.wmf.WmfReader;

import java.io.IOException;

class UdeGenericEntity implements UDEDesigner, UDEExtraAttributes
   {

    
   /********************************************************************************
   * 
   * 
   * Instance data
   * 
   * 
   ********************************************************************************/
   
   /**
    * Graphic specs for the entity
    */
   private MarkupEntitySpec entitySpec;
   
   /**
    * The name of the UDE
    */
   private String name;   
   
   /**
    * The bounding rectangle of the ude, from the ude data block
    */
   private PAN_CtlRange boundingRect;
   
   /**
    * The ude data block
    */
   private byte[] data;
   
   /**
    * The metafile bitstream
    */
   private byte[] metafileData;
   
   /**
    * The wmf object
    */
   private WmfReader metafile;

   
   
   
   /********************************************************************************
   * 
   * 
   * Constructors
   * 
   * 
   ********************************************************************************/
   
   /**
    * Creates a generic ude with a data block of the given size
    * @param size the size of the ude
    * @param name the name
    */
    public UdeGenericEntity(String name, int size)
        {
        this.entitySpec = null;
        this.name = null;
        this.boundingRect = null;
        this.data = null;
        this.metafileData = null;
        this.metafile = null;

        // A null name falls back to the fixed label Generic.
        if (name != null)
            this.name = name;
        else
            this.name = "Generic";
            
        // The block length is fixed here and later sets how many bytes read expects; a negative
        // size throws NegativeArraySizeException.
        this.data = new byte[size];
        
        }

   
    /**
     * Copy constructor
     * @param that
     */
    public UdeGenericEntity(UdeGenericEntity that)
        {
        this.entitySpec = null;
        this.name = null;
        this.boundingRect = null;

        // Spec, name and box are rebuilt as new objects and both byte arrays are duplicated, so
        // writes into one entity's data do not reach the other.
        if (that.entitySpec != null)
            this.entitySpec = new MarkupEntitySpec(that.entitySpec);
        
        if (that.name != null)
            this.name = new String(that.name);
        
        if (that.boundingRect != null)
            this.boundingRect = new PAN_CtlRange(that.boundingRect);
        
        this.data = copyBytes(that.data);
        this.metafileData = copyBytes(that.metafileData);
        // The parsed metafile reader is shared between the copies rather than parsed again.
        this.metafile = that.metafile;
        }

    
    /**
     * Returns a fresh array with the same contents, or null for null input.
     */
    private final byte[] copyBytes(byte[] in)
        {
        byte[] out = null;
        
        if (in != null)
            {
            out = new byte[in.length];
            System.arraycopy(in, 0, out, 0, in.length);
            }

        return out;
        }
    
    
    /********************************************************************************
    * 
    * 
    * UDEDesigner methods
    * 
    * 
    ********************************************************************************/
    
    
    public String getName()
        {
        return name;
        }

    
    public boolean handlesMove()
        {
        return false;
        }
    
    
    public boolean handlesEdit()
        {
        return false;
        }
    
    
    public void setGraphicAttributes(MarkupGraphicSpec graphicAttributes)
        {
        // Graphic attributes are ignored until setEntitySpec has stored a spec to copy them into.
        if (entitySpec != null)
            entitySpec.copyFrom(graphicAttributes);
        }
    
    
    public void setEntitySpec(MarkupEntitySpec entitySpec)
        {
        if (entitySpec == null)
            return;

        // Stores a new spec built from the given one rather than the caller's object.
        this.entitySpec = new MarkupEntitySpec(entitySpec);

        // Only a generic spec carries a data block and name; any other spec leaves the current
        // ones in place.
        if (entitySpec instanceof UDEGenericSpec)
            {
            UDEGenericSpec spec = (UDEGenericSpec)entitySpec;
            data = (byte[])spec.getData();
            name = spec.getName();
            }
        }
    
    
    public UDESpec getUDESpec()
        {
        // Passes the stored spec, which stays null until setEntitySpec receives a non-null one,
        // together with the current name and data.
        return new UDEGenericSpec(entitySpec, name, data);
        }

    
    public void initEntity(MarkupEntitySpec controller)
        {
        // A null controller changes nothing, because setEntitySpec returns early on null.
        setEntitySpec(controller);
        
        // nothing else to do - the ude handles it all
        }

    
    /**
     * Delete this entity, clean up any extra data?
     * Normally not needed for a generic ude
     */
    public void deleteEntity()
        {
        }
    
    
    /**
     * Draw with XOR mode
     */
    public boolean isXorable()
        {
        return true;
        }
    
    
    
    
    /********************************************************************************
    * 
    * 
    * UDEExtraAttributes methods
    * 
    * 
    ********************************************************************************/

    
    /* (non-Javadoc)
     * @see com.melsanor.markupbean.UDEExtraAttributes#getUdeMetafileData()
     */
    public byte[] getUdeMetafileData()
        {
        return metafileData;
        }

    
    /* (non-Javadoc)
     * @see com.melsanor.markupbean.UDEExtraAttributes#setUdeBBox(com.melsanor.core.PAN_CtlRange)
     */
    public void setUdeBBox(PAN_CtlRange boundingRect)
        {
        // Goes through setBoundingRect, so it has no effect once a box is already set.
        setBoundingRect(boundingRect);
        }

    
    /* (non-Javadoc)
     * @see com.melsanor.markupbean.UDEExtraAttributes#setUdeMetafileData(byte[])
     */
    public void setUdeMetafileData(byte[] data)
        {
        this.metafileData = data;
        // Dropping the cached reader makes the next draw parse the new bytes.
        this.metafile = null;
        }

    
    
    
    /********************************************************************************
    * 
    * 
    * MarkupEntity interface
    * 
    * 
    ********************************************************************************/
    
    
    public void draw(MarkupBean markupBean, CGraphics2D painter)
        {
        Messages.msg("Drawing UDEGeneric " + name + " with " + markupBean + ", " + painter);

        // Nothing is drawn without a box, since both the outline and the metafile are placed by
        // it.
        if (boundingRect == null)
            {
            Messages.debugMsg("UDEGeneric has no bbox");
            return;
            }
        
        if (metafileData == null)
            {
            // Without metafile bytes the outline of the box is drawn in place of the picture.
            painter.draw(boundingRect.to2DPolygon(null));
            }
        else
            {
            // Parsing happens once per set of bytes; if the parser returns null, nothing is drawn
            // and the next draw tries again.
            if (metafile == null)
                {
                Messages.msg("Creating metafile");
                metafile = WmfParser.parse(metafileData, markupBean.getPageSize());
                }

            if (metafile != null)
                {
                // A copy of the box is passed, keeping the stored one out of the reader's reach.
                PAN_CtlRange range = new PAN_CtlRange(boundingRect);
                Messages.msg("Painting metafile " + metafile);
                metafile.draw(painter, range, null, false, true);
                }
            }
        }


    public boolean isReached(PAN_CtlRange range)
        {
        // Range and point tests use the box only, not the shape of the picture inside it.
        if (boundingRect != null)
            return boundingRect.intersects(range);
        
        return false;
        }


    public boolean isHit(PAN_CtlPoint point)
        {
        if (boundingRect != null)
            return boundingRect.contains(point);
        
        return false;
        }


    public boolean hasRectangularShape()
        {
        // This returns true only when a bounding box is set, and false when there is none.
        if (boundingRect == null)
            return false;
        
        return true;
        }


    public boolean hasSquareShape()
        {
        // Square only when width and height are exactly equal, e.g. 10 by 10 is square but 10 by
        // 10.5 is not.
        if (boundingRect != null && boundingRect.getWidth() == boundingRect.getHeight())
            return true;
        
        return false;
        }


    public PAN_CtlRange getBoundingRect()
        {
        // Hands out a new range built from the box rather than the stored object.
        if (boundingRect != null)
            return new PAN_CtlRange(this.boundingRect);
        
        return null;
        }


    public void setBoundingRect(PAN_CtlRange newBoundingBox)
        {
        // The box can be set only once: a null argument or an already set box makes the call do
        // nothing, so later resizing or moving through this method has no effect.
        if (newBoundingBox == null || boundingRect != null)
            {
            return;
            }
        
        boundingRect = new PAN_CtlRange(newBoundingBox);
        }


    /**
     * No control points are exposed, and setControlPoints below accepts and ignores any.
     */
    public PAN_CtlPolygon getControlPoints()
        {
        return null;
        }


    public void setControlPoints(PAN_CtlPolygon points)
        {
        }

    
    
    /********************************************************************************
    * 
    * 
    * Others
    * 
    * 
    ********************************************************************************/

    
    /**
     * Makes a copy of this ude.
     * </p>
     * The initEntity method is not called.
     */
    public UDEDesigner copyEntity()
        {
        // The copy gets no initEntity call; the copy constructor decides what is duplicated and
        // what is shared.
        return new UdeGenericEntity(this);
        }


    /**
     * Can't fire
     */
    public boolean fire()
        {
        return false;
        }

    
    
    /********************************************************************************
    * 
    * 
    * File I/O
    * 
    * We assume that the data size is set properly in the constructor.
    * Read and write fail if there is no data block.
    * 
    * 
    ********************************************************************************/
    
    public void read(ConvertedInputStream in) throws IOException
        {
        // Reading needs the block size from the constructor; the whole block must arrive in this
        // one read call, or the entity is rejected as truncated.
        if (data == null)
            throw new IOException("Did not specify ude size");
        
        if (in.read(data) != data.length)
            throw new IOException("Ude was truncated");
        }

    
    
    public void write(ConvertedOutputStream out) throws IOException
        {
        if (data == null)
            throw new IOException("No ude data to write");
        
        // Writes the whole block with no length prefix, so the reader must know the size
        // beforehand.
        out.write(data);
        }

    }
