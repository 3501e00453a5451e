/*
 * Asks for a custom line thickness as a number in a text field and keeps it for the caller once
 * the first button is pressed with an in-range value. buildDialog creates the text field, so
 * buttonAction works only after the dialog is built. Out-of-range or unreadable input keeps the
 * dialog open for another try.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.text.ParseException;

public class LineThicknessDialog extends VueBasicDialog
{
	/**
	 * These bounds are public and static, so every instance shares them, and they are checked on
	 * each press of the first button.
	 */
	public static int minThickness = 1;
	public static int maxThickness = 10;
	// Number line thickness
	private CTextField thicknessField = null;
	/**
	 * Stays 0 until the first button is pressed, and afterwards holds the last parsed or raised
	 * value.
	 */
	private double thickness = 0;

	
	/**
	 * Constructor
	 * @param frame
	 */
	public LineThicknessDialog(VueFrame frame)
	{
		super(frame, "LINE_THICKNESS_CUSTOM");
	}
	
	/**
	 * @see com.melsanor.dialogs.VueBasicDialog#buildDialog
	 */
	protected void buildDialog()
	{
		super.buildDialog();	
		CPanel contentPanel = this.createContentPanel();
		this.addCenterComponent(contentPanel);
	}
	
	/**
	 * createContentPanel creates the panel with line thickness value
	 * @return		the created CPanel
	 */
	private CPanel createContentPanel()
	{
		CPanel contentPanel = GUIFactory.createPanel();
		StackLayout layout = new StackLayout(1, 0, 10, 10, true);
		contentPanel.setLayout(layout);
		contentPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

		// Number line thickness
		CLabel thicknessLabel = GUIFactory.createLabel(getBundleString("ASKINT"));
		thicknessField = GUIFactory.createTextField();
		thicknessField.setPreferredSize(new Dimension(150, 25));

		// Add Controls to the panel
		contentPanel.add((Component) thicknessLabel);		
		contentPanel.add((Component) thicknessField);
		return contentPanel;
	}
	
	/**
	 * getThickness retrieves the value of the thickness input.
	 *
	 * @return		double representation of the input thickness value
	 */
	public double getThickness()
	{
		return thickness;
	}

	/**
	 * @see com.melsanor.dialogs.VueBasicDialog#buttonAction
	 */
	public void buttonAction(int buttonID)
	{
		switch (buttonID)
		{
			case 0:
				{
					String value = thicknessField.getText().trim();
					try
					{
						thickness = Util.parseDouble(value);
						// A value below the minimum is raised to it and shown in the field, but
						// the dialog stays open. For example, 0.5 gives 1, and the user must
						// confirm again.
						if (thickness < minThickness)
						{
							thickness = minThickness;
							showFormattedMessage("ENTERRANGEINT",	 new String[] {formatNumber(minThickness), formatNumber(maxThickness)});
							thicknessField.setText(formatNumber(minThickness));
							return;
						}
						else if (thickness > maxThickness)
						{
							// For a value above the maximum, such as 12, the field is reset to 10
							// and the dialog stays open.
							showFormattedMessage( "ENTERRANGEINT",	new String[] {formatNumber(minThickness), formatNumber(maxThickness)});
							thicknessField.setText(formatNumber(maxThickness));
							return;
						}
					}
					catch (ParseException e)
					{
						// Unreadable text clears the field and keeps the dialog open.
						showError(getBundleString("ASKDOUBLE"));
						thicknessField.setText("");
						return;
					}
				}
				// Reached only for a value within the range, such as 2.5, which stays stored in
				// thickness.
				setResult(true);
				close();
				break;
			case 1:
				setResult(false);
				close();
				break;
		}
	}

	private void showError(String msg)
	{
		// This number is passed unchanged as the message type, and the frame's short name string
		// is used as the title.
		int type = 2;
		GUIFactory.createOptionPane().showMessageDialog(getClientArea(), msg, Resources.loadFrameString("JVUE_SHORTNAME"), type);
	}
}
