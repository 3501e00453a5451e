package com.melsanor.mrkaction;

import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.DocumentView;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

/**
 * Base class for actions shown as a combo box in a toolbar.
 */
public abstract class MrkActionCombo extends com.melsanor.mrkaction.MrkActionAbstractMenu
{
    //Constants
    /**
     * Height of combo box.
     */
    public static final int COMBO_HEIGHT = 20;

    /**
     * Width of combo box.
     */
    public static final int COMBO_WIDTH = 110;

    //members
    /**
     * Combo box created and use by class.
     */
    protected CComboBox comboBox;

    //label passed to the constructor
    private String label;

    //tooltip for all combo boxes
    private String toolTipText;

    //flag indicates whether we're updating values in our combo box
    private boolean updatingValues = false;

    /**
     * Creates the action with the given resource key.
     */
    public MrkActionCombo(String key)
    {
        // Without a key no tooltip is loaded, so the combo box has none.
        this(key, null);
    }

    /**
     * Creates the action with the given resource key and label.
     */
    public MrkActionCombo(String key, String label)
    {
        this.label = label;
        this.comboBox = null;
        this.toolTipText = null;
        loadToolTip(key);
    }

    /**
     * Add the combo box of this action to the given toolbar.
     * @param view Object           a generic Object that may be matched
     *                              to this action's target context.
     * @param context              a String naming the view to add to.
     */
    @Override
    public void addViewToContext(Object view, String context)
    {
        if (view instanceof CToolBar)
        {
            registerContext(view);

            // One combo box is shared by every toolbar this action is added to; only the first
            // call creates it.
            if (comboBox == null)
            {
                comboBox = GUIFactory.createComboBox();
                comboBox.addActionListener(this);
                comboBox.setToolTipText(toolTipText);
                // Same minimum, preferred and maximum size so toolbar layouts keep it at 110 by
                // 20.
                Dimension dims = new Dimension(COMBO_WIDTH, COMBO_HEIGHT);
                comboBox.setMaximumSize(dims);
                comboBox.setPreferredSize(dims);
                comboBox.setMinimumSize(dims);
            }

            ((CToolBar) view).add(comboBox);
        }
    } //end addViewToContext

    /**
     * Remove all views for this action from given object (context).
     * (See addViewToContext()).
     * @param view Object a generic Object that may be a view associated with
     *              the context.
     */
    @Override
    public void removeViewFromContext(Object view)
    {
        if (view instanceof CToolBar && comboBox != null)
        {
            ((CToolBar) view).remove(comboBox);
        }
    }

    /**
     * Set the enabled state of this action.
     * @param enable true to enable, false to disable.
     */
    @Override
    public void setEnabled(boolean enable)
    {
        // Does nothing until addViewToContext has created the combo box.
        if (comboBox != null)
        {
            comboBox.setEnabled(enable);
        }
    }

    /**
     * Load tooltip text from the resource.
     * @param key  key to description.
     */
    protected void loadToolTip(String key)
    {
        String desc = null;
        if (key != null)
        {
            // The tooltip comes from the next part of the resource string for the key; the local
            // desc is never used.
            this.toolTipText = Resources.nextPart(Resources.loadStringBuffer(key));
        }
    }

    /**
     * Get the index of the selected item in the combo box.
     * @return the index of the selected item in the combo box.
     */
    private int getSelectedChoice()
    {
        // Throws NullPointerException if called before the combo box exists; actionPerformed only
        // runs once it does.
        return this.comboBox.getSelectedIndex();
    }

    /**
     * Select the item at the given index in the combo box.
     * @param index the index of the item to select.
     */
    private void selectIndex(int index)
    {
        if (this.comboBox != null)
        {
            this.comboBox.setSelectedIndex(index);
        }
    }

    /**
     * Invoked when a selection changes in drop down list.
     * @param event ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Adding and removing items fires action events; this flag stops them from triggering
        // choiceAction.
        if (updatingValues)
        {
            //ignore any events
            return;
        }

        //don't want this action getting set in modes where it doesn't
        // make sense.
        if (!(getFrame().getActiveView() instanceof DocumentView))
        {
            return;
        }
        if (!((DocumentView) getFrame().getActiveView()).isActionEnabled())
        {
            return;
        }

        Object source = event.getSource();
        if (source == null || !(source instanceof CComboBox))
        {
            Messages.error("Null source received from event " + event);
            return;
        }
        choiceAction(getSelectedChoice());
    }

    /**
     * Set the current choice to the specified index.
     * @param i int
     */
    public final void setChoice(int i)
    {
        selectIndex(i);
    }

    /**
     * Remove all the values from this combo box.
     */
    public final void resetValues()
    {
        if (this.comboBox != null)
        {
            this.comboBox.removeAllItems();
        }
    }

    /**
     * Set the preferred size of this combo box.
     * @param dim Dimension
     */
    public final void setPreferredSize(Dimension dim)
    {
        if (comboBox != null)
        {
            comboBox.setPreferredSize(dim);
        }
    }

    /**
     * This method assignes a set of values to the current combo box.
     * @param items Object[]
     */
    public final void setValues(Object[] items)
    {
        if (this.comboBox == null)
        {
            return;
        }

        // Must be set before removing items, which fires selection events that are to be ignored.
        this.updatingValues = true;

        //call resetValues to get all information out
        resetValues();
        //invalidate to update the screen
        this.comboBox.invalidate();

        //add the items
        if (items != null)
        {
            //update length for the largest string in a list
            int maxWidth = 0;
            for (int j = 0; j < items.length; j++)
            {
                // Null items, or items whose toString returns null, become the string "null" in
                // the array itself, which changes the caller's array.
                if (items[j] == null || items[j].toString() == null)
                {
                    items[j] = "null";
                }
                comboBox.addItem(items[j]);
                int len = comboBox.getFontMetrics(comboBox.getFont()).stringWidth(items[j].toString());
                if (maxWidth < len)
                {
                    maxWidth = len;
                }
            }

            //update width!
            if (maxWidth > 0)
            {
                // Text width is capped at 200 pixels; the padding is the width of five "X"
                // characters, so a 250 pixel item gives 200 plus that padding.
                if (maxWidth > 200)
                {
                    maxWidth = 200;
                }

                Dimension dim = comboBox.getPreferredSize();
                dim.width = maxWidth + comboBox.getFontMetrics(comboBox.getFont()).stringWidth("XXXXX");
                comboBox.setPreferredSize(dim);
            }
        } //end if

        // Not in a finally block; if an exception is thrown above, the flag stays set and later
        // selections are ignored.
        this.updatingValues = false;
    } //end setValues

    /**
     * This method contains code to execute the associated action.
     * Sub classes should override this method and take appropriate action.
     * @param i int
     */
    public void choiceAction(int i)
    {
    }

    /**
     * Invokes the sub-action whose number is given as a string.
     * @param str String line to invoke on.
     */
    @Override
    public void invoke(String str)
    {
        int itemNum = -1;
        try
        {
            itemNum = Integer.parseInt(str);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Invalid string argument:  " + str + ".  "
                    + "Must be valid sub-action number for this action.");
        }

        // The valid range is 0 to itemCount - 1; with no combo box created this throws
        // NullPointerException.
        if (itemNum < 0 || itemNum >= this.comboBox.getItemCount())
        {
            throw new IllegalArgumentException("Invalid sub-action number " + str + " is out of range.  "
                    + "Must be >= 0 and < " + this.comboBox.getItemCount() + " for this action.");
        }

        choiceAction(itemNum);
    }
}
