package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CTextMetrics;
import com.ms.awt.FontMetricsX;
import com.ms.awt.FontX;

import java.awt.Font;

/**
 *  Wrapper around the default font. All dimensions are specified in outline
 *  points.
 */
class MSFont extends com.ms.awt.FontX implements CFont
{
    /** Reference size for all fonts. */
    public static final int REFERENCE_SIZE = 1024;

    /** Size of this font in outline points. */
    protected final PAN_CtlPoint m_size = new PAN_CtlPoint(10.0, 6.0, 12.0);

    static final long serialVersionUID = -1094682612365120643L;

    /**
     *  Constructs this font from a java standard font.
     *
     * @param  font  font to wrap
     */
    public MSFont(Font font)
    {
        // Delegates to the name/style/size constructor, so the wrapped font is measured again at
        // the reference size and scaled down rather than copying the source font's metrics.
        this(font.getName(), styleOf(font), font.getSize());
    }

    /**
     *  Constructs this font from the input values.
     *
     *@param  name  font name
     *@param  style  font style
     *@param  size  font size
     */
    public MSFont(String name, int style, int size)
    {
        super(fontNameOrDefault(name), style, size);
        // Metrics are taken at REFERENCE_SIZE (1024) and then scaled, so the stored width and
        // height keep fractional precision that small integer sizes would lose.
        measureInto(getName(), style, REFERENCE_SIZE, m_size);
        // Scales width, height and size linearly; for size 12 every component is multiplied by 12
        // / 1024, about 0.0117, and z becomes exactly 12.
        m_size.scale(size / (double) REFERENCE_SIZE);
    }

    /**
     * Constructs this font using the point size as a guide for the best
     * fit height to width ratio.
     *
     * @param name font name
     * @param style font style
     * @param width font width
     * @param height font height
     */
    public MSFont(String name, int style, double width, double height)
    {
        this(name, style, new PAN_CtlPoint(width, height));
    }

    /**
     *  Constructs this font using the point size as a guide for the best fit
     *  height to width ratio.
     *
     *@param  name  font name
     *@param  style  font style
     *@param  size  font height : width ratio to match
     */
    public MSFont(String name, int style, PAN_CtlPoint size)
    {
        // The integer size handed to the platform font is the fitted size rounded to nearest (a
        // fit of 9.6 gives 10), while the unrounded value stays in m_size.z.
        super(fontNameOrDefault(name), style,
            (int)(fitSize(fontNameOrDefault(name), style, size) + .5));
        // fitSize has already rewritten size to the fitted width, height and exact size, so
        // copying it here stores the true, unrounded cell rather than the requested one.
        m_size.setPoint(size);
    }

    /**
     *  Computes the font extended style flag.
     *
     *@return  The extendedStyle value
     */
    public int getExtendedStyle()
    {
        return getStyle();
    }

    /**
     * Gets the true, non rounded, font size.
     *
     * @return  the font's size
     */
    public double getDoubleFontSize()
    {
        return m_size.z;
    }

    /**
     *  Returns the height to width ratio of the font.
     *
     *@return  height : width
     */
    public double getHeightToWidthRatio()
    {
        // Divides by the stored width; a font fitted with a non-positive height has all components
        // zeroed, so this gives NaN for it.
        return m_size.y / m_size.x;
    }

    /**
     *  Extracts the style from a font.
     *
     *@param  f  font to get the style for
     *@return  style of the font
     */
    private static final int styleOf(Font f)
    {
        return f.getStyle();
    }

    /**
     *  Returns the given font name, or "Dialog" if it is null.
     *
     *@param  fontName  font name, may be null
     *@return  the font name to use
     */
    private static String fontNameOrDefault(String fontName)
    {
        if (fontName == null)
        {
            return "Dialog";
        }
        else
        {
            return fontName;
        }
    }

