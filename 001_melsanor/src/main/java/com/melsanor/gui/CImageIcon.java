package com.melsanor.gui;

import java.awt.Image;

/**
 * Icon that holds an image.
 */
public interface CImageIcon extends CIcon
{
	/**
	 * The AWT Image, so it can be drawn with Graphics.drawImage.
	 */
	Image getImage();
}
