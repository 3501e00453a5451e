package com.melsanor.cmf.records;

import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.DoubleArrayReader;

import java.io.DataInput;
import java.io.IOException;

public class TextRecord extends com.melsanor.cmf.records.MetaRecord {
    public static final int TYPE_A = 0;
    public static final int TYPE_B = 1;
    public static final int TYPE_C = 2;

    public static final int TYPE_D = 3;
    
    // alignment values:
    public static final int ALIGN_A = 0;
    public static final int ALIGN_B = 1;
    public static final int ALIGN_C = 2;

    private int charCount;
    private int glyphCount;
    private int[] charCodes;
    private int[] glyphCodes;
    private int fontId;
    
    private PAN_CtlPoint extrudeVector;
    private double height;
    private double widthFactor;
    private byte vAlign;
    private byte hAlign;
    private PAN_CtlPoint insertion;
    private double orientation;
    private boolean upsideDown;
    private boolean backwards;
    private double italicAngle;
    private boolean vertical;
    /**
     * Starts with 100 slots and only grows; it may be longer than the glyph count.
     */
    private PAN_CtlPoint[] insertionPoints = new PAN_CtlPoint[100];

    // cached fields
    private com.melsanor.core.PAN_CtlPoint referencePoint;

    private HMatrix transform = new HMatrix();

    /**
     * Null until the first read; after that it is reused and reset by each read.
     */
    private com.melsanor.core.PAN_CtlRange bounds = null; // range spanned by the corner points read from the record

    /**
     * Returns the number of charactersCodes in the record.
     * 
     * @return number of character codes.
     */
    public int getCharCount () {
        return charCount;
    }

    /**
     * Get array of input character codes that comprise the text string.
     * 
     * @return array of character codes.
     */
    public int[] getCharCodes () {
        return charCodes;
    }

    /**
     * Returns the number of glyphs in the record, or the number of characters
     * if there are no glyphs.
     * 
     * @return number of glyph indices.
     */
    public int getGlyphCount () {
        // A glyph count of 0 means the character codes stand in for the glyphs.
        if (glyphCount == 0)
            return charCount;
        else
            return glyphCount;
    }

    /**
     * Get array of glyph indices that comprise the text string, or the
     * character codes if there are no glyphs.
     * 
     * @return array of glyph indices.
     */
    public int[] getGlyphCodes () {
        if (glyphCount == 0)
            return charCodes;
        else
            return glyphCodes;
    }

    /**
     * Get font identifier.
     * 
     * @return font identifier.
     */
    public int getFontId () {
        return fontId;
    }

    /**
     * Get 3D offset for extruded text
     * 
     * @return offset, or null if it is zero.
     */
    public com.melsanor.core.PAN_CtlPoint getExtrudeVector () {
        // A zero vector reports as null, so callers only see a vector when there is an offset.
        if (extrudeVector != null && extrudeVector.x == 0.0 && extrudeVector.y == 0.0 && extrudeVector.z == 0.0) {
            return null;
        }
        return extrudeVector;
    }

    /**
     * Intended base line text height.
     * 
     * @return height of text.
     */
    public double getTextHeight () {
        return height;
    }

    /**
     * Fixed width expansion factor.
     * 
     * @return width factor.
     */
    public double getWidthFactor () {
        return widthFactor;
    }

    /**
     * Characters are aligned vertically on this point.
     * 
     * @return vertical alignment.
     */
    public byte getVAlign () {
        return vAlign;
    }

    /**
     * Characters are alinged horizontally on this point.
     * 
     * @return horizontal alignment.
     */
    public byte getHAlign () {
        return hAlign;
    }

    /**
     * PAN_CtlPoint on which characters are aligned.
     * 
     * @return insertion point.
     */
    public com.melsanor.core.PAN_CtlPoint getInsertion () {
        return insertion;
    }

    /**
     * Intended base line line rotation angle from plane x axis
     * 
     * @return angle.
     */
    public double getOrientation () {
        return orientation;
    }

