package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

/**
 * Displays a labeled text field and a combo box to select measurement
 * units.
 */
public class MeasureDialog extends VueBasicDialog implements ItemListener, FocusListener {
    private boolean useTextField = false;

    /* Current measurement unit (as shown in combo box) */
    int unitCode = 1;

    /* Current measurement value, in the above unit setting */
    double measuredValue;

    /* The measurement label (false, default), or a text field (true) */
    CLabel label;

    /* The measurement unit combo box */
    CComboBox unitCombo;

    /* Panel contains the measurement label/text field and the combo box */
    CPanel panel = GUIFactory.createPanel(null);

    /* The measurement text field */
    CTextField textField;

    /* Combobox values */
    private static final String[] unitNames = {
        "MEASURE_INCH", "MEASURE_FOOT", "MEASURE_YARD", "MEASURE_MILE",
        "MEASURE_MM", "MEASURE_CMETER", "MEASURE_DMETER", "MEASURE_METER", "MEASURE_KMETER",
        "MEASURE_TWIPS", "MEASURE_MICRON", "MEASURE_MICROINCH",
        "MEASURE_THOUSANDTHINCH", "MEASURE_TENTHOUSANDTHINCH", "MEASURE_PIXEL"
    };

    // Combo box values to Util unit codes
    private static final int[] unitCodes = {
        1, 9, 10, 11,
        2, 5, 6, 7, 8,
        4, 14, 15,
        12, 13, 0
    } ;

    /* Keeps track of whether to measurement is a length or area */
    private boolean isArea = false;

    /* Stores the last used unit */
    private int unit = 1;

    /**
     *   Creates a new instance of a measurement dialog.
     *
     *  @param title Title shown in the border around the measurement.
     *  @param isArea Set to true if the measurement value is an area,
     *                otherwise set to false.
     */
    public MeasureDialog(VueFrame frame, String title, boolean isArea) {
        super(frame, "MEASURE");
        this.isArea = isArea;
        // Creates the label, text field and combo that buildDialog and setUseTextField later use.
        populateUnits();

        CTitledBorder tb = GUIFactory.createTitledBorder( " "+title+" " );
        panel.setBorder(tb);
        center();
    }

    /**
     * Populates the Units combo box based on resource bundle values
     */
    protected void populateUnits() {
        // The bundle is switched to VueDialog only for these lookups and restored at the end.
        String bundleName =  Resources.getBundleName();
        String areaLabel;

        // Load the dialog level resource bundle
        Resources.setBundleName("VueDialog");

        // Create labels, combo-box
        label = GUIFactory.createLabel();
        textField = GUIFactory.createTextField();
        unitCombo = GUIFactory.createComboBox();
        unitCombo.setMaximumRowCount(3);

        //when measuring area rather than length we want to label
        //the units slightly differently----AREA
        areaLabel = "";
        if(isArea) {
            String tmp = getResourceString("MEASURE_AREA");
            // If the resource is missing, the area suffix stays empty.
            if (tmp!=null) areaLabel = tmp; // If the resource is found
        }

        // Populate combo box
        String str;
        for(int i=0; i<unitNames.length; i++) {
            str = getResourceString(unitNames[i]);
            // If a unit name is missing, the raw key is shown instead.
            if(str!=null) unitCombo.addItem(str+" "+areaLabel);
            else unitCombo.addItem(unitNames[i]);
        }
       // restore the previous bundle name
       Resources.setBundleName(bundleName);
    }

    public void focusGained(FocusEvent fe) {
        textField.setCaretPosition(0);
    }

    public void focusLost(FocusEvent fe) {
    }


    /**
     *  Builds the dialog
     */
    public void buildDialog() {
        super.buildDialog();

        label.setCHorizontalAlignment(0);
        label.setFont(new Font("SansSerif",Font.PLAIN,12));

        textField.setFont(new Font("SansSerif",Font.PLAIN,11));
        textField.addFocusListener(this);

        // Build combo box
        unitCombo.setEditable(false);
        unitCombo.setFont(new Font("SansSerif",Font.PLAIN,12));
        unitCombo.addItemListener(this);

        addCenterComponent(panel);
    }

    /**
     *   Use a text field, rather than a display label,
     *   to view and edit the measurement value.
     */
    public void setUseTextField(boolean flag) {
        // Adds components on every call, so call it once. Call it before setUnitAndValue, because
        // writeValueField picks the widget from this flag.
        useTextField = flag;

        // Layout components
        panel.setLayout( new GridLayout() );
        if(useTextField) {
            panel.add((Component) textField);
            // Allow user to press return
            textField.addActionListener(this);
        } else {
            panel.add((Component) label);
        }
        panel.add((Component) unitCombo);
    }

