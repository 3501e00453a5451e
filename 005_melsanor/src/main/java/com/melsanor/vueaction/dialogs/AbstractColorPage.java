/*
 * Base for configuration pages whose settings are colors, each shown as a small icon-only button
 * that opens a color picker popup when clicked. The page keeps a table from each button to its
 * current color. A chosen color comes back through onColorChosen, which redraws the button and
 * updates that table. Subclasses read the table with getButtonColor when they write settings back.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.ColorChosenListener;
import com.melsanor.dialogs.ColorPickerPopup;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;
import com.melsanor.mrkaction.ColorIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

public abstract class AbstractColorPage extends AbstractConfigPage implements
		ColorChosenListener, ActionListener {

	private ColorPickerPopup colorPopup = null;

	/**
	 * Maps each color button to its current color. A null color removes the entry, so
	 * getButtonColor returns null for a button that holds no color.
	 */
	private Hashtable buttonColors = new Hashtable();

	public AbstractColorPage(VueBasicDialog owner) {
		super(owner);
	}

	protected CButton createColorButton(Color color) {
		return createColorButton(color, this);
	}

	protected CButton createColorButton(Color color, ActionListener listener) {

		CButton button = GUIFactory.createButton("");
		button.setBorder(null); // give an invisible border

		button.setPreferredSize(new Dimension(24, 24));

		CIcon icon = createColorIcon(color);

		// The icon must be a ColorIcon: if an override of createColorIcon returns another kind of
		// CIcon, this cast throws ClassCastException.
		button.setName(((ColorIcon) icon).getName());

		button.setIcon(icon);

		if (listener != null) {
			button.addActionListener(listener);
		}

		// add the button to the color table
		if (color != null) {
			// Buttons created with a null color get no table entry until a color is chosen for
			// them.
			buttonColors.put(button, color);
		}

		return button;
	}

	protected CIcon createColorIcon(Color color) {
		return new ColorIcon(color, 16);
	}

	protected void setButtonColor(CButton button, Color color) {
		CIcon icon = createColorIcon(color);

		button.setIcon(icon);

		button.setToolTipText(button.getName() + " " + ((ColorIcon) icon).getName());

		button.repaint();

		// add the button to the color table
		if (color != null) {
			buttonColors.put(button, color);
		} else {
			buttonColors.remove(button);
		}
	}

	protected Color getButtonColor(CButton button)
	{
		return (Color) buttonColors.get( button );
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Component component = (Component) e.getSource();

		// find the position for the pop up
		Rectangle buttonRect = component.getBounds();

		// A new popup is created on every click and replaces the previous one in colorPopup.
		colorPopup = new ColorPickerPopup(this.getDialog(), component);
		colorPopup.setListener(this);

		colorPopup.showPopup(0, buttonRect.height);
	}

	@Override
	public void onColorChosen(Component source, Color color) {
		// set the appropriate color
		setButtonColor((CButton) source, color);

	}

}
