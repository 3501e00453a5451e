/*
 * Holds one fill definition whose short type code picks which of three sub-fill objects (solid,
 * pattern or gradient) is active and gets serialized. All three objects are created with the
 * instance and never replaced, so the inactive two keep whatever state they had. Reading and
 * writing both put the type as a short, followed by only the active sub-fill's body. An unknown
 * type coming from a stream is reported through Messages.error rather than thrown, and no body is
 * then read or written. createSolid is the one factory here; it picks solid and applies the solid
 * fill's defaults.
 */
package com.melsanor.cmf.model;

import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The serialized form of a fill definition.  A fill definition is
 * either a solid color, a pattern, or a gradient.  A fill of type 0
 * is a solid color, a fill of type 1 is a pattern, and a fill of
 * type 2 is a gradient fill.
 */
public class FillSetting extends Attribute {

    private static final boolean VERBOSE = false;

    /**
     * Has the same value as FILL_SOLID, and a freshly built instance also has fillType 0, so a
     * fill whose type was never set counts as solid.
     */
    private static final int UNSET_TYPE = 0;

    public static final int FILL_SOLID    = 0;
    public static final int FILL_PATTERN  = 1;
    public static final int FILL_GRADIENT = 2;

    protected int          fillType;

    private SolidFill      solidFill    = new SolidFill();
    private PatternFill    patternFill  = new PatternFill();
    private GradientFill   gradientFill = new GradientFill();

    public int getFillType() {
        return fillType;
    }

    /**
     * Accepts only the three known codes and throws IllegalArgumentException on anything else,
     * unlike readBody and load, which store whatever code the stream holds.
     */
    protected void setFillType(int type) {
        switch (type) {
        case FILL_SOLID:
            fillType = FILL_SOLID;
            break;
        case FILL_PATTERN:
            fillType = FILL_PATTERN;
            break;
        case FILL_GRADIENT:
            fillType = FILL_GRADIENT;
            break;
        default:
            throw new IllegalArgumentException("bad fill type value is " + type);
        }
    }

    public boolean isSolid() {
        return getFillType() == FILL_SOLID;
    }

    public boolean isPattern() {
        return getFillType() == FILL_PATTERN;
    }

    public boolean isGradient() {
        return getFillType() == FILL_GRADIENT;
    }

    public SolidFill getSolidFill() {
        return solidFill;
    }

    public PatternFill getPatternFill() {
        return patternFill;
    }

    protected void setPatternIndex(int i) {
        getPatternFill().setPatternIndex(i);
    }

    protected void setPatternEnabled(boolean f) {
        getPatternFill().setEnabled(f);
    }

    protected void setPatternInverted(boolean f) {
        getPatternFill().setInverted(f);
    }

    public GradientFill getGradientFill() {
        return gradientFill;
    }

    /**
     * The initial true survives only when fillType holds a code outside the three known ones,
     * which readBody and load can leave behind; the known codes defer to the active sub-fill.
     */
    public boolean isFilled() {
        boolean f = true;
        switch (getFillType()) {
            case FILL_SOLID:
                f = getSolidFill().isFilled();
                break;
            case FILL_PATTERN:
                f = getPatternFill().isFilled();
                break;
            case FILL_GRADIENT:
                f = getGradientFill().isFilled();
                break;
        }
        return f;
    }

    /**
     * Without the setDefaults call the solid sub-fill keeps only what its own constructor set.
     */
    public static FillSetting createSolid() {
        FillSetting fill = new FillSetting();
        fill.setFillType(FILL_SOLID);
        fill.getSolidFill().setDefaults();
        return fill;
    }

    /**
     * readShort sign-extends, so a stored 0xFFFF arrives as -1 and takes the error branch; after
     * an error only the two type bytes have been consumed from the stream.
     */
    void readBody(DataInput in) throws IOException {
        fillType = in.readShort();
        switch (fillType) {
            case FILL_SOLID:
                getSolidFill().load(in);
                break;
            case FILL_PATTERN:
                getPatternFill().load(in);
                break;
            case FILL_GRADIENT:
                getGradientFill().load(in);
                break;
            default:
                Messages.error("FillSetting.read:  invalid fill type read!");
                break;
        }
    }

    /**
     * Writes the layout both readers expect; an unknown fillType still has its short written, but
     * no body follows it.
     */
    public void writeTo(DataOutput out) throws IOException {
        out.writeShort(fillType);
        switch (fillType) {
            case FILL_SOLID:
                getSolidFill().writeTo(out);
                break;
            case FILL_PATTERN:
                getPatternFill().writeTo(out);
                break;
            case FILL_GRADIENT:
                getGradientFill().writeTo(out);
                break;
            default:
                Messages.error("FillSetting.save:  invalid fill type!");
                break;
        }
    }

    /**
     * Mirrors readBody except that it calls each sub-fill's readBody instead of its load; the type
     * short is read first in both.
     */
    public void load(DataInput in) throws IOException {
        fillType = in.readShort();
        switch (fillType) {
            case FILL_SOLID:
                getSolidFill().readBody(in);
                break;
            case FILL_PATTERN:
                getPatternFill().readBody(in);
                break;
            case FILL_GRADIENT:
                getGradientFill().readBody(in);
                break;
            default:
                Messages.error("FillSetting.load:  invalid fill type!");
                break;
        }
    }

    /**
     * Returns -1, which differs from UNSET_TYPE, whose value is 0.
     */
    public static int unsetValue() {
        return -1;
    }

}
