package com.melsanor.gui.swing;

import com.melsanor.gui.CComboBox;
import com.melsanor.gui.border.CBorder;

import javax.swing.JComboBox;
import javax.swing.border.Border;

/**
 * The Swing side of <code>CComboBox</code>.
 */
class SComboBox extends JComboBox implements CComboBox
{
    SComboBox()
    {
        super();
    }

    SComboBox(Object[] items)
    {
        super(items);
    }

    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }

    public Object getCSelectedItem()
    {
        // On an editable box this can be typed text that is not in the list.
        return getSelectedItem();
    }

    /**
     * Shows the object in the editor of an editable combo box without selecting it.
     */
    public void setEditorItem(Object anObject)
    {
        // On a box that is not editable the editor is not shown, so this has no visible effect.
        getEditor().setItem(anObject);
    }
}
