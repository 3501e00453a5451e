/*
 * Passes each drawing operation through to one wrapped Graphics, so a subclass can override single
 * operations and inherit plain forwarding for the rest. Each state change (color, font, clip,
 * translation, XOR mode) goes to the delegate, so the wrapper keeps no state of its own. Two
 * wrappers built on the same delegate therefore see each other's changes.
 */
package com.melsanor.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;

/**
 * A Graphics that hands every operation to another Graphics; subclasses change single operations.
 */
public class GraphicsWrapper extends Graphics
{
    /** The Graphics that does the drawing. */
    protected final Graphics delegate;

    /**
     * The delegate is fixed for the life of the wrapper; the constructor does not check for null,
     * so a null delegate fails only at the first forwarded call.
     */
    public GraphicsWrapper(Graphics delegate)
    {
        this.delegate = delegate;
    }

    /**
     * The copy is a plain GraphicsWrapper around a new Graphics from the delegate, so a subclass's
     * changed operations apply to copies only if that subclass overrides create as well.
     */
    public Graphics create() { return new GraphicsWrapper(delegate.create()); }

    /**
     * The translation changes the delegate's origin, so it also shifts coordinates for any other
     * holder of the same delegate.
     */
    public void translate(int x, int y) { delegate.translate(x, y); }

    public Color getColor() { return delegate.getColor(); }

    public void setColor(Color c) { delegate.setColor(c); }

    public void setPaintMode() { delegate.setPaintMode(); }

    public void setXORMode(Color c1) { delegate.setXORMode(c1); }

    public Font getFont() { return delegate.getFont(); }

    public void setFont(Font font) { delegate.setFont(font); }

    public FontMetrics getFontMetrics(Font f) { return delegate.getFontMetrics(f); }

    /**
     * The rectangle comes straight from the delegate, in its coordinate space after any translate
     * made through this wrapper.
     */
    public Rectangle getClipBounds() { return delegate.getClipBounds(); }

    /**
     * Intersects the delegate's current clip with the rectangle, so repeated calls can only shrink
     * the drawable region; setClip replaces it instead.
     */
    public void clipRect(int x, int y, int width, int height) { delegate.clipRect(x, y, width, height); }

    public void setClip(int x, int y, int width, int height) { delegate.setClip(x, y, width, height); }

    public Shape getClip() { return delegate.getClip(); }

    public void setClip(Shape clip) { delegate.setClip(clip); }

    /**
     * The copy is done by the delegate on its own surface, so the offsets dx and dy are in the
     * delegate's translated coordinates.
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) { delegate.copyArea(x, y, width, height, dx, dy); }

    public void drawLine(int x1, int y1, int x2, int y2) { delegate.drawLine(x1, y1, x2, y2); }

    public void fillRect(int x, int y, int width, int height) { delegate.fillRect(x, y, width, height); }

    public void clearRect(int x, int y, int width, int height) { delegate.clearRect(x, y, width, height); }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { delegate.drawRoundRect(x, y, width, height, arcWidth, arcHeight); }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { delegate.fillRoundRect(x, y, width, height, arcWidth, arcHeight); }

    public void drawOval(int x, int y, int width, int height) { delegate.drawOval(x, y, width, height); }

    public void fillOval(int x, int y, int width, int height) { delegate.fillOval(x, y, width, height); }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) { delegate.drawArc(x, y, width, height, startAngle, arcAngle); }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) { delegate.fillArc(x, y, width, height, startAngle, arcAngle); }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) { delegate.drawPolyline(xPoints, yPoints, nPoints); }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) { delegate.drawPolygon(xPoints, yPoints, nPoints); }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) { delegate.fillPolygon(xPoints, yPoints, nPoints); }

    public void drawString(String str, int x, int y) { delegate.drawString(str, x, y); }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) { delegate.drawString(iterator, x, y); }

    /**
     * The result is the delegate's, for example false while the image is still loading, so callers
     * waiting on the observer behave as with the delegate directly.
     */
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) { return delegate.drawImage(img, x, y, observer); }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) { return delegate.drawImage(img, x, y, width, height, observer); }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) { return delegate.drawImage(img, x, y, bgcolor, observer); }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) { return delegate.drawImage(img, x, y, width, height, bgcolor, observer); }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) { return delegate.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer); }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) { return delegate.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer); }

    /**
     * Disposing the wrapper disposes the shared delegate, so neither this wrapper nor any other
     * holder of the delegate should draw with it afterwards.
     */
    public void dispose() { delegate.dispose(); }
}
