package com.melsanor.cmf.records;

import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.DoubleArrayReader;
import com.melsanor.util.EntityHandle;

import java.io.DataInput;
import java.io.IOException;

/**
 * A single bounded, true type text string (VECMETAREC_TTEXT).
 * <br>A TText record is read in the following order :
 * <li>byte flags; // low 4 bits hold the point count, all set means the count is stored separately</li>
 * <li>int pointCount; // only if the low 4 bits of flags are all set</li>
 * <li>int fontIndex;</li>
 * <li>double charWidth;</li>
 * <li>double charHeight;</li>
 * <li>unsigned byte charCodes[pointCount];</li>
 * <li>double charOffsets[pointCount];</li>
 * <li>handle; // only if HANDLE_FLAG is set</li>
 * <li>position;</li>
 * <li>int options; // only if OPTIONS_FLAG is set</li>
 * <li>int rotation; // 10ths of degrees, only if ROTATION_FLAG is set</li>
 * <li>short alignment; // only if ALIGNMENT_FLAG is set</li>
 * <li>double baseline; // only if options bit 0x00040000 is set</li>
 * <li>double offsetX;</li>
 * <li>double offsetY;</li>
 * <li>double width;</li>
 * <li>double ascent;</li>
 *
 */
public class TTextRecord extends MetaRecord {

    /**
     * The doc comments trailing these constants follow the declarations, so they do not attach to
     * the fields.
     */
    private static final int 	POINT_COUNT_MASK = 	0x000F;		/** low bits of flags holding the point count */
    private static final int 	NO_FLAGS = 			0x0000;		/** no flags set                                    */
    private static final int	HANDLE_FLAG = 		0x0010;		/** if set, then handle is present                  */
    private static final int	OPTIONS_FLAG = 		0x0020;		/** if set, then options bit mask is present        */
    private static final int	ROTATION_FLAG = 	0x0040;		/** if set, then rotation is present in degrees*10 */
    private static final int	ALIGNMENT_FLAG = 	0x0080;		/** if set, then alignment is present               */


     /**
      * End of metafile.
      */
    public static final int TYPE_EOM2          = 0x00000000;
    /**
     * A simple line.
     */
    public static final int TYPE_LINE2         = 0x00000001;
    /**
     * A single, closed polygon.
     */
    public static final int TYPE_POLY2         = 0x00000002;
    /**
     *A (possibly rounded edged) rectangle.
     */
    public static final int TYPE_RECT2         = 0x00000004;
    /**
     * An arc of an ellipse or circle.
     */
    public static final int TYPE_ELLIPARC2     = 0x00000008;
    /**
     * An ellipse record. (ellipse or circle).
     */
    public static final int TYPE_ELLIPSE2      = 0x00000010;
    /**
     * A single bounded, true type text string.
     */
    public static final int TYPE_TTEXT2        = 0x00000020;
    /**
     * A mono-bitmapped image.
     */
    public static final int TYPE_MONOBITMAP2   = 0x00000040;
    /**
     * A wide, open polygonal line (w/starts, ends and line styles).
     */
    public static final int TYPE_THICKLINE2    = 0x00000080;
    /**
     * A wide, closed polygon (w/line styles).
     */
    public static final int TYPE_THICKPOLY2    = 0x00000100;
    /**
     *A single line text string (old version).
     */
    public static final int TYPE_TSTRING2      = 0x00000200;
    /**
     * An entity handle to associate with all subsequent records.
     */
    public static final int TYPE_SETHANDLE2    = 0x00000400;
    /**
     * Pushes rendering attributes onto the graphics state stack.
     */
    public static final int TYPE_PUSHBLOCK2    = 0x00000800;
    /**
     * Pops rendering attributes from the graphics state stack.
     */
    public static final int TYPE_POPBLOCK2     = 0x00001000;
    /**
     * Establishes the clipping rectangle.
     */
    public static final int TYPE_CLIP2         = 0x00002000;
    /**
     * Local attr's and xform to apply when scanning new (transformed) pass.
     */
    public static final int TYPE_OVLOBJECT2    = 0x00004000;
    /**
     * Font name.
     */
    public static final int TYPE_FONT2         = 0x00008000;
    /**
     *An obsolete text string, point sized font.
     */
    public static final int TYPE_PTEXT2        = 0x00010000;
    /**
     * Start & end styles to apply to line rendering.
     */
    public static final int TYPE_SETLINESTYLE2 = 0x00020000;
    /**
     *A bounded, single line text string, layout options.
     */
    public static final int TYPE_TEXT2         = 0x00040000;
    /** Combined mask of text flags. */
    public static final int TEXT_FLAGS_MASK    = 0x040C4;
    /**
     *A set of closed polygons.
     */
    public static final int TYPE_POLYPOLYGON2  = 0x00080000;
    /**
     * Index of a bunch of text strings that can be searched.
     */
    public static final int TYPE_TEXTINDEX2    = 0x00100000;
    /**
     * A set of polygons representing a bounded, single line text string.
     */
    public static final int TYPE_TEXTPOLYPOLYGON2= 0x00200000;
    /**
     * A cimBlockRef to an EntireVectorMetafile.
     */
    public static final int TYPE_METAFILE2     = 0x00400000;
    /**
     * Block cross-reference.
     */
    public static final int TYPE_BLOCKXREF2    = 0x00800000;
    /**
     * Points for 2D drawing, to be rendered symbolically.
     */
    public static final int TYPE_POINTS2       = 0x01000000;
    /**
     * An obsolete 'begin session instance map' link.
     */
    public static final int TYPE_BEGINLINK2    = 0x02000000;
    /**
     * An obsolete 'end session instance map' link.
     */
    public static final int TYPE_ENDLINK2      = 0x04000000;
    /**
     * A list of boxes representing a text string to be rendered.
     */
    public static final int TYPE_EMBTEXTEX2    = 0x08000000;

