/*
 * Options page that edits an EcadConfiguration: highlight mode, snap radius, board thickness and
 * component height with their unit, compare synchronization flags, and colors. The constructor
 * starts with a new configuration and builds the controls; setConfiguration swaps in a
 * configuration and copies its values into the controls. validateProperties checks the text
 * fields, and updateProperties copies the controls back into the configuration through
 * fillInConfiguration. The color button opens a ColorOptionsDialog and writes the accepted colors
 * straight into the configuration. The unit combo's indexes line up with UNIT_CODES.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.Constants;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.PropertyPage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.text.ParseException;

import javax.swing.JOptionPane;

/**
 * The ECAD options page.
 */
public class EcadOptions extends PropertyPage implements ActionListener {
    /**
     * Index 0 is entity color; index 1, dim unselected, exists only when composite drawing is
     * supported. The index is stored as the selection highlight.
     */
    private CComboBox highlightCombo;
    private CTextField snapRadiusField; 
    private CTextField boardThicknessField;
    private CTextField componentHeightField; 
    private CComboBox unitCombo;
    private CButton colorButton;
    private CCheckBox propagatePageCheck;
    private CCheckBox propagateLayerCheck;
    private EcadConfiguration configuration;
    // Unit codes offered in the default unit combo box, in display order
    private static final int[] UNIT_CODES = {14, 15, 12, 2, 5, 7, 8, 1, 9, 10, 11};
    /**
     * Upper bound for thickness and height, compared after scaling the entered value by mult in
     * validateProperties.
     */
    private static final double MAX_BOARD_VALUE = 24000.0;

    public EcadOptions(VueBasicDialog dialog) {
        // Initialization
        super(dialog);
        configuration = new EcadConfiguration();

        // Build the panel layout
        try {
            buildLayout();
        } catch (Exception ex) {
            // A layout failure is printed and construction still finishes.
            ex.printStackTrace();
        }
    }

    protected void buildLayout() {
        getPanel().setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // Snap settings
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        getPanel().add((Component) createSnapPanel(), gbc);

        // EDA panel
        gbc.gridy = 1;
        gbc.insets.bottom = 10;
        getPanel().add((Component) createEdaPanel(), gbc);

        // Color button
        createColorButton();
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTH;
        // The last row takes all extra vertical space, so the panels stay at the top and the
        // button is anchored north.
        gbc.weighty = 1.0;
        getPanel().add((Component) colorButton, gbc);
    }

    private CPanel createSnapPanel() {
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(GUIFactory.createTitledBorder(getString("ECAD_SNAP_SETTINGS")));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.right = 10;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add((Component) GUIFactory.createLabel(getString("ECAD_SNAP_RADIUS")), gbc);
        snapRadiusField = GUIFactory.createTextField("0");
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridx++;
        gbc.insets.right = 0;
        panel.add((Component) snapRadiusField, gbc);
        return panel;
    }

    private CPanel createEdaPanel() {
        // Main panel
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(GUIFactory.createTitledBorder(getString("EDA")));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets.bottom = 10;
        panel.add((Component) createDisplayPanel(), gbc);

        // Compare panel
        gbc.gridy = 1;
        gbc.insets.bottom = 0;
        gbc.anchor = GridBagConstraints.SOUTH;
        panel.add((Component) createCompareSyncPanel(), gbc);

        // 3D view panel
        gbc.gridx = 1;
        gbc.gridy = 0;
        // The 3D view panel spans both rows of the left column (display and compare).
        gbc.gridheight = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add((Component) create3DViewPanel(), gbc);
        return panel;
    }

