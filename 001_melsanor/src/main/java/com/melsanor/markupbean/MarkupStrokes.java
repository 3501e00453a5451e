/*
 * Builds CStroke objects for markup line styles from an integer type code, a width and optional
 * scaling. createStrokeWithOptions sends types 0–5 to buildBasicStroke, which turns the type into
 * a dash array through dashPattern, and types 6 and 7 to buildComplexStroke; any other type yields
 * null. The scaled flags divide the width or the dash unit by the scale, and
 * createStrokeWithOptions also stores them on the finished stroke. The shorter entry points fix
 * the scale at 1 and both flags at false.
 */
package com.melsanor.markupbean;

import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CComplexStroke;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;

public class MarkupStrokes {
    /**
     * Type codes: 0–5 become dashed basic strokes and 6–7 complex strokes; dashPattern also has
     * patterns for 12 and 13.
     */
    public static final int SOLID = 0;
    public static final int DASHED = 1;
    public static final int DOTTED = 2;
    public static final int DASH_DOT = 3;
    public static final int DASH_DOT_DOT = 4;
    public static final int LONG_DASH = 5;
    public static final int COMPLEX_SINGLE = 6;
    public static final int COMPLEX_DOUBLE = 7;
    public static final int TYPE_11 = 11;
    public static final int SHORT_DASH = 12;
    public static final int DENSE_DASH = 13;
    public static final int TYPE_14 = 14;
    static final float BASE_WIDTH = 1.0F;
    static final float BASE_LONG_DASH = 5.0F;
    static final float UNIT_WIDTH = 1.0F;
    static final float BASE_THREE = 3.0F;
    static final float BASE_SIX = 6.0F;
    static final float BASE_NINE = 9.0F;
    static final float SCALE_UNIT = 1.0F;
    static final float SCALE_THREE = 3.0F;
    static final float SCALE_SIX = 6.0F;
    static final float SCALE_TWELVE = 12.0F;
    static final float SCALE_TWELVE_ALT = 12.0F;

    /**
     * Solid basic stroke at the given width with no scaling; the scaled flags are not set on this
     * stroke.
     */
    static CStroke createStroke(double width) {
        return createBasicStroke(width);
    }

    static CStroke createStrokeOfType(double width, int type) {
        return createStrokeWithOptions(width, type, 1.0D, false, false);
    }

    /**
     * Returns null for any type outside 0–7, so callers must check the result. Example: width 2,
     * scale 4 and scaledWidth true give a line width of 0.5.
     */
    static CStroke createStrokeWithOptions(double width, int type, double scale, boolean scaledWidth, boolean scaledStyle) {
        CStroke stroke = null;
        switch(type) {
            case SOLID:
            case DASHED:
            case DOTTED:
            case DASH_DOT:
            case DASH_DOT_DOT:
            case LONG_DASH:
                stroke = buildBasicStroke(width, type, scale, scaledWidth, scaledStyle);
                break;
            case COMPLEX_SINGLE:
            case COMPLEX_DOUBLE:
                stroke = buildComplexStroke(width, type, scale, scaledWidth, scaledStyle);
                break;
            default:
                return null;
        }

        // Both stroke kinds get the flags after building, so the stroke carries the same flags
        // that shaped its width and pattern.
        stroke.setScaledLineWidth(scaledWidth);
        stroke.setScaledLineStyle(scaledStyle);
        return stroke;
    }

    private static CBasicStroke createBasicStroke(double width) {
        return createBasicStrokeOfType(width, 0);
    }

    private static CBasicStroke createBasicStrokeOfType(double width, int type) {
        return buildBasicStroke(width, type, 1.0D, false, false);
    }

    private static CBasicStroke buildBasicStroke(double width, int type, double scale, boolean scaledWidth, boolean scaledStyle) {
        float lineWidth = (float)width;
        if (scaledWidth) {
            lineWidth = (float)(width / scale);
        }

        // The dash unit follows the line width. With the style unscaled it is at least 1, so width
        // 0.5 gives unit 1. With only the style scaled the unit is 1/scale, so scale 4 gives 0.25.
        // With both flags set it stays equal to the scaled width.
        float dashUnit = 1.0F * lineWidth;
        if (!scaledStyle) {
            dashUnit = Math.max(1.0F, dashUnit);
        } else if (scaledStyle && !scaledWidth) {
            dashUnit = (float)(1.0D / scale);
        }

        // Solid strokes use join code 0 and every dashed type uses join code 1.
        int join = 1;
        if (type == 0) {
            join = 0;
        }

        return Graphics2DFactory.createBasicStroke(lineWidth, 1, join, 1.0F, dashPattern(type, dashUnit), 0.0F);
    }

    private static CComplexStroke buildComplexStroke(double width, int type, double scale, boolean scaledWidth, boolean scaledStyle) {
        // createStrokeWithOptions passes only 6 or 7 here; this check covers any other caller.
        if (type != COMPLEX_SINGLE && type != COMPLEX_DOUBLE) {
            throw new IllegalArgumentException("Invalid ComplexStroke type " + type);
        } else {
            float lineWidth = (float)width;
            if (scaledWidth) {
                lineWidth = (float)(width / scale);
            }

            // Type 6 maps to complex kind 1 and type 7 to kind 2.
            int complexType = 0;
            if (type == COMPLEX_SINGLE) {
                complexType = 1;
            } else if (type == COMPLEX_DOUBLE) {
                complexType = 2;
            }

            // The scale reaches the complex stroke only when the style is scaled; otherwise 1 is
            // passed.
            return Graphics2DFactory.createComplexStroke(lineWidth, complexType, 1, 1, scaledStyle ? scale : 1.0D);
        }
    }

    /**
     * Every length is a multiple of unit. With unit 2, DASHED gives {12, 10}, DOTTED gives {2, 10}
     * and DASH_DOT gives {12, 10, 2, 10}.
     */
    private static float[] dashPattern(int type, float unit) {
        float dash = 6.0F * unit;
        float mediumDash = 3.0F * unit;
        float fineDash = 1.0F * unit;
        float gap = 5.0F * unit;
        float mediumGap = 3.0F * unit;
        float fineGap = 1.0F * unit;
        float dot = 1.0F * unit;
        float[] pattern;
        switch(type) {
            case SOLID:
                // SOLID has no dash array, and null is passed on to the factory.
                pattern = null;
                break;
            case DASHED:
                pattern = new float[]{dash, gap};
                break;
            case DOTTED:
                pattern = new float[]{dot, gap};
                break;
            case DASH_DOT:
                pattern = new float[]{dash, gap, dot, gap};
                break;
            case DASH_DOT_DOT:
                pattern = new float[]{dash, gap, dot, gap, dot, gap};
                break;
            case LONG_DASH:
                // Long dash is twice as long as the dash of case 1, with the same gap.
                pattern = new float[]{12.0F * unit, gap};
                break;
            // The complex types, codes 8–11 and every unlisted code have no basic pattern and
            // throw.
            case COMPLEX_SINGLE:
            case COMPLEX_DOUBLE:
            case 8:
            case 9:
            case 10:
            case TYPE_11:
            default:
                throw new IllegalArgumentException("Invalid BasicStroke type " + type);
            // With unit 2 this gives {2, 2}, and DENSE_DASH gives {6, 6}.
            case SHORT_DASH:
                pattern = new float[]{fineDash, fineGap};
                break;
            case DENSE_DASH:
                pattern = new float[]{mediumDash, mediumGap};
        }

        return pattern;
    }
}
