/*
 * Non-modal dialog that edits a transparency value between 0 and 1 through a slider and a text
 * field, and passes each accepted value to the SMActionTransparency it was given. setTransparency
 * keeps the stored value, the slider position and the field text in step. Slider changes and field
 * entries both go through setTransparency and then call the action with the stored value. A
 * checkbox, read from and saved to the frame profile under SMView/DynamicTransparency, decides
 * whether slider drags apply continuously or only once adjusting stops.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.smaction.SMActionTransparency;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.EventObject;

public final class SMVueTransparencyDialog extends VueBasicDialog implements CChangeListener {
	private CButton helpButton;

	private CButton closeButton;

	private CSlider slider;

	private CLabel valueLabel;

	private CLabel minLabel;

	private CLabel maxLabel;

	private CTextField valueField;

	private CCheckBox dynamicCheckBox;

	SMActionTransparency action;

	private double transparency;

	public SMVueTransparencyDialog(VueFrame frame, SMActionTransparency transAction) {
		super(frame, "TRANSPARENCY", null, null, true);
		initComponents();
		setAction(transAction);
		setModal(false);
		// Puts the dialog at the on-screen top-left of the active view's client area; center()
		// below does nothing, so a call to it leaves this position.
		setLocation(frame.getActiveView().getVueBean().getClientArea().getLocationOnScreen());
	}

	public void center() {
	}

	protected void initComponents() {
		slider = GUIFactory.createSlider();
		// The 0..1 range matches the bounds that dialogAction enforces on typed values.
		slider.setRealRange(0, 1);
		slider.addChangeListener(this);
		minLabel = createLabel("TRANSPARENCY_MIN");
		maxLabel = createLabel("TRANSPARENCY_MAX");
		valueLabel = createLabel("VALUE");
		valueField = GUIFactory.createTextField();
		dynamicCheckBox = GUIFactory.createCheckBox();
		dynamicCheckBox.setText(getString("APPLYDYN"));
		dynamicCheckBox.setActionCommand(getString("APPLYDYN"));
		closeButton = createButton("CLOSE");
		closeButton.addActionListener(this);
		helpButton = createButton("HELP");
		helpButton.addActionListener(this);
	}

	protected void buildDialog() {
		super.buildDialog();
		CPanel slidePanel = GUIFactory.createPanel(new BorderLayout());
		slidePanel.setBorder(null);
		slidePanel.add((Component) minLabel, BorderLayout.WEST);
		slidePanel.add((Component) maxLabel, BorderLayout.EAST);
		slidePanel.add((Component) slider, BorderLayout.SOUTH);
		Dimension fieldDim = valueField.getPreferredSize();
		// Only the width is forced to 35, keeping the field's preferred height.
		fieldDim.width = 35;
		valueField.setPreferredSize(fieldDim);
		valueField.addActionListener(this);
		CPanel valuePanel = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
		valuePanel.setBorder(null);
		valuePanel.add((Component) valueLabel);
		valuePanel.add((Component) valueField);
		dynamicCheckBox.addActionListener(this);
		// Defaults to dynamic (true) when the profile has no entry yet.
		dynamicCheckBox.setSelected(getFrame().getProfile().getBoolean("SMView", "DynamicTransparency", true));
		CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5, true));
		buttonPanel.setBorder(null);
		buttonPanel.add((Component) closeButton);
		buttonPanel.add((Component) helpButton);
		CPanel slidePanel2 = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
		slidePanel2.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 10, 5)));
		slidePanel2.add((Component) slidePanel);
		slidePanel2.add((Component) valuePanel);
		CPanel buttonPanel2 = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
		buttonPanel2.setBorder(null);
		buttonPanel2.add((Component) dynamicCheckBox);
		buttonPanel2.add((Component) buttonPanel);
		CPanel main = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
		main.add((Component) slidePanel2);
		main.add((Component) buttonPanel2);
		addCenterComponent(main);
	}

	public void addNotify() {
		super.addNotify();
		valueField.selectAll();
		valueField.requestFocus();
	}

	public SMActionTransparency getAction() {
		return action;
	}

	public void setAction(SMActionTransparency action) {
		this.action = action;
	}

	public double getTransparency() {
		return transparency;
	}

	public void setTransparency(double transparency) {
		// The field is assigned before the slider is moved, so a change event raised by
		// setRealValue sees a difference of 0 and does not call the action a second time.
		this.transparency = transparency;
		slider.setRealValue(transparency);
		valueField.setText(formatNumberWithDigits(transparency, 4));
	}

	/**
	 * Every index falls through to the base handling; this dialog adds no button cases.
	 */
	protected void buttonAction(int controlIndex) {
		switch (controlIndex) {
		default:
			super.buttonAction(controlIndex);
			break;
		}
	}

	public void close() {
		// Saves the checkbox as "1" or "0" before closing, so the next dialog's buildDialog
		// restores it.
		getFrame().getProfile().add(
				new WIN_INIENTRY("SMView", "DynamicTransparency", dynamicCheckBox.isSelected() ? "1" : "0"));
		super.close();
	}

	protected void dialogAction(ActionEvent evt) {
		Object obj = evt.getSource();
		if (obj == valueField) {
			try {
				double val = Util.parseDouble(valueField.getText());
				// Out-of-range input is thrown into the same catch as unparsable text: typing 1.5
				// or "abc" shows the warning, reselects the field and leaves transparency and the
				// action unchanged.
				if (val < 0 || val > 1) {
					throw new Exception();
				}
				setTransparency(val);
				getAction().setTransparency(getTransparency());
			} catch (Exception ex) {
				String title = loadString("JVUE_SHORTNAME", "VueFrame");
				String msg = getString("INVALIDTRANSPARENCY");
				GUIFactory.createOptionPane().showMessageDialog(this, msg, title, 2);
				valueField.selectAll();
			}
		}
		if (obj == closeButton) {
			close();
		}
		if (obj == helpButton) {
			getFrame().showHelp();
		}
	}

	public void stateChanged(EventObject evt) {
		slider.getValueIsAdjusting();
		double val = slider.getRealValue();
		double diff = getTransparency() - val;
		// Applies only slider events that differ by more than 0.0001. For example, moving from 0.5
		// to 0.50005 is ignored. With the checkbox cleared, a drag applies only when the slider
		// reports it is no longer adjusting.
		if ((evt.getSource() == slider) && (dynamicCheckBox.isSelected() || (!slider.getValueIsAdjusting()))
				&& (Math.abs(diff) > 0.0001)) {
			setTransparency(val);
			getAction().setTransparency(getTransparency());
		}
	}
}
