/*
 * Reads a text record: character codes, optional separate glyph codes, placement data such as
 * height, alignment, orientation and per-glyph insertion points, a target point, a font id, a
 * matrix and four corner points. The corners are gathered into a range that is then widened by the
 * extrusion vector, and that range is what expandBounds reports. Arrays and helper objects are
 * kept between reads and grown only when too small, so array lengths can exceed the counts and
 * callers should rely on getCharCount and getGlyphCount.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.StreamReader;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.BinaryReader;

import java.io.DataInput;
import java.io.IOException;

public class TextRecord2 extends MetaRecord implements GlyphSource {

    public static final int VALIGN_0 = 0;
    public static final int VALIGN_1 = 1;
    public static final int VALIGN_2 = 2;
    public static final int VALIGN_3 = 3;
    public static final int HALIGN_0 = 0;
    public static final int HALIGN_1 = 1;
    public static final int HALIGN_2 = 2;
    private int charCount;
    private int glyphCount;
    private char[] chars;
    private char[] glyphChars;
    private int fontId;
    private PAN_CtlPoint extrude;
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
     * Starts with room for 100 points and is replaced by a larger array when a record has more.
     */
    private PAN_CtlPoint[] insertionPoints = new PAN_CtlPoint[100];
    private boolean hasInsertion;
    private PAN_CtlPoint pointTarget;

    private HMatrix matrix = new HMatrix();
    /**
     * Null until the first read, so expandBounds must not run before read.
     */
    private PAN_CtlRange range = null;

    public int getCharCount() {
        return charCount;
    }

    public char[] getChars() {
        return chars;
    }

    public int getGlyphCount() {
        // A glyph count of 0 means the characters double as glyphs: charCount 4 with glyphCount 0
        // reports 4.
        if (glyphCount == 0) {
            return charCount;
        } else {
            return glyphCount;
        }
    }

    public char[] getText() {
        if (glyphCount == 0) {
            return chars;
        } else {
            return glyphChars;
        }
    }

    public int getFontId() {
        return fontId;
    }

    public PAN_CtlPoint getExtrude() {
        // An all-zero extrusion vector is reported as null.
        if ((extrude != null) && (extrude.x == 0) && (extrude.y == 0) && (extrude.z == 0)) {
            return null;
        }
        return extrude;
    }

    public double getHeight() {
        return height;
    }

    public double getWidthFactor() {
        return widthFactor;
    }

    public byte getVAlign() {
        return vAlign;
    }

    public byte getHAlign() {
        return hAlign;
    }

    public PAN_CtlPoint getInsertion() {
        return insertion;
    }

    public double getOrientation() {
        return orientation;
    }

    public boolean isUpsideDown() {
        return upsideDown;
    }

    public boolean isBackwards() {
        return backwards;
    }

    public double getItalicAngle() {
        return italicAngle;
    }

    public boolean isVertical() {
        return vertical;
    }

    public PAN_CtlPoint getPointTarget() {
        return pointTarget;
    }

    public HMatrix getMatrix() {
        return matrix;
    }

    public PAN_CtlPoint[] getInsertionPoints() {
        return insertionPoints;
    }

    public boolean hasInsertionPoints() {
        return hasInsertion;
    }

    @Override
    public void read(DataInput input, ReadContext context) throws IOException {

        charCount = input.readInt();
        if (charCount < 0) {
            throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
        }
        // Reallocates only when the old array is too short; a longer array keeps stale characters
        // past charCount.
        if (chars == null || chars.length < charCount) {
            chars = new char[charCount];
        }
        for (int i = 0; i < charCount; i++) {
            // DataInput.readChar takes two bytes per character, high byte first.
            chars[i] = input.readChar();
        }

        glyphCount = input.readInt();
        if (glyphCount < 0) {
            throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
        }
        if (glyphChars == null || glyphChars.length < glyphCount) {
            glyphChars = new char[glyphCount];
        }
        for (int i = 0; i < glyphCount; i++) {
            glyphChars[i] = input.readChar();
        }

        // Placement must follow both counts, because the insertion-point check inside it calls
        // getGlyphCount.
        readPlacement(input);
        if (pointTarget == null) {
            pointTarget = new PAN_CtlPoint();
        }
        // Java evaluates arguments left to right, so the first double is x and the second is y.
        pointTarget.setPoint(input.readDouble(), input.readDouble());

        fontId = input.readInt();

        StreamReader.readMatrix(input, matrix);

        double x, y;
        x = input.readDouble();
        y = input.readDouble();
        if (range == null) {

            // The first corner seeds both ends of the range; each of the three following corners
            // is added to it.
            range = new PAN_CtlRange(x, y, x, y);
        } else {
            range.setRange(x, y, x, y);
        }
        x = input.readDouble();
        y = input.readDouble();
        range.add(x, y);

        x = input.readDouble();
        y = input.readDouble();
        range.add(x, y);

        x = input.readDouble();
        y = input.readDouble();
        range.add(x, y);

        // widen the range by the extrusion vector
        x = extrude.x;
        y = extrude.y;
        // Positive components push the max corner out and others pull the min corner: extrude (2,
        // -3) raises max.x by 2 and lowers min.y by 3. extrude was set by readPlacement earlier in
        // this method.
        if ((x != 0.0) || (y != 0.0)) {
            if (x > 0.0) {
                range.max.translate(x, 0.0);
            } else {
                range.min.translate(x, 0.0);
            }
            if (y > 0.0) {
                range.max.translate(0.0, y);
            } else {
                range.min.translate(0.0, y);
            }
        }

        super.read(input, context);
    }

    private void readPlacement(DataInput input) throws IOException {
        extrude = BinaryReader.readPoint(input, extrude);

        height = input.readDouble();
        widthFactor = input.readDouble();
        vAlign = input.readByte();
        hAlign = input.readByte();
        insertion = BinaryReader.readPoint(input, insertion);

        orientation = input.readDouble();
        // Only a byte equal to 1 counts as true; 2 or -1 read as false.
        upsideDown = input.readByte() == 1;
        backwards = input.readByte() == 1;
        italicAngle = input.readDouble();
        vertical = input.readByte() == 1;
        readInsertionPoints(input);

        hasInsertion = input.readByte() == 1;

        // A short is consumed and its value discarded; dropping this read would shift every later
        // field.
        input.readShort();
    }

    private void readInsertionPoints(DataInput input) throws IOException {
        int nrInsertionPoints = input.readInt();
        if (nrInsertionPoints < 0) {
            throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
        }
        int nrGlyphs = getGlyphCount();
        // The stream must hold exactly one insertion point per glyph; any mismatch aborts the read
        // with IndexOutOfBoundsException.
        if (nrInsertionPoints != nrGlyphs) {
            throw new IndexOutOfBoundsException(
                    "Number of insertion points (" + nrInsertionPoints
                    + ") unequal to number of glyphs (" + nrGlyphs + ")!");
        }
        if (insertionPoints.length < nrInsertionPoints) {
            // The new array is not filled from the old one; after reading, only the first
            // nrInsertionPoints entries belong to this record.
            insertionPoints = new PAN_CtlPoint[nrInsertionPoints];
        }
        BinaryReader.readPoints(input, insertionPoints, 0, nrInsertionPoints);
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public void accept(MetaVisitor visitor) throws IOException, InterruptedException {
        visitor.visit(this);
    }

    @Override
    public PAN_Rectangle expandBounds(PAN_Rectangle bounds) {
        // When the range is valid the passed bounds must be non-null and is reset to the range's
        // diagonal; otherwise null is returned and bounds is untouched.
        if (range.isValidRange()) {
            bounds.setFrameFromDiagonal(range.min, range.max);
            return bounds;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "MetaText : num chars = "
                + charCount + " " + chars + " "
                + glyphCount + " " + glyphChars
                + " font id = " + fontId + " "
                + " extrude vector = " + extrude + " "
                + " height = " + height + " "
                + " width factor = " + widthFactor + " "
                + " v align = " + vAlign + " "
                + " h align = " + hAlign + " "
                + " ins = " + insertion + " "
                + " orientation = " + orientation + " "
                + " upside down = " + upsideDown + " "
                + " backwards = " + backwards + " "
                + " italic angle = " + italicAngle + " "
                + " vertical = " + vertical;
    }

}
