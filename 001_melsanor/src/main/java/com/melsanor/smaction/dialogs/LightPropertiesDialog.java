/*
 * Edits one light of a LightProfile in a modal dialog that has a color button and intensity and
 * specularity sliders. Each change is written to the profile at once, and the parent
 * SMVueLightDialog's applyLight is called, so the scene shows the edit live. The color, intensity
 * and secondary intensity read at construction are kept so that any button other than OK can write
 * them back and reapply the light.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.ColorChooser;
import com.melsanor.dialogs.ComponentColorSetter;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.mrkaction.ColorSwatchIcon;
import com.melsanor.smaction.profiles.LightProfile;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.EventObject;

class LightPropertiesDialog extends VueBasicDialog implements ComponentColorSetter, CChangeListener, ActionListener {
	private static final String[] BUTTON_LABELS = {"OK", "CANCEL"};
	private VueFrame frame;
	private LightProfile profile;
	/**
	 * Index of the light within the profile; every profile get and set here passes it.
	 */
	private int lightIndex = -1;
	private CButton colorButton;
	private CSlider intensitySlider;
	private CSlider specularitySlider;
	private ColorChooser colorChooser = null;
	/**
	 * Snapshot taken at construction and restored when the dialog is dismissed with any button but
	 * OK.
	 */
	private Color savedColor;
	private double savedBrightness, savedSpecularity;
	private CLabel colorLabel, brightnessLabel, specularityLabel;
	private SMVueLightDialog parentDialog;

	public LightPropertiesDialog(SMVueLightDialog parent, LightProfile profile, int lightIndex) {
		super(parent.getFrame(), "LIGHT_PROPERTIES", BUTTON_LABELS, null, true);
		parentDialog = parent;
		frame = parent.getFrame();
		this.profile = profile;
		this.lightIndex = lightIndex;
		setDefaultCloseOperation(2);
		initComponents();
		setModal(true);
		// Opens at the screen position of the active view's client area.
		setLocation(frame.getActiveView().getVueBean().getClientArea().getLocationOnScreen());
		savedColor = profile.getLightPrimaryColor(lightIndex);
		savedBrightness = profile.getLightIntensity(lightIndex);
		savedSpecularity = profile.getLightSecondaryIntensity(lightIndex);
	}

	protected void initComponents() {
		colorButton = createColorButton(profile.getLightPrimaryColor(lightIndex));
		intensitySlider = GUIFactory.createSlider();
		// Both sliders run from 0.0 to 1.0, the scale of the profile intensities they are set from
		// in buildDialog.
		intensitySlider.setRealRange(0.0, 1.0);
		specularitySlider = GUIFactory.createSlider();
		specularitySlider.setRealRange(0.0, 1.0);
		colorLabel = createLabel("COLOR");
		brightnessLabel = createLabel("BRIGHTNESS");
		specularityLabel = createLabel("SPECULARITY");
	}

	protected void buildDialog() {
		super.buildDialog();
		// Clicks on the color button also reach a DropdownListener, besides this dialog, which
		// createColorButton already registered.
		ActionListener cbal = new DropdownListener(this);
		colorButton.addActionListener(cbal);
		CPanel colorPanel = GUIFactory.createPanel(new StackLayout(2, 0, 5, 0));
		colorPanel.add((Component) colorLabel);
		colorPanel.add((Component) colorButton);
		colorPanel.setBorder(null);
		// Each slider gets its starting value before this dialog is added as its change listener,
		// so setting that value cannot call stateChanged.
		intensitySlider.setRealValue(profile.getLightIntensity(lightIndex));
		intensitySlider.addChangeListener(this);
		specularitySlider.setRealValue(profile.getLightSecondaryIntensity(lightIndex));
		specularitySlider.addChangeListener(this);
		CPanel brightnessPanel = GUIFactory.createPanel(new StackLayout(1, 0, 0, 0));
		brightnessPanel.setBorder(null);
		brightnessPanel.add((Component) brightnessLabel);
		brightnessPanel.add((Component) intensitySlider);
		CPanel specularityPanel = GUIFactory.createPanel(new StackLayout(1, 0, 0, 0));
		specularityPanel.setBorder(null);
		specularityPanel.add((Component) specularityLabel);
		specularityPanel.add((Component) specularitySlider);
		CPanel mainPanel = GUIFactory.createPanel(new StackLayout(1, 0, 0, 10));
		mainPanel.add((Component) colorPanel);
		mainPanel.add((Component) brightnessPanel);
		mainPanel.add((Component) specularityPanel);
		addCenterComponent(mainPanel);
	}

	public void stateChanged(EventObject e) {
		if (e.getSource() == intensitySlider) {
			double brightness = intensitySlider.getRealValue();
			// A change of 0.0001 or less isn't written to the profile, but applyLight still runs.
			// For example, 0.50004 against a stored 0.5 leaves the profile at 0.5.
			if (Math.abs(profile.getLightIntensity(lightIndex) - brightness) > 0.0001) {
				profile.setLightIntensity(lightIndex, brightness);
			}
			parentDialog.applyLight();
		} else if (e.getSource() == specularitySlider) {
			double specularity = specularitySlider.getRealValue();
			if (Math.abs(profile.getLightSecondaryIntensity(lightIndex) - specularity) > 0.0001) {
				profile.setLightSecondaryIntensity(lightIndex, specularity);
			}
			parentDialog.applyLight();
		}
	}

	/**
	 * Index 0 is OK and keeps the live edits. Any other index restores the three saved values and
	 * reapplies the light before close().
	 */
	protected void buttonAction(int buttonIdx) {
		switch (buttonIdx) {
		case 0: //OK button
			setResult(true);
			break;
		default:
			setResult(false);
			profile.setLightPrimaryColor(lightIndex, savedColor);
			profile.setLightIntensity(lightIndex, savedBrightness);
			profile.setLightSecondaryIntensity(lightIndex, savedSpecularity);
			parentDialog.applyLight();
			break;
		}
		close();
	}

	protected CButton createColorButton(Color color) {
		return createColorButton(color, (ActionListener)this);
	}

	protected CButton createColorButton(Color color, ActionListener listener) {
		CButton button = GUIFactory.createButton("");
		button.setBorder(null);
		button.setPreferredSize(new Dimension(24,24));
		button.setIcon(createColorIcon(color));
		if (listener != null) {
			button.addActionListener(listener);
		}
		return (button);
	}

	protected CIcon createColorIcon(Color color) {
		return (new ColorSwatchIcon(color, 16));
	}

	/**
	 * Shared path for a chosen color: it refreshes the swatch icon, writes the color to the
	 * profile and reapplies the light, so color changes are live like the sliders.
	 */
	protected void setButtonColor(CButton button, Color color) {
		button.setIcon(createColorIcon(color));
		button.repaint();
		profile.setLightPrimaryColor(lightIndex, color);
		parentDialog.applyLight();
	}

	/**
	 * The component passed in must be a CButton, or the cast fails.
	 */
	public void applyColor(Component component, Color color) {
		setButtonColor((CButton)component, color);
	}

	// accessors used by the color button listener
	static ColorChooser setColorChooser(LightPropertiesDialog dialog, ColorChooser chooser) {
		// Returns the chooser it was given, so a caller can store it and use it in one expression.
		dialog.colorChooser = chooser;
		return chooser;
	}

	static VueFrame frameOf(LightPropertiesDialog dialog) {
		return dialog.frame;
	}

	static ColorChooser colorChooserOf(LightPropertiesDialog dialog) {
		return dialog.colorChooser;
	}
}
