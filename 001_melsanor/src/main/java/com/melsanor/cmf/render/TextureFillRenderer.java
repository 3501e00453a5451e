package com.melsanor.cmf.render;

import com.melsanor.cmf.model.FillSetting;
import com.melsanor.cmf.model.GradientFill;
import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Messages;
import com.melsanor.wmf.WmfDib;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Uses DIB objects to fill rectangles and elipses. Subclass of FillRenderer.
 * 
 * For a given DIB, a texture paint object using its image is created and is
 * rendered as needed.
 */
class TextureFillRenderer extends FillRenderer {

	/**************
	 * The JDK Paint used as the source of image
	 */
	private CPaint texturePaint = null;

	/**
	 * The upper left corner of the anchor rect. The rectangle is located in a
	 * similar fashion as a checker board.
	 */
	private PAN_CtlPoint anchorPoint;

	/**
	 * The anchor rectangle used in creating the texture paint.
	 */
	private final Rectangle anchorRect;
	
	private final FillRenderManager owner;

	/**********************************************************************
	 * Default constructor. Creates internal objects required for rendering.
	 */
	private TextureFillRenderer(FillRenderManager owner) {
		super(owner);
		this.anchorPoint = new PAN_CtlPoint();
		this.anchorRect = new Rectangle(0, 0, 0, 0);
		this.owner = owner;
	}

	/********************************************************************
	 * Sets the fill settings. It also updates the internal representations of
	 * the fill. Must be called prior to getting the FillData and must be
	 * called prior to any get calls as well.
	 * 
	 * @param fillSetting
	 *            The fill setting.
	 * @param g2d
	 *            The current graphics (used to get the current
	 *            transformation for anchor rect determination).
	 * @param alpha
	 *            The alpha byte
	 */
	public void setTextureFill(FillSetting fillSetting, CGraphics2D g2d,
			byte alpha) {
		// keep a reference to the fill
		super.setFill(fillSetting);
		// get the fill data
		GradientFill dibFill = fillSetting.getGradientFill();
		// create and load a dib into a Pan_image object
		WmfDib dib = dibFill.getDib(alpha);
		// If there is no DIB, the paint becomes null and the anchor is left unchanged. Later fills
		// then set a null paint on the graphics.
		if (dib == null) {
			Messages
					.error("FillRenderManager.DIBFillRenderer.setFillSetting: Failed to get DIB.  Defaulting to null paint.");
			texturePaint = null;
			return;
		}
		// create the anchor rectangle
		PAN_CtlPoint origin = dibFill.getOrigin();
		// The origin is mapped into device space, so the texture tiles line up with the drawing no
		// matter what transform is current.
		g2d.getTransform().transform(origin, anchorPoint);
		// The anchor rectangle is one image in size, so the image repeats every width by height
		// pixels from the transformed origin.
		anchorRect.setRect(anchorPoint.getX(), anchorPoint.getY(), dib
				.getWidth(), dib.getHeight());
		if (FillRenderManager.isDebugEnabled()) {
			System.out
					.println("FillRenderManager.DIBFillRenderer.setFillSetting:  anchor rect="
							+ anchorRect);
		}
		// create the texture to be used
		texturePaint = Graphics2DFactory.createTexturePaint(dib.getImage(),
				anchorRect);
	}

	/**
	 * Returns the fill data.
	 * 
	 * @return The fill data.
	 */
	public GradientFill getFillData() {
		return super.getFill().getGradientFill();
	}

	/**
	 * Returns true if the fill is transparent -- that is if no fill will be
	 * done on the reenderer.
	 * 
	 * @return True if the fill is transparent.
	 */
	public boolean isTransparent() {
		// can't be transparent since I do have a fill
		return false;
	}

	public void applyPaint(CGraphics2D g2d) {
		g2d.setPaint(texturePaint);

	}

	public void renderRect(CGraphics2D g2d, PAN_Rectangle rect, Color pen) {
		if (FillRenderManager.isDebugEnabled()) {
			System.out
					.println("FillRenderManager.render(CGraphics2D, PAN_Rectangle, Color): rect="
							+ rect);
		}
		g2d.setPaint(texturePaint);
		g2d.fill(rect);
		// The outline is drawn only when a pen color is given, and it is drawn after the fill so
		// it stays on top.
		if (pen != null) {
			g2d.setColor(pen);
			g2d.draw(rect);
		}

	}

	public void renderArc(CGraphics2D g2d, PAN_Arc arc, Color pen, boolean doGfillEllipse) {
		g2d.setPaint(texturePaint);
		g2d.fill(arc);
		if (pen != null) {
			g2d.setColor(pen);
			g2d.draw(arc);
		}

	} // end renderArc

	TextureFillRenderer(FillRenderManager owner, ConstructorMarker marker) {
		this(owner);
	}

}
