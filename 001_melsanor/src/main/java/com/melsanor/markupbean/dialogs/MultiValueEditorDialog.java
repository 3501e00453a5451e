package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Dialog for choosing several values from a pick list; unless constrained, extra comma-separated
 * values can also be typed in. Selection is kept as one boolean per entry in m_pickList, so the
 * two arrays always have the same length.
 */
class MultiValueEditorDialog extends MarkupDialog implements ActionListener {

    private CTable m_table = null;
    private MultiValueTableModel m_model = null;
    private CTextField m_newValueTextField = null;
    private CButton m_okButton = GUIFactory.createButton();
    private CButton m_cancelButton = GUIFactory.createButton();
    String[] m_pickList;
    private boolean m_isConstrained;
    boolean[] m_state;

    static final long serialVersionUID = -2433241363904373819L;

    //if currentValues is null then no items will be selected
    public MultiValueEditorDialog(Frame parent, String title, String[] pickList, String currentValues, boolean isConstrained) {
        super(parent, title);
        // Must run before buildUi, because the table model is created there and reads m_pickList
        // and m_state.
        initPickList(pickList, currentValues);
        // Set before buildUi, which reads it to decide whether the typed-value field is created.
        m_isConstrained = isConstrained;
        setResizable(true);
        setLocationRelativeTo(parent);
        buildUi();
    }

    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == m_okButton) {
            setResult(true);
            close();
        } else if (source == m_cancelButton) {
            close();
        }
    }

    /**
     * Current values not already in the pick list are appended to it, so a saved value outside the
     * list still shows up and stays checked. Example: pick list {A,B} with current "B, C" gives
     * entries {A,B,C} with B and C checked.
     */
    private void initPickList(String[] pickList, String currentValues) {
        Vector<String> allValues = new Vector<String>();

        //Parse the current values (if they exist)
        String[] currentValueArray = parseValues(currentValues);

        //Merge the pick list and current value array into one group
        mergeValues(pickList, currentValueArray, allValues);

        //Transfer the vector that contains all possible values to the pick list array
        m_pickList = new String[allValues.size()];
        // copyInto keeps the merged order: pick list entries first, then appended current values.
        allValues.copyInto(m_pickList);

        //Setup the state array
        m_state = new boolean[allValues.size()];

        //Set the state values for the current values
        for (int i = 0; (currentValueArray != null) && (i < currentValueArray.length); i++) {
            //Determine the index of the current value
            int index = allValues.indexOf(currentValueArray[i]);
            // indexOf finds the first match, so a value listed twice in the pick list only checks
            // its first row.
            if (index >= 0) {
                m_state[index] = true;
            }
        }
    }

    protected void buildUi() {

        m_table = GUIFactory.createTable();
        // 0 turns column auto-resize off, so the preferred widths set below are kept.
        m_table.setAutoResizeMode(0);
        m_table.setColumnReorderingAllowed(false);
        m_model = new MultiValueTableModel(this);
        m_table.setModel(m_model);
        m_table.setHeaderAutoCheck(true);
        // Column 0 gets a tri-state check box as its header; together with setHeaderAutoCheck this
        // presumably lets the header toggle every row.
        m_table.setColumnTitles(new Object[]{GUIFactory.createTriStateCheckBox(), MultiValueTableModel.getColumnNames(m_model)[1]});
        m_table.setPreferredColumnWidth(0, 25);
        m_table.setPreferredColumnWidth(1, 170);


        CScrollPane tableScrollPane = GUIFactory.createScrollPane();
        tableScrollPane.setViewportView((Component) m_table);

        CPanel tablePanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        tablePanel.add((Component) tableScrollPane);
        tablePanel.setPreferredSize(new Dimension(200, 200));

        CPanel centerPanel;

        // The typed-value field only exists when not constrained; getSelectedValues relies on that
        // before reading m_newValueTextField.
        if (!m_isConstrained) {
            centerPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
            centerPanel.add((Component) tablePanel, BorderLayout.CENTER);
            centerPanel.add((Component) createNewValuePanel(), BorderLayout.SOUTH);
        } else {
            centerPanel = tablePanel;
        }

        CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
        buttonPanel.setBorder(null);
        buttonPanel.add((Component) m_okButton);
        buttonPanel.add((Component) m_cancelButton);
        m_okButton.addActionListener(this);
        m_cancelButton.addActionListener(this);
        m_okButton.setText(localize("OK"));
        m_cancelButton.setText(localize("CANCEL"));

        CPanel mainPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        mainPanel.add((Component) centerPanel, BorderLayout.CENTER);
        mainPanel.add((Component) buttonPanel, BorderLayout.EAST);

        getContentPane().add((Component) mainPanel, BorderLayout.CENTER);

        pack();
    }

    public boolean isConstrained() {
        return m_isConstrained;
    }

    /**
     * Returns checked entries in pick-list order, then typed values that are not already among
     * them. Returns null, not an empty array, when nothing is checked and nothing was typed.
     */
    public String[] getSelectedValues() {
        String[] result = null;
        int selectedValues = 0;

        for (int i = 0; i < m_state.length; i++) {
            if (m_state[i]) {
                //Increase the number of selected values (if state is true)
                selectedValues++;
            }
        }

        //If something was selected populate the return array with the selected values
        if (selectedValues > 0) {
            //Instantiate the proper size string array
            result = new String[selectedValues];
            //Index for the results array
            int resultIndex = 0;

            for (int i = 0; i < m_state.length; i++) {
                //If the state was selected for the given value, add it to the result list
                if (m_state[i]) {
                    // Second pass fills an array sized exactly by the first count, so the two
                    // loops must test the same condition.
                    result[resultIndex++] = m_pickList[i];
                }
            }
        }

        //Determine if the user can enter values (by key board)
        if (!m_isConstrained) {
            //Parse the Whole Text the user might have entered
            String[] valueArray = parseValues(m_newValueTextField.getText());

            //If this there were 1 or more values specified
            if (valueArray != null && valueArray.length > 0) {
                //Vector that will contain all possible values
                Vector<String> allValues = new Vector<String>();

                // result may still be null here; mergeValues skips a null first array, so only the
                // typed values are returned.
                mergeValues(result, valueArray, allValues);

                result = new String[allValues.size()];
                allValues.copyInto(result);
            }
        }

        return result;
    }

    /**
     * The parameter means "locked": true disables OK and false enables it.
     */
    public void setOkButtonLocked(boolean enabled) {
        m_okButton.setEnabled(!enabled);
    }

    private CPanel createNewValuePanel() {
        m_newValueTextField = GUIFactory.createTextField();
        CPanel newValuePanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        newValuePanel.add((Component) GUIFactory.createLabel(localize("NEW_VALUE")), BorderLayout.NORTH);
        newValuePanel.add((Component) m_newValueTextField, BorderLayout.CENTER);

        return newValuePanel;
    }

    /**
     * Keeps every pick-list entry, duplicates included, and appends only current values it does
     * not yet hold. Either array may be null.
     */
    private void mergeValues(String[] pickList, String[] currentValueArray, Vector<String> allValues) {

        //Copy all values in the pick list to the All Values Vector
        if (pickList != null) {
            for (int i = 0; i < pickList.length; i++) {
                allValues.addElement(pickList[i]);
            }
        }

        //Append all current values to the vector just so long as they aren't already in the list
        if (currentValueArray != null) {
            for (int i = 0; i < currentValueArray.length; i++) {

                if (!allValues.contains(currentValueArray[i])) {
                    allValues.addElement(currentValueArray[i]);
                }
            }
        }
    }

    /**
     * Splits on commas and trims each token; StringTokenizer skips empty tokens, so "a,,b" gives
     * {a,b}. A blank-only token becomes "". Returns null for null input or when there are no
     * tokens.
     */
    private String[] parseValues(String valueList) {
        String[] result = null;

        if (valueList != null) {
            StringTokenizer tokenizer = new StringTokenizer(valueList, ",");
            int count = tokenizer.countTokens();

            if (count > 0) {
                result = new String[count];

                for (int i = 0; i < count; i++) {
                    result[i] = ((String) tokenizer.nextElement()).trim();
                }
            }
        }

        return result;
    }

    /**
     * Falls back to the key itself when no resource string exists, so labels never show as null.
     */
    String localize(String key) {
        String result = Resources.loadMrkDialogString(key);
        if (result == null) {
            result = key;
        }

        return result;
    }

}