    /**
     * Text baseline direction.
     * 
     * @return true if string is upside down.
     */
    public boolean isUpsideDown () {
        return upsideDown;
    }

    /**
     * Text base line direction.
     */
    public boolean isBackwards () {
        return backwards;
    }

    /**
     * italic angle
     * 
     * @return angle.
     */
    public double getItalicAngle () {
        return italicAngle;
    }

    /**
     * alternate character orientation.
     * 
     * @return true if in use.
     */
    public boolean isVertical () {
        return vertical;
    }

    /**
     * Get the reference point of text alignment.
     * 
     * @return point of reference.
     */
    public com.melsanor.core.PAN_CtlPoint getReferencePoint () {
        return referencePoint;
    }

    /**
     * Text alignment transformation matrix.
     * 
     * @return alignment transformation matrix.
     */
    public com.melsanor.graphics2d.Transform2D getTransform () {
        // Takes the 2D part of the matrix: elements (0,0), (0,1), (1,0), (1,1) are linear, and
        // (0,3), (1,3) are the translation. The z row and column are dropped.
        return new com.melsanor.graphics2d.Transform2D(transform.getElement(0, 0), transform.getElement(0, 1),
                transform.getElement(1, 0), transform.getElement(1, 1), transform.getElement(0, 3), transform.getElement(1, 3));
    }

    /**
     * Locations of each character or glyphs.
     */
    public com.melsanor.core.PAN_CtlPoint[] getInsertionPoints () {
        // Only the first getGlyphCount() entries belong to this record.
        return insertionPoints;
    }

    /**
     * Reads the record data.
     * 
     * @throws IOException
     */
    public void read (java.io.DataInput dataInput, com.melsanor.cmf.records.RecordHeader header) throws IOException {
        // Counts are checked before sizing arrays. The arrays are reused and only grow, so they
        // may be longer than the counts; each code is an unsigned 16-bit value, 0 to 65535.
        charCount = dataInput.readInt();
        if (charCount < 0)
            throw new IOException("Character count out of bounds: corrupted stream.");
        if (charCodes == null || charCodes.length < charCount)
            charCodes = new int[charCount];
        for (int i = 0; i < charCount; i++) {
            charCodes[i] = dataInput.readUnsignedShort();
        }
        glyphCount = dataInput.readInt();
        if (glyphCount < 0)
            throw new IOException("Glyph count out of bounds: corrupted stream.");
        if (glyphCodes == null || glyphCodes.length < glyphCount)
            glyphCodes = new int[glyphCount];
        for (int i = 0; i < glyphCount; i++) {
            glyphCodes[i] = dataInput.readUnsignedShort();
        }
        // Must run after the glyph codes are read, because the insertion point count is checked
        // against getGlyphCount().
        readTextAttributes( dataInput );
        if( referencePoint == null ) {
            referencePoint = new com.melsanor.core.PAN_CtlPoint();
        }
        // Arguments are evaluated left to right, so x is read before y.
        referencePoint.setPoint( dataInput.readDouble(), dataInput.readDouble() );
        fontId = dataInput.readInt();
        DataReader.readMatrix( dataInput, transform );
        double x = dataInput.readDouble();
        double y = dataInput.readDouble();
        // The range is seeded with the first corner, so values from an earlier record do not carry
        // over.
        if( bounds == null ) {
            bounds = new com.melsanor.core.PAN_CtlRange( x, y, x, y );   
        } else {
            bounds.setRange( x, y, x, y );            
        }
        x = dataInput.readDouble();
        y = dataInput.readDouble();
        bounds.add( x , y ); 
        x = dataInput.readDouble();
        y = dataInput.readDouble();
        bounds.add( x , y ); 
        x = dataInput.readDouble();
        y = dataInput.readDouble();
        bounds.add( x , y ); 
        // readTextAttributes has already set extrudeVector. The range grows toward the offset: x
        // from 0 to 10 with dx -2 becomes -2 to 10. The z part is ignored.
        double dx = extrudeVector.x;
        double dy = extrudeVector.y;
        if( dx != 0.0 || dy != 0.0 ) {
            if( dx > 0.0 ) {
                bounds.max.translate( dx , 0.0 );
            } else {
                bounds.min.translate(dx , 0.0 );
            }
            if( dy > 0.0 ) {
                bounds.max.translate(0.0 , dy );
            } else {
                bounds.min.translate(0.0 , dy );
            }
        }
        // Base record fields follow the text data in the stream.
        super.read( dataInput, header );
    }

