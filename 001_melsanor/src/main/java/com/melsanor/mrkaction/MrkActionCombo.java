package com.melsanor.mrkaction;

import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueInternalFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

/***
 * <p>Generic markup action class that allows the addition of a combo box to a
 * toolbar.</p>
 */


public abstract class MrkActionCombo extends MrkActionAbstractMenu {

    // default combo box height
    public static final int COMBO_HEIGHT = 20;

    // default combo box width
    public static final int COMBO_WIDTH  = 110;


    // the combo box
    protected CComboBox comboBox;

    // the tool tip
    private String toolTipText;

    // the help key
    private String helpKey;

    // values are being updated
    private boolean updatingValues = false;


    /***
     * <p>The constructor for a generic action class to support combo boxes.</p>
     */
    public MrkActionCombo(String keyName) {
        // No help key is set when this constructor is used.
        this(keyName, null);
    }

    public MrkActionCombo(String keyName, String helpKey) {
        this.helpKey = helpKey;
        this.comboBox = null;
        this.toolTipText = null;
        loadToolTip(keyName);
    }


    /***
     * <p>Register the CToolBar and add the combo box to it.</p>
     *
     * @param component the CToolBar
     * @param buttonName the button name
     */
    public void addViewToContext(Object component, String buttonName) {
        if (component instanceof CToolBar) {
            registerContext(component);
            if (comboBox == null) {
                comboBox = GUIFactory.createComboBox();
                // The combo box is created only once and shared by every toolbar it is added to.
                comboBox.addActionListener(this);
                comboBox.setToolTipText(toolTipText);
                Dimension d = new Dimension(COMBO_WIDTH, COMBO_HEIGHT);
                comboBox.setMaximumSize(d);
                comboBox.setPreferredSize(d);
                comboBox.setMinimumSize(d);
            }
            ((CToolBar)component).add(this.comboBox);
        }
    }


    /***
     * <p>Remove the combo box from the CToolbar.</p>
     *
     * @param component the CToolbar
     */
    public void removeViewFromContext(Object component) {
        if (component instanceof CToolBar && this.comboBox != null) {
            ((CToolBar)component).remove(this.comboBox);
        }
    }


    /***
     * <p>Set the enabled value on the combo box.</p>
     *
     * @param value whether or not the combo box should be enabled
     */
    public void setEnabled(boolean value) {
        if (comboBox != null) {
            comboBox.setEnabled(value);
        }
    }


    /***
     * <p>Load the tool tip from the string resource.</p>
     *
     * @param keyName the string resource key
     */
    protected void loadToolTip(String keyName) {
        StringBuffer buffer = null;
        if (keyName != null) {
            buffer = Resources.loadStringBuffer(keyName);
            toolTipText = Resources.nextPart(buffer);
        }
    }
       
    
    /***
     * <p>Get the current index of the selected item.</p>
     */
    private int getSelectedIndex() {
        return comboBox.getSelectedIndex();
    }


    /***
     * <p>Select the proper combo box item specified by the index.</p>
     *
     * @param index the index of the item to be selected
     */
    private void selectIndex(int index) {
        if (comboBox != null) {
            comboBox.setSelectedIndex(index);
        }
    }


    /***
     * <p>Handles combo box actions; does nothing by default.</p>
     * 
     * @param choice the menu choice
     */
    public void choiceAction(int choice) {}
        

    /***
     * <p>This method is called when a combo box action occurs.</p>
     *
     * @param event the ActionEvent
     */
    public void actionPerformed(ActionEvent event) {
        // This ignores the events that setValues causes while it rebuilds the items.
        if (updatingValues) { return; }

        // Combo actions apply only when the selected frame is a viewer frame in markup mode.
        if (!(getFrame().getActiveView() instanceof VueInternalFrame)) { return; }
        if (!((VueInternalFrame)getFrame().getActiveView()).isMarkupMode()) { return; }
        Object eventObject = event.getSource();
        if (eventObject != null && eventObject instanceof CComboBox) {
            choiceAction(getSelectedIndex());
        } else {
            Messages.error("Null source received from event " + event);
        }
    }


    /***
     * <p>Sets the specified choice to be selected.</p>
     * 
     * @param choice the choice
     */
    public final void setChoice(int choice) {
        selectIndex(choice);
    }    


    /***
     * <p>Remove all the items from the combo box.</p>
     */
    public final void resetValues() {
        if (comboBox != null) {
            comboBox.removeAllItems();
        }
    }
    
    
    /***
     * <p>Set this combo box's preferred size.</p>
     */
    public final void setPreferredSize(Dimension dim){
        if (comboBox != null) {
            comboBox.setPreferredSize(dim);
        }
    }

    
    /***
     * <p>Sets the combo box values.</p>
     *
     * @param values the array of values
     */
    public final void setValues(Object []values) {
        if (comboBox == null) { return; }
        // The guard flag is set before items are removed or added, because those changes fire
        // action events.
        updatingValues = true;
        resetValues();
        comboBox.invalidate(); 
        if (values == null) {
            // Reset the flag on the early return as well, or every later action would be ignored.
            updatingValues = false;
            return;
        }
        int itemWidth = 0;
        for (int i = 0; i < values.length; i++){
            if (values[i] == null || values[i].toString() == null){
                // Null entries are replaced with "null" in the caller's array so that measuring
                // their width cannot fail.
                values[i] = "null";
            }
            comboBox.addItem(values[i]);
            int itemSize = comboBox.getFontMetrics(comboBox.getFont()).stringWidth(values[i].toString());
            if (itemWidth < itemSize){
                itemWidth = itemSize;
            }
        }
        if (itemWidth > 0){
            // The width is capped at 200 pixels, then the width of "XXXXX" is added as padding.
            // For example, text 150 wide becomes 150 plus that padding.
            if (itemWidth > 200){
                itemWidth = 200;
            }
            Dimension dim = comboBox.getPreferredSize();
            dim.width = itemWidth + comboBox.getFontMetrics(comboBox.getFont()).stringWidth("XXXXX"); 
            setPreferredSize(dim);
        }
        updatingValues = false;
    }
}
