/*
 * Supplies the two panels a batch-convert dialog needs: a bordered list of input files with ADD
 * and REMOVE buttons, and a bordered panel holding one overwrite checkbox. The overwrite flag
 * moves between that checkbox and the shared batch options, in loadOptions and saveOptions. Both
 * methods dereference the checkbox, so createOverwritePanel must have run before either is called.
 */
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

public class BatchConvertDialog extends BatchDialogBase {
    
    /**
     * Multi-selection list of input files, created in createFilesPanel; it is null until that
     * method runs.
     */
    private CList fileList;
    
    /**
     * Mirrors the overwrite setting of the batch options; created in createOverwritePanel.
     */
    private CCheckBox overwriteCheckBox;
    
    public BatchConvertDialog(VueFrame frame) {
        // "BATCH_CONVERT" is passed to the base class as this dialog's identifier.
        super(frame, "BATCH_CONVERT");
    }
    
    /** creates the files list pane */
    @Override
    protected CPanel createFilesPanel() {
        // The list sits in a scroll pane in the centre, and the secondary button panel sits at the
        // line end beside it.
        CPanel filesPanel = buildBorderedPanel("INPUT_FILE_LIST");
        filesPanel.setLayout(new BorderLayout(10, 10));
        fileList = GUIFactory.createList();
        // Multiple-interval selection lets the user select non-adjacent files together.
        fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        CScrollPane scrollPane = GUIFactory.createScrollPane(fileList);
        filesPanel.add((Component) scrollPane, BorderLayout.CENTER);
        filesPanel.add((Component) getSecondaryButtonPanel(), BorderLayout.LINE_END);
        this.addButton(false, "ADD");
        this.addButton(false, "REMOVE");
        return filesPanel;
    }
    
    @Override
    protected CPanel createOverwritePanel() {
        // The checkbox is created here and added to the returned panel.
        CPanel overwritePanel = buildBorderedPanel("OVERWRITE_EXISTING_FILES");
        // The field is assigned here, so loadOptions and saveOptions fail with a null checkbox if
        // they are called before this method.
        overwriteCheckBox = buildCheckBox("OVERWRITE");
        overwritePanel.add((Component) overwriteCheckBox);
        return overwritePanel;
    }
    
    /**
     * This dialog has no preview control, so requests to enable or disable preview are ignored.
     */
    @Override
    protected void setPreviewEnabled(boolean b) {
    }
    
    @Override
    protected void loadOptions() {
        // Copies the stored overwrite flag into the checkbox when the options are shown.
        overwriteCheckBox.setSelected(getBatchOptions().isOverwrite());
    }
    
    @Override
    protected void saveOptions() {
        // Writes the checkbox state back into the shared batch options, the reverse of
        // loadOptions.
        getBatchOptions().setOverwrite(overwriteCheckBox.isSelected());
    }
    
    @Override
    protected boolean allowsEmptyResult() {
        // Returning true tells the base class that an empty result is acceptable for this dialog.
        return true;
    }
    
    @Override
    protected String getDialogTitle() {
        // The title text comes from the "SPECIFY_DIR" resource, not from the "BATCH_CONVERT" key
        // passed to the constructor.
        return getResource("SPECIFY_DIR");
    }
    
    private void placeholder() {
    }
    
    private void removeSelectedFiles() {
        int[] selected = fileList.getSelectedIndices();
        if (selected == null) {
            return;
        }
        
        Object[] files = fileList.getValues();
        Object[] newFileValues = new Object[files.length - selected.length];
        int rem = 0;
        int newInd = 0;
        for (int i = 0; i < files.length; i++) {
            // true if this item is to be deleted
            if ((rem < selected.length) && (i == selected[rem])) {
                rem++;
            } else {
                newFileValues[newInd++] = files[i];
            }
        }
        fileList.setListData(newFileValues);
        if (newFileValues.length > 0) // select an item, if there is one
        {
            if (selected[0] < newFileValues.length) {
                fileList.setSelectedIndex(selected[0]);
            } else {
                fileList.setSelectedIndex(selected[0] - 1);
            }
        }
    }
    
}