    private void readTextAttributes (DataInput input) throws IOException {
        // The returned point is kept, whether it is the passed point or a new one.
        extrudeVector = DoubleArrayReader.readPoint(input, extrudeVector);
        height = input.readDouble();
        widthFactor = input.readDouble();
        vAlign = input.readByte();
        hAlign = input.readByte();
        insertion = DoubleArrayReader.readPoint(input, insertion);
        orientation = input.readDouble();
        // Only the byte value 1 means true; any other value, nonzero included, gives false.
        upsideDown = ( input.readByte() == 1 ) ? true : false;
        backwards = ( input.readByte() == 1 ) ? true : false;
        italicAngle = input.readDouble();
        vertical = ( input.readByte() == 1 ) ? true : false;
        readInsertionPoints( input );
    }

    /**
     * Reads the insertion points, growing the array when needed.
     * <p>
     * The number of points must equal the number of glyphs.
     * 
     * @param input
     *          data input
     * @throws IOException
     */
    private void readInsertionPoints (DataInput input) throws IOException {
        // A negative length or a count that differs from the glyph count throws an unchecked
        // IndexOutOfBoundsException, not an IOException.
        int length = input.readInt();
        if (length < 0)
            throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");

        if (length != getGlyphCount()) {
            throw new IndexOutOfBoundsException("Number of insertion points (" + length
                    + ") unequal to number of glyphs (" + getGlyphCount() + ")!");
        }
       
        // The array only grows, so slots past the current length may hold points from an earlier
        // record.
        if (insertionPoints.length < length) {
            insertionPoints = new PAN_CtlPoint[length];
        }
        DoubleArrayReader.readPoints( input , insertionPoints , 0 , length );
    }

    /**
     * Text records never carry an entity handle.
     */
    public boolean hasHandle () {
        return false;
    }

    /**
     * Accepts the visitor.
     */
    public void accept (com.melsanor.cmf.records.RecordVisitor visitor) throws IOException, InterruptedException {
        visitor.visit( this );
    }

    /**
     * Gets the bounds of this record.
     * 
     * @param rect
     *          the rectangle to fill
     * @return the filled rectangle, or null if the bounds are not valid
     */
    public com.melsanor.core.PAN_Rectangle getBounds (com.melsanor.core.PAN_Rectangle rect) {
       
        // An invalid range gives null, so callers must handle a null result.
        if( bounds.isValidRange() ) {
            rect.setFrameFromDiagonal( bounds.min , bounds.max );
        } else {
            rect = null;            
        }
        return rect;
    }

    /**
     * Returns the string representation of this object.
     */
    public String toString () {
        return "MetaText : " + "num chars = " + charCount + " " + charCodes + " " +
                glyphCount + " " + glyphCodes + " " +
                "font id = " + fontId + " " +
                " extrude vector = " + extrudeVector + " " +
                " height = " + height + " " +
                " width factor = " + widthFactor + " " +
                " v align = " + vAlign + " " +
                " h align = " + hAlign + " " +
                " ins = " + insertion + " " +
                " orientation = " + orientation + " " +
                " upside down = " + upsideDown + " " +
                " backwards = " + backwards + " " +
                " italic angle = " + italicAngle + " " +
                " vertical = " + vertical;
    }
}
