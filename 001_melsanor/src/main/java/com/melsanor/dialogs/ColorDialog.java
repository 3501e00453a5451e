/*
 * Puts a borderless color chooser in the centre of a dialog, passing the "COLOR" title and the OK
 * and CANCEL labels to the base dialog; getColor and setColor read and write the chooser's current
 * color.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;

public class ColorDialog extends VueBasicDialog
{

	public ColorDialog(VueFrame frame)
	{
		super(frame, "COLOR", BUTTONS, null, true);
		colorChooser = GUIFactory.createColorChooser();
	}

	protected void buildDialog()
	{
		super.buildDialog();
		colorChooser.setBorder(null);
		addCenterComponent(colorChooser);
	}

	public Color getColor()
	{
		return colorChooser.getColor();
	}

	public void setColor(Color color)
	{
		colorChooser.setColor(color);
	}

	public static final String BUTTONS[] = {
		"OK", "CANCEL"
	};
	private final CColorChooser colorChooser;

}
