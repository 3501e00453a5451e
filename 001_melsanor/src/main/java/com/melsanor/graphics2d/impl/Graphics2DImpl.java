package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.graphics2d.base.AbstractImageRenderer;
import com.melsanor.graphics2d.base.GeometryScratch;
import com.melsanor.graphics2d.base.GraphicsState;
import com.melsanor.graphics2d.base.MSGraphics2D;
import com.melsanor.graphics2d.base.TextRenderer;
import com.melsanor.util.IntHashtable;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.RectangularShape;
import java.awt.image.ImageObserver;

/**
 * A concrete instance of MSGraphics2D that uses the Java 2D API for graphics.
 * 
 * 
 */

public class Graphics2DImpl extends MSGraphics2D {

	/**
	 * Converter between model shapes and AWT shapes, also holding reusable scratch objects.
	 */
	private AwtShapeConverter geometryCache = null;

	/**
	 * Cache of converted clip shapes by shape id. It is cleared when the transform changes.
	 */
	private IntHashtable clipCache = null;

	/**
	 * Limit to clipCache allocation to prudent levels.
	 */
	private static final int MAX_CLIP_CACHE = 100;

	/**
	 * Creates a Java 2D API graphics object.
	 * 
	 * @param originalGraphics Graphics object to wrap. Must be instanceof Graphics2D.
	 */
	protected Graphics2DImpl(Graphics originalGraphics){
		// The superclass is built before the type check, so a rejected argument has already been
		// passed up.
		super(originalGraphics);
		if(!(originalGraphics instanceof Graphics2D)){
			throw new IllegalArgumentException("Original graphics not Graphics2D");
		}
	}

	/**
	 * Resets the font from the given graphics and clears the clip cache.
	 * 
	 * @param graphics Graphics object with state.
	 */
	protected void initFromGraphics(Graphics graphics){
		CFont newFont = null;
		if(graphics.getFont() != null){
			newFont = Graphics2DFactory.createFont(graphics.getFont());
		}
		else{
			newFont = Graphics2DFactory.getDefaultFont();
		}
		getState().setFont(newFont);
		// Cached clips depend on the previous graphics state, so they are dropped.
		getClipCache().clear();
	}

	/**
	 * Creates the cache of clip shapes when needed.
	 */
	private IntHashtable getClipCache(){
		if(clipCache == null){
			clipCache = new IntHashtable();
		}
		return clipCache;
	}

	/**
	 * Returns the underlying Graphics2D object.
	 */
	private Graphics2D getGraphics2D(){
		return (Graphics2D) getGraphics();
	}

	/**
	 * Gets the AWT to model shape converter.
	 * 
	 * @return an instance of AwtShapeConverter.
	 */
	private AwtShapeConverter getGeometryCache(){
		if(geometryCache == null){
			geometryCache = new AwtShapeConverter();
		}
		return geometryCache;
	}

	/**
	 * Abstract Factory for Shape rendering.
	 * 
	 * @param graphics Original graphics context.
	 * @param state State maintained across drawing operations.
	 * @param geometry Scratch geometry objects.
	 */
	protected ShapeRenderer createShapeRenderer(Graphics graphics, GraphicsState state,
			GeometryScratch geometry){
		return new ShapeRenderer(graphics, state, geometry, getGeometryCache());
	}

	/**
	 * Abstract Factory for image rendering.
	 * 
	 * @param graphics Original graphics context.
	 * @param state State maintained across drawing operations.
	 * @param geometry Scratch geometry objects.
	 */
	protected AbstractImageRenderer createImageRenderer(Graphics graphics, GraphicsState state,
			GeometryScratch geometry){
		return new ImageRenderer(graphics, state, geometry, getGeometryCache());

	}

	/**
	 * Sets the transform for graphics. Does not concatenate to any previous transformation.
	 * 
	 * @param transform coordinate mapping for subsequent graphics calls.
	 */
	public final void setTransform(Transform2D transform){
		// A null or identical transform is ignored, which keeps cached clips valid.
		if(transform != null && (!transform.equals(getState().getTransform()))){
			getState().setTransform(transform);
			getClipCache().clear();
		}
	}