    /**
     * Vertical alignment on the baseline (0x00)
     */
    public static final int VALIGN_BASELINE = 0x00;
    /**
     * Vertical alignment on the top (0x08)
     */
    public static final int VALIGN_TOP      = 0x08;
    /**
     * Vertical alignment on the center (0x18)
     */
    public static final int VALIGN_CENTER   = 0x18;
    /**
     * Horizontal alignment on the left (0x00)
     */
    public static final int HALIGN_LEFT     = 0x00;
    /**
     * Horizontal alignment on the right (0x02)
     */
    public static final int HALIGN_RIGHT    = 0x02;
    /**
     * Horizontal alignment on the center (0x06)
     */
    public static final int HALIGN_CENTER   = 0x06;    

    private int pointCount = 0;
    private byte flags = 0;
    private int fontIndex = -1;
    private double charWidth = 0;
    private double charHeight = 0;
    private short[] charCodes = null;
    private double[] charOffsets = null;

    private int handle2 = -1;
    private PAN_CtlPoint position = new PAN_CtlPoint();
    private int options = 0;
    private int rotation = 0;
    private short alignment = 0;
    private double baseline = 0;
    private double offsetX = 0;
    private double offsetY = 0;
    private double ascent = 0;
    private double width = 0;

    /**
     * This scratch buffer for int pairs is shared by every read of this instance.
     */
    private int[] pair = new int[2];
    /**
     * The transform and outline are reused by getBounds, so each call overwrites the previous
     * outline.
     */
    private Transform2D transform = new Transform2D();
    private PAN_CtlPolygon outline = new PAN_CtlPolygon();


    /**
     * This gets the <code>position</code> field from TText.
     * @return the control point position for this TText
     */
    public PAN_CtlPoint getPosition() {
        return position;
    }

    /**
     * Gets the current TText point count.
     * @return the number of points
     */
    public int getPointCount() {
        return this.pointCount;
    }

    /**
     * This gets the <code>charCodes</code> field from TText.
     * @return the array of char codes
     */
    public short[] getCharCodes() {
        return this.charCodes;
    }

    /**
     * This gets the <code>fontIndex</code> field from TText.
     * @return the font index
     */
    public int getFontIndex() {
        return this.fontIndex;
    }