    private CPanel createDisplayPanel() {
        CPanel panel = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10));
        panel.setBorder(GUIFactory.createTitledBorder(getString("DISPLAY")));
        panel.add((Component) GUIFactory.createLabel(getString("HIGHLIGHT_SELCTION")));
        highlightCombo = GUIFactory.createComboBox();
        highlightCombo.setPreferredSize(new Dimension(150, 21));
        highlightCombo.addItem(getString("ENTCOLOR"));
        // The dim-unselected choice is offered only when composite drawing is supported.
        if (Graphics2DFactory.isCompositeSupported()) {
            highlightCombo.addItem(getString("DIMUNSELECTED"));
        }
        panel.add((Component) highlightCombo);
        return panel;
    }

    private CPanel createCompareSyncPanel() {
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(GUIFactory.createTitledBorder(getString("COMPARE_SYNCHRONIZATION")));
        propagatePageCheck= getDialog().createCheckBox("PAGECHANGES");
        propagateLayerCheck = getDialog().createCheckBox("LAYERSETTINGS");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.top = 5;
        panel.add((Component) propagatePageCheck, gbc);
        gbc.gridy = 1;
        panel.add((Component) propagateLayerCheck, gbc);
        return panel;
    }

    /**
     * Create the 3D view panel.
     *
     * @return the panel
     */
    private CPanel create3DViewPanel() {
        CPanel panel = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10));
        panel.setBorder(GUIFactory.createTitledBorder(getString("3D_VIEW")));

        panel.add((Component) GUIFactory.createLabel(getString("ECAD_3D_DEFAULTBOARDTHICKNESS")));
        boardThicknessField = GUIFactory.createTextField("0");
        panel.add((Component) boardThicknessField);
        panel.add((Component) GUIFactory.createLabel(getString("ECAD_3D_DEFAULTCOMPONENTTHICKNESS")));
        componentHeightField = GUIFactory.createTextField("0");
        panel.add((Component) componentHeightField);
        panel.add((Component) GUIFactory.createLabel(getString("DEF_UNITS")));
        unitCombo = GUIFactory.createComboBox();
        for (int i = 0; i < UNIT_CODES.length; i++) {
            // Code 0xFFFF maps to "UNKNOWN"; any other code indexes Constants.UNITS[1]. The label
            // comes from the "UNIT_" + unit key, falling back to the raw unit text when no
            // translation exists.
            String unit = (UNIT_CODES[i] == 0xFFFF) ? "UNKNOWN" : Constants.UNITS[1][UNIT_CODES[i]];
            String unitName = getString("UNIT_" + unit);
            if (unitName != null) {
                unitCombo.addItem(unitName);
            } else {
                unitCombo.addItem(unit);
            }
        }
        panel.add((Component) unitCombo);
        return panel;
    }

    private void createColorButton() {
        colorButton = GUIFactory.createButton();
        getDialog().setButtonText(colorButton, "COLOR_OPTIONS_");
        colorButton.addActionListener(this);
    }

    /**
     * A single flag enables or disables every input, including the color button.
     */
    public void setReadOnly(boolean state) {
        highlightCombo.setEnabled(!state);
        colorButton.setEnabled(!state);
        snapRadiusField.setEnabled(!state);
        boardThicknessField.setEnabled(!state);
        componentHeightField.setEnabled(!state);
        unitCombo.setEnabled(!state);
        propagatePageCheck.setEnabled(!state);
        propagateLayerCheck.setEnabled(!state);
    }

    public void fillInConfiguration() {
        if (configuration != null) {
            configuration.setSelectionHighlight(highlightCombo.getSelectedIndex());
            // Parsed with no catch block; validateProperties rejects non-integer text.
            configuration.setSnapRadius(Integer.valueOf(snapRadiusField.getText()));
            try {
                // On a parse error the message is logged and the previous thickness stays in the
                // configuration; height below is handled the same way.
                configuration.setDefaultBoardThickness(Util.parseDouble(boardThicknessField.getText()) );
            } catch (ParseException ex) {
                Messages.error("Invalid double value for board thickness = "+ boardThicknessField.getText(), ex);
            }
            try {
                configuration.setDefaultComponentHeight(Util.parseDouble(componentHeightField.getText()));
            } catch (ParseException ex) {
                Messages.error("Invalid double value for component height = "+ componentHeightField.getText(), ex);
            }
            int index = unitCombo.getSelectedIndex();
            // Maps the combo position back to its unit code.
            configuration.setDefaultUnit(UNIT_CODES[index]);
            configuration.setPropagatePage(propagatePageCheck.isSelected());
            configuration.setPropagateLayer(propagateLayerCheck.isSelected());
        }
    }

    public EcadConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(EcadConfiguration conf) {
        configuration = conf;
        // The stored highlight value is used directly as the combo index.
        highlightCombo.setSelectedIndex(configuration.getSelectionHighlight());
        snapRadiusField.setText(Integer.toString(configuration.getSnapRadius()));
        boardThicknessField.setText(getDialog().formatNumber(configuration.getDefaultBoardThickness()));
        componentHeightField.setText(getDialog().formatNumber(configuration.getDefaultComponentHeight()));
        int unit = configuration.getDefaultUnit();
        // A unit not in UNIT_CODES leaves the combo selection as it was.
        for (int i = 0; i < UNIT_CODES.length; i++) {
            if (unit == UNIT_CODES[i]) {
                unitCombo.setSelectedIndex(i);
                break;
            }
        }
        propagatePageCheck.setSelected(configuration.isPropagatePage());
        propagateLayerCheck.setSelected(configuration.isPropagateLayer());
    }

    @Override
    public void selectNotify() {
    }

    @Override
    public void updateProperties() {
        fillInConfiguration();
    }

    @Override
    public boolean validateProperties() {
        // Each check returns at its first failure, so badValue is still false when the next check
        // starts.
        boolean badValue = false;
        try {
            // Validate snap radius value (between 1 and 20)
            int snapRadValue = Integer.valueOf(snapRadiusField.getText());
            if (snapRadValue < 1 || snapRadValue > 20) {
                badValue = true;
            }
        } catch (NumberFormatException exc) {
            badValue = true;
        }
        if (badValue) {
            showValidationMessage("ENTERRANGEINT", new String[]{"1", "20"}, snapRadiusField);
            return false;
        }

        // Validate the board thickness value against the maximum, converted to the selected unit
        double mult = Util.getConversionFactor(12) / Util.getConversionFactor(UNIT_CODES[unitCombo.getSelectedIndex()]);
        try {
            if (Util.parseDouble(boardThicknessField.getText()) * mult > MAX_BOARD_VALUE) {
                badValue = true;
            }
        } catch (ParseException exc) {
            badValue = true;
        }
        if (badValue) {
            // Shows the range 0.0 to the converted maximum, and focuses the field with its text
            // selected.
            showValidationMessage("ASKVALUE", new String[]{"0.0", getDialog().formatNumber(MAX_BOARD_VALUE / mult)}, boardThicknessField);
            return false;
        }
        try {
            // Validate the component height value against the same maximum
            if (Util.parseDouble(componentHeightField.getText()) * mult > MAX_BOARD_VALUE) {
                badValue = true;
            }
        } catch (ParseException exc) {
            badValue = true;
        }
        if (badValue) {
            showValidationMessage("ASKVALUE", new String[]{"0.0", getDialog().formatNumber(MAX_BOARD_VALUE / mult)}, componentHeightField);
            return false;
        }
        return true;
    }

    /**
     * Does nothing for a null key. With args, the localized text is formatted through
     * MessageFormat before the warning is shown, and then the given field gets focus with its text
     * selected.
     */
    private void showValidationMessage(String messageKey, Object[] messageArgs, CTextComponent focus) {
        if (messageKey != null) {
            String errorMessage = getString(messageKey);
            if (messageArgs != null) {
                MessageFormat mf = new MessageFormat(errorMessage);
                errorMessage = mf.format(messageArgs);
            }
            GUIFactory.createOptionPane().showMessageDialog(getDialog().getClientArea(),
                                 errorMessage,
                                 Resources.loadFrameString("JVUE_SHORTNAME"),
                                 JOptionPane.WARNING_MESSAGE);
            if (focus != null) {
                focus.requestFocus();
                focus.selectAll();
            }
        }
    }

    @Override
    public void setProperties(Object object) {
        // Nothing to do here.
    }

    @Override
    public String getTitle() {
        // The page title comes from the "2D" resource key.
        return getString("2D");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (colorButton == event.getSource()) {
            // Names and colors are parallel arrays: group 0 holds four entries (selection,
            // measure, two minimum-distance sets) and group 1 holds two (board, component).
            String[][] entityNames = {
                {"SELECTION", "MEASURE", "MINDIST_SET1", "MINDIST_SET2"},
                {"ECAD_3D_BOARDCOLOR", "ECAD_3D_COMPONENTCOLOR"}
            };
            Color[][] colors = {
                {
                    new Color(configuration.getSelectionColor()),
                    new Color(configuration.getMeasureColor()),
                    new Color(configuration.getFirstSetColor()),
                    new Color(configuration.getSecondSetColor())
                },
                {
                    new Color(configuration.getBoardColor()),
                    new Color(configuration.getComponentColor())
                }
            };
            String[] groupNames = {"COLOR", "3D_VIEW"};

            ColorOptionsDialog colorOptions = new ColorOptionsDialog(getDialog().getFrame(), groupNames, entityNames, colors);
            colorOptions.show();
            // Colors are read back from the same array passed to the dialog; if the dialog's
            // result is false, the configuration is left untouched.
            if (colorOptions.getResult()) {
                configuration.setSelectionColor(colors[0][0].getRGB());
                configuration.setMeasureColor(colors[0][1].getRGB());
                configuration.setFirstSetColor(colors[0][2].getRGB());
                configuration.setSecondSetColor(colors[0][3].getRGB());
                //Board and Component color added to the 3D configuration
                configuration.setBoardColor(colors[1][0].getRGB());
                configuration.setComponentColor(colors[1][1].getRGB());
            }
        }
    }
}
