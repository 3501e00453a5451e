/*
 * Edits a whole set of named colours with one chooser, where radio buttons pick which entry of
 * COLOR_KEYS the chooser currently shows. All edits go to a duplicate of the given configuration,
 * so Cancel leaves the original alone. Switching entries first stores the chooser's colour into
 * the working copy for the entry being left. OK copies the working set into the original object in
 * place when they differ, and the button at index 2 restores default colours while keeping the
 * selected entry.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

public class SMVueColorOptionDialog extends VueBasicDialog 
{

	public static final String[] COLOR_KEYS =
	{
		"BACKGROUND", "ENTITY_DEF",
		"SELECTION",
		"SECTION_EDGES",
		"SECTION_FILL_HATCH",
		"SECTION_FILL",
		"MEASURE",
		"VERTEX_HIGHLIGHT",
		"EDGE_HIGHLIGHT",
		"FACE_HIGHLIGHT",
		"MINDIST_SET1",
		"MINDIST_SET2"
	};

	public static final String[] BUTTONS = { "OK", "CANCEL", "RESET" };


	private CColorChooser colorChooser = GUIFactory.createColorChooser();

	/**
	 * Each button's array index is the entry index passed to setCurrent, so order must match
	 * COLOR_KEYS.
	 */
	private CRadioButton radioButtons[] = new CRadioButton[COLOR_KEYS.length];
    private CButtonGroup radioGroup = GUIFactory.createButtonGroup();

	private SMColorsConfiguration original;
	private SMColorsConfiguration working;

	/**
	 * Constructor.
	 * 
	 * @param frame
	 *            VueFrame
	 */
	public SMVueColorOptionDialog(VueFrame frame, SMColorsConfiguration conf) 
	{
		super(frame, "COLOR_OPTIONS", BUTTONS, null, true);
		// A null configuration is replaced by a fresh default one; the caller then has no
		// reference to the object that OK updates.
		original = conf;
		if(original == null)
		{
			original = new SMColorsConfiguration();
		}
		// The working copy takes every edit; the original changes only when OK copies into it.
		working = original.duplicate();
		setModal(true);
		center();
	}

	/**
	 * Builds the dialog.
	 */
	protected void buildDialog() 
	{
		super.buildDialog();

		colorChooser.setBorder(GUIFactory.createEmptyBorder(new Insets(10,10,10,10)));
		colorChooser.setColor(getOriginal().getCurrentColor());
		addCenterComponent(colorChooser);

		CTitledBorder titledBorder = GUIFactory.createTitledBorder(this.getBundleString("COLOR_"));
		CPanel tmpPanel = GUIFactory.createPanel(new GridLayout(COLOR_KEYS.length, 1, 5, 5));
		tmpPanel.setBorder(titledBorder);
		for(int i=0; i<COLOR_KEYS.length; i++) 
        {
            radioButtons[i] = GUIFactory.createRadioButton();
			String key = Resources.getText(getBundleString(COLOR_KEYS[i]));
            // The button is labelled and given an action command only when the bundle has an entry
            // for the key.
            if(getBundleString(COLOR_KEYS[i]) != null) 
			{
                radioButtons[i].setText(key);
                radioButtons[i].setActionCommand(key);
            }
			radioButtons[i].setFont(m_fontPlain);
            if(radioGroup != null)
			{
                radioGroup.add(radioButtons[i]);
			}
            radioButtons[i].addActionListener(this);
   	        tmpPanel.add(radioButtons[i]);
        }
		// The chooser colour and the selected radio both start from the original's current entry.
		radioButtons[getOriginal().getCurrent()].setSelected(true);
		addEastComponent(tmpPanel);
		addEastComponent(this.getPrimaryPanel());
	}

	private SMColorsConfiguration getOriginal() 
	{
		return original;
	}

	private SMColorsConfiguration getWorking() 
	{
		return working;
	}

    /**
     * <p>
     * Button Action
     * 
     * @param which
     *            int
     * 
     */
    protected void buttonAction(int which) 
    {

        switch (which)
		{
			case 0:
				// The chooser's latest colour is not yet stored for the current entry, so it is
				// written before the comparison.
				getWorking().setCurrentColor(colorChooser.getColor().getRGB());
                setResult(!getOriginal().equals(getWorking()));
                if (getResult())
                {
                    // Copies into the existing original object, so a caller holding that object
                    // sees the new colours.
                    getOriginal().copy(getWorking());
                }
				close();
				break;
			case 2:
				// A fresh configuration replaces all edited colours, but the selected entry is
				// carried over so the radio selection still matches.
				int selected = working.getCurrent();
				working = new SMColorsConfiguration();
				working.setCurrent(selected);
				colorChooser.setColor(getWorking().getCurrentColor());
				break;
			default:
				super.buttonAction(which);
		}
	}

	protected void dialogAction(ActionEvent e) 
	{
		Object source = e.getSource();
		int index = -1;
		while ((source != radioButtons[++index]) && (index < radioButtons.length));
		if(index < radioButtons.length)
		{
			// The chooser colour is saved into the entry being left before the new entry becomes
			// current and its colour is loaded.
			getWorking().setCurrentColor(colorChooser.getColor().getRGB());
			getWorking().setCurrent(index);
			colorChooser.setColor(getWorking().getCurrentColor());
		}
	}

	private CPanel addTitledPanel(Container parent, String title, int x, int y, int width, int height) 
	{
		CTitledBorder titledBorder = GUIFactory.createTitledBorder(this.getBundleString(title));
		CPanel tmpPanel = GUIFactory.createPanel(null);
		tmpPanel.setBorder(titledBorder);
		tmpPanel.setBounds(x, y, width, height);
		
		parent.add((Component) tmpPanel);
		return tmpPanel;
	}

}