    /**
     * This gets the <code>charOffsets</code> field from TText.
     * @return the array of char offsets
     */
    public double[] getCharOffsets() {
        return this.charOffsets;
    }

    /**
     * This gets the <code>charWidth</code> field from TText.
     * @return the character width
     */
    public double getCharWidth() {
        return this.charWidth;
    }

    /**
     * This gets the <code>charHeight</code> field from TText.
     * @return the character height.
     */
    public double getCharHeight() {
        return this.charHeight;
    }

    /**
     * This gets the <code>options</code> field from TText which is a bit mask
     * for representing the attributes of the text string.
     * @return the options bit mask
     */
    public int getOptions() {
        return this.options;
    }

    /**
     * This gets the <code>rotation</code> field from TText. Represents the
     * rotation of the text string in 10ths of a degree.
     * @return the rotation
     */
    public int getRotation() {
        return this.rotation;
    }

    /**
     * This gets the <code>alignment</code> field from TText. Returns the
     * alignment bit mask representing the horizontal alignement
     * {@link #HALIGN_LEFT},
     * {@link #HALIGN_RIGHT} or
     * {@link #HALIGN_CENTER} ORed with the vertical
     * alignment {@link #VALIGN_BASELINE},
     * {@link #VALIGN_TOP} or
     * {@link #VALIGN_CENTER}
     * @return the alignment
     */
    public short getAlignment() {
        return this.alignment;
    }

    /**
     * @return the baseline, or 0 if the options carry none
     */
    public double getBaseline() {
        return baseline;
    }

    /**
     * Used in conjunction with getOffsetY to determine the
     * extent of the text string around its position.
     * @return the offset X
     */
    public double getOffsetX() {
        return offsetX;
    }

    /**
     * Used in conjunction with getOffsetX to determine the
     * extent of the text string around its position.
     * @return the offset Y
     */
    public double getOffsetY() {
        return offsetY;
    }

    /**
     * @return the TText width
     */
    public double getWidth() {
        return width;
    }

    /**
     * @return the TText's ascent
     */
    public double getAscent() {
        return ascent;
    }

    /**
     * Checks whether the options are flipped along the X axis
     * @return <tt>true</tt> if the state is found
     */
    public boolean isFlipX() {
        return (options & 0x00400000) != 0;
    }

    /**
     * Checks whether the options are flipped along the Y axis
     * @return <tt>true</tt> if the state is found
     */
    public boolean isFlipY() {
        return (options & 0x00800000) != 0;
    }

    /**
     * Checks whether the options transparent
     * @return <tt>true</tt> if the state is found
     */
    public boolean isTransparent() {
        return (options & 0x000020000) == 0;
    }

    /**
     * Checks whether the options underlined
     * @return <tt>true</tt> if the state is found
     */
    public boolean isUnderlined() {
        return (options & 0x00000004) != 0;
    }

    /**
     * Checks whether the options italics
     * @return <tt>true</tt> if the state is found
     */
    public boolean isItalic() {
        return (options & 0x00000008) != 0;
    }

