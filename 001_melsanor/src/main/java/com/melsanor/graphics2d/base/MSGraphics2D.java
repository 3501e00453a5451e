/*
 * Adapts a plain java.awt.Graphics to the CGraphics2D interface. Transform, clip, stroke, paint,
 * composite, font and background live in a GraphicsState, while color, paint mode and the
 * effective pixel clip live on the Graphics itself. Shape, text and image renderers are built
 * lazily on first use and share the same Graphics, state and scratch pool, so state changes made
 * here affect whatever they draw next. Clips are kept in device space: shapes are mapped through
 * the current transform on the way in and through its inverse on the way out.
 */
package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

public class MSGraphics2D implements CGraphics2D {
    private Graphics graphics;
    private GraphicsState state;
    private AbstractImageRenderer imageRenderer;
    private ShapeRenderer shapeRenderer;
    private TextRenderer textRenderer;
    private GeometryScratch scratchPool;
    private Component imageCreator = null;
    private boolean xorMode = false;
    private boolean imageAntiAliasing = false;
    private int interpolation = 0;
    private int textAntialiasing = 0;
    private int imageColorOption = 0;

    /**
     * The null check must come before initFromGraphics, which reads the font and clip bounds from
     * the Graphics.
     */
    protected MSGraphics2D(Graphics g) {
        super();
        if (g == null) {
            throw new IllegalArgumentException("Original graphics must not be null");
        }
        graphics = g;
        initFromGraphics(graphics);
    }

    /**
     * Runs from the constructor, before the state and scratch pool exist; the getters create them
     * on demand.
     */
    protected void initFromGraphics(Graphics g) {

        CFont font;

        if (g.getFont() != null) {
            font = Graphics2DFactory.createFont(g.getFont());
        } else {
            font = Graphics2DFactory.getDefaultFont();
        }

        getState().setFont(font);

        // The clip bounds go through setClip, so the state's transform maps them like any other
        // clip. Without clip bounds the state clip stays as GraphicsState created it.
        if (g.getClipBounds() != null) {
            setClip(new PAN_Rectangle(g.getClipBounds()));
        }
    }

    public Graphics getGraphics() {
        return graphics;
    }

    /**
     * Lazily created; every method here and every renderer built here shares this one object.
     */
    protected GraphicsState getState() {
        if (state == null) {
            state = new GraphicsState();
        }
        return state;
    }

    /**
     * One pool of temporary geometry objects, shared by all renderers and by the clip methods
     * here.
     */
    protected GeometryScratch getScratchPool() {
        if (scratchPool == null) {
            scratchPool = new GeometryScratch();
        }
        return scratchPool;
    }

    protected ShapeRenderer getShapeRenderer() {
        if (shapeRenderer == null) {
            shapeRenderer = createShapeRenderer(getGraphics(), getState(),
                                                getScratchPool());
        }
        return shapeRenderer;
    }

    /**
     * Building the text renderer also builds the shape and image renderers, since it is given
     * both. It also receives whatever image creator is set at that moment.
     */
    protected TextRenderer getTextRenderer() {
        if (textRenderer == null) {
            textRenderer = createTextRenderer(getGraphics(), getState(),
                                              getScratchPool());
        }
        return textRenderer;
    }

    protected TextRenderer createTextRenderer(Graphics g, GraphicsState state,
                                              GeometryScratch pool) {
        return new TextRenderer(g, state, pool, getShapeRenderer(),
                                getImageRenderer(), getImageCreator());
    }

    /**
     * Factory hook: each getter calls its factory once and keeps the result, so a subclass can
     * override a factory to supply a different renderer.
     */
    protected ShapeRenderer createShapeRenderer(Graphics g, GraphicsState state,
                                                GeometryScratch pool) {
        return new ShapeRenderer(g, state, pool);
    }

    protected AbstractImageRenderer getImageRenderer() {
        if (imageRenderer == null) {
            imageRenderer = createImageRenderer(getGraphics(), getState(),
                                                getScratchPool());
        }
        return imageRenderer;
    }

    protected AbstractImageRenderer createImageRenderer(Graphics g, GraphicsState state,
                                                        GeometryScratch pool) {
        return new ImageRenderer(g, state, pool);
    }

    public void setTransform(Transform2D Tx) {
        if (Tx != null) {
            getState().setTransform(Tx);
        }
    }