    /**
     *  Measures the average character width and height of a given font and
     *  size.
     *
     *@param  name  font name
     *@param  style  font style
     *@param  fontSize  size of the font
     *@param  extents  optional result object, if null a new object is created
     *@return  average width, height and size of the font
     */
    private final static PAN_CtlPoint measureInto(String name, int style,
        int fontSize, PAN_CtlPoint extents)
    {
        if (extents == null)
        {
            // Placeholder values; x, y and z are all overwritten below.
            extents = new PAN_CtlPoint(6.0, 12.0, 10.0);
        }
        FontX fno = new FontX(name, style, fontSize);
        FontMetricsX fm = new FontMetricsX(fno);
        extents.x = fm.getAveCharWidth();
        extents.y = fm.getHeight();
        // z holds the measured point size, so scaling the whole point later keeps width, height
        // and size consistent.
        extents.z = fontSize;
        return extents;
    }

    /**
     *  Returns the size a font should be to attain the desired width and height.
     *  Modifies the cell passed in to reflect true width and height.
     *
     *@param  name  name of the font
     *@param  style  text style of the font
     *@param  size  width and height
     *@return  font size that attains the requested width and height
     */
    public static double fitSize(String name, int style, PAN_CtlPoint size)
    {
        // Returned unchanged only when size is null; in that case nothing is measured and no cell
        // is written.
        double result = 12;
        if (size != null)
        {
            PAN_CtlPoint extents = measureInto(name, style, REFERENCE_SIZE,
                new PAN_CtlPoint(6.0, 12.0, 10.0));

            /* If height is zero or less, use minimal size (1) */
            if (size.y <= 0)
            {
                // A non-positive height zeroes the whole cell, including z, even though the
                // returned font size is 1.
                size.z = 0;
                size.y = 0;
                size.x = 0;
                return 1;
            }

            /* Start off figuring height */
            double hRatio = size.y / extents.y;
            // Example: a 1024-point font measured 1200 high, with a requested height of 12, gives
            // hRatio 0.01 and a size of 10.24.
            result = REFERENCE_SIZE * hRatio;

            /* If the width is zero or less, then just make it proportional */
            if (size.x <= 0)
            {
                // A non-positive width is filled in from the font's own proportions at the
                // height-fitted size, so the height alone decides the result.
                size.x = extents.x * hRatio;
            }
            else
            {
                // With both dimensions given, the smaller of the two fits wins, so the text never
                // exceeds the requested width or height.
                result = Math.min(result, REFERENCE_SIZE * size.x / extents.x);
            }
            // The caller's cell is modified in place: x may be replaced and z always receives the
            // unrounded fitted size.
            size.z = result;
        }
        return result;
    }

    /**
     *  Retrieves the underline setting for this font.
     *
     *@return  True if this fonts underlines its text, false if it does not
     *  underline.
     */
    public boolean isUnderline()
    {
        int style = getStyle();
        // Bit 4 of the style marks underlined text
        return (style & 4) != 0;
    }

    /**
     * Returns text width in absolute logical units.
     *
     * @return  text width in absolute logical units.
     */
    public double getWidth()
    {
        return m_size.x;
    }

    /**
     * Returns text height in absolute logical units.
     *
     * @return  text height in absolute logical units.
     */
    public double getHeight()
    {
        return m_size.y;
    }

    /**
     * Computes the font metrics for the given string. Currently, the
     * only valid string is 'X'.
     *
     * @param s string to get metrics for
     * @return the text metrics
     */
    public CTextMetrics getTextMetrics(String s)
    {
        // Metrics are built from this font's scaled cell and not from the platform font's integer
        // metrics.
        return new ScaledTextMetrics(s, this);
    }

    /**
     * Computes the font metrics for the string 'X'.
     *
     * @return the text metrics
     */
    public CTextMetrics getTextMetrics()
    {
        return new ScaledTextMetrics("X", this);
    }

    /**
     * Returns the average character width in device units.
     *
     * @return the average character width in device units
     */
    public double getAvgCharWidth()
    {
        return getWidth();
    }

    /**
     *  Returns a string describing this object.
     *
     *@return  "super.toString()", m_size
     */
    public String toString()
    {
        // m_size is appended so the fractional cell appears next to the platform font description.
        return super.toString() + ", " + m_size;
    }
}