    /**
     * Reads data fields.
     */
    public void read(DataInput in, RecordHeader header) throws IOException {
        // read the flags byte
        this.flags  = in.readByte();
        // the low bits of the flags hold the number of points
        this.pointCount = flags & POINT_COUNT_MASK;

        // A count nibble of all ones is an escape. The real count and the font index then follow
        // as two ints. For example, flags 0x13 gives 3 points inline, while 0x1F reads the count
        // from the stream.
        if (pointCount == POINT_COUNT_MASK) {
            DataReader.readInts(in, 2, this.pair); // pointCount & fontIndex
            this.pointCount = this.pair[0];
            this.fontIndex = this.pair[1];
            // each point takes at least one char code byte in the record data
            if (this.pointCount < 0
                    || (header != null && !header.isCompressed()
                        && this.pointCount > header.getSize())) {
                // A negative count would fail array allocation. A count larger than the data size
                // can only be rejected when the data is not compressed, because only then does the
                // header size describe these bytes.
                throw new IOException("Invalid TText point count: " + this.pointCount);
            }
        } else {
            // Otherwise only the font index follows
            DataReader.readInts(in, 1, this.pair); // fontIndex
            this.fontIndex = this.pair[0];
        }
        this.charWidth  =  in.readDouble();
        this.charHeight  = in.readDouble();

        // if charCodes has not been instantiated or is not large enough, realocate
        if (charCodes == null || this.charCodes.length < this.pointCount) {
            // The arrays only ever grow, so their length can exceed pointCount. Callers must use
            // getPointCount(), not the array length.
            this.charCodes = new short[this.pointCount];
         }
        // read in the charCodes
        for( int ii=0; ii < this.pointCount; ii++ ) {
            // get one byte unsigned
            this.charCodes[ii] = (short)in.readUnsignedByte();
        }

        // if charOffsets has not been instantiated or is not large enough, reallocate
        if (this.charOffsets == null || this.charOffsets.length < this.pointCount) {
            // The same grow-only rule as charCodes applies here. The readDoubles call below fills
            // only the first pointCount entries.
            this.charOffsets = new double[this.pointCount];
         }
        // read in the char offsets
        DoubleArrayReader.readDoubles(in, this.charOffsets, 0, this.pointCount);

        //Make sure there is an entity handle to read
        if((this.flags & HANDLE_FLAG) != 0 ) {
            //Read the entity handle
            DataReader.readInts( in, 2, this.pair); // handle2
            // The handle is built from two stored ints by EntityHandle.
            this.handle2 = EntityHandle.getHandle( this.pair[0], this.pair[1] );
        } else {
            this.handle2 = -1;
        }

        // read in the position
        this.position = DoubleArrayReader.readPoint(in, position);

        // Make sure there are options to read
        if((this.flags & OPTIONS_FLAG) != 0 ) {
            //Read the options
            this.options = in.readInt();
        } else {
            // When OPTIONS_FLAG is clear, options becomes 0. That also turns off the baseline read
            // below and every option-based test such as isFlipX().
            this.options = 0;
        }

        // if there is a rotation, read it
        if((this.flags & ROTATION_FLAG) != 0 ) {
            //Rotation is present. Read it.
            this.rotation = in.readInt();
        } else {
            this.rotation = 0;
        }

        // if there is an alignment, read it
        if((this.flags & ALIGNMENT_FLAG) != 0 ) {
            //Alignment is present. Read it.
            this.alignment = in.readShort();
        } else {
            this.alignment = 0;
        }

        // Now read the remaining items.
        if((this.options & 0x00040000) != 0) {
            //read the baseline
            this.baseline = in.readDouble();
        } else {
            this.baseline = 0.;
        }

        // These four values are always present, in this order, and end the record.
        this.offsetX = in.readDouble();
        this.offsetY = in.readDouble();
        this.width = in.readDouble();
        this.ascent = in.readDouble();
    }


    /**
     * True if the record has an associated entity handle.
     */
    public boolean hasHandle() {
        // The handle comes from handle2, which this class reads itself. super.read is never
        // called, so the inherited handle field stays -1.
        return (((this.flags & HANDLE_FLAG) != 0) && EntityHandle.isValid(handle2));
    }

    /**
     * Accepts the visitor, which implements operations based upon the
     * given type of record.
     *
     * @param client the visitor
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public void accept(RecordVisitor client) throws IOException, InterruptedException {
        client.visit(this);
    }

    /**
     * Gets the bounds.
     * @param bounds the bounds
     * @see com.melsanor.core.PAN_Rectangle
     * @return the bounds
     */
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Rotation is stored in tenths of a degree. For example, 450 becomes 45.0 degrees.
        double angle = rotation / 10.;
        boolean flipX = isFlipX();
        boolean flipY = isFlipY();

        // Mirroring in both X and Y equals a 180 degree rotation, so that case is folded into the
        // angle and both flips are cleared.
        if (flipX && flipY) {
            angle += 180;
            flipX = false;
            flipY = false;
        }

