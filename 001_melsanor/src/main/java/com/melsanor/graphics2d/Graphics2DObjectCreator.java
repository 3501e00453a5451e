package com.melsanor.graphics2d;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Shape;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Creates the drawing objects of one toolkit; Graphics2DFactory hands its calls to one of these.
 * Features reported as unsupported make the matching create method return null.
 */
public interface Graphics2DObjectCreator
{
    /**
     * Graphics2DFactory passes a Graphics2D only to the geom based creator.
     */
    public CGraphics2D createGraphics2D(Graphics g);

    public String[] getFontList();

    public CFont createFont(String name, int extendedStyle, int size);

    public CFont createFont(String name, int extendedStyle, double width, double height);

    public CFont getDefaultFont();

    public CFont getDefaultFont(int extendedStyle, int size);

    /**
     * Whether clipping to shapes other than rectangles works.
     */
    public boolean isArbitraryShapeClippingSupported();

    public CBasicStroke createBasicStroke(float width, int capStyle, int joinStyle,
                                          float miterLimit, float[] dashArray, float dashPhase);

    public CBasicStroke createBasicStroke(float width);

    public CComplexStroke createComplexStroke(float width, int strokeType, int capStyle,
                                              int joinStyle, double scale);

    public Color createColor(int red, int green, int blue, int alpha);

    public boolean isGradientPaintSupported();

    /**
     * Returns null when isGradientPaintSupported is false.
     */
    public CPaint createGradientPaint(float x1, float y1, Color color1,
                                      float x2, float y2, Color color2, boolean cycle);

    public boolean isTexturePaintSupported();

    /**
     * Returns null when isTexturePaintSupported is false.
     */
    public CPaint createTexturePaint(Image img, Rectangle anchor);

    public boolean isCompositeSupported();

    /**
     * Returns null when isCompositeSupported is false.
     */
    public CAlphaComposite createAlphaComposite(int rule, float alpha);

    /**
     * A composite whose pixels are combined by context.
     */
    public CComposite createComposite(CCompositeContext context);

    public boolean isConstructiveAreaSupported();

    /**
     * Returns null when isConstructiveAreaSupported is false; the same holds for the contour
     * variant.
     */
    public CArea createArea(PAN_Shape shape);

    /**
     * An area of numShapes contours; vc gives the point count of each contour in cpolygon.
     */
    public CArea createArea(int numShapes, PAN_CtlPolygon cpolygon, int[] vc, int areaRule);

    public CGeneralPath createGeneralPath(int rule);
}
