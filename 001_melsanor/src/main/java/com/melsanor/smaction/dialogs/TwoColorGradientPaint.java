package com.melsanor.smaction.dialogs;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * TwoColorGradientPaint implements a new class of Paint object that can be set just like
 * any other Paint instance in Java. It simply takes an origin, in user space coordinates,
 * a color, a direction vector, and an ending color. The output color is simply the
 * color projected up to the point in question along this vector until it reaches the end. 
 */
class TwoColorGradientPaint implements Paint {

	private Point2D startPoint;
	private Point2D gradientDirection;
	private Color startColor;
	private Color endColor;
	private static final int OPAQUE_ALPHA = 255;
	/**
	 * Passed through to each paint context created.
	 */
	private final RadialGradientIcon owner;
	
	/**
	 * Constructs a TwoColorGradientPaint
	 * @param owner the icon that uses this paint
	 * @param x x-coordinate of the gradient start point
	 * @param y y-coordinate of the gradient start point
	 * @param startColor the color at gradient start point
	 * @param gradientDirection the direction of the linear gradient
	 * @param endColor the color at the end of the gradient
	 */
	public TwoColorGradientPaint(final RadialGradientIcon owner, double x, double y, Color startColor, Point2D gradientDirection, Color endColor) {
		this.owner = owner;
		startPoint = new Point2D.Double();
		startPoint.setLocation(x, y);
		this.startColor = startColor;
		this.gradientDirection = gradientDirection;
		this.endColor = endColor;
	}
	
	public PaintContext createContext(ColorModel colorModel, Rectangle deviceBounds,
		Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		
		// Start point and direction are mapped to device space; deltaTransform ignores
		// translation, so the direction stays a vector.
		Point2D deviceStartPoint = xform.transform(startPoint, null);
		
		Point2D deviceGradientDelta = xform.deltaTransform(gradientDirection,null);
		return new TwoColorGradientContext(owner, deviceStartPoint, startColor, deviceGradientDelta, endColor);
	}
	
	public int getTransparency() {
		int alpha1 = startColor.getAlpha();
		int alpha2 = endColor.getAlpha();
		// Both alphas are 0..255, so their bitwise AND equals 255 only when both are 255;
		// otherwise the paint reports translucent.
		return (((alpha1 & alpha2) == OPAQUE_ALPHA) ?
			OPAQUE : TRANSLUCENT);
	}
}