	/**
	 * Changes current coordinate transform by applying the given one.
	 * 
	 * @param transform applied to current transform for subsequent graphics calls.
	 */
	public final void transform(Transform2D transform){
		if(transform != null){
			Transform2D currentTransform = getState().getTransform();
			// Copied so the caller's transform is not changed by applying the current one to it.
			Transform2D inputTransform = new Transform2D(transform);
			inputTransform.applyTransform(currentTransform);
			getState().setTransform(inputTransform);
			// Cached clips were converted with the old transform and no longer match.
			getClipCache().clear();
		}
	}

	/**
	 * Sets the clip region for the graphics context to the given shape in the current coordinate
	 * system. The shape id is used as a key to a previous conversion result. The cache is cleared
	 * when this.setTransform or this.transform are called.
	 * 
	 * @param clipShape the shape to clip to.
	 * @param shapeId id of input shape for conversion caching
	 */
	public final void setClip(PAN_Shape clipShape, int shapeId){
		IntHashtable cache = getClipCache();
		// Clips are cached by shape id alone, so one id must always refer to the same shape until
		// the transform changes.
		Shape awtClip = (Shape) cache.get(shapeId);
		if(awtClip == null){
			awtClip = getGeometryCache().toTransformedAwtShape(clipShape,
					getState().getTransform());
			// Once the cache is full new clips are still converted and applied but not stored.
			if(cache.size() < MAX_CLIP_CACHE){
				cache.put(shapeId, awtClip);
			}
		}
		getGraphics2D().setClip(awtClip);
	}

	/**
	 * Sets the clip region for the graphics context to the given shape in the current coordinate
	 * system.
	 * 
	 * @param clipShape the shape to clip to.
	 */
	public final void setClip(PAN_Shape clipShape){
		// The null is typed as Transform2D by overload resolution, so this applies the current
		// transform only.
		this.setClip(clipShape, null);
	}

	/**
	 * Sets the clip region for the graphics context to the given shape. clipTransform is applied
	 * to the shape before the current transform.
	 * 
	 * @param clipShape the shape to clip to.
	 * @param clipTransform the transform converting the clip region from base to absolute.
	 */
	public final void setClip(PAN_Shape clipShape, Transform2D clipTransform){
		if(clipShape == null){
			return;
		}
		Shape awtClip = null;
		if(clipTransform != null){
			// The clip transform is applied first, then the current transform.
			Transform2D composite = getGeometryCache().getCachedTransform2D();
			composite.setTransform(clipTransform);
			composite.applyTransform(getState().getTransform());
			awtClip = getGeometryCache().toTransformedAwtShape(clipShape, composite);
		}
		else{
			awtClip = getGeometryCache().toTransformedAwtShape(clipShape,
					getState().getTransform());
		}
		getGraphics2D().setClip(awtClip);
	}

	/**
	 * Intersects the current clip with the current shape. Coordinates are assumed to be in current
	 * user space.
	 * 
	 * @param clipShape clip region to intersect with.
	 */
	public final void clip(PAN_Shape clipShape){
		if(clipShape == null){
			return;
		}
		getGraphics2D().clip(getGeometryCache().toTransformedAwtShape(clipShape,
				getState().getTransform()));
	}

	/**
	 * Gets the current clip region as a PAN_Shape. If no clip region is defined, then null is
	 * returned. See getClipBounds.
	 */
	public final PAN_Shape getClip(){
		Shape clip = getGraphics2D().getClip();
		if(clip == null){
			return null;
		}
		PAN_Shape panShape = null;
		// A rectangular clip is returned as its bounds in user space, which after a rotation
		// covers more than the clip.
		if(clip instanceof RectangularShape){
			panShape = getClipBounds();
		}
		else{
			Transform2D transform = getGeometryCache().getCachedTransform2D();
			// Maps the device-space clip back into current user space.
			getState().getTransform().inverse(transform);
			AffineTransform at = getGeometryCache().toAffineTransform(transform);
			Shape clipPath = at.createTransformedShape(clip);
			panShape = getGeometryCache().fromAwtShape(clipPath);
		}
		return panShape;
	}