    /**
     * Applies Tx to the state's own transform object, then stores it back through setTransform. A
     * null Tx changes nothing.
     */
    public void transform(Transform2D Tx) {
        if (Tx != null) {
            Transform2D tx = getState().getTransform();
            tx.applyTransform(Tx);
            setTransform(tx);
        }
    }

    public Transform2D getTransform() {
        return getTransform(null);
    }

    /**
     * Never hands out the state's transform itself. With null, a new Transform2D is built from it;
     * otherwise its values are set into Tx, which is returned.
     */
    public Transform2D getTransform(Transform2D Tx) {
        if (Tx == null) {
            return new Transform2D(getState().getTransform());
        } else {
            Tx.setTransform(getState().getTransform());
            return Tx;
        }
    }

    /**
     * Plain Graphics have no transform of their own, so this is the current transform.
     */
    public Transform2D getFullTransform(Transform2D Tx) {
        return getTransform(Tx);
    }

    // ****** Inteface CGraphics2D ******

    public void setClip(PAN_Shape clipShape, Transform2D Tx) {
        // clipShape must be a PAN_Rectangle. Tx maps its corners to a bounding box, and setClip
        // then maps that box again by the state transform.
        PAN_Rectangle rect = (PAN_Rectangle) clipShape;
        PAN_CtlPolygon pol = rect.to2DPolygon(getScratchPool().getPolygon3());
        pol = Tx.transform(pol, pol);
        PAN_Rectangle nc = pol.getBounds();
        setClip(nc);
    }

    /**
     * The orientation is ignored.
     */
    public void setClip(PAN_Shape clipShape, int orientation) {
        setClip(clipShape);
    }

    /**
     * A null shape leaves the clip unchanged. Example: rectangle (1, 1, 2, 2) under a pure scale
     * of 2 becomes device box (2, 2, 4, 4). That box is stored in the state and set on the
     * Graphics with each value rounded by Math.rint.
     */
    public void setClip(PAN_Shape clipShape) {
        if (clipShape != null) {
            PAN_Rectangle rect = (PAN_Rectangle) clipShape;
            PAN_CtlPolygon pol = rect.to2DPolygon(getScratchPool()
                                                  .getPolygon3());
            pol = getState().getTransform().transform(pol, pol);
            PAN_Rectangle nc = pol.getBounds();
            getState().setClip(nc);
            getGraphics().setClip((int) Math.rint(nc.getX()),
                                  (int) Math.rint(nc.getY()),
                                  (int) Math.rint(nc.getWidth()),
                                  (int) Math.rint(nc.getHeight()));
        }
    }

    /**
     * Intersects instead of replacing. The device box is handed to Graphics.clipRect, then the
     * resulting Graphics clip bounds are copied into the state's clip rectangle in place, so both
     * hold the same integer rectangle.
     */
    public void clip(PAN_Shape clipShape) {
        if (clipShape != null) {
            PAN_Rectangle rect = (PAN_Rectangle) clipShape;
            PAN_CtlPolygon pol = rect.to2DPolygon(getScratchPool()
                                                  .getPolygon3());
            pol = getState().getTransform().transform(pol, pol);
            PAN_Rectangle nc = pol.getBounds();
            getGraphics().clipRect((int) Math.rint(nc.getX()),
                                   (int) Math.rint(nc.getY()),
                                   (int) Math.rint(nc.getWidth()),
                                   (int) Math.rint(nc.getHeight()));

            // Get the current clip...
            PAN_Rectangle gc = ( (PAN_Rectangle) getState().getClip());

            // Copy from the graphics current clip...
            gc.setRectangle(getGraphics().getClipBounds());
            getState().setClip(gc);
        }
    }

    /**
     * Maps the device-space state clip back to user space through an inverse transform held in the
     * pool's transform. The (2, 2, 4, 4) box under scale 2 comes back as (1, 1, 2, 2).
     */
    public PAN_Shape getClip() {
        PAN_CtlPolygon pol = ( (PAN_Rectangle) getState().getClip()).
                             to2DPolygon(getScratchPool().getPolygon3());
        Transform2D Tx = getScratchPool().getTransform();
        getState().getTransform().inverse(Tx);
        pol = Tx.transform(pol, pol);
        return pol.getBounds();

    }

    public PAN_Rectangle getClipBounds() {
        return (PAN_Rectangle) getClip();
    }

