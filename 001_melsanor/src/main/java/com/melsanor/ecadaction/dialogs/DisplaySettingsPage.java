/*
 * Builds the ECAD display options page, which covers highlighting versus dimming of unselected
 * entities (with a dim-level slider and a preview icon), thickening, tooltips, and the default 3D
 * board thickness, component height and unit. The constructor creates all controls, so
 * setConfiguration can load values before getPage lays them out. validateProperties checks the two
 * 3D dimensions before updateProperties saves everything into the ECAD configuration. The dim
 * controls are enabled only when Graphics2DFactory reports compositing support and the dim option
 * is chosen. As a branch page it also creates, once, an AnalysisPage and a ColorSettingsPage as
 * its children, sharing the same dialog.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.Constants;
import com.melsanor.dialogs.PageNode;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.mrkaction.ColorSwatchIcon;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.AbstractConfigPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.text.ParseException;

/**
 * Options page for EDA View
 */
public class DisplaySettingsPage extends AbstractConfigPage implements ActionListener {
    private CRadioButton highlightRadio = null;
    private CRadioButton dimRadio = null;
    private CSlider dimSlider = null;
    private CCheckBox thickenCheckBox = null;
    private CCheckBox tooltipCheckBox = null;
    private CTextField boardThicknessField = null;
    private CTextField componentHeightField = null;
    private CComboBox unitComboBox = null;
    private Configuration configuration = null; // set by caller
    private Component pageComponent = null;
    private CLabel iconLabel = null;
    /**
     * Combo box item i stands for UNIT_CODES[i]: items are added in this order and saveSettings,
     * setConfiguration and validateProperties all map the selected index back through this table.
     * Each code is also an index into Constants.UNITS[1] when the labels are built.
     */
    private static final int[] UNIT_CODES = {14, 15, 12, 2, 5, 7, 8, 1, 9, 10, 11};
    private PageNode[] children = null;
    /**
     * The upper bound that validateProperties compares against, after scaling an entered value by
     * the factor for unit code 12 divided by the factor for the selected unit.
     */
    private static final double MAX_DIMENSION = 24000.0;

    /**
     * Books page constructor. Creates a DisplaySettingsPage instance.
     */
    public DisplaySettingsPage(VueBasicDialog dialog) {
        super(dialog);
        // Created before initControls, because getPage later puts the preview icon on this label.
        this.iconLabel = GUIFactory.createLabel("");
        initControls();
    }

    /**
     * Initializes the display setting page controls.
     */
    protected void initControls() {
        // Both radios share one button group, so selecting one deselects the other.
        CButtonGroup group = null;
        group = GUIFactory.createButtonGroup();

        highlightRadio = getDialog().addRadioButton("HIGHLIGHT_ENTITY", group, null);
        // This page listens to both radios so that actionPerformed can enable the slider only
        // while dim is chosen.
        highlightRadio.addActionListener(this);
        dimRadio = getDialog().addRadioButton("DIMUNSELECTED", group, null);
        dimRadio.addActionListener(this);

        dimSlider = GUIFactory.createSlider();
        // The slider works in real values from 0.25 to 0.95 and starts disabled; setConfiguration
        // enables it when the stored mode is dim and compositing is supported.
        dimSlider.setRealRange(0.25, 0.95);
        dimSlider.setPreferredSize(new Dimension(160, 20));
        dimSlider.setEnabled(false);

        thickenCheckBox = getDialog().createCheckBox("THICKEN_HIGHLIGHTED_ENTITY");
        tooltipCheckBox = getDialog().createCheckBox("SHOW_ENTITY_INFO_TOOLTIP");

        boardThicknessField = GUIFactory.createTextField("0");
        componentHeightField = GUIFactory.createTextField("0");

        unitComboBox = GUIFactory.createComboBox();

        for (int i = 0; i < UNIT_CODES.length; i++) {
            // The UNITS entry for the code forms a resource key such as "UNIT_" followed by the
            // unit text, and the code 65535 maps to "UNKNOWN".
            String unit = (UNIT_CODES[i] == 65535) ? "UNKNOWN" : Constants.UNITS[1][UNIT_CODES[i]];
            String str = getString("UNIT_" + unit);
            if (str != null) {
                unitComboBox.addItem(str);
            } else {
                unitComboBox.addItem(unit);
            }
        }
    }

