package com.melsanor.markupbean;

import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CComplexStroke;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;

/**
 * Factory for creating Strokes. Convenience class
 *
 */
public class StrokeFactory
{

    /**
     * Style constant.
     */
    public static final int SOLID = 0;

    /**
     * Style constant.
     */
    public static final int DASHED = 1;

    /**
     * Style constant.
     */
    public static final int DOTTED = 2;

    /**
     * Style constant.
     */
    public static final int DASH_DOT = 3;

    /**
     * Style constant.
     */
    public static final int DASH_DOT_DOT = 4;

    /**
     * Style constant.
     */
    public static final int LONG_DASH = 5;

    /**
     * Style constant.
     */
    public static final int SINGLE_COMPLEX = 6;

    /**
     * Style constant.
     */
    public static final int DOUBLE_COMPLEX = 7;

    /**
     * Style constant.
     */
    public static final int STYLE_NONE = 11;

    /**
     * Style constant.
     */
    public static final int SHORT_DOT = 12;

    /**
     * Style constant.
     */
    public static final int DASH = 13;

    /**
     * Style constant.
     */
    public static final int STYLE_CUSTOM = 14;


    /**
     * Minimum unit of a dash pattern.
     */
    final static float UNIT_WIDTH = 1;


    /**
     * Pattern length of 5 units.
     */
    final static float LONG_DASH_LENGTH = 5;


    /**
     * Size of dash unit.
     */
    final static float UNIT_DASH = 1;


    /**
     * Length of dash
     */
    final static float DASH_LENGTH = 3;


    /**
     * Pattern length of 6 units.
     */
    final static float DOT_LENGTH = 6;


    /**
     * Gap Length
     */
    final static float GAP_LENGTH = DOT_LENGTH + DASH_LENGTH;


    /**
     * Size of Units.
     */
    final static float UNIT_SCALE = 1;


    /**
     * Gap Length.
     */
    final static float SHORT_GAP = DASH_LENGTH;


    /**
     * Gap Length.
     */
    final static float MEDIUM_GAP = DOT_LENGTH;


    /**
     * Long Gap Length
     */
    final static float LONG_SPACING = 12;


    /**
     * Gap length.
     */
    final static float COMPLEX_SPACING = UNIT_DASH * 12;


    /**
     * Create a CBasic stroke
     *
     * @param width double
     *
     * @return CStroke
     */
    static CStroke createStroke( double width )
    {
        // Always SOLID at the given width, so the result carries no dash pattern and neither
        // scaling flag is set.
        CStroke s = createBasicStroke( width );
        return s;
    }


    /**
     * Create a graphics2d stroke for the specified width and type.
     *
     * @return com.melsanor.graphics2d.CStroke
     */
    static CStroke createStroke( double width,
                                 int styleSet )
    {
        // Uses scale 1.0 with both scaling flags off, so width and dash unit come out unchanged.
        CStroke stroke = createStroke( width, styleSet, 1.0, false, false );
        return stroke;
    }


    /**
     * Create a stroke.
     *
     * @return com.melsanor.graphics2d.CStroke, or null for an unsupported style
     */
    static CStroke createStroke( double width,
                                 int styleSet,
                                 double scale,
                                 boolean scaledLineWidth,
                                 boolean scaledLineStyle )
    {
        CStroke stroke = null;
        // Only styles 0 through 7 produce a stroke; SHORT_DOT, DASH, STYLE_NONE and STYLE_CUSTOM
        // fall to the default and give null.
        switch( styleSet ) {
            case SOLID:

            case DASHED:

            case DOTTED:

            case DASH_DOT:

            case DASH_DOT_DOT:

            case LONG_DASH:
                stroke = createBasicStroke( width, styleSet, scale,
                        scaledLineWidth, scaledLineStyle );
                break;

            case SINGLE_COMPLEX:

            case DOUBLE_COMPLEX:
                stroke = createComplexStroke( width, styleSet, scale,
                                              scaledLineWidth, scaledLineStyle );
                break;

            default:
                // Returns before the flags are set, since there is no stroke to set them on;
                // callers must handle null.
                return null;
        }

        // Set on every stroke made here, basic or complex, so the renderer knows how the width and
        // pattern were sized.
        stroke.setScaledLineWidth( scaledLineWidth );
        stroke.setScaledLineStyle( scaledLineStyle );

        return stroke;
    }


    /**
     * Create a basic stroke of the specified width and SOLID styleSet.
     *
     * @return com.melsanor.graphics2d.CBasicStroke
     */
    private static CBasicStroke createBasicStroke( double width )
    {
        return createBasicStroke( width, SOLID );
    }


    /**
     * Create a stroke of the specified width and style.
     *
     * @return com.melsanor.graphics2d.CBasicStroke
     */
    private static CBasicStroke createBasicStroke( double width,
                                                   int styleSet )
    {
        return createBasicStroke( width, styleSet, 1.0, false, false );
    }


