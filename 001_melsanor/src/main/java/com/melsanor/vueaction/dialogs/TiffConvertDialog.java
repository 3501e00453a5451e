/*
 * Lets the user pick raster conversion settings (sub-format, colour depth and pixel size) for one
 * given format, starting from options saved in the profile and writing them back when OK is
 * pressed. buildDialog first lays out the controls, then fills and selects the sub-format list.
 * The colour-depth list is built after that because it depends on the selected sub-format, and the
 * size fields are filled last. One options object is loaded lazily and shared by every step that
 * reads or writes settings. Changing the sub-format rebuilds the depth list and tries to keep the
 * current depth.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_Format;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.ParseException;

public class TiffConvertDialog extends VueBasicDialog {
// Combo boxes
    private CComboBox subFormatCombo;
    private CComboBox colorDepthCombo;

// Fields
    private CTextField widthField;
    private CTextField heightField;

    // Label for auto option in color depth combo
    private String autoLabel = getResourceString("AUTO");

// Members
    private PAN_Format format = null;
    /**
     * Created and loaded only through getOptions; read and write it through that method so the
     * profile values are in place.
     */
    private RasterConvertOptions options = null;

    /**
     * Creates a TIFF convert dialog for the given format
     * @param format	the format of the export type
     */
    public TiffConvertDialog(VueFrame frame, PAN_Format format) {
        super(frame, "TIFF_CONVERT");
        // Only stores the format; the controls are created later in buildDialog, and everything
        // there reads this field.
        this.format = format;
    }

    /**
     * Builds the dialog
     */
    protected void buildDialog() {
        super.buildDialog();
        // The controls must exist before populateSubFormats fills and selects them.
        buildControls();
        populateSubFormats();
    }

    protected void buildControls() {
        CPanel p = GUIFactory.createPanel();

        Dimension fieldSize = new Dimension(120, 20);

        // Sub format
        CLabel subFormatLabel = createLabel("SUBFORMAT");

        subFormatCombo = GUIFactory.createComboBox();
        // A sub-format selection reaches dialogAction, which rebuilds the colour-depth list for
        // the new sub-format.
        subFormatCombo.addActionListener(this);

        // Color depth
        CLabel colorDepthLabel = createLabel("COLORDEPTH");
        colorDepthCombo = GUIFactory.createComboBox();

        // Size
        CLabel sizeLabel = createLabel("SIZE_IN_PIXEL");
        CLabel xLabel = createLabel("X_LABEL");
        CLabel yLabel = createLabel("Y_LABEL");

        widthField = GUIFactory.createTextField();
        heightField = GUIFactory.createTextField();

        widthField.setPreferredSize(fieldSize);
        heightField.setPreferredSize(fieldSize);

        // Layout controls
        p.setLayout(new GridBagLayout());

        // One constraints object is reused for every add, so each changed field carries over to
        // later calls. Labels go in column 0, the x and y labels in column 1 and the inputs in
        // column 2. The sub-format and colour-depth labels span two columns.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.insets.bottom = 5;
        c.insets.left = 0;
        c.insets.top = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;

        // Sub format
        c.gridwidth = 2;
        p.add((Component) subFormatLabel, c);
        c.gridx = 2;
        c.gridwidth = 1;
        c.insets.left = 20;
        p.add((Component) subFormatCombo, c);

        // Color depth
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        c.insets.left = 0;
        p.add((Component) colorDepthLabel, c);
        c.gridx = 2;
        c.gridwidth = 1;
        c.insets.left = 20;
        p.add((Component) colorDepthCombo, c);

        // Size
        c.gridx = 0;
        c.gridy = 2;
        c.insets.left = 0;
        p.add((Component) sizeLabel, c);

        c.insets.left = 20;

        c.gridx = 1;
        p.add((Component) xLabel, c);
        c.gridx = 2;
        p.add((Component) widthField, c);
        c.gridy = 3;
        c.gridx = 1;
        // The bottom inset is raised only for the last row, which leaves extra space under the
        // height field.
        c.insets.bottom = 10;
        p.add((Component) yLabel, c);
        c.gridx = 2;
        p.add((Component) heightField, c);

        addCenterComponent(p);
    }

    private void populateSubFormats() {
        PAN_Format[] subFormats = format.getSubFormats();
        for(int i=0; i<subFormats.length; i++) {
            subFormatCombo.addItem(subFormats[i].getName());
        }
        // This must run before updateColorDepths, which reads the selected sub-format index.
        selectSubFormat();

        // Color depth combo is based on the selected sub format
        updateColorDepths();

        // Initialize disabling text fields
        updateSizeFields();
    }

    private void selectSubFormat() {
        int subFormatID = getOptions().getSubFormatID();
        // A saved index outside the list is ignored, for example 5 when there are three
        // sub-formats, and the combo keeps its current selection.
        if(subFormatID >= 0 && subFormatID < subFormatCombo.getItemCount()) {
            subFormatCombo.setSelectedIndex(subFormatID);
        }
    }

    private void updateColorDepths() {
        // Get previously selected color depth
        String colorDepth = null;
        // On a rebuild the current choice is kept by its text. On the first build the combo is
        // empty, so the saved depth is used instead, with -1 shown as the auto entry.
        if(colorDepthCombo.getItemCount() > 0) {
            int index = colorDepthCombo.getSelectedIndex();
            colorDepth = (String) colorDepthCombo.getItemAt(index);
        } else {
            if(getOptions().getColorDepth() == -1) {
                colorDepth = autoLabel;
            } else {
                colorDepth = "" + getOptions().getColorDepth();
            }
        }

        // Rebuild color depths
        colorDepthCombo.removeAllItems();

        int index = subFormatCombo.getSelectedIndex();
        int[] colorDepthArray = format.getSubFormats()[index].getColorDepth();

        int selectedIndex = -1;
        // Only the first matching depth is chosen. For example, with depths {1, 8, 24} and a
        // previous choice of "8", index 1 is selected.
        for(int i=0; i<colorDepthArray.length; i++) {
            String cd = colorDepthArray[i] + "";

            // Find selected index
            if(selectedIndex == -1 && colorDepth != null && cd.equals(colorDepth)) {
                selectedIndex = i;
            }

            // Add color depth
            colorDepthCombo.addItem(cd);
        }
        // Auto is appended after all numeric depths, so its index equals the array length (3 in
        // the example). A previous depth that is missing from the new list gets no explicit
        // selection.
        if(selectedIndex == -1 && colorDepth != null && colorDepth.equals(autoLabel)) {
            selectedIndex = colorDepthArray.length;
        }

        // Add auto
        colorDepthCombo.addItem(autoLabel);

        if(selectedIndex != -1) {
            colorDepthCombo.setSelectedIndex(selectedIndex);
        }
    }

    private void updateSizeFields() {
        PAN_Format f = format;

        // A positive fixed size is shown and its field disabled. Otherwise the saved option value
        // is shown and stays editable.
        if(f.getFixedWidth() > 0) {
            widthField.setText(formatNumber((double) f.getFixedWidth()));
            widthField.setEnabled(false);
        } else {
            widthField.setText(formatNumber(getOptions().getWidth()));
        }
        if(f.getFixedHeight() > 0) {
            heightField.setText(formatNumber((double) f.getFixedHeight()));
            heightField.setEnabled(false);
        } else {
            heightField.setText(formatNumber(getOptions().getHeight()));
        }
    }

    /**
     * Returns the raster convert options used to configure this dialog
     * @return	raster convert options used for this dialog
     */
    public RasterConvertOptions getOptions() {
        // Loaded from the profile on the first call only. Later calls return the same object,
        // which saveOptions updates before saving it.
        if(options == null) {
            options = new RasterConvertOptions();

            // Load saved options
            Profile p = getBean().getProfile();
            ConvertDialog.loadRasterOptions(options, p);
        }
        return options;
    }

    protected void buttonAction(int id) {
        switch(id) {
            // OK saves the options first. Every id, including 0, is then passed on to the base
            // handler.
            case 0:
                saveOptions();
                break;
        }

        super.buttonAction(id);
    }

    /*
     * Saves dialog configuration based on the selected convert options
     */
    private void saveOptions() {
        // Update configuration
        RasterConvertOptions options = getOptions();

        options.setFormat(format.getModule());

        // Sub format
        options.setSubFormatID(subFormatCombo.getSelectedIndex());

        // Color depth
        int colorDepth = -1;
        // Auto, or text that fails to parse, is stored as colour depth -1.
        String colorDepthStr = (String) colorDepthCombo.getCSelectedItem();
        if(!colorDepthStr.equalsIgnoreCase(autoLabel)) {
            try {
                colorDepth = Integer.parseInt(colorDepthStr);
            } catch(NumberFormatException nfe) {
                Messages.debugMsg("Error parsing color depth.", nfe);
            }
        }
        options.setColorDepth(colorDepth);

        // Size
        PAN_Format format = this.format;
        // Only a dimension with a fixed size of 0 is read back from its field. If parsing fails,
        // the option keeps its earlier value.
        if(format.getFixedWidth() == 0) {
            try {
                double width = Util.parseDouble(widthField.getText());
                options.setWidth(width);
            } catch(ParseException pe) {
                Messages.debugMsg("Error parsing width", pe);
            }
        }
        if(format.getFixedHeight() == 0) {
            try {
                double height = Util.parseDouble(heightField.getText());
                options.setHeight(height);
            } catch(ParseException pe) {
				Messages.debugMsg("Error parsing height", pe);
            }
        }

        // Save configuration
        Profile p = getBean().getProfile();
        // Writes the updated options back to the same profile getOptions loaded them from.
        ConvertDialog.saveRasterOptions(options, p);
    }

    protected void dialogAction(ActionEvent ae) {
        // Only sub-format changes are handled here. The rebuild keeps the colour depth when the
        // new sub-format offers the same value.
        if (ae.getSource() == subFormatCombo) {
            updateColorDepths();
        }
    }
}