    /**
     * @return the component of this page
     */
    public Component getPage() {
        // Later calls return the cached panel instead of building the form again.
        if (pageComponent != null) {
            return pageComponent;
        }

        FormLayout layout = new FormLayout("6dlu, default:grow, 10dlu, default:grow");

        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        // With a leading column offset of 1, each appended row starts in column 2, leaving the
        // 6dlu indent empty.
        builder.setLeadingColumnOffset(1);

        builder.setDefaultDialogBorder();

        builder.appendSeparator(getString("SELECTION_NOACCKEY"));
        builder.nextLine();
        builder.append((Component) highlightRadio);
        builder.nextLine();
        builder.append((Component) dimRadio);
        builder.nextLine();
        ColorSwatchIcon blueSwatch = new ColorSwatchIcon(Color.blue, 16);
        iconLabel.setIcon(blueSwatch);

        // The fade icon takes this page and replaces the blue swatch. Its alpha starts from the
        // slider value only when a configuration has already been loaded.
        FadeIcon icon = new FadeIcon(this);
        iconLabel.setIcon(icon);
        // the slider value is only applied once a configuration has been set
        if (configuration != null)
            icon.setAlpha(dimSlider.getRealValue());

        CPanel sliderPanel = GUIFactory.createPanel();
        sliderPanel.add((Component) GUIFactory.createLabel(getString("LOW")));
        sliderPanel.add((Component) dimSlider);
        sliderPanel.add((Component) GUIFactory.createLabel(getString("HIGH")));
        sliderPanel.add((Component) iconLabel);

        // The slider row spans three columns, from the label column across the gap to the second
        // grow column.
        builder.append((Component) sliderPanel, 3);
        builder.nextLine();
        // This is a listener that changes the icon
        dimSlider.addChangeListener(new EffectChangeListener(this));

        builder.append((Component) thickenCheckBox);
        builder.nextLine();

        builder.appendSeparator(getString("MOUSE_HOVER"));
        builder.nextLine();

        builder.append((Component) tooltipCheckBox);
        builder.nextLine();

        builder.appendSeparator(getString("3D_VIEW"));

        builder.append(getString("ECAD_3D_DEFAULTBOARDTHICKNESS"), (Component) boardThicknessField);
        builder.nextLine();
        builder.append(getString("ECAD_3D_DEFAULTCOMPONENTTHICKNESS"), (Component) componentHeightField);
        builder.nextLine();
        builder.append(getString("DEFAULT_UNITS"), (Component) unitComboBox);

        pageComponent = builder.getPanel();

        return (Component) getPageContainer();
    }

    /**
     * Sets the page to read only mode.
     * @param flag The value to set as the read only flag.
     */
    public void setReadOnly(boolean flag) {
        highlightRadio.setEnabled(!flag);
        dimRadio.setEnabled(!flag);
        // only enable if not read-only and dim radio is selected
        // by default this depends on if compositing is supported
        if (flag) {
            // Only disables the slider. Turning read-only off leaves the slider as it is until a
            // radio action or setConfiguration enables it again.
            dimSlider.setEnabled(false);
        }

        thickenCheckBox.setEnabled(!flag);
        tooltipCheckBox.setEnabled(!flag);
        boardThicknessField.setEnabled(!flag);
        componentHeightField.setEnabled(!flag);
        unitComboBox.setEnabled(!flag);

        super.setReadOnly(flag);
    }

    /**
     * Saves settings to the ECAD configuration.
     */
    public void saveSettings() {
        EcadConfiguration ecadConfiguration = configuration.getEcadConfiguration();

        // Stores 0 for highlight and 1 for dim, the same values setConfiguration checks when
        // loading.
        ecadConfiguration.setSelectionHighlight(highlightRadio.isSelected() ? 0 : 1);
        // The dim level is written only in dim mode, so in highlight mode the previously stored
        // level is kept.
        if (dimRadio.isSelected()) {
            ecadConfiguration.setUnSelectedDimLevel(dimSlider.getRealValue());
        }

        // Stores 2 when thickening is chosen and 1 otherwise; setConfiguration treats only 2 as
        // checked.
        ecadConfiguration.setHighlightMode(thickenCheckBox.isSelected() ? 2 : 1);
        ecadConfiguration.setTooltipEnabled(tooltipCheckBox.isSelected());

        // If the text does not parse, an error is reported and the old thickness stays, but the
        // remaining settings are still saved.
        try {
            ecadConfiguration.setDefaultBoardThickness(Util.parseDouble(boardThicknessField.getText()));
        } catch (ParseException e) {
            Messages.error("Invalid double value for board thickness = "
                      + boardThicknessField.getText(), e);
        }

        try {
            ecadConfiguration.setDefaultComponentHeight(Util.parseDouble(componentHeightField.getText()));
        } catch (ParseException e) {
            Messages.error("Invalid double value for component height = "
                      + componentHeightField.getText(), e);
        }

        // Turns the combo box position back into a unit code through UNIT_CODES.
        ecadConfiguration.setDefaultUnit(UNIT_CODES[unitComboBox.getSelectedIndex()]);
    }

