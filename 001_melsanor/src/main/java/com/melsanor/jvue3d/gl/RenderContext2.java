/*
 * Declares what the GL drawing code asks of its surroundings. This covers lighting, background and
 * highlight colors and view state such as center, scale, zoom, angle and the transform matrix. It
 * also covers helpers that clamp ranges, clip rectangles and interpolate or extrapolate control
 * points, plus texture creation and lookup by name, a frame counter and label drawing. Only
 * signatures appear here, so all behavior belongs to the implementing classes.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.PickContext;

import java.awt.Color;
import java.awt.Rectangle;

import javax.media.opengl.GL;

/**
 * Rendering context used by the GL rendering code.
 */

public interface RenderContext2
{
	public Color getAmbientColor();
	public Color getDiffuseColor();
	public Color getSpecularColor();
	public Color getBackgroundColor();
	public Color getHighlightColor();
	public boolean isVisible();
	
	public int     getMode();
	public PAN_CtlPoint getCenter();
	public double  getScale();
	public boolean isEnabled();
	public HMatrix transform(HMatrix mat);
	public PAN_CtlRange clampRange(PAN_CtlRange r);
	public Rectangle clipToRect(Rectangle r);
	
	public HMatrix getMatrix();
	
	public int 	   getPriority();
	public boolean isDirty();
	
	public double getZoom();
	public void   setZoom(double d);
	public double getAngle();
	public PAN_CtlPoint interpolate(PAN_CtlPoint pt0, PAN_CtlPoint pt1);
	public PAN_CtlPoint extrapolate(PAN_CtlPoint pt0, PAN_CtlPoint pt1);
	
	public PickContext getBounds();
	public boolean isReady();
	/**
	 * Both texture methods are keyed by name and return an int, but only createTexture receives
	 * the GL object.
	 */
	public int	createTexture(GL gl, String name);
	public int getIdByName(String textureName);
	public int getFrameCount();
	public void setFrameCount(int frameCount);
	public void drawLabel(GL gl, String text);
	public CoordinateSystem getCoordinateSystem();
	
	public boolean   isInteractive();

}
