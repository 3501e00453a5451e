package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CAlphaComposite;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CComplexStroke;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CCompositeContext;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.Graphics2DObjectCreator;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 *  A factory for the MS Graphics2D support objects.
 * Not implemented functions takes their default function as the base, and just
 * return null, false etc.
 */
public class MSObjectCreator implements Graphics2DObjectCreator
{
    /**
     * Creates a new Graphics2D object.
     *
     * @param base base graphics object
     * @return a new Graphics2D object
     */
    public CGraphics2D createGraphics2D(Graphics base)
    {
        // Each call wraps the given Graphics in a new MSGraphics2D object.
        return new MSGraphics2D(base);
    }

    /**
     * Creates a font.
     *
     * @param fontName name of the font
     * @param style font style
     * @param size point size
     * @return the generated font
     */
    public CFont createFont(String fontName, int style, int size)
    {
        return new MSFont(fontName, style, size);
    }

    /**
     * Creates a font based on the aspect ratio of the width to height.
     *
     * @param fontName name of the font
     * @param style font style
     * @param width normalized width of the font
     * @param height normalized height of the font
     * @return the generated font
     */
    public CFont createFont(String fontName, int style, double width, double height)
    {
        return new MSFont(fontName, style, width, height);
    }

    /**
     * Gets the default font.
     *
     * @return the default font
     */
    public CFont getDefaultFont()
    {
        // The default is plain 10-point Arial, built through createFont.
        return getDefaultFont(Font.PLAIN, 10);
    }

    /**
     * Gets the default font of the selected type and size.
     *
     * @param style style of the font to be made (BOLD,ITALIC,PLAIN)
     * @param size size of the font
     * @return the default font
     */
    public CFont getDefaultFont(int style, int size)
    {
        // The name is fixed; whether the platform actually has Arial is not checked here.
        return createFont("Arial", style, size);
    }

    /**
     * Gets the list of supported fonts by the implementation.
     *
     * @return list of supported fonts
     */
    public String[] getFontList()
    {
        // Use reflection - the proper command is:
        // return FontX.getFontList();
        Method fontListMethod;
        String[] names = null;
        try
        {
            // Found by reflection, so this class still loads and works where com.ms.awt.FontX
            // cannot be resolved at run time.
            Class cls = Class.forName("com.ms.awt.FontX");
            fontListMethod = cls.getMethod("getFontList", null);
            // getFontList is static, so it is invoked with a null target.
            names = (String[]) fontListMethod.invoke(null, null);
            names = filterFontNames(names);
        }
        catch (Exception e)
        {
            // Any failure, including a missing class or method, falls back to the standard AWT
            // font list.
            Messages.debugMsg("Error getting Microsoft font list", e);
            Toolkit tk = Toolkit.getDefaultToolkit();
            // The fallback list goes through the same filter, so the logical Dialog fonts are left
            // out either way.
            names = filterFontNames(tk.getFontList());
        }
        return names;
    }

    /**
     * Filters out any font that should not be used to render.
     *
     * @param names list of font names to filter
     * @return the filtered list of fonts
     */
    private static String[] filterFontNames(String[] names)
    {
        // A null list stays null instead of becoming an empty array.
        if (names == null) return null;
        Vector newList = new Vector();
        for (int i = 0; names != null && i < names.length; i++)
        {
            String fname = names[i];
            // Dialog and DialogInput are dropped; Dialog is also the name MSFont uses when no name
            // is given.
            if (!fname.equals("Dialog") && !fname.equals("DialogInput"))
            {
                newList.addElement(fname);
            }
        }
        names = new String[newList.size()];
        newList.copyInto(names);
        return names;
    }

    /**
     * Determines if the implementation supports arbitrary shapes for
     * clipping paths. Otherwise it is considered to only support basic
     * unsheared rectangles.
     *
     * @return true if arbitrary shape clipping is supported, otherwise
     * false
     */
    public boolean isArbitraryShapeClippingSupported()
    {
        // Callers should clip only with plain, unsheared rectangles for this implementation.
        return false;
    }

    /**
     * Creates a new BasicStroke object.
     *
     * @param width stroke line width
     * @param cap determines the type of caps
     * @param join determines the type of joins
     * @param miterLimit maximum miter length, it truncates ill-conditioned sharp
     *        miters
     * @param dash dash description, may be null
     * @param dashPhase offset specifies how far into description the dash
     *        starts
     * @return the stroke represented by the other parameters
     */
    public CBasicStroke createBasicStroke(float width, int cap, int join,
        float miterLimit, float dash[], float dashPhase)
    {
        // The dash array is passed on as given.
        return new MSBasicStroke(width, cap, join, miterLimit, dash, dashPhase);
    }

