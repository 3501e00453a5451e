/*
 * Builds the AWT-backed drawing objects behind the Graphics2DObjectCreator interface: a wrapped
 * Graphics, fonts, strokes, colors, paints, composites, areas and paths. Most methods pass their
 * arguments straight to one implementation class per kind. Every capability query answers true.
 * createGraphics2D changes rendering hints on the Graphics it is given before wrapping it. The
 * polygon form of createArea builds its outline through AwtShapeConverter.appendContours.
 */
package com.melsanor.graphics2d.impl;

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

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.util.Vector;

/**
 *<p>
 * The Graphics2DObjectCreator implementation based on java.awt.geom.
 */
public class AwtGraphics2DObjectCreator implements Graphics2DObjectCreator 
{
	/**
	 * The argument must be a Graphics2D, or the casts below throw ClassCastException. Both hints
	 * are set on the caller's own Graphics, so they stay in effect for any other drawing done with
	 * it, not only through the returned wrapper.
	 */
	public CGraphics2D createGraphics2D(Graphics g) 
	{
		//enable fractional text metrics
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, 
										 RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		//enable text antialiasing
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
										 RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	
		return new Graphics2DImpl(g); 
	}

	/**
	 * Returns each installed family name once, in the order the local graphics environment reports
	 * them. Families whose plain 10-point font cannot show the letter 'a' are dropped.
	 */
	public String[] getFontList() 
	{      
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] list = ge.getAvailableFontFamilyNames();
        
        Vector useableList = new Vector();
        for ( int i=0; i<list.length; i++ )
        {
        	// Vector.contains scans the list linearly, so removing duplicates costs time that
        	// grows with the square of the number of families. A repeated name is dropped before
        	// any test font is created for it.
        	if ( !useableList.contains(list[i]) )	//eliminate duplicates
        	{
        		//keep only fonts that can display basic Latin text
				Font test = new Font(list[i], Font.PLAIN, 10);
				
				if ( test.canDisplay('a') )
					useableList.addElement(list[i]);
        	}
        }
        
        String[] returnList = new String[useableList.size()];
        useableList.copyInto(returnList);
        return returnList;
	}

	public CFont createFont(String name, int extendedStyle, int size)
	{
		return new JFont(name, extendedStyle, size);
	}
	public CFont createFont(String name, int extendedStyle, double width, double height)
	{
		return new JFont(name, extendedStyle, width, height);
	}

	public CFont getDefaultFont()
	{
		// Style 0 and size 10 go to createFont with the family "SansSerif".
		return getDefaultFont(0, 10);
	}

	public CFont getDefaultFont(int extendedStyle, int size)
	{
		return createFont("SansSerif", extendedStyle, size);
	}

	public boolean isArbitraryShapeClippingSupported()
	{
		return true;
	}

	public CBasicStroke createBasicStroke
		(float width, int capStyle, int joinStyle, 
		 float miterLimit, float[] dashArray, float dashPhase)
	{
		return new PlainScaledStroke(width, capStyle, joinStyle,
				miterLimit, dashArray, dashPhase);
	}

	public CBasicStroke createBasicStroke(float width)
	{
		return new PlainScaledStroke(width);
	}

	public CComplexStroke createComplexStroke
		(float width, int capStyle, int joinStyle, int brushType, double scale)
	{
		return new ComplexScaledStroke(width, capStyle, joinStyle, brushType, scale);
	}

	public Color createColor(int red, int green, int blue, int alpha)
	{
		return new Color(red, green, blue, alpha);
	}

	public boolean isGradientPaintSupported()
	{
		return true;
	}    

	public CPaint createGradientPaint
		(float x1, float y1, Color color1, float x2, float y2, Color color2, boolean cycle)
	{
		return new ColorGradientPaint(x1, y1, color1, x2, y2, color2, cycle);
	}

	public boolean isTexturePaintSupported()
	{
		return true;
	}    

	public CPaint createTexturePaint(Image img, Rectangle shape)
	{
		return new ImageTexturePaint(img, shape);
	}

	public boolean isCompositeSupported()
	{
		return true;
	}

	public CAlphaComposite createAlphaComposite(int rule, float alpha)
	{
		return new AwtAlphaComposite(rule, alpha);
	}    

	public CComposite createComposite(CCompositeContext context)
	{
		return new AwtContextComposite(context);
	}

	public boolean isConstructiveAreaSupported()
	{
		return true;
	}    
    
	public CArea createArea(PAN_Shape shape)
	{
		return new AwtArea(shape);
	}

	/**
	 * vc holds one point count per contour, read in order from cpolygon.points; for example
	 * numShapes 2 with vc {4,3} takes points 0–3 as the first contour and 4–6 as the second. A new
	 * GeneralPath is made here rather than the converter's cached one, so the returned area owns
	 * its outline. Tolerance checking is off, so every point after a contour's first adds a line
	 * segment, even a repeated point.
	 */
	public CArea createArea
		(int numShapes, PAN_CtlPolygon cpolygon, int[] vc, int areaRule)
	{
		GeneralPath areaPath = new GeneralPath(areaRule);
		AwtShapeConverter.appendContours
			(areaPath, numShapes, vc, cpolygon.points, areaRule, false);
				
		return new AwtArea(areaPath);
	}

	public CGeneralPath createGeneralPath(int rule)
	{
		return new AwtGeneralPath(rule);
	}    
}
