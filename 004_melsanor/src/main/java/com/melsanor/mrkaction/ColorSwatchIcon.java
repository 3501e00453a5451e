/*
 * Paints an icon as a solid rectangle of one color, with an optional one-pixel outline in a second
 * color. Width and height start at 16 pixels and can be changed independently after construction.
 * All three constructors go through the two-argument form, so the color always passes the null
 * check in setColor. The icon can also hold a name.
 */
package com.melsanor.mrkaction;

import com.melsanor.gui.CIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * Icon painted as a filled rectangle of one color, with an optional border.
 */
public class ColorSwatchIcon implements CIcon
{

    /**
     * Pixel sizes for square swatches; LARGE_SIZE is also the starting width and height.
     */
    public final static int
	SMALL_SIZE = 10,
        MEDIUM_SIZE = 14,
	LARGE_SIZE = 16;

    private Color
	color = Color.black,
	borderColor = null;

    private int
	width = LARGE_SIZE,
	height = LARGE_SIZE;


    // /////////////////////////////////////////////////////////////
    //
    // CONSTRUCTORS
    //
    // /////////////////////////////////////////////////////////////


    public ColorSwatchIcon(Color color)
    {
        this(color,LARGE_SIZE);
    }

    public ColorSwatchIcon(Color color,int size)
    {
        // A null color is ignored here, so the swatch keeps its default black.
        setColor(color);
        this.height = size;
	this.width = size;
    }

    public ColorSwatchIcon(Color color,Color border,int size)
    {
        this(color,size);
	this.borderColor = border;
    }

    public void setColor(Color color)
    {
        // setColor is the only writer of color, so this guard keeps color from ever becoming null.
        if ( color != null )
            this.color = color;
    }

    public Color getColor()
    {
        return this.color;
    }

    /** Sets a new width for rectangle. @param width new width. */

    public void setWidth(int width)
    {
	this.width = width;
    }

    /** Sets a new height for rectangle. @param height new height. */

    public void setHeight(int height)
    {
	this.height = height;
    }

    // /////////////////////////////////////////////////////////////
    //
    // IMPLEMENT CIcon
    //
    // /////////////////////////////////////////////////////////////


    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }

    public void paintIcon(Component c,Graphics g,int x,int y)
    {
        g.setColor(color);
        g.fillRect(x, y, width,height);
	if ( borderColor != null )
	{
	    g.setColor(borderColor);
            // drawRect covers width+1 by height+1 pixels, so subtracting one keeps the outline on
            // the fill's edge pixels; a 16x16 swatch at x gets an outline spanning x to x+15.
            g.drawRect(x, y, width-1,height-1);
	}
    }

    private String name = null;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
