/*
 * Modal picker for one optional colour, where null stands for the profile's default colour.
 * setColor shows that default in the chooser when given null, OK keeps the chooser's colour and
 * flags a result only when it differs, and RESET clears the colour to null and always flags a
 * result.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;

public final class SMVueColorDialog extends VueBasicDialog {

	public static final String[] BUTTONS = { "OK", "RESET", "CANCEL" };
	
	private CColorChooser colorChooser = GUIFactory.createColorChooser();	
	/**
	 * Null until setColor or OK assigns a colour; RESET puts it back to null.
	 */
	private Color color = null;
	
	
	public SMVueColorDialog(VueFrame frame) {	  
		super(frame, "COLOR", BUTTONS, null, true);
		center();
	}

	protected void buildDialog() {	
		super.buildDialog();
		addCenterComponent(colorChooser);	
	}
	
	public Color getColor() {
		return color;
	}
	
	public void setColor(Color nColor) {
		color = nColor;
		Color shownColor = nColor;
		// A null colour shows the configured default for the frame's profile but keeps the stored
		// colour null.
		if(shownColor == null)
			shownColor = SMColorsConfiguration.getColor(
				getFrame().getProfile(), 
				1);
		colorChooser.setColor(shownColor.getRGB());
	}

    /**
     * <p>
     * Button Action
     * 
     * @param which
     *            int
     * 
     */
    protected void buttonAction(int which) {

        switch (which) {
			case 0: {
				Color acolor = colorChooser.getColor();
                // With a null stored colour, any chosen colour counts as a change.
                setResult(!acolor.equals(color));
                if(getResult())
					color = acolor;
				close();
				break;
			}
			case 1: {
				// The result is flagged even if the colour was already null.
				color = null;
                setResult(true);
                close();
                break;
			}
			default:
				super.buttonAction(which);
		}
	}
	
}