    /**
     * Sets the configuration.
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;

        EcadConfiguration ecadConfiguration = configuration.getEcadConfiguration();

        // Dim mode is selected only when it is stored as 1 and compositing is supported. Otherwise
        // the highlight radio is selected, even if the stored mode is dim.
        boolean supported = Graphics2DFactory.isCompositeSupported();
        if (ecadConfiguration.getSelectionHighlight() == 1 && supported) {
            dimRadio.setSelected(true);
            dimSlider.setEnabled(true);
        } else {
            highlightRadio.setSelected(true);
        }

        // The slider value is loaded whether or not dim mode is active, so switching to dim later
        // starts from the stored level.
        dimSlider.setRealValue(ecadConfiguration.getUnselectedDimlevel());

        // This runs after the radio selection above, so an unsupported system ends up with both
        // the dim radio and the slider disabled.
        if (!supported) {
            // Composite not supported...disable the dim controls
            dimRadio.setEnabled(false);
            dimSlider.setEnabled(false);
        }

        thickenCheckBox.setSelected(ecadConfiguration.getHighlightMode() == 2);
        tooltipCheckBox.setSelected(ecadConfiguration.isTooltipEnabled());

        boardThicknessField.setText(getDialog().formatNumber(ecadConfiguration.getDefaultBoardThickness()));
        componentHeightField.setText(getDialog().formatNumber(ecadConfiguration.getDefaultComponentHeight()));

        // A stored unit that is not in UNIT_CODES matches no index, and the combo box keeps its
        // current selection.
        int unit = ecadConfiguration.getDefaultUnit();
        for (int i = 0; i < UNIT_CODES.length; i++) {
            if (unit == UNIT_CODES[i]) {
                unitComboBox.setSelectedIndex(i);
                break;
            }
        }

        super.setConfiguration(configuration);
    }

    /**
     * @return the title of the page
     */
    public String getTitle() {
        return getString("EDA");
    }

    /**
     * @return list of children page nodes
     */
    public PageNode[] getChildren() {
        // The children are created on the first call and reused afterwards, so both sub-pages keep
        // their state across calls.
        if (children == null) {
            children = new PageNode[2];
            children[0] = new AnalysisPage(getDialog());
            children[1] = new ColorSettingsPage(getDialog());
        }

        return children;
    }

    /**
     * @return true if given page is branch page
     */
    public boolean isBranch() {
        // Always a branch, so the two pages from getChildren sit under this one.
        return true;
    }

    /**
     * Saves setting to ECAD configuration.
     */
    public void updateProperties() {
        saveSettings();
    }

    /**
     * Validates model board dimensions against value user wants to set to
     */
    public boolean validateProperties() {
        // Traced: picking the third unit (code 12) makes both factors equal, so convertFactor is 1
        // and the limit is 24000 in that unit.
        double ft2in = Util.getConversionFactor(12);
        double currentUnitToInches = Util.getConversionFactor(UNIT_CODES[unitComboBox.getSelectedIndex()]);
        double convertFactor = ft2in / currentUnitToInches;

        boolean shouldShowError = false;
        try {
            double boardThick = Util.parseDouble(boardThicknessField.getText());
            // Only the upper bound is tested here. Text that does not parse is flagged the same
            // way as a value that is too large.
            if (boardThick * convertFactor > MAX_DIMENSION) {
                shouldShowError = true;
            }
        } catch (ParseException e) {
            shouldShowError = true;
        }

        if (shouldShowError) {
            // The maximum is turned back into the selected unit before it is shown, so the user
            // sees the limit in the units chosen in the combo box.
            String max = getDialog().formatNumber(MAX_DIMENSION / convertFactor);
            String min = "0.0";
            showValueError(
                "ASKVALUE", new String[] { min, max },
                boardThicknessField);

            // Returning at the first failure means the component height is checked only after the
            // board thickness passes.
            return false;
        }

        shouldShowError = false;
        try {
            double compHeight = Util.parseDouble(componentHeightField.getText());
            if (compHeight * convertFactor > MAX_DIMENSION) {
                shouldShowError = true;
            }
        } catch (ParseException e) {
            shouldShowError = true;
        }

        if (shouldShowError) {
            String max = getDialog().formatNumber(MAX_DIMENSION / convertFactor);
            String min = "0.0";
            showValueError(
                "ASKVALUE", new String[] { min, max },
                componentHeightField);

            return false;
        }

        return true;
    }

    /**
     * Displays the error dialog to user.
     * @param fieldname The name of the field.
     * @param additionalParams The parameters to format the message.
     * @param component The component in which the error occured.
     */
    private void showValueError(
        String fieldname, Object[] additionalParams,
        CTextComponent component
    ) {
        // The message is loaded by key, and MessageFormat fills its placeholders with the given
        // values, here the minimum "0.0" and the maximum.
        if (fieldname != null) {
            String msg = getString(fieldname);

            if (additionalParams != null) {
                MessageFormat format = new MessageFormat(msg);
                msg = format.format(additionalParams);
            }

            GUIFactory.createOptionPane().showMessageDialog(
                    getDialog().getOwnerComponent(), msg,
                    Resources.loadFrameString("JVUE_SHORTNAME"),
                    2);

            // Focusing the bad field and selecting its text lets the user type over it at once.
            if (component != null) {
                component.requestFocus();
                component.selectAll();
            }
        }
    }

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        // Events from other sources are ignored; the slider follows the dim radio's selected
        // state.
        if (source == highlightRadio || source == dimRadio) {
            dimSlider.setEnabled(dimRadio.isSelected());
        }

    }

    /**
     * Static package-level accessors that give other classes in this package access to the private
     * icon label and slider.
     */
    static CLabel getIconLabel(DisplaySettingsPage page) {
        return page.iconLabel;
    }

    static CSlider getDimSlider(DisplaySettingsPage page) {
        return page.dimSlider;
    }
}
