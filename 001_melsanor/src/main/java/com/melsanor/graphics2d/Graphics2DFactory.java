/*
 * Chooses which object creator builds each drawing object and forwards the call to it. Only
 * createGraphics2D looks at its argument to decide: a java.awt.Graphics2D goes to the
 * java.awt.geom based creator, any other Graphics to the basic creator. Every other method, fonts
 * and strokes included, always uses the java.awt.geom creator. Both creators are static and made
 * once when the class loads.
 */
package com.melsanor.graphics2d;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.base.MSObjectCreator;
import com.melsanor.graphics2d.impl.AwtGraphics2DObjectCreator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Static entry point for creating drawing objects. Objects come from the java.awt.geom based
 * creator; a Graphics that is not a Graphics2D is wrapped by the basic creator instead.
 */
public class Graphics2DFactory
{
    /**
     * Serves every request except Graphics contexts that are not a Graphics2D.
     */
    private static final Graphics2DObjectCreator creator = new AwtGraphics2DObjectCreator();

    /**
     * Used only by createGraphics2D, for a Graphics without Graphics2D support.
     */
    private static final Graphics2DObjectCreator basicCreator = new MSObjectCreator();

    public static CGraphics2D createGraphics2D(Graphics g)
    {
        // A null g fails the instanceof test, so it is handed to the basic creator.
        if (g instanceof Graphics2D) {
            return creator.createGraphics2D(g);
        }
        return basicCreator.createGraphics2D(g);
    }

    /**
     * Always comes from the java.awt.geom creator, even when drawing goes through the basic one.
     */
    public static String[] getFontList()
    {
        return creator.getFontList();
    }

    /**
     * Returns font itself when it already is a CFont.
     */
    public static CFont createFont(Font font)
    {
        // A java.awt.Font subclass that also implements CFont is returned unchanged rather than
        // rebuilt.
        if (font instanceof CFont) {
            return (CFont) font;
        }
        // The AWT style (BOLD 1, ITALIC 2) is passed as the extended style, whose low bits have
        // the same meaning, so the result is never underlined; a null font throws here.
        return creator.createFont(font.getName(), font.getStyle(), font.getSize());
    }

    public static CFont createFont(String name, int extendedStyle, int size)
    {
        return creator.createFont(name, extendedStyle, size);
    }

    public static CFont createFont(String name, int extendedStyle, double width, double height)
    {
        return creator.createFont(name, extendedStyle, width, height);
    }

    public static CFont getDefaultFont()
    {
        return creator.getDefaultFont();
    }

    public static CBasicStroke createBasicStroke(float width, int capStyle, int joinStyle,
                                                 float miterLimit, float[] dashArray, float dashPhase)
    {
        return creator.createBasicStroke(width, capStyle, joinStyle, miterLimit, dashArray, dashPhase);
    }

    public static CBasicStroke createBasicStroke(float width)
    {
        return creator.createBasicStroke(width);
    }

    public static CComplexStroke createComplexStroke(float width, int strokeType, int capStyle,
                                                     int joinStyle, double scale)
    {
        return creator.createComplexStroke(width, strokeType, capStyle, joinStyle, scale);
    }

    public static Color createColor(int red, int green, int blue, int alpha)
    {
        return creator.createColor(red, green, blue, alpha);
    }

    public static CPaint createTexturePaint(Image img, Rectangle anchor)
    {
        return creator.createTexturePaint(img, anchor);
    }

    /**
     * Callers should check this first, since the creator returns null from the composite methods
     * when composites are unsupported.
     */
    public static boolean isCompositeSupported()
    {
        return creator.isCompositeSupported();
    }

    public static CAlphaComposite createAlphaComposite(int rule, float alpha)
    {
        return creator.createAlphaComposite(rule, alpha);
    }

    public static CComposite createComposite(CCompositeContext context)
    {
        return creator.createComposite(context);
    }

    /**
     * Building constructive area geometry depends on the creator; an unsupported feature gives
     * null rather than an exception.
     */
    public static CArea createArea(PAN_Shape shape)
    {
        return creator.createArea(shape);
    }

    public static CArea createArea(int numShapes, PAN_CtlPolygon cpolygon, int[] vc, int areaRule)
    {
        return creator.createArea(numShapes, cpolygon, vc, areaRule);
    }

    public static CGeneralPath createGeneralPath(int rule)
    {
        return creator.createGeneralPath(rule);
    }
}