    public void setStroke(CStroke stroke) {
        if (stroke != null) {
            getState().setStroke(stroke);
        }
    }

    public CStroke getStroke() {
        return getState().getStroke();
    }

    public void setPaint(CPaint paint) {
        if (paint != null) {
            getState().setPaint(paint);
        }
    }

    public CPaint getPaint() {
        return getState().getPaint();
    }

    public void setComposite(CComposite composite) {
        if (composite != null) {
            getState().setComposite(composite);
        }
    }

    public CComposite getComposite() {
        return getState().getComposite();
    }

    /**
     * Color is held only by the Graphics, not the state; null is ignored.
     */
    public void setColor(Color color) {
		if (color != null) {
			getGraphics().setColor(color);
		}
	}

    public Color getColor() {
    	return getGraphics().getColor();
    }

    /**
     * The image renderer passes the state background to Graphics.drawImage, and setXORMode() uses
     * it as the XOR color.
     */
    public void setBackground(Color background) {
    	if (background != null) {
    		getState().setBackground(background);
    	}
    }

    public Color getBackground() {
    	return getState().getBackground();
    }

    /**
     * xorMode mirrors the Graphics mode, which Graphics offers no way to read back.
     */
    public void setPaintMode() {
    	xorMode = false;
        getGraphics().setPaintMode();
    }

    /**
     * set PaintMode to XORMode
     * @param xorcolor the color to be used for XORMode drawing operation
     */
    public void setXORMode(Color xorcolor) {
    	// A null color leaves both the mode and the flag unchanged.
    	if (xorcolor != null) {
            xorMode = true;
            getGraphics().setXORMode(xorcolor);
    	}
    }

    /**
     * set PaintMode to XORMode
     */
    public void setXORMode() {
        // Uses the state background as the XOR alternation color.
        xorMode = true;
        getGraphics().setXORMode(getBackground());
    }

    public void setMode(boolean xormode) {
        if (xormode) {
        	setXORMode();
        } else {
            setPaintMode();
        }
    }

    public boolean isXORMode() {
    	return xorMode;
    }

    /**
     * An existing text renderer is updated at once; otherwise the component is handed over when
     * the text renderer is first built.
     */
    public void setImageCreator(Component comp) throws IllegalArgumentException {
    	if (comp == null) {
    		throw new IllegalArgumentException("Image creator cannot be null");
    	}
    	if (textRenderer != null) { textRenderer.setComponent(comp); }
        imageCreator = comp;
    }

    private Component getImageCreator() {
        return imageCreator;
    }

    public final void draw(PAN_Shape shape) {
        getShapeRenderer().draw(shape);
    }

    public final void drawPoint(double x, double y) {
        getShapeRenderer().drawPoint(x, y);
    }

    public final void drawLine(PAN_CtlPoint p1, PAN_CtlPoint p2) {
        getShapeRenderer().drawLine(p1.x, p1.y, p2.x, p2.y);
    }

