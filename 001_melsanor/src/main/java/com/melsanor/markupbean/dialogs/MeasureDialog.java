/*
 * Dialog that shows a measured distance, area, angle or calibration value and lets the user choose
 * its unit, a symbol, whether the unit is displayed, and a font. The constructor picks the layout
 * and the unit list from the type arguments, and setupDialog loads the localized labels and unit
 * names. Changing the unit in the combo converts the displayed value through itemStateChanged,
 * using dpi-based conversion factors. The font button opens a MarkupFontDialog and keeps its font
 * when that dialog returns true. Callers preset the unit, value, symbol and font with the setters,
 * and read getEnteredText, getUnit and the other getters after OK.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.graphics2d.CFont;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

public class MeasureDialog extends MarkupDialog  implements ActionListener, ItemListener {

    /**
     * The position in this array is the index in the unit combo, and the value is the unit code
     * stored in m_unit; reordering it reorders the combo.
     */
    private static final int UNIT_CODES[] = { 1, 4, 14, 15, 13, 12, 2, 5, 6, 7, 8, 9, 10, 11, 0 };

    private static final int ANGLE_UNIT_CODES[] = { 0, 1 };

    /**
     * Symbol choices offered after the "none" entry; angle dialogs use GREEK_SYMBOLS instead.
     */
    private static final char SYMBOLS[] = {'Ø', 'R', 'r', 'D', 'd', '±', '©', '@', '#', '%', '®', '¥', '$', '\u03b1', '\u03b8'};
    private static final char GREEK_SYMBOLS[] = {'\u03b1', '\u03b2', '\u03b3', '\u03b8', '\u03b4', '\u03b5', '\u03b6', '±', '©', '@', '#', '%', '®', '¥', '$'};

    /**
     * Digit limits passed to Util.formatDouble by formatMeasure whenever a converted value is
     * written back to the text field.
     */
    private int m_numFractionalDigits = 6;
    private int m_numIntegralDigits = 5;
    private CLabel measLabel;
    private CLabel unitLabel;
    private CLabel displaysUnitLabel;
    private CLabel symbolLabel;
    private CTextField value;
    private CComboBox unitCombo;
    private CCheckBox displaysUnit;
    private CComboBox symbolCombo;
    private CButton ok;
    private CButton cancel;
    private CButton font;

    /**
     * Stays null until a font is chosen in the font dialog or set with setSelectedFont.
     */
    private CFont selectedFont = null;
    private boolean m_isArea = false;
    /**
     * Code of the unit the text field currently holds, as opposed to the combo index.
     * itemStateChanged converts from this unit and then updates it.
     */
    private int m_unit = 1;
    /**
     * Captured only when OK is pressed, so it stays empty after Cancel.
     */
    private String enteredText =  "";
    /**
     * Last non-zero converted value, used as the source when the text field parses to zero.
     */
    private double m_measure = 0.0;
    private boolean m_isAngle = false;
    /**
     * Display text of the "no symbol" entry; getSymbol maps it back to null.
     */
    private String m_noSymbol = null;
    /**
     * Remains -1 until setDpi is called and is passed to Util.getConversionFactor for every
     * conversion.
     */
    double m_dpi;

    /**
     * Non-area dialog whose layout and labels are chosen by the type string.
     */
    public MeasureDialog(Frame owner, String type) {
        this(owner, false, type);
    }

    /**
     * Distance dialog, or an area dialog when type is true.
     */
    public MeasureDialog(Frame owner, boolean type) {
        this(owner, type, "DISTANCE");
    }
    
    public MeasureDialog(Frame owner, boolean type, String dlgType) {

        super(owner, "Measure");
        measLabel = GUIFactory.createLabel();
        unitLabel = GUIFactory.createLabel();
        displaysUnitLabel = GUIFactory.createLabel();
        symbolLabel = GUIFactory.createLabel();
        value = GUIFactory.createTextField();
        unitCombo = GUIFactory.createComboBox();
        displaysUnit = GUIFactory.createCheckBox();
        symbolCombo = GUIFactory.createComboBox();
        ok = GUIFactory.createButton();
        cancel = GUIFactory.createButton();
        font = GUIFactory.createButton();
        

        CPanel panel = null;
        m_dpi = -1.0;

        // The angle flag comes from dlgType alone, but the area flag replaces the resource key
        // prefix with AREA in setupDialog.
        m_isAngle = dlgType.equals("ANGLE");
        m_isArea = type;

        String type2 = new String(dlgType);
        boolean isCalib = dlgType.equals("CALIB");
        if (m_isArea)
	        type2 = new String("AREA");
        setupDialog(type2);
        if (isCalib)
	        setSize(280, 140);
        else
	        setSize(340, 160);

        panel = GUIFactory.createPanel(new StackLayout(2, 0, 5, 5));
        panel.setBorder(null);
        value.setColumns(11);
        // The value is typed in only for calibration; other types show the value read-only, and it
        // changes only by unit conversion.
        value.setEditable(isCalib ? true : false);
        value.setText("0");
        panel.add((Component) value);
        if (!isCalib)
	        panel.add((Component) font);

        CPanel panel1 = GUIFactory.createPanel(new StackLayout(3, 0, 5, 5));
        panel1.setBorder(null);
        unitCombo.setMaximumRowCount(3);
        unitCombo.setPreferredSize(new Dimension(100, 20));
        panel1.add((Component) unitCombo);
        if (!isCalib) {
	        panel1.add((Component) displaysUnit);
	        panel1.add((Component) displaysUnitLabel);
        }

        CPanel panel2 = GUIFactory.createPanel(new StackLayout(2, 0, 5, 5));
        panel2.setBorder(null);

        panel2.add((Component) measLabel);
        panel2.add((Component) panel);
        panel2.add((Component) unitLabel);
        panel2.add((Component) panel1);
        if (!isCalib) {
       	    panel2.add((Component) symbolLabel);
       	    panel = GUIFactory.createPanel(new StackLayout(3, 0, 5, 5));
       	    panel.setBorder(null);
       	    symbolCombo.setMaximumRowCount(3);
       	    symbolCombo.setPreferredSize(new Dimension(100, 20));
       	    // The symbol combo starts disabled, and setSymbol is what enables it.
       	    symbolCombo.setEnabled(false);
       	    panel.add((Component) symbolCombo);

            m_noSymbol = Resources.loadMrkDialogString("NO_SYMBOL");
            if (m_noSymbol == null) {
                m_noSymbol = "None";
            }
            symbolCombo.addItem(m_noSymbol);
            // The "none" entry is always first, so index 0 means no symbol until setSymbols
            // replaces the list.
            char symbols[] = SYMBOLS;
            if (isAngle()) {
                symbols = GREEK_SYMBOLS;
            }
            for (int i = 0; i < symbols.length; i++) {
                symbolCombo.addItem("" + symbols[i]);
            }
       	    panel2.add((Component) panel);
        }

        panel = GUIFactory.createPanel(new StackLayout(3, 5, 10, 10));
        panel.setBorder(null);
        panel.add((Component) ok);
        panel.add((Component) cancel);

        CPanel panel3 = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        panel3.setBorder(null);
        panel3.add((Component) panel2);
        panel3.add((Component) panel);

        getContentPane().add((Component) panel3, BorderLayout.CENTER);

        // Only the unit combo gets an item listener; the buttons drive actionPerformed.
        unitCombo.addItemListener(this);
        cancel.addActionListener(this);
        ok.addActionListener(this);
        font.addActionListener(this);
    }

    /**
     *
     * @return true if the dialog type is angle.
     */
    private boolean isAngle() {
        return m_isAngle;
    }

    public void setDpi(double dpi) {
        m_dpi = dpi;
    }

    /**
     * Ratio used in itemStateChanged, which divides the factor of the new unit by that of the old
     * one.
     */
    public double unitConversionFactor(int unit) {
        return Util.getConversionFactor(unit, m_dpi);
    }

    public void setFractionalDigits(int digits) {
        m_numFractionalDigits = digits;
    }

    public int getFractionalDigits() {
        return m_numFractionalDigits;
    }

    public void setIntegralDigits(int digits) {
        m_numIntegralDigits = digits;
    }

    public int getIntegralDigits() {
        return m_numIntegralDigits;
    }

    public String formatMeasure(double measure) {
        return Util.formatDouble(measure, m_numIntegralDigits, m_numFractionalDigits, true);
    }

    /**
     * Loads labels by type keys: the title from the type, the measure label from type_LABEL
     * (MEASURED_DISTANCE for CALIB), and the unit label from type_UNIT_LABEL.
     */
    private void setupDialog(String type) {
        String s = null;

        if ((s = Resources.loadMrkDialogString(type)) != null)
	        setTitle(s);

        String key = type;

        if (type.equals("CALIB"))
	        key = "MEASURED_DISTANCE";
        else
	        key += "_LABEL";

        if ((s = Resources.loadMrkDialogString(key)) != null)
	        measLabel.setText(s);

        if ((s = Resources.loadMrkDialogString(type + "_UNIT_LABEL")) != null)
	        unitLabel.setText(s);

        String suffix = "";

        // The suffix from MEASURE_type is appended only to linear unit names that have a localized
        // string.
        if ((s = Resources.loadMrkDialogString("MEASURE_" + type)) != null)
	        suffix = s;

        // Angle dialogs take their names from row 0 of Constants.UNITS, and all others from row 1,
        // indexed by the unit codes.
        if (isAngle()) {
	        for (int i = 0; i < ANGLE_UNIT_CODES.length; i++) {
    	        String unit_s = Constants.UNITS[0][ANGLE_UNIT_CODES[i]];
    	        if ((s = Resources.loadMrkDialogString("UNIT_" + unit_s)) != null)
    		        unitCombo.addItem(s);
    	        else
    		        unitCombo.addItem(unit_s);
	        }
        } else {
	        for (int i = 0; i < UNIT_CODES.length; i++) {
	            // 65535 marks an unknown unit
	            String unit_s = (UNIT_CODES[i] == 65535 ? "UNKNOWN" : Constants.UNITS[1][UNIT_CODES[i]]);
		        // When a localized name is missing, the raw unit name is shown without the suffix.
		        if ((s = Resources.loadMrkDialogString("MEASURE_" + unit_s)) != null)
		            unitCombo.addItem(s + " " + suffix);
		        else
		            unitCombo.addItem(unit_s);
	        }
        }

        if ((s = Resources.loadMrkDialogString("DISPLAY_UNIT")) != null)
	        displaysUnitLabel.setText(s);
        if ((s = Resources.loadMrkDialogString("SYMBOL")) != null)
	        symbolLabel.setText(s);
        if ((s = Resources.loadMrkDialogString("OK")) != null)
	        ok.setText(s);
        if ((s = Resources.loadMrkDialogString("CANCEL")) != null)
	        cancel.setText(s);
        if ((s = Resources.loadMrkDialogString("FONT_LABEL")) != null)
	        font.setText(s);
    }


    /**
     * 
     * @param event
     *            The action event generated by the ok, cancel or font button.
     */

    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();

        if (object == cancel) {

	        setResult(false);
	        close();

        } else if (object == ok) {

	        setResult(true);
	        // The result is set before the text is captured and the dialog closed.
	        enteredText = value.getText();
	        close();

        } else if (object == font) {
	        
	        // A new font dialog is created on each press and preset with the previous choice, if
	        // one exists.
	        MarkupFontDialog fontDialog = new MarkupFontDialog(m_frame);
	        if (selectedFont != null)
		        fontDialog.applyFont(selectedFont);
            fontDialog.setOwner(this);
	        fontDialog.centerOnOwner();
            fontDialog.show();
	        // The result is read right after show returns; only a true result replaces
	        // selectedFont.
	        if (fontDialog.getResult())
	            selectedFont = fontDialog.getCurrentFont();
	        fontDialog.close();
        }
    }

    /**
     * Converts the displayed value when the unit combo selection changes. If the selected code
     * equals m_unit, the text is left alone.
     */
    public void itemStateChanged(ItemEvent event) {

        if (event.getSource() == unitCombo) {
	        if (isAngle()) {
	            // With two angle codes, leaving code 0 converts 0 to 1, and any other starting
	            // unit converts 1 to 0.
	            int newUnit = ANGLE_UNIT_CODES[unitCombo.getSelectedIndex()];
	            if (newUnit != m_unit) {
                    double measure = 0.0;
        	        try {
                        measure = Util.parseDouble(value.getText());
	                } catch (ParseException exception) {
	                    Messages.debugMsg("Bad format for double", exception);
	                    // On unparsable text the method returns before updating m_unit, so the
	                    // next change still converts from the older unit.
	                    return;
		            }
		            /*
                     * if converting from degrees to radians
		             */
		            if (m_unit == 0) {
		                measure = Units.convertAngleUnit(measure, 0, 1);
		            } else {
		                measure = Units.convertAngleUnit(measure, 1, 0);
		            }
		            value.setText(formatMeasure(measure));
		            m_unit = newUnit;
		        }
	        } else {
	            // When the old or new code is 65535, the text is left unchanged but m_unit is
	            // still updated after the branch.
	            int newUnit = UNIT_CODES[unitCombo.getSelectedIndex()];
	            if (m_unit != 65535) {
		            if (newUnit != 65535 && newUnit != m_unit) {
                        double measure = 0.0;
                        try {
                            measure = Util.parseDouble(value.getText());
                        } catch (ParseException exception) {
                            Messages.debugMsg("Bad format for double", exception);
                        }

                        // For example, with factors of 10 for the new unit and 1 for the old, a
                        // value of 2.5 becomes 25; for an area the factor is squared, giving 250.
                        double factor = unitConversionFactor(newUnit) / unitConversionFactor(m_unit);

                        if (m_isArea) {
                            factor *= factor;
                        }
                        // Text that fails to parse leaves measure at 0.0, which also falls back to
                        // m_measure here.
                        if (measure == 0.0)
                            measure = m_measure;
                        double newMeasure = measure * factor;
                        if (newMeasure != 0.0) {
                            m_measure = newMeasure;
                        }
                        value.setText(formatMeasure(newMeasure));
	                }
	            }
	            // m_unit follows the combo even when no conversion ran.
	            m_unit = newUnit;
	        }
        }
    }

    /**
     * Locks the settings for this measure dialog: the unit and symbol choices,
     * the unit display check box and the cancel and font buttons are disabled.
     */
    public void setLocked(boolean locked) {
        // Passing false returns at once and does not re-enable controls disabled by an earlier
        // call.
        if (locked == false) {
            return;
        }
        unitCombo.setEnabled(false);
        symbolCombo.setEnabled(false);
        displaysUnit.setEnabled(false);
        cancel.setEnabled(false);
        font.setEnabled(false);
    }
    
    /**
     * Selects the combo entry for unitCode and records it in m_unit. A code absent from the active
     * array changes nothing.
     */
    public void setUnit(int unitCode) {
        if (isAngle()) {
            for (int i = 0; i < ANGLE_UNIT_CODES.length; i++) {
                if (ANGLE_UNIT_CODES[i] == unitCode) {
                    unitCombo.setSelectedIndex(i);
                    m_unit = unitCode;
                    return;
                }
            }
        }
        else {
            for (int i = 0; i < UNIT_CODES.length; i++) {
                if (UNIT_CODES[i] == unitCode) {
                    unitCombo.setSelectedIndex(i);
                    m_unit = unitCode;
                    return;
                }
            }
        }
    }

    public int getUnit() {
        return m_unit;
    }
    
    public String getEnteredText() {
        return enteredText;
    }

    /**
     * A null string leaves the current text unchanged.
     */
    public void setValueText(String str) {
        if (str != null) {
            value.setText(str);
        }
    }

    public CFont getSelectedFont() {
        return selectedFont;
    }

    public void setSelectedFont(CFont fontValue) {
        if (fontValue != null) {
            selectedFont = fontValue;
        }
    }

    public boolean isDisplaysUnit() {
        return displaysUnit.isSelected();
    }

    public void setDisplaysUnit(boolean selected) {
        displaysUnit.setSelected(selected);
    }

    /**
     * Returns null when the "none" entry is selected, and otherwise the selected symbol text.
     */
    public String getSymbol() {
        String symbol = (String) symbolCombo.getCSelectedItem();
        if (symbol.equals(m_noSymbol)) {
            return null;
        }
        return symbol;
    }

    /**
     * An unknown symbol is appended to the list before it is selected, and null selects the "none"
     * entry. In both cases the combo becomes enabled.
     */
    public void setSymbol(String symbol) {
        if (symbol != null) {
            boolean found = false;
            for (int i = 0; i < symbolCombo.getItemCount(); i++) {
                if (symbolCombo.getItemAt(i).equals(symbol)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                symbolCombo.addItem(symbol);
            }
            symbolCombo.setSelectedItem(symbol);
        }
        else {
            symbolCombo.setSelectedItem(m_noSymbol);
        }
        symbolCombo.setEnabled(true);
    }

    /**
     * Can be used to set the symbol list box to use a custom set of symbols instead of the default.
     * This can be used to programatically localize the symbols.
     */
    public void setSymbols(String [] symbols) {
        // A null or empty array keeps the current list. Any other array replaces every entry,
        // including the "none" entry unless the array contains an equal string.
        if (symbols != null && symbols.length > 0) {
            symbolCombo.removeAllItems();
            for (int i = 0; i < symbols.length; i++) {
                symbolCombo.addItem(symbols[i]);
            }
        }
    }
    static final long serialVersionUID = -5382808413072044594L;
}
