package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Draws images for a CGraphics2D; MSGraphics2D.createImageRenderer picks the implementation.
 */
public abstract class AbstractImageRenderer
{
  /**
   * Draws the image at (x, y) in user space through the state transform, with the state background
   * behind transparent pixels.
   */
  public abstract boolean drawImage(Image img, double x, double y, ImageObserver observer);

  /**
   * Draws the image stretched over R (user space) through Tx.
   *
   * @param clip optional clip rectangle in device coordinates
   * @param transparentColor optional color drawn as transparent
   */
  public abstract boolean drawImage(Image image, PAN_Rectangle R, Color bgColor,
                                    ImageObserver observer, Transform2D Tx,
                                    PAN_Rectangle clip, Color transparentColor);
}