    public void drawLine(double x1, double y1, double x2, double y2) {
        getShapeRenderer().drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws with no clip rectangle, no scaling and no forcing.
     */
    public void drawPolyline(PAN_CtlPolygon line) {
        drawPolyline(line, null, false, false);
    }

    public void drawPolyline(PAN_CtlPolygon line, PAN_Rectangle clipRect,
                             boolean scale, boolean forced) {
        getShapeRenderer().drawPolyline(line, clipRect, scale, forced);
    }

    public void drawPolyline(PAN_CtlPolygon line, PAN_Rectangle clipRect,
                             boolean scale, boolean forced, double sampleResolution) {
        getShapeRenderer().drawPolyline(line, clipRect, scale, forced,
                                                 sampleResolution);
    }

    public void drawRect(double x, double y, double width, double height) {
        getShapeRenderer().drawRect(x, y, width, height);
    }

    public void fill(PAN_Shape shape) {
        getShapeRenderer().fill(shape, false);
    }

    public void fill(PAN_Shape shape, boolean scale) {
        getShapeRenderer().fill(shape, scale);
    }

    public void fillRect(double x, double y, double width, double height) {
        getShapeRenderer().fillRect(x, y, width, height);
    }

    /**
     * The font must also be a java.awt.Font, since it is cast for the Graphics; it is stored in
     * both places.
     */
    public void setFont(CFont font) {
        getState().setFont(font);
        getGraphics().setFont((Font) font);
    }

    public CFont getFont() {
        return getState().getFont();
    }

    public void drawText(String string, double x, double y) {
        drawText(string, x, y, 0);
    }

    public void drawText(String string, double x, double y, int halign) {
        getTextRenderer().drawText(string, x, y, halign,
                                                   0);
    }

    public void drawText(String string, double x, double y, int halign,
                         int valign) {
        getTextRenderer().drawText(string, x, y, halign,
                                                   valign);
    }

    /**
     * With a null dx the run is drawn as one string. Otherwise dx holds one advance per character,
     * at least length of them.
     */
    public void drawChars(char[] chars, int offset, int length, double x, double y,
                          int halign, int valign, int[] dx) {
        if (dx == null) {
            drawText(new String(chars, offset, length), x, y, halign, valign);
            return;
        }
        double width = 0.0;
        for (int i = 0; i < length; i++) {
            width += dx[i];
        }
        // Low two bits: 1 centre, 2 right; the block bits (4, 8) stay with each character.
        double xp = x - (((halign & 3) == 1) ? width / 2.0 : ((halign & 3) == 2) ? width : 0.0);
        // Example: advances {5, 7, 8} sum to 20, so halign 1 starts at x - 10. The characters then
        // sit at x - 10, x - 5 and x + 2, each drawn with only bits 4 and 8 of halign.
        for (int i = 0; i < length; i++) {
            drawText(String.valueOf(chars[offset + i]), xp, y, halign & 12, valign);
            xp += dx[i];
        }
    }

    /**
     * The position is rounded with Math.rint before the renderer applies the state transform, so
     * 2.5 becomes 2 and 3.5 becomes 4.
     */
    public boolean drawImage(Image image, double x, double y, ImageObserver observer) {
        return getImageRenderer().drawImage
                (image, (int) Math.rint(x),
                 (int) Math.rint(y), observer);
    }

    /**
     * Draws with bgcolor as the background for this call only.
     */
    public boolean drawImage(Image image, double x, double y, Color bgcolor, ImageObserver observer) {
        // Restored in finally so an exception from drawing cannot leave the temporary color as the
        // background.
        Color background = getState().getBackground();
        getState().setBackground(bgcolor);
        try {
            return drawImage(image, x, y, observer);
        } finally {
            getState().setBackground(background);
        }
    }

    public void drawPolyPolygon(int nPols, int[] nPts,
    		PAN_CtlPoint[] Vertices, int nVertices) {
        getShapeRenderer().drawPolyPolygon(nPols, nPts, Vertices,
                                                 nVertices);
    }

    public void fillPolyPolygon(int nPols, int[] nPts,
                                PAN_CtlPoint[] Vertices,
                                int nVertices) {
        getShapeRenderer().fillPolyPolygon(nPols, nPts, Vertices,
                                                  nVertices);
    }

    /**
     * Disposes the wrapped Graphics, which the renderers also draw on.
     */
    public void dispose() {
        getGraphics().dispose();
    }

    /**
     * Asking for the scale builds the shape renderer if it does not exist yet.
     */
    public double getScale() {
        return getShapeRenderer().getScale();
    }

    /**
     * Anti-aliasing is not supported: this always reports false, and the setter below does
     * nothing.
     */
    public boolean isAntiAliasing() {
    	return false;
    }

    public void setAntiAliasing(boolean useAntialiasing) {
    }

    /**
     * The image and text rendering settings below are only kept: a plain Graphics has no hints.
     */
    public boolean isImageAntiAliasing() {
        return imageAntiAliasing;
    }

    public void setImageAntiAliasing(boolean useAntialiasing) {
        imageAntiAliasing = useAntialiasing;
    }

    public int getInterpolation() {
        return interpolation;
    }

    public void setInterpolation(int interpolation) {
        this.interpolation = interpolation;
    }

    public int getTextAntialiasing() {
        return textAntialiasing;
    }

    public void setTextAntialiasing(int textAntialiasing) {
        this.textAntialiasing = textAntialiasing;
    }

    public int getImageColorOption() {
        return imageColorOption;
    }

    public void setImageColorOption(int option) {
        imageColorOption = option;
    }

    /**
     * Calling this creates the state if it does not exist yet.
     */
    public String toString () {
        return "Graphics2DBase " + getGraphics() + " xor = " + xorMode + " "
                   + getState();
    }
}