    /**
     *    Set the value and units displayed for the measured entity.
     *
     *    @param unit one of the Util unit codes
     */
    public void setUnitAndValue(int unit, double value) {
        // value is in the given unit. selectUnit converts the old measuredValue first, and it is
        // then replaced here.
        unitCode = unit;
        selectUnit(unitCode);
        measuredValue = value;
        writeValueField();
    }

    /**
     *    Select a particular unit for the measurement value.
     */
    public void selectUnit(int unit) {
        // Lookup code
        for(int i=0; i<unitCodes.length; i++) {
            // unitCodes runs in step with unitNames, so combo index i is Util code unitCodes[i]. A
            // code that is not in the table changes nothing.
            if(unitCodes[i] == unit) {
                unitCombo.setSelectedIndex(i);
                // Must run before this.unit is set. convertToUnit compares against the still-old
                // unit and sets unit itself. Setting it first would skip the conversion.
                convertToUnit();
                this.unit = unit;
                return;
            }
        }
    }

    /**
     *  Retrieve the measurement unit the dialog displayed to the user
     *  after the user's processing interaction is complete.
     *
     *  @return one of the Util measurement unit codes
     */
    public int getUnit() {
        return unit;
    }

    /**
     *   Retrieve the scale factor that will be used to alter the
     *   scale of the entity in the drawing.
     */
    public double getScaledValue() {
        // Returns the entered value divided by the measured value. For example, 25 entered over 50
        // measured gives 0.5. Either value below 0.001 gives 1.0.
        double newValue = 1.0;
        double scale = 1.0;

        // Get input value
        try {
            newValue = Util.parseDouble(textField.getText());
        } catch(Exception te) {
            return 1.0;
        }

        // Check if move the entity
        // magic number to look for zero
        if( newValue < 0.001) {
            scale = 1.0;
        } else if( measuredValue < 0.001) {
            scale = 1.0;
        } else {
            return newValue / measuredValue;
        }

        // Do nothing if unchanged
        // magic number to check for zero
        if( Math.abs(scale-1) < 0.001 ) {
            scale = 1.0;
        }
        return scale;
    }


    /**
     *  Read the value from the user's field
     */
    private double readInputValue() {
        String valStr;

        // Grab value
        if(useTextField) {
            valStr = textField.getText();
        } else {
            valStr = label.getText();
        }
        // Parse double
        try {
            return Util.parseDouble(valStr);
        } catch (ParseException pe) {
			Messages.debugMsg("Error parsing double", pe);
            return 0.0;
        }
    }

    /**
     *  Write the value to the user's field
     */
    private void writeValueField() {
        String valStr = formatNumber(measuredValue);

        // Set label
        if(useTextField) {
            textField.setText(valStr);
        } else {
            label.setText(valStr);
        }
    }

    /**
     * Called when a combo box item is selected
     */
    public void itemStateChanged(ItemEvent ie) {
        // Events come for both deselection and selection. The second call finds the unit already
        // set and returns.
        convertToUnit();
    }

    /**
     *  Converts the value to the selected unit.  Results displayed automatically.
     */
    public void convertToUnit() {
        // Get the selected unit
        int newUnit = unitCodes[unitCombo.getSelectedIndex()];


        // Verify unit change, else do nothing
        if(newUnit == unit) {
            return;
        }

        // Compute scale from old unit to the new unit
        double dpi = getBean().getFileInfo().getInsertion().dpi.x;

        double newScale = Util.getConversionFactor(newUnit, dpi, getDrawingUnits());
        double oldScale = Util.getConversionFactor(unit, dpi, getDrawingUnits());
        // The ratio takes a value from the old unit to the new one. For example, factors of 25.4
        // (new) and 1 (old) give a scale of 25.4.
        double scale = newScale / oldScale;

        // If this value is for area multiple by the factor by itself
        if(isArea) {
            // Area scales by the square, so a length factor of 25.4 becomes 645.16.
            scale = scale * scale;
        }

        // Convert measured value
        measuredValue = measuredValue * scale;

        // Set text
        writeValueField();

        // Set new unit
        unit = newUnit;
    }
 
    /**
     * Retrieves the drawing base units.  
     */
    public int getDrawingUnits() {
        int baseUnits = getBean().getFileInfo().getInsertion().units;
        // 65535 means the drawing has no units of its own
        if (baseUnits==65535) baseUnits  = getDefaultUnits();
        return baseUnits;
    }

	/**
     * Gets the default Vue dialogs base units.   
     */
    public int getDefaultUnits() {
        // Falls back to 1 if the profile has no entry.
        return getBean().getProfile().getInteger("Options", "DEFAULTFILEUNITS",1); 		
    }

}