    /**
     * Creates a new BasicStroke object with a given line width.
     *
     * @param width stroke line width
     * @return the stroke represented by the other parameters
     */
    public CBasicStroke createBasicStroke(float width)
    {
        return new MSBasicStroke(width);
    }

    /**
     * Creates a ComplexStroke.
     *
     * @param lineWidth the line width of the stroke
     * @param style the type of the stroke
     * @param pattern user defined pattern attributes
     * @param flatness maximum deviation from the curve
     * @param mitre user defined miting limit
     * @return the resulting stroke
     */
    public CComplexStroke createComplexStroke(float lineWidth, int style,
        int pattern, int flatness, double mitre)
    {
        return new MSComplexStroke(lineWidth, style, pattern, flatness, mitre);
    }

    /**
     * Create a new Color. The alpha component is ignored.
     *
     * @param r red color component
     * @param g green color component
     * @param b blue color component
     * @param a alpha color component
     * @return the new color
     */
    public Color createColor(int r, int g, int b, int a)
    {
        // The color is always opaque, because this implementation has no alpha compositing.
        return new Color(r, g, b);
    }

    /**
     * Determines if the implementation supports gradient paints.
     *
     * @return true if gradient paints are supported by the implementation,
     *      otherwise false
     */
    public boolean isGradientPaintSupported()
    {
        // Callers should check this before calling createGradientPaint, which only returns null.
        return false;
    }

    /**
     * Creates a new GradientPaint; not supported, always returns null.
     *
     * @param cx1 first X coordinate in the gradient
     * @param cy1 first Y coordinate in the gradient
     * @param color1 first color in the gradient
     * @param cx2 last X coordinate in the gradient
     * @param cy2 last Y coordinate in the gradient
     * @param color2 last color in the gradient
     * @param cyclic is this a linear or cyclic gradient
     * @return null
     */
    public CPaint createGradientPaint(float cx1, float cy1, Color color1,
        float cx2, float cy2, Color color2, boolean cyclic)
    {
        return null;
    }

    /**
     * Determines if the implementation supports texture paints.
     *
     * @return true if texture paints are supported by the implementation,
     *      otherwise false
     */
    public boolean isTexturePaintSupported()
    {
        return false;
    }

    /**
     * Creates a new TexturePaint; not supported, always returns null.
     *
     * @param img texture image
     * @param anchorRect texture anchor rectangle
     * @return null
     */
    public CPaint createTexturePaint(Image img, Rectangle anchorRect)
    {
        return null;
    }

    /**
     * Determines if the implementation supports advanced composite objects.
     *
     * @return true if standard composites are supported by the implementation,
     *      otherwise false
     */
    public boolean isCompositeSupported()
    {
        // Callers should check this before calling createAlphaComposite, which only returns null.
        return false;
    }

    /**
     * Creates a new AlphaComposite; not supported, always returns null.
     *
     * @param rule rule to apply
     * @param alpha composite alpha
     * @return null
     */
    public CAlphaComposite createAlphaComposite(int rule, float alpha)
    {
        return null;
    }

    /**
     * Creates a new context composite; not supported, always returns null.
     */
    public CComposite createComposite(CCompositeContext context)
    {
        return null;
    }

    /**
     * Determines if the implementation supports advanced constructive area
     * operations.
     *
     * @return true if constructive areas are supported by the implementation,
     *      otherwise false
     */
    public boolean isConstructiveAreaSupported()
    {
        // Callers should check this before calling either createArea, which only return null.
        return false;
    }

    /**
     * Creates a new Area; not supported, always returns null.
     *
     * @param s shape used to construct the area
     * @return null
     */
    public CArea createArea(PAN_Shape s)
    {
        return null;
    }

    /**
     * Creates a new Area; not supported, always returns null.
     *
     * @param fillRule fill rule of the shape
     * @param points array of points describing the polygon to use
     * @param coords array of coordinates describing the complex shape
     * @param complexity complexity type of the shape
     * @return null
     */
    public CArea createArea(int fillRule, PAN_CtlPolygon points, int coords[],
        int complexity)
    {
        return null;
    }

    /**
     * Creates a new GeneralPath; not supported, always returns null.
     *
     * @param fillRule fill rule for the shape
     * @return null
     */
    public CGeneralPath createGeneralPath(int fillRule)
    {
        // Always null, so callers must build paths some other way with this implementation.
        return null;
    }
}