        // The outline puts offsetX1 above y and offsetY1 below it. Both are negated when only
        // flipY is set.
        double offsetX1 = flipY ? -offsetX : offsetX;
        double offsetY1 = flipY ? -offsetY : offsetY;
        double x = 0;
        double y = 0;

        // HALIGN_CENTER (0x06) contains the HALIGN_RIGHT bit (0x02), so the center test must come
        // first. Otherwise centered text would be placed as right-aligned.
        if ((alignment & HALIGN_CENTER) == HALIGN_CENTER) {
            x = position.x - width / 2;
        } else if ((alignment & HALIGN_RIGHT) == HALIGN_RIGHT) {
            x = position.x - width;
        } else { // (alignment & HALIGN_LEFT)==HALIGN_LEFT
            x = position.x;
        }

        // In the same way, VALIGN_CENTER (0x18) contains the VALIGN_TOP bit (0x08), so it is
        // tested before top.
        if ((alignment & VALIGN_CENTER) == VALIGN_CENTER) {
            y = position.y;
        } else if ((alignment & VALIGN_TOP) == VALIGN_TOP) {
            y = position.y + offsetY1;
        } else { // (alignment & VALIGN_BASELINE)==VALIGN_BASELINE
            y = position.y - offsetX1;
        }

        // Four corners are added, plus a fifth point at (x, position.y). The flipX step below
        // mirrors the corners around that fifth point.
        outline.reset(0);
        outline.addPoint(x, y + offsetX1);
        outline.addPoint(x + width, y + offsetX1);
        outline.addPoint(x + width, y - offsetY1);
        outline.addPoint(x, y - offsetY1);
        outline.addPoint(x, position.y);

        if (angle != 0) {
            // If flipX is still set, the rotation direction is reversed. For example, 90 degrees
            // gives PI/2, or -PI/2 when flipped.
            double angleRadians = (flipX ? -angle : angle) * Math.PI / 180;

            transform.identity();
            // This translates the position to the origin, rotates, and translates back, so the
            // outline turns about the text position.
            transform.translate(-position.x, -position.y);
            transform.rotate(angleRadians);
            transform.translate(position.x, position.y);

            outline = transform.transform(outline, outline);
        }

        // Only one flip can remain at this point, because a double flip was folded into the angle
        // above.
        if (flipX) {
            // mirror the four corners around the fifth (anchor) point
            PAN_CtlPoint control0 = outline.points[4];
            for (int i = 0; i < 4; i++) {
                outline.points[i].x = control0.x - (outline.points[i].x - control0.x);
            }
        }

        // The bounds are computed from the transformed, and possibly mirrored, outline, not from
        // the raw extents.
        return outline.getBounds(bounds);
    }

    /**
     * Returns the basic string representation of this TText.
     * @return the string
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("TText :  ");
        buf.append(pointCount);
        buf.append(" ");
        buf.append(flags);
        buf.append(" ");
        buf.append(fontIndex);
        buf.append(" ");
        buf.append(charWidth);
        buf.append(" ");
        buf.append(charHeight);
        buf.append(" ");
        buf.append(charCodes);
        buf.append(" ");
        buf.append(charOffsets);
        buf.append(" ");
        buf.append(handle2);
        buf.append(" ");
        buf.append(position);
        buf.append(" 0x");
        buf.append(Integer.toHexString(options));
        buf.append(" ");
        buf.append(rotation);
        buf.append(" 0x");
        buf.append(Integer.toHexString(alignment));
        buf.append(" ");
        buf.append(baseline);
        buf.append(" ");
        buf.append(offsetX);
        buf.append(" ");
        buf.append(offsetY);
        buf.append(" ");
        buf.append(ascent);
        buf.append(" ");
        buf.append(width);
        return buf.toString();
    }

    /**
     * Gets the current handle for this TText.
     * @return the handle
     * @see #hasHandle()
     */
    public int getHandle() {
        // Returns -1 unless HANDLE_FLAG was set and EntityHandle considers handle2 valid.
        if (hasHandle()) {
            return handle2;
        } else {
            return -1;
        }
    }



}