	/**
	 * Gets bounds of the current clip region in the current coordinate system. If no clip region is
	 * defined, then null is returned.
	 */
	public final PAN_Rectangle getClipBounds(){
		Shape clip = getGraphics2D().getClip();
		if(clip == null){

			return null;
		}
		RectangularShape bounds = (clip instanceof RectangularShape) ? (RectangularShape) clip
				: clip.getBounds2D();

		Transform2D coordinateTransform = getGeometryCache().getCachedTransform2D();
		getState().getTransform().inverse(coordinateTransform);

		PAN_Rectangle workingRectangle = getGeometryCache().getScratchRectangle();

		workingRectangle.setRectangle(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds
				.getHeight());

		PAN_CtlPolygon polygon = workingRectangle.to2DPolygon(getGeometryCache().getScratchPolygon());

		// The bounds of the transformed rectangle's corners, so any rotation enlarges them.
		return coordinateTransform.transform(polygon, polygon).getBounds(null);
	}

	/**
	 * Sets the stroke object to use. The stroke is given the current scale before being converted
	 * to an AWT stroke.
	 * 
	 * @param stroke Desired stroke object.
	 */
	public final void setStroke(CStroke stroke){
		if(stroke != null){
			// Any CStroke that is not a ScaledBasicStroke throws ClassCastException here.
			ScaledBasicStroke scaledStroke = (ScaledBasicStroke) stroke;
			double newScale = getScale();
			// Setting the scale only when it differs keeps the cached dashes and AWT stroke.
			if(scaledStroke.getScale() != newScale){
				scaledStroke.setScale(newScale);
			}
			getState().setStroke(scaledStroke);
			getGraphics2D().setStroke(scaledStroke.toAwtStroke());
		}
	}

	/**
	 * Sets paint pattern to use for coloring operations.
	 * 
	 * @param paint pattern. null paint is ignored
	 */
	public final void setPaint(CPaint paint){
		if(paint != null){
			getState().setPaint(paint);
			getGraphics2D().setPaint((Paint) paint);
		}

	}

	/**
	 * Sets composite transparency operation for drawing. AwtAlphaComposite values and composites
	 * that are java.awt.Composite are applied to the underlying graphics.
	 * 
	 * @param composite Transparency rule.
	 */
	public final void setComposite(CComposite composite){
		if(composite != null){
			// Other composites are kept in the state but leave the AWT composite unchanged.
			if(composite instanceof AwtAlphaComposite){
				AwtAlphaComposite AlphaComposite1 = (AwtAlphaComposite) composite;
				getGraphics2D().setComposite(
						AlphaComposite.getInstance(AlphaComposite1.getRule(), AlphaComposite1.getAlpha()));
			}
			else if(composite instanceof Composite){
				getGraphics2D().setComposite((Composite) composite);
			}
			getState().setComposite(composite);
		}
	}

	/**
	 * Draws the image at the given location, using the current transform. The original
	 * transform of the underlying graphics is restored afterwards.
	 * 
	 * @param image Image to paint.
	 * @param x Bitmap origin in X.
	 * @param y Bitmap origin inY.
	 * @param observer Reflects image completion state.
	 * @return the result of Graphics2D.drawImage.
	 */
	public final boolean drawImage(Image image, double x, double y, ImageObserver observer){
		AffineTransform coloringTransform = getGraphics2D().getTransform();
		AffineTransform imageTransform = getGeometryCache().toAffineTransform(
				getState().getTransform());
		// The current model transform is applied first, then the existing device transform.
		imageTransform.preConcatenate(coloringTransform);
		getGraphics2D().setTransform(imageTransform);

		int xInt = 0, yInt = 0;
		// Image origins are rounded to whole units in the transformed space.
		xInt = (int) (Math.rint(x));
		yInt = (int) (Math.rint(y));

		try{

			return this.getGraphics2D().drawImage(image, xInt, yInt, observer);

		}
		finally{
			// Restores the device transform even when drawImage throws.
			getGraphics2D().setTransform(coloringTransform);

		}
	}