    /**
     * Create a BasicStroke
     *
     * @return com.melsanor.graphics2d.CBasicStroke
     */
    private static CBasicStroke createBasicStroke( double width,
            int type, double scale, boolean scaledLineWidth,
            boolean scaledLineStyle )
    {

        float newWidth = (float) width;

        // if scaledLineWidth is false, then keep the width the same when scaling
        if( scaledLineWidth ) {
            // Dividing by scale keeps the drawn width constant as the view scales; for example,
            // width 2 at scale 4 gives 0.5.
            newWidth = ( float ) ( width / scale );
        }

        // an unscaled line style keeps a dash unit of at least 1; a scaled line style
        // with an unscaled width uses the inverse of the scale factor
        float newDash = newWidth;

        if( !scaledLineStyle ) {
            // The dash unit never drops below 1, so a hairline of width 0.25 still gets dashes at
            // least 1 unit long.
            newDash = Math.max( UNIT_WIDTH, newDash );
        } else if( scaledLineStyle && !scaledLineWidth ) {
            // The pattern unit follows the scale even when the width stays fixed; scale 4 gives a
            // unit of 0.25.
            newDash = ( float ) ( UNIT_WIDTH / scale );
        }

        // SOLID gets end cap 0 and every dashed style gets end cap 1.
        int endCap = 1;

        if( type == SOLID ) {
            endCap = 0;
        }

        // The dash array is null for SOLID, which gives an undashed stroke.
        CBasicStroke stroke = Graphics2DFactory.createBasicStroke( newWidth,
                                                                   1,
                                                                   endCap,
                                                                   1.0f,
                                                                   dashArray( type,
                                                                              newDash ), 0 );
        return stroke;
    }


    /**
     * Create a ComplexStroke
     *
     * @return com.melsanor.graphics2d.CComplexStroke
     */
    private static CComplexStroke createComplexStroke( double width,
            int type, double scale, boolean scaledLineWidth,
            boolean scaledLineStyle )
    {

        // This is reached only through createStroke's complex cases, but the check still rejects a
        // direct call with any other type.
        if( !( ( type == SINGLE_COMPLEX ) || ( type == DOUBLE_COMPLEX ) ) ) {
            throw new IllegalArgumentException( "Invalid ComplexStroke type "
                                                + type );
        }

        float newWidth = (float) width;

        if( scaledLineWidth ) {
            newWidth = ( float ) ( width / scale );
        }

        int linePattern = 0;

        if( type == SINGLE_COMPLEX ) {
            // Single and double complex styles map to line patterns 1 and 2.
            linePattern = 1;
        } else if( type == DOUBLE_COMPLEX ) {
            linePattern = 2;
        }

        // The pattern is scaled by the view scale only when the line style is scaled; otherwise it
        // uses 1.0.
        CComplexStroke stroke = Graphics2DFactory.createComplexStroke( newWidth, linePattern, 1, 1, ( scaledLineStyle )
                                                                       ? scale
                                                                       : 1.0 );
        return stroke;
    }


    /**
     * Returns the dash array
     *
     * @return float[]
     */
    private static float[] dashArray( int styleSet,
                                      float unit )
    {

        // Every length is a multiple of unit; with unit 2, DASHED gives {12, 10}.
        float longDash = DOT_LENGTH * unit;
        float dash = DASH_LENGTH * unit;
        float dot = UNIT_DASH * unit;
        float singleSpacing = LONG_DASH_LENGTH * unit;
        float shortDashSpacing = SHORT_GAP * unit;
        float dotDotDotSpacing = UNIT_DASH * unit;
        float dotDotGapSpaceInner = UNIT_DASH * unit;
        float[] stroke = null;

        switch( styleSet ) {
            case SHORT_DOT:
                stroke = new float[]{ dot, dotDotDotSpacing };
                break;

            case DASH:
                stroke = new float[]{ dash, shortDashSpacing };
                break;

            case SOLID:
                // Null, not an empty array, means no dashing.
                stroke = null;
                break;

            case DASHED:
                stroke = new float[]{ longDash, singleSpacing };
                break;

            case DOTTED:
                stroke = new float[]{ dotDotGapSpaceInner, singleSpacing };
                break;

            case DASH_DOT:
                stroke = new float[]{ longDash, singleSpacing,
                                      dotDotGapSpaceInner, singleSpacing };
                break;

            case DASH_DOT_DOT:
                stroke = new float[]{ longDash, singleSpacing,
                                      dotDotGapSpaceInner, singleSpacing,
                                      dotDotGapSpaceInner, singleSpacing };
                break;

            case LONG_DASH:
                // LONG_DASH uses a dash twice the length of DASHED, with the same spacing.
                stroke = new float[]{ LONG_SPACING * unit, singleSpacing };
                break;

            default:
                // Reached by any style not listed, including STYLE_NONE and STYLE_CUSTOM.
                throw new IllegalArgumentException( "Invalid BasicStroke type "
                                                    + styleSet );
        }
        return stroke;
    }
}
