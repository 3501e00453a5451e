package com.melsanor.graphics2d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Toolkit-neutral 2D drawing context. Shapes and text are given in user space and mapped to the
 * device by the current transform.
 */
public interface CGraphics2D
{
    /**
     * Returns the java.awt.Graphics this context draws on.
     */
    public Graphics getGraphics();

    /**
     * Replaces the current transform, whereas transform(Tx) combines Tx with it.
     */
    public void setTransform(Transform2D Tx);

    /**
     * Combines Tx with the current transform.
     */
    public void transform(Transform2D Tx);

    public Transform2D getTransform();

    /**
     * Fills Tx (a new transform when null) with the current transform.
     */
    public Transform2D getTransform(Transform2D Tx);

    /**
     * Fills Tx (a new transform when null) with the mapping from user space to device pixels,
     * including any transform of the underlying Graphics.
     */
    public Transform2D getFullTransform(Transform2D Tx);

    public void setClip(PAN_Shape clipShape, Transform2D Tx);

    public void setClip(PAN_Shape clipShape, int orientation);

    public void setClip(PAN_Shape clipShape);

    public void clip(PAN_Shape clipShape);

    public PAN_Shape getClip();

    public PAN_Rectangle getClipBounds();

    public void setStroke(CStroke stroke);

    public CStroke getStroke();

    public void setPaint(CPaint paint);

    public CPaint getPaint();

    public void setComposite(CComposite composite);

    public CComposite getComposite();

    public void setColor(Color color);

    public Color getColor();

    public void setBackground(Color background);

    public Color getBackground();

    public void setPaintMode();

    public void setXORMode(Color xorcolor);

    public void setXORMode();

    /**
     * true selects XOR mode and false selects paint mode.
     */
    public void setMode(boolean xormode);

    public boolean isXORMode();

    public void setImageCreator(Component comp) throws IllegalArgumentException;

    public void draw(PAN_Shape shape);

    public void drawPoint(double x, double y);

    public void drawLine(PAN_CtlPoint p1, PAN_CtlPoint p2);

    public void drawLine(double x1, double y1, double x2, double y2);

    public void drawPolyline(PAN_CtlPolygon line);

    public void drawPolyline(PAN_CtlPolygon line, PAN_Rectangle clipRect, boolean scale, boolean forced);

    public void drawPolyline(PAN_CtlPolygon line, PAN_Rectangle clipRect, boolean scale, boolean forced,
                             double sampleResolution);

    public void drawRect(double x, double y, double width, double height);

    public void fill(PAN_Shape shape);

    public void fill(PAN_Shape shape, boolean scale);

    public void fillRect(double x, double y, double width, double height);

    public void setFont(CFont font);

    public CFont getFont();

    public void drawText(String string, double x, double y);

    public void drawText(String string, double x, double y, int halign);

    public void drawText(String string, double x, double y, int halign, int valign);

    /**
     * Draws length characters of chars from offset, aligned as drawText. When dx is given, each
     * character is placed dx[i] after the previous one.
     */
    public void drawChars(char[] chars, int offset, int length, double x, double y, int halign,
                          int valign, int[] dx);

    public boolean drawImage(Image image, double x, double y, ImageObserver observer);

    /**
     * Draws the image with bgcolor behind its transparent pixels.
     */
    public boolean drawImage(Image image, double x, double y, Color bgcolor, ImageObserver observer);

    /**
     * nPts gives the vertex count of each of the nPols polygons.
     */
    public void drawPolyPolygon(int nPols, int[] nPts, PAN_CtlPoint[] Vertices, int nVertices);

    public void fillPolyPolygon(int nPols, int[] nPts, PAN_CtlPoint[] Vertices, int nVertices);

    /**
     * The context is not used after this.
     */
    public void dispose();

    public double getScale();

    public boolean isAntiAliasing();

    /**
     * This covers shapes only; images have their own flag and text has its own mode.
     */
    public void setAntiAliasing(boolean useAntialiasing);

    public boolean isImageAntiAliasing();

    public void setImageAntiAliasing(boolean useAntialiasing);

    /**
     * Image interpolation: 0 nearest neighbour, 1 bilinear, 2 bicubic.
     */
    public int getInterpolation();

    /**
     * Takes the same values as getInterpolation: 0 nearest neighbour, 1 bilinear, 2 bicubic.
     */
    public void setInterpolation(int interpolation);

    /**
     * Text anti-aliasing: 0 default, 1 off, 2 on.
     */
    public int getTextAntialiasing();

    /**
     * Takes the same values as getTextAntialiasing: 0 default, 1 off, 2 on.
     */
    public void setTextAntialiasing(int textAntialiasing);

    /**
     * Image color option: 0 normal, 1 force to black, 2 preserve image colors.
     */
    public int getImageColorOption();

    /**
     * Takes the same values as getImageColorOption: 0 normal, 1 force to black, 2 preserve image
     * colors.
     */
    public void setImageColorOption(int option);
}
