/*
 * Configuration page for two colors, the 2D background and the measurement color, each edited
 * through a color button from the base page. On its first call getPage builds the buttons from the
 * configuration's current values and then returns the same cached component, so setConfiguration
 * must come first. updateProperties writes back each color held in the base page's table.
 * setReadOnly stores the flag and also enables or disables any buttons that already exist.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.BackgroundColorConfiguration;
import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.util.Resources;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;

public class Colors2DPage extends AbstractColorPage {

	private CButton backgroundButton = null;

	private CButton measureButton = null;

	private CLabel backgroundLabel = null;

	boolean readOnly = false;

	private Configuration configuration = null;

	private Component page = null;

	public Colors2DPage(VueBasicDialog owner) {
		super(owner);

	}

	protected void initButtons() {
		// Index 1 of the background color configuration holds the 2D background; updateProperties
		// writes back to the same index.
		backgroundButton = createColorButton(configuration
				.getBackColorConfiguration().getColor(1));

		backgroundButton.setName(Resources.loadString(
				"COLORS2DCONFIGURATION_BACKGROUND", "VueDialog"));

		// The name set by createColorButton is replaced first, so the tooltip reads the label
		// followed by the color name, the same form setButtonColor uses after a pick.
		backgroundButton.setToolTipText(backgroundButton.getName() + " "
				+ backgroundButton.getCIcon().getName());

		EcadConfiguration ecadConfiguration = configuration
				.getEcadConfiguration();

		// The measure color is stored as an int RGB value, converted to a Color here and back with
		// getRGB when saving.
		measureButton = createColorButton(new Color(ecadConfiguration
				.getMeasureColor()));

		measureButton.setName(Resources.loadString(
				"COLORS2DCONFIGURATION_MESUREMENT", "VueDialog"));

		measureButton.setToolTipText(measureButton.getName() + " "
				+ measureButton.getCIcon().getName());

		// readOnly may have been set before the buttons existed, so it is applied here as well.
		backgroundButton.setEnabled(!readOnly);
		measureButton.setEnabled(!readOnly);
	}

	@Override
	public Component getPage() {
		// Built once, so the buttons and the colors in their table persist across calls.
		if (page != null) {
			return page;
		}

		initButtons();

		FormLayout layout = new FormLayout(
				"pref, 10dlu, pref",
				"pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");

		PanelBuilder builder = new PanelBuilder(layout);
		builder.C();

		CellConstraints cc = new CellConstraints();

		builder.d(this.getResource("BACKGROUND_NOACCKEY"), cc.a(1,
				1));
		builder.a(backgroundButton, cc.a(3, 1));

		builder.d(this.getResource("MEASURE"),
				cc.a(1, 3));
		builder.a(measureButton, cc.a(3, 3));

		page = builder.B();

		return page;
	}

	@Override
	public void setReadOnly(boolean isReadOnly) {
		this.readOnly = isReadOnly;

		if (backgroundButton != null) {
			backgroundButton.setEnabled(!isReadOnly);
		}

		if (measureButton != null) {
			measureButton.setEnabled(!isReadOnly);
		}
	}

	@Override
	public void setConfiguration(Configuration config) {

		this.configuration = config;

	}

	@Override
	public void updateProperties() {
		BackgroundColorConfiguration backconfig = configuration
				.getBackColorConfiguration();

		// The buttons must already exist, since looking up a null key in the Hashtable throws
		// NullPointerException; a null color leaves the stored value unchanged.
		Color backColor = this.getButtonColor(backgroundButton);

		if (backColor != null) {
			backconfig.setColor(1,
					backColor);
		}

		// Update for Measure Color.
		EcadConfiguration ecadConfig = configuration.getEcadConfiguration();

		Color measureColor = this.getButtonColor(measureButton);

		if (measureColor != null) {
			ecadConfig.setMeasureColor(measureColor.getRGB());
		}

	}

	@Override
	public String getName() {
		return getResource("COLORS");
	}

	@Override
	public String getTitle() {
		return getResource("2D-COLORS");
	}

}
