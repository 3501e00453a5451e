/*
 * Wraps a single toolbar combo box as a menu action: the box is built on first attachment to a
 * toolbar, user selections are forwarded to choiceAction, and subclasses fill and select items
 * through setValues and setChoice. The updatingValues flag is shared state that mutes
 * actionPerformed while the code itself changes the box, so only user picks reach choiceAction.
 */
package com.melsanor.smaction;

import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionAbstractMenu;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

public abstract class SMActionCombo extends VueActionAbstractMenu
{

    protected CComboBox comboBox;
    private String label;
	private String tooltip;
    /**
     * True only while setChoice or setValues changes the box, so events they trigger are ignored.
     */
    private boolean updatingValues = false;

    public SMActionCombo(String tooltip_file) {
        this(tooltip_file, null);
    }

    public SMActionCombo(String tooltip_file, String combo_label) {
		label = combo_label;
        comboBox = null;

		tooltip = null;
		// Runs before any combo exists; the tooltip is kept and applied when the box is built in
		// addViewToContext.
		loadTooltip(tooltip_file);
    }

    // This is the main implementation of the base class.
    public void addViewToContext(Object c_context, String var_id) {
        if (c_context instanceof CToolBar) {
            registerContext(c_context);
            // The box is built once; later toolbars receive the same instance.
            if (comboBox == null) {
				comboBox = GUIFactory.createComboBox();
				comboBox.addActionListener(this);
				comboBox.setToolTipText(tooltip);
            }
            ((CToolBar) c_context).add(comboBox);
		}
	}

	public void removeViewFromContext(Object c_context)
	{
		if (c_context instanceof CToolBar && comboBox != null)
			((CToolBar)c_context).remove(comboBox);
	}

    // This is the main implementation of the base class.
    public void setEnabled(boolean isEnabled) {
        // Before a toolbar attaches the box, enabling has no effect.
        if (comboBox != null) {
            comboBox.setEnabled(isEnabled);
        }
    }

    protected void loadTooltip(String resource_id)
    {
		Object label = null;
        if ( resource_id != null && !resource_id.equals("") )
        {
			// With a null or empty id the tooltip stays null.
			tooltip = Resources.nextPart(Resources.loadStringBuffer(resource_id));
		}
    }

    // Overridden by derived classes; does nothing here.
    public void choiceAction(int index) {
    }

    /**
     * Needs a built combo; it is only reached from actionPerformed, whose events come from the
     * box.
     */
    private int getSelectedChoice() {
        return comboBox.getSelectedIndex();
    }

    // This is the only method that should be used to set the selected item.
    private void selectChoice(int choice) {
        if (comboBox != null) comboBox.setSelectedIndex(choice);
    }

    public void actionPerformed(ActionEvent ev) {
        if (updatingValues) {
            return;
        }

		Object source = ev.getSource();
		if(source != null && source instanceof CComboBox)
		{
			choiceAction(getSelectedChoice());
		}
		else
			Messages.error("Null source received from event "+ev);
    }

    public final void setChoice(int choice) {
        // Derived classes can use this method to set the new choice, but we don't
        // want them to fire the choiceAction.
        updatingValues = true;
        selectChoice(choice);
        updatingValues = false;
    }

	public final void resetValues()
	{
		if (comboBox != null)
			comboBox.removeAllItems();
	}

	public final void setPreferredSize(Dimension prefSize)
	{
		if (comboBox != null)
			comboBox.setPreferredSize(prefSize);
    }

    /**
     * A null or empty vector is passed on as null, which clears the box without adding items.
     */
    public final void setValues(Vector values) {
        Object[] theValues = null;

		if(values != null && values.size() > 0)
		{
			theValues = new Object[values.size()];
			values.copyInto(theValues);
		}
		setValues(theValues);
	}

    /**
     * Returns before the flag is set when no combo exists, so nothing changes.
     */
    public final void setValues(Object[] values) {
		// We make sure no event is fired while we update the combo box.
        if (comboBox == null)
            return;

        updatingValues = true;
		resetValues();
        comboBox.invalidate();

		if (values != null)
        {
            int w = 0, curr_w;
			for(int i = 0; i < values.length; i++) {
				// Null entries are skipped and neither added nor measured.
				if (values[i] != null) {
					comboBox.addItem(values[i]);
				    curr_w = comboBox.getFontMetrics(comboBox.getFont()).stringWidth(values[i].toString());
				    if ( w < curr_w )
				        w = curr_w;
				}
			}

            // If no item had visible width, the preferred size is left as it was.
            if ( w > 0 )
            {
                final int max_w = 200;
                if ( w > max_w )
                    w = max_w;
                Dimension d = comboBox.getPreferredSize();
                // Width is the widest item, capped at 200, plus the width of five X characters;
                // for example, a 250-pixel item gives 200 plus that padding.
                d.width = w + comboBox.getFontMetrics(comboBox.getFont()).stringWidth("XXXXX");  // pad a little bit
                comboBox.setPreferredSize(d);
            }
		}

        updatingValues = false;
    }
}
