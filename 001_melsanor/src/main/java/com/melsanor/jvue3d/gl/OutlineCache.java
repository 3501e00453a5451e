package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.pmi.CharOutline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class provides an internal cache of outline textures mapped by name.
 */
class OutlineCache{
    private static final int DEFAULT_VALUE=0;
    /**
     * Maps names to TextureCacheEntry objects through a raw HashMap; the casts depend on only
     * entries being put in.
     */
    private final HashMap entries=new HashMap();

    /**
     * Add the specified entry to this provider.
     */
    public TextureCacheEntry putEntry(String name,TextureCacheEntry entry){
        // Returns the entry previously stored under the name, or null if there was none.
        return (TextureCacheEntry)this.entries.put(name,entry);
    }//putEntry

    /**
     * Get the specified texture entry.
     */
    public TextureCacheEntry getEntry(String name){
        return (TextureCacheEntry)this.entries.get(name);
    }//getEntry

    /**
     * Remove the specified entry, if any.
     */
    public TextureCacheEntry removeEntry(String name){
        return (TextureCacheEntry)this.entries.remove(name);
    }//removeEntry

    /**
     * Get the number of texture entries currently in this provider.
     */
    public int size(){
        return this.entries.size();
    }//size

    /**
     * Get an iterator for all texture entries in this provider.
     */
    public Iterator entryIterator(){
        return this.entries.values().iterator();
    }//entryIterator

    /**
     * Get an array of all non-zero texture slots reserved, while removing
     * all texture entries.
     */
    public int[] drainSlots(){
        // Create a temporary array of length 'entries.size()'...
        // NOTE: this array may contain a few empty slots (<code>0</code>).
        int[] slots=new int[this.entries.size()];
        int index=0;
        for(Iterator it=this.entryIterator();it.hasNext();){
            TextureCacheEntry entry=(TextureCacheEntry)it.next();
            // Only store non-empty slot handles...
            if(entry.getSlot()!=DEFAULT_VALUE) slots[index++]=entry.getSlot();
        }
        // Clear all entries...
        this.entries.clear();
        // Trim slots to actual texture-slot count...
        if(slots.length!=index){
            // Shrinks the array to the handles actually collected, for example 3 entries with one
            // empty slot give a 2-element array.
            int[] newSlots=new int[index];
            System.arraycopy(slots,0,newSlots,0,index);
            // Use new array...
            slots=newSlots;
        }//if
        return slots;
    }//drainSlots

    /**
     * Create a new instance of TextureCacheEntry for the specified character.
     * If no outline is given, null is returned.
     */
    public TextureCacheEntry createOutlineEntry(char c,CharOutline outline,int texWidth,int texHeight){
        // A null outline yields a null entry, so callers must check the result.
        if(outline==null) return null;
        // Pre-process font stencil polygons by first extending into a general
        // path, then rendering it with anti-aliasing enabled in an image...
        PAN_CtlRange fontBounds=outline.computeBounds((PAN_CtlRange)null);
        // Get the size of the character...
        int width=texWidth;
        int height=texHeight;
        // Prepare a new image...
        BufferedImage outlineImage=new BufferedImage(width,height,BufferedImage.TYPE_BYTE_BINARY);
        // Get the graphics context for rendering...
        final Graphics2D gc2d=(Graphics2D)outlineImage.getGraphics();
        // Enable anti-aliassing for smooth edges...
        gc2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        gc2d.setColor(Color.black);
        // Make sure to initialize the image to black...
        gc2d.fillRect(0,0,width,height);
        // Always draw the poly with white color...
        gc2d.setColor(Color.white);
        // Build a general-path out of the Char representation...
        GeneralPath glyph=buildOutlinePath(outline);
        if(glyph==null) glyph=new GeneralPath();
        // Compute the stencil glyph space to image space transform...
        AffineTransform imageTransform=new AffineTransform();
        // Translate so the descent is at the left and bottom edges of the glyph...
        double xScale=(double)width/fontBounds.width();
        // The glyph bounds are scaled to fill the texture; a zero-width or zero-height bound
        // produces infinite scale.
        double yScale=(double)height/fontBounds.height();
        // The pre-spacing and descent are shifted so the glyph starts at the image origin.
        imageTransform.translate(-xScale*outline.getHorizontalPreSpacing(),
                                  yScale*outline.getHorizontalDescent());
        // Apply normalizing scale...
        imageTransform.scale(xScale,yScale);
        // Apply imageTransform to path so that we get the pixel coords right...
        glyph.transform(imageTransform);
        gc2d.draw(glyph);
        // Outlines of kind zero are only stroked; every other kind is also filled.
        if(outline.isKindZero()==false) gc2d.fill(glyph);
        // The image is now filled, we can name the entry...
        final String imageUrl="Outline_"+c+'_'+width+'_'+height+".bmp";
        // Reads the image's backing bytes directly, not a copy, with TYPE_BYTE_BINARY packing 1
        // bit per pixel into rows.
        final byte[] data=((DataBufferByte)outlineImage.getRaster().getDataBuffer()).getData();
        // Clean up the Graphics2D object...
        gc2d.dispose();
        // Create and associate the cache entry...
        final TextureCacheEntry entry=new TextureCacheEntry(imageUrl,width,height,data,0);
        // We return the created entry...
        return entry;
    }//createOutlineEntry

    /**
     * Convert an outline into a {@code GeneralPath} for stroking or filling.
     */
    public GeneralPath buildOutlinePath(CharOutline outline){
        final byte[] commands=outline.getCommands();
        final double[] coords=outline.getCoords();
        // A missing command or coordinate array yields null, and createOutlineEntry then
        // draws an empty glyph.
        if(commands==null||coords==null) return null;
        // Kind three uses the even-odd fill rule; every other kind uses non-zero winding.
        int type=(outline.isKindThree())? GeneralPath.WIND_EVEN_ODD:GeneralPath.WIND_NON_ZERO;
        final GeneralPath path=new GeneralPath(type);
        // Commands: 0 move, 1 line, 2-3 quadratic, 4-5 cubic, 6 close
        for(int coord=0,command=0;command<commands.length;command++) switch(commands[command]){
        case 0:
            // Last point is a moveTo() without a following lineTo() ...
            if(command!=commands.length-1) path.moveTo((float)coords[coord++],(float)coords[coord++]);
            break;
        case 1:
            path.lineTo((float)coords[coord++],(float)coords[coord++]);
            break;
        case 2:
        case 3:
            path.quadTo((float)coords[coord++],(float)coords[coord++],
                (float)coords[coord++],(float)coords[coord++]);
            break;
        case 4:
        case 5:
            path.curveTo((float)coords[coord++],(float)coords[coord++],
                (float)coords[coord++],(float)coords[coord++],
                (float)coords[coord++],(float)coords[coord++]);
            break;
        case 6:
            path.closePath();
            break;
        default:
        }//for-switch
        return path;
    }//buildOutlinePath




}//OutlineCache
