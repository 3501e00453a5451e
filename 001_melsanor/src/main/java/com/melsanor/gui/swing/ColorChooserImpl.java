package com.melsanor.gui.swing;

import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;
import javax.swing.border.Border;

/**
 * This class implements the CColorChooser interface.
 *  
 */
public class ColorChooserImpl extends JColorChooser implements CColorChooser {

	/**
	 * Sets the border of the JColorChooser.
	 * @param border an object which inherits from the CBorder interface
	 */	
	public void setBorder(CBorder border){
		// Assumes the CBorder is also a Swing Border.
		super.setBorder((Border)border);
	}
	
    /** 
     * Shows a color chooser dialog. It is the responsibility of the caller 
     * to interpret null values. 
     *
     * @param parent, the owner
     * @param title, the title of the dialog
     * @param initialColor the initial selected color
     * @return A Color value for the selection is returned by the method.
     */
    public Color showCDialog( Component parent, String title, Color initialColor){
		// Blocks until closed; returns null when the dialog is cancelled.
		return JColorChooser.showDialog(parent,
                                          title ,
                                          initialColor);
    }

}
