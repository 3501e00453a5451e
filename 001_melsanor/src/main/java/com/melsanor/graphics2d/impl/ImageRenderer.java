/*
 * Draws images by concatenating one AffineTransform per call, built from a Transform2D and a
 * placement, onto the Graphics2D transform for a drawImage at the origin, then restoring it. A
 * transparent color first gets matching pixels cleared in an ARGB copy.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.graphics2d.base.AbstractImageRenderer;
import com.melsanor.graphics2d.base.GeometryScratch;
import com.melsanor.graphics2d.base.GraphicsState;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * Draws images with the Java 2D API, letting the Graphics2D apply the transform.
 */
class ImageRenderer extends AbstractImageRenderer
{
	private final Graphics2D graphics;
	private final GraphicsState state;
	private final AwtShapeConverter converter;

	ImageRenderer(Graphics graphics, GraphicsState state, GeometryScratch scratch,
			AwtShapeConverter converter)
	{
		this.graphics = (Graphics2D) graphics;
		this.state = state;
		this.converter = converter;
	}

	public boolean drawImage(Image img, double x, double y, ImageObserver observer)
	{
		AffineTransform at = new AffineTransform(converter.toAffineTransform(state.getTransform()));
		// Places the image origin at (x, y) in user space: with a state scale of 2 and x = 10 it
		// lands at device x 20.
		at.translate(x, y);
		return draw(img, at, state.getBackground(), observer);
	}

	/**
	 * The clip is left to the Graphics2D. Pixels of transparentColor are drawn transparent.
	 */
	public boolean drawImage(Image image, PAN_Rectangle R, Color bgColor, ImageObserver observer,
			Transform2D Tx, PAN_Rectangle clip, Color transparentColor)
	{
		int w = image.getWidth(observer);
		int h = image.getHeight(observer);
		// A size of -1 means the image is not loaded yet; nothing is drawn and false is returned.
		if ( w <= 0 || h <= 0 )
			return false;
		if ( transparentColor != null )
			image = withTransparentColor(image, w, h, transparentColor);
		AffineTransform at = new AffineTransform(converter.toAffineTransform(Tx));
		at.translate(R.getX(), R.getY());
		// A 100x50 image in R of width 200 and height 25 is scaled by 2 and 0.5, moved to R's
		// corner, then mapped by Tx.
		at.scale(R.getWidth() / w, R.getHeight() / h);
		return draw(image, at, bgColor, observer);
	}

	private boolean draw(Image img, AffineTransform at, Color bgColor, ImageObserver observer)
	{
		AffineTransform saved = graphics.getTransform();
		try
		{
			graphics.transform(at);
			return graphics.drawImage(img, 0, 0, bgColor, observer);
		}
		finally
		{
			// Restored in finally so a failing drawImage still leaves the Graphics2D transform as
			// it was.
			graphics.setTransform(saved);
		}
	}

	/**
	 * Copies the image with every pixel of the given color made fully transparent.
	 */
	private static Image withTransparentColor(Image image, int w, int h, Color color)
	{
		BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		try
		{
			g.drawImage(image, 0, 0, null);
		}
		finally
		{
			g.dispose();
		}
		// Alpha is masked off on both sides so only RGB is compared; matching pixels become 0,
		// which is transparent in ARGB.
		int rgb = color.getRGB() & 0xffffff;
		for ( int y = 0; y < h; y++ )
			for ( int x = 0; x < w; x++ )
				if ( (copy.getRGB(x, y) & 0xffffff) == rgb )
					copy.setRGB(x, y, 0);
		return copy;
	}
}