	/**
	 * Draws the image as drawImage(Image, double, double, ImageObserver), with bgcolor behind its
	 * transparent pixels.
	 */
	public final boolean drawImage(Image image, double x, double y, Color bgcolor,
			ImageObserver observer){
		AffineTransform coloringTransform = getGraphics2D().getTransform();
		AffineTransform imageTransform = getGeometryCache().toAffineTransform(
				getState().getTransform());
		imageTransform.preConcatenate(coloringTransform);
		getGraphics2D().setTransform(imageTransform);
		try{
			return getGraphics2D().drawImage(image, (int) Math.rint(x), (int) Math.rint(y), bgcolor,
					observer);
		}
		finally{
			getGraphics2D().setTransform(coloringTransform);
		}
	}

	/**
	 * The current transform followed by the transform of the underlying Graphics2D.
	 */
	public final Transform2D getFullTransform(Transform2D Tx){
		Tx = getTransform(Tx);
		Tx.applyTransform(getGeometryCache().fromAffineTransform(getGraphics2D().getTransform(),
				getGeometryCache().getCachedTransform2D()));
		return Tx;
	}

	public final boolean isImageAntiAliasing(){
		return getInterpolation() != 0;
	}

	/**
	 * Turns bilinear image interpolation on, or nearest neighbour interpolation when false.
	 */
	public final void setImageAntiAliasing(boolean toAntiAlias){
		setInterpolation(toAntiAlias ? 1 : 0);
	}

	/**
	 * @return 0 nearest neighbour, 1 bilinear, 2 bicubic
	 */
	public final int getInterpolation(){
		Object hint = getGraphics2D().getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		if(hint == RenderingHints.VALUE_INTERPOLATION_BICUBIC){
			return 2;
		}
		return (hint == RenderingHints.VALUE_INTERPOLATION_BILINEAR) ? 1 : 0;
	}

	public final void setInterpolation(int interpolation){
		Object hint = (interpolation == 2) ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
				: (interpolation == 1) ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		getGraphics2D().setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
	}

	/**
	 * @return 0 default, 1 off, 2 on
	 */
	public final int getTextAntialiasing(){
		Object hint = getGraphics2D().getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		if(hint == RenderingHints.VALUE_TEXT_ANTIALIAS_OFF){
			return 1;
		}
		return (hint == RenderingHints.VALUE_TEXT_ANTIALIAS_ON) ? 2 : 0;
	}

	public final void setTextAntialiasing(int textAntialiasing){
		Object hint = (textAntialiasing == 1) ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
				: (textAntialiasing == 2) ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
				: RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
		getGraphics2D().setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, hint);
	}

	/**
	* Returns true if the 2D object is drawing with anti-aliasing turned on.
	**/
	public final boolean isAntiAliasing() {
		return getGraphics2D().getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
	}

	/**
	 * Turns on or off drawing operations with anti-aliasing.
	 * 
	 * @param toAntiAlias true if anti-aliasing should be turned on, false if it should be turned off.
	 */
	public final void setAntiAliasing(boolean toAntiAlias){
		if(toAntiAlias){
			getGraphics2D().setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON );
		} else  {
			getGraphics2D().setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);
		}
	}

	public final String toString(){
		// Calls getClip, which converts the clip shape, so this is not a cheap call.
		return "Graphics2DImpl " + getGraphics() + " xor = " + isXORMode() + " clip = " + getClip()
				+ " " + getState();
	}

} /* Class Graphics2DImpl */
