package com.melsanor.mrkaction;

import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.MarkupView;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

/**
 * Base for toolbar actions shown as a combo box; picking an item calls choiceAction with its
 * zero-based index. The combo is created for the first toolbar context, and the same instance is
 * added to later ones.
 */
public abstract class MrkActionCombo extends MrkActionAbstractMenu {

    /**
     * Fixed 110 x 20 size, used as minimum, maximum and preferred until setValues widens the
     * preferred width.
     */
    public static final int COMBO_HEIGHT = 20;
    public static final int COMBO_WIDTH = 110;
    protected CComboBox comboBox;

    /** group passed to the constructor */
    private String label;
    private String toolTipText;

    /**
     * True while setValues rebuilds the items, so actionPerformed ignores the events this raises
     * and choiceAction does not run.
     */
    private boolean updatingValues = false;

    // ====================================================================================
    // CONSTRUCTOR
    // ====================================================================================

    /**
     * constructor
     * 
     * @param key
     *            resource key of the tooltip text
     */
    public MrkActionCombo(String key) {
        this(key, null);
    } // constructor

    /**
     * constructor
     * 
     * @param key
     *            resource key of the tooltip text
     * @param group
     */
    public MrkActionCombo(String key, String group) {
        super();
        label = group;
        comboBox = null;
        toolTipText = null;
        loadToolTip(key);
    } // constructor

    // ====================================================================================
    // ADD METHODS
    // ====================================================================================

    /**
     * Adds context to this combo.
     * 
     * @param context
     * @param type
     */
    public void addViewToContext(Object context, String type) {
        // Contexts other than CToolBar are ignored.
        if (context instanceof CToolBar) {
            registerContext(context);
            if (comboBox == null) {
                comboBox = GUIFactory.createComboBox();
                comboBox.addActionListener(this);
                comboBox.setToolTipText(toolTipText);
                Dimension dim = new Dimension(COMBO_WIDTH, COMBO_HEIGHT);
                comboBox.setMaximumSize(dim);
                comboBox.setPreferredSize(dim);
                comboBox.setMinimumSize(dim);
            }

            ((CToolBar) context).add(comboBox);
        }
    } // addViewToContext

    /**
     * Removes this combo from the given context.
     * 
     * @param context
     */
    public void removeViewFromContext(Object context) {
        if ((context instanceof CToolBar) && (comboBox != null)) {
            ((CToolBar) context).remove(comboBox);
        }
    } // removeViewFromContext

    // ====================================================================================
    // MISC METHODS
    // ====================================================================================

    /**
     * Enables or disables the combo box.
     * 
     * @see com.melsanor.mrkaction.MrkActionAbstractMenu#setEnabled(boolean)
     */
    public void setEnabled(boolean state) {
        // Only the combo is enabled or disabled; before the combo exists this does nothing.
        if (comboBox != null) {
            comboBox.setEnabled(state);
        }
    } // setEnabled

    /*
     * LOAD TOOL TIP FROM TXT RESOURCE FILE
     */
    protected void loadToolTip(String key) {
        // A null key leaves the tooltip null.
        if (key != null) {
            toolTipText = Resources.nextPart(Resources.loadStringBuffer(key));
        }
    } // loadToolTip

    /*
     * Get the combo's selected item
     */
    private int getSelectedChoice() {
        // Assumes comboBox is not null; only actionPerformed calls this.
        return comboBox.getSelectedIndex();
    }

    /*
     * Select the combo's choice
     */
    private void selectChoice(int choice) {
        if (comboBox != null) {
            comboBox.setSelectedIndex(choice);
        }
    }
    
    // ====================================================================================
    // ACTION PERFORMED
    // ====================================================================================
    /**
     * Perform the action for this class.
     * 
     * @see com.melsanor.mrkaction.MrkActionAbstractMenu#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {

        if (updatingValues) {
            return;
        }

        // check for the appropriate view type
        if (!(getFrame().getActiveView() instanceof MarkupView)) {
            return;
        }

        MarkupView vue = (MarkupView) getFrame().getActiveView();

        if (!vue.isMarkupMode()) {
            return;
        }

        Object source = event.getSource();
        if ((source != null) && (source instanceof CComboBox)) {
            // Any source other than a CComboBox is logged and ignored.
            choiceAction(getSelectedChoice());
        } else {
            Messages.error("Null source received from event " + event);
        }
    } // actionPerformed

    /**
     * set the current selected choice
     * 
     * @param choice
     */
    public final void setChoice(int choice) {
        selectChoice(choice);
    } // setChoice

    /**
     * Reset values in toolbar combo box.
     */
    public final void resetValues() {
        if (comboBox != null) {
            comboBox.removeAllItems();
        }
    } // resetValues

    /**
     * Set the combo's size
     * 
     * @param dim
     */
    public final void setPreferredSize(Dimension dim) {
        if (comboBox != null) {
            comboBox.setPreferredSize(dim);
        }
    }

    /**
     * set a list of options (with no choice selected)
     * 
     * @param values
     */
    public final void setValues(Object[] values) {
        // no combo box created yet
        if (comboBox == null) {
            return;
        }

        updatingValues = true;
        resetValues();
        comboBox.invalidate();

        if (values != null) {

            int maxLength = 0;
            int valLength;

            for (int i = 0; i < values.length; i++) {
                // Null entries are replaced with the string "null" in the caller's array itself.
                if ((values[i] == null) || (values[i].toString() == null)) {
                    values[i] = "null";
                }
                comboBox.addItem(values[i]);
                valLength = comboBox.getFontMetrics(comboBox.getFont())
                        .stringWidth(values[i].toString());
                if (maxLength < valLength) {
                    maxLength = valLength;
                }
            } // for

            // The widest item text is capped at 200 pixels, then the width of "XXXXX" is added.
            // For example, items 150 px wide with "XXXXX" at 40 px give a width of 190. Height is
            // kept. An empty or null array leaves the size unchanged.
            if (maxLength > 0) {
                if (maxLength > 200) {
                    maxLength = 200;
                }

                // calculate the size of the combo box, and set accordingly
                Dimension dimension = comboBox.getPreferredSize();
                dimension.width = maxLength
                        + comboBox.getFontMetrics(comboBox.getFont())
                                .stringWidth("XXXXX");
                comboBox.setPreferredSize(dimension);
            } // if
        } // if
        updatingValues = false;
    } // setValues

    /**
     * Invokes the sub-action whose number is given as a string.
     * 
     * @param str
     */
    public void invoke(String str) {

        // Accepts only an integer from 0 to item count - 1, otherwise throws
        // IllegalArgumentException. Requires comboBox to exist, since the range check reads its
        // item count.
        int subaction = 0;

        try {
            subaction = Integer.parseInt(str);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid string argument:  "
                    + str + ".  "
                    + "Must be valid sub-action number for this action.");
        } // catch

        if ((subaction < 0) || (subaction >= comboBox.getItemCount())) {
            throw new IllegalArgumentException(
                    "Invalid sub-action number "
                            + str
                            + " is out of range.  "
                            + "Must be >= 0 and < "
                            + comboBox.getItemCount()
                            + " for this action.");
        } // if

        // Calls choiceAction directly, skipping the markup-view checks in actionPerformed and
        // without selecting the item in the combo.
        choiceAction(subaction);

    } // invoke

    // ====================================================================================
    // CHOICE ACTION
    // ====================================================================================
    /**
     * Called with the selected choice; does nothing by default.
     * 
     * @param choice
     */
    public void choiceAction(int choice) {
    } // choiceAction

} // MrkActionCombo
