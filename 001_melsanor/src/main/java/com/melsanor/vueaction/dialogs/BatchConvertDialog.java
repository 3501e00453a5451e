package com.melsanor.vueaction.dialogs;

import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.ListSelectionModel;

/**
 * This is a Batch Convert Dialog box
 */
public class BatchConvertDialog extends ConvertDialog {
    private CList fileList;
    private CCheckBox overwriteBox;
    


    /**
     * the constructor for this dialog box
     * 
     * @param vueFrame
     *            the given vue frame
     */
    public BatchConvertDialog(VueFrame vueFrame) {
        super(vueFrame, "BATCH_CONVERT");
    }

    /**
     * This is the input panel for this dialog box
     * 
     * @return the input panel
     */
    protected CPanel createInputPanel() {
        CScrollPane fileScroll;
        CPanel fileListButtonPanel;
        CPanel inputPanel;

        inputPanel = createTitledPanel("INPUT_FILE_LIST");
        inputPanel.setLayout(new BorderLayout(10, 10));
        fileList = GUIFactory.createList();
        fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        fileScroll = GUIFactory.createScrollPane(fileList);

        inputPanel.add((Component)fileScroll, BorderLayout.CENTER);

        // Add the input file list buttons
        addButton(false, "ADD");

        addButton(false, "REMOVE");
        fileListButtonPanel = getSecondaryPanel();
        inputPanel.add((Component)fileListButtonPanel, BorderLayout.EAST);
        return inputPanel;
    }

    /**
     * This is the region panel for this dialog box
     * 
     * @return the overwrite panel
     */
    protected CPanel createRegionPanel() {

        CPanel regionPanel;

        regionPanel = createTitledPanel("OVERWRITE_EXISTING_FILES");
        // The checkbox is created and added to the panel here.
        overwriteBox = createCheckBox("OVERWRITE");
        regionPanel.add((Component)overwriteBox);
        return regionPanel;
    }

    private void reset() {
    }

    /**
     * Removes selected files in the file list
     */
    private void removeSelectedFiles() {
        // The removal loop relies on the selected indices being sorted ascending.
        int selectedIndices[] = fileList.getSelectedIndices();

        if (selectedIndices != null) {
            Object[] values = fileList.getValues();
            // The new array is shorter by one slot per selected index.
            Object[] newValues = new Object[values.length
                    - selectedIndices.length];
            int j = 0;
            for (int i = 0; i < values.length; i++) {
                // j counts removed rows so far, so each kept value moves down by j slots; removing
                // index 1 from a, b, c gives a, c.
                if (j < selectedIndices.length && i == selectedIndices[j]) {
                    j++;
                } else {
                    newValues[i - j] = values[i];
                }
            }
            fileList.setListData(newValues);
            if (newValues.length > 0) {
                // Selection stays at the first removed position, or moves to the row before it if
                // that position is now past the end; removing only the last of three rows selects
                // index 1.
                if (selectedIndices[0] < newValues.length) {
                    fileList.setSelectedIndex(selectedIndices[0]);
                } else {
                    fileList.setSelectedIndex(selectedIndices[0] - 1);
                }
            }
        }
    }

    /**
     * No labels to update in this dialog
     */
    protected void updateLabels(boolean resetVersionNumberToDefault) {

    }

    /**
     * Save the area selections
     */
    protected void saveAreaSelection() {
        // The overwrite option is read straight from the checkbox, so createRegionPanel must have
        // run first.
        getOptions().setOverwrite(overwriteBox.isSelected());
    }

    /**
     * This method restores the content in the GUI component of Area of the Job
     */
    protected void restoreAreaSelection() {
        
        overwriteBox.setSelected(getOptions().isOverwrite());

    }

    /**
     * @return true if in save in mode
     */
    protected boolean isSaveInMode() {
        return true;
    }

    /**
     * @return error message
     */
    protected String getFileRequiredMessage() {
        return getBundleString("SPECIFY_DIR");
    }
}
