/*
 * Makes Swing's ImageIcon usable as a CImageIcon, built from a URL, raw image bytes or an existing
 * Image.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CImageIcon;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An ImageIcon that implements the CImageIcon interface.
 */
class ImageIconImpl extends ImageIcon implements CImageIcon{
	
	ImageIconImpl(URL location) { super( location ); }
	ImageIconImpl(byte[] imageData){ super (imageData); }
	ImageIconImpl(Image image){ super (image); }	
}
